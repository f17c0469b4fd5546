package com.talrivel.video.views.ratingbar;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.utils.CommonUtils;

/**
 * Asks the user for a review of the app in the store.
 */
public class RatingManager {

    /**
     * Opens the app's page in the store app (or whatever handles store links). The activity is the
     * one the prompt was shown on; the page opens as a task of its own.
     */
    public static void requestReview(@Nullable Activity activity) {
        CommonUtils.goToMarket();
    }
}
