package com.dordalio.heniolala;

final class Audio603330$18 implements Runnable {
    final Audio603330 outer;
    final AudioItem item;

    Audio603330$18(final Audio603330 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio603330.access$5300(this.outer);
        Audio603330.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio603330.access$5100(this.outer);
        // The fields are assigned before dialog 2 is shown, so it reads them.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
