package com.dordalio.heniolala;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long "unable to get track info"
 * toast.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio603301 owner;

	TrackInfoErrorRunnable(Audio603301 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first so the progress dialog does not stay up behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
