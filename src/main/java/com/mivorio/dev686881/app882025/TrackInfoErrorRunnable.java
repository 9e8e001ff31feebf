package com.mivorio.dev686881.app882025;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio455292 activity;

    TrackInfoErrorRunnable(Audio455292 audio455588)
    {
        activity = audio455588;
    }

    @Override
    public final void run()
    {
        // Removes the same dialog 3 that the success paths remove.
        activity.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
