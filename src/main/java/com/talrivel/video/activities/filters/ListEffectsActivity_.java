/*
 * Prepares ListEffectsActivity during creation. It reads the long "key" extra into key before
 * super.onCreate, then, after setContentView, binds the toolbar and the effects list and runs
 * onInit. IntentBuilder_ carries that extra through key() and picks how to start the screen for a
 * result.
 */
package com.talrivel.video.activities.filters;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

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
 * Start this class, not ListEffectsActivity. Only this class binds the view fields and calls
 * onInit.
 */
public final class ListEffectsActivity_
        extends ListEffectsActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Holds this screen's view-changed listener; every setContentView overload notifies it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    /**
     * The extra name is shared by injectExtras_ and IntentBuilder_.key, so the writing and reading
     * sides agree.
     */
    public static final String KEY_EXTRA = "key";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so the listener
        // registered in init_ belongs to this screen; the previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so key is already set when onInit runs from
        // setContentView.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_list_effects);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    private void injectExtras_() {
        // getExtras returns null for an intent that has no extras, hence the null check.
        Bundle extras_ = getIntent().getExtras();
        // A missing extra leaves key at its default, and onInit then finds no genre.
        if (extras_ != null && extras_.containsKey(KEY_EXTRA)) {
            // Read as a long; Bundle.getLong gives 0 when the value was stored as another type.
            key = extras_.getLong(KEY_EXTRA);
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A new intent changes key only when it carries the extra; otherwise the previous key
        // stays. onInit does not run again here.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the layout is set, so a later setContentView rebinds both
        // fields and runs onInit again.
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

    public static ListEffectsActivity_.IntentBuilder_ intent(Context context) {
        return new ListEffectsActivity_.IntentBuilder_(context);
    }

    public static ListEffectsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ListEffectsActivity_.IntentBuilder_(fragment);
    }

    public static ListEffectsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ListEffectsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // The unchecked cast holds because putBean stores each bean under its own class.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        effectsList = (RecyclerView) hasViews.internalFindViewById(R.id.effects_list);
        // onInit runs only after both fields are assigned.
        onInit();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<ListEffectsActivity_.IntentBuilder_> {

        private Fragment fragment_;

        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ListEffectsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ListEffectsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ListEffectsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment takes precedence over a platform fragment, then an activity
            // context; any other context starts the screen without a result, and requestCode is
            // ignored.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public ListEffectsActivity_.IntentBuilder_ key(long key) {
            // Stores the id under KEY_EXTRA as a long, the type injectExtras_ reads back.
            return super.extra(KEY_EXTRA, key);
        }
    }

}
