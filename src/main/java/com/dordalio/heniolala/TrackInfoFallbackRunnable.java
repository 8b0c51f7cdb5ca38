package com.dordalio.heniolala;

final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Audio603290 domain, AudioItem track) {
        $outer = domain;
        this.track = track;
    }

    @Override
    public final void run() {
        $outer.removeDialog(3);
        $outer.pendingTask = null; $outer.pendingItem = null;
        // Unlike TrackInfoLoadedListener, the scroll position is reset here before the fields are set.
        // Artist, album, year and shoutcast are always empty.
        $outer.trackInfoScrollY = 0;
        $outer.trackInfoTitle = track.title;

        $outer.trackInfoArtist = "";
        $outer.trackInfoAlbum = "";
        $outer.trackInfoYear = "";
        $outer.trackInfoShoutcast = "";
        $outer.trackInfoDescription = track.description;

        // Dialog 2 is rebuilt, so showDialog(2) fills new views through onPrepareDialog.
        $outer.removeDialog(2);
        $outer.showingTrackInfo = true;
        $outer.showDialog(2);
    }

    private final Audio603290 $outer;
    final AudioItem track;
}
