/*
 * Once track info arrives, this callback removes the progress dialog and shows the track-info
 * dialog. The dialog uses the item's title and description plus artist, album and year from the
 * TrackInfo, and the shoutcast field is always set to empty.
 */
package com.mivorio.dev686881.app882025;

final class TrackInfoLoadCallback implements ItemLoadCallback {
    final Audio455292 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio455292 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(Audio455292.DIALOG_TRACK_INFO_PROGRESS);
        Audio455292.clearTrackState(activity);
        activity.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left empty.
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio455292.refreshTrackViews(activity);
        activity.showingTrackInfo = true;
        Audio455292.prepareTrackDialog(activity);
        activity.showDialog(Audio455292.DIALOG_TRACK_INFO);
    }
}
