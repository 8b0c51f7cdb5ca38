package com.dordalio.heniolala;

final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Audio603290 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
        // Unlike TrackInfoLoadedListener, the scroll position is reset here before the fields are set.
        // Artist, album, year and shoutcast are always empty.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = track.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        // Dialog 2 is rebuilt, so showDialog(2) fills new views through onPrepareDialog.
        owner.removeDialog(2);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio603290 owner;
    final AudioItem track;
}
