package com.dordalio.heniolala;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio603356 audio;
	final AudioItem item;
	
	TrackInfoMetadataCallback(final Audio603356 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		audio.showTrackInfoDialog(item, loadResult);
	}

	@Override
	public final void onExtractStatus(String lastBadHtml, int extractStatus) {
		// Only extract statuses -3 and -1 keep the HTML on audio; other statuses leave lastBadHtml
		// unchanged.
		if (extractStatus == -3 || extractStatus == -1) {
			audio.lastBadHtml = lastBadHtml;
		}
	}
}
