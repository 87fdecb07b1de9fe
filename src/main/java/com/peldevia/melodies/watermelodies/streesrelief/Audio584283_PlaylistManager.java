/*
 * Runs playlist requests one at a time on an IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a larger playlist from string-array resources, and SAVE writes a playlist to
 * a file. The static sharedPlaylist carries the playlist between requests. LOAD sets it, EXPAND
 * reads it and replaces it with the expanded result, and SAVE writes whatever it holds. Each step
 * records a PlaylistStatus in SharedPreferences, where the static isLoading, isExpanding and
 * isSaving read it, and results go out as local broadcasts. CANCEL is acted on in onStartCommand
 * on the main thread, so it can reach a loader or expander while the worker is busy with it.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that manages loading, expanding and saving a {@link Playlist}.
 * The current status is kept in shared preferences so that callers can read it.
 */
public class Audio584283_PlaylistManager extends IntentService {

    /**
     * The current Playlist shared between this service and its callers.
     */
    private static Playlist sharedPlaylist;

    /**
     * Status of the current operation. Starts at UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy; volatile lets those threads see the current object.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set by each EXPAND request so that CANCEL or onDestroy can call cancel() on an expansion
     * that is still running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true, by a CANCEL intent, so it stays set for the rest of this instance's
     * life and later LOAD and EXPAND requests take their cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every result and error broadcast goes through it, so only receivers
     * registered with LocalBroadcastManager in this app get them.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Create a PlaylistManager.
     */
    public Audio584283_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio584283_PlaylistManager");
    }

    /**
     * Create an Intent which specifies the load function in this PlaylistManager.
     *
     * @param context  The application or Activity
     * @param playlistFilename the filename of the playlist to load.
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Explicit intent for this class whose action matches the LOAD branch of onHandleIntent;
        // without the age extra that branch would apply its 86400000 ms (24 hour) default.
        final Intent intent = new Intent("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.action.LOAD",
                null, context, Audio584283_PlaylistManager.class);
        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the staleness check
        return intent;
    }

    /**
     * Returns a Playlist only when the loader finished without being cancelled or failing and the
     * file passed the age check; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader was cancelled without failing, status stays LOADING and
     * onHandleIntent reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a CANCEL arriving on the main thread can mark
        // it cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not add to the
                // computed file age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // Example with maxAgeMillis 86400000: a file stamped one hour ago gives
                    // 3600000 and is accepted, while one stamped 25 hours ago gives 90000000 and
                    // is STALE. A timestamp in the future gives a negative age and is also STALE.
                    long fileAgeMillis = nowMillis - playlistLoader.timestampMillis;
                    // A maxAgeMillis of zero or less skips the age test, so any successfully read
                    // file is used.
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist or
                        // broadcasts it, and even if that method later treats the request as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Prefix shared by the action and broadcast strings; the extra keys use a different prefix
     * without "Audio584283".
     */
    public static String getActionPrefix() {
        return "com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE request works on, without a
     * LOAD first.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Null or empty input sets ERROR_SAVING and sends an error broadcast without touching the
     * file. Otherwise it saves through a loader that wraps the playlist and reports SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field; because status is SAVING at this point, onDestroy leaves
        // this loader's state alone.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            // success
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preference is written, so broadcastError and the NOT_LOADED
     * broadcast, which read the field, carry the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Tells listeners which file was written; sent only after save() returned without throwing.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the status in shared preferences, where it can be read by callers.
     * <p>
     * The status is an instance of {@link PlaylistStatus}.
     *
     * @param key    Key into SharedPreferences. "STATUS" is used for status.
     * @param status the status whose name is stored.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // The preferences file name must match the one in readStatus, or callers would always read
        // UNKNOWN. commit() writes synchronously, so a status read right after this call sees the
        // new value.
        SharedPreferences settings = getSharedPreferences("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the status field, so every caller sets the status first; filename and playlistId are
     * added only when non-null, and receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Return if the stored status is EXPANDING.
     *
     * @param contextWrapper called from this application or Activity.
     * @return if the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, so it works from any component without a reference to the
        // service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the current sharedPlaylist.
     *
     * @return the sharedPlaylist
     */
    static Playlist getSharedPlaylist() {
        // May be null until a LOAD succeeds or setSharedPlaylist is called.
        return sharedPlaylist;
    }

    /**
     * Return if the stored status is LOADING or EXPANDING.
     *
     * @param contextWrapper called from this application or Activity.
     * @return if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // Also true during an expansion, because EXPANDING is counted as loading.
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Return if the stored status is SAVING or EXPANDING.
     *
     * @param contextWrapper called from this application or Activity.
     * @return if the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        // Also true during an expansion, so isLoading and isSaving are both true while EXPANDING
        // is stored.
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the status.
     * <p>
     * The status is an instance of {@link PlaylistStatus}.
     *
     * @param contextWrapper    Context wrap if the status is read in an Activity.
     * @return The status.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not an enum constant;
            // stored values come from name() in saveStatus, so they match as long as the constants
            // keep their names.
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left as it is, and only a pending or running
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Interrupt any playlistLoader.
            if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                    playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                // Cancels by writing the state field directly; loadPlaylist and onHandleIntent
                // then see isCancelled() on this loader.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Interrupt any playlistExpander
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // An expansion that has already finished or been cancelled is left alone.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle an intent by carrying out the indicated action.
     *
     * onHandleIntent is an abstract method of IntentService that must be overridden:
     * "protected abstract void onHandleIntent (Intent intent)"
     *
     * Parameters:
     * intent (Intent)
     * The Intent that was used to start Service, as passed to onStartCommand(Intent, int, int).
     *
     * @param intent    Intent that was used to start Service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so isLoading is true for the whole request,
                // including the failure paths.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; createLoadIntent passes 0 instead, which turns the age
                // check off.
                long maxAgeMillis = intent.getLongExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Any one of the flag, the loader or an expander left from an earlier EXPAND
                    // being cancelled turns the result into CANCELLED_LOADING. In that case
                    // sharedPlaylist is not changed even if a playlist was loaded.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // Published before the broadcast, so a receiver calling
                            // getSharedPlaylist gets this playlist.
                            sharedPlaylist = playlist;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME", playlistFileName);
                            broadcastIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                            // loadPlaylist.
                            broadcastIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME", playlistFileName);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    // Reached when the FILENAME extra is missing or empty; no file is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedPlaylist = null;
                // While EXPANDING is stored, isLoading, isSaving and isExpanding all return true.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a setSharedPlaylist call during the expansion does not change
                // which playlist is expanded.
                Playlist playlist = sharedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when absent, and getStringArray(0) throws
                    // Resources.NotFoundException, so the caller must supply all four ids.
                    int filesResId = intent.getIntExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME");
                    // The save runs only when the flag is true and the filename is not empty;
                    // savePlaylist itself rejects a null filename with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName) &&
                            intent.getBooleanExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the long-running expand call, so a
                            // CANCEL arriving meanwhile can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These four values are copied from the source playlist onto the
                                // expander before build() runs.
                                playlistExpander.metadata = playlist.metadata;
                                playlistExpander.options = playlist.options;
                                playlistExpander.settings = playlist.settings;
                                playlistExpander.extras = playlist.extras;
                                // expand returns an object whose build() gives the new playlist;
                                // expandedPlaylist stays null if resources or the expander were
                                // unavailable.
                                expandedPlaylist =
                                        playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Runs after a cancelled request too, which then also reports an error.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        // A null result here means expansion was skipped, either through the
                        // cancelled flag or missing resources.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before sharedPlaylist is
                            // replaced and before the broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist means a later SAVE request writes
                                // the expanded version.
                                sharedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs on the same worker thread after the EXPANDED broadcast,
                            // so status moves from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No shared playlist exists, so playlistId is still null and the error carries
                    // neither a filename nor an id.
                    broadcastError(null, playlistId);
                }
            } else if ("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever sharedPlaylist holds at this moment; a null playlist or filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        sharedPlaylist,
                        intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.PlaylistManager.extra.FILENAME"));
            } else if ("com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handle a cancel request at once, then pass the Intent on to the intent service.
     *
     * @param intent  the Intent to be passed to the intent service.
     * @param flags passed on to IntentService.
     * @param startId   passed on to IntentService.
     * @return the result of IntentService.onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so a CANCEL
        // takes effect while the worker is still in an earlier request.
        if (intent != null && "com.peldevia.melodies.watermelodies.streesrelief.Audio584283.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id asks the whole service to stop, regardless of other
            // requests still in the queue.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
