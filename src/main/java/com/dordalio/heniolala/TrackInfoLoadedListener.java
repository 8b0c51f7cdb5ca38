package com.dordalio.heniolala;

final class TrackInfoLoadedListener implements MetadataListener {
    TrackInfoLoadedListener(Audio603290 domain, AudioItem track) {
        $outer = domain;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed and the previous info cleared before the new fields are filled in
        // and dialog 2 is shown.
        $outer.removeDialog(3);
        $outer.clearTrackInfoState();
        $outer.trackInfoTitle = track.title;

        // A null trackInfo yields empty strings, never nulls, for artist, album and year.
        if (trackInfo != null) {
            $outer.trackInfoArtist = trackInfo.artist;
            $outer.trackInfoAlbum = trackInfo.album;
            $outer.trackInfoYear = trackInfo.year;
        } else {
            $outer.trackInfoArtist = "";
            $outer.trackInfoAlbum = "";
            $outer.trackInfoYear = "";
        }

        $outer.trackInfoShoutcast = "";
        $outer.trackInfoDescription = track.description;
        $outer.refreshTrackInfoDialog();
        $outer.showingTrackInfo = true;
        // Called after the fields and showingTrackInfo are set, and before showDialog(2).
        $outer.prepareTrackInfo();
        $outer.showDialog(2);
    }

    private final Audio603290 $outer;
    final AudioItem track;
}
