package com.mivorio.dev686881.app882025;

import android.content.DialogInterface;

final class TrackDataCallback implements DialogCallbacks.Callback {
    final Audio455292 activity;
    final AudioItem item;

    TrackDataCallback(Audio455292 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDataLoaded(TrackData trackData)
    {
        activity.showTrackInfo(item, trackData);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Codes are compared with DialogInterface button constants. Only the neutral and positive
        // codes keep the URL in lastBadHtml; all others drop it.
        switch (code) {
            case DialogInterface.BUTTON_NEUTRAL: // -3
            case DialogInterface.BUTTON_POSITIVE: // -1
                activity.lastBadHtml = url;
                break;
            case DialogInterface.BUTTON_NEGATIVE: // -2
            default:
                break;
        }
    }
}
