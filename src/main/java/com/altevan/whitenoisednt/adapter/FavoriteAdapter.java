/*
 * Shows saved sound mixes (favorites) in a RecyclerView, optionally preceded by one extra row for
 * saving the current mix under a typed name. The adapter shares state with the rest of the app
 * through PrefsHelper keys: "CURRENT" holds the current mix as JSON, "FAVORITE" holds the
 * favorites list stored in reverse order, "FAVORITE_POSITION" holds the highlighted favorite and
 * "FAVORITE_ID" is an id counter. The constructor decides whether the save row appears and which
 * favorite is highlighted. onBindViewHolder maps adapter positions to list indices, and its click
 * listeners change the list, persist it and notify the view. Selecting a favorite makes it the
 * current mix and restarts playback through the App's sound service.
 */
package com.altevan.whitenoisednt.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.altevan.whitenoisednt.application.App;
import com.altevan.whitenoisednt.custom.LineView;
import com.altevan.whitenoisednt.model.Sound;
import com.altevan.whitenoisednt.model.SoundCategory;
import com.altevan.whitenoisednt.service.BackgroundSoundService;
import com.altevan.whitenoisednt.util.PrefsHelper;
import com.altevan.whitenoises.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<SoundCategory> favorites;
    /**
     * When true, adapter position 0 is the save row and every favorite sits one position later;
     * getItemCount and onBindViewHolder both depend on this flag.
     */
    private boolean hasAddItem = true;
    /**
     * An index into favorites, not an adapter position; -1 means no row is highlighted.
     */
    private int selectedPosition = -1;

    public FavoriteAdapter(Context context, List<SoundCategory> favorites, BackgroundSoundService service) {
        this.context = context;
        this.favorites = favorites;
        this.selectedPosition = PrefsHelper.getInt(context, "FAVORITE_POSITION");

        // Without any selected sound in the current set there is nothing to save
        if (!new Gson().toJson(PrefsHelper.getString(context, "CURRENT")).contains("true")) {
            // The stored JSON string is serialized again as a JSON string literal, and the test
            // only looks for the text "true" anywhere inside it.
            hasAddItem = false;
        }

        // CURRENT is already JSON, so serializing it again escapes its quotes with backslashes;
        // stripping backslashes and quotes from it, and quotes from each favorite's JSON, makes
        // the two comparable. For example [{"id":1}] and "[{\"id\":1}]" both become [{id:1}]. The
        // first match hides the save row, since this mix is already saved, and highlights that
        // favorite.
        for (int i = 0; i < favorites.size(); i++) {
            String curSound = new Gson().toJson(favorites.get(i).getSounds());
            if (curSound.replace("\"", "").equals(new Gson().toJson(PrefsHelper.getString(context, "CURRENT")).replace("\\", "").replace("\"", ""))) {
                hasAddItem = false;
                selectedPosition = i;
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        if (hasAddItem) {
            return favorites.size() + 1;
        } else {
            return favorites.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
            .from(context)
            .inflate(R.layout.list_favorite_item, parent, false);
        return new FavoriteViewHolder(view);
    }

    /**
     * The counter in "FAVORITE_ID" is incremented and written back before use, so a stored value
     * of 4 gives this favorite id 5 and leaves 5 stored.
     */
    private SoundCategory createFavorite(String name, List<Sound> sounds) {
        SoundCategory favorite = new SoundCategory();

        int id = PrefsHelper.getInt(context, "FAVORITE_ID") + 1;

        PrefsHelper.putInt(context, "FAVORITE_ID", id);

        favorite.setId(id);
        favorite.setName(name);
        favorite.setSounds(sounds);
        return favorite;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final FavoriteViewHolder holder = (FavoriteViewHolder) viewHolder;
        // Create item to save a favorite set of sounds
        int actualPosition = position;
        if (hasAddItem) {
            // The save row previews the current mix and swaps the favorite-only views for the name
            // field and add button, because one layout serves both row kinds.
            if (position == 0) {
                holder.lineView.setSoundList(new Sound().loadSounds(context));
                holder.itemView.setSelected(false);
                holder.nameText.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.itemContainer.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.nameEdit.setVisibility(View.VISIBLE);
                holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();

                        // An empty name only shows a toast; nothing is saved.
                        if (TextUtils.isEmpty(holder.nameEdit.getText().toString())) {
                            Toast.makeText(context, "Please enter the name!", Toast.LENGTH_SHORT).show();
                        } else {
                            // The new favorite goes to index 0 and a reversed copy is persisted,
                            // so the stored list is in the opposite order to the displayed one.
                            // position is 0 here, which matches the new favorite's index once the
                            // save row is gone.
                            favorites.add(0, createFavorite(holder.nameEdit.getText().toString(), new Sound().loadSounds(context)));
                            ArrayList<SoundCategory> arrayList = new ArrayList<>(favorites);
                            Collections.reverse(arrayList);
                            PrefsHelper.putString(context, "FAVORITE", new Gson().toJson(arrayList));
                            selectedPosition = position;
                            notifyDataSetChanged();
                            hasAddItem = false;
                        }
                    }
                });
                // The save row gets no delete or select listeners.
                return;
            } else {
                // Skip the save row so that adapter position 1 maps to favorites index 0.
                actualPosition = position - 1;
            }
        }

        // Whatever view holds focus in the activity, such as the name field, loses it when a
        // favorite row is bound.
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

        holder.itemView.setSelected(selectedPosition == actualPosition);
        holder.lineView.setSoundList(favorites.get(actualPosition).getSounds());
        holder.nameText.setText(favorites.get(actualPosition).getName());
        holder.nameText.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.itemContainer.setVisibility(View.VISIBLE);
        holder.addButton.setVisibility(View.GONE);
        holder.nameEdit.setVisibility(View.GONE);
        // The index is captured at bind time, so rows below a deletion must be rebound to get
        // their shifted indices.
        final int finalActualPosition = actualPosition;
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                favorites.remove(finalActualPosition);
                // The highlighted favorite moves up with the list, and is gone if it was this one.
                if (finalActualPosition < selectedPosition) {
                    selectedPosition--;
                } else if (finalActualPosition == selectedPosition) {
                    selectedPosition = -1;
                }
                // Example: deleting index 1 while index 3 is highlighted removes the entry at
                // index 1, so the highlight moves to index 2, and that value is persisted.
                PrefsHelper.putInt(context, "FAVORITE_POSITION", selectedPosition);
                ArrayList<SoundCategory> arrayList = new ArrayList<>(favorites);
                Collections.reverse(arrayList);
                PrefsHelper.putString(context, "FAVORITE", new Gson().toJson(arrayList));
                // The removal is announced with the adapter position, and the range change rebinds
                // the following rows so that their listeners capture the new indices.
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, getItemCount());
            }
        });

        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // Tapping the favorite that is already highlighted does nothing.
                if (selectedPosition != finalActualPosition) {
                    PrefsHelper.putInt(context, "FAVORITE_POSITION", finalActualPosition);
                    selectedPosition = finalActualPosition;
                    // The chosen mix becomes CURRENT, so the constructor's matching and other
                    // screens see it as the active set.
                    new Sound().setCachedSounds(favorites.get(finalActualPosition).getSounds());
                    PrefsHelper.putString(context, "CURRENT", new Gson().toJson(favorites.get(finalActualPosition).getSounds()));
                    // A bound service stops everything and plays the new mix; otherwise the
                    // service is bound first.
                    if (App.getInstance().bound) {
                        App.getInstance().service.stopAllAndExit();
                        App.getInstance().service.playEnabledSounds();
                    } else {
                        App.getInstance().bindSoundService(true);
                    }

                    // The current mix now equals a saved favorite, so the save row is removed;
                    // without it only the highlight changes and the whole list is refreshed.
                    if (hasAddItem) {
                        notifyItemRemoved(0);
                        notifyItemRangeChanged(0, getItemCount());
                        hasAddItem = false;
                    } else {
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Hides the soft keyboard using the focused view's window token; when nothing has focus, a new
     * unattached View stands in.
     */
    public void hideKeyboard() {
        Activity activity = (Activity) context;
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocusedView = activity.getCurrentFocus();
            if (currentFocusedView == null) {
                currentFocusedView = new View(activity);
            }
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    /**
     * Holds the views for both row kinds; binding toggles their visibility instead of using
     * separate view types.
     */
    class FavoriteViewHolder extends RecyclerView.ViewHolder {

        LineView lineView;
        ImageView deleteButton;
        TextView nameText;
        EditText nameEdit;
        ImageView addButton;
        View itemContainer;
        public FavoriteViewHolder(View itemView) {
            super(itemView);
            lineView = (LineView) itemView.findViewById(R.id.line_view);
            deleteButton = (ImageView) itemView.findViewById(R.id.img_delete);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            nameEdit = (EditText) itemView.findViewById(R.id.edt_name);
            addButton = (ImageView) itemView.findViewById(R.id.img_add);
            itemContainer = itemView.findViewById(R.id.view_item);
        }
    }
}
