package com.mivorio.dev686881.app882025;

final class TrackInfoLoadCallback implements ItemLoadCallback {
    final Audio455292 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio455292 audio455588, AudioItem audioitem)
    {
        activity = audio455588;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio455292.clearTrackState(activity);
        activity.infoTitle = item.title;
        // With no trackinfo, artist, album and year are blanked so values from an earlier track
        // are not shown.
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
        // Called only after every trackInfo field is set, so the dialog shows the current track.
        activity.showDialog(2);
    }
}
