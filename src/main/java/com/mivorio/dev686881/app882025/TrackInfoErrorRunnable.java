package com.mivorio.dev686881.app882025;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio455292 activity;

    TrackInfoErrorRunnable(Audio455292 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Removes the same progress dialog that the success paths remove.
        activity.removeDialog(Audio455292.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
