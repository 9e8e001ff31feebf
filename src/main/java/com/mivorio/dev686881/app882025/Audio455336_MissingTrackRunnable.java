/*
 * Ends a track-info request without a dialog: a toast says that no info could be read, and the
 * info fields stay as they were.
 */
package com.mivorio.dev686881.app882025;

import android.widget.Toast;

final class Audio455336_MissingTrackRunnable
  implements Runnable
{
  final Audio455292 audio;

  Audio455336_MissingTrackRunnable(Audio455292 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // Closes the loading dialog, then shows a long toast.
    audio.removeDialog(Audio455292.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
