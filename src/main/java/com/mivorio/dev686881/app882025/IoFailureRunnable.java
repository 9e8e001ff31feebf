/*
 * A Runnable that opens the track-info dialog from the AudioItem alone. It closes the loading
 * dialog, blanks the tag fields and refreshes the views, then calls showDialog.
 */
package com.mivorio.dev686881.app882025;

final class IoFailureRunnable
  implements Runnable
{
  final Audio455292 audio;
  final AudioItem item;

  IoFailureRunnable(Audio455292 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(Audio455292.DIALOG_TRACK_INFO_PROGRESS);
    Audio455292.clearTrackState(audio);
    // Unlike the loaded-info path, prepareTrackDialog runs before the fields are set. Only title
    // and description carry data.
    Audio455292.prepareTrackDialog(audio);
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    // The views are refreshed only after every field is set, so they never show a mix of old and
    // new values.
    Audio455292.refreshTrackViews(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(Audio455292.DIALOG_TRACK_INFO);
  }
}
