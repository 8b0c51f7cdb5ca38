package com.dordalio.heniolala;

final class TrackInfoLoadedListener implements TrackInfoListener {
    TrackInfoLoadedListener(Audio603290 domain, AudioItem track) {
        $outer = domain;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending lookup cleared before the new fields are filled in
        // and dialog 2 is shown.
        $outer.removeDialog(3);
        $outer.pendingTask = null; $outer.pendingItem = null;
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
        // Dialog 2 is rebuilt, so showDialog(2) fills new views through onPrepareDialog.
        $outer.removeDialog(2);
        $outer.showingTrackInfo = true;
        // Newly fetched info starts scrolled to the top; reset after the fields and showingTrackInfo are
        // set, and before showDialog(2).
        $outer.trackInfoScrollY = 0;
        $outer.showDialog(2);
    }

    private final Audio603290 $outer;
    final AudioItem track;
}
