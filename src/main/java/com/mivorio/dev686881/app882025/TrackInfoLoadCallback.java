package com.mivorio.dev686881.app882025;

final class TrackInfoLoadCallback implements ItemLoadCallback {
    final Audio455588 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio455588 audio455588, AudioItem audioitem)
    {
        activity = audio455588;
        item = audioitem;
    }

    @Override
    public final void onItemLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio455588.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // With no trackinfo, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio455588.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio455588.access$5500(activity);
        // Called only after every trackInfo field is set, so the dialog shows the current track.
        activity.showDialog(2);
    }
}
