/*
 * Model for one sound: a key for its audio, a colour string, an icon key, a selected flag and a
 * weight defaulting to 50. getResId maps a key to a raw audio or drawable resource id. loadSounds
 * keeps one static list shared by every instance, parsed with Gson from the "CURRENT" preference
 * on first use or built by createDefaults when that yields nothing; setCachedSounds swaps the
 * list, and LineView reads selection, weight and colour from it.
 */
package com.altevan.whitenoisednt.model;

import android.content.Context;

import com.altevan.whitenoises.R;
import com.altevan.whitenoisednt.util.PrefsHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class Sound {

    private boolean selected = false;
    private int weight = 50;
    private String key;
    private String color;
    private String iconKey;
    private List<Sound> items;
    /**
     * Static, so every Sound instance reads and replaces the same list.
     */
    private static List<Sound> cachedSounds;

    /**
     * Gson uses this constructor, so a sound whose stored JSON lacks selected or weight keeps
     * false and 50.
     */
    public Sound() {
    }

    public Sound(String key, String color, String iconKey) {
        this.key = key;
        this.color = color;
        this.iconKey = iconKey;
    }

    public int getRawRes() {
        return getResId(this.key, true);
    }

    /**
     * Compares key against 18 known names; isRaw picks the R.raw audio resource, otherwise the
     * R.drawable icon. Unknown or null keys return 0, which is not a valid resource id.
     */
    public int getResId(String key, boolean isRaw) {
        if ("whitenoise".equals(key)) {
            return isRaw ? R.raw.whitenoise : R.drawable.whitenoise;
        }

        if ("rain".equals(key)) {
            return isRaw ? R.raw.rain : R.drawable.rain;
        }

        if ("bird".equals(key)) {
            return isRaw ? R.raw.bird : R.drawable.bird;
        }

        if ("thunders".equals(key)) {
            return isRaw ? R.raw.thunders : R.drawable.thunders;
        }

        if ("fire".equals(key)) {
            return isRaw ? R.raw.fire : R.drawable.fire;
        }

        if ("swamp".equals(key)) {
            return isRaw ? R.raw.swamp : R.drawable.swamp;
        }

        if ("heart".equals(key)) {
            return isRaw ? R.raw.heart : R.drawable.heart;
        }

        if ("shush".equals(key)) {
            return isRaw ? R.raw.shush : R.drawable.shush;
        }

        if ("night".equals(key)) {
            return isRaw ? R.raw.night : R.drawable.night;
        }

        if ("rain_on_window".equals(key)) {
            return isRaw ? R.raw.rain_on_window : R.drawable.rain_on_window;
        }

        if ("car".equals(key)) {
            return isRaw ? R.raw.car : R.drawable.car;
        }

        if ("wind".equals(key)) {
            return isRaw ? R.raw.wind : R.drawable.wind;
        }

        if ("train".equals(key)) {
            return isRaw ? R.raw.train : R.drawable.train;
        }

        if ("creek".equals(key)) {
            return isRaw ? R.raw.creek : R.drawable.creek;
        }

        if ("ocean".equals(key)) {
            return isRaw ? R.raw.ocean : R.drawable.ocean;
        }

        if ("keyboard".equals(key)) {
            return isRaw ? R.raw.keyboard : R.drawable.keyboard;
        }

        if ("cafe".equals(key)) {
            return isRaw ? R.raw.cafe : R.drawable.cafe;
        }

        if ("whale".equals(key)) {
            return isRaw ? R.raw.whale : R.drawable.whale;
        }

        return 0;
    }

    /**
     * Only the first call reads preferences; later calls return the cached list even if "CURRENT"
     * changed, until setCachedSounds replaces it.
     */
    public List<Sound> loadSounds(Context context) {
        if (cachedSounds == null) {
            cachedSounds = new Gson().fromJson(
                    PrefsHelper.getString(context, "CURRENT"),
                    new TypeToken<List<Sound>>() {
                    }.getType());

            // An empty stored list is treated like no list and replaced by the defaults, which are
            // not written back to preferences here.
            if (cachedSounds == null || cachedSounds.size() == 0) {
                cachedSounds = new Sound().createDefaults();
            }

        }

        return cachedSounds;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setCachedSounds(List<Sound> sounds) {
        cachedSounds = sounds;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getColor() {
        return this.color;
    }

    public int getIconRes() {
        return getResId(this.iconKey, false);
    }

    public boolean isSelected() {
        return selected;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Builds the 18 defaults in a fixed order, each with its key equal to its icon key and a
     * "#RRGGBB" colour that LineView passes to Color.parseColor; items also keeps a reference to
     * the new list.
     */
    public List<Sound> createDefaults() {

        items = new ArrayList<>();
        items.add(new Sound("whitenoise", "#2196F3", "whitenoise"));
        items.add(new Sound("rain", "#0D47A1", "rain"));
        items.add(new Sound("bird", "#689F38", "bird"));
        items.add(new Sound("thunders", "#827717", "thunders"));
        items.add(new Sound("fire", "#F44336", "fire"));
        items.add(new Sound("swamp", "#B71C1C", "swamp"));
        items.add(new Sound("heart", "#E91E63", "heart"));
        items.add(new Sound("shush", "#9C27B0", "shush"));
        items.add(new Sound("night", "#673AB7", "night"));
        items.add(new Sound("rain_on_window", "#3F51B5", "rain_on_window"));
        items.add(new Sound("car", "#0288D1", "car"));
        items.add(new Sound("wind", "#0097A7", "wind"));
        items.add(new Sound("train", "#009688", "train"));
        items.add(new Sound("creek", "#43A047", "creek"));
        items.add(new Sound("ocean", "#EF6C00", "ocean"));
        items.add(new Sound("keyboard", "#795548", "keyboard"));
        items.add(new Sound("cafe", "#8D6E63", "cafe"));
        items.add(new Sound("whale", "#BF360C", "whale"));

        return items;
    }
}
