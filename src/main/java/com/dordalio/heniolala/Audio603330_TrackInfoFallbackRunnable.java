package com.dordalio.heniolala;

final class Audio603330_TrackInfoFallbackRunnable implements Runnable {
    final Audio603330 outer;
    final AudioItem item;

    Audio603330_TrackInfoFallbackRunnable(final Audio603330 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null; this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // The fields are assigned before dialog 2 is shown, so it reads them.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
