/*
 * Wiring for SettingsActivity: onCreate registers this activity with its own view-change notifier,
 * setContentView then fires that notifier, and onViewChanged looks up the views, attaches click
 * listeners and calls onInitSettings. The static intent methods and IntentBuilder_ start the
 * screen from a context or a fragment, and startForResult chooses who receives the result. beans_
 * is a per-activity class-to-object map used through getBean and putBean.
 */
package com.talrivel.video.activities.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.talrivel.video.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the settings screen from activity_settings, its item clicks and the up button, then runs onInitSettings; builds intents that start SettingsActivity_.
 */
public final class SettingsActivity_ extends SettingsActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Per-activity notifier; its only listener is this activity, added in init_ while this
     * notifier is the current one.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Keyed by exact class; a later putBean for the same class replaces the earlier bean, and
     * getBean of an unknown class returns null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this activity's own so the registration in
        // init_ lands on onViewChangedNotifier_; without the swap onViewChanged would never be
        // called. The previous one is restored before setContentView.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes after super.onCreate and the restore; its notify runs onViewChanged, so the views
        // are bound and onInitSettings has run by the time onCreate returns.
        setContentView(R.layout.activity_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a caller expecting the wrong view type gets a ClassCastException at its
        // assignment, not here; a missing id gives null.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies, so replacing the content binds the fields again
        // and calls onInitSettings again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SettingsActivity_.IntentBuilder_ intent(Context context) {
        return new SettingsActivity_.IntentBuilder_(context);
    }

    public static SettingsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SettingsActivity_.IntentBuilder_(fragment);
    }

    public static SettingsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new SettingsActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling further up the class chain takes priority; the up button is handled here
        // only when nothing earlier claimed the item.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == android.R.id.home) {
            homeSelected();
            return true;
        }
        return false;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        textVersion = hasViews.internalFindViewById(R.id.text_version);
        View view_item_feedback = hasViews.internalFindViewById(R.id.item_feedback);
        // A layout without this item simply gets no listener instead of failing.
        if (view_item_feedback != null) {
            view_item_feedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.feedbackClicked();
                }
            });
        }
        View view_item_rate = hasViews.internalFindViewById(R.id.item_rate);
        if (view_item_rate != null) {
            view_item_rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity_.this.rateClicked();
                }
            });
        }
        // Runs after every field and click is bound.
        onInitSettings();
    }

    /**
     * openSettingsActivity uses the Context form with start(), while the fragment forms keep the
     * fragment so a result can go back to it.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SettingsActivity_.class);
        }

        /**
         * The fragment must be attached, because its activity becomes the builder's context.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Order: the support fragment, then the platform fragment, then an activity context, then
         * any other context (which gets no result).
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Wraps the builder's context for follow-up calls after the start.
            return new PostActivityStarter(context);
        }
    }
}
