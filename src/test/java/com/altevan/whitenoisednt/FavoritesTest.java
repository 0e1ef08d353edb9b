/*
 * Robolectric tests of the favourites screen, each starting from a MainActivity given by
 * Host.launch, which resets the app's statics and wires the sound service. openFavorites clicks
 * the main screen's favourite control and builds FavoriteActivity from the intent that click
 * started, so it must follow launch, and each call builds a fresh screen. Rows are read through
 * the small helpers, and results are checked in the shared preferences keys FAVORITE, FAVORITE_ID,
 * FAVORITE_POSITION, CURRENT and PURCHASE through PrefsHelper. Clicks whose effects are posted are
 * followed by idling the main looper, and clicks that start playback are followed by
 * Host.idleUntil.
 */
package com.altevan.whitenoisednt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altevan.whitenoisednt.application.App;
import com.altevan.whitenoisednt.util.PrefsHelper;
import com.altevan.whitenoises.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Set at the start of each test by Host.launch; openFavorites and tapMainTile read it, so
     * neither can run before it is set.
     */
    private ActivityController<MainActivity> main;
    /**
     * Replaced on every openFavorites call, so the row helpers always read the screen built last.
     */
    private FavoriteActivity favorites;

    /** Taps the favorite control on the main screen and starts what it asks for. */
    private void openFavorites() {
        main.get().findViewById(R.id.rll_favorite).performClick();
        // The intent the click recorded is taken from the main activity's shadow, and setup drives
        // the new activity through create, start and resume.
        favorites = Robolectric.buildActivity(FavoriteActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    private RecyclerView list() {
        return favorites.findViewById(R.id.rcv_favorite);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, and
        // positions shift after a row is added or removed.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.txt_name)).getText().toString();
    }

    private void tapMainTile(int position) throws InterruptedException {
        RecyclerView grid = main.get().findViewById(R.id.rcv_sound);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Playback starts on the service's timer threads, so one looper idle is not enough; this
        // polls until App.playing turns true.
        Host.idleUntil(() -> App.getInstance().playing);
    }

    @Test
    public void theFavoritesScreenListsThePresetsNewestFirstAndBackSlidesAway() throws Exception {
        main = Host.launch();
        openFavorites();

        // Eight rows and no add row on top; the next test shows a ninth row appears once a tile
        // has been tapped.
        assertEquals(8, list().getAdapter().getItemCount());
        assertEquals("Storm", name(0));
        assertEquals("Drive by the train", name(7));
        assertFalse(row(0).isSelected());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.line_view).getVisibility());

        favorites.onBackPressed();
        assertTrue(favorites.isFinishing());
        // Back finishes the screen and leaves slide_in_right as the enter animation of its pending
        // transition.
        assertEquals(R.anim.slide_in_right, shadowOf(favorites).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void theAddRowSavesTheCurrentMixUnderAName() throws Exception {
        main = Host.launch();
        // Tapping rain, tile 1, gives a mix that matches no favourite, which puts the add row at
        // position 0 and makes the count 9.
        tapMainTile(1);
        openFavorites();
        assertEquals(9, list().getAdapter().getItemCount());
        // Kept so the refused add below can be shown to write nothing.
        String stored = PrefsHelper.getString(favorites, "FAVORITE");

        row(0).findViewById(R.id.img_add).performClick();
        // With no name entered, the add is refused with this toast and FAVORITE stays exactly as
        // it was.
        assertEquals("Please enter the name!", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, PrefsHelper.getString(favorites, "FAVORITE"));

        ((EditText) row(0).findViewById(R.id.edt_name)).setText("Rainy");
        row(0).findViewById(R.id.img_add).performClick();
        // The list update is posted, so the looper is idled before any row is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(9, list().getAdapter().getItemCount());
        assertEquals("Rainy", name(0));
        // The new favourite takes the add row's place at the top, so the count stays 9 and that
        // row is selected.
        assertTrue(row(0).isSelected());
        // FAVORITE_ID was 7 after the presets, so the new favourite takes 8. It is stored last in
        // the FAVORITE JSON array, and its sounds are the exact CURRENT string.
        assertEquals(8, PrefsHelper.getInt(favorites, "FAVORITE_ID"));
        assertTrue(PrefsHelper.getString(favorites, "FAVORITE").endsWith("\"id\":8,\"name\":\"Rainy\",\"sounds\":" + PrefsHelper.getString(favorites, "CURRENT") + "}]"));
    }

    @Test
    public void tappingAFavoritePlaysItsMixAndTheMainScreenShowsIt() throws Exception {
        main = Host.launch();
        openFavorites();

        row(0).findViewById(R.id.view_item).performClick(); // Storm: rain 80, thunders 50, wind 50
        Host.idleUntil(() -> Host.players.size() == 3 && App.getInstance().playing);
        // The tapped row's adapter position is stored, and CURRENT takes the favourite's sounds,
        // with rain at weight 80.
        assertEquals(0, PrefsHelper.getInt(favorites, "FAVORITE_POSITION"));
        assertTrue(PrefsHelper.getString(favorites, "CURRENT").contains("\"selected\":true,\"weight\":80,\"key\":\"rain\""));
        assertTrue(row(0).isSelected());

        row(5).findViewById(R.id.view_item).performClick(); // Camping near the swamp: fire 70, swamp 45, cafe 30
        Host.idleUntil(() -> Host.players.size() == 6 && App.getInstance().playing);
        // Changing favourites releases the three earlier players, which reach END, and creates
        // three more, six in all.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.players.get(0)).getState());
        assertTrue(Host.players.get(5).isPlaying());
        assertTrue(row(5).isSelected());

        favorites.finish();
        main.pause().resume();
        // After pause and resume the main grid shows the favourite's mix: fire, tile 4, shows its
        // seek bar at 70, while rain, tile 1, hides it.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.get().findViewById(R.id.rcv_sound);
        SeekBar fire = grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.seek_bar);
        assertEquals(View.VISIBLE, fire.getVisibility());
        assertEquals(70, fire.getProgress());
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.seek_bar).getVisibility());

        openFavorites(); // the current mix matches that favorite: no add row, and it is highlighted
        assertEquals(8, list().getAdapter().getItemCount());
        assertTrue(row(5).isSelected());
    }

    @Test
    public void theDeleteButtonRemovesAFavorite() throws Exception {
        main = Host.launch();
        tapMainTile(1);
        openFavorites(); // with the add row on top
        List<Integer> removed = new ArrayList<>();
        // Records the start position of each removal the adapter reports, to check which row it
        // named.
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });

        // Storm is at position 1 because the add row holds 0.
        row(1).findViewById(R.id.img_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(1), removed); // Storm's row, not the add row
        assertEquals(8, list().getAdapter().getItemCount());
        // The add row stays on top after the delete, and Mommy moves up from 2 to 1.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.edt_name).getVisibility());
        assertEquals("Mommy", name(1));
        assertFalse(PrefsHelper.getString(favorites, "FAVORITE").contains("Storm"));

        row(5).findViewById(R.id.view_item).performClick(); // selects the fifth favorite, and the add row goes
        Host.idleUntil(() -> App.getInstance().playing);
        row(0).findViewById(R.id.img_delete).performClick(); // a favorite before the selected one
        shadowOf(Looper.getMainLooper()).idle();
        // Once the add row went, the tapped favourite sat at 4; deleting row 0 moves it to 3, and
        // FAVORITE_POSITION follows the shifted index.
        assertTrue(row(3).isSelected());
        assertFalse(row(4).isSelected());
        assertEquals(3, PrefsHelper.getInt(favorites, "FAVORITE_POSITION"));
    }

    @Test
    public void removeAdsIsRefusedWithoutBillingAndAPurchaseHidesTheAdsForGood() throws Exception {
        main = Host.launch();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.ads_view).getVisibility());
        openFavorites();
        View removeAds = favorites.findViewById(R.id.txt_purchase);

        removeAds.performClick();
        // Host refuses the billing bind, so the tap only shows a toast; no PURCHASE is stored and
        // the button stays.
        assertEquals("Billing not initialized.", ShadowToast.getTextOfLatestToast());
        assertNull(PrefsHelper.getString(favorites, "PURCHASE"));
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        // Calling the purchase callback directly stores the product id under PURCHASE and hides
        // the button.
        favorites.onProductPurchased("remove_ads", null); // as the billing library reports it
        assertEquals("remove_ads", PrefsHelper.getString(favorites, "PURCHASE"));
        assertEquals(View.GONE, removeAds.getVisibility());
        favorites.finish();
        main.pause().resume();
        // On resume the main screen hides the banner once PURCHASE is stored.
        assertEquals(View.GONE, main.get().findViewById(R.id.ads_view).getVisibility());

        ShadowToast.reset();
        // Host.launch resets statics but leaves shared preferences alone, so the stored purchase
        // carries over to the new launch.
        main = Host.launch();
        assertEquals(View.GONE, main.get().findViewById(R.id.ads_view).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount()); // billing is not set up again
    }
}
