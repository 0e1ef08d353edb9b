/*
 * Robolectric tests of MainActivity and the playback it drives through BackgroundSoundService: the
 * tile grid, the seek bars and mix bar, the play button, the notification buttons, the sleep
 * timer, back handling, the banner and the rate prompt. Each test begins with Host.launch, which
 * binds the real service and records every MediaPlayer in creation order, so tests find players by
 * index in Host.players. Fades run on timer threads, so tests poll with Host.idleUntil. Animations
 * and countdowns are advanced by idling the main looper for fixed spans. Results are read from
 * views, player and notification shadows, and PrefsHelper keys.
 */
package com.altevan.whitenoisednt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altevan.whitenoisednt.application.App;
import com.altevan.whitenoisednt.util.PrefsHelper;
import com.altevan.whitenoises.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reassigned by each launch; tile, playButtonColor and notificationText read it.
     */
    private MainActivity activity;

    private View tile(int position) {
        RecyclerView grid = activity.findViewById(R.id.rcv_sound);
        // A holder exists only for a laid-out position.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean fadedIn(MediaPlayer player) {
        // The threshold 0.15 sits just under the 0.1505 that a weight of 50 reaches, so passing it
        // marks the end of that fade.
        return shadowOf(player).getLeftVolume() > 0.15f;
    }

    /** The colour the round play button paints once its animation is over. */
    private int playButtonColor() {
        // 300 ms of looper time lets the button's animation finish before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.btn_play_pause).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // The first circle drawn on the canvas carries the button's fill colour.
        return drawn.getDrawnCircle(0).paint.getColor();
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notificationText() {
        // Inflates the notification posted under 214, the foreground id the service uses, to read
        // the text it shows.
        View shown = shadowOf(notifications()).getNotification(214).contentView.apply(activity, null);
        return ((TextView) shown.findViewById(R.id.textView2)).getText().toString();
    }

    @Test
    public void launchShowsTheSoundGridAndStoresThePresetFavorites() throws Exception {
        activity = Host.launch().get();

        RecyclerView grid = activity.findViewById(R.id.rcv_sound);
        // The grid holds 18 tiles, and the play control stays invisible while nothing is selected.
        assertEquals(18, grid.getAdapter().getItemCount());
        View whiteNoise = tile(0).findViewById(R.id.layout_sound);
        assertEquals(Color.parseColor("#2196F3"), ((ColorDrawable) whiteNoise.getBackground()).getColor());
        ImageView icon = tile(0).findViewById(R.id.img_sound);
        assertEquals(R.drawable.whitenoise, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rll_play).getVisibility());
        // FAVORITE_ID is 7 once the presets are stored, and the next saved favourite takes 8.
        assertEquals(7, PrefsHelper.getInt(activity, "FAVORITE_ID"));
        assertTrue(PrefsHelper.getString(activity, "FAVORITE").contains("Storm"));

        PrefsHelper.putString(activity, "CURRENT", "[]"); // an empty saved mix falls back to the defaults
        activity = Host.launch().get();
        assertEquals(18, ((RecyclerView) activity.findViewById(R.id.rcv_sound)).getAdapter().getItemCount());
    }

    @Test
    public void tappingATilePlaysItsSoundAndTappingAgainStopsIt() throws Exception {
        activity = Host.launch().get();

        tile(1).performClick();
        assertEquals(View.VISIBLE, tile(1).findViewById(R.id.seek_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rll_play).getVisibility());
        // A tile tap sets FAVORITE_POSITION to -1, the same value getInt gives for a missing key,
        // and stores rain in CURRENT at weight 50.
        assertEquals(-1, PrefsHelper.getInt(activity, "FAVORITE_POSITION"));
        assertTrue(PrefsHelper.getString(activity, "CURRENT").contains("\"selected\":true,\"weight\":50,\"key\":\"rain\""));
        // The player is created and faded in off the main thread, so the test polls until the
        // first player passes the fade threshold.
        Host.idleUntil(() -> !Host.players.isEmpty() && fadedIn(Host.players.get(0)));
        MediaPlayer rain = Host.players.get(0);
        assertTrue(rain.isPlaying());
        assertTrue(rain.isLooping());
        // faded in to weight 50 on the log curve: 1 - ln(50) / ln(100)
        assertEquals(0.1505f, shadowOf(rain).getLeftVolume(), 0.001f);
        assertTrue(App.getInstance().playing);
        // Playing puts the service in the foreground with notification 214; stopping the last
        // sound reverses this and clears it.
        assertEquals(214, shadowOf(Host.service).getLastForegroundNotificationId());

        tile(1).performClick();
        // Tapping the only selected tile again releases its player, which reaches END.
        Host.idleUntil(() -> shadowOf(rain).getState() == ShadowMediaPlayer.State.END);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rain).getState());
        assertFalse(App.getInstance().playing);
        assertTrue(shadowOf(Host.service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void theSeekBarSetsTheWeightTheMixBarAndTheVolume() throws Exception {
        activity = Host.launch().get();
        tile(0).performClick();
        tile(1).performClick();
        // White noise is player 0 and rain is player 1, in tap order.
        Host.idleUntil(() -> Host.players.size() == 2 && fadedIn(Host.players.get(1)));

        ((SeekBar) tile(1).findViewById(R.id.seek_bar)).setProgress(80);

        // setProgress needs no fade to take effect: the stored weight and the volume change within
        // the same call.
        assertTrue(PrefsHelper.getString(activity, "CURRENT").contains("\"weight\":80,\"key\":\"rain\""));
        // on the fade's log curve: 1 - ln(20) / ln(100)
        assertEquals(0.3495f, shadowOf(Host.players.get(1)).getLeftVolume(), 0.001f);
        View mixBar = activity.findViewById(R.id.progress);
        Canvas canvas = new Canvas();
        mixBar.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // The mix bar draws one line per selected sound, each spanning that sound's share of the
        // width. White noise at 50 and rain at 80 put the first line's end at 50/130 of the width
        // and the second's at the full width.
        assertEquals(2, drawn.getLinePaintHistoryCount());
        assertEquals(mixBar.getWidth() * 50f / 130, drawn.getDrawnLine(0).stopX, 0.01f);
        assertEquals(mixBar.getWidth(), drawn.getDrawnLine(1).stopX, 0.01f);
    }

    @Test
    public void thePlayButtonBindsPausesAndResumesPlayback() throws Exception {
        // A saved mix with rain at weight 100 makes launch show the play control without playing
        // anything yet.
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "CURRENT",
                "[{\"selected\":true,\"weight\":100,\"key\":\"rain\",\"color\":\"#0D47A1\",\"iconKey\":\"rain\"}]");
        activity = Host.launch().get();
        int paused = playButtonColor();
        View play = activity.findViewById(R.id.rll_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        View button = activity.findViewById(R.id.btn_play_pause);
        // 64 dp times the screen density, rounded, gives the button's size in pixels.
        int size = Math.round(64 * activity.getResources().getDisplayMetrics().density);
        assertEquals(size, button.getWidth());
        assertEquals(size, button.getHeight());

        play.performClick();
        Host.idleUntil(() -> Host.players.size() == 1 && Host.players.get(0).isPlaying());
        // The first tap binds the service and plays the saved mix.
        assertTrue(App.getInstance().bound);
        assertTrue(App.getInstance().playing);
        Host.idleUntil(() -> shadowOf(Host.players.get(0)).getLeftVolume() == 1f); // full weight: the log curve clamps at 1
        assertEquals(1f, shadowOf(Host.players.get(0)).getLeftVolume(), 0f);
        // Playing paints the button in colorPrimary; the paused colour at launch is red.
        assertEquals(activity.getColor(R.color.colorPrimary), playButtonColor());

        // The second tap stops playback, releasing the player and clearing the notification.
        play.performClick();
        Host.idleUntil(() -> shadowOf(Host.players.get(0)).getState() == ShadowMediaPlayer.State.END);
        assertFalse(App.getInstance().playing);
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(paused, playButtonColor());
        assertEquals(activity.getColor(R.color.red), paused);

        play.performClick();
        // Resuming creates a new player, the second in Host.players, because the first was
        // released.
        Host.idleUntil(() -> Host.players.size() == 2 && Host.players.get(1).isPlaying());
        assertTrue(App.getInstance().playing);
        assertEquals(214, shadowOf(Host.service).getLastForegroundNotificationId());
    }

    @Test
    public void theNotificationButtonsToggleAndStopPlayback() throws Exception {
        activity = Host.launch().get();
        tile(1).performClick();
        Host.idleUntil(() -> App.getInstance().playing);
        Notification notification = shadowOf(Host.service).getLastForegroundNotification();
        // The notification's views are inflated once, and clicks on these inflated buttons reach
        // the service, as the playing state shows.
        View buttons = notification.contentView.apply(activity, null);

        buttons.findViewById(R.id.img_play).performClick();
        Host.idleUntil(() -> !App.getInstance().playing);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.players.get(0)).getState());
        // The notification posted after the pause shows the play icon.
        View shown = shadowOf(notifications()).getNotification(214).contentView.apply(activity, null);
        assertEquals(R.drawable.play_noti, shadowOf(((ImageView) shown.findViewById(R.id.img_play)).getDrawable()).getCreatedFromResId());

        // The same inflated button toggles back, and playback resumes with a new player.
        buttons.findViewById(R.id.img_play).performClick();
        Host.idleUntil(() -> App.getInstance().playing);
        assertTrue(Host.players.get(1).isPlaying());

        activity.findViewById(R.id.rll_timer).performClick();
        ((ListView) activity.findViewById(R.id.list_time)).performItemClick(null, 2, 0);
        buttons.findViewById(R.id.img_stop).performClick();
        Host.idleUntil(() -> !App.getInstance().playing);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_timer).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.players.get(1)).getState());
        assertEquals(0, shadowOf(notifications()).size());
        // Stop also ends the service, not just playback.
        assertTrue(shadowOf(Host.service).isStoppedBySelf());
    }

    @Test
    public void swipingTheAppAwayReleasesThePlayersAndTheNotification() throws Exception {
        activity = Host.launch().get();
        tile(1).performClick();
        Host.idleUntil(() -> App.getInstance().playing);

        // onTaskRemoved is called directly, as it is when the task is swiped away.
        Host.service.onTaskRemoved(new Intent(activity, MainActivity.class));

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.players.get(0)).getState());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void theSleepTimerCountsDownOnlyWhilePlayingAndStopsAtZero() throws Exception {
        activity = Host.launch().get();
        tile(1).performClick();
        Host.idleUntil(() -> App.getInstance().playing);
        activity.findViewById(R.id.rll_timer).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_time).getVisibility());

        ListView rows = activity.findViewById(R.id.list_time);
        rows.performItemClick(null, 2, 0); // the header, then "Off", then "1 minute"
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 300 ms lets the picker's hide animation end.
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_time).getVisibility());
        TextView timer = activity.findViewById(R.id.txt_timer);
        assertEquals("01:00", timer.getText().toString());
        assertEquals("01:00", notificationText());
        looper.idleFor(Duration.ofSeconds(31)); // the host's clock steps 1015 ms a tick
        // 31 s at 1015 ms a tick is 30 ticks, so 01:00 becomes 00:30.
        assertEquals("00:30", timer.getText().toString());

        View play = activity.findViewById(R.id.rll_play);
        play.performClick();
        looper.idleFor(Duration.ofSeconds(10));
        // Only one second comes off during 10 s of pause, so the countdown holds while playback is
        // stopped.
        assertEquals("00:29", timer.getText().toString());

        play.performClick();
        Host.idleUntil(() -> Host.players.size() == 2 && Host.players.get(1).isPlaying());
        // After resuming, 31 s more covers the 29 left. Reaching zero stops playback, hides the
        // time and shows the timer icon again.
        looper.idleFor(Duration.ofSeconds(31));
        Host.idleUntil(() -> !App.getInstance().playing);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.players.get(1)).getState());
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_timer).getVisibility());
    }

    @Test
    public void backClosesTheTimerPickerElseMovesTheTaskBackAndKeepsPlaying() throws Exception {
        activity = Host.launch().get();
        tile(1).performClick();
        Host.idleUntil(() -> App.getInstance().playing);
        View picker = activity.findViewById(R.id.layout_time);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        activity.findViewById(R.id.rll_timer).performClick();
        // A tap on the picker's background closes it.
        picker.performClick();
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, picker.getVisibility());

        activity.findViewById(R.id.rll_timer).performClick();
        // Back with the picker open only closes it and does not move the task back.
        activity.onBackPressed();
        looper.idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, picker.getVisibility());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.onBackPressed();
        // Back with the picker closed moves the task back without finishing, so the sound keeps
        // playing.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        assertTrue(Host.players.get(0).isPlaying());
    }

    @Test
    public void theBannerShowsOnceTheAdServiceLoadsIt() throws Exception {
        activity = Host.launch().get();
        // loadAd reports a load to the listener at once, so the banner is visible right after
        // launch.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ads_view).getVisibility());
    }

    @Test
    public void theRatePromptShowsOnceThreeLaunchesAndThreeDaysHavePassed() throws Exception {
        activity = Host.launch().get();
        // No rate dialog on a first launch.
        assertNull(ShadowDialog.getLatestDialog());

        SharedPreferences rating = activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // Backdating the install by just over three days and recording two launches makes the next
        // launch the third, which meets both thresholds; Host.launch clears the rating library's
        // singleton, so the values are read again.
        rating.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS - 1)
                .putInt("android_rate_launch_times", 2).commit();
        activity = Host.launch().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
