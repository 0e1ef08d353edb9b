/*
 * Runs the main mixing screen: a two-column sound grid, a play/pause control, a sleep-timer
 * overlay, a link to favorites and a banner ad. Playback state is App's shared playing flag plus
 * its BackgroundSoundService; the play click, the broadcast receiver and the service callbacks
 * read or flip that flag and mirror it on the button and the service. onCreate binds views, builds
 * adapters and the timer task, wires listeners, registers the receiver and seeds preset favorites;
 * onResume reloads sounds and ads. The timer is a once-per-second Runnable on a Handler.
 */
package com.altevan.whitenoisednt;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altevan.whitenoisednt.adapter.SoundGridAdapter;
import com.altevan.whitenoisednt.adapter.TimerSpinnerAdapter;
import com.altevan.whitenoisednt.application.App;
import com.altevan.whitenoisednt.application.BillingActivity;
import com.altevan.whitenoisednt.custom.LineView;
import com.altevan.whitenoisednt.custom.PlayPauseView;
import com.altevan.whitenoisednt.model.Sound;
import com.altevan.whitenoisednt.model.SoundCategory;
import com.altevan.whitenoisednt.service.BackgroundSoundService;
import com.altevan.whitenoisednt.util.PrefsHelper;
import com.altevan.whitenoises.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BillingActivity implements BackgroundSoundService.PlaybackListener {

    private RelativeLayout playLayout;
    private RelativeLayout timerLayout;
    private RelativeLayout favoriteLayout;
    private ImageView timerIcon;
    private TextView timerText;
    private PlayPauseView playPauseButton;

    private RelativeLayout timeLayout;
    private ListView timeList;

    private LineView progressView;
    private String[] timeOptions;
    private RecyclerView soundList;

    private AdView adView;
    private TimerSpinnerAdapter timeAdapter;
    private SoundGridAdapter soundAdapter;

    /**
     * Position of the chosen option in timeOptions, not counting the list header; 0 is the off
     * option.
     */
    private int selectedTimeIndex = 0;
    /**
     * Seconds left on the sleep timer; 0 means no countdown, and the value is kept while playback
     * is paused.
     */
    private int remainingSeconds = 0;
    private Handler handler;
    private Runnable timerTask;
    /**
     * Handles the ACTION_PLAY and ACTION_STOP broadcasts registered in onCreate. Play either stops
     * all sounds or plays the enabled ones, based on App's playing flag; this receiver does not
     * change the flag itself.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_PLAY")) {
                if (App.getInstance().playing) {
                    App.getInstance().service.stopAll();
                } else {
                    App.getInstance().service.playEnabledSounds();
                }
            }

            // Stop takes an exit path in both branches and clears the timer so no countdown
            // carries over.
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP")) {
                if (App.getInstance().playing) {
                    App.getInstance().service.stopAllAndExit();
                } else {
                    App.getInstance().service.shutdownService(true);
                }

                resetTimer();
            }
        }
    };

    /**
     * The stored FAVORITE_ID counter is incremented first and then read back as the new id, so a
     * counter at -1 gives the first preset id 0 and the eighth id 7.
     */
    private SoundCategory createFavorite(String name, List<Sound> sounds) {
        SoundCategory soundCategory = new SoundCategory();

        PrefsHelper.putInt(this, "FAVORITE_ID", PrefsHelper.getInt(this, "FAVORITE_ID") + 1);

        soundCategory.setId(PrefsHelper.getInt(this, "FAVORITE_ID"));
        soundCategory.setName(name);
        soundCategory.setSounds(sounds);

        return soundCategory;
    }

    // Stores the preset favorites when none have been saved yet
    private void addDefaultFavorites() {
        // Presets are written only while the counter reads -1; once createFavorite has raised it,
        // later launches skip this block and keep the saved list.
        int favoriteId = PrefsHelper.getInt(this, "FAVORITE_ID");

        if (favoriteId == -1) {
            List<SoundCategory> soundCategories = new ArrayList<>();

            // Each preset starts from a fresh default list and selects sounds by position with a
            // weight each, here index 10 at 60 and index 12 at 40. createDefaults must return at
            // least 18 sounds, since index 17 is the highest used below.
            List<Sound> sounds1 = new Sound().createDefaults();
            sounds1.get(10).setSelected(true);
            sounds1.get(10).setWeight(60);
            sounds1.get(12).setSelected(true);
            sounds1.get(12).setWeight(40);

            soundCategories.add(createFavorite("Drive by the train", sounds1));

            List<Sound> sounds2 = new Sound().createDefaults();
            sounds2.get(0).setSelected(true);
            sounds2.get(0).setWeight(25);
            sounds2.get(16).setSelected(true);
            sounds2.get(16).setWeight(75);

            soundCategories.add(createFavorite("Concentration", sounds2));

            List<Sound> sounds3 = new Sound().createDefaults();
            sounds3.get(4).setSelected(true);
            sounds3.get(4).setWeight(70);
            sounds3.get(5).setSelected(true);
            sounds3.get(5).setWeight(45);
            sounds3.get(16).setSelected(true);
            sounds3.get(16).setWeight(30);

            soundCategories.add(createFavorite("Camping near the swamp", sounds3));

            List<Sound> sounds4 = new Sound().createDefaults();
            sounds4.get(1).setSelected(true);
            sounds4.get(1).setWeight(60);
            sounds4.get(14).setSelected(true);
            sounds4.get(14).setWeight(45);
            sounds4.get(17).setSelected(true);
            sounds4.get(17).setWeight(45);

            soundCategories.add(createFavorite("Rain on the sea", sounds4));

            List<Sound> sounds5 = new Sound().createDefaults();
            sounds5.get(8).setSelected(true);
            sounds5.get(8).setWeight(60);
            sounds5.get(11).setSelected(true);
            sounds5.get(11).setWeight(40);

            soundCategories.add(createFavorite("Autumn night", sounds5));

            List<Sound> sounds6 = new Sound().createDefaults();
            sounds6.get(2).setSelected(true);
            sounds6.get(2).setWeight(70);
            sounds6.get(13).setSelected(true);
            sounds6.get(13).setWeight(35);
            sounds6.get(11).setSelected(true);
            sounds6.get(11).setWeight(35);

            soundCategories.add(createFavorite("In the forest", sounds6));

            List<Sound> sounds7 = new Sound().createDefaults();
            sounds7.get(6).setSelected(true);
            sounds7.get(6).setWeight(60);
            sounds7.get(7).setSelected(true);
            sounds7.get(7).setWeight(60);
            sounds7.get(16).setSelected(true);
            sounds7.get(16).setWeight(15);

            soundCategories.add(createFavorite("Mommy", sounds7));

            List<Sound> sounds8 = new Sound().createDefaults();
            sounds8.get(1).setSelected(true);
            sounds8.get(1).setWeight(80);
            sounds8.get(3).setSelected(true);
            sounds8.get(3).setWeight(50);
            sounds8.get(11).setSelected(true);
            sounds8.get(11).setWeight(50);

            soundCategories.add(createFavorite("Storm", sounds8));

            // The whole list is stored as JSON under FAVORITE, the key FavoriteActivity reads and
            // reverses.
            PrefsHelper.putString(this, "FAVORITE", new Gson().toJson(soundCategories));
        }
    }

    private void bindViews() {
        playLayout = (RelativeLayout) findViewById(R.id.rll_play);
        timerLayout = (RelativeLayout) findViewById(R.id.rll_timer);
        favoriteLayout = (RelativeLayout) findViewById(R.id.rll_favorite);
        timerIcon = (ImageView) findViewById(R.id.img_timer);
        timerText = (TextView) findViewById(R.id.txt_timer);
        playPauseButton = (PlayPauseView) findViewById(R.id.btn_play_pause);
        timeLayout = (RelativeLayout) findViewById(R.id.layout_time);
        timeList = (ListView) findViewById(R.id.list_time);
        progressView = (LineView) findViewById(R.id.progress);
        soundList = (RecyclerView) findViewById(R.id.rcv_sound);

        // The progress view gets its own loaded sound list, refreshed again in onResume.
        progressView.setSoundList((new Sound()).loadSounds(this));
    }

    private void setupViews() {
        updatePlayControls();

        soundAdapter = new SoundGridAdapter(this, (new Sound()).loadSounds(this));

        // Flipped without animation when nothing is playing, so the button matches App's playing
        // flag on entry.
        if (!App.getInstance().playing) {
            playPauseButton.toggleImmediately();
        }

        // The header takes list position 0, which is why the item listener subtracts one.
        timeList.addHeaderView(getLayoutInflater().inflate(R.layout.list_time_header, null));
        timeAdapter = new TimerSpinnerAdapter(this, timeOptions, selectedTimeIndex);
        timeList.setAdapter(timeAdapter);
        soundList.setAdapter(soundAdapter);
        soundList.setHasFixedSize(true);
        soundList.setLayoutManager(new GridLayoutManager(this, 2));

        handler = new Handler();
        timerTask = new Runnable() {
            @Override
            public void run() {
                // Removing pending posts of itself first keeps one tick chain running even when
                // the task is posted from several places, such as the play click, a timer choice
                // or onPlayStarted.
                handler.removeCallbacks(this);
                // formatElapsedTime renders 300 as 05:00 and 3600 as 1:00:00; the same text goes
                // to the service.
                timerText.setText(DateUtils.formatElapsedTime(remainingSeconds));

                if (App.getInstance().service != null) {
                    App.getInstance().service.updateNotificationText(timerText.getText().toString());
                }

                // Counting happens only while playing; when paused the chain ends here with
                // remainingSeconds kept, and the play click reposts the task while the timer text
                // is visible.
                if (App.getInstance().playing) {
                    if (remainingSeconds > 0) {
                        --remainingSeconds;
                        handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    } else {
                        // At zero the play control is clicked from code, which takes the stop path
                        // because playing is true, and the display returns to the timer icon.
                        playLayout.performClick();

                        timerIcon.setVisibility(View.VISIBLE);
                        timerText.setVisibility(View.GONE);
                        timerText.setText("");

                        resetTimer();
                    }
                }
            }
        };
    }

    private void setListeners() {
        playLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button animates before the service call; the shared flag is flipped below
                // for both branches and then pushed to the service.
                playPauseButton.animateToggle();
                if (App.getInstance().playing) {
                    App.getInstance().service.stopAllAndExit();
                } else {
                    if (timerText.getVisibility() == View.VISIBLE) {
                        handler.post(timerTask);
                    }

                    if (App.getInstance().bound) {
                        App.getInstance().service.playEnabledSounds();
                    } else {
                        // Without a bound service, binding is requested instead of calling the
                        // service directly.
                        App.getInstance().bindSoundService(true);
                    }
                }

                App.getInstance().playing = !App.getInstance().playing;

                if (App.getInstance().service != null) {
                    App.getInstance().service.updatePlayButton(App.getInstance().playing);
                }
            }
        });

        timerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Alpha goes to 0 before the overlay becomes visible, so it fades in from
                // transparent instead of flashing at full opacity.
                timeLayout.setAlpha(0);
                timeLayout.setVisibility(View.VISIBLE);

                ObjectAnimator.ofFloat(timeLayout, View.ALPHA, 0f, 1f).setDuration(300).start();
            }
        });

        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, FavoriteActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        // Tapping the overlay itself, outside the list rows, dismisses it.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTimeLayout();
            }
        });

        timeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Index 0 is the list header
                if (index != 0) {
                    // Any running countdown is cancelled before the new duration is set.
                    handler.removeCallbacks(timerTask);

                    // Example: the row at position 3 gives index 2, which the switch maps to 300
                    // seconds; index 0 or any index above 11 leaves 0 and turns the timer off.
                    selectedTimeIndex = index - 1;

                    timeAdapter.setSelectedIndex(selectedTimeIndex);
                    timeAdapter.notifyDataSetChanged();
                    hideTimeLayout();

                    remainingSeconds = 0;

                    // Timer durations in seconds; option 0 turns the timer off
                    switch (selectedTimeIndex) {
                        case 1:
                            remainingSeconds = 60;
                            break;
                        case 2:
                            remainingSeconds = 300;
                            break;
                        case 3:
                            remainingSeconds = 600;
                            break;
                        case 4:
                            remainingSeconds = 900;
                            break;
                        case 5:
                            remainingSeconds = 1200;
                            break;
                        case 6:
                            remainingSeconds = 1800;
                            break;
                        case 7:
                            remainingSeconds = 2400;
                            break;
                        case 8:
                            remainingSeconds = 3600;
                            break;
                        case 9:
                            remainingSeconds = 7200;
                            break;
                        case 10:
                            remainingSeconds = 14400;
                            break;
                        case 11:
                            remainingSeconds = 28800;
                            break;
                    }

                    // A nonzero duration swaps the icon for the countdown text and posts the first
                    // tick at once; ticks keep going only while playing.
                    if (remainingSeconds != 0) {
                        timerIcon.setVisibility(View.GONE);
                        timerText.setVisibility(View.VISIBLE);

                        handler.post(timerTask);
                    } else {
                        timerIcon.setVisibility(View.VISIBLE);
                        timerText.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public BackgroundSoundService getSoundService() {
        return App.getInstance().service;
    }

    /**
     * Hides the banner once ads are removed; adView is null until setupAds has run with ads
     * enabled.
     */
    @Override
    protected void onRemoveAdsPurchased() {
        if (isAdsRemoved() && adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * The play and timer controls appear once any loaded sound is selected. With none selected,
     * play becomes INVISIBLE and keeps its space, and the timer control is left as it was.
     */
    public void updatePlayControls() {
        List<Sound> active = new Sound().loadSounds(this);
        boolean selected = false;

        for (Sound s : active) {
            if (s.isSelected()) {
                selected = true;
                break;
            }
        }

        if (selected) {
            playLayout.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
        } else {
            playLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void resetTimer() {
        // Returns the timer to the off option and the adapter's highlight to the first row.
        selectedTimeIndex = 0;

        timeAdapter.setSelectedIndex(selectedTimeIndex);
        timeAdapter.notifyDataSetChanged();

        remainingSeconds = 0;

        timerIcon.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.GONE);
        timerText.setText("");
    }

    private void hideTimeLayout() {
        // Fades the overlay out over 300 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                timeLayout, View.ALPHA, 1f, 0f
        ).setDuration(300);

        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // GONE is set only after the fade, so the fade stays visible; until then the
                // overlay still receives touches.
                timeLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.start();
    }

    /**
     * Acts only while the shared flag still says stopped, so a start the play click already
     * recorded is not toggled again. The work runs on the UI thread because it changes views, and
     * it restarts a pending countdown.
     */
    @Override
    public void onPlayStarted() {
        if (!App.getInstance().playing) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (remainingSeconds != 0) {
                        handler.post(timerTask);
                    }
                    playPauseButton.animateToggle();
                    App.getInstance().playing = !App.getInstance().playing;
                    App.getInstance().service.updatePlayButton(App.getInstance().playing);
                }
            });
        }
    }

    /**
     * Mirror of onPlayStarted: it acts only while the flag says playing, then flips it and updates
     * the service's play button.
     */
    @Override
    public void onAllStopped() {
        if (App.getInstance().playing) {
            runOnUiThread(new Runnable() {
                public void run() {
                    playPauseButton.animateToggle();
                    App.getInstance().playing = !App.getInstance().playing;
                    App.getInstance().service.updatePlayButton(App.getInstance().playing);
                }
            });
        }
    }

    /**
     * Redraws the progress line from its current sound list.
     */
    public void refreshProgress() {
        progressView.invalidate();
    }

    /**
     * Ads are initialized and requested only while ads are not removed; the banner is made visible
     * only after an ad loads.
     */
    public void setupAds() {
        if (!isAdsRemoved()) {
            adView = (AdView) findViewById(R.id.ads_view);
            MobileAds.initialize(getApplicationContext(), getString(R.string.project_id));

            AdRequest.Builder builder = new AdRequest.Builder()
                    .addTestDevice("1B4E712D24A3C0936A869EF254EEFABA");
            AdRequest adRequest = builder.build();

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the timer overlay first; otherwise the task moves to the background instead
        // of finishing, so this activity and its receiver stay alive.
        if (timeLayout.getVisibility() == View.VISIBLE) {
            hideTimeLayout();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        timeOptions = getResources().getStringArray(R.array.time_arrays);

        bindViews();
        setupViews();
        setListeners();

        // This registration is paired with the unregister call in onDestroy.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("ACTION_PLAY");
        intentFilter.addAction("ACTION_STOP");

        this.registerReceiver(playbackReceiver, intentFilter);
        addDefaultFavorites();

        // The rating prompt waits for 3 days since install and 3 launches, with a 1-day reminder
        // interval and a "later" button.
        AppRate.with(this).setInstallDays(3).setLaunchTimes(3).setRemindInterval(1).setShowLaterButton(true).setDebug(false).monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception from unregistering is ignored, so destruction still completes.
        try {
            unregisterReceiver(playbackReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // App keeps this activity as the current one.
        App.getInstance().setActivity(this);

        // The adapter is rebuilt from freshly loaded sounds on every resume, so selections saved
        // while the screen was away are shown.
        soundAdapter = new SoundGridAdapter(this, (new Sound()).loadSounds(this));
        soundList.setAdapter(soundAdapter);

        progressView.setSoundList((new Sound()).loadSounds(this));

        // setupAds runs on every resume; if ads were removed, an existing banner is hidden here.
        setupAds();

        if (isAdsRemoved() && adView != null) {
            adView.setVisibility(View.GONE);
        }
    }
}
