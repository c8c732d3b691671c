/*
 * Callback for tag-reading tasks that turns a result into the owner's track-info dialog. It takes
 * down the progress dialog, clears the finished task and the pending item, and fills the info
 * fields from the item plus any tags that were read.
 */
package com.quavanor.rita;

final class Audio486278_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

  final Audio486278 owner;
  final AudioItem item;

  Audio486278_TrackInfoLoadedCallback(Audio486278 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // The progress dialog is removed before the track-info dialog is shown.
    owner.removeDialog(Audio486278.DIALOG_TRACK_INFO_PROGRESS);
    owner.clearTrackInfoTask();
    owner.trackInfoTitle = item.title;
    // A null result still shows the dialog, with blank artist, album and year.
    if(trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Shoutcast text is always blanked, so nothing from an earlier live-stream lookup shows beside
    // file tags.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.clearPendingTrackInfoItem();
    owner.showDialog(Audio486278.DIALOG_TRACK_INFO);
  }
}
