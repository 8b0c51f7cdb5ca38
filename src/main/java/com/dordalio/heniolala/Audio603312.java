/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar, drives playback through
 * a bound AudioService, and mirrors each track's offline cache state through a bound
 * AudioCacheService. The playlist is either built directly from array resources or loaded,
 * expanded and saved by Audio603312_PlaylistManager, whose result broadcasts replace the shared
 * playlist field and hand it to the player service. Playback state reaches the screen through a
 * local broadcast receiver and a one-second progress runnable. Row context menus set a track as a
 * ringtone, notification or alarm sound behind permission prompts, share it, show its tags or
 * stream metadata in a dialog, or manage its cache entry. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them.
 */
package com.dordalio.heniolala;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordalio.heniolala.AudioService.PlaybackState;
import com.dordalio.heniolala.CacheItem.CacheState;
import com.dordalio.heniolala.Playlist.AdvanceReason;
import com.dordalio.heniolala.Playlist.ExpandPolicy;
import com.dordalio.heniolala.Playlist.RepeatMode;
import com.dordalio.heniolala.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-menu listener; refreshList passes this three times when it builds the PlaylistAdapter.
 */
public class Audio603312 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * -1 means not looked up yet; onCreate fills it from AppDefaults, and the share actions use it
	 * to name the app when there is no track text.
	 */
	int appLabelId = -1;
	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than -1, and then painted behind
	 * the music controls.
	 */
	private int toolbarColor;

	/**
	 * Holds a pending "set as sound" request while permission dialogs are up. pendingTrackIndex
	 * holds the track index. A value of -1 in either means nothing is pending, and every exit path
	 * resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Null until playerConnection connects, and set back to null in onDestroy; nearly every
	 * playback path checks it first.
	 */
	private AudioService audioService;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Mirrors the text last put in the title view, even when the view is missing. It is saved in
	 * the instance state and compared with the no_track string to decide whether newer now-playing
	 * text may replace it.
	 */
	private String statusText;

	/**
	 * A single Toast is created lazily and reused, so each new mode message replaces the text of
	 * the same toast.
	 */
	private Toast toast = null;

	/**
	 * The four receivers are non-null only between onStart and onStop; the null checks in onStart
	 * keep a receiver from being registered twice.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Null while unbound. Cache actions then fall back to starting AudioCacheService with DOWNLOAD
	 * or DELETE intents, and the cache-sync task does not touch any entry.
	 */
	private AudioCacheService cacheService;
	/**
	 * At most one sync task is kept: syncCache cancels the previous one before starting another,
	 * and onStop cancels it.
	 */
	private Audio603312.CacheSyncTask cacheSyncTask;
	private boolean cacheBound;

	/**
	 * Both colours are replaced by applyToolbarColors before any control is tinted; accentColor is
	 * the inactive shade used for shuffle and repeat when they are off.
	 */
	private int toolbarTextColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Inflated by onCreateDialog(2) and kept so onPrepareDialog can fill its sections and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog should be up; cleared by its OK button or by cancelling it. After
	 * recreation it also makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info text, saved across recreation and reapplied once the description
	 * is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The text shown in the info dialog is kept in fields, not only in views, so
	 * onSaveInstanceState can write it and onCreate can restore it.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is parcelled across
	 * recreation and cleared when the lookup finishes or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running background lookup; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose metadata lookup returned null. isNewHtml compares against it,
	 * so the same stream skips another fetch and shows empty metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource tracks must be expanded by the playlist manager. It chooses between
	 * loading and building in onCreate, and enables the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start track 0 once both the list and the service are ready. refreshList and
	 * onServiceConnected consume it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;

	/**
	 * serviceBinding is set before bindService so a second bind is not issued while one is
	 * pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Flipped on each blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created on the activity's thread; the track-info callbacks post their dialog work through
	 * it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The list this screen shows. Load and expand broadcasts replace it, and onServiceConnected
	 * swaps in the service's own instance when the two are the same list.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheStatusTracker;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only when the refresh action is in the menu; busy state is shown by expanding its
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can replay
	 * it.
	 */
	private boolean progressWhenReady;
	/**
	 * True for expandable playlists; decides whether the refresh action stays in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar so they are
	 * looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	private int lastRotation = -1;

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist isSameAs
	 * it. UI updates are gated on this, so playback of another list leaves this screen alone.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * setAsSound requires the mounted state before handing the track to SetRingtoneService.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * "phone" is the telephony service name. With no manager the device is assumed to have a
	 * radio; PHONE_TYPE_NONE hides the ringtone entry and makes setAsSound refuse ringtones.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		if (tm == null)
			return true;
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The first permission step. It stores the request, then offers the system write-settings
	 * screen, which returns to onActivityResult with request code 50; that reruns
	 * applySoundWithPermission with the stored values. The negative button, any other button and
	 * cancel clear both pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri points the settings screen at this app's own entry.
						writeSettings.setData(Uri.parse("package:com.dordalio.heniolala"));
						startActivityForResult(writeSettings, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The second permission step, for external storage. When granted, request codes 1, 2 and 3 map
	 * to RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm), and the pending
	 * values are cleared. When not granted, it returns before that reset so
	 * onRequestPermissionsResult still finds the pending track index; if the system says a
	 * rationale is due, a confirm dialog comes first.
	 */
	private void applySoundWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!hasPermission) {
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldExplain) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field, which was set at the
								// top of the method before the dialog opened.
								ActivityCompat.requestPermissions(Audio603312.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(msg, listener, cancelListener);
				return;
			}
			else {
				String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
				return;
			}
		}

		// For example, request code 3 from the alarm entry becomes setAsSound(track, 4),
		// TYPE_ALARM. This mapping must match the one in onRequestPermissionsResult.
		switch (requestCode) {
			case 1:
				setAsSound(trackIndex, 1);
				break;
			case 2:
				setAsSound(trackIndex, 2);
				break;
			case 3:
				setAsSound(trackIndex, 4);
				break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Builds the "listening to" text: title (artist, album, year), plus the path when the item shows it.
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only non-empty parts enter the parentheses, comma-separated. Title "Song" with
				// album "LP" and year "1999" gives "Song (LP, 1999)"; with only a year it gives
				// "Song (1999)"; with none of the three it stays "Song".
				if (hasArtist || hasAlbum || hasYear) {
					String result = title + " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							result += year;
						}
					} else {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					}
					title = result + ")";
				}
				// Shareable items get a space and their uri appended to the title text.
				if (item.isShareable()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				// With no title the raw uri is used, and with no uri the text stays empty.
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text goes through the listening_to format; empty text stays empty, for the caller's fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * If the menu already has the refresh item, its action view expands at once. Otherwise
	 * progressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void startProgress() {
		boolean delay = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			delay = false;
		}

		progressWhenReady = delay;
	}

	/**
	 * Also clears any deferred request, so a menu created later does not start a spinner that is
	 * no longer wanted.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Each tick toggles the current-time label. It runs while playback of this list is paused and
	 * is stopped when playback resumes, stops or prepares.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Until the time view has been looked up, a tick does nothing and leaves the toggle
			// unchanged.
			if (currentTimeView == null)
				return;

			int visibility;
			if (titleBlinkOn) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.INVISIBLE;
			}

			currentTimeView.setVisibility(visibility);
			titleBlinkOn = !titleBlinkOn;
		}
	});

	/**
	 * The start and stop helpers tolerate a null titleBlinker, so they can be called in any
	 * lifecycle state.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * The time and title setters look their view up on first use. If the layout lacks that view,
	 * they quietly do nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Used when the player reports Stopped: the seek bar goes back to 0 and the current time to
	 * "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the no_track
	 * comparisons stay current.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The intent carries only the action and the file name, so the playlist object itself is
	 * staged through setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dordalio.heniolala.Audio603312.PlaylistManager.action.SAVE", null, this, Audio603312_PlaylistManager.class);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603312_playlist.json");

		Audio603312_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is passed in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dordalio.heniolala.Audio603312.PlaylistManager.action.LOAD", null, this, Audio603312_PlaylistManager.class);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603312_playlist.json");
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Stages a builder-made list carrying only the folder, the modes and the id, passes the four
	 * track array resources, and shows progress. The result returns as PLAYLIST_EXPANDED or as
	 * ERROR with ERROR_EXPANDING, and both stop the progress.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dordalio.heniolala.Audio603312.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603312_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio603312/playlist_3";
		builder.expandPolicy = ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The id is the class name, the same id onCreate gives a directly built list.
		builder.id = getClass().getName();

		Audio603312_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603312_track_files);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603312_track_titles);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603312_track_descriptions);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603312_track_types);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603312_playlist.json");
		// The manager is asked to save after expanding, so the PLAYLIST_EXPANDED branch does not
		// call savePlaylist itself.
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgress();
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service's list already matches the old one, the index search is
				// skipped. When it is an unrelated list, the method returns without handing over
				// the new list at all.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is trusted only if its item is the item the service is
					// actually playing. Otherwise the new list is searched by item, then by uri.
					// For example, a current track that moved from position 3 to 5 is found at 5
					// by indexOf.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceIndex = newPlaylist.indexOf(item);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new list takes over the service's playback state, so the adapter can mark
				// the playing row correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			// startIndex is reset to 0 after each setPlaylist in this activity.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dordalio.heniolala.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Handles the playlist manager's load, not-loaded, expanded, saved and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no list or is playing the old one, and in that case the service is given the new
				// list afterwards.
				boolean wasPlayingOldList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the field is replaced because getRepeatMode and
				// getShuffleMode fall back to the playlist field. The loaded list's own modes are
				// overwritten with them.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio603312_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded path saves here; the expanded path relies on
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (wasPlayingOldList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Only the loaded path refreshes the controls and restarts the pause blink;
					// the expanded path instead ends the progress shown by expandPlaylist.
					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had no usable saved list, so the tracks are expanded from the
				// resources.
				expandPlaylist();
			} else if ("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean wasPlayingOldList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio603312_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlayingOldList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopProgress();
			} else if ("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist is saved
			} else if ("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes anything, by ending
					// the progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Sets the current index on the playlist, then reads the item through the adapter. With no
	 * adapter, or an index the adapter cannot resolve, nothing is sent to the service.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// trackList must already be set by onCreate; getAdapter returns null until refreshList has
		// run.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes refreshPlaybackUi replace the title with the
			// service's now-playing text.
			trackTitleView = null;

			// If the connection is gone, it binds again with the same play intent and returns;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Re-looks up the seek bar on each call and brings every control into line with the service.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// When this list is not the one playing, the controls return to the idle state: disabled
		// seek bar, "0:00" times, no_track title, no blink, and a redraw of the rows.
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when the view is unset, the status is null or it still
			// reads no_track, so newer text from a NOW_PLAYING broadcast is not overwritten.
			if (trackTitleView == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			final int millis = audioService.getPosition();
			String time;
			// A position of -1 means unknown, so the bar shows 0 and the label "0:00"; the
			// duration is handled the same way.
			if (millis != -1) {
				seekBar.setProgress(millis);
				time = TimeFormatter.format(millis);
			} else {
				seekBar.setProgress(0);
				time = "0:00";
			}

			setCurrentTime(time);

			int total = audioService.getDuration();
			if (total != -1) {
				time = TimeFormatter.format(total);
			} else {
				time = "0:00";
			}
			setTotalTime(time);

			if (audioService.isPlaying()) {
				// Progress ticking restarts here whenever the service is playing, one second after
				// the refresh.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		// The seek listener is set anew on each refresh. A drag seeks only when the user moves it
		// and this list is playing; the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Runs every 1000 ms while the service reports isPlaying and stops rescheduling itself once it
	 * does not; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int time = audioService.getPosition();
			String text = "0:00";
			if (time != -1) {
				seekBar.setProgress(time);
				text = TimeFormatter.format(time);
			} else {
				seekBar.setProgress(time);
			}
			setCurrentTime(text);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * A color of -1 means take the toolbar theme's foreground colour, keeping the previous text
	 * colour if no toolbar theme is set. The accent is the theme's inactive variant of the text
	 * colour, or equal to it without a theme.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeRes));
				toolbarTextColor = color;
			}
		} else {
			toolbarTextColor = color;
		}
		accentColor = toolbarTextColor;
		// The theme is resolved again here because the branch above may not have run.
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeRes != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeRes), toolbarTextColor);
		}

		// The transport buttons, title and times take the text colour. Shuffle and repeat take the
		// accent as their off look until the update methods recolour them.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarTextColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarTextColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(toolbarTextColor);
		}

	}

	/**
	 * Only acts once the time view exists, and leaves the label visible so a blink stopped in its
	 * hidden phase does not keep the time hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause is shown only when playing is true and this
	 * list is the one the service plays, so playback of another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the inactive accent; SHUFFLE keeps the current drawable
	 * in the full text colour.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = toolbarTextColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in the accent; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
	 * the repeat icon, both in the text colour applied at the end.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = toolbarTextColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = toolbarTextColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local list is shuffled on SHUFFLE. The service's list is shuffled only if its order
	 * differs from the local one, or if there is no local list.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// When the service holds the same ordering as the local list, hasSameOrder skips a
			// second shuffle, so the two orders stay equal.
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// commit writes synchronously, so the next getShuffleMode reads the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service, the local list, the indicator and the "REPEAT_MODE"
	 * preference, then shows the message if there is one.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins; the default name in loadRepeatMode gives OFF when nothing is
	 * stored. The fallbacks to the playlist, the service and OFF apply only when getPrefs returns
	 * null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name;
	 * getShuffleMode reads its value the same way.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * A negative position, from a row no longer bound to an adapter position, is ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;
		playTrackAt(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id is the track position and the group id the action: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 11-19 the cache entries of a remote file.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a phone radio; setAsSound repeats that check.
		if (ringtoneMenuEnabled) {
			if (hasPhoneRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		// A remote file can be kept offline: the cache entries (groups 11-19) onContextItemSelected handles.
		if (audioItem != null && audioItem.isCacheable()) {
			addCacheMenuEntries(menu, position);
		}
	}

	/**
	 * onCreateItemContextMenu puts the track index in the item id and the action in the group id.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int track = item.getItemId();
		// An item id of -1 is not one of this activity's row entries, so the superclass handles
		// it.
		if (track == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Stores the item and opens progress dialog 3; onPrepareDialog(3) starts the actual
		// lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(track);
				if (infoItem != null) {
					pendingTrackInfoItem = infoItem;
					showDialog(3);
				}
			}
			return true;
		}

		// For groups 1 to 3 the write-settings grant is checked first and then storage; the group
		// id doubles as the permission request code.
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						applySoundWithPermission(1, track);
					else
						requestWriteSettingsPermission(1, track);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						applySoundWithPermission(2, track);
					else
						requestWriteSettingsPermission(2, track);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						applySoundWithPermission(3, track);
					else
						requestWriteSettingsPermission(3, track);
				}
				break;
			case 4: {
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(track);
						if (shareItem != null) {
							String text = describeTrack(shareItem);
							// With no describable title or uri, the text falls back to "listening
							// to" plus the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Download-then-play: the play intent is wrapped in a PendingIntent that
						// the cache download receives as its autoplay action. Separate
						// RequestCodes.next values keep this PendingIntent and the playlist-load
						// one from matching each other.
						int nextRequest = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.dordalio.heniolala.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_MANAGER_PREFIX", Audio603312_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dordalio.heniolala.extra.TITLE", title);
						}

						// A PendingIntent that reloads the playlist file travels with the play
						// intent.
						Intent loadIntent = Audio603312_PlaylistManager.createIntent(this, "Audio603312_playlist.json");
						playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlay = PendingIntent.getService(this, nextRequest, playIntent, 0);
						if (autoPlay != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoPlay);
							}
							else {
								Intent downloadIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT", autoPlay);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							break;
						}
						// Reached only when PendingIntent.getService returns null, since the
						// success path breaks out first.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Group 12 downloads without playing, directly through the bound service or with a
			// DOWNLOAD intent whose AUTOPLAY is false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							cacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the entry is ignored.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both simply play the track.
			case 14:
			case 15:
				playTrackAt(track);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the chosen row is the current track of the
			// list the service is playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(track)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(track)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// On the current track it seeks to 0 and resets the cached size to 0; on any other
			// track it only resets the size, and that needs the cache service. The rows redraw
			// only when something was done.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(track), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(track), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Delete goes directly through the bound service, or else through a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio603312_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Only RingtoneManager's ringtone, notification and alarm types are accepted; any other type
	 * throws IllegalArgumentException. setAsSound passes only 1, 2 or 4.
	 */
	private String getSoundTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name. The list position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dordalio.heniolala.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The saved first visible row defaults to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Does nothing before onCreate has set the layout manager.
	 */
	private void saveListPosition() {
		int first;
		SharedPreferences prefs;
		if (layoutManager != null) {
			// With no fully visible row the result is -1, which is stored as 0.
			first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", first);
					// Playback state and current index are stored next to the position whenever a
					// playlist exists.
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The first call creates the adapter and later calls swap in the playlist; both restore the
	 * scroll position and resync the cache. Auto-play then runs only if the service is already
	 * bound; otherwise onServiceConnected does it.
	 */
	private void refreshList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603312);
			trackList.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// The new list's cache entries are checked against the files and the player.
		syncCache();

		// An explicit track from the launching intent takes precedence over pendingAutoPlay's
		// track 0.
		boolean samePlaylist;
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
				// The track is only started when the service is stopped or is paused on another
				// playlist, so playback of this list is not restarted. The autoplay request is
				// consumed either way.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!pendingAutoPlay) {
					return;
				}
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * On connect it stores the service, refreshes the controls and resumes the pause blink. If the
	 * service holds a non-empty list that isSameAs ours, that instance is adopted so both share
	 * one object; if it holds no list or an empty one, ours is handed over. A different list is
	 * left alone. Pending auto-play runs last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; the cast fails for any other binder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Auto-play below still calls playTrackAt, which hands this list to the service
				// even when it was playing another one.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Both auto-play requests are consumed here, so refreshList does not repeat them.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * After connecting, the shared "audio_cache.dat" is selected, mergeAndDeleteCache is called
	 * with this activity's own cache file name, and the entries are synced against it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// cacheService is used right after the get, so the binder's reference must still be
			// set at this point.
			cacheService.setCurrentCache("audio_cache.dat");

			cacheService.mergeAndDeleteCache("Audio603312_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatusTracker = null;
		}

	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The controls stub is inflated before any lookup, because the play, pause and time views live
	 * in the inflated music_controls layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio603312_activity_title);

		// The toolbar title is set before the controls stub is inflated; the button wiring below
		// depends on the inflation.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of being given
			// one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// The app label id is looked up only once per instance.
		if (appLabelId == -1) {
			appLabelId = AppDefaults.getAppLabelId(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo is true when the info dialog was showing or a lookup was still
		// pending.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// If the manager is not already working, an expandable list is loaded from its JSON file,
		// otherwise the list is built directly from the four arrays. When the manager is busy, its
		// result arrives later by broadcast.
		if (!Audio603312_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio603312_track_types, R.array.Audio603312_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms, 24 hours, or 0 when the info dialog is being
				// restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Built directly with the same folder, expand policy, saved modes and class-name
				// id that expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio603312/playlist_3";
				Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio603312_track_files,
						R.array.Audio603312_track_titles,
						R.array.Audio603312_track_descriptions,
						R.array.Audio603312_track_types);
				filledBuilder.expandPolicy = ExpandPolicy.AUTOMATIC;
				filledBuilder.shuffleMode = getShuffleMode();
				filledBuilder.repeatMode = getRepeatMode();
				filledBuilder.id = getClass().getName();
				playlist = filledBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are worked out here; on recreation they came from the
			// bundle above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603312_track_types,
						R.array.Audio603312_track_files);
			}
			if (Audio603312_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// lastRotation records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// The theme colours apply until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * The lookup is cancelled and the service reference dropped before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Request code 50 is the write-settings screen. The grant is rechecked, and the sound is
	 * applied only if both pending values survived; without the grant both are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The stored request goes straight into the storage step, which may still prompt
				// for that permission.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					applySoundWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play hands this list to the service and plays its current index. Prev and next move the
	 * service when this list is playing, otherwise they only move the local current index and
	 * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();

		// Play is sent only once the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, track index 0 is sent.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When another list is playing, prev and next only move the highlighted row here;
			// nothing starts playing.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

			if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so the next press turns shuffle off.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			// The repeat cycle follows the enum's three values.
			RepeatMode current = getRepeatMode();
			switch (current) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			return;
		}
	}

	// Fills the track info fields from the item and, for streams, the Shoutcast metadata.
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		String shoutcast;

		// ShoutcastMetadata.empty() is compared by reference, and that result counts as no
		// metadata.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			// The song line goes under the station title after a blank line: item title "Radio"
			// with song "Tune" gives "Radio", an empty line, then "Tune"; an empty song title
			// leaves just "Radio".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? (item.title + newLine + newLine + metadata.getSongTitle())
					: item.title;

			// A non-zero status reads as online. The listener counts and the bitrate follow, one
			// per line.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Streams and fallbacks have no tags, so artist, album and year are cleared and their
		// sections hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from lookup callbacks. It clears the task state at once and posts the dialog work to
	 * the main handler, which removes progress dialog 3, fills the fields and opens info dialog 2
	 * from the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler == null)
			return;

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				// The progress dialog is removed rather than dismissed, so the next showDialog(3)
				// creates it afresh and onPrepareDialog runs a new lookup.
				removeDialog(3);
				setTrackInfo(item, metadata);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * The track info helpers (Audio603312_TrackInfoLoadedListener, Audio603312_TrackInfoFallbackRunnable)
	 * fill the fields themselves around these three steps:
	 * resetTrackInfo clears the pending lookup, updateTrackInfoViews starts the text at the top, and
	 * prepareTrackInfoDialog fills an info dialog already built (onPrepareDialog 2) from the fields.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		if (showingTrackInfo && trackInfoView != null) {
			showDialog(2);
		}
	}

	/**
	 * True for a non-null uri that differs from the last failed one. A null uri gives false, so
	 * onPrepareDialog shows empty metadata.
	 */
	private boolean isNewHtml(String streamUrl) {
		if (streamUrl != null && !streamUrl.equals(lastBadHtml))
			return true;

		return false;
	}

	/**
	 * The file name is relative to the cache service's directory; an unbound service, or a null or
	 * empty name, counts as missing.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Share is promoted to the action bar or removed. Refresh stays only when needRefreshAction is
	 * set, and a progress request made before the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is set before startProgress, because startProgress expands the action
		// view only once the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * handled starts true; a branch that does not handle the item sets it false, and the
	 * superclass then gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int id = item.getItemId();

		if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (id == R.id.goto_current_track) {
			// The list scrolls to the track this playlist is playing; with none, the toast says so.
			if (isPlayingPlaylist() && audioService.hasTrack()) {
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.refresh) {
			// The scroll position is saved before the list is replaced by the expansion.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		} else if (id == R.id.share) {
			// Prefers the service's now-playing text plus the uri of a shareable current item,
			// even when the service plays another list. Without a service track it describes this
			// list's current item.
			String nowPlaying = "";

			// A now-playing text equal to no_track is not shared.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}

				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isShareable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// describeTrack already wraps its text in listening_to, so it is not wrapped again
				// here.
				nowPlaying = describeTrack(playlist.getCurrentItem());
			}

			// With nothing to describe, it shares "listening to" with the app name.
			String shareText = nowPlaying.length() == 0
					? getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId))
					: nowPlaying;

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
		} else {
			handled = false;
		}

		// Returns true when handled, otherwise the superclass's answer.
		return handled
				? handled
				: super.onOptionsItemSelected(item);
	}

	/**
	 * Each time the menu is shown, the checked radio items are taken from the current modes; any
	 * repeat value other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				ShuffleMode currentMode = getShuffleMode();
				int selectedID = currentMode != ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_on
						: R.id.shuffle_mode_off;
				MenuItem shuffleMenuItem = shuffleSubMenu
						.findItem(selectedID);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode currentMode = getRepeatMode();

				int selectedID;
				switch (currentMode) {
					case OFF:
					default:
						selectedID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedID = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatMenuItem = repeatSubMenu.findItem(selectedID);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The list position is saved on every pause, so restoreListPosition has a recent value.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}

				}).create();

			// Cancelling the progress dialog cancels the lookup, drops the pending item and
			// removes the dialog so the next request rebuilds it.
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// The progress dialog stays up until showTrackInfo, the tag listener, the asset
				// error path or the no-item path removes it.
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
								}
							}

						});
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream data, description) shows its
	 * heading, divider and text only when its field is non-empty. For dialog 3 it starts the
	 * lookup that matches the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		final ScrollView scroll;
		String title;
		TextView textView;
		// Does nothing if the info dialog is not meant to show or its view was not inflated.
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			// An empty title shows the track_has_no_title text.
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				textView.setText(title);
			}

			// The artist, album, year and stream data sections all follow the same show-or-hide
			// rule.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is restored only when a description is shown. It is posted so it
					// runs after the dialog lays out its text.
					scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {

							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}

						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// With no pending item, for example after the lookup ended before recreation, the
			// progress dialog is removed on the next main-loop pass.
			final AudioItem itemForInfo = pendingTrackInfoItem;
			if (itemForInfo != null) {
				// A live stream gets a metadata fetch unless its uri failed before, in which case
				// empty metadata is shown at once.
				if (itemForInfo.type.isLiveStream()) {
					if (isNewHtml(itemForInfo.uri)) {
						pendingTrackInfoItem = itemForInfo;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {

							@Override
							public void onMetadata(ShoutcastMetadata metadata) {
								// A null result records the uri as failed so later requests skip
								// the fetch.
								if (metadata == null) {
									lastBadHtml = itemForInfo.uri;
								}
								showTrackInfo(itemForInfo, metadata);
							}

						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{
								itemForInfo.uri
						});
						return;
					}
					// The stream falls back to its own title and description.
					showTrackInfo(itemForInfo, ShoutcastMetadata.empty());
					return;
				}

				// Files and assets are read for tags. A null result shows the item's own title and
				// description.
				pendingTrackInfoItem = itemForInfo;
				TrackInfoListener listener = new TrackInfoListener() {

					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						// A file that could not be read (null) shows the item's own title and description.
						TrackInfo tags = trackInfo != null ? trackInfo : new TrackInfo();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
						trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : itemForInfo.title;
						trackInfoArtist = tags.artist;
						trackInfoAlbum = tags.album;
						trackInfoYear = tags.year;
						trackInfoShoutcast = "";
						trackInfoDescription = itemForInfo.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}

				};
				// Assets are opened through the AssetManager by folder-relative path; other items
				// go to FileInfoTask by uri.
				if (itemForInfo.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;

					try {
						String path = itemForInfo.uri;
						// Folder "Audio603312/playlist_3" and path "a.mp3" give
						// "Audio603312/playlist_3/a.mp3"; a null or empty folder leaves the path
						// alone.
						String folder = (playlist != null) ? playlist.folder : "Audio603312/playlist_3";
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetInfoTask.execute(new AssetFileDescriptor[]{
								getAssets().openFd(assetPath)
						});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog still opens with the item's
						// own title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(itemForInfo, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
						}
						return;
					}
				}

				// Items that are neither live streams nor assets are read by uri.
				FileInfoTask infoTask = new FileInfoTask(listener);
				trackInfoTask = infoTask;
				infoTask.execute(new String[]{
						itemForInfo.uri
				});
				return;
			}

			// Posting defers the removal until the current dialog call has returned.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(3);
					}

				});
			}
		}
	}

	/**
	 * The request codes and type mapping here match applySoundWithPermission. pendingTrackIndex
	 * carries the track index across the system permission prompt.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Both pending values are cleared whatever the outcome, including a denial or an unrelated
		// request code.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists, an EXPANDED status expands again and SAVED reloads with a 24-hour max
	 * age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// AdManager.resume is called only for expandable lists.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio603312_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog state, the pending lookup and the flags that onCreate reads back. The keys
	 * must match onCreate's exactly, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// The last failed stream uri is saved so a recreated activity still skips that fetch.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view only while it is showing;
		// otherwise the saved key is absent and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless it is bound or binding, binds the cache service,
	 * and registers four local receivers. The final refresh shows the idle state until the
	 * connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before the call so playTrackAt and later starts do not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dordalio.heniolala.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Unlike the player, cache binding has no in-progress flag; cacheBound becomes true only
		// on connection.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// These actions carry the player's state, now-playing text, position, track and error
		// updates.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordalio.heniolala.broadcast.STATE_CHANGED");
			filter.addAction("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dordalio.heniolala.broadcast.POSITION_CHANGED");
			filter.addAction("com.dordalio.heniolala.broadcast.TRACK_CHANGED");
			filter.addAction("com.dordalio.heniolala.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dordalio.heniolala.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dordalio.heniolala.Audio603312.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordalio.heniolala.AudioCache.broadcast.LOADED");
			filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Runs before the service connects, so the controls start in the idle state.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving it, cancels the cache sync,
	 * unbinds both services and unregisters all four receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// A list built directly from resources is not saved.
		if (playlistExpandable) {
			if (!Audio603312_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress, so the connection is not left
		// registered.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again, and any refresh
		// spinner is collapsed.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the body text colour goes to
	 * applyToolbarColors, where -1 means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button value; back or an
	 * outside touch calls cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * null and empty messages are ignored; others replace the text of the single cached toast.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and the device has a radio for a ringtone. It then hands
	 * item, folder and type to SetRingtoneService; each failure shows its own toast.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (RingtoneManager.TYPE_RINGTONE != type || hasPhoneRadio()) {
						// The folder travels with the item because asset paths are
						// folder-relative.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dordalio.heniolala.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reconciles each playlist entry's cache record with the files on disk and, when the player is
	 * bound, with what is playing. It runs in the background and reads the activity's fields
	 * directly, so activity must be set before execute, as syncCache does.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute; doInBackground dereferences it without a check.
		 */
		Audio603312 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Both branches below need the cache service; without it nothing is checked and the
			// result is false.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean offlineEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadsEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this list is not playing, the empty item is compared instead, so no row
					// counts as current.
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem trackItem = activity.playlist.getItem(index);
						if (trackItem != null) {
							String path = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								// An entry marked available is cleared when offline caching is off
								// or its file is gone. A DOWNLOADED entry not marked available
								// becomes available if its file exists, otherwise it drops to
								// NONE.
								if (cacheItem.available) {
									if (!(offlineEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemAvailable(path, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (offlineEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemAvailable(path, true);
									} else {
										activity.cacheService.setItemState(path, CacheState.NONE);
									}
									changed = true;
								}
								CacheState cacheState = cacheItem.state;
								// With auto-downloads on, queued entries start downloading, except
								// streams and uncacheable items.
								if (autoDownloadsEnabled && cacheState == CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.startDownload(trackItem.uri);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									// A row left in PLAYING or STREAMING that is not the current
									// track of this list is set to STOPPED.
									activity.cacheService.setItemState(path, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state comes from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingThisList && isCurrent) {
								AudioCacheService service;
								CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheState.PLAYING;
									}
								} else {
									// A stopped player leaves the current entry's state untouched.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheState.PAUSED;
								}
								service.setItemState(path, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player, only availability against the files is reconciled;
					// playing states are left as they are.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem trackItem = activity.playlist.getItem(index);
						if (trackItem != null) {
							String path = trackItem.uri;
							if (activity.cacheService.hasItem(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								// Entries whose availability already matches the disk are skipped,
								// so they do not count as changed.
								if (cacheItem.available) {
									if (offlineEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemAvailable(path, false);
								} else {
									// Entries that are neither available nor DOWNLOADED are left
									// as they are.
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (offlineEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemAvailable(path, true);
									} else {
										activity.cacheService.setItemState(path, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() { }

		/**
		 * The rows redraw only if the task was not cancelled and something changed; the result is
		 * the boxed Boolean from doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// The cache index was loaded, or a file was downloaded or deleted: the entries are checked again.
		@Override
		public void onReceive(Context context, Intent intent) { syncCache(); }

	}

	/**
	 * Starts a CacheSyncTask over the playlist, replacing one still running. It runs when the list is
	 * shown, when the cache service is bound and when the cache reports a load, download or delete.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// A new task is created each time because an AsyncTask can be executed only once.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Applies the player's broadcasts to the controls. Nothing happens unless this list is the one
	 * playing, which also covers an unbound service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another list's playback are dropped here.
			if (!isPlayingPlaylist())
				return;

			if ("com.dordalio.heniolala.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dordalio.heniolala.extra.STATE");
				intent.getIntExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name; valueOf throws on null or an
				// unknown name. The rows redraw after any state.
				PlaybackState playState = PlaybackState.valueOf(state);
				switch (playState) {
					// Paused shows play and starts the blink.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					// Stopped resets the position, shows play, stops the blink and blanks the
					// title unless it already reads no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing does a full refresh, which also restarts the once-a-second progress
					// updates.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Preparing shows the new track's text, shows pause and resets the position to
					// "0:00".
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					default:
						break;
				}

				// After any state change the rows redraw, so the playing mark follows the state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dordalio.heniolala.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only once the seek bar has been looked up.
				if (seekBar != null) {
					int time = intent.getIntExtra("com.dordalio.heniolala.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				}
			} else if ("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dordalio.heniolala.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Non-empty text that arrives while stopped is
				// blanked, unless the title already reads no_track, so a stopped screen stays
				// blank.
				if (title != null && title.length() != 0) {
					if (audioService != null
							&& audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}

				setTrackTitle(title);
			} else if ("com.dordalio.heniolala.broadcast.TRACK_CHANGED".equals(action)) {
				// track changes are picked up through the state broadcasts
			} else if ("com.dordalio.heniolala.broadcast.ERROR".equals(action)) {
				// Error messages go into the title slot; a missing message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}
}
