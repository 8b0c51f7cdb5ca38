/*
 * Screen that lists a playlist of audio tracks, plays them through a bound AudioService and keeps
 * offline copies through a bound AudioCacheService. onStart binds both services and registers
 * local broadcast receivers for playback, playlist-manager, ringtone and cache events, and onStop
 * unbinds and unregisters them again, so both service references start out null until a connection
 * arrives. The playlist is either built at once from resource arrays or, when expandable, obtained
 * from Audio603356_PlaylistManager, whose LOADED and EXPANDED broadcasts swap in a new Playlist
 * and pass it to the service. Buttons, list taps and menus become intents sent to the services,
 * and the receivers feed state changes back into the seek bar, title, play/pause buttons and list
 * rows. Shuffle and repeat modes are stored in shared preferences and mirrored into both the local
 * and the service playlist.
 */
package com.dordalio.heniolala;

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

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio603356 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Last text passed to setTrackTitle; it is compared with the no_track string to decide whether
	 * an end-of-playback title may be blanked, and it is written to the saved state so the title
	 * survives recreation.
	 */
	private String statusText;
	/**
	 * Set in audioConnection.onServiceConnected and cleared only in onDestroy, so after onStop
	 * unbinds it can still point at the service.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True from cacheConnection's onServiceConnected until onStop unbinds or the service
	 * disconnects; onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * The sync task in flight; syncCache cancels it before starting a new one, and onStop cancels
	 * and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Contents of the track-info dialog (id 2): fillShoutcastInfo writes them, onPrepareDialog
	 * reads them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the loading dialog (id 3) is fetching; onPrepareDialog reads it to choose
	 * the task, and cancelling the dialog, showShoutcastInfo or onDestroy clear it.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Kept across recreation under the LastBad7Html key; isDifferentFromLast compares a stream URI
	 * with it to decide whether a ShoutcastInfoTask is started.
	 */
	volatile String lastBadHtml;
	private boolean retainingConfig;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose action view is expanded and collapsed as the progress display; null
	 * before the menu is built or when no refresh is offered, in which case startRefreshAnimation
	 * only records the request.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True while the track-info dialog is open or about to open; the dialog's OK and cancel
	 * handlers clear it, and onCreate uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private AudioCacheApi pendingCacheRequest;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the label has not been looked up; onCreate fills it once, and the share actions
	 * pass it to AppDefaults.getAppName.
	 */
	int appLabelId = -1;

	private static boolean enabled = true;

	// Pending "set as" request: request type (1-3) and track index
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;

	/**
	 * Type values passed to setAudioAs, getSetAsLabel and SetRingtoneService. Context-menu groups
	 * and storage permission request codes use 1, 2 and 3 instead, and requestStorageThenSetAs and
	 * onRequestPermissionsResult map them, so code 3 becomes TYPE_ALARM, which is 4.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;
	/**
	 * Request code for the system Write Settings screen; onActivityResult matches it, and it
	 * cannot collide with the storage permission codes 1 to 3.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so consecutive mode messages replace the text of the same
	 * toast.
	 */
	private Toast toast = null;

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * File name handed to the playlist manager for every load, expand and save request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio603356_playlist.json";

	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * replays it, and it is kept in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track arrays describe a playlist that the manager must expand; onRestart and
	 * onStop act on expandable playlists only.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both playlist and service are present; onServiceConnected and
	 * refreshTrackList consume it.
	 */
	private boolean autoPlayPending;

	private int toolbarColor;

	private int displayRotation = -1;

	/**
	 * Before API 23 (M) the app can write system settings without asking, so only newer releases
	 * consult Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE makes this
	 * false, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private int activeIndicatorColor = 0xdfffffff;

	private int inactiveIndicatorColor = 0xdfffffff;

	/**
	 * setAudioAs checks this before handing a track to SetRingtoneService and shows a toast when
	 * storage is not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;

	/**
	 * A toolbarColor of -1 means no explicit color: the foreground color of the toolbar_theme
	 * attribute is used when the theme defines one, otherwise the previous active color stays. The
	 * inactive color is derived from the active one through the same theme, or equals it without
	 * the attribute. Play, pause, prev, next, title and time views take the active color, while
	 * the shuffle and repeat indicators take the inactive one until updateRepeatIndicator or
	 * updateShuffleIndicator retint them by mode.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				Context themeContext = ThemeUtils.obtainTheme(this, attr);
				activeIndicatorColor = ThemeUtils.getForegroundColor(themeContext);
			}
		} else {
			activeIndicatorColor = toolbarColor;
		}

		// Starts equal to the active color so it has a value even when no toolbar theme exists.
		inactiveIndicatorColor = activeIndicatorColor;

		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			Context themeContext = ThemeUtils.obtainTheme(this, attr);
			inactiveIndicatorColor = ThemeUtils.getInactiveColor(themeContext,
					activeIndicatorColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_title);
		if (trackTextView != null) {
			trackTextView.setTextColor(activeIndicatorColor);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeIndicatorColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveIndicatorColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveIndicatorColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeIndicatorColor);
		}
	}

	/**
	 * Registered in onStart for the cache service's LOADED, DOWNLOADED and DELETED broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// The cache index was loaded, or a file was downloaded or deleted: the entries are checked again.
		@Override
		public void onReceive(Context context, Intent intent) {
			syncCache();
		}

	}

	/**
	 * Starts a CacheSyncTask over the playlist, replacing one still running.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference, so it is set
		// before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Mirrors playback broadcasts into the controls. Every broadcast is dropped unless the service
	 * currently holds this activity's playlist, so playback started from another list does not
	 * move this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dordalio.heniolala.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dordalio.heniolala.extra.STATE");
				intent.getIntExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);

				// The STATE extra must carry an exact PlaybackState constant name; valueOf throws
				// for anything else, including null.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the pause button and a zeroed position before the first position
				// update arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// A stop blanks any title except the no_track text; for example, a finished
				// track's name becomes an empty title.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused keeps the position but makes the current-time label blink through the
				// blinker timer.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the list reflects the new playback
				// state.
				RecyclerView.Adapter adapter = trackList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The position goes both to the seek bar and, formatted by TimeFormatter, to the
			// current-time label; a missing extra reads as 0.
			if ("com.dordalio.heniolala.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra("com.dordalio.heniolala.extra.SEEK_POSITION",
							0);
					progressBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.dordalio.heniolala.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. Non-empty text is blanked when the service
				// has stopped and the title is not already no_track, matching the Stopped case
				// above.
				if (text != null && text.length() != 0) {
					// Override end of playback message
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// Only ERROR broadcasts pass this test; TRACK_CHANGED is registered but ends here with
			// no effect, and a null message leaves the title unchanged.
			if (!"com.dordalio.heniolala.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dordalio.heniolala.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	/**
	 * Track index from the AutoPlayTrack launch extra, -1 for none; onServiceConnected or
	 * refreshTrackList uses it once, whichever runs with both playlist and service present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created with the looper of the thread that constructs the activity; showShoutcastInfo and
	 * the info-dialog error paths post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Visibility the blink runnable applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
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
	 * On connect the activity adopts the service's playlist when it isSameAs its own, so index and
	 * state come from the service, or hands its own playlist to a service that holds none or an
	 * empty one. A service playing a different non-empty list keeps it. Any pending auto-play
	 * request is then carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			refreshPlaybackUi();

			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit launch track wins over autoPlayPending, which starts track 0; either
				// request is cleared after it runs, so it happens at most once per request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}

	};

	/**
	 * audioBinding marks a bindService call whose connection has not arrived yet; onStart skips
	 * binding while either flag is set, and onStop unbinds when either is set.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;

	/**
	 * Feature switches for the set-as entries; onCreateItemContextMenu offers, and
	 * onContextItemSelected acts on, only the enabled ones.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * On connect the service is switched to the audio_cache.dat cache and asked to merge
	 * Audio603356_cache.dat into it, after which the playlist's cache states are resynced. A
	 * disconnect also drops pendingCacheRequest.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio603356_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheRequest = null;
		}

	};

	/**
	 * True keeps the share item as an always-shown toolbar action with its icon; false removes it
	 * from the menu.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Lower-cases the literal and appends the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expects a TYPE_ constant (1, 2 or 4); any other value, including the request code 3, throws
	 * IllegalArgumentException.
	 */
	private String getSetAsLabel(int type) {
		int id;
		switch (type) {
		case TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);

	}

	/**
	 * Example: title "Intro" with artist "Band" and album "Live" gives "Intro (Band, Live)", and a
	 * URI is appended after a space. Without a title only the URI is used. The result is wrapped
	 * in the listening_to string, or stays empty when there is neither.
	 */
	private String describeTrack(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Further examples: no artist with album "Live" and year "1999" gives "Intro
				// (Live, 1999)", and a year alone gives "Intro (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				// Only shareable items expose their URI in the text.
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				name = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					name = item.uri;
				}
			}
		}
		// Callers substitute the app name when this returns an empty string.
		return name.length() > 0 ? getString(R.string.listening_to, name) : name;
	}

	/**
	 * The stored preference comes first; loadRepeatPref returns OFF when nothing is stored and
	 * null only when getPrefs yields null, so the playlist, service and OFF fallbacks apply just
	 * in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dordalio.heniolala.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * valueOf throws when a stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode value = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			String modeName = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			value = Playlist.RepeatMode.valueOf(modeName);
		}
		return value;
	}

	/**
	 * Same lookup as loadRepeatPref, under PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode value = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			String modeName = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			value = Playlist.ShuffleMode.valueOf(modeName);
		}
		return value;
	}

	/**
	 * Creates the adapter on first use, otherwise gives the existing adapter the current playlist,
	 * then scrolls to the row saved by saveScrollPosition before handling auto-play.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		RecyclerView.Adapter adapter = trackList
				.getAdapter();
		if (adapter == null) {
			trackList
					.setAdapter(new PlaylistAdapter(this, this,
							this, playlist, R.layout.audio_list_row_audio603356));
		} else {
			adapter = trackList.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Auto-play starts only when the service is stopped, or is paused on a different
		// playlist. autoPlayTrack is cleared even when nothing started, and autoPlayPending is
		// cleared whenever either auto-play branch runs.
		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Reads the activity-private preferences from getPreferences, separate from the mode file of
	 * getPrefs; without a saved value the list scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index
	 * under playerState and currentTrack. Example: an empty list makes
	 * findFirstCompletelyVisibleItemPosition return -1, which is saved as 0. Called from onPause
	 * and before a refresh so the list can return to the same place.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					String key = "listIndex";
					editor.putInt(key, index);
					key = "playerState";
					String value;
					if (playlist != null) {
						value = playlist.playbackState.name();
						editor.putString(key, value);
						key = "currentTrack";
						index = playlist.getCurrentIndex();
						editor.putInt(key, index);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whether or not it is actually
	 * playing; the receivers, the prev/next buttons and updatePlayPauseButtons gate on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; cancelling
	 * the dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First step of a set-as request on API 23 and later. The request is remembered and the user
	 * is offered the system Write Settings screen for this package; onActivityResult with
	 * PERMISSION_REQUEST_WRITE_SETTINGS continues with the storage step. Negative, cancel or any
	 * other button forget the request.
	 */
	private void requestWriteSettingsThenSetAs(int type, int index) {
		pendingRequestType = type;
		pendingRequestIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dordalio.heniolala"));
							startActivityForResult(intent,
									PERMISSION_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}

				}

		);
	}

	/**
	 * Second step of a set-as request. Without WRITE_EXTERNAL_STORAGE it asks for that permission,
	 * using the request type (1 to 3) as the request code so onRequestPermissionsResult knows
	 * which sound to set; a rationale dialog comes first when the system suggests one. With the
	 * permission granted it sets the sound at once and clears the pending request.
	 */
	private void requestStorageThenSetAs(int type, int index) {
		pendingRequestType = type;
		pendingRequestIndex = index;
		if (ContextCompat.checkSelfPermission(Audio603356.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Audio603356.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = Audio603356.this
						.getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:

									ActivityCompat
											.requestPermissions(
													Audio603356.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}

						});
			} else {
				ActivityCompat.requestPermissions(Audio603356.this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Permission has already been granted
			int requestType = -1;
			// Request codes map to TYPE_ constants: 1 to ringtone, 2 to notification, 3 to alarm
			// (4); any other value sets nothing.
			switch (type) {
			case 1:
				requestType = TYPE_RINGTONE;
				setAudioAs(index, requestType);
				break;
			case 2:
				requestType = TYPE_NOTIFICATION;
				setAudioAs(index, requestType);
				break;
			case 3:
				requestType = TYPE_ALARM;
				setAudioAs(index, requestType);
				break;
			}

			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Synchronizes the cache states of the playlist items with the cache
	 * service and the current playback.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by syncCache before execute; the background work reads and updates the activity's
		 * playlist and cache service through it.
		 */
		Audio603356 activity;

		@Override
		protected void onCancelled() {

		}

		/**
		 * Walks the playlist by index and reconciles each cache entry with the files on disk and
		 * with playback, stopping early once cancelled. The result is Boolean true when any entry
		 * changed, so onPostExecute redraws the list once rather than per item.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist current = activity.playlist;
			boolean needAdapterRefresh = false;

			if (current != null && activity.cacheService != null) {
				boolean syncWithDisk = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a service reference, playback also feeds in: the item that isSameAs the
				// service's current item gets STREAMING, PLAYING or PAUSED, and PLAYING or
				// STREAMING on any other item becomes STOPPED.
				if (activity.audioService != null) {
					boolean isSameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, so no entry counts as current.
					AudioItem playingItem = isSameAs ? activity.audioService.getCurrentItem() : AudioItem
							.empty();
					int startCount = activity.playlist.size();
					for (int i = 0; i < startCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isCurrent = playlistItem.isSameAs(playingItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);

								// An available entry stays available only when caching is enabled
								// and its file exists in the cache directory; for example, with
								// caching disabled every available entry is marked unavailable.
								if (item.available) {
									if (!(syncWithDisk && activity.isCachedFileAvailable(item.fileName))) {
										activity.cacheService.setItemAvailable(uri,
												false);
										needAdapterRefresh = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// Sync cache state
									if (syncWithDisk && activity.isCachedFileAvailable(item.fileName)) {
										activity.cacheService.setItemAvailable(uri, true);
									} else {
										activity.cacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
									needAdapterRefresh = true;
								}

								// Run any missed autodownloads
								CacheItem.CacheState state = item.state;
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.startDownload(playlistItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isSameAs || !isCurrent)) {
									// Sync state with current playback
									activity.cacheService.setItemState(uri,
											CacheItem.CacheState.STOPPED);
									needAdapterRefresh = true;
								}
							}

							// The current item's state follows the service; when the service is
							// neither playing nor paused the loop continues without flagging a
							// redraw for this step.
							if (isSameAs && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(uri,
												CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri,
											CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								needAdapterRefresh = true;
							}
						}
					}
				} else {
					// Without a service reference only disk availability is reconciled; playback
					// states are left as they are.
					int startCount = activity.playlist.size();
					for (int i = 0; i < startCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.available) {
									if (syncWithDisk && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemAvailable(uri, false);
								} else {
									// Sync cache state
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (syncWithDisk && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemAvailable(uri, true);
									} else {
										activity.cacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
								}
								needAdapterRefresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
			}

			return Boolean.valueOf(needAdapterRefresh);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needAdapterRefresh = (Boolean) result;
			if (!isCancelled()) {
				if (needAdapterRefresh && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles PlaylistManager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED: the manager's current playlist replaces the shown one, keeps the stored
			// modes, goes to the service, is drawn and is saved back through the manager.
			if ("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so the service is updated only
				// when it had no playlist or held the one shown until now.
				boolean refreshService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio603356_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshTrackList();

					updateModeIndicators();

					// savePlaylist also sets this playlist as the manager's current one before the
					// save request.
					savePlaylist();

					// applyPlaylist may already have handed the list over; this repeats the
					// hand-over when refreshService holds, even where applyPlaylist returned
					// early.
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				if ("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					expandPlaylist();
				} else if ("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
					boolean refreshService = audioService != null
							&& (audioService.getPlaylist() == null || audioService
									.getPlaylist().isSameAs(playlist));

					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist currentPlaylist = Audio603356_PlaylistManager.getCurrentPlaylist();

					if (currentPlaylist != null) {
						playlist = currentPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						applyPlaylist(playlist);
						refreshTrackList();

						updateModeIndicators();

						if (refreshService) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
					stopRefreshAnimation();
				} else if ("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				} else if ("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent
							.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						// valueOf throws for a status name that is not a PlaylistStatus constant;
						// only ERROR_EXPANDING acts, by stopping the refresh animation.
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Gives the service newPlaylist while carrying over its current track. Both callers set the
	 * playlist field to newPlaylist first. If the service's list does not match that field,
	 * newPlaylist is accepted only when the service's list isSameAs it, and otherwise the method
	 * returns without touching the service. The service's playback state is copied into
	 * newPlaylist whenever the service had a list.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is used only if it points at the service's
					// current item; index -1, or an index holding a different item, triggers a
					// lookup of that item in the new list, first by identity and then by URI.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) leaves newPlaylist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Marks index as current even when nothing can play. When the adapter has that row and the
	 * service is known, the service gets this playlist and a play intent with TRACK_INDEX.
	 * titleView is cleared so refreshPlaybackUi treats the title as unset and shows the new
	 * now-playing text. Without a bound connection it binds with the same intent and returns,
	 * leaving the UI refresh to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList
				.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", index);
			startService(intent);

			titleView = null;

			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index holding an item, not a
	 * live stream, and for ringtones a phone radio; each failure ends in a long toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the TYPE_ constant.
	 */
	private void setAudioAs(int index, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist == null) {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
							getSetAsLabel(type));
					Toast.makeText(Audio603356.this, message, Toast.LENGTH_LONG)
							.show();
				} else {

					if (hasTelephony() || type != TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.dordalio.heniolala.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						String msg = getString(
								R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				String message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSetAsLabel(type));
			Toast.makeText(Audio603356.this, message, Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Looks the view up once and caches it; without that view the call does nothing.
	 */
	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Records the text in statusText even when no title view exists, because other methods compare
	 * against it.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(value);
		}
	}

	/**
	 * Also looks up the seek bar again after onStop cleared it.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Reads both modes through the preference-first getters, so the indicators show the stored
	 * choices.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks for the
	 * file under the service's cache directory.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * With metadata, the song title is appended after two line separators, e.g. item "Radio" and
	 * song "Tune" give "Radio", a blank line, then "Tune"; the stream section lists status,
	 * current and unique listeners, peak, maximum and bitrate on separate lines. Without metadata
	 * only the item title remains and the stream section is empty. Artist, album and year are
	 * cleared in both cases.
	 */
	private void fillShoutcastInfo(AudioItem item, ShoutcastMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// A status of 0 reads as offline; any other value reads as online.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread replaces the loading dialog (3)
	 * with the info dialog (2) scrolled to the top.
	 */
	void showShoutcastInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					fillShoutcastInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLast(item.uri);
				}

			});
		}
	}

	/**
	 * Collapsing the action view ends the progress display and also drops any request deferred
	 * until the menu exists.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Expands the refresh item's action view, or records the request in startProgressWhenReady for
	 * onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Menu not created yet; start once it is
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio603356_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings request is handled here: with the permission now granted and a
	 * request pending, the storage step follows, and otherwise the pending request is dropped.
	 * Every result still reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					requestStorageThenSetAs(pendingRequestType,
							pendingRequestIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons act through the service. Prev and next move the local playlist's cursor
	 * instead when the service holds another list, and show a toast when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		Intent intent;

		// Play hands this playlist to the service and starts at its current index, or 0 without a
		// playlist; before the service connects the tap does nothing.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes and announces the new one in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced in
			// a toast.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu uses the track index as item id and the action as group id. An id of
		// -1 goes to the default handling.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
		// Track info
		case 6: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				// Remembering the item lets onPrepareDialog start the matching info task when the
				// loading dialog (3) appears.
				pendingItem = audioItem;
				showDialog(3);
			}
		}
			break;
		// Ringtone
		case 1: {
			if (!ringtoneEnabled) {
				break;
			}
			// Set-as flow: the Write Settings permission first where needed, then the storage
			// permission, then setAudioAs.
			if (canWriteSettings()) {
				requestStorageThenSetAs(1, index);
			} else {
				requestWriteSettingsThenSetAs(1, index);
			}
		}
			break;
		// Notification Sound
		case 2: {
			if (!notificationEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStorageThenSetAs(2, index);
			} else {
				requestWriteSettingsThenSetAs(2, index);
			}
		}
			break;
		// Alarm Sound
		case 3: {
			if (!alarmEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStorageThenSetAs(3, index);
			} else {
				requestWriteSettingsThenSetAs(3, index);
			}
		}
			break;
		// Share
		case 4: {
			if (!shareEnabled) {
				break;
			}
			// Shares describeTrack's text for the item, or the listening_to text with the app name
			// when the item yields none.
			Intent intent = null;
			String text = "";
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					text = describeTrack(audioItem);
					if (text.length() == 0) {
						text = getString(R.string.listening_to,
								AppDefaults.getAppName(Audio603356.this, appLabelId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Audio603356.this, message, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(Audio603356.this, message, Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
			break;
		// Play
		case 14:
		case 15: {
			// Groups 14 and 15 both play the chosen track.
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
			break;
		// Download and play
		case 11: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
				break;
			}
			// A fresh request code from RequestCodes.next keeps this PendingIntent from matching
			// an earlier one built for the same intent. The play intent carries the index,
			// playlist id, manager prefix and a pending load intent for the playlist file.
			int actionId = RequestCodes.next();
			Playlist current = playlist;
			String title = audioItem.title;
			Intent intent = new Intent("com.dordalio.heniolala.audio.action.PLAY", null, this,
					AudioService.class);
			intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", index);
			intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
			if (current != null) {
				intent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_ID", current.id);
			}
			intent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_MANAGER_PREFIX",
					Audio603356_PlaylistManager.getPackagePrefix());
			if (title != null && !title.isEmpty()) {
				intent.putExtra("com.dordalio.heniolala.extra.TITLE", title);
			}
			Intent loadIntent = Audio603356_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
			intent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

			PendingIntent pendingPlay = PendingIntent.getService(this,
					actionId, intent, 0);
			if (pendingPlay != null) {
				// A bound cache service receives the pending play directly; otherwise a DOWNLOAD
				// intent with AUTOPLAY true carries it to the cache service.
				if (cacheService != null) {
					cacheService.download(audioItem.uri, false, true, pendingPlay);
				} else {
					Intent cacheIntent = new Intent(
							"com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT",
							pendingPlay);
					startService(cacheIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
			} else {
				String message = getString(
						R.string.error_unable_to_start_audio_service);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
			break;
		// Pause
		case 16: {
			// Pause and stop act on the service's playback, and only when it plays this playlist
			// and the selected index is its current track.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
			break;
		// Stop
		case 17: {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		}
			break;
		// Reset
		case 18: {
			// Reset seeks to 0 when the index is the service's current track of this playlist, and
			// in either case sets the cache entry's size to 0 when the cache service is bound; the
			// list redraws only if something changed.
			boolean changed = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(index), 0);
					}
					changed = true;
				} else {
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(index), 0);
						changed = true;
					}
				}
				if (changed) {
					RecyclerView.Adapter adapter = trackList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
			break;
		// Download
		case 12: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
				break;
			}
			// Without a bound cache service a DOWNLOAD intent with AUTOPLAY false starts the
			// download instead.
			if (cacheService == null) {
				Intent cacheIntent = new Intent(
						"com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
				cacheIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);
				startService(cacheIntent);
			} else {
				cacheService.startDownload(audioItem.uri);
			}
		}
			break;
		// Stop download
		case 13: {
			// Cancelling needs the bound cache service; otherwise the entry is ignored.
			if (playlist == null || cacheService == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				cacheService.cancelDownload(audioItem.uri);
			}
		}
			break;
		// Delete cached file
		case 19: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem == null) {
				break;
			}
			// Without a bound cache service a DELETE intent with the item's URI is sent to the
			// cache service.
			if (cacheService == null) {
				Intent cacheIntent = new Intent(
						"com.dordalio.heniolala.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
				startService(cacheIntent);
			} else {
				cacheService.deleteCachedFile(audioItem.uri);
			}

		}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onStart registers every receiver through this manager, so it must exist before the first
		// onStart.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio603356_activity_title);

		// The controls layout is inflated into the ViewStub before any button lookup below;
		// setInflatedId(-1) leaves the inflated root without an id (View.NO_ID), and a null result
		// hides the stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Every control routes to onClick, which tells them apart by view id.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.trackList = (RecyclerView) findViewById(R.id.recycler);
		this.trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppDefaults.getAppLabelId(Audio603356.this);
		}
		boolean gettingTrackInfo;
		// Restores dialog, title and refresh state written by onSaveInstanceState; a saved
		// pendingItem counts as an info fetch in progress.
		if (savedInstanceState != null) {

			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// The launch extras are read only on a fresh start, so recreation does not start the
		// auto-play track again.
		Intent launchIntent = getIntent();
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is requested from the
		// saved file and a plain one is built from resource arrays at once. While the manager is
		// loading, the activity waits for its broadcast and shows the refresh animation if it is
		// expanding.
		if (!Audio603356_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio603356_track_types,
					R.array.Audio603356_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;

				boolean noTrackInfo = !showingTrackInfo && !gettingTrackInfo;
				// Example: with no info dialog open or pending the max age is 86,400,000 ms (one
				// day); with one open or pending it is 0.
				long maxAge = noTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.folder = "Audio603356/playlist_7";
				builder = builder
						.fromResources(this,R.array.Audio603356_track_files,R.array.Audio603356_track_titles,R.array.Audio603356_track_descriptions,R.array.Audio603356_track_types);
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The class name serves as the playlist id, the same id expandPlaylist gives its
				// playlist.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}

		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio603356_track_types,
						R.array.Audio603356_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio603356_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(Audio603356.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded in displayRotation.
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme defaults apply until onToolbarSwatchReady supplies colors.
		applyThemeColors(-1);
	}

	/**
	 * Sends a LOAD request for PLAYLIST_FILENAME with cacheMillis as the MAX_AGE_MILLISECS extra;
	 * PlaylistManagerReceiver adopts the playlist on LOADED and expands on NOT_LOADED.
	 */
	private void loadPlaylist(long cacheMillis) {
		Intent playlistService = new Intent("com.dordalio.heniolala.Audio603356.PlaylistManager.action.LOAD", null, this,
				Audio603356_PlaylistManager.class);
		playlistService.putExtra(
				"com.dordalio.heniolala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistService.putExtra(
				"com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);

		startService(playlistService);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's folder, modes and id, then
	 * asks it to build tracks from the four resource arrays and save the result. The refresh
	 * animation runs until the EXPANDED or ERROR_EXPANDING broadcast, or onStop, stops it.
	 */
	private void expandPlaylist() {
		Intent playlistService = new Intent(
				"com.dordalio.heniolala.Audio603356.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio603356_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio603356/playlist_7";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist emptyPlaylist = builder.build();
		Audio603356_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		playlistService.putExtra(
				"com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603356_track_files);
		playlistService.putExtra(
				"com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603356_track_titles);
		playlistService
				.putExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603356_track_descriptions);
		playlistService
				.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603356_track_types);
		playlistService.putExtra(
				"com.dordalio.heniolala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistService.putExtra(
				"com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistService);
		startRefreshAnimation();
	}

	/**
	 * The manager is given this playlist as its current one before the SAVE intent goes out.
	 */
	private void savePlaylist() {
		Intent playlistService = new Intent("com.dordalio.heniolala.Audio603356.PlaylistManager.action.SAVE", null, this,
				Audio603356_PlaylistManager.class);
		playlistService.putExtra(
				"com.dordalio.heniolala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio603356_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistService);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it under
	 * REPEAT_MODE, which getRepeatMode reads first; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Switching to SEQUENTIAL only sets the mode on both lists; no earlier order is restored here.
	 * The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService == null ? null : audioService
				.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Don't shuffle the same playlist twice
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;

		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveIndicatorColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeIndicatorColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeIndicatorColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and only switches to the active color; SEQUENTIAL sets the
	 * shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveIndicatorColor;
				break;
			case SHUFFLE:
				color = activeIndicatorColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {

				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is an indeterminate loading dialog; as managed
	 * dialogs, both are filled in onPrepareDialog each time showDialog is called.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			// Track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Closing the dialog clears showingTrackInfo so it is not
									// saved as open.
									showingTrackInfo = false;
								}

							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case 3: {
			// Track info loading dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// removeDialog discards the cached loading dialog, so the next
							// showDialog(3) builds a fresh one.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}

					});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share stays as an always-visible action or is removed; the refresh item stays only with
	 * needRefreshAction, and a refresh animation requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);

			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);

	}

	@Override
	public void onDelayedAdLoad() {
		// The banner is loaded again into contentAdLayout after the delayed ad load.
		super.onDelayedAdLoad();
		AdManager.loadBanner(Audio603356.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running info task and stops the blink timer before the activity goes away; the
		// service reference is dropped here, not on unbind.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist to count as consumed; shuffle items always apply but leave
	 * consumed false, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				consumed = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.shuffle_mode_on:
			consumed = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			consumed = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Uses the service's now-playing text (unless it is the no_track text) plus a shareable
		// URI; without a service track, describeTrack of the playlist's current item; and the app
		// name as a last resort.
		case R.id.share:
			consumed = true;
			String name = "";
			if (audioService != null && audioService.hasTrack()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0) {
					if (!track.equals(getString(R.string.no_track))) {
						name = getString(R.string.listening_to, track);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				name = describeTrack(playlist.getCurrentItem());
			}
			if (name.length() == 0) {
				name = getString(R.string.listening_to,
						AppDefaults.getAppName(Audio603356.this, appLabelId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, name);
			startActivity(intent);

			break;
		case R.id.goto_current_track:
			consumed = true;
			// The list scrolls to the track the service plays from this playlist; otherwise there is none.
			if (isPlayingThisPlaylist() && audioService.hasTrack()) {
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				break;
			}
			String message = getString(R.string.no_current_track);
			Toast.makeText(Audio603356.this, message, Toast.LENGTH_LONG)
					.show();
			break;
		// The scroll row is saved first so the list can return to it after the expanded playlist
		// arrives.
		case R.id.refresh:
			consumed = true;
			saveScrollPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			consumed = true;
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			break;
		}
		if (consumed) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		retainingConfig = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, stream, description) shows its heading,
		// divider and text only when non-empty; the title falls back to track_has_no_title.
		if (id == 2) {

			// Update track info dialog

			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						String noTitle = getString(R.string.track_has_no_title);
						textView.setText(noTitle);
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				View headingView;
				textView = null;
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll restore is posted so it runs after layout has placed the
							// new description text.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}

		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLast(item.uri)) {
						pendingItem = item;
						ShoutcastTaskListener listener = new ShoutcastTaskListener(
								this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showShoutcastInfo(item, ShoutcastMetadata.empty());
					return;
				}

				pendingItem = item;
				FileTaskListener listener = new FileTaskListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String uri = item.uri;
						// Example: folder "Audio603356/playlist_7" and uri "a.mp3" give
						// "Audio603356/playlist_7/a.mp3"; an empty or null folder leaves the uri
						// as it is.
						String folder = (playlist != null) ? playlist.folder : "Audio603356/playlist_7";
						if (folder != null && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}

						AssetFileDescriptor fd = getAssets().openFd(uri);
						task.execute(new AssetFileDescriptor[] { fd });
					} catch (IOException e) {
						// When the asset cannot be opened, the fetch state is cleared and the
						// dialog removal is posted to the handler.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(3);
									showingTrackInfo = false;
								}

							});

						}
					}
					return;
				}

				FileInfoTask task = new FileInfoTask(listener);
				infoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(3);
						showingTrackInfo = false;
					}

				});

			}
		}

	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml; for example, a null lastBadHtml
	 * makes every non-null URI count as different.
	 */
	private boolean isDifferentFromLast(String uri) {
		// Treat null as "not new"
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes, read through the
	 * preference-first getters.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {

			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {

				Playlist.ShuffleMode mode = getShuffleMode();

				int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				switch (mode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				menuItem = subMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the set-as types from requestStorageThenSetAs; a granted permission
	 * sets the pending index's sound and a denial sets nothing. The pending request is cleared for
	 * every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		int requestType = -1;
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestType = TYPE_RINGTONE;
				setAudioAs(pendingRequestIndex, requestType);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestType = TYPE_NOTIFICATION;
				setAudioAs(pendingRequestIndex, requestType);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestType = TYPE_ALARM;
				setAudioAs(pendingRequestIndex, requestType);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Back from the background, an expandable playlist follows the manager's stored status:
	 * EXPANDED triggers a new expand, SAVED a load accepting a copy up to a day old, and any other
	 * status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio603356_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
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
		// Marks that a configuration change is retaining state; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is captured only while it shows; otherwise the key is
	 * omitted and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent unless bound or binding, binds AudioCacheService
	 * unless bound, and registers each receiver onStop released; the final refreshPlaybackUi shows
	 * the no-track state until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBinding) {
			audioBinding = true;

			// Bind to the local service
			Intent intent = new Intent("com.dordalio.heniolala.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordalio.heniolala.broadcast.STATE_CHANGED");
			filter.addAction("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dordalio.heniolala.broadcast.POSITION_CHANGED");
			filter.addAction("com.dordalio.heniolala.broadcast.TRACK_CHANGED");
			filter.addAction("com.dordalio.heniolala.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dordalio.heniolala.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.ERROR");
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

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds, unregisters, forgets the cached title view and seek bar that later calls look up
	 * again, and stops the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Audio603356_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		titleView = null;
		progressBar = null;

		stopRefreshAnimation();

	}

	/**
	 * A primary of -1 leaves the control bar background alone, and a themeColor of -1 makes
	 * applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int themeColor) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Resets every control to the no-track state unless the service holds this playlist. Otherwise
	 * it sizes the seek bar to the duration, shows position and total (-1 from the service shows
	 * as 0:00), fills the title when it is unset or shows no_track, starts the one-second progress
	 * poll while playing, and installs a seek listener that moves the service only for user drags
	 * while this playlist is active.
	 */
	private void refreshPlaybackUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = trackList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					// A null titleView also counts as unset; playTrack clears it so the new
					// track's now-playing text replaces the old title.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String value;
					if (position != -1) {
						progressBar.setProgress(position);
						value = TimeFormatter.format(position);
					} else {
						progressBar.setProgress(0);
						value = "0:00";
					}
					setCurrentTime(value);
					position = audioService.getDuration();
					if (position != -1) {
						value = TimeFormatter.format(position);
					} else {
						value = "0:00";
					}
					setTotalTime(value);
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
				progressBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter
											.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

						});

				updatePlayPauseButtons(audioService.isPlaying());
			}

		}
	}

	/**
	 * While paused, each tick of the timer flips the current-time label between visible and
	 * invisible; without a cached label a tick does nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkVisible = !blinkVisible;
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the label visible; without a cached label it returns before stopping the timer.
	 */
	private void stopBlinking() {
		if (blinker == null || currentTimeView == null) {
			return;
		}
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and ends when the service or
	 * seek bar is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (progressBar == null) {
				return;
			}

			int position = audioService.getPosition();
			String value;
			if (position != -1) {
				progressBar.setProgress(position);
				value = TimeFormatter.format(position);
			} else {
				progressBar.setProgress(position);
				value = "0:00";
			}
			setCurrentTime(value);
			if (audioService.isPlaying()) {
				progressBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is requested and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A tap plays the tapped row; a negative index is ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(index)) {
			return;
		}

		// Header shows the track title
		AudioItem item = playlist
				.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row holds an item; otherwise the generic menu
			// title is shown.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}

		// A remote file can be kept offline: the cache entries (groups 11-19) onContextItemSelected handles.
		if (item != null && item.isCacheable()) {
			addCacheMenuEntries(menu, index);
		}
	}

}
