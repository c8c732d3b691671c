package com.quavanor.rita;

/**
 * Each instance is bound to one activity and one AudioItem.
 */
final class Audio486279_ShoutcastListener implements LiveStreamInfoTask.PlaylistListener
{
  /**
   * Constructor sets private final fields
   */
  Audio486279_ShoutcastListener(Audio486279 audio486279Activity, AudioItem ai)
  {
    owner = audio486279Activity;
    audioItem = ai;
  }

  /**
   * Pass the retrieved shoutcast info on to the owner.
   * @param shoutcast retrieved info
   */
  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcast)
  {
    // The item given at construction is passed along with the info.
    owner.onTrackInfoLoaded(this.audioItem, shoutcast);
  }

  /**
   * Store the error text in the owner for error codes -3 and -1.
   * @param errHtml error text
   * @param errSource error code
   */
  @Override
  public final void onLoadError(String errHtml, int errSource)
  {
    // Only codes -3 and -1 are kept. Any other code leaves lastBadHtml holding its earlier value.
    if (errSource == -3
    ||  errSource == -1)
      owner.lastBadHtml = errHtml;
  }

  /**
   * As caller of this constructor
   */
  private final Audio486279 owner;

  /**
   * The caller provided one of its tracks to match with the retrieved info.
   */
  private final AudioItem audioItem;
}
