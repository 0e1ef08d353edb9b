/*
 * Shows each sound as a grid tile with its icon and colour, and a volume bar that is visible only
 * while the sound is selected. Tapping a tile toggles the selection, persists the whole list as
 * "CURRENT", sets "FAVORITE_POSITION" to -1 because the mix may no longer match a saved favorite,
 * then starts or stops playback through the MainActivity's sound service. Moving the volume bar
 * updates the sound's weight, persists the mix and adjusts the service volume. The context must be
 * a MainActivity, because the constructor casts it and the listeners call back into it.
 */
package com.altevan.whitenoisednt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.altevan.whitenoisednt.MainActivity;
import com.altevan.whitenoisednt.application.App;
import com.altevan.whitenoisednt.model.Sound;
import com.altevan.whitenoisednt.util.PrefsHelper;
import com.altevan.whitenoises.R;
import com.google.gson.Gson;
import com.transitionseverywhere.TransitionManager;

import java.util.List;

public class SoundGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Sound> sounds;
    private Context context;
    private MainActivity activity;

    public SoundGridAdapter(Context context, List<Sound> sounds) {
        this.context = context;
        this.sounds = sounds;
        // The cast throws ClassCastException when the context is not a MainActivity.
        this.activity = (MainActivity) context;
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    @Override
    public int getItemViewType(int position) {
        // every position has its own view type, so holders are never shared between positions
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(context)
                .inflate(R.layout.grid_item, parent, false);
        return new SoundViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final SoundViewHolder holder = (SoundViewHolder) viewHolder;
        holder.soundImage.setImageResource(sounds.get(position).getIconRes());
        // getColor must return a string Color.parseColor accepts, such as "#RRGGBB", or binding
        // throws IllegalArgumentException.
        holder.soundLayout.setBackgroundColor(Color.parseColor(sounds.get(position).getColor()));

        if (sounds.get(position).isSelected()) {
            holder.volumeBar.setVisibility(View.VISIBLE);
            holder.volumeBar.setProgress(sounds.get(position).getWeight());
        } else {
            holder.volumeBar.setVisibility(View.GONE);
        }
        // Progress is set even while the bar is hidden, so it already shows the stored weight when
        // a tap reveals it.
        holder.volumeBar.setProgress(sounds.get(position).getWeight());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            // Recomputed from the bar's actual visibility on every click, so it carries no state
            // between clicks.
            boolean visible;
            @Override
            public void onClick(View v) {
                visible = holder.volumeBar.getVisibility() == View.VISIBLE;
                // The visibility change that follows is animated inside the tile's container.
                TransitionManager.beginDelayedTransition(holder.transitionsContainer);
                visible = !visible;
                holder.volumeBar.setVisibility(visible ? View.VISIBLE :
                        View.GONE);
                sounds.get(position).setSelected(visible);
                // The whole list, including every sound's selected flag, is stored as the current
                // mix.
                PrefsHelper.putString(context, "CURRENT", new Gson().toJson(sounds));
                PrefsHelper.putInt(context, "FAVORITE_POSITION", -1);
                activity.updatePlayControls();
                if (visible) {
                    // Binding may still be in progress, so playback is started from the delayed
                    // poll below rather than here.
                    App.getInstance().bindSoundService(false);
                    final android.os.Handler handler = new android.os.Handler();
                    // wait until the sound service is available
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retries every 100 ms until getSoundService returns non-null, with no
                            // limit on attempts.
                            if (activity.getSoundService() != null) {
                                activity.getSoundService().playEnabledSounds();
                            } else {
                                handler.postDelayed(this, 100);
                            }
                        }
                    }, 100);

                } else {
                    // With no service there is nothing playing to stop; the grid position doubles
                    // as the service's sound index.
                    if (activity.getSoundService() != null) {
                        activity.getSoundService().stopSound(position);
                    }
                }
                activity.refreshProgress();
            }
        });

        holder.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so setProgress calls made when this holder is bound
                // again also run this code and rewrite the preferences.
                sounds.get(position).setWeight(progress);
                PrefsHelper.putInt(context, "FAVORITE_POSITION", -1);
                // The stored mix is the list returned by Sound.loadSounds, not this adapter's
                // list.
                PrefsHelper.putString(context, "CURRENT", new Gson().toJson(new Sound().loadSounds(context)));
                activity.refreshProgress();
                if (activity.getSoundService() != null) {
                    activity.getSoundService().updateVolume(position);
                }
            }

            // Only progress changes matter; touch start and stop are ignored.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    class SoundViewHolder extends RecyclerView.ViewHolder {

        ImageView soundImage;
        RelativeLayout soundLayout;
        SeekBar volumeBar;
        LinearLayout transitionsContainer;

        public SoundViewHolder(View itemView) {
            super(itemView);
            soundImage = (ImageView) itemView.findViewById(R.id.img_sound);
            soundLayout = (RelativeLayout) itemView.findViewById(R.id.layout_sound);
            volumeBar = (SeekBar) itemView.findViewById(R.id.seek_bar);
            transitionsContainer = (LinearLayout) itemView.findViewById(R.id.transitions_container);
        }
    }
}
