package comm.mscbas.bstplyr.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBStorageUtil;

import java.util.ArrayList;

/**
 * Foreground service that plays the stored queue. EBMainActivity starts it with the ACTION_*
 * intents (no action: play the stored queue at the stored index), binds it for setDatas and the
 * MediaPlayer, and sends PlayNewAudio after it has stored a new queue or index. Every new song and
 * every play/pause is broadcast back to the activity, addressed to this package.
 */
public class EBMediaPlayerService extends Service implements MediaPlayer.OnCompletionListener {

    private static final String ACTION_PLAY = "comm.plymp3.mp3plyr.ACTION_PLAY";
    private static final String ACTION_PAUSE = "comm.plymp3.mp3plyr.ACTION_PAUSE";
    private static final String ACTION_NEXT = "comm.plymp3.mp3plyr.ACTION_NEXT";
    private static final String ACTION_PREVIOUS = "comm.plymp3.mp3plyr.ACTION_PREVIOUS";
    private static final String SONG_POSITION = "comm.plymp3.mp3plyr.SONG_POSITION1";
    private static final String CHANNEL_ID = "comm.mscbas.bstplyr.PLAYBACK";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private EBStorageUtil storage;
    private SharedPreferences sharedPreferences;
    /**
     * The queue being played: the shuffled one while shuffle is on. index points into it, and it
     * is also what storeAudioIndex keeps, as the activity's list is this same list.
     */
    private ArrayList<EBSongModel> songs;
    private int index;
    private EBSongModel current;
    /**
     * Where ACTION_PLAY without SONG_POSITION1 starts when no song is loaded, in ms; a loaded song
     * resumes where the player stands, which follows seeks made while paused.
     */
    private int songPosition = 0;
    private boolean prepared = false;
    private boolean playing = false;
    private boolean lastReached = false;

    public class LocalBinder extends Binder {
        public EBMediaPlayerService getService() {
            return EBMediaPlayerService.this;
        }
    }

    /**
     * The activity stores the new queue and index first, then sends this; the song plays from its
     * start.
     */
    private final BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadQueue();
            songPosition = 0;
            playSong(0);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new EBStorageUtil(this);
        sharedPreferences = getSharedPreferences("comm.plymp3.mp3plyr.MySharedPref1", MODE_PRIVATE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnCompletionListener(this);
        ContextCompat.registerReceiver(this, playNewAudio, new IntentFilter("comm.plymp3.mp3plyr.PlayNewAudio"), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.playback), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // SONG_POSITION1 is a float (the seek bar's progress); -1 when absent.
        float position = intent == null ? -1 : intent.getFloatExtra(SONG_POSITION, -1);
        if (songs == null || action == null)
            loadQueue();
        if (action == null) {
            playSong(position < 0 ? 0 : (int) position);
        } else if (action.equals(ACTION_PLAY)) {
            resume(position < 0 ? (prepared ? mediaPlayer.getCurrentPosition() : songPosition) : (int) position);
        } else if (action.equals(ACTION_PAUSE)) {
            if (playing) {
                mediaPlayer.pause();
                songPosition = mediaPlayer.getCurrentPosition();
            }
            setPlaying(false);
        } else if (action.equals(ACTION_NEXT)) {
            move(1);
        } else if (action.equals(ACTION_PREVIOUS)) {
            move(-1);
        }
        // Every startForegroundService must be answered with startForeground, even with no song.
        showNotification();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void loadQueue() {
        songs = sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false) ? storage.getSuffledSongs() : storage.loadAudio();
        index = storage.loadAudioIndex();
    }

    /**
     * Plays songs[index] from position (ms), stores it as the current song and tells the activity.
     */
    private void playSong(int position) {
        if (songs.isEmpty())
            return;
        if (index < 0 || index >= songs.size())
            index = 0;
        current = songs.get(index);
        lastReached = false;
        prepared = false;
        boolean started = false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(current.getData());
            mediaPlayer.prepare();
            prepared = true;
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            started = true;
        } catch (Exception e) {
            Log.e("playSong", "" + e.getMessage());
        }
        storage.storeAudioIndex(index);
        storage.storeCurrent(current);
        Intent songChange = new Intent("comm.plymp3.mp3plyr.ACTION_SONG_CHANGE1");
        songChange.setPackage(getPackageName());
        songChange.putExtra("comm.plymp3.mp3plyr.CURRENT_SONG1", current);
        songChange.putExtra("comm.plymp3.mp3plyr.CURRENT_INDEX1", index);
        sendBroadcast(songChange);
        setPlaying(started);
    }

    private void resume(int position) {
        if (!prepared || lastReached) {
            // Nothing loaded, or the queue ended: the queue starts again.
            if (lastReached)
                index = 0;
            playSong(lastReached ? 0 : position);
            return;
        }
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
        setPlaying(true);
    }

    /**
     * Steps through the queue, wrapping at both ends: with 5 songs, next from 4 is 0.
     */
    private void move(int step) {
        if (songs.isEmpty())
            return;
        index = (index + step + songs.size()) % songs.size();
        playSong(0);
    }

    /**
     * A song ended: repeat one plays it again, repeat all moves on and wraps, repeat none moves on
     * and stops after the last song.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        String repeat = sharedPreferences.getString("comm.plymp3.mp3plyr.REPEAT1", "comm.plymp3.mp3plyr.REPEAT_NONE");
        if (repeat.equals("comm.plymp3.mp3plyr.REPEAT_ONE1")) {
            playSong(0);
        } else if (repeat.equals("comm.plymp3.mp3plyr.REPEAT_ALL1") || index < songs.size() - 1) {
            move(1);
        } else {
            lastReached = true;
            setPlaying(false);
        }
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
        Intent songAction = new Intent("comm.plymp3.mp3plyr.SONG_ACTION1");
        songAction.setPackage(getPackageName());
        songAction.putExtra("comm.plymp3.mp3plyr.IS_PLAYING1", playing);
        sendBroadcast(songAction);
        showNotification();
    }

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.play)
                .setContentTitle(current == null ? getString(R.string.app_name) : current.getTitle())
                .setContentText(current == null ? null : current.getArtist())
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(R.drawable.ic_prev, getString(R.string.previous), actionIntent(ACTION_PREVIOUS))
                .addAction(playing ? R.drawable.pause : R.drawable.play, getString(R.string.play_pause), actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(R.drawable.ic_next, getString(R.string.next), actionIntent(ACTION_NEXT))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(this, EBMediaPlayerService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Replaces the queue without touching playback. The playing song keeps its place when it is
     * in the new list (so a stale idx does no harm); otherwise idx is taken.
     */
    public void setDatas(ArrayList<EBSongModel> list, int idx) {
        songs = new ArrayList<>(list);
        int i = current == null ? -1 : songs.indexOf(current);
        index = i != -1 ? i : idx;
        storage.storeAudioIndex(index);
    }

    public boolean isDataLoaded() {
        return songs != null && !songs.isEmpty();
    }

    public boolean isLastReached() {
        return lastReached;
    }

    public void setSongPosition(int songPosition) {
        this.songPosition = songPosition;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(playNewAudio);
        mediaPlayer.release();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }
}
