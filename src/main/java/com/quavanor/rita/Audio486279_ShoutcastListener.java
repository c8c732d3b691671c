/*
 * Adapts LiveStreamInfoTask playlist callbacks for an Audio486279 owner. Fetched shoutcast info
 * goes to owner.onTrackInfoLoaded, paired with the track fixed at construction. On
 * ERROR_BAD_ADDRESS or ERROR_NOT_SHOUTCAST, the failing stream URI is written into the owner's
 * lastBadHtml field. The listener keeps no other state, so it carries only the item-to-result
 * pairing.
 */
package com.quavanor.rita;

/**
 * Each instance is bound to one activity and one AudioItem.
 */
final class Audio486279_ShoutcastListener implements LiveStreamInfoTask.PlaylistListener
{
  /**
   * Constructor sets private final fields
   */
  Audio486279_ShoutcastListener(Audio486279 owner, AudioItem item)
  {
    this.owner = owner;
    audioItem = item;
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
   * Store the stream's URI in the owner for error codes ERROR_BAD_ADDRESS and ERROR_NOT_SHOUTCAST.
   * @param uri the stream's URI
   * @param errorCode error code
   */
  @Override
  public final void onLoadError(String uri, int errorCode)
  {
    // Only these two codes are kept. Any other code leaves lastBadHtml holding its earlier value.
    if (errorCode == LiveStreamInfoTask.ERROR_BAD_ADDRESS
    ||  errorCode == LiveStreamInfoTask.ERROR_NOT_SHOUTCAST)
      owner.lastBadHtml = uri;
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
