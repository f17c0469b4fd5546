/*
 * Holds the settings screen's handlers while SettingsActivity_ does the wiring: it binds toolbar
 * and textVersion from the layout, runs onInitSettings once they are set, and routes the item
 * clicks and the up button here.
 */
package com.talrivel.video.activities.settings;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.talrivel.video.BuildConfig;
import com.talrivel.video.R;
import com.talrivel.video.activities.BaseActivity;
import com.talrivel.video.activities.feedback.FeedbackActivity_;
import com.talrivel.video.views.ratingbar.RatingManager;
import com.utils.ViewUtils;

/**
 * Settings screen: what the app holds for it, that is its version, the feedback form and the
 * store page for a rating.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Set by SettingsActivity_ when the content view is bound; null before that, so use it only
     * from onInitSettings onward.
     */
    protected Toolbar toolbar;

    protected TextView textVersion;

    public static void openSettingsActivity(Activity activity) {
        SettingsActivity_.intent(activity).start();
    }

    protected void onInitSettings() {
        setSupportActionBar(toolbar);
        // Works only after the line above, since the toolbar becomes the action bar there.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewUtils.setText(textVersion, getString(R.string.settings_version, BuildConfig.VERSION_NAME));
    }

    protected void feedbackClicked() {
        FeedbackActivity_.intent(this).start();
    }

    protected void rateClicked() {
        RatingManager.requestReview(this);
    }

    protected void homeSelected() {
        finish();
    }
}
