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
 * Activity that shows one playlist built from the Audio603321 resource arrays, with a band of
 * music controls that drive AudioService. Playback, downloads, ringtone setting and playlist load,
 * expand and save all run in services, and their results come back as local broadcasts, which this
 * activity receives only between onStart and onStop. The service may be playing a different
 * playlist, so most controls first check isPlayingThisPlaylist() and otherwise change only this
 * activity's own playlist.
 */
public class Audio603321 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean debug = true;
    private static final String EventName = "Audio";

    //
    // static variables
    //

    // used to check if the parent activity exists
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // this color is used for buttons, titles, etc...
    private int activeColor = -536870913;
    // this color is used for disabled shuffle/repeat icons
    private int inactiveColor = -536870913;

    // the color for the music controls band
    private int toolbarColor;

    // label of the app this activity is a part of
    int appLabelId = -1;

    // status text
    private String statusText;


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    //
    // static methods
    //

    private static String analyticsEventName() {
        return Audio603321.EventName.toLowerCase() + "_event";
    }

    //
    // services
    //

    // audio service
    private AudioService audioService;
    // audio receiver
    private AudioServiceReceiver audioReceiver;
    // audio cache service
    private AudioCacheService cacheService;
    // ringtone service receiver
    private SetRingtoneReceiver ringtoneReceiver;
    // playlist manager service receiver
    private PlaylistManagerReceiver playlistReceiver;
    // cache service receiver
    private AudioCacheServiceReceiver cacheReceiver;

    // the broadcast manager
    private LocalBroadcastManager broadcastManager;

    //
    // track info
    //

    // track info view
    private View trackInfoView;

    // scroll position in the track info description text
    int trackInfoScrollY;

    // title text
    String trackInfoTitle;

    // album title
    String trackInfoAlbum;

    // artist name
    String trackInfoArtist;

    // album year
    String trackInfoYear;

    // shoutcast info
    String trackInfoShoutcast;

    // description from file
    String trackInfoDescription;

    // item for which the track info dialog window is appearing
    AudioItem pendingItem;

    // track info task
    TrackInfoTask infoTask;

    // the last bad html page requested (for which no data was returned)
    volatile String lastBadHtml;


    // true, if the user can expand the playlist
    private boolean playlistExpandable;

    /**
     * Request to play track 0 once both the playlist and the service are ready; consumed by
     * refreshList or onServiceConnected.
     */
    private boolean pendingAutoPlay;

    // true, if we are retaining our non-configuration instance state
    private boolean retainingConfig;

    // views to display playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // expand playlist action (refresh icon)
    private MenuItem refreshItem;

    // true, if we need to start the refresh action view when playlist is expanding, and false otherwise
    private boolean progressPending;

    // true, if the refresh action needs to be in our options menu, and false otherwise
    private boolean needRefreshAction;

    // true, if we are showing the track info dialog, and false otherwise
    boolean showingTrackInfo;

    // playlist
    private Playlist playlist;

    // cache binding
    private AudioCacheApi cacheBinding;

    // media controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // ringtone request waiting for a permission
    private int pendingRingtoneType = -1;
    /**
     * -1 means no ringtone request is pending; both pending fields are set and cleared together.
     */
    private int pendingItemIndex = -1;

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // user alerts
    private Toast toast = null;

    // service binding
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and reset in onStop; keeps onStart from binding twice.
     */
    private boolean serviceStarting = false;
    /**
     * These flags gate both adding the context menu entries and acting on them when chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionVisible = true;

    // true, if the current time text is visible; used with "blink" timer
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread; lookup callbacks use it to reach views and dialogs.
     */
    private final Handler handler = new Handler();

    // rotation
    private int rotation = -1;

    // track to automatically play (play the track specified in an intent)
    private int autoPlayTrack = -1;

    // task to sync cache and playlist
    private CacheSyncTask cacheTask;
    // cache service bound
    private boolean cacheBound;

    /**
     * Defines callbacks for service binding (attaches them to
     * AudioService)
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on the main thread once the bindService call from onStart or playTrack completes.
        // From here on audioService is usable, so the UI refresh and any deferred auto-play happen
        // now rather than in onCreate.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // set flags
            serviceBound = true;
            // refresh the UI
            refreshPlaybackUi();
            // set proper button states for the service
            if (null != audioService && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // This activity and the service should end up sharing one Playlist object; this block
            // decides whose copy is kept.
            if (null != playlist && null != audioService) {
                // check the playlist that the audioService has
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as having no playlist, and ours is
                // installed instead.
                if (null != servicePlaylist && 0 != servicePlaylist.size()) {
                    // If the service holds the same list, its copy replaces ours because it
                    // carries the current track position, which installing ours would lose. If it
                    // holds a different list, that list keeps playing untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // use service's copy of the playlist, because it contains the current track position
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // should not restart playback after preparing
                        audioService.setAutoPlay(false);
                        // tell the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // the service does not have a playlist, so set it now
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // should not restart playback after preparing
                    audioService.setAutoPlay(false);
                }
                // A track named by the launching intent takes precedence over pendingAutoPlay.
                // Both are cleared after one use, so a later reconnection does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // display shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * Defines callbacks for service binding (attaches them to
     * AudioCacheService)
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache file as current first, then merges the Audio603321 cache file
        // into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            /* merge main cache with current cache */
            cacheService.mergeAndDeleteCache("Audio603321_cache.dat");
            // sync the cache records with the playlist
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio603321.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // timer to blink the time indicator when the player is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible holds the visibility to apply on the next tick and then flips, so
                // starting from false the ticks go INVISIBLE, VISIBLE, INVISIBLE. stopTitleBlink
                // forces VISIBLE afterwards so the time is not left hidden.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the text falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself every 1000 ms only while the service reports playing; after a
                    // pause the loop ends and refreshPlaybackUi has to start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)"; a title with only an album gives "Song (Alb)"; a title alone gives "Song". A
     * shareable item then gets a space and its URI appended. Without a title the URI alone is used
     * and is not appended a second time.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (null != item) {
            if (null != item.title &&
                item.title.length() > 0) {
                desc = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasYear = (null != year && year.length() > 0);
                // if any extra information is present, build a string from it
                if (hasArtist || hasAlbum || hasYear) {
                    // add opening parenthesis
                    desc += " (";
                    // add artist information
                    if (hasArtist) {
                        // add artist
                        desc += artist;
                        if (hasAlbum) {
                            // add album
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            // add year
                            desc += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        // add album
                        desc += album;
                        if (hasYear) {
                            // add year
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        // add year
                        desc += year;
                    }
                    // add closing parenthesis
                    desc += ")";
                }
                // isShareable is consulted only for items that have a title.
                if (item.isShareable()) {
                    // append URI
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
            else {
                // if the item has no title, return the URI, if there is one
                String uri = item.uri;
                if (null != uri && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // A null item or an empty description stays empty, for the caller's fallback.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * request the WRITE_EXTERNAL_STORAGE permission
     * @param type the type of item to set ringtone
     * @param itemIndex index of the track to set as a ringtone
     */
    private void setRingtoneWithPermission(final int type, final int itemIndex) {
        // save parameters
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        // Type codes are 1 ringtone, 2 notification sound, 3 alarm sound. The same code is used as
        // the permission request code so onRequestPermissionsResult can tell which type was asked
        // for. The pending fields are stored before anything else because the rationale dialog and
        // the permission callback read them later; every path that completes or abandons the
        // request resets them to -1.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission was not granted yet.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation with an OK and Cancel button; the request is made on OK.
                String rationale = getString(R.string.file_save_permission_request);
                // Define listener
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Reads pendingRingtoneType rather than type, so the request carries
                            // the value current when OK is tapped.
                            case DialogInterface.BUTTON_POSITIVE:
                                // user has agreed to make the request. Make it.
                                // NOTE: pass in the type of request performed as the code
                                ActivityCompat.requestPermissions(Audio603321.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                // the onRequestPermissionsResult callback will perform the action
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // user has canceled out
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Define cancel listener
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(rationale, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                // NOTE: pass in the type of request performed as the code
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
                // the onRequestPermissionsResult callback will perform the action
            }
        }
        else {
            // permission has already been granted; set ringtone
            switch (type) {
                // Only the three codes do anything; any other type just clears the pending values.
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // reset values
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Load a playlist using the intent service.
     * @param aMaxAge maximum age of the saved playlist, in milliseconds
     */
    private void loadPlaylist(long aMaxAge) {
        // set up load intent
        Intent intent = new Intent("com.dordalio.heniolala.Audio603321.PlaylistManager.action.LOAD",
                null, Audio603321.this, Audio603321_PlaylistManager.class);
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in
        // PlaylistManagerReceiver; nothing comes back here. The file name must match the one used
        // by expandPlaylist and savePlaylist.
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603321_playlist.json");
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAge);
        startService(intent);
    }

    /**
     * May be called from a lookup task's callback, so all view and dialog work is posted to
     * handler. Clearing infoTask and pendingItem ends the pending-lookup state that
     * onSaveInstanceState would otherwise save.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // clear pending item
        infoTask = null;
        pendingItem = null;
        // set track info data
        if (null != this.handler) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removeDialog discards it so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    // if there is metadata, add two return characters between the title and the summary
                    String dataText;
                    String newLine = System.getProperty("line.separator");
                    // ShoutcastMetadata.empty() is compared by reference, so only that shared
                    // instance skips the metadata section. A summary is joined to the title by two
                    // line separators, for example "Title", blank line, "Summary".
                    if (null != metadata &&
                        metadata != ShoutcastMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        String onlineStatus;
                        if (0 != metadata.status) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        }
                        else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        dataText = onlineStatus +
                                newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        dataText = "";
                    }
                    trackInfoShoutcast = dataText;
                    // The Shoutcast path has no tags, so artist, album and year are cleared, which
                    // hides their sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // show dialog
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream that gave no data is remembered, so the next lookup skips it.
                    if (null == metadata && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Display the appropriate shuffle icon in the UI.
     * @param aShuffleMode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode aShuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button) {
            int color;
            switch (aShuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                // Shuffle on only recolours the button; its drawable is left as it is.
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode used when advancing to the next track.
     * Modifies the playlist member variable and calls updateShuffleIcon() to update
     * the UI.
     * @param aMode one of the ShuffleMode enum values.
     * @param anAlert string to display as a Toast if the user is actively changing shuffle mode.
     * Specify null to disable the Toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode aMode, String anAlert) {
        // Both our playlist and the service's copy get the mode, since the service may hold a
        // different object.
        if (null != playlist) {
            playlist.shuffleMode = aMode;
            if (aMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the track order
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // When isIdenticalTo reports that the service's list is ours, it was already shuffled
        // above and is not shuffled a second time.
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = aMode;
            if (aMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service's playlist unless it is the one already shuffled above
                if (null == playlist || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // update UI
        updateShuffleIcon(aMode);
        // save new value
        SharedPreferences prefs = getPrefs();
        // Stored by enum name and parsed back with valueOf in readSavedShuffleMode, so renaming a
        // ShuffleMode constant makes existing saved values throw on read. commit() writes
        // synchronously on this thread.
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", aMode.name());
                editor.commit();
            }
        }
        // if an alert string was provided, display the alert to the user
        if (null != anAlert && anAlert.length() > 0) {
            showToast(anAlert);
        }
    }

    /**
     * Display the appropriate repeat icon in the UI.
     * @param aRepeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode aRepeatMode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != img) {
            int color;
            switch (aRepeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the repeat mode used when advancing to the next track.
     * Modifies the playlist member variable and calls updateRepeatIcon() to update
     * the UI.
     * @param aMode one of the RepeatMode enum values.
     * @param anAlert string to display as a Toast if the user is actively changing repeat mode.
     * Specify null to disable the Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode aMode, String anAlert) {
        if (null != audioService) {
            audioService.setRepeatMode(aMode);
        }

        if (null != playlist) {
            playlist.repeatMode = aMode;
        }
        updateRepeatIcon(aMode);
        // save new value
        SharedPreferences prefs = getPrefs();
        // Same storage rule as for shuffle: REPEAT_MODE holds an enum name that
        // readSavedRepeatMode parses with valueOf.
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", aMode.name());
                editor.commit();
            }
        }
        // if an alert string was provided, display the alert to the user
        if (null != anAlert && anAlert.length() > 0) {
            showToast(anAlert);
        }
    }

    /**
     * Show a modal confirmation dialog.
     * @param aMessage string containing the question to ask the user.
     * @param aListener the DialogInterface.OnClickListener receiving the user's response.
     * @param aCancelListener the DialogInterface.OnCancelListener (can be null).
     */
    private void showConfirmDialog(String aMessage,
                                   DialogInterface.OnClickListener aListener,
                                   DialogInterface.OnCancelListener aCancelListener ) {
        // Both buttons share aListener, which tells them apart by its which argument; a cancelled
        // dialog goes to aCancelListener instead.
        new AlertDialog.Builder(this).
                setMessage(aMessage).
                setPositiveButton(android.R.string.ok, aListener).
                setNegativeButton(android.R.string.cancel, aListener).
                setOnCancelListener(aCancelListener).
                create().show();
    }

    /**
     * Set the Play and Pause button's visibility state to indicate the current playback state.
     * @param aPlaying true, to display the pause icon, and false to display the play icon.
     */
    private void updatePlayPauseButtons(boolean aPlaying) {
        // NOTE: if a different playlist is playing, we want to display the Play button, not the Pause button.
        boolean playing = aPlaying && isPlayingThisPlaylist();

        // play
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of Play and Pause is visible; the views are looked up once and cached in
        // their fields.
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // pause
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml, the last URI for which no
     * Shoutcast data was returned; a null URI gives false.
     */
    private boolean isNewHtml(String aHtml) {
        boolean newHtml = false;
        if (null != aHtml) {
            if (!aHtml.equals(lastBadHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * Display a Toast, reusing the existing one if there is one.
     * @param aMessage a string to display.
     */
    private void showToast(String aMessage) {
        if (null != aMessage) {
            if (aMessage.length() > 0) {
                // A single Toast is reused, so rapid messages replace its text instead of queueing
                // new toasts.
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast) {
                    toast.setText(aMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Ask the user for permission to write settings so we can set the ringtone.
     * The actual setRingtone call is made in the onActivityResult method.
     * @param aRingtoneType the type of item to set: 1 for ringtone, 2 for notification or 3 for alarm.
     * @param itemIndex index of the pending item.
     */
    private void requestWriteSettingsPermission(int aRingtoneType, int itemIndex) {
        // save parameters
        pendingRingtoneType = aRingtoneType;
        // Kept until onActivityResult with code 50 either continues or drops the request.
        pendingItemIndex = itemIndex;
        // Display an OK and Cancel button.
        String rationale = getString(R.string.write_settings_permission_request);
        // Define listener
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // user has agreed to make the request. Make it.
                        // the onActivityResult callback will perform the action
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings screen for this package; its result
                        // comes back to onActivityResult under request code 50.
                        intent.setData(Uri.parse("package:com.dordalio.heniolala"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // user has canceled out
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        // Define cancel listener
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * Apply theme colors to the music controls.
     * @param aTextColor the color chosen for text, or -1 to use the toolbar theme's contrast color.
     */
    private void applyThemeColors(int aTextColor) {
        int theme;
        // -1 selects the toolbar theme's contrast colour. Since -1 is also 0xFFFFFFFF, opaque
        // white cannot be passed as an explicit colour. If the theme attribute resolves to 0,
        // activeColor keeps its previous value.
        if (aTextColor == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (0 != theme) {
                // apply color to icons
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
            }
        }
        else {
            activeColor = aTextColor;
        }
        // initialize inactiveColor to activeColor so things will still display even if theme cannot be found
        inactiveColor = activeColor;
        // inactiveColor is a blend of the theme with activeColor when the theme resolves, and
        // otherwise stays equal to activeColor so the icons remain visible.
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != theme) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), activeColor);
        }
        // apply colors
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (null != icon) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (null != icon) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (null != icon) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (null != icon) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // recolour them for active modes.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != icon) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != icon) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Set the item at itemIndex as a ringtone of a particular type.
     * @param itemIndex index of the item to use as the new ringtone
     * @param aRingtoneType one of the standard RingtoneManager TYPE_ constants
     */
    private void setRingtone(int itemIndex, int aRingtoneType) {
        // Checks run in a fixed order: external storage, playlist, valid index, not a live stream,
        // then telephony, which only TYPE_RINGTONE needs. Each failure shows its own toast. The
        // work itself is done by SetRingtoneService, which reports back by broadcast.
        if (isExternalStorageMounted()) {
            Playlist list = playlist;
            if (null != list) {
                AudioItem item = list.isValidIndex(itemIndex) ? list.getItem(itemIndex) : null;
                if (null != item) {
                    // only set this file as ringtone if it's not live audio
                    if (!item.type.isLiveStream()) {
                        // a device without telephony cannot use a ringtone
                        boolean mobile = hasTelephony();
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone type requires one.
                        if (mobile || aRingtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_FOLDER", list.folder);
                            intent.putExtra("com.dordalio.heniolala.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);
                            startService(intent);
                        } else {
                            // there is no telephone connection
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // look up type name
                        String typeName = ringtoneTypeName(aRingtoneType);
                        // live audio cannot be set as the ringtone; alert user
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // look up type name
            String typeName = ringtoneTypeName(aRingtoneType);
            // external storage is not available; cannot set ringtone; alert user
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the total time TextView from the resource and display the passed-in text.
     * @param aText text to set as the total time for the track.
     */
    private void setTotalTimeText(String aText) {
        if (null == totalTimeView) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(aText);
        }
    }

    /**
     * Set the playlist's current track index and start the AudioService
     * to play a track.
     * @param aTrackIndex the index of the track to play.
     * NOTE: onServiceConnected() calls this method.
     */
    private void playTrack(int aTrackIndex) {
        // update playlist and adapter
        if (null != playlist) {
            // change the track index
            playlist.setCurrentIndex(aTrackIndex);
        }
        // The item is taken from the adapter, not the playlist. With no adapter, no item at that
        // index or no bound service, nothing plays, although the playlist's current index has
        // already been changed above.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(aTrackIndex) : null;
        // play the track
        if (null != item && null != audioService) {
            // The service always receives our playlist here, replacing whatever it held;
            // startIndex 0 and setAutoStart(false) follow the same pattern as onServiceConnected.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // should not restart playback after preparing
            audioService.setAutoPlay(false);
            // prepare Intent
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // set track index
            intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", aTrackIndex);
            // The play intent both starts the service and, when unbound, is reused for binding
            // below. titleView is cleared right after this so the next refreshPlaybackUi reads the
            // title from the service again.
            startService(intent);

            // clear status
            titleView = null;

            // refresh the controls
            if (!serviceBound) {
                // serviceStarting keeps onStart from issuing a second bind before
                // onServiceConnected runs.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Get the current time TextView from the resource and display the passed-in text.
     * @param aText text to set as the current time.
     */
    private void setCurrentTimeText(String aText) {
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(aText);
        }
    }

    private String ringtoneTypeName(int aRingtoneType) {
        int id = 0;
        switch(aRingtoneType) {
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
                // Only the three RingtoneManager types are accepted; setRingtone calls this on its
                // error paths, so an unknown type there throws IllegalArgumentException instead of
                // showing a toast.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(aRingtoneType));
        }
        return getString(id);
    }

    /**
     * Set the title TextView with the passed-in text.
     * @param text to set as the currently-playing track's title.
     */
    private void setTitleText(String text) {
        // set member variable
        statusText = text;
        // statusText mirrors the title so onSaveInstanceState can restore it and refreshPlaybackUi
        // can compare it with no_track.
        if (null == titleView) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(text);
        }
    }

    /**
     * Call the PlaylistManager intent service to expand the playlist.
     * Calls showRefreshAction() to start the refresh action animation.
     * @see #showRefreshAction()
     */
    private void expandPlaylist() {
        // Expansion is asynchronous; the result is a PLAYLIST_EXPANDED broadcast, or an ERROR
        // broadcast whose status ERROR_EXPANDING hides the refresh action.
        Intent intent = new Intent("com.dordalio.heniolala.Audio603321.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603321_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Must equal the storageKey used when onCreate builds the playlist directly, so both paths
        // describe the same list.
        builder.folder = "Audio603321/playlist_4";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The seed playlist reaches the manager through a static slot, not the intent; only
        // resource IDs, the file name and the save flag travel as extras.
        Audio603321_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603321_track_files);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603321_track_titles);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603321_track_descriptions);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603321_track_types);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603321_playlist.json");
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after the request; if the menu does not exist yet, progressPending defers the
        // animation to onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Update the playlist adapter to display the current track list.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }
        // The adapter is created once; later calls only hand it the new playlist.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603321));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position
        restoreListPosition();
        // sync the cache records with the new list
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
        // has playlist been set?
        if (null != playlist && null != audioService) {
            // has a track to play been provided in the intent?
            if (autoPlayTrack >= 0) {
                // A track named by the intent plays only if the service is stopped, or is paused
                // on a different list; otherwise the request is dropped. Either way autoPlayTrack
                // is cleared so it applies once. While audioService is still null this block is
                // skipped and onServiceConnected consumes the request instead.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    // play the track specified in the intent that launched us
                    playTrack(autoPlayTrack);
                }
                // clear field
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play request there is nothing more to do, and
                // pendingAutoPlay is left as it is.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // The file name is not specific to this activity, so shuffle and repeat choices are shared
        // with any other code reading the same file.
        return getSharedPreferences("com.dordalio.heniolala.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the repeat mode to use with the current playlist: the saved preference, else the
     * playlist's mode, else the service's mode, else OFF.
     * This method does not set the repeat mode anywhere.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // first, attempt to read from the preferences
        Playlist.RepeatMode mode = readSavedRepeatMode();

        // then, attempt to read from the playlist
        if (null == mode) {
            // readSavedRepeatMode returns null only when prefs is null and otherwise defaults to
            // OFF, so the playlist and service fallbacks apply only in that case.
            if (null != playlist) {
                mode = playlist.repeatMode;
            }
            else {
                if (null != audioService) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Get the shuffle mode to use with the current playlist: the saved preference, else the
     * playlist's mode, else the service's mode, else SEQUENTIAL.
     * This method does not set the shuffle mode anywhere.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // first, attempt to read from the preferences
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        // then, attempt to read from the playlist
        if (null == mode) {
            // Same rule as getRepeatMode: the saved value, defaulting to SEQUENTIAL, wins whenever
            // preferences are available.
            if (null != playlist) {
                mode = playlist.shuffleMode;
            }
            else {
                if (null != audioService) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Read the repeat mode preference and return it.
     *
     * @return the saved repeat mode, or null if the preferences are not available.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant.
        return (null != prefs) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Read the shuffle mode preference and return it.
     *
     * @return the saved shuffle mode, or null if the preferences are not available.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        return (null != prefs) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    private void restoreListPosition() {
        // getPreferences(0) is private to this activity class, unlike getPrefs(); listIndex
        // defaults to 0.
        SharedPreferences prefs = getPreferences(0);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save information about the current list position.
     */
    private void saveListPosition() {
        int index = 0;
        if (null != layoutManager) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible; it is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    // The player state and current track are saved only when a playlist exists;
                    // the list index is saved regardless.
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Give the service the new playlist, keeping the service's current track selected in it.
     * @param newList the playlist to hand to the service.
     */
    private void updateServicePlaylist(Playlist newList) {
        // Called by the playlist receiver after playlist has already been set to newList, so
        // playlist and newList are normally the same object here.
        if (null != audioService && null != newList) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (null != oldServicePlaylist) {
                Playlist.prepareComparison();
                // Only when the service's list does not match ours is its current track carried
                // across. If the service's list is also not the same list as newList, the service
                // is playing something else and is left alone.
                if (!oldServicePlaylist.matches(playlist)) {
                    if (!oldServicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The old index is trusted only while it still points at the service's current
                    // item. Otherwise the item is searched for in newList, first as an item, then
                    // by URI; for example, index 3 in the old list becomes index 5 if two tracks
                    // now precede it.
                    int current = oldServicePlaylist.getCurrentIndex();
                    if (-1 == current ||
                            !AudioItem.isSame(oldServicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        // find the index of the service's current item in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            current = newList.indexOf(currentItem);
                            if (-1 == current) {
                                // the item may have changed -- try to find its URI
                                current = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // if we found an item, set it as current
                    if (newList.isValidIndex(current)) {
                        // A search that found nothing (-1) leaves newList's own current index
                        // untouched.
                        newList.setCurrentIndex(current);
                    }
                }
                // update playbackState to match service state
                newList.playbackState = audioService.getState();
            }
            // Unless the early return above was taken, the service always ends up holding newList
            // with startIndex 0.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * check if a cached file exists for the given cache path
     */
    private boolean cachedFileExists(String aPath) {
        // False for a null or empty path or when the cache service is not bound; otherwise checks
        // for the file on disk.
        return null != cacheService && null != aPath && aPath.length() > 0
                && new File(cacheService.getCacheDirectory(), aPath).exists();
    }

    /**
     * False whenever the service is not bound or there is no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (null != audioService && null != playlist) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * check if the app is permitted to write to system settings (such as the ringtone)
     * @return true in all cases before Marshmallow (when Android introduced new runtime permissions)
     */
    private boolean canWriteSettings() {
        // check Android version
        boolean canWrite = true;
        // WRITE_SETTINGS became a special grant in API 23 (Marshmallow); before that this always
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // this code is only available in Marshmallow and above
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * check if the device has a telephone component
     * @return true, if the device has a telephone component or its type cannot be determined
     */
    private boolean hasTelephony() {
        boolean telephony;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // An unavailable TelephonyManager counts as having telephony, so ringtone options stay
        // offered when the phone type cannot be read.
        if (null == tm) {
            telephony = true;
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            // a GSM, CDMA or SIP phone
            telephony = true;
        } else {
            // no telephone component
            telephony = false;
        }
        return telephony;
    }

    /**
     * check if external storage is mounted
     * @return true, if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Display the UI element showing that the playlist is being expanded.
     * If the refresh MenuItem has not been created yet, set progressPending to true so we will
     * show it when we can.
     */
    private void showRefreshAction() {
        // The refresh item exists only after onCreateOptionsMenu; until then progressPending makes
        // that method start the animation.
        if (null != refreshItem) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Hide the UI element showing that the playlist is being refreshed.
     */
    private void hideRefreshAction() {
        if (null != refreshItem) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the control band from the service state; called from onStart, onServiceConnected,
     * playTrack, the playlist receiver and the Playing state. The seek bar is looked up again on
     * each call because onStop clears it. When the service is not playing this playlist the band
     * is reset to 0:00 and the no_track title, and seeking is disabled.
     */
    private void refreshPlaybackUi() {
        // hook up SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            // isPlayingThisPlaylist() is false while audioService is null, so the else branch also
            // covers the not-yet-bound case.
            if (null != audioService && isPlayingThisPlaylist()) {
                // set progress and update UI
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // set title text if it's not set yet
                    if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service only when the view is not cached yet
                        // or the title still shows no_track; a status or error text set earlier is
                        // kept otherwise.
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // set progress
                    int pos = audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    // update UI every second
                    if (audioService.isPlaying()) {
                        // The progress updater reschedules itself only while playing, so it is
                        // started again here whenever playback is entered.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // hook up handler for touch and release
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes the setProgress calls made by the updater and by
                        // broadcasts, so only a drag seeks. A drag while another playlist plays
                        // moves the time text but does not seek.
                        if (fromUser && null != audioService) {
                            // only seek in the same source
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // update UI
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // set Play and Pause visibility
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // there is no currently-playing source
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // set Play and Pause visibility
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                // recyclerView is used without a check, so this must not run before onCreate has
                // set it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dordalio.heniolala.Audio603321.PlaylistManager.action.SAVE", null,
                Audio603321.this, Audio603321_PlaylistManager.class);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603321_playlist.json");
        // The playlist reaches the manager through its static slot; the intent carries only the
        // file name.
        Audio603321_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (null != blinkTimer) {
            blinkTimer.start();
        }
    }

    private void stopTitleBlink() {
        // Leaves the time view visible so a stopped blink never keeps the time hidden.
        if (null != blinkTimer && null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // invoked when the user clicks a row
    @Override
    public final void onItemClick(int aPosition) {
        // check bounds
        if (aPosition < 0) {
            return;
        }
        // Negative positions were rejected above; the upper bound is left to the adapter lookup in
        // playTrack.
        playTrack(aPosition);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Create a context menu for the row at aPosition.
     * @param aMenu the Menu
     * @param aPosition the position in the list for which to create the menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu aMenu, int aPosition) {
        // verify that the item at aPosition exists
        if (null == playlist || !playlist.isValidIndex(aPosition)) {
            // Each entry added here has the row position as its item ID and the action as its
            // group ID (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11-19 cache entries of a
            // cacheable track);
            // onContextItemSelected reads both back.
            return;
        }
        // attempt to get the title from the playlist
        AudioItem item = playlist.getItem(aPosition);
        if (null != item) {
            aMenu.setHeaderTitle(item.title);
            // add "track info" option to menu
            aMenu.add(6, aPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            aMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            // if the device has no telephone radio then it cannot support ringtones, so don't offer any here
            if (hasTelephony()) {
                // No ringtone entry on a device without a phone; notification and alarm sounds are
                // still offered.
                aMenu.add(1, aPosition, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            aMenu.add(2, aPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            aMenu.add(3, aPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            aMenu.add(4, aPosition, 0, R.string.audio_context_menu_share);
        }
        // offline cache entries, handled in onContextItemSelected
        if (null != item && item.isCacheable()) {
            addCacheMenuEntries(aMenu, aPosition);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio603321_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the names of this activity's parent classes.
     * @return an array of fully-qualified class names of this activity's parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Continue a pending ringtone request after the user has visited the write settings screen.
     * @param requestCode the integer request code originally supplied to startActivityForResult()
     * @param resultCode the integer result code returned by the child activity through its setResult()
     * @param data an Intent, which can return result data to the caller
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data ) {
        // 50 is the request code used by requestWriteSettingsPermission. With the grant now
        // present, the request continues into setRingtoneWithPermission, which still checks the
        // storage permission; -1 in either pending field means nothing is pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (-1 != pendingRingtoneType &&
                        -1 != pendingItemIndex) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                // permission wasn't granted, stop here
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // Play hands over our playlist and starts at its current index, or 0 when
                    // there is no playlist, replacing whatever the service was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // prepare Intent
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // set track index
                    intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // set player type
                    intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist() being true implies audioService is non-null. When
                // another list is playing or the service is unbound, Previous and Next only move
                // our playlist's selection and do not start playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    // move to the previous track in the playlist
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            // refresh the UI
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // move to the next track in the playlist
                    if (null != playlist) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            // refresh the UI
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // toggle the mode
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                String alert = null;
                // pick the alert for the mode we are switching to
                switch (mode) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; the alert names
                    // the mode being switched to.
                    case OFF:
                        alert = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        alert = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        alert = getString(R.string.repeat_is_off);
                        break;
                }
                // toggle the mode
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, alert);
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, alert);
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, alert);
                        break;
                }
            }
        }
    }

    /**
     * Handle the user's selection from the context menu.
     * Commands are created by onRowContextMenu.
     * @param item an Item representing the menu item the user has selected.
     * @return true, if the menu item was consumed by this method, and the superclass's result otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID carries the row position; -1 marks an item not built for a row and goes to
        // the superclass.
        int position = item.getItemId();
        if (-1 == position) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent actionIntent = null;
        AudioItem audioItem;
        boolean playlistChanged = false;
        /* handle selection */
        switch(groupId) {
            // track info
            case 6:
                // Only stores the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog for dialog 3.
                if (null != playlist) {
                    audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        // save info
                        pendingItem = audioItem;
                        // show progress
                        showDialog(3);
                    }
                }
                break;
            // ringtone
            case 1:
                // Each ringtone type first needs WRITE_SETTINGS on API 23 and later, and then the
                // storage permission checked in setRingtoneWithPermission.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        // ask user for permission to write settings, then set ringtone
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            // notification sound
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            // alarm sound
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // share
            case 4:
                if (shareMenuEnabled) {
                    if (null != playlist) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (null != shareItem) {
                            String desc = describeItem(shareItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                            actionIntent = intent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != actionIntent) {
                        startActivity(actionIntent);
                    }
                }
                break;

            // play while downloading
            case 11:
                if (null != playlist) {
                    audioItem = playlist.getItem(position);
                    if (null != audioItem &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in their extras are otherwise treated as
                        // equal, and with flags 0 an existing one would be returned still holding
                        // its old extras.
                        int playRC = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        // prepare play intent
                        Intent playIntent = new Intent("com.dordalio.heniolala.audio.action.PLAY", null, this, AudioService.class);
                        // set track index
                        playIntent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", position);
                        // set player type
                        playIntent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                        // set playlist ID
                        if (null != list) {
                            playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_ID", list.id);
                        }
                        // set PlaylistManager info
                        playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603321_PlaylistManager.getKeyPrefix());
                        // set title
                        if (null != title &&
                                !title.isEmpty()) {
                            playIntent.putExtra("com.dordalio.heniolala.extra.TITLE", title);
                        }
                        // The load intent travels with the play intent so whatever receives it can
                        // reload this playlist from its file.
                        Intent loadIntent = Audio603321_PlaylistManager.createLoadIntent(this, "Audio603321_playlist.json");
                        playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // set pending intent
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRC, playIntent, 0);
                        // Without a PendingIntent neither the download nor the playback is
                        // started.
                        if (null != playPendingIntent) {
                            // With a binding the download is requested directly; otherwise the
                            // same request goes through an intent with AUTOPLAY set, so playback
                            // still follows the download.
                            if (null != cacheService) {
                                // we have a binding, use it
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // no binding -- start the download through the service
                                Intent downloadIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // download
            case 12:
                if (null != playlist) {
                    audioItem = playlist.getItem(position);
                    if (null != audioItem &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // Plain download without auto-play; live streams and items that are not
                        // streamable are ignored.
                        if (null == cacheService) {
                            actionIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
                            actionIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // cancel download
            case 13:
                // Cancelling needs a bound cache service; without one the selection is ignored.
                if (null != playlist && null != cacheService) {
                    audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // play
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // pause
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is
                // selectable.
                if (null != audioService && null != playlist
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    // prevent preparation from restarting playback
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // stop
            case 17:
                if (null != audioService && null != playlist
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    // prevent preparation from restarting playback
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // restart
            case 18:
                if (null != audioService && null != playlist) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        // prevent preparation from restarting playback
                        audioService.setAutoPlay(false);
                        // Restart rewinds only when this playlist is playing; in both branches the
                        // cached item size is set to 0 and the rows are redrawn.
                        audioService.seekTo(0);
                        if (null != cacheService) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        playlistChanged = true;
                    } else if (null != cacheService) {
                        // reset the cached playback position
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        playlistChanged = true;
                    }
                    // if the playlist changed at all, update the UI
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // delete cached file
            case 19:
                if (null != playlist) {
                    audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        if (null == cacheService) {
                            actionIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
                            startService(actionIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its guards skipped the action.
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters below: the music_controls stub is inflated before the buttons are looked
        // up, since they are part of that layout.
        super.onCreate(savedInstanceState);

        // set up the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set up the toolbar
        setToolbarTitle(R.string.Audio603321_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root's own ID in place instead of replacing it
            // with the stub's inflated ID.
            stub.setInflatedId(-1);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        // load the Play and Pause buttons
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        // load Previous, Next, Shuffle and Repeat buttons
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.stop);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // set up views
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a check here and in later methods, so audio_main must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        // create a manager for the list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppDefaults.getAppLabelId(this);
        }

        boolean showInfo;
        // if called with a saved instance state, restore it
        if (null != savedInstanceState) {
            // restore track info dialog status
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info lookup was running; showInfo is set so the
            // playlist load below uses a maximum age of 0.
            if (null != pendingItem) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showInfo = false;
        }
        // get the intent
        Intent intent = getIntent();
        // -1 for AutoPlayTrack means the intent names no track; a recreated screen has used it already.
        if (null != intent && null == savedInstanceState) {
            // get the track index
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is started; its
        // broadcast will deliver the playlist.
        if (!Audio603321_PlaylistManager.isLoadingOrExpanding(this)) {
            // see if we can expand this playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603321_track_types, R.array.Audio603321_track_files);
            // determine whether to load the saved or original playlist
            if (playlistExpandable) {
                // tell onCreateOptionsMenu() to show the refresh option
                needRefreshAction = true;
                // saved playlists expire after 24 hours
                loadPlaylist(!showingTrackInfo && !showInfo ? 86400000L : 0L);
            } else {
                // create a playlist instance
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A list that cannot be expanded is built at once from the resource arrays, with
                // the same storageKey as expandPlaylist, and shown without waiting for a
                // broadcast.
                builder.folder = "Audio603321/playlist_4";
                builder = builder.fromResources(this,
                        R.array.Audio603321_track_files,
                        R.array.Audio603321_track_titles,
                        R.array.Audio603321_track_descriptions,
                        R.array.Audio603321_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // update the views
                refreshList();
            }

        } else {
            // On a fresh start expandability is not restored from state, so it is computed here to
            // decide whether the refresh action belongs in the menu.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603321_track_types, R.array.Audio603321_track_files);
                // tell onCreateOptionsMenu() to show the refresh option
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion still in progress.
            if (Audio603321_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // change the stream for the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // attach ad if not already attached
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // rotation stays -1 when no display is available.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            // get the displayed rotation value
            rotation = display.getRotation();
        }

        // apply themed colors
        applyThemeColors(-1);
    }

    /**
     * Create a dialog box for display by this activity. Handles only the dialog boxes used by this activity.
     * Calls super class for any other dialog boxes.
     * @param aDialogId the ID of the dialog box to create.
     * @return a Dialog to display.
     */
    @Override
    protected Dialog onCreateDialog(int aDialogId) {
        Dialog result = null;
        // Dialog 2 is the track info and dialog 3 the lookup progress; other IDs go to the
        // superclass.
        switch (aDialogId) {
            // The inflated trackInfoView is kept in a field so onPrepareDialog and
            // onSaveInstanceState can reach its views.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // marking the dialog for restore.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                // Progress indicator dialog
                result = new ProgressDialog(this);
                ((ProgressDialog)result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)result).setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When a lookup is running, cancelling the progress dialog cancels it and
                        // removes the dialog, so the next showDialog(3) builds a new one and
                        // onPrepareDialog starts a new lookup.
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(aDialogId);
        }
        return result;
    }

    /**
     * Called to initialize and create the options menu.
     * @param menu the options menu for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // configure Share action
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // for expandable playlists, keep the refresh option
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists; a deferred refresh animation
            // is started now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            // initialize the refresh action
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            // remove the refresh item
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // attach ad if not already attached
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // clean up TrackInfo task, if any
        if (null != infoTask) {
            // A running track-info lookup is cancelled, and the service reference is dropped with
            // the other members.
            infoTask.cancel(true);
            infoTask = null;
        }
        // clean up the members
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handle user's selection of a menu option.
     * @param item the MenuItem the user selected.
     * @return true, if the menu item was consumed by this method, and the superclass's result otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String alert;
        Playlist.RepeatMode mode;
        // Handle item selection
        switch (item.getItemId()) {
            // sharing
            case R.id.share:
                String desc = "";
                // prefer the info from the Audio Service, because it has the track that's playing
                if (null != audioService && audioService.hasTrack()) {
                    // The service's track is preferred because it is the one actually playing; a
                    // no_track title is not shared.
                    String title = audioService.getNowPlayingText();
                    if (null != title &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isShareable()) {
                        // append URI
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += currentItem.uri;
                    }
                }
                else if (null != playlist &&
                        playlist.getCurrentIndex() != -1) {
                    desc = describeItem(playlist.getCurrentItem());
                }
                // Falls back to the app name when nothing describes a track.
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                return true;

            // repeat
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one they fall through to the superclass.
                if (null != playlist) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    alert = null;
                    setRepeatMode(mode, alert);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    mode = Playlist.RepeatMode.OFF;
                    alert = null;
                    setRepeatMode(mode, alert);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    alert = null;
                    setRepeatMode(mode, alert);
                    return true;
                }
                break;

            // shuffling
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle choices are applied and then still passed on to the superclass.
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // skip
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            // expand the playlist
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // stop player
            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            default:
                break;
        }
        // Invoke the superclass to handle anything not consumed above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the list position survives leaving and returning.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, Shoutcast, description) is shown only when its text
        // is non-empty; otherwise it is hidden together with its heading and divider.
        if (id == 2) {
            if (showingTrackInfo) {
                if (null != trackInfoView) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        // A null or empty title shows track_has_no_title instead.
                        textView.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // if scrollview is available, scroll it to where we saved it
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; trackInfoScrollY is 0 for a fresh lookup and the
                                // saved value after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // use local variable for pending info
            final AudioItem pending = pendingItem;
            // get track info for item (if provided)
            if (null != pending) {
                // if item is live audio, try to get ShoutCast metadata from it
                if (pending.type.isLiveStream()) {
                    // Live items get Shoutcast metadata, unless the URI is the last one for which
                    // no data came back; that one is shown at once without metadata.
                    if (isNewHtml(pending.uri)) {
                        pendingItem = pending;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onMetadata(ShoutcastMetadata metadata) {
                                showTrackInfo(pending, metadata);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{pending.uri});
                        return;
                    }
                    showTrackInfo(pending, ShoutcastMetadata.empty());
                    return;
                }
                // Items that are not live are read for tags, from the assets or by URI; the
                // listener returns to the UI thread through handler.
                pendingItem = pending;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        infoTask = null;
                        pendingItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty tag title, or no tags at all, falls back to the playlist title.
                                    trackInfoTitle = (null != trackInfo && trackInfo.title.length() > 0) ? trackInfo.title : pending.title;
                                    trackInfoAlbum = null != trackInfo ? trackInfo.album : "";
                                    trackInfoArtist = null != trackInfo ? trackInfo.artist : "";
                                    trackInfoYear = null != trackInfo ? trackInfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pending.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // if this is an asset file, read it from the assets
                if (pending.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fullPath = pending.uri;
                        String folder = (playlist != null) ? playlist.folder : "Audio603321/playlist_4";
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "music" and URI "a.mp3" give "music/a.mp3". playlist must be non-null
                        // here.
                        if (null != folder && !("".equals(folder))) {
                            fullPath = folder + "/" + fullPath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the progress dialog is removed and no info
                        // dialog follows.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{pending.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is simply
            // removed.
            if (null != handler) {
                // nothing to look up
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {
        MenuItem item;
        MenuItem subItem;

        item = aMenu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu menu = item.getSubMenu();
            if (null != menu) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Checks the submenu entry matching the current mode, which getShuffleMode reads
                // from the saved preference.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subItem = menu.findItem(id);
                if (null != subItem) {
                    subItem.setChecked(true);
                }
            }
        }

        item = aMenu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu menu = item.getSubMenu();
            if (null != menu) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is also the entry checked for any mode not listed below.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }
                subItem = menu.findItem(id);
                if (null != subItem) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(aMenu);
    }

    /**
     * Process the permission request. The request code is the ringtone type that was requested.
     * @param requestCode a permission request code.
     * @param permissions an array of permission strings. Matches with grantResults.
     * @param grantResults an array of permission request results. Matches with permissions.
     */
    @Override
    public void onRequestPermissionsResult ( int requestCode,
                                             String[] permissions,
                                             int[] grantResults ) {
        // check operation
        switch (requestCode) {
            // Codes 1 to 3 come from setRingtoneWithPermission. An empty grantResults means the
            // request was cancelled, and nothing is set.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // the passed-in request code applies to some other permission. Send it up to the superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset permission request pending values
        pendingRingtoneType = -1;
        // The pending values are cleared for every code, including codes passed on to the
        // superclass.
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
        // a SAVED one reloads the file if it is under 24 hours (86400000 ms) old.
        if (playlistExpandable) {
            AdManager.resume();
            // get the current playlist status
            PlaylistStatus status = Audio603321_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist if it is less than 24 hours old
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

        // set retaining flag
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save reference to current item if pending
        if (null != pendingItem) {
            // Present only while a lookup is running; onCreate treats it as a lookup to restore.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // save show info request flag
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save scroll position in the track info display
        if (showingTrackInfo) {
            // The scroll position is read from the live view only while the info dialog is
            // showing; otherwise no TrackInfoScrollY is written.
            if (null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // save the current status string, if any
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service if not bound or binding yet
        if (!serviceBound && !serviceStarting) {
            // Together with serviceBound this makes repeated onStart calls bind only once; onStop
            // resets both after unbinding.
            serviceStarting = true;

            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel with the binding intent.
            Intent startIntent = new Intent("com.dordalio.heniolala.audio.action.START", null, this, AudioService.class);
            // specify player type
            startIntent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
            // start binding
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // bind to the cache service if not bound yet
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // if receiver is not registered yet, register it
        if (audioReceiver == null) {
            // Each receiver is registered only while its field is null, so a second onStart does
            // not register it twice; onStop unregisters and clears them.
            IntentFilter filter = new IntentFilter("com.dordalio.heniolala.broadcast.STATE_CHANGED");
            filter.addAction("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dordalio.heniolala.broadcast.POSITION_CHANGED");
            filter.addAction("com.dordalio.heniolala.broadcast.TRACK_CHANGED");
            filter.addAction("com.dordalio.heniolala.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // if ringtone receiver is not registered yet, register it
        if (ringtoneReceiver == null) {
            IntentFilter filterTS = new IntentFilter("com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET");
            filterTS.addAction("com.dordalio.heniolala.SetRingtoneService.ERROR");
            filterTS.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filterTS);
            }
        }

        // if playlist manager receiver is not registered yet, register it
        if (playlistReceiver == null) {
            IntentFilter filterPM = new IntentFilter("com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPM.addAction("com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPM.addAction("com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPM.addAction("com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPM.addAction("com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.ERROR");
            filterPM.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filterPM);
            }
        }

        // if cache receiver is not registered yet, register it
        if (cacheReceiver == null) {
            IntentFilter filterAC = new IntentFilter("com.dordalio.heniolala.AudioCache.broadcast.STATUS_CHANGE");
            filterAC.addAction("com.dordalio.heniolala.AudioCache.broadcast.DOWNLOADED");
            filterAC.addAction("com.dordalio.heniolala.AudioCache.broadcast.DELETED");
            filterAC.addAction("com.dordalio.heniolala.AudioCache.broadcast.ERROR");
            filterAC.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filterAC);
        }

        // Broadcasts sent while stopped were missed, so the controls are rebuilt from the
        // service's current state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        /* write the current playlist to disk */
        if (playlistExpandable && !Audio603321_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves only expandable playlists, and only when the manager is not already saving or
            // expanding.
            savePlaylist();
        }

        // clean up cache task
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // release the service binding, but leave the service running
        if (serviceBound || serviceStarting) {
            // Unbinding leaves a service that was started through startService running, so
            // playback continues after the activity stops.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // unregister music receiver if it exists
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // unregister ringtone receiver if it exists
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // unregister playlist manager receiver if it exists
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // unregister cache receiver and release the cache service binding
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // View references are dropped here and looked up again when next needed.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Apply the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int aColor, int aTextColor) {
        // save band color
        if (aColor != -1) {
            toolbarColor = aColor;
            // set band color
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // An aColor of -1 leaves the band colour as it was; text and icon colours are updated
        // either way, with -1 selecting the theme's contrast colour.
        applyThemeColors(aTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updatePlaylistInServiceNeeded;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            // LOADED and EXPANDED both swap in the playlist the manager left in its static slot;
            // LOADED also saves it, and EXPANDED also hides the refresh action.
            if ("com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update playlist in service if it has none or is playing this playlist
                updatePlaylistInServiceNeeded = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));
                // The service check just above runs before playlist is replaced, because it
                // compares the service's list with the old one. The current shuffle and repeat
                // modes are read now as well and copied onto the incoming list.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // A null playlist from the manager leaves the activity and the service unchanged.
                Playlist loaded = Audio603321_PlaylistManager.getCurrentPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // make sure our playlist is saved so we can restore it later
                    savePlaylist();
                    if (updatePlaylistInServiceNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // set proper button states for the service
                    if (null != audioService && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            // expand playlist if we can
            else if ("com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist was loaded, the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update playlist in service if it has none or is playing this playlist
                updatePlaylistInServiceNeeded = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loaded = Audio603321_PlaylistManager.getCurrentPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlaylistInServiceNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager had no playlist to deliver.
                hideRefreshAction();
            } else if (!"com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has any effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent aIntent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this playlist, which also
            // covers an unbound service.
            String action = intent.getAction();
            // ignore broadcasts when we're not the source
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dordalio.heniolala.broadcast.STATE_CHANGED".equals(action)) {
                // intent contains the new state and the player type that changed
                String stateName = intent.getStringExtra("com.dordalio.heniolala.extra.STATE");
                intent.getIntExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                // get the state and run the changes
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows Pause, stops the blink and resets the seek bar and time to
                    // the start of the new track.
                    case Preparing:
                        // update title if one is available
                        if (null != audioService) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // set play button not visible, pause button visible
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // set seek bar to 0
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again.
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // set pause button not visible, play button visible
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // clear title text
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            // After a stop the title is blanked, unless it already shows no_track.
                            setTitleText("");
                        }
                        break;

                    // refreshPlaybackUi also restarts the once-a-second progress updater.
                    case Playing:
                        // start the progress updater
                        refreshPlaybackUi();

                        // set play button not visible, pause button visible
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the position and blinks the current time instead.
                    case Paused:
                        // set pause button not visible, play button visible
                        updatePlayPauseButtons(false);
                        // start blinking the current time
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dordalio.heniolala.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int pos = intent.getIntExtra("com.dordalio.heniolala.extra.SEEK_POSITION", 0);
                    // set seekBar position
                    seekBar.setProgress(pos);
                    // set current time to pos formatted as time
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dordalio.heniolala.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while stopped blanks
                // the title instead, unless it already shows no_track.
                if (null == text || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (null != audioService &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            null != statusText &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if (!"com.dordalio.heniolala.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dordalio.heniolala.broadcast.ERROR".equals(action)) {
                // if message is set
                String text = intent.getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE");
                if (null != text) {
                    // display it in the TextView
                    setTitleText(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache records for this playlist with the files on disk and with the service's
     * playback state, on a worker thread that reads activity fields. Returns whether any record
     * changed; onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio603321 activity;

        @Override
        protected Object doInBackground(Object... aNothings) {
            Playlist playlist = activity.playlist;
            boolean needsUpdate = false;
            if (null != playlist && null != activity.cacheService) {
                // these values are needed in the loop
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (null != activity.audioService) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, samePlaylist is false: every PLAYING or
                    // STREAMING record is reset to STOPPED and no item is given the service's
                    // state.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // if the item is not in the cache, we don't care about it here
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(uri);
                                // check availability
                                if (cacheInfo.available) {
                                    // An available record whose file is gone, or any available
                                    // record while caching is disabled, is marked unavailable.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheInfo.fileName))) {
                                        // there is no file for this item any more
                                        activity.cacheService.setItemAvailable(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not yet available becomes
                                    // available if its file exists; otherwise it is reset to NONE.
                                    if (cacheEnabled && activity.cachedFileExists(cacheInfo.fileName)) {
                                        // item is available after being downloaded
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        // the file has been removed. Reset to none
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState cachingState = cacheInfo.state;
                                // With download queueing on, queued items that are streamable and
                                // not live are started; with it off, QUEUED records are left
                                // alone. Only the current item of the playing list may stay
                                // PLAYING or STREAMING; any other becomes STOPPED.
                                if (queueDownloads && cachingState == CacheItem.CacheState.QUEUED) {
                                    // start this queued download (only for non-live audio)
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((cachingState == CacheItem.CacheState.PLAYING
                                        || cachingState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // only the current item can be playing or streaming
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // mark the current item with the service's state
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                // The current item mirrors the service: STREAMING or PLAYING while
                                // playing, PAUSED while paused; in any other service state its
                                // record is left unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                needsUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only file availability is reconciled, by the
                    // same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(uri);
                                if (cacheInfo.available) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheInfo.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheInfo.fileName)) {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (null != activity.playlist) {
                AudioCacheService service = activity.cacheService;
            }
            return needsUpdate;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object aResult) {
            Boolean needsUpdate = (Boolean) aResult;
            // Redraws only when a record changed and the task was not cancelled.
            if (!isCancelled() && needsUpdate && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
