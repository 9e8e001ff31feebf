package com.mivorio.dev686881.app882025;

import android.widget.Toast;

final class Audio455336$19
  implements Runnable
{
  final Audio455292 audio;

  Audio455336$19(Audio455292 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // Closes the loading dialog, then shows a long toast, since 1 is Toast.LENGTH_LONG.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
