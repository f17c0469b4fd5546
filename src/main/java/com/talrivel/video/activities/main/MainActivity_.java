/*
 * Wraps the home screen: it inflates activity_main, binds its views, wires the FAB and the
 * settings menu item, then calls onInitMain, and it builds intents that open it. onCreate makes
 * this activity's own notifier current around init_ and super.onCreate, so the listener
 * registration goes to it. setContentView then inflates the layout and calls back onViewChanged.
 * The menu is inflated in onCreateOptionsMenu, and onOptionsItemSelected passes menu_settings to
 * menuSettings only after the superclass declines the item. IntentBuilder_ starts the screen
 * through whichever fragment, activity or plain context it was built from.
 */
package com.talrivel.video.activities.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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
 * Binds the home screen's views from activity_main, the FAB click and the settings menu item, then
 * runs onInitMain; builds intents that start MainActivity_.
 */
public final class MainActivity_ extends MainActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Current notifier only while onCreate runs init_ and super.onCreate. After that, only the
     * setContentView overrides below notify it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Bean cache behind BeanHolder, keyed by exact class. getBean gives null for any class that
     * was never stored.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaced, and the restore below puts it back,
        // so the shared static state is left as it was found.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so onInitMain (run from onViewChanged) registers
        // its activity result launcher before the activity starts.
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast. A view whose type differs from the field it is assigned to fails at that
        // assignment in onViewChanged.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Any later call, through any of the three overloads, rebinds all seventeen fields, sets a
        // new FAB listener and runs onInitMain again.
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

    /**
     * Entry points for opening the home screen. The overloads differ only in where startForResult
     * sends the result.
     */
    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // menu_main is inflated before super is called, so the superclass sees its items. Whether
        // the menu shows depends on the value super returns.
        menuInflater.inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A superclass that handles the item ends the call here. Only menu_settings reaches
        // menuSettings, and any other unhandled item returns false.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.menu_settings) {
            menuSettings();
            return true;
        }
        return false;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from activity_main leaves its field null. Only fab is null-checked below,
        // and every other field reaches onInitMain as found.
        rootLayout = hasViews.internalFindViewById(R.id.root_layout);
        contentLayout = hasViews.internalFindViewById(R.id.content_layout);
        placeholderView = hasViews.internalFindViewById(R.id.placeholder_view);
        animatedLayout = hasViews.internalFindViewById(R.id.animated_layout);
        animatedOutline = hasViews.internalFindViewById(R.id.animated_outline);
        animatedLogo = hasViews.internalFindViewById(R.id.animated_logo);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        mainHintGrey = hasViews.internalFindViewById(R.id.main_hint_grey);
        mainHintWhite = hasViews.internalFindViewById(R.id.main_hint_white);
        btnStart = hasViews.internalFindViewById(R.id.btn_start);
        imageDots = hasViews.internalFindViewById(R.id.image_dots);
        ratingBar = hasViews.internalFindViewById(R.id.rating_bar);
        recyclerView = hasViews.internalFindViewById(R.id.recycler_view);
        progress = hasViews.internalFindViewById(R.id.progress);
        suggestionOutline = hasViews.internalFindViewById(R.id.suggestion_outline);
        fab = hasViews.internalFindViewById(R.id.fab);
        appBar = hasViews.internalFindViewById(R.id.app_bar);
        // Without a fab in the layout, no click is wired and fabClicked is never called.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity_.this.fabClicked(view);
                }
            });
        }
        // Runs after every field and the click are bound.
        onInitMain();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        /**
         * The fragment must be attached, because its activity becomes the builder's context.
         */
        public IntentBuilder_(Fragment fragment) {
            // getActivity is read once, here, so the fragment must already be attached or the
            // builder's context is null.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Order: the support fragment, then the platform fragment, then an activity context, then
         * any other context (which gets no result).
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starting through a fragment delivers the result to that fragment instead of its host
            // activity. The support fragment is tried first.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        // This path drops the request code, because a context that is not an
                        // activity cannot receive a result.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }
    }
}
