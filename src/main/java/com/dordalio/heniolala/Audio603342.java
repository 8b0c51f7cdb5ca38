/*
 * Runs one audio playlist screen. It shows the tracks in a RecyclerView above a control strip and
 * passes play, pause, seek, skip and mode changes to a bound AudioService, through intents and
 * direct calls. The playlist is built straight from resource arrays or, when it is expandable,
 * loaded or expanded by Audio603342_PlaylistManager, whose results arrive as local broadcasts and
 * replace the playlist field. onStart binds AudioService and AudioCacheService and registers four
 * receivers. onStop saves the list, cancels the cache sync task, unbinds and unregisters, so the
 * service fields are reliable only between those two calls. The track context menu adds info
 * lookups through managed dialogs 2 and 3, cache downloads, sharing, and a permission chain that
 * ends in SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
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
 * Receives clicks from its own control buttons through onClick. It also receives track clicks and
 * context menu requests from PlaylistAdapter, which refreshList creates with this activity passed
 * as both listeners.
 */
public class Audio603342 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean DEBUG = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last background colour received by onToolbarSwatchReady, painted onto the music_controls
     * strip.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when no title view exists. It is saved in the
     * instance state and compared with the no_track string to decide whether service text may
     * replace the current title.
     */
    private String statusText;
    /**
     * Label resource id, -1 until onCreate resolves it through AppDefaults; share actions use it
     * for the app-name fallback text.
     */
    int appLabelId = -1;
    /**
     * Action code 1, 2 or 3 (ringtone, notification, alarm) that is waiting for a permission
     * answer, or -1 when none is waiting. It pairs with pendingTrackIndex, and the shown code
     * always sets and clears the two together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the playback controls and for shuffle or repeat when switched on; applyToolbarColor
     * recomputes it from the toolbar theme or from a palette swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when switched off; applyToolbarColor derives it from
     * activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True from onServiceConnected until a disconnect or onStop. playTrackAt binds again when it
     * is false instead of only refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called for AudioService, so onStart does not bind twice while
     * a connection is still pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * When true, track 0 starts once both the playlist and the service exist; refreshList and
     * onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Feature switches. The first four gate the ringtone, notification, alarm and share entries of
     * the track context menu and the matching actions in onContextItemSelected; shareMenuEnabled
     * gates the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Phase of the paused-time blink; the blinker runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables that lookup callbacks post
     * here change dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private boolean resumeFlag;
    /**
     * Running CacheSyncTask. A new one starts each time the cache service connects, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState stores it,
     * onPrepareDialog scrolls back to it, and every fresh lookup resets it to 0.
     */
    int infoScrollY;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog. They are set just before showDialog(2) and saved
     * across recreation so the dialog can be filled again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be visible; onPrepareDialog fills the dialog only when it is set,
     * and both OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is running behind progress dialog 3, or null. It is saved under
     * "GettingTrackInfo", and onPrepareDialog reads it to start the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and the
     * completion paths set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Last value recorded as lacking usable stream metadata: either a stream uri from the metadata
     * listener or the html passed to TrackInfoMetadataCallback.onError. isDifferentFromLast
     * compares uris against it, so a stream that once failed is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio603342_PlaylistManager rather than straight from
     * resources. It decides how onCreate gets the list, whether onStop saves it and whether
     * onRestart syncs again.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. refreshList or
     * onServiceConnected uses it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh action of the options menu. It is null before the menu exists or when
     * onCreateOptionsMenu removed the refresh item.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested but no menu item existed yet to show it;
     * onCreateOptionsMenu then shows the spinner.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is true for an expandable playlist and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Bound player service, set in onServiceConnected and set back to null in onDestroy.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is taken from the ServiceBinder's serviceRef, so this
            // connection only works with a binder of that type.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover below, so the controls first show whatever the
            // service was already doing.
            refreshPlayerState();
            // Starts the paused-time blink when the service is already paused on this list, the
            // same thing the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }
            Playlist audioPlaylist;
            // The handover needs both the local playlist and the service. If the playlist is still
            // loading, PlaylistManagerReceiver hands it over later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                audioPlaylist = audioService.getPlaylist();
                // A null or empty service list counts as having nothing to play. Both startIndex
                // and the resume flag are reset so the handed-over list starts fresh.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // The launch intent's track wins over autoPlayPending. Both flags are cleared so a
                // later reconnect does not repeat the request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed here because getShuffleMode and getRepeatMode may fall back
            // to the service, which only now exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected first, then the file named after this activity goes to
            // mergeAndDeleteCache, and only after both calls does the sync task run and read the
            // cache entries.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio603342_cache.dat");
            // A new task is made on every connection because an AsyncTask can execute only once.
            // activity is set before execute because doInBackground reads it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio603342.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            connectedItem = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheApi connectedItem;
    /**
     * Control views looked up lazily and cached. onStop clears seekBar and titleView so they are
     * looked up again, and a null titleView also lets refreshPlayerState overwrite the title.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Visibility follows the flag before it flips, so successive ticks alternate between
            // visible and invisible. Without the view a tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label once a second. Each run reposts itself only while the
     * service is playing, so the loop ends on pause or stop, and refreshPlayerState starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar receives -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (Artist, Album, Year)", leaving out empty parts. For example, an empty artist
     * with album "LP" and year "1999" gives "Song (LP, 1999)". A shareable uri is appended after a
     * space. With no title the uri alone is used. The result is wrapped in the listening_to string,
     * or stays empty when there is neither.
     */
    private String describeTrack(AudioItem audioItem) {
        String formattedTrack = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song", artist "A", no album and year "1999": the artist
                // branch appends "A", skips the album and appends ", 1999", giving "Song (A,
                // 1999)". With only a title the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The uri is appended only for shareable items; a non-shareable item with a title
                // yields the formatted title alone.
                formattedTrack = audioItem.isShareable()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                formattedTrack = audioItem.uri;
            }
        }
        return formattedTrack.length() > 0 ? getString(R.string.listening_to, formattedTrack) : formattedTrack;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio603342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * requestCode is the action code (1 ringtone, 2 notification, 3 alarm), which is also the
     * permission request code; trackIndex is the track index. Both are kept as pending values so an
     * asynchronous permission answer can resume the action. They are cleared as soon as the action
     * runs or the user backs out.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED. When storage access is already granted, the
        // action runs at once and the pending values are cleared immediately.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Only OK
                    // keeps the pending values, and it reuses pendingRequestCode as the request
                    // code so the answer maps back to the action. Any other button clears them.
                    switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        ActivityCompat.requestPermissions(Audio603342.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                        return;
                    }
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            // Without a rationale the permission is requested directly. requestCode doubles as the
            // permission request code, and the pending values stay set until
            // onRequestPermissionsResult runs.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * index is the track index and type a RingtoneManager type. The checks run in order: storage
     * mounted, playlist present, valid index, not a live stream, then telephony for ringtones. The
     * work is done by SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void startSetRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // A ringtone needs telephony, while notification and alarm sounds are
                        // allowed without it. hasTelephony counts a missing TelephonyManager as
                        // telephony present.
                        if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item itself, the playlist folder and the type travel as extras.
                            // When any check above fails nothing is started, and a toast names the
                            // reason.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.dordalio.heniolala.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three types that startSetRingtone receives to their labels. TYPE_ALL or any other
     * value throws, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
        case RingtoneManager.TYPE_ALL:
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_RINGTONE:
            return this.getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return this.getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return this.getString(R.string.alarm_sound);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From Android 6.0 (API 23), changing system settings needs the special grant that
     * Settings.System.canWrite checks. Earlier versions have no such runtime check, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED: shared storage is present with read and
     * write access.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * First step of the chain on devices that lack the write-settings grant. After the
     * confirmation, OK opens the system screen for this package with request code 50, and
     * onActivityResult then continues with requestStoragePermission using the stored pending
     * values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // -2 (Cancel) clears the pending action, and -1 (OK) keeps it for
                // onActivityResult.
                switch (which) {
                case -2:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dordalio.heniolala"));
                    startActivityForResult(intent, 50);
                    return;
                }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The group id encodes the action and the item id is the track index, which
     * onContextItemSelected relies on. Track info is offered only for an existing item, and
     * ringtone also needs telephony. The cache and player entries (groups 11 to 19) are offered for
     * a remote file that can be cached.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // A missing playlist or an out-of-range position adds nothing, so no menu appears.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            // A null item still gets the action entries, but it gets a generic title and no info
            // entry.
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries are offered only for items that report isCacheable;
            // onContextItemSelected checks again before it downloads.
            if (audioItem != null && audioItem.isCacheable()) {
                addCacheMenuEntries(contextMenu, position);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the action code that requestStoragePermission stored. The track
        // comes from pendingTrackIndex, which stayed set while the system dialog was open.
        switch (requestCode) {
        case 3:
            // An empty grantResults array means the request was interrupted; like a denial, it
            // starts nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending values are cleared after every result, even one handed to the superclass, so
        // a stale action cannot run later.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * color is a background colour, or -1 to keep the current one. textColor goes to
     * applyToolbarColor, where -1 means the toolbar theme's foreground.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            LinearLayout linearLayout;
            this.toolbarColor = color;
            // The strip is painted only when the layout contains it, but the text colour is
            // applied even when color is -1.
            if ((linearLayout = (LinearLayout) this.findViewById(R.id.music_controls)) != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio603342_activity_title);
        // The control strip starts as a ViewStub under the music_controls id. setInflatedId(-1),
        // which is View.NO_ID, leaves the inflated root with the id its own layout gives it.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Every control button sends its clicks to onClick, which tells them apart by view id;
        // buttons missing from the layout are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // layout pass when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppDefaults.getAppLabelId(this);
        }
        boolean trackInfoActive = false;
        // trackInfoActive is true when the info dialog was showing or a lookup was in flight.
        // It forces the playlist load below to use a maximum age of 0.
        if (savedInstanceState != null) {
            // Restores the dialog and lookup state that onSaveInstanceState wrote under the same
            // keys; the "LastBad7Html" key must match the one used there.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, so it stays visible across a rotation before the
            // service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restores the spinner request and the menu flags so the new options menu matches the
            // old one.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = this.getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not start the requested
        // track a second time.
        if (launchIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A load or expansion that started earlier is still running, so no new request is sent.
        // Its broadcast reaches the receiver registered in onStart.
        if (Audio603342_PlaylistManager.isLoading(this)) {
            // After recreation the saved expandable flag is kept; only a fresh start computes it
            // from the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603342_track_types, R.array.Audio603342_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio603342_PlaylistManager.isExpanding(this)) {
                this.showRefreshIcon();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603342_track_types, R.array.Audio603342_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours, the max age sent with the load request unless track
                // info forces 0.
                long maxAgeMillis = 86400000L;
                if ((this.showingTrackInfo) || (trackInfoActive)) {
                    maxAgeMillis = 0L;
                }
                this.requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once. Its folder is used to locate asset files, and its id is the class
                // name, the same values expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio603342/playlist_6";
                builder = builder.fromResources(this, R.array.Audio603342_track_files, R.array.Audio603342_track_titles, R.array.Audio603342_track_descriptions, R.array.Audio603342_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                // While the service is not yet bound, refreshList only attaches the adapter, and
                // autoplay waits for onServiceConnected.
                this.refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Derives the control tints from the toolbar theme before any palette swatch arrives.
        this.applyToolbarColor(-1);
    }

    /**
     * Returns false for a null uri or for the uri recorded in lastBadHtml, and true otherwise. For
     * example, once stream U produced no metadata, lastBadHtml holds U, and the next info request
     * for U skips the network query.
     */
    private boolean isDifferentFromLast(String uri) {
        boolean different = true;
        if (uri == null) {
            different = false;
        } else if (uri.equals(this.lastBadHtml)) {
            different = false;
        }
        return different;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows the track info, and dialog 3 is the progress shown while it is fetched.
        // Both are managed dialogs, created once and refilled by onPrepareDialog on each
        // showDialog.
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both ways of closing clear showingTrackInfo, so the dialog is neither refilled nor
            // restored as open.
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and drops the item. removeDialog(3)
            // discards the managed instance, so the next request builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the stored fields each time it is shown; an empty title shows the
        // track_has_no_title text instead.
        if ((id == 2) && (this.showingTrackInfo) && (this.trackInfoView != null)) {
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? this.getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream stats, description) has a
            // heading, a line and a value. All three are shown (0 is View.VISIBLE) when the text
            // is non-empty and hidden (8 is View.GONE) otherwise.
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoArtist);
                    valueView.setVisibility(0);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueView != null) {
                    valueView.setVisibility(8);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoAlbum);
                    valueView.setVisibility(0);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueView != null) {
                    valueView.setVisibility(8);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoYear);
                    valueView.setVisibility(0);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueView != null) {
                    valueView.setVisibility(8);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoShoutcast);
                    valueView.setVisibility(0);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueView != null) {
                    valueView.setVisibility(8);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueView != null) {
                    valueView.setText(this.trackInfoDescription);
                    valueView.setVisibility(0);
                    // The scroll is posted so it runs after the description has been laid out;
                    // scrolling earlier would clamp to a height that does not yet include the
                    // text. The return then ends the method, as this is the last section.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                        return;
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueView != null) {
                    valueView.setVisibility(8);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream already recorded in lastBadHtml skips the query and shows its info
                    // with empty metadata.
                    if (this.isDifferentFromLast(audioItem.uri)) {
                        pendingItem = audioItem;
                        ShoutcastInfoTask.Listener metadataListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onMetadata(ShoutcastMetadata metadata) {
                                // Remember streams without usable metadata so they are not queried again.
                                if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // The task is kept in infoTask so that cancelling the progress dialog can
                        // stop it.
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(metadataListener);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        // The in-flight state is cleared before the result is handed to the UI
                        // thread.
                        infoTask = null;
                        pendingItem = null;
                        // A file whose tags can't be read gives null: the lookup failed.
                        if (tags == null) {
                            handler.post(new TrackInfoErrorRunnable(Audio603342.this));
                            return;
                        }
                        // The dialog work is posted to the handler so that it runs on the UI
                        // thread, whichever thread the task calls back on.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                // The tag title wins when it is non-empty, otherwise the playlist
                                // title is used. The stream stats section is blanked, and the
                                // description comes from the playlist item.
                                trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : audioItem.title;
                                trackInfoAlbum = tags.album;
                                trackInfoArtist = tags.artist;
                                trackInfoYear = tags.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // The asset path is the playlist folder joined to the item's uri. For example,
                // folder "Audio603342/playlist_6" and uri "t.mp3" give
                // "Audio603342/playlist_6/t.mp3"; a null or empty folder leaves the uri alone.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.infoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : "Audio603342/playlist_6";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(audioItem, null);
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // All remaining non-stream items pass their uri to FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(tagListener);
                this.infoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The progress dialog is removed by a
            // posted runnable, which runs after the current prepare call has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * With metadata, the current song goes under the station title after two line separators:
     * "Station" and song "Tune" give "Station", a blank line, then "Tune". The stats text lists
     * status (0 reads offline, anything else online), current and unique listeners, peak, maximum
     * and bitrate, one per line. Without metadata, or with the shared empty instance, only the
     * playlist title and description remain. Artist, album and year are always blanked, so their
     * sections are hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the in-flight state, then swaps the progress dialog for the filled info dialog on the
     * UI thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(audioItem.uri);
                }
            });
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise true only
        // when the file exists in the service's cache directory.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // A service that holds no list simply receives the new one.
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepareComparison();
                // When the service holds the activity's previous list, the new list is handed over
                // without repositioning. When the service holds neither the previous nor the new
                // list, it keeps its own and nothing changes.
                if (!audioPlaylist.matches(this.playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused as it is when it points at the playing
                    // item. Otherwise the playing item is searched in the new list, first as an
                    // item, then by uri. For example, with an old index of -1 and playing item X
                    // at index 6 of the new list, the new list's current index becomes 6; when X
                    // is not found it is left unchanged.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.isSame(audioPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list carries the service's playback state so the rows can show it.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the local playlist to the service and starts the playlist's current
            // track, or track 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    // Analytics values are evaluated but not reported.
                    Audio603342.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, the service moves to the previous track
                // itself. Otherwise only the local current index moves and the rows are redrawn,
                // and nothing plays.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Works like previous, moving forward with the MANUAL advance reason.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index that onCreateItemContextMenu stored. -1 marks entries not
        // tied to a track, and the superclass handles those.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Groups 1 to 3 start the sound-setting chain: first the write-settings grant if it is
        // missing, then the storage permission, then startSetRingtone with the matching type.
        case 1:
            if (this.ringtoneEnabled) {
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, trackIndex);
                    break;
                } else {
                    this.requestWriteSettingsPermission(1, trackIndex);
                    break;
                }
            }
            break;
        case 2:
            if (this.notificationEnabled) {
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, trackIndex);
                    break;
                } else {
                    this.requestWriteSettingsPermission(2, trackIndex);
                    break;
                }
            }
            break;
        case 3:
            if (this.alarmEnabled) {
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, trackIndex);
                    break;
                } else {
                    this.requestWriteSettingsPermission(3, trackIndex);
                    break;
                }
            }
            break;
        // Shares describeTrack's text. When that text is empty, the listening_to text with the app
        // name is shared instead.
        case 4:
            if (this.shareEnabled) {
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = this.describeTrack(audioItem);
                        String extraText = (text.length() == 0) ? this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.appLabelId)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", extraText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    break;
                }
            }
            break;
        // Stores the item and shows the progress dialog, whose onPrepareDialog starts the lookup.
        // True is returned even when no item was found.
        case 6:
            if (this.playlist != null) {
                final AudioItem audioItem;
                if ((audioItem = this.playlist.getItem(trackIndex)) != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        case 11:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                // Download and play: the item is checked again for being cacheable and not live,
                // and the play PendingIntent goes to the cache service with the download request.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Fresh request codes from RequestCodes.next keep these PendingIntents apart
                    // from earlier ones, since extras alone do not make two PendingIntents
                    // distinct.
                    final int intentId = RequestCodes.next();
                    final Playlist playlist = this.playlist;
                    final String fullTitle = audioItem.title;
                    Intent playIntent = new Intent("com.dordalio.heniolala.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_ID",
                                playlist.id);
                    }

                    playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio603342_PlaylistManager.getPrefix());
                    if (fullTitle != null && !fullTitle.isEmpty()) {
                        playIntent.putExtra("com.dordalio.heniolala.extra.TITLE", fullTitle);
                    }

                    // The PlaylistManager load intent for the saved JSON file is wrapped in its
                    // own PendingIntent and attached to the play intent.
                    Intent loadIntent = Audio603342_PlaylistManager.createLoadIntent(this,
                            "Audio603342_playlist.json");
                    playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPending = PendingIntent.getService(this, intentId, playIntent, 0);
                    // A null PendingIntent leads to the error toast, and no download is requested.
                    if (playPending == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A bound cache service receives the request directly. Otherwise the same
                        // request starts the service by intent with AUTOPLAY set to true.
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, true, playPending);
                        } else {
                            Intent intent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dordalio.heniolala.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", true);
                            intent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT",
                                    playPending);
                            this.startService(intent);
                        }
                        Audio603342.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
            }
            break;
        case 12:
            // Download only: the same checks, with AUTOPLAY false when the request goes by intent.
            if (this.playlist != null) {
                AudioItem startTaskAudioItem = this.playlist.getItem(trackIndex);
                if (startTaskAudioItem != null && startTaskAudioItem.isCacheable() && !startTaskAudioItem.type.isLiveStream()) {
                    if (this.cacheService == null) {
                        Intent startTaskIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        startTaskIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI",
                                startTaskAudioItem.uri);
                        startTaskIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);
                        this.startService(startTaskIntent);
                    } else {
                        this.cacheService.startDownload(startTaskAudioItem.uri);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; there is no intent fallback here.
            if (this.playlist != null && this.cacheService != null) {
                AudioItem cancelTaskAudioItem = this.playlist.getItem(trackIndex);
                if (cancelTaskAudioItem != null) {
                    this.cacheService.cancelDownload(cancelTaskAudioItem.uri);
                }
            }
            break;
        case 19:
            // Deletion goes to the bound cache service or, when it is not bound, through a DELETE
            // intent.
            if (this.playlist != null) {
                AudioItem deleteCachedAudioItem = this.playlist.getItem(trackIndex);
                if (deleteCachedAudioItem != null) {
                    if (this.cacheService == null) {
                        Intent deleteCachedIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        deleteCachedIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI",
                                deleteCachedAudioItem.uri);
                        this.startService(deleteCachedIntent);
                    } else {
                        this.cacheService.deleteCachedFile(deleteCachedAudioItem.uri);
                    }
                }
            }
            break;
        case 14:
        // Both groups play the chosen track through playTrackAt.
        case 15:
            this.playTrackAt(trackIndex);
            Audio603342.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the service holds this list and trackIndex is its
            // current track.
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 18:
            // Restart: for the service's current track of this list, playback seeks to 0, and the
            // cache entry's size is set to 0 if the cache service is bound. For any other track
            // only the cache size is reset, and only with a bound cache service. The rows are
            // redrawn only when something changed.
            if (this.audioService != null && this.playlist != null) {
                boolean needRefresh = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    needRefresh = true;
                    if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                    }
                } else if (this.cacheService != null) {
                    this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                    needRefresh = true;
                }
                if (needRefresh) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled above reports true.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem = null;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is always shown as an action with the share icon; otherwise
        // it is removed from the menu.
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshIcon();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio item matching the current shuffle mode is checked.
        // Repeat works the same way, and an unknown repeat mode maps to off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem checkedItem;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                checkedItem = null;
                switch (getRepeatMode()) {
                case OFF:
                default:
                    checkedItem = subMenu.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    checkedItem = subMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    checkedItem = subMenu.findItem(R.id.repeat_mode_all);
                    break;
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // The list scrolls to the service's track of this list; with none the toast says so.
            if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                handled = true;
                break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is stored first because refreshList calls restoreListPosition when
            // the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // The repeat items need a playlist; without one they report false and fall through to
            // the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.share:
            String title = "";
            AudioItem currentItem;
            String track;
            // Sharing prefers the service: its now-playing text unless it is empty or equals the
            // no_track placeholder, followed by the current item's uri when that item is
            // shareable. Without a service track, the local current item goes through
            // describeTrack.
            if (audioService != null && audioService.hasTrack()) {
                track = audioService.getNowPlayingText();
                if (track != null) {
                    if (track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, track);
                    }
                }
                currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isShareable()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
            }
            // With nothing to describe, the listening_to text with the app name is shared.
            if (title.length() == 0) {
                title = this.getString(R.string.listening_to,
                        AppDefaults.getAppName(this, appLabelId));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", title);
            startActivity(intent);
            handled = true;
            break;
        // The shuffle items change the mode but report false, so the superclass also receives
        // them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the local playlist and to the service's list, shuffling a list only when
     * SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        boolean sameList;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service list is not shuffled again when hasSameOrder reports that it
                    // matches the local list.
                    sameList = audioPlaylist.hasSameOrder(this.playlist);
                } else {
                    sameList = false;
                }
                if (!sameList) {
                    audioPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which readShuffleModePref turns back with valueOf;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (this.audioService != null) {
            // The service and the local list get the same repeat mode, which is then stored as the
            // enum name.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE. The file name is fixed, so any activity that opens it shares the
        // stored modes.
        return this.getSharedPreferences("com.dordalio.heniolala.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference comes first. Because readShuffleModePref supplies SEQUENTIAL when
        // the key is missing, the playlist and service fallbacks apply only when no preferences
        // object is returned.
        Playlist.ShuffleMode shuffleMode = this.readShuffleModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, with OFF as the stored default.
        Playlist.RepeatMode repeatMode = this.readRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconResId;
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in
            // activeColor. OFF and any other value show the repeat icon in inactiveColor.
            switch (repeatMode) {
            case ONE_TRACK:
                iconResId = R.drawable.ic_repeat_one_black_24dp;
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(iconResId));
                repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iconResId = R.drawable.ic_repeat_black_24dp;
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(iconResId));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                iconResId = R.drawable.ic_repeat_black_24dp;
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(iconResId));
                repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            default:
                iconResId = R.drawable.ic_repeat_black_24dp;
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(iconResId));
                repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // AudioService is bound with a START intent only when it is neither bound nor already
        // requested. BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound) {
            if (!this.bindRequested) {
                this.bindRequested = true;
                Intent intent = new Intent("com.dordalio.heniolala.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        // Receivers are created and registered only when absent, and onStop unregisters them and
        // sets them to null, so each start registers each receiver once. LocalBroadcastManager
        // delivers only broadcasts sent within this process.
        if (this.stateReceiver == null) {
            IntentFilter audioServiceFilter;
            (audioServiceFilter = new IntentFilter("com.dordalio.heniolala.broadcast.STATE_CHANGED")).addAction("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dordalio.heniolala.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dordalio.heniolala.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dordalio.heniolala.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.stateReceiver = new AudioServiceReceiver();
            if (this.stateReceiver != null) {
                this.broadcastManager.registerReceiver(this.stateReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter;
            (ringtoneServiceFilter = new IntentFilter("com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET")).addAction("com.dordalio.heniolala.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneServiceFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistServiceFilter;
            (playlistServiceFilter = new IntentFilter("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_LOADED")).addAction("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistServiceFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheServiceFilter;
            (cacheServiceFilter = new IntentFilter("com.dordalio.heniolala.AudioCache.broadcast.STATUS_CHANGE")).addAction("com.dordalio.heniolala.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheServiceFilter);
        }
        // Shows the current service state, or the idle controls when the service has not connected
        // yet.
        this.refreshPlayerState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so the lookup state survives recreation.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise
        // nothing is written, and onCreate reads the default of 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // These flags let onCreate restore the menu spinner, the refresh item and the choice of
        // how to get the playlist.
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. With the grant in place, the chain continues with the
        // storage permission for the pending action; otherwise the pending action is dropped.
        // Execution then falls through, so the superclass also sees this result.
        case 50:
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to an expandable playlist, the manager's last status decides what happens:
        // EXPANDED expands again, and SAVED loads again with the 24-hour age limit.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio603342_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumeFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and the playlist's state and current index are stored on every pause.
        this.saveListPosition();
        this.resumeFlag = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The expandable list is saved unless the manager is already saving.
        if ((this.playlistExpandable) && (!Audio603342_PlaylistManager.isSaving(this))) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A requested bind is unbound too, since bindService registers the connection before
        // onServiceConnected arrives.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.stateReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The cached views are dropped, so the next refresh looks them up again and treats the
        // title as unset.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the spinner and clears progressPending.
        this.hideRefreshIcon();
    }

    @Override
    public void onDestroy() {
        // Cancels the running lookup and stops the blink timer before the superclass finishes
        // destruction.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * -1 takes the foreground colour of the toolbar theme. When that theme attribute does not
     * resolve, activeColor keeps its previous value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's inactive
        // variant when the toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
        }

        // The playback buttons and the time and title texts get activeColor. Shuffle and repeat
        // start in inactiveColor until their update methods recolour them.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-cases "Audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrackAt(int playIndex) {
        // The local index is set first. The item is then fetched from the adapter, so without an
        // adapter nothing is sent to the service.
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(playIndex);
        } else {
            audioItem = null;
        }

        if (audioItem != null && this.audioService != null) {
            // The service gets this playlist and a play intent carrying the index.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", playIndex);
            this.startService(intent);
            // Clearing titleView lets refreshPlayerState replace the title with the service's
            // now-playing text.
            this.titleView = null;
            // Without a connection the same play intent is used to bind, and onServiceConnected
            // then refreshes the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerState();
            }
        }
    }

    private void expandPlaylist() {
        // The manager receives a new playlist carrying the folder, modes and class-name id, plus
        // the resource ids of the four arrays, the JSON file name and a request to save after
        // expanding. PLAYLIST_EXPANDED or ERROR comes back through PlaylistManagerReceiver.
        Intent intent = new Intent("com.dordalio.heniolala.Audio603342.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio603342_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio603342/playlist_6";
        playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio603342_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603342_track_files);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603342_track_titles);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603342_track_descriptions);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603342_track_types);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603342_playlist.json");
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner, or marks it pending until the menu exists.
        this.showRefreshIcon();
    }

    /**
     * Asks the manager for the saved JSON playlist with the given max age. The receiver takes
     * PLAYLIST_LOADED, or expands from resources on PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dordalio.heniolala.Audio603342.PlaylistManager.action.LOAD", null,
                this, Audio603342_PlaylistManager.class);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603342_playlist.json");
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dordalio.heniolala.Audio603342.PlaylistManager.action.SAVE", null,
                this, Audio603342_PlaylistManager.class);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603342_playlist.json");
        // The intent carries only the file name, so the list itself goes to the manager through
        // setCurrentPlaylist before the service starts.
        Audio603342_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a list that isSameAs this one, whether or not it is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void restoreListPosition() {
        // getPreferences(0) is this activity's private file, and the stored first row defaults to
        // 0.
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex;
            // Stores the first fully visible row, or 0 when none is fully visible (-1).
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences.Editor editor;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null && (editor = sharedpreferences.edit()) != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and as both listeners; later
        // lists are swapped into it.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio603342);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null) {
            // Autoplay needs the service; without it, onServiceConnected handles the request.
            if (this.audioService == null) {
                return;
            }

            // A requested track starts only when the service is stopped, or paused on another
            // list, so a running track is not interrupted. For example, if the service is playing
            // another list, nothing starts and the request is still dropped.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean stopped = this.audioService.isStopped();
                if (stopped || (this.audioService.isPaused() && !sameList)) {
                    playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean stopped = this.audioService.isStopped();
                if (stopped || (this.audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            this.autoPlayPending = false;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service holds this list, and exactly one of play and pause
        // ends up visible.
        if (playing && this.isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void refreshPlayerState() {
        // Without a seek bar in the layout nothing is refreshed.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The bar's range is the track duration, so progress values are positions in the
                // same unit.
                this.seekBar.setMax(this.audioService.getDuration());
                // Service text replaces the title only when no title view is cached, no text is
                // set, or the placeholder is showing, so an error or restored title stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                String text = null;
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                this.setCurrentTimeText(text);
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    text = TimeFormatter.format(duration);
                } else {
                    text = "0:00";
                }
                this.setTotalTimeText(text);
                if (this.audioService.isPlaying()) {
                    // Starts the once-per-second progress loop.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is set again on every refresh. It seeks only for user drags (fromUser)
            // and only while the service holds this list, though the time label follows the drag
            // either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void stopTitleBlink() {
        // The label is made visible after stopping, so a blink that ended on an invisible tick
        // does not leave it hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even without a view, for saving and for later comparisons.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    // Remembers to show the progress once the refresh action exists.
    private void showRefreshIcon() {
        // pending stays true when the refresh item does not exist yet, and onCreateOptionsMenu
        // shows the progress once it does.
        boolean pending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }

        this.progressPending = pending;
    }

    private void hideRefreshIcon() {
        // Collapses the spinner if the item exists and cancels any pending spinner request.
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int iconResId = 0;
            // SHUFFLE only recolours the button with activeColor and keeps its drawable.
            // SEQUENTIAL and any other value set the shuffle icon in inactiveColor.
            switch (shuffleMode) {
            case SHUFFLE:
                imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                iconResId = R.drawable.ic_shuffle_black_24dp;
                imageButton.setImageDrawable(this.getResources().getDrawable(iconResId));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            default:
                iconResId = R.drawable.ic_shuffle_black_24dp;
                imageButton.setImageDrawable(this.getResources().getDrawable(iconResId));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String toastString) {
        if (toastString != null) {
            if (toastString.length() > 0) {
                // The Toast is made once with empty text and then reused.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(toastString);
                    this.toast.show();
                }
            }
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument (-1 or
        // -2). Dismissing with back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list.
            if (!Audio603342.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dordalio.heniolala.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.dordalio.heniolala.extra.STATE");
                intent.getIntExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the new title and the pause button and resets the progress
                // before any position exists.
                case Preparing:
                    if (Audio603342.this.audioService != null) {
                        Audio603342.this.setTrackTitle(Audio603342.this.audioService.getNowPlayingText());
                    }
                    Audio603342.this.updatePlayPauseButtons(true);
                    Audio603342.this.stopTitleBlink();
                    if (Audio603342.this.seekBar != null) {
                        Audio603342.this.seekBar.setProgress(0);
                    }
                    Audio603342.this.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if (Audio603342.this.seekBar == null) {
                        Audio603342.this.seekBar = ((SeekBar) Audio603342.this.findViewById(R.id.seekbar));
                    }
                    if (Audio603342.this.seekBar != null) {
                        Audio603342.this.seekBar.setProgress(0);
                    }
                    Audio603342.this.setCurrentTimeText("0:00");
                    Audio603342.this.updatePlayPauseButtons(false);
                    Audio603342.this.stopTitleBlink();
                    // Stopping blanks the title unless it already shows the placeholder.
                    if ((Audio603342.this.statusText != null) && (!Audio603342.this.statusText.equals(Audio603342.this.getString(R.string.no_track)))) {
                        Audio603342.this.setTrackTitle("");
                    }
                    break;
                case Playing:
                    // Playing does a full refresh, which also starts the progress loop.
                    Audio603342.this.refreshPlayerState();
                    Audio603342.this.updatePlayPauseButtons(true);
                    Audio603342.this.stopTitleBlink();
                    break;
                case Paused:
                    // Paused shows the play button and starts the time blink.
                    Audio603342.this.updatePlayPauseButtons(false);
                    if (Audio603342.this.blinker != null) {
                        Audio603342.this.blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = Audio603342.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dordalio.heniolala.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio603342.this.seekBar != null) {
                    // The position extra defaults to 0.
                    int position = intent.getIntExtra("com.dordalio.heniolala.extra.SEEK_POSITION", 0);
                    Audio603342.this.seekBar.setProgress(position);
                    Audio603342.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dordalio.heniolala.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A real text is blanked while the service is
                // stopped and the title is not the placeholder, matching the Stopped case.
                if (text != null && text.length() != 0) {
                    if (Audio603342.this.audioService != null
                            && Audio603342.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio603342.this.statusText != null
                            && !Audio603342.this.statusText.equals(Audio603342.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio603342.this.getString(R.string.no_track);
                }
                Audio603342.this.setTrackTitle(text);
            } else if ("com.dordalio.heniolala.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dordalio.heniolala.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio603342.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET".equals(intent
                    .getAction())) {
                return;
            }
            "com.dordalio.heniolala.SetRingtoneService.ERROR".equals(intent
                    .getAction());
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restorePlayback = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // && binds tighter than ||, so playback is restored unless there is no service, or
                // the service holds a non-null list that is not the same as the current one. A
                // service with no list counts as restorable.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    restorePlayback = false;
                }

                // The modes are read before the list is replaced, so the loaded list inherits the
                // stored ones.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio603342_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service list is synced before the adapter receives the new list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (restorePlayback) {
                        // audioService is non-null here whenever restorePlayback stayed true.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    // Matches onServiceConnected: a service paused on this list starts the time
                    // blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    restorePlayback = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio603342_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restorePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is collapsed whether or not a list came back.
                hideRefreshIcon();
            } else if ("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS");
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
                // collapsing the spinner.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshIcon();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads this activity's playlist and service fields on
         * the AsyncTask worker thread, while onPostExecute runs on the UI thread.
         */
        Audio603342 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean gotUpdate = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row is treated as playing.
                    AudioItem playingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = activity.playlist.size();

                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String toUri = playlistItem.uri;
                            boolean samePlayingItem = playlistItem.isSameAs(playingItem);

                            if (activity.cacheService.hasItem(toUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(toUri);
                                if (cacheItem.available) {
                                    // An available entry becomes unavailable when caching is off
                                    // or its file is gone.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemAvailable(toUri, false);
                                        gotUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(toUri, true);
                                    } else {
                                        activity.cacheService.setItemState(toUri, CacheItem.CacheState.NONE);
                                    }
                                    gotUpdate = true;
                                }

                                // state comes from the CacheItem fetched before the updates above,
                                // so these checks see the old state.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading if they
                                // are still cacheable and not live. A PLAYING or STREAMING entry
                                // that is not the service's current item of this list is marked
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !samePlayingItem)) {
                                    activity.cacheService.setItemState(toUri, CacheItem.CacheState.STOPPED);
                                    gotUpdate = true;
                                }
                            }

                            // The service's current item takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its entry is left alone.
                            if (sameList && samePlayingItem) {
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(toUri, playbackState);
                                gotUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only availability is brought in line. Entries that
                    // need no change are skipped and do not count as updates.
                    int limit = activity.playlist.size();

                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String toUri = playlistItem.uri;

                            if (activity.cacheService.hasItem(toUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(toUri);
                                if (cacheItem.available) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemAvailable(toUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(toUri, true);
                                    } else {
                                        activity.cacheService.setItemState(toUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                gotUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return gotUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the run changed an entry and was not cancelled.
            Boolean gotUpdate = (Boolean) result;
            if (!isCancelled() && gotUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Metadata callback holding the activity and the item. Metadata opens the info dialog through
     * showTrackInfo, and a BAD_STATUS_LINE or NO_STATUS_LINE error records the html in
     * lastBadHtml, while other response codes leave it unchanged.
     */
    static final class TrackInfoMetadataCallback
      implements ShoutcastInfoTask.Listener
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

      public final void onError(String html, int responseCode) {
        if ((responseCode == ShoutcastInfoTask.BAD_STATUS_LINE) || (responseCode == ShoutcastInfoTask.NO_STATUS_LINE))
          this.audio.lastBadHtml = html;
      }
    }
}
