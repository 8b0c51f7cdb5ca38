/*
 * Shows one screen's playlist of audio tracks as a list with play controls, and drives a bound
 * playback service and a bound cache service. On creation the playlist is either built straight
 * from resource arrays, or requested from a playlist-manager service that loads a saved JSON copy
 * or expands the resource list. The manager answers by local broadcast; the receiver installs the
 * result in `playlist`, hands it to the playback service and redraws the list. Playback broadcasts
 * drive the seek bar, time labels, title and play/pause buttons, and cache broadcasts start a
 * background task that reconciles each row's cache state. Receivers and service bindings are set
 * up in onStart and released in onStop, while shuffle and repeat modes persist in shared
 * preferences. The row context menu offers ringtone, notification and alarm sounds, sharing, track
 * info and cache actions, and the sound actions first pass a write-settings check and then a
 * storage-permission check.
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

public class Audio603330 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the theme key it expects.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event" each time; it takes no
     * state, so it is static.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses,
     * comma-separated with empty parts skipped, then the uri when the item is shareable. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title, the
     * uri alone is used; with neither, the result is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Starting from the empty string means an item that is null, or has neither title nor uri,
        // returns "" unchanged, and the caller then substitutes the app name.
        String desc = "";
        if(
            item != null
            &&
            item.title != null
            &&
            item.title.length() > 0
          )
        {
            desc = item.title;

            String artists = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtists = artists != null && artists.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parenthesised part is added only when at least one of artist, album or year is
            // present; the nested branches put ", " only between parts that exist, so no leading
            // or trailing separator appears.
            if(hasArtists || hasAlbum || hasYear)
            {
                desc += " (";
                if(hasArtists)
                {
                    desc += artists;
                    if(hasAlbum)
                    {
                        desc += ", " + album;
                        if(hasYear)
                        {
                            desc += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        desc += ", " + year;
                    }
                }
                else if(hasAlbum)
                {
                    desc += album;
                    if(hasYear)
                    {
                        desc += ", " + year;
                    }
                }
                else if(hasYear)
                {
                    desc += year;
                }

                desc += ")";
            }

            // Only a shareable item gets its uri appended; in this branch desc already holds the
            // non-empty title, so the space before the uri is always added.
            if(item.isShareable())
            {
                if(desc.length() > 0)
                {
                    desc += " ";
                }

                desc += item.uri;
            }
        }
        else if(item != null && item.uri != null && item.uri.length() > 0)
        {
            desc = item.uri;
        }

        // The listening_to format string wraps only non-empty text, so an empty result stays empty
        // and callers can detect it by length.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view cannot be found, because other code compares it
        // with the no_track string and it is saved in the instance state.
        statusText = text;
        // The view is looked up once and cached; onStop and playTrack set titleView to null so the
        // next call finds it again in the current layout.
        if(titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * SEQUENTIAL draws with colorInactive and SHUFFLE with colorNormal. SHUFFLE keeps whichever
     * drawable is already set.
     */
    private void setShuffleIconFor(Playlist.ShuffleMode mode)
    {
        // The indicator is looked up on each call, so this also works before the cached button
        // fields are filled in.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null)
        {
            int colorFilter;
            switch(mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = colorInactive;
                    break;
                case SHUFFLE:
                    colorFilter = colorNormal;
                    break;
                // Any mode other than the two above is drawn like SEQUENTIAL and returns early,
                // because the filter is already applied here.
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the activity's playlist and the service's playlist are updated, because the two can be
     * separate instances after a load or an expand.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local list at once; switching back to SEQUENTIAL
            // only changes the mode field here.
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when hasSameOrder says it differs from the
                // freshly shuffled local one, so a list that already matches is not given a
                // second, different shuffle.
                boolean shuffle = true;
                if(playlist != null)
                {
                    if(servicePlaylist.hasSameOrder(playlist)) shuffle = false;
                }
                if(shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon reflects the requested mode even when neither playlist exists yet.
        setShuffleIconFor(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                // Stored as the enum constant name under PLAYLIST_MODE; loadShuffleMode reads it
                // back with valueOf, so the value must stay a valid constant name.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Menu paths pass null and so change the mode silently; the indicator button passes a
        // message, which is shown as a toast.
        if(announcement != null && announcement.length() > 0)
        {
            showToast(announcement);
        }
    }

    /**
     * Called after a mode change and when the service connects or a playlist arrives, so the icon
     * follows the stored mode rather than any one playlist instance.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            int colorFilter;
            switch(mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = colorInactive;
                    break;
                case ONE_TRACK:
                    // ONE_TRACK is the only mode that uses the repeat-one drawable; OFF and
                    // ALL_TRACKS share the plain repeat icon and differ by colour.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = colorNormal;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = colorNormal;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setter instead of
     * having a field of its playlist set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                // Persisted under REPEAT_MODE as the constant name, read back by loadRepeatMode
                // with valueOf.
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if(announcement != null && announcement.length() > 0)
        {
            showToast(announcement);
        }
    }

    /**
     * A single Toast is created once and reused, so rapid taps replace its text instead of
     * queueing several toasts one after another.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void expandPlaylist()
    {
        // The action string tells the playlist manager to expand; the manager later replies with a
        // PLAYLIST_EXPANDED broadcast or an ERROR broadcast, and both stop the refresh animation.
        Intent intent = new Intent("com.dordalio.heniolala.Audio603330.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603330_PlaylistManager.class);
        // The builder holds only settings and no tracks: folder, expand policy, the current modes
        // and this class's name as the playlist id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio603330/playlist_5";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The template is placed in the manager's static current-playlist slot before the service
        // is started with the intent.
        Audio603330_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource array ids for files, titles, descriptions and types go to the manager as
        // extras, together with the JSON file name used by load and save.
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603330_track_files);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603330_track_titles);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603330_track_descriptions);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603330_track_types);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603330_playlist.json");
        // Asks the manager to save the expanded result to the same file, so the expand branch of
        // the receiver does not call savePlaylist itself.
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Runs after startService; if the options menu does not exist yet, the animation is only
        // marked pending.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dordalio.heniolala.Audio603330.PlaylistManager.action.SAVE", null, this, Audio603330_PlaylistManager.class);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603330_playlist.json");
        // The list to write goes through the same static slot, set before the SAVE request is
        // started.
        Audio603330_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds; onCreate passes 0 or 86400000 (one day) and onRestart passes one
     * day. The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dordalio.heniolala.Audio603330.PlaylistManager.action.LOAD", null, this, Audio603330_PlaylistManager.class);
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603330_playlist.json");
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void startRefreshAnimation()
    {
        // If the refresh menu item does not exist yet, progressPending records the request so
        // onCreateOptionsMenu can start the animation once the item is created.
        boolean pending = true;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing progressPending keeps a later onCreateOptionsMenu from restarting an animation
        // that has already finished.
        progressPending = false;
    }

    private void refreshList()
    {
        // Nothing can be shown before onCreate has found the RecyclerView.
        if(recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as click and menu listener; later
        // calls only point the existing adapter at the current playlist instance.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603330));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after the data is set, so the saved index refers to the
        // rows now showing.
        restoreScrollPosition();
        if(playlist != null && audioService != null)
        {
            // autoPlayTrack, taken from the launch intent, is honoured only if the service is
            // stopped, or is paused on a different playlist; e.g. if it is paused on this same
            // list, switchTracks is false and the paused track is kept. The value is cleared
            // either way, so it is used at most once.
            if(autoPlayTrack >= 0)
            {
                boolean switchTracks = !playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && switchTracks))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(autoPlayPending)
            {
                boolean switchTracks = !playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && switchTracks))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no autoplay request there is nothing to clear, so the method returns before
                // the flag reset below.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is found again on each call, because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // Controls are enabled only while the service is bound and playing this screen's own
            // playlist; otherwise the else branch resets everything to the no-track state.
            boolean enable = audioService != null && isPlayingPlaylist();
            if(enable)
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same units that getPosition and seekTo use.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is refreshed from the service only when no title view is cached,
                    // no status has been set, or the status is the no-track text; other text
                    // already shown is left in place.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time = "0:00";
                    int position = audioService.getPosition();
                    // A position of -1 means none is known, and the seek bar and label then show
                    // zero.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    time = "0:00";
                    max = audioService.getDuration();
                    if(max != -1)
                    {
                        time = TimeFormatter.format(max);
                    }
                    setTotalTime(time);

                    // The once-per-second progressUpdater loop is started only while playing; it
                    // reposts itself until playback stops.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh, so only one listener is ever attached.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean isByUser)
                            {
                                // Only drags by the user seek; setProgress calls made by this
                                // class also reach onProgressChanged, with isByUser false, and are
                                // ignored here, so they never cause a seek.
                                if(isByUser)
                                {
                                    if(audioService != null)
                                    {
                                        // The seek is sent only when the service is still on this
                                        // playlist, but the time label follows the drag in either
                                        // case.
                                        if(isPlayingPlaylist())
                                        {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // This reset applies when the service is missing or playing another playlist:
                // progress, times and buttons go back to zero, and the title shows the no-track
                // text.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redrawing the rows clears any playing marker drawn for this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // This is the guard used throughout: service events and controls act only when the
        // service's playlist is the same list as this screen's, by isSameAs.
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // The requested state is ANDed with isPlayingPlaylist, so while the service plays another
        // screen's list this screen shows the play button.
        isPlaying = isPlaying && isPlayingPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            // Play and pause occupy the same place: exactly one of them is visible, chosen by the
            // combined flag.
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing; the loop ends once playback
     * stops, or once seekBar becomes null, which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable()
            {
                public void run()
                {
                    if(audioService != null)
                    {
                        if(seekBar != null)
                        {
                            int progress = audioService.getPosition();
                            // -1 means no position is known, so the label shows "0:00" instead of
                            // a formatted time.
                            if(progress != -1)
                            {
                                seekBar.setProgress(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                            else
                            {
                                seekBar.setProgress(progress);
                                setCurrentTime("0:00");
                            }

                            if(audioService.isPlaying())
                            {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    private void setTotalTime(String time)
    {
        // The label is looked up once and cached; the same lazy pattern is used for the
        // current-time label, which the blink timer also toggles.
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file, while scroll position and
        // track state go to the activity's own getPreferences file.
        return getSharedPreferences("com.dordalio.heniolala.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // loadShuffleMode returns null only when getSharedPreferences gives null; with an empty
        // file it returns SEQUENTIAL, so the playlist-then-service fallback is used only in that
        // null case.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not one of the
            // constant names written by setShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode: the stored value first, with OFF as its default when
        // nothing has been stored.
        Playlist.RepeatMode repeat = loadRepeatMode();
        if(repeat == null)
        {
            repeat = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeat;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(name);
        }
        return repeat;
    }

    private void restoreScrollPosition()
    {
        // The index read here is the one saveScrollPosition wrote; 0 scrolls to the top when
        // nothing has been saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null)
        {
            int firstPosition = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    private void saveScrollPosition()
    {
        if(layoutManager == null)
        {
            return;
        }
        // Only the first fully visible row counts; when none is fully visible the result is
        // NO_POSITION, which is stored as 0.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(firstPosition == RecyclerView.NO_POSITION)
        {
            firstPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", firstPosition);
                if(playlist != null)
                {
                    // Alongside the scroll index, the playlist's playback state name and current
                    // track index are written to the same file in the same commit.
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
            {
                @Override
                public void run()
                {
                    if(currentTimeView != null)
                    {
                        // The visibility is set from blinkVisible before the flag is flipped, so
                        // each tick of the timer alternates the label between shown and hidden.
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private void stopBlinking()
    {
        if(blinkController != null)
        {
            // The timer is stopped only when the label is known, and the label is then forced
            // visible so a stop never leaves it hidden in mid-blink.
            if(currentTimeView != null)
            {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is currently on
    private void syncPlaylist(Playlist proposed)
    {
        if(audioService == null || proposed == null)
        {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            // prepareComparison is called before matches, which relies on it.
            Playlist.prepareComparison();
            // matches compares the service's list with the field `playlist`; callers in this class
            // assign the new list to that field first, so here it is the same list as `proposed`.
            if(!servicePlaylist.matches(playlist))
            {
                // A service playlist with a different identity is left alone: nothing is handed
                // over and its start index is not reset.
                if(!servicePlaylist.isSameAs(proposed))
                {
                    return;
                }

                // The service's current index is trusted only if it points at the item actually
                // playing; otherwise the playing item is looked up in the new list, by item first
                // and then by uri. E.g. the service is playing X and X sits at index 5 in the new
                // list, so the new list's index becomes 5.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if(currentTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if(playingItem != null)
                    {
                        currentTrack = proposed.indexOf(playingItem);
                        if(currentTrack == -1)
                        {
                            currentTrack = proposed.indexOfUri(playingItem.uri);
                        }
                    }
                    else
                    {
                        currentTrack = -1;
                    }
                }
                // An index of -1 or out of range is ignored, and the new list keeps its own
                // current index.
                if(proposed.isValidIndex(currentTrack))
                {
                    proposed.setCurrentIndex(currentTrack);
                }
            }
            // The playback state is copied whenever the service had a playlist, including when the
            // two lists matched and no index work was done.
            proposed.playbackState = audioService.getState();
        }
        // The new list reaches the service even when the service had no playlist at all.
        audioService.setPlaylist(proposed);
        audioService.startIndex = 0;
    }

    /**
     * Created and registered in onStart, then unregistered and set to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the playlist manager's broadcasts: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // syncTracks is decided against the old `playlist`, before it is replaced: it is
                // true when the service has no list or is on this screen's list.
                boolean syncTracks = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                    {
                        syncTracks = true;
                    }
                }

                // The modes come from preferences, not from the loaded file, and are applied to
                // the loaded list so the user's last choice wins.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The loaded list is taken from the manager's static slot, the same one
                // savePlaylist and expandPlaylist write to.
                Playlist loaded = Audio603330_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    setShuffleIconFor(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back to the JSON
                    // file right after loading.
                    savePlaylist();
                    if(syncTracks)
                    {
                        // The new instance is handed to the service again here when the service
                        // was empty or on this playlist, and its start index is reset.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this list, blinking resumes, because
                    // refreshPlaybackUi does not start it.
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved copy to load, the list is built again by expanding the resource
                // arrays.
                expandPlaylist();
            }
            else if("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the loaded branch, except that it neither saves (the expand request
                // asked the manager to save) nor calls refreshPlaybackUi.
                boolean syncTracks = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                    {
                        syncTracks = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio603330_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    setShuffleIconFor(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(syncTracks)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no list came back from the manager.
                stopRefreshAnimation();
            }
            else if("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds the name of a PlaylistStatus constant; valueOf throws if it is
                // not one. Only ERROR_EXPANDING gets an action, which ends the refresh animation.
                String status = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the ringtone service's success and error broadcasts; this class takes no action on
     * either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.dordalio.heniolala.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Turns playback-service broadcasts into screen updates, but only while the service is on this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast, position and error included, is ignored while the service plays
            // another list.
            if(!isPlayingPlaylist())
            {
                return;
            }

            if("com.dordalio.heniolala.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dordalio.heniolala.extra.STATE");
                intent.getIntExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is being prepared: the title is taken from the service, pause is
                    // shown, blinking stops and progress restarts at zero.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up again if needed, since onStop may have set the
                        // field to null.
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track text, which is
                        // left as it is.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // A full refresh reads the duration and position again and restarts the
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button, and the blinking current-time label marks
                        // the pause.
                        updatePlayButtons(false);
                        if(blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so each one shows the right play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.dordalio.heniolala.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The service sends the new position as an extra; the seek bar and label both
                    // take it directly.
                    int seekPosition = intent.getIntExtra("com.dordalio.heniolala.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.dordalio.heniolala.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. When the service is stopped and the
                // title shows anything other than the no-track text, the new text is replaced by
                // "", e.g. a stopped service's text arrives as "" while an already no-track title
                // stays as it is.
                if(title != null && title.length() > 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            }
            else if("com.dordalio.heniolala.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE");
                // The service's error message is shown in the title slot and stays there until
                // other text replaces it.
                if(message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Registered for the cache service's loaded, downloaded, deleted, cancelled and error
     * broadcasts; each one runs a fresh CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each change of the cache brings the playlist's cache records in line again.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheTask.activity = Audio603330.this;
            cacheTask.execute();
        }
    }

    /**
     * Set by cacheConnection and checked in onStart and onStop to bind and unbind the cache
     * service just once.
     */
    private boolean cacheBound;
    /**
     * Null until the connection delivers it; onDestroy sets it back to null.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            // The binder carries the service in serviceRef, and get() may return null, which is
            // why the code below checks audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshing first shows the service's current state even before the playlists are
            // reconciled below.
            refreshPlaybackUi();
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkController != null)
                {
                    blinkController.start();
                }
            }

            Playlist servicePlaylist;
            if(playlist != null && audioService != null)
            {
                servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's list, with autoplay off so binding alone
                // starts nothing.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same list, this screen adopts the
                    // service's instance, so both share one current index and state, and the
                    // adapter is pointed at it.
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The autoplay request is consumed here if the service connects after the list was
                // ready; refreshList handles the reverse order.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn from the stored modes once the service, one of their fallback
            // sources, is known.
            setShuffleIconFor(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Android calls this when the connection is lost, not on unbindService, so onStop
            // resets the flags itself.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at the shared cache file, then told to merge this
            // screen's own cache file through mergeAndDeleteCache.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio603330_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Loss of the connection also clears cacheBinding.
            cacheBinding = null;
        }
    };

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the receiver before execute; the task reads the activity's playlist and services
         * through it.
         */
        Audio603330 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // The result is boxed into a Boolean, and onPostExecute redraws the list only when it
            // is true.
            boolean changed = false;

            Playlist audioList = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if(audioList == null || activity.audioCacheService == null)
            {
                return changed;
            }

            // Both settings are read once per run. When caching is disabled no file counts as
            // found, so entries marked available get marked unavailable.
            boolean allowCaching = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With no playback service only the file checks run; the playing-state updates need
            // the service.
            if(activity.audioService == null)
            {
                int trackCount = activity.playlist.size();
                for(int i = 0; i < trackCount; i++)
                {
                    // Cancellation is checked before each track, so onStop's cancel(true) ends a
                    // long list early.
                    if(isCancelled())
                    {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if(item != null)
                    {
                        String fromUri = item.uri;
                        if(activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheInfo = activity.audioCacheService.getCacheItem(fromUri);

                            // An entry marked available stays so only while its file exists in the
                            // cache directory; e.g. a missing file name or a deleted file turns it
                            // unavailable.
                            if(cacheInfo.available)
                            {
                                boolean fileFound = false;

                                if(allowCaching)
                                {
                                    String fileName = cacheInfo.fileName;
                                    if(fileName != null && fileName.length() > 0)
                                    {
                                        if(activity.audioCacheService != null)
                                        {
                                            File cachedFile = new File(activity.audioCacheService.getCacheDirectory(), fileName);
                                            fileFound = cachedFile.exists();
                                        }
                                    }
                                }

                                if(!fileFound)
                                {
                                    activity.audioCacheService.setItemAvailable(fromUri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // An entry recorded as DOWNLOADED but not available is marked
                                // available again if its file exists, and otherwise reset to NONE;
                                // either way the list changes.
                                if(cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileFound = false;

                                    if(allowCaching)
                                    {
                                        String fileName = cacheInfo.fileName;
                                        if(fileName != null && fileName.length() > 0)
                                        {
                                            if(activity.audioCacheService != null)
                                            {
                                                File cachedFile = new File(activity.audioCacheService.getCacheDirectory(), fileName);
                                                fileFound = cachedFile.exists();
                                            }
                                        }
                                    }

                                    if(fileFound)
                                    {
                                        activity.audioCacheService.setItemAvailable(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Playing-state updates below apply only when the service is on this same list.
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is on another list, samePlaylist is false. The checks below then
                // never treat any row as playing, whatever item stands in here.
                AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = activity.playlist.size();
                for(int i = 0; i < trackCount; i++)
                {
                    if(isCancelled())
                    {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if(item != null)
                    {
                        String fromUri = item.uri;
                        // Computed before the cache lookup so the state updates at the end also
                        // reach tracks that have no cache entry yet.
                        boolean isCurrentItem = item.isSameAs(playingItem);
                        if(activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheInfo = activity.audioCacheService.getCacheItem(fromUri);

                            if(cacheInfo.available)
                            {
                                boolean fileFound = false;

                                if(allowCaching)
                                {
                                    String fileName = cacheInfo.fileName;
                                    if(fileName != null && fileName.length() > 0)
                                    {
                                        if(activity.audioCacheService != null)
                                        {
                                            File cachedFile = new File(activity.audioCacheService.getCacheDirectory(), fileName);
                                            fileFound = cachedFile.exists();
                                        }
                                    }
                                }

                                if(!fileFound)
                                {
                                    activity.audioCacheService.setItemAvailable(fromUri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if(cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileFound = false;

                                    if(allowCaching)
                                    {
                                        String fileName = cacheInfo.fileName;
                                        if(fileName != null && fileName.length() > 0)
                                        {
                                            if(activity.audioCacheService != null)
                                            {
                                                File cachedFile = new File(activity.audioCacheService.getCacheDirectory(), fileName);
                                                fileFound = cachedFile.exists();
                                            }
                                        }
                                    }

                                    if(fileFound)
                                    {
                                        activity.audioCacheService.setItemAvailable(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheInfo.state;
                            // With auto-download on, a QUEUED entry starts downloading if the item
                            // is cacheable and not a live stream.
                            if(autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if(!samePlaylist || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's state follows the service: playing a stream gives
                        // STREAMING, other playback gives PLAYING, and a pause gives PAUSED.
                        if(samePlaylist && isCurrentItem)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the UI thread, so the adapter can be told to redraw here.
            Boolean changed = (Boolean)result;
            // A cancelled task changes nothing on screen, even if some states were already updated
            // in the background.
            if(!isCancelled())
            {
                if(changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * This screen's list; it is replaced by a loaded or expanded list and can be swapped for the
     * service's own instance on connection.
     */
    private Playlist playlist;
    private AudioCacheApi cacheBinding;

    /**
     * The text last put in the title slot, compared with the no-track string and saved in the
     * instance state.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not yet resolved; onCreate fills it from AppDefaults, and sharing uses it for the
     * fallback app name.
     */
    int appLabelId = -1;
    private int swatchColor;
    /**
     * Together with permissionTrackIndex, holds the pending sound action (1 ringtone, 2
     * notification, 3 alarm) across permission dialogs and the settings screen; -1 means none is
     * pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private MenuItem refreshItem;
    /**
     * colorNormal and colorInactive start equal and are set by applyToolbarColors from the toolbar
     * theme or swatch.
     */
    private int colorNormal = -0x20000001;
    private int colorInactive = -0x20000001;
    /**
     * serviceBound is true once connected and serviceBinding once a bind has been requested;
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries; each one is also checked again when its entry is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while the track-info dialog is up; saved across recreation and cleared by its OK and
     * cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose metadata fetch came back empty; isNewHtml uses it to skip
     * fetching that stream again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Only when true does the options menu keep the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation was requested before the menu item existed; saved so a
     * recreated screen resumes it.
     */
    private boolean progressPending;
    private boolean autoPlayPending;
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread; task callbacks use it to touch
     * dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The item whose info is being fetched and the task fetching it; onDestroy and the progress
     * dialog's cancel both clear them.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, or -1; refreshList or onServiceConnected plays it once
     * and resets it.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog for the track-info dialog, then filled in by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The dialog's texts are kept in fields so onSaveInstanceState can save them and onCreate
     * restore them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screens are listed in a string array resource rather than in code.
        return getResources().getStringArray(
            R.array.activity_000_classes
        );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if(shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a start requested earlier
        // runs now that the item exists.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.refresh:
            {
                // The scroll position is saved first, because installing the expanded list calls
                // refreshList, which restores it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                String text = "";
                // The service's now-playing text is preferred whenever it has a track, even one
                // from another screen's list; the current item's uri is added if it is shareable.
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isShareable())
                    {
                        if(text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else
                {
                    // Without a service track, the text is built from this list's current item, if
                    // there is one.
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to a listening-to message naming the app.
                if(text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // these items.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu need a playlist; without one the item is passed on
                // to super.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // Scrolls to the service's current index only when the service is on this list and
                // has a track; otherwise a long toast says there is none.
                if(isPlayingPlaylist() && audioService.hasTrack())
                {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    // Stop goes to the service as a started intent carrying its own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                // The submenu item that matches the stored mode is checked each time the menu is
                // about to show.
                item = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? submenu.findItem(R.id.shuffle_mode_off) : submenu.findItem(R.id.shuffle_mode_on));
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int repeatModeButtonId;
                // Any mode other than the three handled ones checks the off item.
                switch(mode)
                {
                    case OFF:
                        repeatModeButtonId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeButtonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeButtonId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeButtonId = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(repeatModeButtonId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is loaded into the same content layout that onCreate uses.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause, so it survives leaving the screen and
        // rotation.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so a changed preference applies when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService so a second onStart before the connection
            // does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.dordalio.heniolala.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
        {
            bindService(new Intent("com.dordalio.heniolala.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created once per start; onStop unregisters them and sets them to null, so
        // the next onStart registers them again.
        if(audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.dordalio.heniolala.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dordalio.heniolala.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dordalio.heniolala.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dordalio.heniolala.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // broadcastManager is set in onCreate, which always runs before onStart.
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if(cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.dordalio.heniolala.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dordalio.heniolala.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.dordalio.heniolala.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dordalio.heniolala.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The UI is refreshed at once; the parts that need the service fill in when
        // onServiceConnected runs.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is written back on stop unless the manager is already saving.
        if(playlistExpandable)
        {
            if(Audio603330_PlaylistManager.isSaving(this) == false)
            {
                savePlaylist();
            }
        }

        if(cacheTask != null)
        {
            // The running cache task is cancelled so it does not use the services after they are
            // unbound below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a completed or a pending binding and resets both flags so onStart can bind again.
        if(serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views ends the progress loop and makes later lookups find the views
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A pending info fetch is cancelled so its callback does not reach a destroyed screen.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        // The blink timer is stopped before the activity is torn down.
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When coming back, the manager's status decides the next step: EXPANDED expands again,
        // and SAVED reloads with a one-day maximum age.
        if(playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio603330_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Keys saved here are read back under the same names in onCreate, with one exception: the
        // scroll offset is read with a default of 0.
        if(pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing and its view exists.
        if(showingTrackInfo == true && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being kept across a configuration change; onPause resets it to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int getScreenRotation()
    {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // -1 stands for no display.
        return display != null ? display.getRotation() : -1;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getTypeLabel(int type)
    {
        // Only the ringtone, notification and alarm types have labels; any other type throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor)
    {
        // -1 means no swatch colour; the controls keep their background, and applyToolbarColors
        // still runs with the foreground colour.
        if(color != -1)
        {
            swatchColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * color -1 means none was supplied; colorNormal then comes from the toolbar theme if one
     * resolves, and otherwise keeps its previous value. colorInactive starts equal to colorNormal
     * and is replaced by ThemeUtils.getInactiveColor when the theme resolves. The transport
     * buttons and labels use colorNormal; the shuffle and repeat indicators use colorInactive.
     */
    private void applyToolbarColors(int color)
    {
        if(color != -1)
        {
            colorNormal = color;
        }
        else
        {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(styleId != 0)
            {
                colorNormal = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, styleId));
            }
        }
        colorInactive = colorNormal;

        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(styleId != 0)
        {
            colorInactive = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, styleId), colorNormal);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if(icon != null)
        {
            icon.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if(icon != null)
        {
            icon.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null)
        {
            text.setTextColor(colorNormal);
        }

        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
        {
            text.setTextColor(colorNormal);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if(icon != null)
        {
            icon.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if(icon != null)
        {
            icon.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(icon != null)
        {
            icon.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if(icon != null)
        {
            icon.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if(text != null)
        {
            text.setTextColor(colorNormal);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set first, because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio603330_activity_title);

        // The stub is inflated with the music controls layout. -1 is View.NO_ID, which lets the
        // inflated root keep the id from its own layout; if inflation gives null, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // This activity handles the clicks of every transport and indicator button through
        // onClick.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appLabelId == -1)
        {
            appLabelId = AppDefaults.getAppLabelId(this);
        }

        // trackInfoPending is true if the info dialog was showing or an info fetch was in progress
        // when the screen was saved.
        boolean trackInfoPending;
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title text is shown again at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The launch intent is read only on first creation; a recreated screen has already used
        // its autoplay value.
        if(intent != null && savedInstanceState == null)
        {
            // -1 means no autoplay; refreshList or onServiceConnected consume the value, once:
            // a recreated screen has used it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, the list is either requested from the manager
        // (expandable) or built and shown at once from resources. If it is loading, this screen
        // waits for the broadcast.
        if(!Audio603330_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603330_track_types, R.array.Audio603330_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Pending track info asks for a maximum age of 0 instead of one day.
                long refreshAfterMillisecs = (showingTrackInfo || trackInfoPending) ? 0 : 86400000L;
                loadPlaylist(refreshAfterMillisecs);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio603330/playlist_5";
                Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Audio603330_track_files, R.array.Audio603330_track_titles, R.array.Audio603330_track_descriptions, R.array.Audio603330_track_types);
                filled.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();

                // A non-expandable list is complete here, so it is shown at once without the
                // manager.
                playlist = filled.build();
                refreshList();
            }
        }
        else
        {
            // With a load already under way, the flags are computed only on first creation; a
            // recreated screen takes them from the saved state.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603330_track_types, R.array.Audio603330_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the animation is restarted, or marked pending until the
            // menu exists.
            if(Audio603330_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        displayRotation = getScreenRotation();

        // -1 makes the controls use theme colours until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            // Dialog 2 shows track info; dialog 3 shows progress while it is fetched. Both ids are
            // used with showDialog and removeDialog in this class.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a recreated screen does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                    // builds it again and onPrepareDialog runs afresh.
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
            {
                // Each section (artist, album, year, stream info, description) is shown only when
                // its text is non-empty, and its heading and divider are hidden otherwise.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null)
                    {
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackArtist != null && trackArtist.length() > 0)
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null)
                        {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null)
                        {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackYear != null && trackYear.length() > 0)
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null)
                        {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackDescription != null && trackDescription.length() > 0)
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll offset is posted so it is applied after layout, when the
                            // content height is known; only this branch restores it.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the fetch for pendingItem, which the context
            // menu set before calling showDialog(3).
            case 3:
            {
                final AudioItem item = pendingItem;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        // Live streams get their metadata fetched unless this uri was the last one
                        // whose fetch came back empty.
                        if(isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener()
                            {
                                @Override
                                public void onMetadata(ShoutcastMetadata result)
                                {
                                    // The empty sentinel is compared by identity, so only the
                                    // shared empty() instance marks a failed read.
                                    ShoutcastMetadata metadata = result instanceof ShoutcastMetadata ? result : ShoutcastMetadata.empty();
                                    if(metadata == ShoutcastMetadata.empty())
                                    {
                                        // the stream page could not be read; skip it next time
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // A stream known to fail is shown at once, with empty metadata and no
                            // fetch.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo result)
                            {
                                pendingTask = null;
                                pendingItem = null;
                                if(uiHandler != null)
                                {
                                    // The result is handled through uiHandler, which posts to the
                                    // main thread, because the dialogs are changed there.
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            TrackInfo tags = result;
                                            // The tag title is used when present, and otherwise
                                            // the playlist title; artist, album and year become ""
                                            // when no tags came back.
                                            trackTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                                            trackArtist = tags != null ? tags.artist : "";
                                            trackAlbum = tags != null ? tags.album : "";
                                            trackYear = tags != null ? tags.year : "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if(item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                String localUri = item.uri;
                                // Assets are opened from folder plus "/" plus uri, e.g.
                                // "Audio603330/playlist_5/a.mp3"; an empty folder leaves the uri
                                // alone.
                                String folder = (playlist != null) ? playlist.folder : "Audio603330/playlist_5";
                                String fileName = localUri;
                                if(folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + localUri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch then clears the pending state and removes
                                // the dialog.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if(uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Tracks that are not assets are read through the file task, given
                            // their uri.
                            FileInfoTask task = new FileInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if(uiHandler != null)
                {
                    // With nothing pending, the progress dialog is removed at once.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        int id = view.getId();

        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // Play hands this screen's list to the service and starts from its current index,
                // or from 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // While the service is on this list, it steps to the previous track itself; otherwise
            // only the local current index moves and the rows are redrawn.
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The indicator toggles between the two shuffle modes and shows a toast naming the new
            // one.
            Playlist.ShuffleMode mode = getShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each.
            switch(mode)
            {
                case OFF:
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void playTrack(int position)
    {
        if(playlist != null)
        {
            // The current index is set first, so the list reflects the choice even if nothing is
            // played.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The adapter lookup confirms the position maps to an item; with no item or no service
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null)
        {
            item = adapter.getItem(position);
        }

        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next refresh look it up again and take
                // the service's title.
                titleView = null;

                // If not yet bound, the same play intent is used to bind, and the UI is refreshed
                // once the connection arrives.
                if(serviceBound == false)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if(position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Group ids encode the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and
     * 11-19 the offline cache entries of a remote file.
     * Every item id is the track position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null)
        {
            if(playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if(item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with telephony; startSetRingtone
                // checks this again.
                if(ringtoneEnabled && hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if(notificationEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if(alarmEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Cache entries are added only for cacheable items; their group ids carry the
                // actions handled in onContextItemSelected.
                if(item != null && item.isCacheable())
                {
                    addCacheMenuEntries(menu, position);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items whose id is -1 did not come from the row menu and go straight to super.
        if(itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // handled starts true and only the default case sets it false, so every known group counts
        // as handled even when its guards skip all work.
        boolean handled = true;

        int groupId = item.getGroupId();
        switch(groupId)
        {
            case 1:
            {
                if(ringtoneEnabled)
                {
                    handled = true;

                    // The sound actions check write-settings first and only then the storage
                    // permission.
                    if(canWriteSettings())
                    {
                        requestAudioPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2:
            {
                if(notificationEnabled)
                {
                    handled = true;

                    if(canWriteSettings())
                    {
                        requestAudioPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3:
            {
                if(alarmEnabled)
                {
                    handled = true;

                    if(canWriteSettings())
                    {
                        requestAudioPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4:
            {
                if(shareEnabled)
                {
                    handled = true;

                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if(text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Setting pendingItem before showDialog(3) matters: onPrepareDialog reads it to start
            // the fetch.
            case 6:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            }
            case 11:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // The play and load PendingIntents each use a request code of their own
                        // from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, playlist id, manager prefix,
                        // title and a pending load intent, for the cache service to fire once the
                        // download ends.
                        Intent playback = new Intent("com.dordalio.heniolala.audio.action.PLAY", null, this, AudioService.class);
                        playback.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", itemId);
                        playback.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
                        if(list != null)
                        {
                            playback.putExtra("com.dordalio.heniolala.extra.PLAYLIST_ID", list.id);
                        }
                        playback.putExtra("com.dordalio.heniolala.extra.PLAYLIST_MANAGER_PREFIX", Audio603330_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            playback.putExtra("com.dordalio.heniolala.extra.TITLE", title);
                        }
                        Intent load = Audio603330_PlaylistManager.createLoadIntent(this, "Audio603330_playlist.json");
                        playback.putExtra("com.dordalio.heniolala.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent pendingIntentPlay = PendingIntent.getService(this, requestCode, playback, 0);
                        if(pendingIntentPlay != null)
                        {
                            // The download is asked of the bound cache service when there is one,
                            // and otherwise sent as a started intent carrying the same uri and
                            // autoplay intent.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntentPlay);
                            }
                            else
                            {
                                Intent download = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", true);
                                download.putExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT", pendingIntentPlay);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Download only, with no autoplay; it goes through the bound service or a
                        // started intent, as in the case above.
                        if(audioCacheService == null)
                        {
                            Intent download = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);
                            startService(download);
                        }
                        else
                        {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; without one nothing happens.
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the chosen track.
            case 14:
            case 15:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause applies only when the chosen row is the current track of the service's
                // list, which must be this screen's list.
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18:
            {
                // For the current track the service first seeks to 0; in every taken path the
                // item's cache size is set to 0 and the rows are redrawn.
                if(audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                    {
                        // Deletion goes through the bound service if there is one, and otherwise
                        // through a started DELETE intent carrying the uri.
                        if(audioCacheService == null)
                        {
                            Intent delete = new Intent("com.dordalio.heniolala.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.dordalio.heniolala.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before Android M, writing system settings needs no runtime check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestWriteSettingsPermission(int permission, int trackIndex)
    {
        // The action and track are kept in fields because the settings screen is left and returned
        // to; onActivityResult reads them back.
        permissionRequestCode = permission;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent activityIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        activityIntent.setData(Uri.parse("package:com.dordalio.heniolala"));
                        // Request code 50 is the value onActivityResult checks for on return.
                        startActivityForResult(activityIntent, 50);
                        break;
                    }
                    // Declining, or any other button, clears the pending action.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void requestAudioPermission(int permission, int trackIndex)
    {
        permissionRequestCode = permission;
        permissionTrackIndex = trackIndex;

        // The sound actions need external storage write access, checked at runtime.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(result != PackageManager.PERMISSION_GRANTED)
        {
            boolean showPermissionReason = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(showPermissionReason)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The action code 1-3 is used as the request code, so
                                // onRequestPermissionsResult can map the answer back to the sound
                                // type.
                                ActivityCompat.requestPermissions(
                                        Audio603330.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode
                                );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
        }
        else
        {
            // With the permission already granted, the action runs at once and the pending state
            // is cleared.
            switch(permissionRequestCode)
            {
                case 1:
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // grantResults can be empty when the request is interrupted, hence the length
                // check before the first result is read.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending action is cleared whatever the outcome.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, the flow continues to the storage step if writing is
        // now allowed and an action is pending.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    requestAudioPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        // Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and
        // telephony for the ringtone type. Each failure shows a toast.
        if(isStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if(item == null)
                {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                    return;
                }

                if(item != null && item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if(hasTelephony() == false)
                {
                    if(ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The service gets the item, the playlist folder and the sound type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dordalio.heniolala.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewHtml(String uri)
    {
        // A null uri counts as not new, so nothing is fetched for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // The pending fields are cleared at once; the dialog changes are posted to the main
        // thread.
        pendingTask = null;
        pendingItem = null;

        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String title;
                    String shoutcastInfo = "";
                    if(metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the title becomes the item title, two line separators
                        // and then the song title.
                        title = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;

                        // The stream text holds five lines: online or offline (a non-zero status
                        // means online), current and unique listeners, peak, maximum and bitrate.
                        shoutcastInfo = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        title = item.title;
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcastInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics sees the same title as the toolbar, from the same string resource.
        return getString(R.string.Audio603330_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared static checker decides whether the parent screen can be reached, passing the
        // theme key "material".
        return parentChecker.isReachable(this, "material");
    }
}
