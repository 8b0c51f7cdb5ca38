package com.dordalio.heniolala;

final class TrackInfoMetadataCallback
  implements ShoutcastMetadataFetcher.Callback
{
  final Audio603342 audio;
  final AudioItem item;

  TrackInfoMetadataCallback(Audio603342 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void onMetadata(ShoutcastMetadata metadata) {
    this.audio.showTrackInfo(this.item, metadata);
  }

  public final void onResponse(String html, int responseCode) {
    // Keeps the HTML of responses with code -3 or -1 in lastBadHtml. Other codes leave it
    // unchanged.
    if ((responseCode == -3) || (responseCode == -1))
      this.audio.lastBadHtml = html;
  }
}
