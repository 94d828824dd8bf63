/*
 * Plays the tracks of a Playlist that the bound screen supplies through setPlaylist, driven by
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents sent to onStartCommand. play releases any old
 * MediaPlayer, builds a new one and prepares it asynchronously; its listeners then start playback,
 * move to the next track or fail. Every state change goes through setState, which mirrors the
 * state into the playlist, broadcasts it and starts or ends the foreground notification. The
 * screen reads position, duration and modes through the getters below.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays a playlist with one MediaPlayer and reports its state to
 * the screen through local broadcasts. While a track plays or is paused it runs in the foreground
 * with one notification that opens the screen.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.bravenix.pop.sitibadriyah.audio.action.";
    private static final String BROADCAST_PREFIX = "com.bravenix.pop.sitibadriyah.broadcast.";
    private static final String EXTRA_PREFIX = "com.bravenix.pop.sitibadriyah.extra.";

    /**
     * The track played when a PLAY intent carries no usable TRACK_INDEX.
     */
    int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** A PAUSE that arrived while Preparing; the track is left Paused once prepared. */
    private boolean pauseWhenPrepared;

    /** The screen hands loaded playlists over itself once bound, so nothing is done here. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** The screen hands expanded playlists over itself once bound, so nothing is done here. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8.0, and the notification that setState
        // posts uses this channel id. Low importance means the notification makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands the bound client this service inside a LocalBinder, through which it calls
        // setPlaylist and the getters.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Example: a TRACK_INDEX of 7 in a five-track playlist is invalid and falls back to
            // startIndex. With no playlist the index is kept, and play then stops.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", startIndex);
            if ((playlist != null) && (! playlist.isValidIndex(index))) {
                index = startIndex;
            }
            // The paused player resumes only when the requested index holds the same item that was
            // paused; any other track is prepared from scratch.
            if ((state == PlaybackState.Paused) && (playlist != null)
                    && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // The playlist moves its own current index, and play reads it back.
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // After being killed, the service is not recreated by the system.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /** Starts preparing the track at index; playback begins once the player is prepared. */
    private void play(int index) {
        // Releasing first keeps at most one MediaPlayer alive and keeps the old player's listeners
        // from firing for the old track.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The index is kept in step, so PREVIOUS, NEXT and completion advance from the track
        // actually playing.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Cleared so that a PAUSE sent while the previous track was preparing does not carry over.
        pauseWhenPrepared = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (pauseWhenPrepared) {
                    setState(PlaybackState.Paused);
                } else {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // An AUTOMATIC advance lets the playlist decide whether another track follows; if
                // none does, the service stops.
                if (playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
                    play(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // The screen receives TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new
        // track's title.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getCurrentTitle()));
        try {
            if (item.isLocalAsset()) {
                String path = item.source;
                // Asset names are relative to the playlist's folder. Example: folder "audio" and
                // source "a.mp3" open "audio/a.mp3".
                if ((playlist.folderPath != null) && (playlist.folderPath.length() > 0)) {
                    path = playlist.folderPath + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so it can be closed as soon as
                // setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(item.source);
            }
            // Preparation does not block this thread; the prepared or error listener carries on
            // from here.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** Stops playback and reports the failure, after the Stopped state so the screen keeps it. */
    private void fail() {
        // The title is read before stop, which clears currentItem and with it the title.
        String title = getCurrentTitle();
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Unable to play " + title));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends the started service; it stays alive while a client is still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name()));
        // Repeated calls with the same notification id replace the notification, so its title
        // follows the current track. Preparing leaves the foreground state as it is.
        if ((newState == PlaybackState.Playing) || (newState == PlaybackState.Paused)) {
            Intent open = new Intent(this, Audio568310.class).putExtra("fromNotification", true);
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, "audio_playback")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getCurrentTitle())
                    .setContentIntent(PendingIntent.getActivity(this, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        } else if (newState == PlaybackState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        // IntentFilter matching rejects an intent whose category the filter lacks, so every
        // receiver of these broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        return (currentItem != null) ? currentItem.title : null;
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Preparing counts as active, but Paused does not.
     */
    boolean isActive() {
        return (state == PlaybackState.Preparing) || (state == PlaybackState.Playing);
    }

    boolean isStreaming() {
        return (currentItem != null) && (! currentItem.isLocalAsset());
    }

    /** -1 while nothing is playing or paused. */
    int getCurrentPosition() {
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** -1 while the duration is unknown: before the track is prepared, or for a live stream. */
    int getDuration() {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // Seeking is done only once the player is prepared. The broadcast carries the requested
        // position, not one read back from the player.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode is ignored.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
