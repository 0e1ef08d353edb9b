/*
 * Shows the saved sound favorites as a vertical list and offers a "Remove Ads" purchase. onCreate
 * reads the favorites JSON stored under FAVORITE, turns it into SoundCategory objects with Gson,
 * and hands them with App's sound service to FavoriteAdapter. The purchase label is hidden once
 * ads are removed and otherwise shows the listed price; tapping it starts the remove_ads purchase
 * through BillingActivity.
 */
package com.altevan.whitenoisednt;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevan.whitenoisednt.adapter.FavoriteAdapter;
import com.altevan.whitenoisednt.application.App;
import com.altevan.whitenoisednt.application.BillingActivity;
import com.altevan.whitenoisednt.model.SoundCategory;
import com.altevan.whitenoisednt.util.PrefsHelper;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.altevan.whitenoises.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class FavoriteActivity extends BillingActivity implements BillingProcessor.IBillingHandler {

    private LinearLayout contentView;
    private NestedScrollView scrollView;
    private TextView purchaseText;
    private RecyclerView favoriteList;

    @Override
    protected void onRemoveAdsPurchased() {
        super.onRemoveAdsPurchased();

        // purchaseText stays null until onCreate binds it, so this check guards a purchase
        // callback that arrives before then.
        if (isAdsRemoved() && purchaseText != null) {
            purchaseText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right transition reverses the slide-left that MainActivity uses when it opens
        // this screen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite);

        scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        contentView = (LinearLayout) findViewById(R.id.content_view);
        purchaseText = (TextView) findViewById(R.id.txt_purchase);

        Gson gson = new Gson();
        String json = PrefsHelper.getString(this, "FAVORITE");
        // The anonymous TypeToken subclass keeps the full List<SoundCategory> type at runtime, so
        // Gson builds SoundCategory elements instead of generic maps.
        Type type = new TypeToken<List<SoundCategory>>() {
        }.getType();
        List<SoundCategory> favoriteSounds = gson.fromJson(json, type);

        // Newest favorites first
        Collections.reverse(favoriteSounds);

        favoriteList = (RecyclerView) findViewById(R.id.rcv_favorite);
        favoriteList.setAdapter(new FavoriteAdapter(this, favoriteSounds, App.getInstance().service));
        favoriteList.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        favoriteList.setLayoutManager(linearLayoutManager);

        if (isAdsRemoved()) {
            purchaseText.setVisibility(View.GONE);
        } else {
            // The price is shown only when listing details for remove_ads are available; otherwise
            // the label keeps its layout text.
            if (billingProcessor != null && billingProcessor.getPurchaseListingDetails("remove_ads") != null) {
                purchaseText.setText("Remove Ads " + billingProcessor.getPurchaseListingDetails("remove_ads").priceText);
            }
        }

        // The listener is set even when the label is hidden, so the purchase path is reachable
        // whenever the label is visible.
        purchaseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase("remove_ads");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
