/*
 * TrackInfoCallback for one Audio486279 track that turns a finished metadata lookup into the
 * track-info dialog. It closes progress dialog 3 and clears the owner's task. It writes the
 * track's title and description, plus the result's artist, album and year, into the owner's shared
 * fields. Then it resets the scroll position, marks the dialog as showing, drops the pending item
 * and opens dialog 2.
 */
package com.quavanor.rita;

final class Audio486279_TrackInfoLoadedCallback implements TrackInfoCallback
{
  /**
   * Constructor sets private final fields
   */
  Audio486279_TrackInfoLoadedCallback(Audio486279 owner, AudioItem item)
  {
    this.owner = owner;
    audioItem = item;
  }

  /**
   * Show the track info dialog from the retrieved track info.
   * @param trackInfo to write into dialog, or null
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.trackInfoTitle = this.audioItem.title;
    // A null result still opens dialog 2, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always blanked here; this callback has no stream info to show.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.audioItem.description;
    // All fields are set before resetTrackInfoScroll and showDialog(2).
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    // The pending item is dropped only after every field is written, right before the dialog
    // opens.
    owner.clearPendingTrackInfoItem();
    owner.showDialog(2);
  }

  /**
   * As caller of this constructor
   */
  private final Audio486279 owner;

  /**
   * The caller provided one of its tracks to match with the retrieved TrackInfo.
   */
  private final AudioItem audioItem;
}
