/*
 * Wires LaunchActivity to its launch layout and builds intents that open it. onCreate makes this
 * activity's notifier the current one, registers the activity as its listener, runs the parent's
 * onCreate, restores the old notifier, and then sets the layout. Each setContentView overload then
 * tells the notifier, whose callback onViewChanged stores the logo view in aniLogoView. A
 * per-instance map holds beans keyed by class.
 */
package com.talrivel.video.activities.launch;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.talrivel.video.R;
import com.talrivel.video.views.logo.AniLogoView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LaunchActivity_ extends LaunchActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Only listeners registered while this notifier was current hear of content view changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap lets init_ register on this notifier; without it onViewChanged would never fire
        // and aniLogoView would stay null.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so aniLogoView is assigned here, after
        // super.onCreate and before LaunchActivity.onStart uses it.
        setContentView(R.layout.activity_launch);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after every content change rebinds aniLogoView to the view in the new
        // hierarchy, or to null if that hierarchy has no such id.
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

    public static LaunchActivity_.IntentBuilder_ intent(Context context) {
        return new LaunchActivity_.IntentBuilder_(context);
    }

    public static LaunchActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new LaunchActivity_.IntentBuilder_(fragment);
    }

    public static LaunchActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new LaunchActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Returns null when nothing was stored for that class.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the field null, and a view of another type throws ClassCastException
        // here.
        aniLogoView = (AniLogoView) hasViews.internalFindViewById(R.id.aniLogoView);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, LaunchActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Needs an attached fragment, since getActivity() supplies the intent's context.
            super(fragment.getActivity(), LaunchActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), LaunchActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starting through the fragment that built the intent sends the result to that
            // fragment's onActivityResult rather than to its activity.
            if (fragmentSupport != null) {
                fragmentSupport.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        // A plain Context cannot get a result back, so requestCode is ignored on
                        // this path.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }
}
