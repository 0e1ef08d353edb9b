/*
 * Plays several looping sounds at once as a bound foreground service, one MediaPlayer per sound
 * slot. Three parallel lists (players, volumes, timers) are sized to the sound catalogue and share
 * the slot index that the public methods take. playSound starts a player at volume zero, and a
 * timer raises it step by step until it reaches the sound's weight. stopSound tears a slot down
 * and, once every slot is empty, tells the listener and shuts the service down. A notification
 * with play and stop buttons is kept under one id and updated in place; the PlaybackListener must
 * be set before playing or stopping, since both paths call it directly.
 */
package com.altevan.whitenoisednt.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.altevan.whitenoisednt.MainActivity;
import com.altevan.whitenoisednt.model.Sound;
import com.altevan.whitenoises.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundSoundService extends Service {
    /**
     * Handed to clients in onBind; LocalBinder returns this service object itself to a client
     * bound in the same process.
     */
    private IBinder binder = new LocalBinder();
    private List<Timer> timers;
    /**
     * Length of the fade-in in milliseconds; playSound divides it into 100 steps, so 2000 gives a
     * 20 ms tick.
     */
    private int fadeDuration = 2000;
    /**
     * Per-slot level on a 0 to 100 scale, indexed like players; adjustVolume maps it onto
     * MediaPlayer's 0 to 1 range.
     */
    private List<Integer> volumes;
    private PlaybackListener listener;
    private List<MediaPlayer> players;
    /**
     * Decides whether the shutdown after the last slot stops also removes the notification;
     * stopAll and stopAllAndExit set it, and shutdownService stores the value it was last called
     * with.
     */
    private boolean stopServiceWhenEmpty = true;
    /**
     * Built once and reused, so the update methods can edit its contentView and post it again;
     * cleared only when shutdownService removes the notification.
     */
    private Notification notification = null;

    // 把volumeIncrement的值累加到播放器的音量上（增量为0时音量重置为0），如果为负值则设置音量为0，如果为超过100则设置成100
    private synchronized void adjustVolume(MediaPlayer player, int volumeIncrement, int index) {
        int newVolume;
        float volume;
        if (player != null) {
            // A zero increment works as a reset: the sum is stored, then overwritten with 0.
            newVolume = volumes.get(index) + volumeIncrement;
            volumes.set(index, newVolume);
            if (volumeIncrement == 0)
                volumes.set(index, volumeIncrement);
            if (volumes.get(index) < 0)
                volumes.set(index, 0);
            else if (volumes.get(index) > 100)
                volumes.set(index, 100);
            // The level follows a log curve: 0 gives 1 - ln100/ln100 = 0, 50 gives 1 - 3.91/4.61 ≈
            // 0.15, 99 gives 1, and 100 gives ln 0 = negative infinity, so the result is positive
            // infinity and is clamped to 1 below.
            volume = 1 - (float) Math.log(100 - volumes.get(index)) / (float) Math.log(100);
            if (volume < 0) {
                volume = 0;
            } else if (volume > 1) {
                volume = 1;
            }
            try {
                player.setVolume(volume, volume);
            }catch (Exception ex){

            }
        }
    }

    // 初始化播放器列表数据
    private void initPlayerLists() {
        // One null/0/null entry per sound, so get and set by slot index stay in range; stopSound
        // calls this again to reset every slot after the last one stops.
        players = new ArrayList<>();
        volumes = new ArrayList<>();
        timers = new ArrayList<>();
        for (int i = 0; i < new Sound().loadSounds(this).size(); i++) {
            players.add(null);
            volumes.add(0);
            timers.add(null);
        }
    }

    // 启动一个前台进程播放通知栏
    public void startForegroundNotification() {
        // Rebuilt only when absent, so a notification kept by shutdownService(false) keeps the
        // text and button state set by the update methods.
        if (notification == null || notification.contentView == null) {
            RemoteViews view = new RemoteViews(getPackageName(),
                    R.layout.notification_view);
            view.setTextViewText(R.id.textView2, "Never ending");
            view.setImageViewResource(R.id.img_play, R.drawable.pause_noti);
            // Before Lollipop the white pause and stop icons replace the defaults.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                view.setImageViewResource(R.id.img_play, R.drawable.pause_noti_white);
                view.setImageViewResource(R.id.img_stop, R.drawable.stop_noti_white);
            }
            Intent notificationIntent = new Intent(
                    BackgroundSoundService.this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    BackgroundSoundService.this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The buttons only send broadcasts with the actions ACTION_PLAY and ACTION_STOP; this
            // class does not receive them.
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(
                    BackgroundSoundService.this, 0, new Intent(
                            "ACTION_PLAY"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingIntentStop = PendingIntent.getBroadcast(
                    BackgroundSoundService.this, 0, new Intent(
                            "ACTION_STOP"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.img_play, pendingIntentPlay);
            view.setOnClickPendingIntent(R.id.img_stop, pendingIntentStop);
            notification = new NotificationCompat.Builder(BackgroundSoundService.this)
                    .setSmallIcon(R.mipmap.ic_launcher).setContent(view)
                    .setContentIntent(pendingIntent).build();
        }
        // Id 214 is also used by updateNotificationText, updatePlayButton and shutdownService, so
        // they all act on this one notification.
        startForeground(214, notification);
    }

    // 播放主流程：开始循环播放，并用定时器逐步提高音量
    public void playSound(final int index) {
        // Reached through playEnabledSounds, this runs on the AsyncTask worker thread, so
        // onPlayStarted is called off the main thread there.
        startForegroundNotification();
        listener.onPlayStarted();
        Log.e("BackgroundSoundService","play "+index+" volume:"+new Sound().loadSounds(this).get(index).getWeight());
        final MediaPlayer player = MediaPlayer.create(BackgroundSoundService.this, new Sound().loadSounds(this).get(index).getRawRes());
        player.setLooping(true);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // With increment 0 this resets the slot to 0 and silences the player before it starts, so
        // the fade begins from nothing.
        adjustVolume(player, 0, index);
        if (!player.isPlaying())
            player.start();
        volumes.set(index, 0);
        // A daemon timer, so it does not keep the process alive; each tick adds 1 to the slot's
        // level until it reaches the weight. Example: weight 40 with a 20 ms tick reaches its
        // level after 40 ticks, about 800 ms.
        final Timer timer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                adjustVolume(player, 1, index);

                if (volumes.get(index) >= new Sound().loadSounds(BackgroundSoundService.this).get(index).getWeight()) {
                    timer.cancel();
                    timer.purge();
                }
            }
        };
        // With fadeDuration below 100 the division gives 0, which Timer.schedule rejects as a
        // period, so the delay is raised to 1 ms.
        int delay = fadeDuration / 100;
        if (delay == 0) {
            delay = 1;
        }
        timer.schedule(timerTask, delay, delay);
        timers.set(index, timer);
        // A player already in this slot is released only after the new one has started, and the
        // slot then holds just the new player.
        if (players.get(index) != null)
            players.get(index).release();
        players.set(index, player);
    }

    // 设置接口监听播放动作
    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    // 更新通知栏的内容
    public void updateNotificationText(String text) {
        // Does nothing until startForegroundNotification has built the notification; the view is
        // changed in place and posted again under the same id.
        if (notification != null && notification.contentView != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notification.contentView.setTextViewText(R.id.textView2, text);
            nm.notify(214, notification);
        }
    }

    // 更新播放按钮
    public void updatePlayButton(boolean isPlaying) {
        if (notification != null && notification.contentView != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Playing shows the pause icon, white before Lollipop; paused shows the play icon on
            // every version.
            if (isPlaying) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    notification.contentView.setImageViewResource(
                            R.id.img_play, R.drawable.pause_noti_white);
                else
                    notification.contentView.setImageViewResource(
                            R.id.img_play, R.drawable.pause_noti);
            } else {
                notification.contentView.setImageViewResource(R.id.img_play,
                        R.drawable.play_noti);
            }
            nm.notify(214, notification);
        }
    }

    // 异步任务执行播放声音的动作
    public void playEnabledSounds() {
        // The work runs on an AsyncTask background thread, so this returns at once.
        new PlayEnabledTask().execute();
    }

	/*
     * Pauses the audio.
	 */

    public synchronized void stopSound(int index) {
        // Synchronized like adjustVolume, so the timer thread cannot run adjustVolume while this
        // slot is torn down; an empty slot is left untouched.
        MediaPlayer player = players.get(index);
        if (player != null) {
            Log.e("BackgroundSoundService", "pause " + index +
                    " volume: " + new Sound().loadSounds(this).get(index).getWeight());
            // The fade timer is cancelled first so no later tick raises the volume of a player
            // that is about to be released.
            if (timers.get(index) != null) {
                Log.e("BackgroundSoundService", "cancel ");
                timers.get(index).cancel();
                timers.get(index).purge();
            }
            adjustVolume(player, 0, index);
            // A paused player is released and cleared too, so the service can count as empty.
            if (player.isPlaying()) {
                player.pause();
            }
            player.reset();
            player.release();
            players.set(index, null);
            // The service shuts down only when no slot still holds a player; with one of three
            // sounds still playing, nothing more happens.
            boolean allSoundsStopped = true;
            for (MediaPlayer playerTmp : players) {
                if (playerTmp != null) {
                    allSoundsStopped = false;
                    break;
                }
            }
            // 如果所有的音频都结束了，清空背景播放器的数据
            if (allSoundsStopped) {
                listener.onAllStopped();
                shutdownService(stopServiceWhenEmpty);
                // Afterwards the slots start empty again for the next playSound.
                initPlayerLists();
            }
        }
    }

    // 通知栏关闭并清空通知对象
    public void shutdownService(boolean removeNotification) {
        // Stored so later shutdowns from stopSound repeat the same choice. With false the
        // foreground state ends but the notification stays shown and the object is kept; with true
        // it is cancelled and cleared, so the next startForegroundNotification builds a new one.
        stopServiceWhenEmpty = removeNotification;
        stopForeground(removeNotification);
        if (removeNotification) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(214);
        }
        stopSelf();
        if (removeNotification) {
            notification = null;
        }
    }

    /**
     * Once the last slot is freed, the notification goes with the service; if no slot holds a
     * player, stopSound does nothing and no shutdown happens.
     */
    public void stopAllAndExit() {
        stopServiceWhenEmpty = true;
        new StopAllTask().execute();
    }

    /**
     * Sets the slot straight to its sound's weight, with no fade and without changing the volumes
     * list. Example: weight 50 gives about 0.15; weight 100 gives infinity, capped to 1 by
     * Math.min.
     */
    public void updateVolume(int index) {
        MediaPlayer player = players.get(index);
        if (player != null) {
            // The same log curve as adjustVolume, so the level does not jump after the fade.
            float volume = Math.min(1, 1 - (float) Math.log(100 - new Sound().loadSounds(BackgroundSoundService.this).get(index).getWeight()) / (float) Math.log(100));
            player.setVolume(volume, volume);
        }
    }

    /**
     * Like stopAllAndExit, but the final shutdown keeps the notification on screen.
     */
    public void stopAll() {
        stopServiceWhenEmpty = false;
        new StopAllTask().execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The slots must exist before any bound client calls playSound or stopSound.
        initPlayerLists();
    }

    @Override
    public void onDestroy() {
        Log.e("BackgroundSoundService", "onDestroy");
        // Releases every player still held and removes the notification.
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i) != null) {
                players.get(i).reset();
                players.get(i).release();
            }
        }
        shutdownService(true);
    }

    @Override
    public void onLowMemory() {
        Log.e("BackgroundSoundService", "onLowMemory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("BackgroundSoundService", "onStartCommand");
        // START_NOT_STICKY: if the system kills the process, the service is not restarted on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // When the app's task is removed, every player is released and the service stops with its
        // notification removed.
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i) != null) {
                players.get(i).reset();
                players.get(i).release();
            }
        }
        shutdownService(true);
    }

    // 播放监听接口
    public interface PlaybackListener {
        public void onPlayStarted();

        /**
         * Called from stopSound when the last occupied slot is freed, just before the shutdown.
         */
        public void onAllStopped();
    }

    // 播放异步任务，遍历音频列表，开始播放选中的音频
    class PlayEnabledTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            for (int i = 0; i < new Sound().loadSounds(BackgroundSoundService.this).size(); i++) {
                if (new Sound().loadSounds(BackgroundSoundService.this).get(i).isSelected()
                        && ((players.size() > i && players.get(i) != null && !players.get(i).isPlaying()) || players.get(i) == null)) {
                    playSound(i);
                }
            }
            return null;
        }

    }

    // 停止播放异步任务，遍历播放列表，依次停止播放音频
    class StopAllTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            for (int i = 0; i < new Sound().loadSounds(BackgroundSoundService.this).size(); i++) {
                // stopSound itself triggers the shutdown when it frees the last occupied slot.
                stopSound(i);
            }
            return null;
        }

    }

    /**
     * Lets a client in the same process call the public methods directly on the service after
     * binding.
     */
    public class LocalBinder extends Binder {
        public BackgroundSoundService getService() {
            return BackgroundSoundService.this;
        }
    }




}
