package com.quavanor.rita;

final class Audio486278_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

  final Audio486278 this$0;
  final com.quavanor.rita.AudioItem val$item;

  Audio486278_TrackInfoLoadedCallback(Audio486278 audio486278, com.quavanor.rita.AudioItem audioitem)
  {
    this$0 = audio486278;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    // Cleared first so no field from a previous item survives.
    this$0.clearTrackInfoTask();
    this$0.trackInfoTitle = val$item.title;
    // A null result still shows the dialog, with blank artist, album and year.
    if(trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    // Fields must be assigned before this call copies them into the views.
    this$0.resetTrackInfoScroll();
    this$0.showingTrackInfo = true;
    this$0.clearPendingTrackInfoItem();
    this$0.showDialog(2);
  }
}
