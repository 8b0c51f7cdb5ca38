package com.dordalio.heniolala;

final class TrackMetadataCallback implements MetadataLoader.MetadataCallback {
    TrackMetadataCallback(Audio603290 domain, AudioItem track) {
        $outer = domain;
        this.track = track;
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned html in lastBadHtml. All other codes are
        // ignored.
        if (responseCode == -3
         || responseCode == -1) {
            $outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // Every result, whatever its outcome, is passed on to showTrackInfo.
        $outer.showTrackInfo(track, result);
    }

    private final Audio603290 $outer;
    final AudioItem track;
}
