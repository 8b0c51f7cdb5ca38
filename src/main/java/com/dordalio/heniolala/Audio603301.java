/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, offline
 * copies through a bound AudioCacheService, and ringtone, notification and alarm sounds through
 * SetRingtoneService. The playlist either comes straight from resource arrays or, when expandable,
 * from Audio603301_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field. onStart binds both services and
 * registers four receivers, and onStop saves, unbinds and unregisters them in turn, so every
 * service call here must allow a null service. The playlist field is handed to the audio service,
 * and isPlayingCurrentPlaylist decides whether service events and controls apply to this screen.
 * Setting a sound chains the write-settings check, the storage permission and the service call,
 * carrying pendingRequestCode and pendingTrackIndex across those steps.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for its own control buttons and serves as the adapter's click and
 * context-menu listener, so every row and button lands in onClick, onItemClick or
 * onCreateItemContextMenu.
 */
public class Audio603301 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Request codes for the set-sound flow. Codes 1 to 3 pick the sound type in
	 * requestStoragePermissionThenSet and onRequestPermissionsResult, and 50 marks the return from
	 * the system write-settings screen in onActivityResult.
	 */
	private static final int				CODE_REQUEST_SET_RINGTONE					= 1;
	private static final int				CODE_REQUEST_SET_NOTIFICATION_SOUND			= 2;
	private static final int				CODE_REQUEST_SET_ALARM_SOUND				= 3;
	private static final int				CODE_REQUEST_SYSTEM_WRITE_PERMISSION		= 50;

	/**
	 * Sound types sent to SetRingtoneService. Request code 3 maps to TYPE_ALARM_SOUND 4, so the
	 * two sets of values are not interchangeable, and getRingtoneTypeName throws for any value
	 * other than these three.
	 */
	private static final int				TYPE_RINGTONE								= 1;
	private static final int				TYPE_NOTIFICATION_SOUND						= 2;
	private static final int				TYPE_ALARM_SOUND							= 4;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int				DIALOG_TRACK_INFO							= 2;
	private static final int				DIALOG_GETTING_TRACK_INFO					= 3;

	/**
	 * Group ids of context-menu entries. In onContextItemSelected the group picks the action and
	 * the item id carries the track's playlist position.
	 */
	private static final int				CONTEXT_ITEM_GROUP_RINGTONE					= 1;
	private static final int				CONTEXT_ITEM_GROUP_NOTIFICATION				= 2;
	private static final int				CONTEXT_ITEM_GROUP_ALARM					= 3;
	private static final int				CONTEXT_ITEM_GROUP_SHARE					= 4;
	private static final int				CONTEXT_ITEM_GROUP_TRACK_INFO				= 6;
	private static final int				CONTEXT_ITEM_GROUP_DOWNLOAD_AND_PLAY		= 11;
	private static final int				CONTEXT_ITEM_GROUP_QUEUE_DOWNLOAD			= 12;
	private static final int				CONTEXT_ITEM_GROUP_CANCEL_DOWNLOAD			= 13;
	private static final int				CONTEXT_ITEM_GROUP_PLAY_TRACK				= 14;
	private static final int				CONTEXT_ITEM_GROUP_PLAY_TRACK_ALT			= 15;
	private static final int				CONTEXT_ITEM_GROUP_PAUSE					= 16;
	private static final int				CONTEXT_ITEM_GROUP_STOP						= 17;
	private static final int				CONTEXT_ITEM_GROUP_RESTART					= 18;
	private static final int				CONTEXT_ITEM_GROUP_DELETE_DOWNLOAD			= 19;

	/** One day. */
	private static final long				PLAYLIST_MAX_AGE_MILLIS						= 86400000L;
	/**
	 * File name under which Audio603301_PlaylistManager loads, saves and expands this screen's
	 * playlist, and which createLoadIntent also receives.
	 */
	private static final String				PLAYLIST_FILENAME							= "Audio603301_playlist.json";

	private static boolean					enabledByDefault							= true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker							= new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppDefaults, and the share fallbacks use
	 * it for the app name.
	 */
	int										appLabelId									= -1;
	private int								toolbarColor;
	private Playlist						playlist;
	private AudioCacheApi					cacheStatusTracker;
	/**
	 * A value of -1 in either field means no set-sound request is pending. They keep the chosen
	 * action and row while the permission dialogs and the settings screen are up, and every end of
	 * that flow resets both to -1.
	 */
	private int								pendingRequestCode							= -1;
	private int								pendingTrackIndex							= -1;
	private PlayerType						playerType									= PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so each new message goes through the same toast object.
	 */
	private Toast							toast										= null;
	/**
	 * Placeholder tints. applyThemeColors replaces both in onCreate and again when a toolbar
	 * swatch arrives.
	 */
	private int								activeColor									= 0xDFFFFFFF;
	private int								inactiveColor								= 0xDFFFFFFF;
	/**
	 * Last text put in the title view. It is saved across recreation and compared with the
	 * no_track string to decide whether a new now-playing text may overwrite it.
	 */
	private String                          statusText;

	private AudioServiceReceiver            audioServiceReceiver;
	private AudioService                    audioService;
	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again. onStop unbinds when either flag is set.
	 */
	private boolean                         serviceBound								= false;
	private boolean                         bindRequested								= false;
	private boolean                         cacheBound;
	private AudioCacheService               cacheService;
	private SetRingtoneReceiver				ringtoneReceiver;
	private AudioCacheServiceReceiver		cacheReceiver;
	private LocalBroadcastManager			broadcastManager;
	private PlaylistManagerReceiver         playlistManagerReceiver;
	/**
	 * All four flags start true. They gate both the context-menu entries and the matching actions
	 * in onContextItemSelected.
	 */
	private boolean							ringtoneAllowed								= true;
	private boolean							notificationAllowed							= true;
	private boolean							alarmAllowed								= true;
	private boolean							shareAllowed								= true;
	private boolean							shareMenuVisible							= true;

	/**
	 * At most one cache refresh runs at a time. startCacheRefresh cancels the previous task, and
	 * onStop cancels it.
	 */
	private CacheRefreshTask                cacheTask;
	private boolean                         titleBlinkOn								= false;
	/**
	 * Created with the activity on the main thread, so runnables posted by the track-info
	 * callbacks run on the UI thread.
	 */
	private final Handler					handler										= new Handler();
	private TextView                        currentTimeView, totalTimeView, titleView;
	private ImageButton                     playButton, pauseButton;
	private SeekBar                         seekBar;
	private View							trackInfoView;
	/**
	 * These fields hold what DIALOG_TRACK_INFO shows. onPrepareDialog reads them, and
	 * onSaveInstanceState stores them so the dialog can be rebuilt with the same content after
	 * recreation.
	 */
	int 									trackInfoScrollY;
	String 									trackInfoTitle;
	String 									trackInfoAlbum;
	String 									trackInfoArtist;
	String 									trackInfoYear;
	String 									trackInfoShoutcast;
	String 									trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is meant to
     * be up, and it is saved as a Parcelable so a recreated activity restarts the fetch.
     */
    AudioItem                               pendingTrack;
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask                  			trackInfoTask;
	/**
	 * hasNewHtml compares a stream URI with this value; a stream URI equal to it skips the
	 * Shoutcast fetch and shows empty metadata.
	 */
	volatile String 						lastBadHtml;

	/**
	 * Whether the playlist has to come from the playlist manager instead of straight from
	 * resources. It is saved across recreation.
	 */
	private boolean							playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service exist. It is cleared
	 * after that first attempt.
	 */
	private boolean							autoPlayFirst;
	private boolean							configRetained;
    protected RecyclerView					recyclerView;
    protected LinearLayoutManager			layoutManager;
	/**
	 * This is null until the options menu is built and stays null when the menu has no refresh
	 * action.
	 */
	private MenuItem						refreshMenuItem;
	/**
	 * Set when the refresh animation was asked for before the menu item existed;
	 * onCreateOptionsMenu starts it then.
	 */
	private boolean							startProgressWhenReady;
	private boolean							needRefreshAction;
	boolean			 						showingTrackInfo;
	private int								displayRotation								= -1;
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever
	 * of onServiceConnected and refreshPlaylistView finds both the playlist and the service first
	 * plays it, then resets it to -1.
	 */
	private int                             autoPlayTrack                               = -1;

	/**
	 * serviceRef.get() may yield null, and the checks below allow for that. The UI is refreshed
	 * first so controls match the service's state before the playlists are reconciled.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState()==AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// If the service's non-empty playlist is the same as this one, the screen adopts the
			// service's instance so both share the current index and state. An empty or null
			// service playlist receives this screen's playlist. A different playlist is left alone
			// and keeps playing.
			if (playlist!=null && audioService!=null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist!=null && servicePlaylist.size()!=0) {
					// The service already plays this playlist: adopt its instance
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every setPlaylist or adoption in this class is followed by the same
						// reset of startIndex to 0 and auto-play to false.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter!=null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A requested track wins over autoPlayFirst. Both are cleared so a later
				// reconnection does not start playback again.
				if (autoPlayTrack>=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Mode icons are redrawn now that the service's modes can be consulted.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The cache service is pointed at the shared "audio_cache.dat" and given this screen's own
	 * cache file name to merge and delete. A first refresh of the cache states then runs.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio603301_cache.dat");
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// With the cache service gone its tracker is dropped; onStop clears cacheService
			// itself.
			cacheBound = false;
			cacheStatusTracker = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible. It starts while
	 * playback is paused, and stopTitleBlink leaves the view visible.
	 */
	private BlinkTimer                      titleBlinker								= new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView!=null) { currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE:View.INVISIBLE); titleBlinkOn = !titleBlinkOn; }
        }
    });
	/**
	 * Reschedules itself every second on the seek bar for as long as the service reports playing.
	 * A position of -1 shows "0:00". Once onStop nulls seekBar, the next run stops the loop.
	 */
	private Runnable progressUpdater								= new Runnable() {
        public final void run() {
            if (audioService!=null) {
                if (seekBar!=null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition!=-1) { seekBar.setProgress(trackPosition); setCurrentTimeText(TimeFormatter.format(trackPosition)); }
                    else       { seekBar.setProgress(trackPosition); setCurrentTimeText("0:00"); }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio603301_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Asks the shared ParentChecker whether the "material" parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode==CODE_REQUEST_SYSTEM_WRITE_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode!=-1 && pendingTrackIndex!=-1)
					requestStoragePermissionThenSet(pendingRequestCode,pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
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
    public void onClick(final View v) {
		if (v==null) return;

    	final int viewId = v.getId();
    	if (viewId== R.id.play) {
    		// Hands the playlist to the service, then starts the play action at the playlist's
    		// current index, or at 0 when there is no playlist, with player type 0.
    		if (audioService!=null) { audioService.setPlaylist(playlist); audioService.startIndex=0; audioService.setAutoPlay(false);
    			final Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
    			intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex():0);
    			intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE",0);
				startService(intent);
    			getEventPrefix();
    			getActivityTitleForAnalytics();
    		}
    	}
    	else if (viewId== R.id.pause) {
        	if (audioService!=null) {
        		startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
        	}
    	}
		else if (viewId== R.id.stop) {
			if (audioService!=null) {
				startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
			}
		}
    	else if (viewId== R.id.prev) {
			// When the service plays this playlist, prev and next go to the service. Otherwise
			// only this playlist's cursor moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
	        	startService(new Intent(audioService.getPrevAction(),null,this,audioService.getClass()));
			} else if (playlist!=null) {
				playlist.previous(); final RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter!=null) adapter.notifyDataSetChanged();
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
    	}
    	else if (viewId== R.id.next) {
			if (isPlayingCurrentPlaylist()) {
	        	startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
			} else if (playlist!=null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL); final RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter!=null) adapter.notifyDataSetChanged();
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
    	}
		else if (viewId==R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, with a toast naming the new state.
			if (currentShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
		} else if (viewId==R.id.indicator_repeat) {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode.
            final Playlist.RepeatMode repeatMode = currentRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
    }

	@Override
	protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTitleColor) {
		if (swatchRgb!=-1) {
			toolbarColor = swatchRgb;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls!=null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchTitleColor);
	}

    @Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId!=-1) {
			final int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId) {
			case CONTEXT_ITEM_GROUP_RINGTONE:
				// Setting a sound needs write-settings access first (checked on Android 6 and
				// later), then the storage permission, then setRingtoneForItem. Each request
				// method records the action and row so the flow can resume from the result
				// callbacks.
				if (ringtoneAllowed) { if (canWriteSettings()) requestStoragePermissionThenSet(CODE_REQUEST_SET_RINGTONE,itemId); else requestWriteSettingsThenSet(CODE_REQUEST_SET_RINGTONE,itemId); } break;
			case CONTEXT_ITEM_GROUP_NOTIFICATION:
				if (notificationAllowed) { if (canWriteSettings()) requestStoragePermissionThenSet(CODE_REQUEST_SET_NOTIFICATION_SOUND,itemId); else requestWriteSettingsThenSet(CODE_REQUEST_SET_NOTIFICATION_SOUND,itemId); } break;
			case CONTEXT_ITEM_GROUP_ALARM:
				if (alarmAllowed) { if (canWriteSettings()) requestStoragePermissionThenSet(CODE_REQUEST_SET_ALARM_SOUND,itemId); else requestWriteSettingsThenSet(CODE_REQUEST_SET_ALARM_SOUND,itemId); } break;
			// pendingTrack must be set before showDialog, because onPrepareDialog for
			// DIALOG_GETTING_TRACK_INFO reads it to start the fetch.
			case CONTEXT_ITEM_GROUP_TRACK_INFO:
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) { pendingTrack = audioItem; showDialog(DIALOG_GETTING_TRACK_INFO); }
                }
				break;
			case CONTEXT_ITEM_GROUP_SHARE:
               // The share text comes from describeTrack. When that is empty, a "listening to"
               // line naming the app is sent instead.
               if (shareAllowed) {
                   if (playlist!=null) {
                       final AudioItem audioItem = playlist.getItem(itemId);
                       if (audioItem!=null) {
                           String text = describeTrack(audioItem);
                           if (text.length()==0) text = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId));
                           intent = new Intent(Intent.ACTION_SEND);
                           intent.setType("text/plain");
                           intent.putExtra(Intent.EXTRA_TEXT, text);
                       } else Toast.makeText(this,R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                   } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   if (intent!=null) startActivity(intent);
               }
                break;
			case CONTEXT_ITEM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    // Download-and-play accepts only cacheable, non-live items. A PLAY intent for
                    // AudioService, carrying the track index, playlist id, manager key prefix,
                    // title and a pending load request for PLAYLIST_FILENAME, is wrapped in a
                    // PendingIntent and handed to the cache service for auto-play.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PLAY intents for different
                        // tracks differ only in their extras, which intent matching ignores, so
                        // with flags 0 a reused code would return an older PendingIntent with the
                        // old track index.
                        final int nextRequestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = audioItem.title;
                        intent = new Intent("com.dordalio.heniolala.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_MANAGER_PREFIX", Audio603301_PlaylistManager.getKeyPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            intent.putExtra("com.dordalio.heniolala.extra.TITLE", itemTitle);
                        final Intent loadIntent = Audio603301_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with the auto-play PendingIntent
                            // attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", true);
                                intent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
			// Queues a download without auto-play, using the same cacheable and non-live filter as
			// download-and-play.
			case CONTEXT_ITEM_GROUP_QUEUE_DOWNLOAD:
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem!=null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);
							startService(intent);
						} else cacheService.startDownload(audioItem.uri);
                    }
                }
				break;
			// Cancelling needs a bound cache service; without one the choice does nothing.
			case CONTEXT_ITEM_GROUP_CANCEL_DOWNLOAD:
				if (playlist!=null && cacheService!=null) {
					final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem!=null) cacheService.cancelDownload(audioItem.uri);
                }
				break;
			// Both play groups start the chosen row through playTrack.
			case CONTEXT_ITEM_GROUP_PLAY_TRACK:
			case CONTEXT_ITEM_GROUP_PLAY_TRACK_ALT:
				playTrack(itemId);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing. A pause on any other row does nothing.
			case CONTEXT_ITEM_GROUP_PAUSE:
				if (audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex=0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_ITEM_GROUP_STOP:
				if (audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex=0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the current track the service seeks to 0. In either case a bound cache service
			// has the item's size reset to 0, and the rows are redrawn only if something changed.
			// For example, restarting a non-current row with no cache service bound changes
			// nothing.
			case CONTEXT_ITEM_GROUP_RESTART:
                if (audioService!=null && playlist!=null) {
					boolean updatePlaylist = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
						if (cacheService!=null)
							cacheService.setItemSize(playlist.getUri(itemId),0);
                        updatePlaylist = true;
                    }
			 		else if (cacheService!=null) { cacheService.setItemSize(playlist.getUri(itemId),0); updatePlaylist = true; }
					if (updatePlaylist) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null) adapter.notifyDataSetChanged();
					}
                }
				break;
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// none is bound.
			case CONTEXT_ITEM_GROUP_DELETE_DOWNLOAD:
                if (playlist!=null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem!=null) {
						if (cacheService == null) {
							intent = new Intent("com.dordalio.heniolala.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else cacheService.deleteCachedFile(audioItem.uri);
                    }
                }
				break;
			default: return super.onContextItemSelected(item);
			}
		} else return super.onContextItemSelected(item);
        return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio603301_activity_title);
		// The controls are a ViewStub inflated with music_controls. -1 is View.NO_ID, so the
		// inflated root keeps the id from its own layout, and if inflation yields nothing the stub
		// is hidden.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls!=null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			final View layoutView = musicControls.inflate();
			if (layoutView==null) musicControls.setVisibility(View.GONE);
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
		// their visibility. The other buttons only need the click listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        final ImageButton prevButton, nextButton, shuffleButton, repeatButton, stopButton;
        if ((prevButton = (ImageButton) findViewById(R.id.prev)) != null) { prevButton.setOnClickListener(this); }
        if ((nextButton = (ImageButton) findViewById(R.id.next)) != null) { nextButton.setOnClickListener(this); }
        if ((stopButton = (ImageButton) findViewById(R.id.stop)) != null) { stopButton.setOnClickListener(this); }
        if ((shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) { shuffleButton.setOnClickListener(this); }
        if ((repeatButton = (ImageButton) findViewById(R.id.indicator_repeat)) != null) { repeatButton.setOnClickListener(this); }

        // setHasFixedSize lets the RecyclerView skip relayout of itself when adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appLabelId==-1) appLabelId = AppDefaults.getAppLabelId(this);

		// restoringTrackInfo is true when the info dialog was showing or a fetch was under way. In
		// that case the playlist load below passes a max age of 0 instead of one day.
		boolean restoringTrackInfo;
		if (savedInstanceState!=null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack!=null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText"); if (statusText !=null) setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else restoringTrackInfo = false;
        // Launch extras are read only on a fresh start, so a rotation does not play the requested
        // track again.
        final Intent intent = getIntent();
        if (intent!=null && savedInstanceState==null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the playlist manager is idle, the screen checks whether the tracks need expanding.
        // Expandable lists are loaded from the saved file through the manager. Fixed lists are
        // built at once from the four resource arrays, with modes taken from the saved preferences
        // and the class name as the id.
        if (!Audio603301_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio603301_track_types, R.array.Audio603301_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio603301/playlist_2";
                final Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio603301_track_files, R.array.Audio603301_track_titles, R.array.Audio603301_track_descriptions, R.array.Audio603301_track_types);
                filledBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                filledBuilder.shuffleMode = currentShuffleMode();
                filledBuilder.repeatMode = currentRepeatMode();
                filledBuilder.id = this.getClass().getName();
                playlist = filledBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already in flight, for example after recreation, so no new one starts;
            // PlaylistManagerReceiver will deliver the result. On a fresh start the refresh flags
            // are computed here, and a running expansion shows the animation.
            if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603301_track_types, R.array.Audio603301_track_files);
            if (Audio603301_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display!=null) displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the foreground colour from the toolbar theme.
        applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(final DialogInterface dialog) { showingTrackInfo = false; } })
	            .create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dlg = new ProgressDialog(this);
			dialog=dlg; dlg.setMessage(getString(R.string.getting_track_info)); dlg.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and forgets the item. removeDialog
			// discards the managed dialog so the next showDialog builds a fresh one.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialogInterface) {
					if (trackInfoTask!=null) {
						trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default: dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	final MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
        if (trackInfoTask!=null) { trackInfoTask.cancel(true); trackInfoTask=null; }
        pendingTrack = null;
        audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_all:
					 if (playlist!=null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null); handled = true; }
					 break;
		case R.id.repeat_mode_off:
					 if (playlist!=null) { setRepeatMode(Playlist.RepeatMode.OFF,null); handled = true; }
					 break;
		case R.id.repeat_mode_single:
					 if (playlist!=null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null); handled = true; }
					 break;
		case R.id.shuffle_mode_off:
					 setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
					 break;
		case R.id.shuffle_mode_on:
					 setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
					 break;
		case R.id.goto_current_track:
					 // With a track of this playlist in the service, the list scrolls to it.
					 if (isPlayingCurrentPlaylist() && audioService.hasTrack()) { layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex()); handled = true; break; }
					 Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); handled = true;
					 break;
		// The scroll position is saved before expanding, so restoreListScroll returns to the same
		// row when the expanded list arrives.
		case R.id.refresh:
					 saveListScroll();
					 expandPlaylist();
					 getEventPrefix();
					 getActivityTitleForAnalytics(); handled=true;
					 break;
        case R.id.stop:
                     if (audioService!=null) startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                     handled=true;
					 break;
		// Share prefers the service's now-playing text. For example, trackMsg "Song" with a
		// shareable item gives the "listening to" text plus a space plus the item's URI. Without a
		// service track it describes the playlist's current item, and an empty result falls back
		// to the app name.
		case R.id.share:
					 String text = "";
                     if (audioService!=null && audioService.hasTrack()) {
                         String trackMsg = audioService.getNowPlayingText();
                         if (trackMsg!=null && trackMsg.length()>0 && !trackMsg.equals(getString(R.string.no_track)))
                             text = getString(R.string.listening_to, trackMsg);
                         AudioItem audioItem = audioService.getCurrentItem();
                         if (audioItem!=null && audioItem.isShareable()) { if (text.length()>0) text += " "; text += audioItem.uri; }
                     } else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                         text = describeTrack(playlist.getCurrentItem());
                     }
                     if (text.length()==0) text = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId));
                     Intent intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                     startActivity(intent);
                     handled=true;
					 break;
		default:
					 break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();
		configRetained=false;
	}

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView; View headerView, lineView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView!=null) {
                    if ((textView=(TextView)trackInfoView.findViewById(R.id.title_text))!=null) {
                        textView.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist !=null && trackInfoArtist.length()>0) {
                        if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (textView!=null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
                    } else {
                        if (headerView!=null) headerView.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum !=null && trackInfoAlbum.length()>0) {
                        if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (textView!=null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
                    } else {
                        if (headerView!=null) headerView.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear !=null && trackInfoYear.length()>0) {
                        if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (textView!=null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
                    } else {
                        if (headerView!=null) headerView.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast !=null && trackInfoShoutcast.length()>0) {
                        if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (textView!=null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
                    } else {
                        if (headerView!=null) headerView.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription !=null && trackInfoDescription.length()>0) {
                        if (headerView!=null) headerView.setVisibility(View.VISIBLE);
                        if (lineView!=null) lineView.setVisibility(View.VISIBLE);
                        if (textView!=null) { textView.setText(trackInfoDescription); textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView!=null) {
                                // The scroll is posted so it runs after layout; scrolling before
                                // the description is measured would have no effect.
                                scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0,trackInfoScrollY); } } );
                            } }
                    } else {
                        if (headerView!=null) headerView.setVisibility(View.GONE);
                        if (lineView!=null) lineView.setVisibility(View.GONE);
                        if (textView!=null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams use a Shoutcast fetch unless their URI equals lastBadHtml, in which
            // case empty metadata is shown at once. Assets are read through an asset file
            // descriptor, and other items by URI. Every started branch returns, so only a null
            // pendingTrack reaches the error toast at the end.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem current = pendingTrack;
                if (current!=null) {
                    if (current.type.isLiveStream()) {
                        if (hasNewHtml(current.uri)) {
                            pendingTrack = current;
                            final ShoutcastInfoTask.Listener listener = new TrackInfoMetadataCallback(this, current);
                            final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { current.uri });
                            return;
                        }
                        showTrackInfo(current, ShoutcastMetadata.empty());
                        return;
                    }
                    pendingTrack = current;
                    // The listener clears the task state first, then posts the dialog change
                    // through the handler so it runs on the UI thread. A blank tag title falls
                    // back to the item's title, and an empty Shoutcast text hides that section.
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            // A file whose tags cannot be read (null) ends in the unable_to_get_track_info toast.
                            if (trackInfo==null) { if (handler!=null) handler.post(new TrackInfoErrorRunnable(Audio603301.this)); return; }
                            final String title = trackInfo.title, album = trackInfo.album, artist = trackInfo.artist, year = trackInfo.year;
                            if (handler!=null) handler.post(new Runnable() { public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title!=null && title.length()>0 ? title : current.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = current.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            } } );
                        }
                    };
                    if (current.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            final String url = current.uri;
                            final String folder = (playlist != null) ? playlist.folder : "Audio603301/playlist_2";
                            // An item "a.mp3" in folder "Audio603301/playlist_2" opens
                            // "Audio603301/playlist_2/a.mp3". A null or empty folder opens the URI
                            // alone.
                            final String path = folder!=null && !"".equals(folder) ? folder+"/"+url : url;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler!=null) handler.post(new Runnable() {
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Audio603301.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
                            return;
                        }
                    }
                    final FileInfoTask fileTask = new FileInfoTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[] { current.uri });
                    return;
                }
                // No pending item means there is nothing to fetch. The progress dialog is
                // dismissed with the error toast.
                if (handler!=null) handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio603301.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
                break;
            default:
                break;
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
	    MenuItem menuItem = menu.findItem(R.id.shuffle_mode); if (menuItem!=null) {
	    	final SubMenu shuffleMenu = menuItem.getSubMenu();
	    	if (shuffleMenu!=null) {
	    		MenuItem shuffleItem;
	    		shuffleItem = shuffleMenu.findItem(currentShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL ?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
	    		if (shuffleItem!=null) shuffleItem.setChecked(true);
	    	}
	    }
	    menuItem = menu.findItem(R.id.repeat_mode); if (menuItem!=null) {
	    	final SubMenu repeatMenu = menuItem.getSubMenu();
	    	if (repeatMenu!=null) {
	    		MenuItem repeatItem;
       			Playlist.RepeatMode repeatMode = currentRepeatMode();
       	        int repeatRes = R.id.repeat_mode_off;
       	        switch (repeatMode) {
       	        case ONE_TRACK: repeatRes = R.id.repeat_mode_single; break;
       	        case ALL_TRACKS: repeatRes = R.id.repeat_mode_all; break;
       	        default: break;
       	        }
	    		repeatItem = repeatMenu.findItem(repeatRes); if (repeatItem!=null) repeatItem.setChecked(true);
        	}
	    }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
            case CODE_REQUEST_SET_RINGTONE: if (grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
                                   setRingtoneForItem(pendingTrackIndex,TYPE_RINGTONE); break;
	    	case CODE_REQUEST_SET_NOTIFICATION_SOUND: if (grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
	                                   setRingtoneForItem(pendingTrackIndex,TYPE_NOTIFICATION_SOUND); break;
            case CODE_REQUEST_SET_ALARM_SOUND: if (grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
                                   setRingtoneForItem(pendingTrackIndex,TYPE_ALARM_SOUND); break;
	    default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus playlistStatus = Audio603301_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
		configRetained=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack !=null) savedInstanceState.putParcelable("GettingTrackInfo",pendingTrack);
        savedInstanceState.putString("LastBad7Html",lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo && trackInfoView!=null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview); if (scrollView!=null) {
				trackInfoScrollY=scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		savedInstanceState.putString("StatusText",statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dordalio.heniolala.audio.action.START",null,this,AudioService.class);
            intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE",0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE); }
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver==null) {
            IntentFilter filter = new IntentFilter("com.dordalio.heniolala.broadcast.STATE_CHANGED");
            filter.addAction("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dordalio.heniolala.broadcast.POSITION_CHANGED");
            filter.addAction("com.dordalio.heniolala.broadcast.TRACK_CHANGED");
            filter.addAction("com.dordalio.heniolala.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null) broadcastManager.registerReceiver(audioServiceReceiver, filter); }
        if (ringtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dordalio.heniolala.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = this.new SetRingtoneReceiver();
            if (ringtoneReceiver!=null) broadcastManager.registerReceiver(ringtoneReceiver, filter); }
        if (playlistManagerReceiver==null) {
            IntentFilter filter = new IntentFilter("com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver=new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) broadcastManager.registerReceiver(playlistManagerReceiver, filter); }
        if (cacheReceiver==null) {
            IntentFilter filter = new IntentFilter("com.dordalio.heniolala.AudioCache.broadcast.LOADED");
            filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter); }
        // Run last, so the controls reflect whatever the already-bound service reports before new
        // broadcasts arrive.
        refreshPlaybackUi();
	}

	@Override
	public void onStop() {
	    super.onStop();
        if (playlistExpandable && !Audio603301_PlaylistManager.isSaving(this)) { savePlaylist(); }
        if (cacheTask!=null) { cacheTask.cancel(true); cacheTask = null; }
	    if (serviceBound || bindRequested) { unbindService(serviceConnection); serviceBound=false; bindRequested=false; }
	    if (cacheBound) { unbindService(cacheServiceConnection); cacheBound=false; cacheService=null; }
        if (audioServiceReceiver!=null) { broadcastManager.unregisterReceiver(audioServiceReceiver); audioServiceReceiver=null; }
		if (ringtoneReceiver!=null) { broadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver=null; }
        if (playlistManagerReceiver!=null) { broadcastManager.unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver=null; }
        if (cacheReceiver!=null) { broadcastManager.unregisterReceiver(cacheReceiver); cacheReceiver=null; }
		titleView = null;
        seekBar = null;
		stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    public final void onItemClick(final int position) {
        if (position<0) return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist!=null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem!=null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneAllowed&&hasTelephony()) menu.add(CONTEXT_ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationAllowed) menu.add(CONTEXT_ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed) menu.add(CONTEXT_ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed) menu.add(CONTEXT_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                // A remote file can be kept offline: the cache entries onContextItemSelected handles.
                if (audioItem!=null && audioItem.isCacheable()) {
                    addCacheMenuEntries(menu, position);
                }
            }
        }
    }

    /**
     * The result is "audio_event".
     */
    private static String getEventPrefix() { return "Audio".toLowerCase()+"_event"; }

    /**
     * A title with details becomes, for example, "Song (Album, 2001)" when the artist is blank,
     * and a shareable item appends a space and its URI. Without a title only the URI is used. A
     * non-empty result is wrapped in the listening_to string, while an empty one is returned empty
     * so callers can substitute the app name.
     */
    private String describeTrack(final AudioItem audioItem) {
        String currentTrack = "";
        if (audioItem!=null) {
            String title = audioItem.title;
            if (title !=null && title.length()>0) {
                final String album = audioItem.album, artist = audioItem.artist, year = audioItem.year;
                boolean hasAlbum = album!=null && album.length()>0;
                boolean hasArtist = artist!=null && artist.length()>0;
                boolean hasYear = year!=null && year.length()>0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) details += ", " + artist;
                        if (hasYear) details += ", " + year;
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                currentTrack = audioItem.isShareable() ? (title.length()>0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl !=null && trackUrl.length()>0) currentTrack = audioItem.uri;
            }
        }
        return currentTrack.length()>0 ? getString(R.string.listening_to, currentTrack) : currentTrack;
    }

	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Maps a sound type to its display name, for use in refusal toasts. Any value other than the
     * three TYPE constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
    	int resId;
    	if (type != TYPE_ALARM_SOUND) {
	    	switch (type) {
	    	case TYPE_RINGTONE: resId = R.string.ringtone; break;
	    	case TYPE_NOTIFICATION_SOUND: resId = R.string.notification_sound; break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + type);
	    	}
    	} else resId = R.string.alarm_sound;
        return getString(resId);
    }

	/**
	 * Refuses with a toast when storage is not mounted, the row is invalid, the item is a live
	 * stream, or a ringtone is requested on a device without telephony. Otherwise it sends the
	 * item, the playlist folder and the type to SetRingtoneService, and the outcome comes back as
	 * broadcasts to SetRingtoneReceiver.
	 */
	private void setRingtoneForItem(final int position, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist!=null) {
            final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position):null;
			if (audioItem!=null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),Toast.LENGTH_LONG).show();
				} else {
	            	if (!hasTelephony() && type==TYPE_RINGTONE) {
	        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	} else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dordalio.heniolala.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
	            	}
				}
			} else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
		} else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
	}

    /**
     * Each time view is looked up once and cached. onStop does not clear these two fields.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView==null) currentTimeView=(TextView)findViewById(R.id.time_current);
        if (currentTimeView !=null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView==null) totalTimeView=(TextView)findViewById(R.id.time_total);
        if (totalTimeView !=null) totalTimeView.setText(text);
    }

	/**
	 * The view is forced visible so stopping mid-blink never leaves the time hidden. This does
	 * nothing until currentTimeView has been looked up.
	 */
	private void stopTitleBlink() {
		if (titleBlinker!=null&&currentTimeView!=null) {
			titleBlinker.stop(); currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
		if (titleBlinker!=null) titleBlinker.start();
	}

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
		if (text!=null && text.length()>0) {
			if (toast==null) toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
			if (toast!=null) { toast.setText(text); toast.show(); }
		}
	}

    /**
     * statusText is recorded even when the view is missing, so it is still saved and restored.
     */
    private void setTitleText(final String text) {
		statusText = text;
        if (titleView==null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView !=null) titleView.setText(text);
	}

    /**
     * This screen's playlist is shuffled when shuffle turns on. The service's playlist is shuffled
     * only if its order differs from this playlist's, or when there is no local playlist. The mode
     * is then stored under PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist!=null) { playlist.shuffleMode = shuffleMode;
			if (shuffleMode==Playlist.ShuffleMode.SHUFFLE) playlist.shuffle(); }
        Playlist audioPlaylist = audioService!=null ? audioService.getPlaylist():null;
        if (audioPlaylist !=null) { audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode==Playlist.ShuffleMode.SHUFFLE && (playlist!=null ? !audioPlaylist.hasSameOrder(playlist):true)) audioPlaylist.shuffle(); }
		updateShuffleIcon(shuffleMode);
        final SharedPreferences settings = getPrefs();
        if (settings!=null) {
            final SharedPreferences.Editor prefs = settings.edit();
            if (prefs!=null) {
                prefs.putString("PLAYLIST_MODE", shuffleMode.name());
                prefs.commit();
            }
        }
		if (toastMessage!=null && toastMessage.length()>0) showToast(toastMessage);
    }

    /**
     * Sequential mode resets the drawable and uses the inactive tint. Shuffle keeps the drawable
     * and uses the active tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton!=null) {
			int iconColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = inactiveColor;
					break;
				case SHUFFLE:
					iconColor = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. The other modes use the plain repeat
	 * drawable, with the active tint for ALL_TRACKS and the inactive tint for OFF.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton!=null) {
			int iconColor;
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = inactiveColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
					iconColor = activeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both icons follow currentShuffleMode and currentRepeatMode, which read the saved preferences
	 * first.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}

	/**
	 * The mode goes to the service, the local playlist, the icon and the REPEAT_MODE preference,
	 * in that order.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (audioService!=null) audioService.setRepeatMode(repeatMode);
        if (playlist!=null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        final SharedPreferences settings = getPrefs();
        if (settings!=null) {
            final SharedPreferences.Editor prefs = settings.edit();
            if (prefs!=null) {
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();
            }
        }
        if (toastMessage!=null && toastMessage.length()>0) showToast(toastMessage);
	}

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager==null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
    	return Build.VERSION.SDK_INT>=23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * OK opens the system write-settings screen for this package, and the answer arrives in
     * onActivityResult with code 50. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int position) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = position;
    	showPermissionDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
	    		switch (which) {
	    			case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dordalio.heniolala"));
                        startActivityForResult(intent,CODE_REQUEST_SYSTEM_WRITE_PERMISSION);
	    				return;
		    		case DialogInterface.BUTTON_NEGATIVE:
			    	default:
			    	}
		    		pendingRequestCode = -1;
		    		pendingTrackIndex = -1;
			}
    	}
    	,new DialogInterface.OnCancelListener() {
    		public void onCancel(final DialogInterface dialog) {
	    		pendingRequestCode = -1;
	    		pendingTrackIndex = -1;
    		}
    	});
    }

	/**
	 * Without the storage permission, the user first sees the rationale dialog when the platform
	 * asks for one, and is otherwise asked directly. The grant then arrives in
	 * onRequestPermissionsResult. With the permission already granted, the sound is set at once
	 * and the pending request is cleared.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int position) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
			    		switch (which) {
			    			case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode holds the same value as requestCode here, so
								// the result routes to the matching sound type.
								ActivityCompat.requestPermissions(Audio603301.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
			    				return;
			    			case DialogInterface.BUTTON_NEGATIVE:
			    			default:
				    		}
				    		pendingRequestCode = -1;
				    		pendingTrackIndex = -1;
					}
				}
				,new DialogInterface.OnCancelListener() {
		    		public void onCancel(final DialogInterface dialog) {
			    		pendingRequestCode = -1;
			    		pendingTrackIndex = -1;
		    		}
		    	});
	    	} else ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		} else {
			switch (requestCode) {
				case CODE_REQUEST_SET_RINGTONE:
					setRingtoneForItem(position,TYPE_RINGTONE);
					break;
				case CODE_REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneForItem(position,TYPE_NOTIFICATION_SOUND);
					break;
				case CODE_REQUEST_SET_ALARM_SOUND:
					setRingtoneForItem(position,TYPE_ALARM_SOUND);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
    }

	/**
	 * False for a null URI or for one equal to lastBadHtml.
	 */
	private boolean hasNewHtml(final String filename) {
		return filename!=null && !filename.equals(lastBadHtml);
	}

	/**
	 * Resolves the name inside the cache service's directory. Without a bound service or with an
	 * empty name the result is false.
	 */
	private boolean cachedFileExists(final String path) {
		return cacheService!=null && path!=null && path.length()>0 && new File(cacheService.getCacheDirectory(), path).exists();
	}

	/** Fills the track info fields for a live stream, including its Shoutcast statistics when available. */
	private void setShoutcastTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
		String shoutcastText;
		// Metadata is compared by reference with ShoutcastMetadata.empty(). Real metadata puts the
		// song below the station title after a blank line, for example "Radio", blank line,
		// "Song", and builds five lines of status, listeners, peak, maximum and bitrate. A
		// non-zero status reads as online.
		if (metadata!=null && metadata!=ShoutcastMetadata.empty()) {
			final String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length()>0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Task state is cleared at once, and the dialog swap is posted through the handler so it runs
	 * on the UI thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler!=null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * A title colour of -1 takes the foreground of the toolbar theme. The inactive colour is
	 * derived from the same theme. Shuffle and repeat start with the inactive tint until
	 * updateModeIcons runs.
	 */
	private void applyThemeColors(int swatchTitleColor) {
        if (swatchTitleColor==-1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId!=0) { swatchTitleColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this,themeResId)); activeColor = swatchTitleColor; }
        } else activeColor = swatchTitleColor;
        inactiveColor = activeColor;
        {int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId!=0) inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this,themeResId), activeColor); }
		ImageView imageView; TextView textView;
		if ((imageView = (ImageView)findViewById(R.id.play))!=null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		if ((imageView = (ImageView)findViewById(R.id.pause))!=null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		if ((textView = (TextView)findViewById(R.id.track_title))!=null) textView.setTextColor(activeColor);
		if ((textView = (TextView)findViewById(R.id.time_current))!=null) textView.setTextColor(activeColor);
		if ((imageView = (ImageView)findViewById(R.id.prev))!=null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		if ((imageView = (ImageView)findViewById(R.id.next))!=null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		if ((imageView = (ImageView)findViewById(R.id.indicator_shuffle))!=null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		if ((imageView = (ImageView)findViewById(R.id.indicator_repeat))!=null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		if ((textView = (TextView)findViewById(R.id.time_total))!=null) textView.setTextColor(activeColor);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String msg, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
            .create().show();
	}

	/**
	 * The pause button shows only while playing on the service's own copy of this playlist.
	 * Exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
    	final boolean showPauseBtn = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	if (showPauseBtn) playButton.setVisibility(View.GONE);
        	else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	if (showPauseBtn) pauseButton.setVisibility(View.VISIBLE);
        	else pauseButton.setVisibility(View.GONE);
        }
	}

	/**
	 * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
	 * animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady=false;
		} else startProgressWhenReady=true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem!=null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady=false;
	}

	/**
	 * Resets the bar to 0 and the clock to "0:00", looking up the seek bar if onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar==null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar!=null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

    /**
     * The seek bar is looked up on every call because onStop nulls it. While the service plays
     * this playlist, the bar spans the track's duration and dragging seeks the service. Otherwise
     * every control is reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar !=null) {
            if (audioService !=null && isPlayingCurrentPlaylist()) {
        		seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when there is no title view, no
                    // status, or the no_track placeholder, so an error message already on screen
                    // stays.
                    if (titleView==null || statusText ==null || statusText.equals(getString(R.string.no_track)))
                    		setTitleText(audioService.getNowPlayingText());
                    final int trackPosition = audioService.getPosition();
                    final String trackPositionText;
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        trackPositionText = TimeFormatter.format(trackPosition);
                    } else {
                        seekBar.setProgress(0);
                        trackPositionText = "0:00";
                    }
                    setCurrentTimeText(trackPositionText);
                    final int trackDuration = audioService.getDuration();
                    setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else { seekBar.setProgress(0); }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(final SeekBar v, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the clock updates either way.
                        if (fromUser && audioService !=null) { if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress)); }
                    }

                    public final void onStartTrackingTouch(final SeekBar v) { }

                    public final void onStopTrackingTouch(final SeekBar v) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
    		setCurrentTimeText("0:00");
    		setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
    		stopTitleBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter!=null) adapter.notifyDataSetChanged();
        }
    }

	/**
	 * The current index is set first, so the list highlights the row even when nothing plays.
	 * Playback starts only if the adapter has the row and the service is bound.
	 */
	private void playTrack(final int position) {
		if (playlist!=null) playlist.setCurrentIndex(position);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter!=null ? adapter.getItem(position) : null)!=null && audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			// If the connection has dropped, the service is bound again with the same play intent,
			// and onServiceConnected refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The latter
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.dordalio.heniolala.Audio603301.PlaylistManager.action.LOAD",null,this,Audio603301_PlaylistManager.class);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager takes the playlist from its static slot, so setLoadedPlaylist has to run before
	 * the SAVE intent starts.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dordalio.heniolala.Audio603301.PlaylistManager.action.SAVE",null,this,Audio603301_PlaylistManager.class);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio603301_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/** Hands a freshly loaded playlist to the service, keeping the service's current track selected. */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService!=null && newPlaylist!=null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist!=null) {
				Playlist.prepareComparison();
				// When the service's playlist differs from this screen's but matches the new one,
				// the service's track is located in the new list. For example, if its current item
				// has moved to index 5, first by item and then by URI, the new list's current
				// index becomes 5.
				if (!servicePlaylist.matches(playlist)) {
					// A service busy with an unrelated playlist is left alone and does not receive
					// the new one.
					if (!servicePlaylist.isSameAs(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					if (index==-1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem!=null) {
							index = newPlaylist.indexOf(currentItem);
							if (index==-1) index = newPlaylist.indexOfUri(currentItem.uri);
						} else index = -1;
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state, so the rows show the right
				// status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0; audioService.setAutoPlay(false);
		}
	}

	/**
	 * The adapter is created on the first call and reused afterwards. Because && binds tighter
	 * than ||, auto-play starts when the service is stopped, or paused on a different playlist, so
	 * a pause on this playlist is never overridden.
	 */
	private void refreshPlaylistView() {
        if (recyclerView==null) return;
        if (recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,this, this, playlist, R.layout.audio_list_row_audio603301));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter!=null) adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist!=null && audioService!=null) {
            if (autoPlayTrack>=0)  {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(autoPlayTrack);
                autoPlayTrack=-1;
            } else {
                if (!autoPlayFirst) return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrack(0);
            }
			autoPlayFirst = false;
        }
	}

    /**
     * Mode 0 is MODE_PRIVATE. This file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.dordalio.heniolala.AudioActivity", 0); }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException. A missing key yields
     * OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
	    SharedPreferences settings = getPrefs();
	    return settings !=null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
	    SharedPreferences settings = getPrefs();
	    return settings !=null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * The saved preference wins. The playlist's and the service's modes are consulted only when
	 * there are no preferences.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode==null) {
            if (playlist!=null) { repeatMode = playlist.repeatMode; }
            else if (audioService!=null) { repeatMode = audioService.getRepeatMode(); }
            else repeatMode = Playlist.RepeatMode.OFF;
		}
        return repeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
	    if (shuffleMode == null) {
	    	if (playlist!=null) { shuffleMode = playlist.shuffleMode; }
	    	else if (audioService!=null) { shuffleMode = audioService.getShuffleMode(); }
	    	else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Uses the activity's own preferences, not getPrefs, reading the row stored by saveListScroll.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings!=null)	{
            int position = settings.getInt("listIndex", 0);
            if (layoutManager!=null) layoutManager.scrollToPosition(position);
        }
    }

    /**
     * No fully visible row is stored as 0. The playlist's state and current index are saved
     * alongside the row.
     */
    private void saveListScroll() {
        if (layoutManager!=null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition(); if (position==RecyclerView.NO_POSITION) position=0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings!=null)	{
				SharedPreferences.Editor prefs = settings.edit();
				if (prefs!=null)
				{
					prefs.putInt("listIndex", position);
                    if (playlist!=null) { prefs.putString("playerState",playlist.playbackState.name()); prefs.putInt("currentTrack",playlist.getCurrentIndex()); }
					prefs.commit();
				}
			}
        }
    }

    /**
     * An empty playlist with this screen's folder, modes and id goes through the manager's static
     * slot. The EXPAND intent carries the resource array ids and asks for a save afterwards. The
     * answer is PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dordalio.heniolala.Audio603301.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio603301_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio603301/playlist_2";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = this.getClass().getName();
        Audio603301_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID",R.array.Audio603301_track_files);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio603301_track_titles);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio603301_track_descriptions);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio603301_track_types);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Gates nearly every service-driven update: true only when both exist and the service's
     * playlist is the same as this one.
     */
    private boolean isPlayingCurrentPlaylist() { return audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist()); }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The cache index was loaded, or a file was downloaded or deleted: the entries are
            // checked again.
            startCacheRefresh();
        }
    }

    /** Runs a CacheRefreshTask over the playlist, replacing one still running. */
    private void startCacheRefresh() {
        // The activity field must be set before execute, because doInBackground reads everything
        // through it.
        if (cacheTask!=null) cacheTask.cancel(true);
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Broadcasts from a service playing another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.dordalio.heniolala.broadcast.STATE_CHANGED".equals(action)) {
            	final String stateName = intent.getStringExtra("com.dordalio.heniolala.extra.STATE");
                intent.getIntExtra("com.dordalio.heniolala.extra.PLAYER_TYPE",0);
                // Preparing shows the pause button and resets the clock. Stopped resets progress
                // and blanks the title unless it is no_track. Playing refreshes the whole UI.
                // Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
						if (audioService!=null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar!=null) seekBar.setProgress(0);
			 			setCurrentTimeText("0:00");
                        break;
			 		case Stopped:
			 			resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText !=null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
					case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
						break;
					default:
						break;
                }

                // The rows are redrawn after every state change, so the playing marker follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter!=null) adapter.notifyDataSetChanged();
            } else if ("com.dordalio.heniolala.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar!=null) {
                    int seekPos = intent.getIntExtra("com.dordalio.heniolala.extra.SEEK_POSITION",0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
            	}
            } else if ("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Empty text becomes no_track. Non-empty text that arrives while the service is
            	// stopped blanks the title, unless the title is already no_track.
            	String trackText = intent.getStringExtra("com.dordalio.heniolala.extra.NOW_PLAYING_TEXT");
                if (trackText!=null && trackText.length()!=0) {
					if (audioService!=null && audioService.getState()==AudioService.PlaybackState.Stopped && statusText !=null && !statusText.equals(getString(R.string.no_track)))
						trackText="";
                } else trackText=getString(R.string.no_track);
				setTitleText(trackText);
            } else if (!"com.dordalio.heniolala.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dordalio.heniolala.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; TRACK_CHANGED broadcasts change nothing.
				String msg = intent.getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE");
				if (msg!=null) setTitleText(msg);
			}
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dordalio.heniolala.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The manager's broadcasts are handled here: a load result replaces the playlist, a failed
     * load triggers expandPlaylist, and an expanding error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying has to be computed before the field is replaced, since it compares
				// the service's playlist with the old one. The modes are taken from the
				// preferences, so a loaded file does not override the user's current choice.
				boolean wasPlaying = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio603301_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist!=null) {
					playlist = loadedPlaylist; playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A freshly loaded playlist is saved again through the manager.
					savePlaylist();
					if (wasPlaying) { audioService.setPlaylist(playlist); audioService.startIndex=0; audioService.setAutoPlay(false); }
                    refreshPlaybackUi();
                    if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) startTitleBlink();
                }
            } else if ("com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, except nothing is saved here, since expandPlaylist already asked
				// for SAVE_AFTER_EXPANDING. The animation stops whether or not a playlist arrived.
				boolean wasPlaying = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Audio603301_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist!=null) {
					playlist = expandedPlaylist; playlist.repeatMode=repeatMode; playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (wasPlaying) { audioService.setPlaylist(playlist); audioService.startIndex=0; audioService.setAutoPlay(false); }
                }
				stopRefreshAnimation();
            } else if (!"com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dordalio.heniolala.Audio603301.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the animation; other statuses are ignored.
                String statusString = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS"); if (statusString!=null) {
            		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString); switch (playlistStatus) {
            		case ERROR_EXPANDING: stopRefreshAnimation(); break;
            		default: break;
            		}
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog and shows the track info with only the
     * item's title and description filled in and the other fields blank.
     */
    static final class TrackInfoFallbackRunnable implements Runnable
    {
    	final Audio603301 owner;
    	final AudioItem item;

    	TrackInfoFallbackRunnable(Audio603301 owner, AudioItem item)
    	{
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void run()
    	{
    		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		owner.trackInfoTask = null; owner.pendingTrack = null;
    		// The view is refreshed by showDialog below, whose onPrepareDialog(DIALOG_TRACK_INFO) reads the fields.

    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.trackInfoScrollY = 0;

    		owner.showingTrackInfo = true;
    		owner.showDialog(DIALOG_TRACK_INFO);
    	}
    }

    /**
     * Works through each playlist item against the cache index and the disk, and, when the audio
     * service is bound, against playback, marking entries available, gone, stopped or playing. The
     * result says whether anything changed, so the rows are redrawn only then.
     */
    final class CacheRefreshTask extends AsyncTask<Void,Void,Boolean> {
        Audio603301 activity;

        @Override
		protected Boolean doInBackground(final Void... params) {
			boolean changed = false;
			if (activity.playlist!=null && activity.cacheService!=null) {
				final boolean cacheAllowed = CacheSettings.isCacheEnabled();
				final boolean queueAllowed = CacheSettings.isAutoDownloadEnabled();
		    	if (activity.audioService!=null) {
                    boolean attached = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent only counts together with attached, so the item compared when
                    // detached never marks a row as playing.
                    AudioItem currentAudioItem = attached ? activity.audioService.getCurrentItem():AudioItem.empty();
                    int playlistSize = activity.playlist.size();
		            for (int i=0; i<playlistSize && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
			            if (audioItem!=null) {
			            	final String uri = audioItem.uri;
			            	final boolean isCurrent = audioItem.isSameAs(currentAudioItem);
			            	if (activity.cacheService.hasItem(uri)) {
			            		final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
				            	// An entry marked available loses that mark when caching is off or
				            	// its file is gone. A DOWNLOADED entry that is not available
				            	// becomes available if its file exists and drops to NONE
				            	// otherwise.
				            	if (cacheItem.available) {
				            		if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
				            			activity.cacheService.setItemAvailable(uri,false); changed = true;
				            		}
		        	            } else if (cacheItem.state== CacheItem.CacheState.DOWNLOADED) {
			            			if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
			            				activity.cacheService.setItemAvailable(uri,true);
			            			} else activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
		            				changed = true;
		            			}
				            	final CacheItem.CacheState cacheState = cacheItem.state;
				            	// Queued items start downloading when auto-download is on. A
				            	// PLAYING or STREAMING mark on any item the service is not playing
				            	// becomes STOPPED.
				            	if (queueAllowed && cacheState== CacheItem.CacheState.QUEUED) {
				            		if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) activity.cacheService.startDownload(audioItem.uri);
				            	}
				            	else if ((cacheState== CacheItem.CacheState.PLAYING||cacheState== CacheItem.CacheState.STREAMING) && (!attached || !isCurrent)) {
			            			activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED); changed = true;
			            		}
			            	}
			            	// The service's current item is marked STREAMING or PLAYING while
			            	// playing, PAUSED while paused, and left unchanged otherwise. This
			            	// check runs even for items without a cache entry.
			            	if (attached && isCurrent) {
			            		if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
			            			else activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
			            	    }
			            	    else {
			            	    	if (!activity.audioService.isPaused()) continue;
			            	    	activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
			            	    }
			            	    changed = true;
			            	}
			            }
					}
				} else {
					// Without a bound audio service only availability is reconciled; the playback
					// states are left as they are.
					int playlistSize = activity.playlist.size();
					for (int i=0; i<playlistSize && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
		            	if (audioItem!=null) { final String uri = audioItem.uri;
		            	    if (activity.cacheService.hasItem(uri)) {
		            		    final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
		            	        if (cacheItem.available) {
		            	        	if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) continue;
							        activity.cacheService.setItemAvailable(uri,false);
		        	            } else {
		        	            	if (cacheItem.state!= CacheItem.CacheState.DOWNLOADED) continue;
			            		    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) activity.cacheService.setItemAvailable(uri,true);
		            			    else activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
		            		    }
		            	        changed = true;
		            	    }
		            	}
		            }
				}
		    }
			return changed;
		}

        @Override
        protected void onCancelled() { }

		@Override
		protected void onPostExecute(final Boolean result) {
			// A cancelled refresh, or one that changed nothing, leaves the rows untouched.
			if (!isCancelled() && result.booleanValue() && activity.recyclerView!=null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); if (adapter!=null) adapter.notifyDataSetChanged();
			}
		}
    }
}
