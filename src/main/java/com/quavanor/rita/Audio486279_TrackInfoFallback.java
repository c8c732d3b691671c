/*
 * Runnable that opens the Audio486279 track-info dialog for one track without fetched metadata. It
 * closes progress dialog 3 and clears the owner's task and pending item. It then fills title and
 * description from the track, blanks the other shared fields and opens dialog 2.
 */
package com.quavanor.rita;

final class Audio486279_TrackInfoFallback implements Runnable
{
  /**
   * Constructor sets private final fields
   */
  Audio486279_TrackInfoFallback(Audio486279 owner, AudioItem item)
  {
    this.owner = owner;
    audioItem = item;
  }

  /**
   * Show the track info dialog with only the track's title and description.
   */
  @Override
  public final void run()
  {
    // Same steps as Audio486279_TrackInfoLoadedCallback without fetched info, but the pending item
    // is dropped before the fields are set.
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.clearPendingTrackInfoItem();
    owner.trackInfoTitle = this.audioItem.title;
    // Blanked rather than left alone, so artist, album, year and stream values from an earlier
    // track are not shown.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.audioItem.description;
    owner.resetTrackInfoScroll();
    // showingTrackInfo is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  /**
   * As caller of this constructor
   */
  private final Audio486279 owner;

  /**
   * The caller provided one of its tracks to show.
   */
  private final AudioItem audioItem;
}
