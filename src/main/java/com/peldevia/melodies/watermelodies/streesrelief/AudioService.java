/*
 * Runs playback as a started service. onStartCommand turns each action into play, pause, stop,
 * next or previous, and playCurrent builds a new MediaPlayer for the current track and prepares it
 * asynchronously. onPrepared starts playback, onCompletion asks the playlist for the next track,
 * and onError stops and reports. Every state change is copied into the playlist's playerState and
 * broadcast locally. A PLAY for a playlist not yet held is parked until onPlaylistLoaded delivers
 * one with that id, reaching the running service through the static instance.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset tracks from assets/, web tracks from
 * their cached copy when the audio cache has one, else from the web. Every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * playCurrent moves Stopped to Preparing and onPrepared moves Preparing to Playing. PAUSE
     * moves Playing to Paused, and a resuming PLAY moves it back. stop and errors return to
     * Stopped.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to this service; the
     * static playlist callbacks use it to find the running service.
     */
    private static AudioService instance;

    /** Tracks that failed to play since the count was last reset. */
    public int errorCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. Duration, position, seeking and resuming all need
     * a prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Used only when no playlist is set; with a playlist, the playlist's own mode is used.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    // A PLAY that waits for its playlist to be loaded
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * The index handed to play once the parked playlist arrives.
     */
    private int pendingTrackIndex = -1;

    public String getPlayAction() {
        return "com.peldevia.melodies.watermelodies.streesrelief.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.peldevia.melodies.watermelodies.streesrelief.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.peldevia.melodies.watermelodies.streesrelief.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.peldevia.melodies.watermelodies.streesrelief.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.peldevia.melodies.watermelodies.streesrelief.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist gets the player's current state at once, and setState keeps it updated after
     * that.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * Set whether a PLAY that waits for its playlist plays when the playlist comes; false drops the wait.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            // Clearing the id means no later load can match, so the parked PLAY is dropped.
            pendingPlaylistId = null;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Return if the track is played from the web, not from a file on the device.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null || state == State.Stopped) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * @return the length of the track in milliseconds, -1 when it is not known.
     */
    public int getDuration() {
        // Duration and position are read only from a prepared player; before preparation, and
        // after a release, -1 is returned.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return the playing position in milliseconds, -1 when it is not known.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // A seek is ignored until the player is prepared, and only a seek that is applied is
            // broadcast.
            broadcast(new Intent("com.peldevia.melodies.watermelodies.streesrelief.broadcast.POSITION_CHANGED")
                    .putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Told by the playlist manager when it has loaded a playlist: a PLAY that waits for it now plays.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper runs the check and the play on the main thread, where
        // onStartCommand also changes these fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // For example, a PLAY for playlist B while playlist A is held parks B. A later
                // load of A is ignored, while a load of B sets B and plays the parked index.
                if (service != null && loaded != null && service.autoPlay && loaded.id != null &&
                        loaded.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(loaded);
                    service.pendingPlaylistId = null;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Told by the playlist manager when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist resumes a parked PLAY under the same id rule.
        onPlaylistLoaded(expanded);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.peldevia.melodies.watermelodies.streesrelief.broadcast.STATE_CHANGED")
                .putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.STATE", newState.name())
                .putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYER_TYPE", 0));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there is no player, so every path that drops the player also
        // blocks duration, position and seek.
        prepared = false;
    }

    // Plays the track at the index, or resumes it when it is the paused one; -1 for the current track
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Resume case: with track 3 paused, a PLAY with index 3 or -1 continues from the paused
        // position. Any other track index falls through and starts that track from the beginning.
        if (state == State.Paused && prepared && (index == -1 || AudioItem.same(playlist.getItem(index), currentItem))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // A valid index becomes current. An invalid one keeps the current track, unless that is
        // invalid too, in which case the playlist advances once as a manual step.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        playCurrent();
    }

    private void playCurrent() {
        // The previous player is released first, so two tracks never play at once and prepared is
        // reset before the new track loads.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        broadcast(new Intent("com.peldevia.melodies.watermelodies.streesrelief.broadcast.TRACK_CHANGED"));
        // Preparing is set before the now-playing text is built, because getNowPlayingText returns
        // an empty string while the state is Stopped.
        setState(State.Preparing);
        broadcast(new Intent("com.peldevia.melodies.watermelodies.streesrelief.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist's folder: folder music with uri a.mp3
                // opens music/a.mp3, and an empty or null folder uses the uri alone.
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The file is used only for an item marked as fully cached in the audio_cache.dat
                // map. A non-cached item, an empty path, or a file that no longer exists is
                // streamed from the uri instead.
                String path = cache != null && cache.isCached(currentItem.uri) ? cache.getItemPath(currentItem.uri) : "";
                streaming = path.length() == 0 || !new File(path).exists();
                player.setDataSource(streaming ? currentItem.uri : path);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failure during setup goes straight through onError, so it is counted, stopped and
            // reported like a playback error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        streaming = false;
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides whether another track follows; when it returns false, playback
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        // The title is read before stop, because once the state is Stopped getNowPlayingText
        // returns an empty string.
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent("com.peldevia.melodies.watermelodies.streesrelief.broadcast.ERROR")
                .putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.ERROR_MESSAGE",
                        getString(R.string.error_playing_track, title)));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer service may already have replaced the instance, so only this service's own entry
        // is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYLIST_ID");
            // A PLAY for a playlist other than the one held is parked. With no id, or with the
            // same id, it plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Play once the playlist manager has loaded that playlist
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(
                        "com.peldevia.melodies.watermelodies.streesrelief.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // The load intent asks for the playlist to be loaded. If it is absent or
                        // cancelled, the PLAY stays parked until a load with that id arrives.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE acts only while Playing, so during Preparing it is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Next and previous start a track only when the playlist reports a move; otherwise the
            // current playback is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until another
        // command arrives.
        return START_NOT_STICKY;
    }
}
