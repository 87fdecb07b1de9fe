/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, keeping the
 * on-screen playlist and the service's copy in step. onStart binds the audio and cache services
 * and registers local broadcast receivers that turn player-state, ringtone and playlist-manager
 * broadcasts into UI updates; onStop undoes all of it. The playlist is either built from resource
 * arrays or loaded and expanded by Audio584283_PlaylistManager, which hands it back through a
 * static shared playlist and a broadcast. Shuffle and repeat modes live in shared preferences, and
 * track context menus lead to ringtone setting, sharing, cache actions and a track info dialog.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport and indicator buttons. It is also the
 * adapter's track-click and context-menu listener, which is why refreshList passes this instance
 * to AudioListAdapter.
 */
public class Audio584283
    extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Shared by all instances of the activity; isParentReachable asks it whether a parent can be
     * reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     * DialogGetTrackInfo is the progress dialog shown while track details are fetched.
     * DialogTrackInfo shows the details once the fetch reports back.
     */
    private static final int DialogTrackInfo = 2;
    private static final int DialogGetTrackInfo = 3;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the RINGTONE_SET and ERROR actions reported by
            // SetRingtoneService. Both branches take no action on the result.
            String action = intent.getAction();
            if ("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else
            if ("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the AudioService broadcasts registered in onStart and mirrors them into the seek
     * bar, the time labels, the title and the play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service can be playing another playlist. Without this guard, that playlist's
            // state and position would be drawn over this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.peldevia.melodies.watermelodies.streesrelief.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.STATE");
                intent.getIntExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a State
                // constant, and NullPointerException when the STATE extra is missing.
                AudioService.State state =
                    AudioService.State.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        // onStop nulls seekBar, so a Stopped broadcast arriving before
                        // refreshPlaybackUi runs again looks the view up once more to reset it to
                        // zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked only when something other than the no-track
                        // placeholder is shown, so the placeholder stays visible after a stop.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitleText("");
                        }

                    } break;
                    case Preparing: {
                        // While preparing, the service's now-playing text and the pause button are
                        // shown, and the position is reset to zero.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                    } break;
                    case Playing: {
                        // refreshPlaybackUi sets the seek bar maximum and position and schedules
                        // progressUpdater, which then moves the bar every second while the service
                        // plays.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                    } break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Starts the time blink unless it is already running; the running flag
                        // keeps the tick from being posted twice. The same check-then-post appears
                        // wherever a paused state is detected.
                        if (blinkTask != null && ! blinkTask.running) {
                            blinkTask.handler.postDelayed(blinkTask.tick, blinkTask.intervalMillis);
                            blinkTask.running = true;
                        }

                    } break;
                    default: break;
                }
                // Every row is redrawn after any state change so the adapter can show the new
                // player state against the tracks.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            } else
            if ("com.peldevia.melodies.watermelodies.streesrelief.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null. That is the case after
                // onStop, until refreshPlaybackUi finds the view again.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else
            if ("com.peldevia.melodies.watermelodies.streesrelief.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                    intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. When the player is stopped and a
                // real title is on screen, the title is blanked instead, consistent with the
                // Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else
                if (audioService != null &&
                    audioService.getState() == AudioService.State.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }
                setTrackTitleText(text);

            } else
            if ("com.peldevia.melodies.watermelodies.streesrelief.broadcast.TRACK_CHANGED".equals(action)) {

            } else
            if ("com.peldevia.melodies.watermelodies.streesrelief.broadcast.ERROR".equals(action)) {
                String message =
                    intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the title unchanged.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Handles the replies of Audio584283_PlaylistManager to the LOAD request from onCreate, the
     * EXPAND request from expandPlaylist and the SAVE request from savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean servicePlaylistMatches = false;
            String action = intent.getAction();
            if ("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced below, because it compares
                // against the old UI playlist. It is true when the service holds no playlist or
                // one matching the old list. It is false when no service is bound, which also
                // makes the later audioService dereference safe.
                servicePlaylistMatches =
                    audioService != null ?
                    audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist) : false;

                // Saved modes win over whatever the loaded playlist carries. The saved getters
                // default to OFF and SEQUENTIAL when nothing is stored, so the playlist and
                // service fallbacks apply only if getPrefs returns null.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through a static slot rather than through
                // the intent. A null value leaves the screen on its current playlist.
                Playlist loadedPlaylist = Audio584283_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before refreshList so that the service's copy, and the index
                    // of the item it is playing, are settled before rows are bound and auto-play
                    // is considered. At this point the field and the argument are the same object.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here; the EXPANDED branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sets.
                    savePlaylist();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // Resumes the paused-time blink when the service is paused on this playlist,
                    // as the Paused case of AudioServiceReceiver does.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {

                        if (blinkTask != null && ! blinkTask.running) {
                            blinkTask.handler.postDelayed(blinkTask.tick, blinkTask.intervalMillis);
                            blinkTask.running = true;
                        }
                    }
                }

            } else
            if ("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the manager is asked to build
                // the playlist from the resource arrays instead.
                expandPlaylist();

            } else
            if ("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                servicePlaylistMatches =
                    audioService != null ?
                    audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist) : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio584283_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh spinner is hidden whether or not a playlist came back, so a null
                // shared playlist still ends the busy state.
                hideRefreshAction();

            } else
            if ("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if ("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeName =
                    intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.STATUS");
                if (statusCodeName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusCode =
                        PlaylistStatus.valueOf(statusCodeName);
                    switch (statusCode) {
                        case ERROR_EXPANDING: {
                            // Only an expansion error stops the refresh spinner; other error
                            // statuses are ignored here.
                            hideRefreshAction();

                        } break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * The receiver fields are set in onStart when the receivers are registered and nulled in
     * onStop when they are unregistered. This lets onStart skip registering a second copy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects. Callers test it for null and otherwise fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects.
     * onStart binds only while it is false.
     */
    private boolean audioCacheBound;
    /**
     * The pending request code (1 ringtone, 2 notification, 3 alarm) and track position, carried
     * across the write-settings screen and the storage permission dialog. A value of -1 in either
     * means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * The playlist shown by the list. After onServiceConnected adopts a matching service playlist,
     * this field and the service refer to the same object, so index and shuffle changes are
     * shared.
     */
    private Playlist playlist;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Reused so that repeated mode toggles replace the text of one toast instead of queuing
     * several.
     */
    private Toast toast = null;
    /**
     * Colours for the controls. applyThemeColors replaces both from the toolbar theme in onCreate,
     * and again when the toolbar swatch is ready.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true once the audio service connects. serviceStarted is set as soon as a
     * bind is requested, so onStart does not bind again before the connection arrives. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the context menu entries and the share action. Nothing in this class assigns
     * them after initialization.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * The visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is used
     * once, by onServiceConnected or refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text put into the title view, kept even when the view is missing. It is saved in
     * the instance state and compared with the no-track placeholder to decide whether a real title
     * is showing.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager ;
    private TextView trackTitleView;
    private SeekBar seekBar ;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the playlist is loaded and expanded by the playlist manager rather than built from
     * resources. It is restored from the saved state on recreation.
     */
    private boolean playlistExpandable;
    /**
     * A refresh spinner was requested before the menu item existed; onCreateOptionsMenu shows it
     * once the item is available.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; the item is removed from the menu when this
     * is false.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;

    /**
     * When true, track 0 is played as soon as both the service and the playlist are available.
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean pendingPlay;

    private CacheHelper cacheHelper;

    /**
     * The toolbar swatch colour, applied to the music controls background.
     */
    private int swatchColor;

    // Toggles the current time label while playback is paused
    private RepeatingTask blinkTask = new RepeatingTask(
        new Runnable() {
            @Override
            public void run() {
                // The view is looked up lazily by setCurrentTimeText, so ticks before that lookup
                // change nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);

                    // Flipping the flag after applying it makes consecutive ticks alternate
                    // between visible and invisible.
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    private ServiceConnection audioServiceConnection =
        new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service. If get() returns null,
                // refreshPlaybackUi and the checks below treat the service as absent.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                // The controls are drawn from the service's current state first, then the time
                // blink restarts if the service is paused on this playlist.
                refreshPlaybackUi();
                if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {

                    if (blinkTask != null && ! blinkTask.running) {
                        blinkTask.handler.postDelayed(blinkTask.tick, blinkTask.intervalMillis);
                        blinkTask.running = true;
                    }
                }

                // There are three cases. A non-empty service playlist that matches is adopted, so
                // both sides share one object. An empty or missing service playlist receives this
                // one. A different non-empty service playlist is left alone, so the service keeps
                // playing it.
                if (playlist != null &&
                    audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        // Take over the service's playlist when it is the same one
                        if (playlist.matches(p)) {
                            playlist = p;
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                // The adapter must show the adopted instance; otherwise its rows
                                // would read from the discarded copy.
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;

                        audioService.setAutoPlay(false);
                    }
                    // A launch-requested track takes precedence over a pending play of track 0.
                    // Both are cleared so the request is carried out once.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1; pendingPlay = false;

                    } else {
                        if (pendingPlay) {
                            playTrackAt(0);
                            pendingPlay = false;
                        }
                    }
                }

                // The indicators are redrawn after connecting because the mode getters can fall
                // back to the service's modes.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // Switch the cache service to the shared cache file, saving the previous one first
            AudioCacheService cache = audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                if (cache.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cache.currentFileName)) {
                        // With no current file name the switch is called with true; with no loaded
                        // map at all it is called with false.
                        if (cache.currentFileName == null || cache.currentFileName.length() <= 0) {
                            cache.switchCache("audio_cache.dat", true);

                        } else {
                            AudioCacheService.registerCacheMap(cache.currentFileName, cache.cacheMap);
                            cache.saveCache(cache.currentFileName);
                            cache.switchCache("audio_cache.dat", false);
                        }
                    }

                } else {
                    cache.switchCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one
            if ("Audio584283_cache.dat".length() > 0 &&
                !AudioCacheService.wasNotFound(cache, "Audio584283_cache.dat") &&
                !"Audio584283_cache.dat".equals(cache.currentFileName)) {

                // The merge request is skipped when the file was recorded as not found or is
                // already the current cache file. It is started from the cache service's context.
                Intent intent =
                    new Intent(cache, AudioCacheLoader.class);

                intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME",
                    "Audio584283_cache.dat");
                intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.MERGE_AND_DELETE", true);
                cache.startService(intent);
            }

            // Cache entries are reconciled now that the cache service is available. If the audio
            // service has not connected yet, the task takes its branch without player state.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio584283.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Sets the UI playlist's current index, hands the playlist to the service and starts the
     * service with a play intent carrying that index. Nothing is sent when the adapter has no item
     * at the position or the service is not connected, although the index still moves.
     * recyclerView must already exist, which onCreate ensures.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached view makes the next refreshPlaybackUi overwrite the title with
            // the service's now-playing text, even when a real title is showing.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent and the bind is
            // marked as requested, so onStart does not bind a second time.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);

            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the item it is playing. Both
     * callers pass the playlist field itself, so the field-by-field test asks whether the service
     * holds an identical list. If the lists differ and the service's list does not match
     * newPlaylist, the method returns without handing anything over, which leaves the service's
     * other playlist intact.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.shouldClear();
                Playlist current = playlist;
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    // current instanceof Playlist is false only when current is null, so a missing
                    // UI playlist counts as changed.
                    if ( ! (current instanceof Playlist) ||
                        !ObjectUtils.areEqual(servicePlaylist.updateMode, current.updateMode) ||
                        !ObjectUtils.areEqual(servicePlaylist.id, current.id) ||
                        !ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName) ||
                        !ObjectUtils.areEqual(servicePlaylist.folder, current.folder) ||
                        !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) ||
                        !ObjectUtils.areEqual(servicePlaylist.sortOrder, current.sortOrder) ||
                        !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) ||
                        !ObjectUtils.areEqual(servicePlaylist.lastModified, current.lastModified) ||
                        !ObjectUtils.areEqual(servicePlaylist.items, current.items) ||
                        !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {

                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is reused unchanged when it still
                    // points at the item the service is playing; otherwise the item is searched
                    // for in newPlaylist.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 ||
                        !AudioItem.same(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        // Find the item the service is playing in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        playingIndex = -1;
                        // The search tries item equality first, then the URI ignoring case. For
                        // example, if the service plays "Song.MP3" and the new list holds
                        // "song.mp3" at index 4 with other fields changed, the equality search
                        // fails and the URI search yields 4.
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (serviceItem.equals(newPlaylist.items.get(index))) {
                                        playingIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (playingIndex == -1) {
                                String uri = serviceItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            playingIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The player state is copied so that saveListPosition records what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen.
     * Positive starts that screen with request code 50, and onActivityResult continues with the
     * storage step. Negative or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int idx) {
                    switch (idx) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            permissionIntent.setData(Uri.parse("package:com.peldevia.melodies.watermelodies.streesrelief"));
                            startActivityForResult(permissionIntent, 50);
                            return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        } break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
            }
        );
    }

    /**
     * Stores the pending request and sets the sound at once if WRITE_EXTERNAL_STORAGE is already
     * granted. Otherwise it requests the permission, showing an explanation dialog first when the
     * platform says one is due. onRequestPermissionsResult finishes the job using the same request
     * code.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int idx) {
                            switch (idx) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio584283.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                } break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;

                                } break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 match the context menu groups for ringtone, notification
            // and alarm.
            switch (requestCode) {
                case 1: { setAsTrackType(position, RingtoneManager.TYPE_RINGTONE); } break;
                case 2: { setAsTrackType(position, RingtoneManager.TYPE_NOTIFICATION); } break;
                case 3: { setAsTrackType(position, RingtoneManager.TYPE_ALARM); } break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Before API 23 the write-settings permission was granted at install time, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for ringtones, that the device has telephony. Each
     * failure shows a toast and stops. Otherwise the item, its folder and the type go to
     * SetRingtoneService.
     */
    private void setAsTrackType(final int position, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem =
                playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                        getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setIntent = new Intent(this, SetRingtoneService.class);

                setIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.AUDIO_ITEM",
                    audioItem);
                setIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                setIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.RINGTONE_TYPE",
                    type);

                startService(setIntent);

            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A null TelephonyManager counts as telephony being present, so only a device reporting
     * PHONE_TYPE_NONE is treated as unable to ring.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return  telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Provides the label for toast messages. Any type other than the three RingtoneManager types
     * throws, and this class passes only those three.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
            } break;
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
            } break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    /**
     * Used from CacheSyncTask's worker thread. Returns false when the cache service is absent or
     * the path is null or empty; otherwise the file at the cache service's path for it must exist.
     */
    private boolean cachedFileExists(String path) {
        return  audioCacheService != null &&
                path != null && path.length() > 0 &&
                new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored before anything reaches playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action, and its item id carries the track position;
     * onContextItemSelected reads both back. The track info entry appears only for a non-null
     * item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position. A value of -1 marks an entry not created for a
        // track, which is handed to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        boolean logEvent = false;
        switch (menuGroup) {
            // The item is kept for onPrepareDialog, which starts the fetch when the progress
            // dialog is shown.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DialogGetTrackInfo);
                    }
                }
            } break;
            // Write-settings access is checked first. Only with it does the flow move on to the
            // storage permission and then to setting the sound.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            } break;
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            } break;
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            } break;
            case 4: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack builds the shared text; the app label is used if that
                            // text comes back empty.
                            String altTitle = describeTrack(audioItem);
                            if (altTitle.length() == 0) {
                                altTitle =
                                    getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, altTitle);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            } break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download to cache, then play
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        // The play intent is built in advance and handed to the cache service as
                        // the download's autoplay intent. It carries the track index, player type,
                        // playlist id, manager prefix, title and a PendingIntent that loads the
                        // saved playlist file.
                        Intent playItemIntent =
                            new Intent(
                                "com.peldevia.melodies.watermelodies.streesrelief.audio.action.PLAY", null, this, AudioService.class
                            );
                        playItemIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TRACK_INDEX", position);
                        playItemIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playItemIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        playItemIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio584283_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playItemIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio584283_PlaylistManager.createLoadIntent(this, "Audio584283_playlist.json");
                        PendingIntent loadPlaylistIntent =
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent , 0);

                        playItemIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYLIST_LOAD_INTENT",
                            loadPlaylistIntent);
                        PendingIntent playItemPendingIntent =
                            PendingIntent.getService(this, requestCode, playItemIntent, 0);

                        if (playItemPendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent carrying the same URI and autoplay
                            // intent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(
                                    audioItem.uri, false, true, playItemPendingIntent);

                            } else {
                                Intent audioCacheIntent =
                                    new Intent("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                audioCacheIntent.putExtra(
                                    "com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI", audioItem.uri);
                                audioCacheIntent.putExtra(
                                    "com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra(
                                    "com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY_INTENT", playItemPendingIntent);
                                startService(audioCacheIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Downloads to the cache only, without autoplay, using the same bound-or-intent routes
            // as above.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download to cache
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);

                        } else {
                            Intent audioCacheIntent =
                                new Intent("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            audioCacheIntent.putExtra(
                                "com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI", audioItem.uri);
                            audioCacheIntent.putExtra(
                                "com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        }
                    }
                }
            } break;
            // A transfer is cancelled only when the cache marks the URI as queued or downloading.
            // The CANCEL intent to FileDownloader carries the URI, a timestamp and the current
            // cache file name.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String fromUri = audioItem.uri;

                        if (cacheService.cacheMap != null &&
                            fromUri != null && fromUri.length() > 0) {

                            CacheItem.CacheItemStatus status =
                                cacheService.cacheMap.getStatus(fromUri);
                            if (status == CacheItem.CacheItemStatus.QUEUED ||
                                status == CacheItem.CacheItemStatus.DOWNLOADING) {

                                Intent cacheIntent =
                                    new Intent("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);

                                cacheIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI", fromUri);
                                cacheIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cacheIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFileName);

                                cacheService.startService(cacheIntent);
                            }
                        }
                    }
                }
            } break;
            // Both groups play the track at the given position.
            case 14:
            case 15: {
                playTrackAt(position);
                logEvent = true;
            } break;
            // Pause and stop act only when this position is the service's current item in a
            // matching playlist, so they cannot interrupt another list's playback.
            case 16: {
                boolean isPlayingCurrentPlaylist =
                    audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);

                if (isPlayingCurrentPlaylist) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } break;
            case 17: {
                boolean isPlayingCurrentPlaylist =
                    audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);

                if (isPlayingCurrentPlaylist) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } break;
            // When the service is playing this item in this playlist, it seeks to zero. In either
            // case the bound cache service gets the item's size reset to 0. The list is redrawn
            // only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                    boolean updated = false;
                    if (isPlayingCurrentPlaylist) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Removes the track's cached file through the bound service, or with a DELETE intent
            // when the service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Remove from cache
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);

                        } else {
                            Intent audioCacheIntent =
                                new Intent("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            audioCacheIntent.putExtra(
                                "com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI", audioItem.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }
            } break;
            default: return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventKey();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Yields "audio_event": "Audio" lowercased is "audio", and "_event" is appended.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set by audioServiceConnection and cleared in onDestroy. Most uses test it for null first,
     * directly or through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay within this app's process; the receivers are registered through
        // this manager in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584283_activity_title);

        // The music controls are inflated into the stub. Because of NO_ID, the inflated view keeps
        // the ids from its own layout, which the lookups below rely on. A null inflation hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and given this activity as its click listener; missing
        // buttons are skipped.
        if (playButton == null) {
            playButton =
                (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton =
            (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
            (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must exist before refreshList and playTrackAt run, since playTrackAt uses
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Uses the default label index for AppLabels when no theme colour was set.
        if (themeColor == COLOR_NOT_SET) {
            themeColor = AppLabels.getDefaultIndex(this);
        }

        // True when the saved state had the track info dialog showing or a fetch in progress. It
        // selects a zero maximum age for the playlist load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is restored so the screen shows it before the service reconnects.
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressRunning =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The track to play once both the service and the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlay = false;
        // When the manager is not already loading, the activity either asks it to load the saved
        // playlist file or builds the playlist from resources here. When it is loading, the result
        // arrives later through PlaylistManagerReceiver once onStart registers it.
        if (!Audio584283_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. A value of 0 is used
                // while track info is being restored.
                long maxAgeInMilliseconds =
                    showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                Intent playlistIntent =
                    new Intent("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.action.LOAD",
                        null, this, Audio584283_PlaylistManager.class);

                playlistIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME",
                    "Audio584283_playlist.json");
                playlistIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeInMilliseconds);
                startService(playlistIntent);

            } else {
                // Built synchronously from four parallel resource arrays of files, titles,
                // descriptions and types, using the saved shuffle and repeat modes.
                Playlist.Builder list = new Playlist.Builder(this);

                list.id = "Audio584283/playlist_0";
                list.source = Playlist.Builder.Source.RESOURCES;

                Resources res = getResources();
                list.setTracks(
                    res.getStringArray(R.array.Audio584283_track_files),
                    res.getStringArray(R.array.Audio584283_track_titles),
                    res.getStringArray(R.array.Audio584283_track_descriptions),
                    res.getStringArray(R.array.Audio584283_track_types) );

                list.updateMode     = Playlist.UpdateMode.AUTOMATIC;
                list.shuffleMode    = getShuffleMode();
                list.repeatMode     = getRepeatMode();
                list.ownerClassName = getClass().getName();

                playlist = list.build();

                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; on recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            // If expansion is already running, the spinner is shown, or deferred until the menu
            // exists.
            if (Audio584283_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // Refresh action state is handled in onCreateOptionsMenu
        }

        // Link the hardware volume keys and the media volume stream
        // for all applications that use the media player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)
            findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // COLOR_NOT_SET makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(COLOR_NOT_SET);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are persisted whenever the activity leaves the
        // foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
        }
    }

    /**
     * onStart and onStop form a pair. Everything bound or registered here is released there, and
     * each step is guarded so a repeated onStart does not do it twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds with the START action. serviceStarted blocks a second bind here before the
        // connection arrives, and playTrackAt sets it too when it binds.
        if ( !serviceBound && !serviceStarted ) {
            serviceStarted = true;

            Intent playIntent = new Intent("com.peldevia.melodies.watermelodies.streesrelief.audio.action.START",
                null, this, AudioService.class);
            playIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.peldevia.melodies.watermelodies.streesrelief.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);

            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are drawn from whatever is known now; the connection callback redraws them
        // once the service arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable playlist is saved unless a save is already in progress.
        if (playlistExpandable && ! Audio584283_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancels the cache task; its loops check isCancelled between items.
        CacheSyncTask cacheTask = cacheSyncTask;
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces fresh lookups on the next start; refreshPlaybackUi
        // looks the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track info fetch and drops the item it was for.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The manager reads the playlist from the static shared slot, so the slot is set before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.action.SAVE",
                null, this, Audio584283_PlaylistManager.class);

        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME",
            "Audio584283_playlist.json");

        Audio584283_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * The pause button replaces play only when playback is reported and the service is on this
     * playlist. Buttons are looked up lazily and cached, and missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        View b = (playButton != null) ?
            playButton :
            (playButton = (ImageButton) findViewById(R.id.play));

        if (b!= null) {
            b.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        b = (pauseButton != null) ?
            pauseButton :
            (pauseButton = (ImageButton) findViewById(R.id.pause));

        if (b!= null) {
            b.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Redraws the controls from the service. When no service is bound or it plays another
     * playlist, everything resets to the idle no-track state. Otherwise the maximum, title,
     * position and total time come from a prepared service, progressUpdater is scheduled while
     * playing, and a new seek listener replaces any earlier one.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
                int max = 0;
                if (audioService != null && audioService.isPrepared()) {
                    max = audioService.getDuration();

                    seekBar.setMax(max);
                    // The title is replaced when no view is cached or when the placeholder is
                    // showing, so a message already displayed survives the refresh.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    } else
                    if (statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {

                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position =
                        audioService.getPosition();

                    String s = "0:00";
                    // A position of -1 from the service leaves the bar at zero and the label at
                    // "0:00"; a duration of -1 is handled the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(s);

                    max = audioService.getDuration();
                    s = "0:00";
                    if (max != -1) {
                        s = TimeFormatter.format(max);
                    }
                    setTotalTimeText(s);

                    if (audioService.isPlaying()) {
                        // The first progress tick comes one second from now; progressUpdater
                        // reschedules itself after that.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    // Only seek the service when it is playing this playlist
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
        }
    }

    /**
     * Uses matches rather than identity, so it is true whenever the playlists match, whatever the
     * player state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return  audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops blinking and leaves the time label visible. Nothing happens until the label has been
     * looked up.
     */
    private void resetTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitleText(String text) {
        // Stored even when the view is missing, so the text survives into onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String t) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(t);
        }
    }

    /**
     * Updates the seek bar and the time once a second and reposts itself while the service reports
     * playing. The chain ends when playback stops, when the service reference is null, or when
     * seekBar is null after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position =
                    audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies the mode to the UI playlist and to the service's playlist, reshuffling each when
     * shuffle turns on. It then updates the indicator, saves the mode under PLAYLIST_MODE and
     * shows msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist(): null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the UI playlist's shuffle order when it fits the service playlist
                boolean uiAndBackendPlaylistsMatch = false;
                // For example, a UI shuffle order of 10 entries and a service playlist of 10 items
                // give the service a copy of the same order; with 12 service items the service
                // shuffles on its own. The order is copied so later changes to one list's order do
                // not reach the other.
                if (playlist != null) {
                    Playlist uiPlaylist = playlist;
                    if (uiPlaylist != null && uiPlaylist.shuffleOrder != null &&
                        (p.items == null || p.items.size() == 0 ||
                        uiPlaylist.shuffleOrder.size() == p.items.size())) {

                        p.shuffleOrder = new ArrayList<>(uiPlaylist.shuffleOrder);
                        uiAndBackendPlaylistsMatch = true;
                    }
                }
                if (!uiAndBackendPlaylistsMatch) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                // commit writes synchronously on this thread, so the mode is stored before the
                // toast appears.
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode on the service and then on the UI playlist, updates the indicator and
     * saves the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * An explicitly named preference file holding REPEAT_MODE and PLAYLIST_MODE, unlike the
     * activity-specific file from getPreferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.peldevia.melodies.watermelodies.streesrelief.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. getSavedRepeatMode defaults to OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else
            if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Follows the same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ?
            Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ?
            Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preference file, or to
     * 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefEditor = settings.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * The toast is created once with empty text and reused afterwards.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the UI playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the UI selection moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else
            if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else
            if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
                Playlist.RepeatMode repeat = getRepeatMode();
                // Cycle off, one, all
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    } return;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    } break;
                    default: break;
                }
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and recolours it with the accent. Off and any other
     * mode reset the drawable and use the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the accent colour,
     * while OFF uses the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Creates the adapter on first use, or otherwise swaps in the current playlist, then restores
     * the scroll position. With a connected service it then carries out a launch-requested track
     * or a pending play of track 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter =
                new AudioListAdapter(
                    this, this, this, playlist
                );
            recyclerView.setAdapter(adapter);
        } else {
            adapter =
                recyclerView.getAdapter();

            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null &&
            audioService != null) {

            boolean uiPlaylistAndServicePlaylistMatch = false;
            if (autoPlayTrack >= 0) {
                uiPlaylistAndServicePlaylistMatch =
                    playlist.matches(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on a different playlist, so a
                // service playing anything is not interrupted. For example, a service paused on
                // this same playlist starts nothing. autoPlayTrack is cleared either way.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !uiPlaylistAndServicePlaylistMatch)) {

                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else
            if (pendingPlay) {
                uiPlaylistAndServicePlaylistMatch =
                    playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !uiPlaylistAndServicePlaylistMatch)) {

                    playTrackAt(0);
                }
            } else {
                // Neither request is pending, so pendingPlay needs no reset.
                return;
            }
            pendingPlay = false;
        }
    }


    // Overrides
    // ============
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
            R.string.Audio584283_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTypeForAnalytics() {return
        "Audio"; }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again when the base activity signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)
            findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. The settings screen's result code
        // is not relied on: the permission is checked again, and if it is granted the saved
        // request moves on to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionAndSet, and an empty grant array
     * counts as refusal. The pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTrackType(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTrackType(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTrackType(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(
            R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareActionAllowed) {
            MenuItem shareMenuItem =
                menu.findItem(R.id.share);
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

        // Refresh action setup
        if (refreshNeeded ) {
            // A handle on the refresh item is kept so the spinner can be expanded and collapsed,
            // and a spinner requested earlier is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // retval stays false for entries not handled here and for the shuffle entries, so those
        // also reach the base class.
        boolean retval = false;
        switch (item.getItemId()) {
            case R.id.refresh : {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                retval = true;
            } break;
            case R.id.goto_current_track : {
                // Going to the current track only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
            } break;
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
            } break;
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
            } break;
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
            } break;
            case R.id.stop : {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
            } break;
            case R.id.share : {
                String altTitle = "";
                // The share text prefers the service's now-playing text, plus the URI for remote
                // items. Without a prepared service it describes the playlist's current item, and
                // it falls back to the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {

                        altTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (altTitle.length() > 0) {
                            altTitle += " ";
                        }
                        altTitle += audioItem.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    altTitle = describeTrack(playlist.getCurrentItem());
                }

                if (altTitle.length() == 0) {
                    altTitle =
                        getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT, altTitle);
                startActivity(sendIntent);
                retval = true;
            } break;
        }
        return
            retval || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu and checks the submenu entries matching the
        // effective shuffle and repeat modes, with OFF as the default for repeat.
        MenuItem shuffleMenuGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuGroup != null) {
            SubMenu sub = shuffleMenuGroup.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id =
                    mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuGroup = menu.findItem(R.id.repeat_mode);
        if (repeatMenuGroup != null) {
            SubMenu sub = repeatMenuGroup.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off; // Default to OFF
                switch (mode) {
                    case ONE_TRACK : { id = R.id.repeat_mode_single; } break;
                    case ALL_TRACKS: { id = R.id.repeat_mode_all; } break;
                    default: break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the track info state and the UI flags that onCreate reads back. The dialog's scroll
     * offset is captured only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =
                    scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown; closing the dialog clears showingTrackInfo.
            case DialogTrackInfo : {
                LayoutInflater infl = LayoutInflater.from(this);
                trackInfoView =
                    infl.inflate(R.layout.audio_track_info, null);

                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            } break;
            // The progress dialog can be cancelled. Cancelling stops the fetch and removes the
            // dialog, so the next show creates a fresh one.
            case DialogGetTrackInfo : {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask= null;
                            trackInfoItem = null;
                            removeDialog(DialogGetTrackInfo);
                        }
                    }
                });

            } break;
            default : {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    /**
     * Called on every showDialog. For DialogTrackInfo it fills the sections from the trackInfo
     * fields. For DialogGetTrackInfo it starts the fetch, whose callback replaces the progress
     * dialog with DialogTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DialogTrackInfo) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll restore is posted so that it runs after the dialog's layout, and only
                // when the description section is visible.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else
        if (id == DialogGetTrackInfo) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get server metadata unless the URI equals lastBadHtml. In that case
                // empty metadata is shown at once, without another request.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DialogGetTrackInfo);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DialogTrackInfo);
                    }
                };
                // Asset tracks are read through a file descriptor from the app's assets; any other
                // item goes to RemoteTrackInfoTask with its URI.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // For example, folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                        // or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog shows the item with empty
                        // metadata, posted through the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // There is no item to fetch, so the progress dialog is removed on a later main-thread
            // turn rather than inside this callback.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DialogGetTrackInfo);
                    }
                });
            }
        }
    }

    /**
     * Shows the heading, divider and text only when the value is non-empty, and hides all three
     * otherwise. Returns true only when the text view exists and the value is non-empty.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
            return hasValue;
        }
        return false;
    }

    /**
     * For example, title "Rain", album "Calm", artist "Waves" and no year give "Rain (Calm,
     * Waves)", while a title alone gives "Rain". Remote items get a space and their URI appended.
     * Without a title the URI alone is used. The result is then wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String altTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title,
                album  = item.album,
                artist = item.artist,
                year   = item.year;
            boolean hasAlbum  = album  != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear   = year   != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                altTitle = title + " (";
                if (hasAlbum) {
                    altTitle += album;
                    if (hasArtist) {
                        altTitle += ", " + artist;
                    }
                    if (hasYear) {
                        altTitle += ", " + year;
                    }
                } else
                if (hasArtist) {
                    altTitle += artist;
                    if (hasYear) {
                        altTitle += ", " + year;
                    }
                } else
                if (hasYear) {
                    altTitle += year;
                }
                altTitle += ")";
            } else {
                altTitle = title;
            }
            if (item.isRemote()) {
                if (altTitle.length() > 0) {
                    altTitle += " ";
                }
                altTitle += item.uri;
            }
        } else {
            if (item != null &&
                item.uri != null && item.uri.length() > 0) {

                altTitle = item.uri;
            }
        }
        altTitle =
            getString(R.string.listening_to, altTitle);

        return altTitle;
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressRunning for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * In both branches, no spinner is pending afterwards.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = false;
        }
    }

    /**
     * Publishes an empty playlist carrying this activity's id, modes and owner through the shared
     * slot. It then asks the manager to fill the playlist from the four resource arrays, save it
     * afterwards and report back with PLAYLIST_EXPANDED. The refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio584283_PlaylistManager.class);

        Playlist.Builder list = new Playlist.Builder(this);
        list.id = "Audio584283/playlist_0";
        list.updateMode     = Playlist.UpdateMode.AUTOMATIC;
        list.shuffleMode    = getShuffleMode();
        list.repeatMode     = getRepeatMode();
        list.ownerClassName = getClass().getName();
        Playlist p = list.build();
        Audio584283_PlaylistManager.setSharedPlaylist(p);

        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio584283_track_files);
        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio584283_track_titles);
        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio584283_track_descriptions);
        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio584283_track_types);
        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME",
            "Audio584283_playlist.json");
        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        showRefreshAction();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A real swatch colour becomes the controls background. The accent is applied in either case,
     * so COLOR_NOT_SET falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != COLOR_NOT_SET) {
            this.swatchColor = color;

            LinearLayout layout =
                (LinearLayout)
                findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * The accent comes from the argument or, for COLOR_NOT_SET, from the toolbar theme's primary
     * colour; if the theme cannot be resolved, the previous accent stays. The tint starts as the
     * accent and is replaced by the theme's secondary colour when available. Transport buttons and
     * texts get the accent, and the shuffle and repeat indicators get the tint.
     */
    private void applyThemeColors(int color) {
        if (color == COLOR_NOT_SET) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color =
                    ThemeUtils.getPrimaryColor(
                        ThemeUtils.getStyle(Audio584283.this, theme));

                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getStyle(this, theme), accentColor);
        }
        ImageView imageView =
            (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView =
            (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView =
            (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView =
            (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView =
            (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The index handed to AppLabels.getLabel for the fallback share text; onCreate replaces
     * COLOR_NOT_SET with AppLabels.getDefaultIndex.
     */
    int themeColor = COLOR_NOT_SET;

    /**
     * Marks "no colour given"; it is compared against themeColor, swatch colours and the
     * applyThemeColors argument.
     */
    private static final int COLOR_NOT_SET = -1;

    /**
     * Contents of the track info dialog, saved in onSaveInstanceState and restored in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched, and the task fetching them. Both are cleared when
     * results arrive or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * The URI of the last live stream whose metadata gave no server status. It is volatile so that
     * its latest value is visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null URI other than the last failed one, so a failed stream is not queried
     * again right away.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Can be reached from task callbacks, so the dialog work is posted to the main-thread handler.
     * With metadata, the title gains the stream's current title and a block of server status,
     * listener and bitrate lines. Otherwise only the item's title is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogGetTrackInfo);

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, item title "Night" and stream title "Rain" give "Night",
                        // two line separators, and then "Rain".
                        trackInfoTitle =
                            metadata.getTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + metadata.getTitle() :
                                item.title;
                        trackInfoShoutcast =
                            getString(
                                    metadata.serverStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist      = "";
                    trackInfoAlbum       = "";
                    trackInfoYear        = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogTrackInfo);

                    // A live stream that produced no status text is remembered, so isNewBadHtml
                    // skips querying it next time.
                    if (item.type.isLiveStream() && trackInfoShoutcast.length() == 0) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by its which argument; back or
     * an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);

        AlertDialog d = b.create();
        d.show();
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by the caller before execute. The task reads the activity's playlist and services
         * from its worker thread.
         */
        Audio584283 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Returns true when any cache entry changed, so onPostExecute redraws the list.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts as available because only file existence is checked.
                boolean storageAvailable =
                    Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean online = ConnectionChecker.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                        list.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is compared
                    // instead of the service's item.
                    AudioItem currentItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = list.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = list.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            // URIs are normalized and then compared ignoring case.
                            boolean isCurrentItem =
                                currentItem != null && trackItem.uri != null && currentItem.uri != null &&
                                AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(currentItem.uri));
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Entries marked cached whose file is gone are unpinned.
                                // DOWNLOADED entries not marked cached are pinned when the file
                                // exists and are otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // While online, queued entries are requested again, except for
                                // items that are not cacheable or are live streams.
                                if (online && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else
                                if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                    status == CacheItem.CacheItemStatus.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrentItem)) {

                                    // A PLAYING or STREAMING status left on a track that is not
                                    // the service's current one is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player; a stopped player leaves its status untouched.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheItemStatus playbackStatus;
                                if (activity.audioService.isPlaying()) {
                                    playbackStatus = activity.audioService.isStreaming() ?
                                        CacheItem.CacheItemStatus.STREAMING :
                                        CacheItem.CacheItemStatus.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and no playback status
                    // is changed.
                    int count = list.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackItem = list.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
