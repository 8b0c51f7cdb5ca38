package com.dordalio.heniolala;

final class Audio603330_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio603330 outer;
    final AudioItem item;

    Audio603330_TrackInfoLoadedListener(final Audio603330 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null; this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // All fields are set before showDialog so dialog 2 shows this item.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
