/*
 * Fills the screen's track-info fields and opens the info dialog. The title and description always
 * come from the AudioItem, while artist, album and year come from the TrackInfo when one is given.
 */
package com.mivorio.dev686881.app882025;

final class InfoCallback
  implements ItemLoadCallback
{
  final Audio455292 audio;
  final AudioItem item;

  InfoCallback(Audio455292 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // The loading dialog is closed before the info dialog opens.
    audio.removeDialog(Audio455292.DIALOG_TRACK_INFO_PROGRESS);
    Audio455292.clearTrackState(audio);
    audio.infoTitle = item.title;
    // A null trackInfo still opens the dialog. Artist, album and year are blanked so no values
    // carry over from the previous track.
    if (trackInfo != null) {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoYear = trackInfo.year;
    } else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    // The Shoutcast field is cleared on both branches, so it never shows a value from an earlier
    // dialog.
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    Audio455292.refreshTrackViews(audio);
    // The flag is raised before the dialog is prepared and shown, so both steps already see it as
    // true.
    audio.showingTrackInfo = true;
    Audio455292.prepareTrackDialog(audio);
    audio.showDialog(Audio455292.DIALOG_TRACK_INFO);
  }
}
