/*
 * Passes a ShoutcastInfoTask result back to the owner screen, for the track the callback was made
 * with. Metadata goes to showTrackInfo together with that track. An error only changes
 * lastBadHtml, and only for a bad or missing status line, so the owner keeps the raw reply of the
 * latest such failure.
 */
package com.dordalio.heniolala;

//======================================
// Écouteur de résultat pour les métadonnées de la piste
//
// onMetadata(): nouvelles métadonnées
// onError(): erreur seulement
//======================================
final class Audio603312_TrackInfoMetadataCallback implements
   ShoutcastInfoTask.Listener
{
   final Audio603312 owner;
   /**
    * Captured when the request starts, so a later change of the current track does not redirect
    * the result.
    */
   final AudioItem track;

   Audio603312_TrackInfoMetadataCallback(Audio603312 owner, AudioItem track)
   {
      this.owner = owner;
      this.track = track;
   }

   //   ================================================================
   // Présenter les métadonnées
   //   ================================================================
   @Override
   public final void onMetadata(ShoutcastMetadata meta) {
      // Metadata is shown against the track captured at construction, not whatever is current when
      // the result arrives.
      owner.showTrackInfo(track, meta);
   }

   //   ================================================================
   //   Garder le résultat pour les codes d'erreur -3 et -1
   //   ================================================================
   @Override
   public final void onError(String responseHtml, int errorCode) {
      // Only codes -3 and -1 store the raw responseHtml in lastBadHtml. Any other code leaves the
      // previous value in place.
      if (errorCode == ShoutcastInfoTask.BAD_STATUS_LINE) {
         // Each such error overwrites the previous reply rather than adding to it.
         owner.lastBadHtml = responseHtml;
      } else if (errorCode == ShoutcastInfoTask.NO_STATUS_LINE) {
         owner.lastBadHtml = responseHtml;
      }
   }

}
