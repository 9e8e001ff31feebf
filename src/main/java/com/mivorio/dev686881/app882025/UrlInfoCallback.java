package com.mivorio.dev686881.app882025;

final class UrlInfoCallback
  implements DialogCallbacks.Callback
{
  final Audio455292 audio;
  final AudioItem item;

  UrlInfoCallback(Audio455292 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackDataLoaded(TrackData trackData) {
    audio.showTrackInfo(item, trackData);
  }
  
  @Override
  public final void onFailure(String html, int code) {
    // Only failure codes -3 and -1 keep the returned HTML. Other failures leave lastBadHtml
    // unchanged.
    if ((code == -3) || (code == -1)) {
      audio.lastBadHtml = html;
    }
  }
}
