package com.dordalio.heniolala;

final class TrackInfoLoadedListener implements TrackInfoListener {
    TrackInfoLoadedListener(Audio603290 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending lookup cleared before the new fields are filled in
        // and dialog 2 is shown.
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = track.title;

        // A null trackInfo yields empty strings, never nulls, for artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Dialog 2 is rebuilt, so showDialog(2) fills new views through onPrepareDialog.
        owner.removeDialog(2);
        owner.showingTrackInfo = true;
        // Newly fetched info starts scrolled to the top; reset after the fields and showingTrackInfo are
        // set, and before showDialog(2).
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    private final Audio603290 owner;
    final AudioItem track;
}
