/*
 * Reports on the owner's screen that a track's info could not be read. run closes dialog 3 and
 * shows a long toast.
 */
package com.dordalio.heniolala;

import android.widget.Toast;

final class Audio603312_TrackInfoErrorRunnable implements
   Runnable
{
   final Audio603312 owner;

   Audio603312_TrackInfoErrorRunnable(Audio603312 owner)
   {
      this.owner = owner;
   }

   //   ================================================================
   //   Impossible de montrer la boîte dialogue Info (aucune donnée de piste)
   //   ================================================================
   @Override
   public final void run() {
      // removeDialog also drops the saved instance of dialog 3, so it is built again the next time
      // it is shown.
      owner.removeDialog(3);
      // Only the toast is shown. No track fields change and dialog 2 is not opened.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
   }

}
