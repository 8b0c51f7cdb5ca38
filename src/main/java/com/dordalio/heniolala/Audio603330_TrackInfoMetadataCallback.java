package com.dordalio.heniolala;

final class Audio603330_TrackInfoMetadataCallback implements CacheInfoTask.Listener {
    final Audio603330 outer;

    final AudioItem item;

    Audio603330_TrackInfoMetadataCallback(final Audio603330 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        // The result is passed to the outer activity together with the item it was requested for.
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String msg, final int code) {
        // Only codes -3 and -1 keep the message. Every other error code is ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = msg;
        }
    }
}
