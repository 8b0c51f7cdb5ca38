package com.dordalio.heniolala;

final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Audio603290 domain, AudioItem track) {
        $outer = domain;
        this.track = track;
    }

    @Override
    public final void run() {
        $outer.removeDialog(3);
        $outer.clearTrackInfoState();
        // Unlike TrackInfoLoadedListener, prepareTrackInfo runs here before the fields are set.
        // Artist, album, year and shoutcast are always empty.
        $outer.prepareTrackInfo();
        $outer.trackInfoTitle = track.title;

        $outer.trackInfoArtist = "";
        $outer.trackInfoAlbum = "";
        $outer.trackInfoYear = "";
        $outer.trackInfoShoutcast = "";
        $outer.trackInfoDescription = track.description;

        $outer.refreshTrackInfoDialog();
        $outer.showingTrackInfo = true;
        $outer.showDialog(2);
    }

    private final Audio603290 $outer;
    final AudioItem track;
}
