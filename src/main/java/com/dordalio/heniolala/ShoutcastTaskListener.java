/*
 * Forwards one item's ShoutcastInfoTask result to Audio603356, including a null on failure, and
 * leaves the failing page on that screen only when the host sent a page that held no usable status
 * line.
 */
package com.dordalio.heniolala;

final class ShoutcastTaskListener implements ShoutcastInfoTask.Listener {
	final Audio603356 audio;
	final AudioItem item;
	
	ShoutcastTaskListener(final Audio603356 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		audio.showShoutcastInfo(item, metadata);
	}

	@Override
	public final void onError(String lastBadHtml, int extractStatus) {
		// Only extract statuses -3 and -1 keep the HTML on audio; other statuses leave lastBadHtml
		// unchanged.
		if (extractStatus == ShoutcastInfoTask.BAD_STATUS_LINE || extractStatus == ShoutcastInfoTask.NO_STATUS_LINE) {
			audio.lastBadHtml = lastBadHtml;
		}
	}
}
