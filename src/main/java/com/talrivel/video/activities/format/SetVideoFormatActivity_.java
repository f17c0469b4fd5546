/*
 * Binds SetVideoFormatActivity to its layout and provides the builder that launches it. onCreate
 * swaps in this activity's OnViewChangedNotifier while it registers itself, then restores the
 * previous one and inflates activity_set_video_format. Each setContentView override fires the
 * notifier, which calls onViewChanged; that method looks up the four views and then runs onInit.
 * IntentBuilder_ builds the launch intent from a context, a platform fragment or a support
 * fragment, and decides which of them starts the activity for a result.
 */
package com.talrivel.video.activities.format;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.talrivel.video.R;
import com.talrivel.video.views.effects.EffectsListView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SetVideoFormatActivity_
        extends SetVideoFormatActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration in init_ go to this activity's notifier. The previous
        // notifier is put back right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating here, after the notifier is restored, is what triggers onViewChanged and so
        // onInit. As a result every view field is assigned before onInit reads it.
        setContentView(R.layout.activity_set_video_format);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static SetVideoFormatActivity_.IntentBuilder_ intent(Context context) {
        return new SetVideoFormatActivity_.IntentBuilder_(context);
    }

    public static SetVideoFormatActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SetVideoFormatActivity_.IntentBuilder_(fragment);
    }

    public static SetVideoFormatActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new SetVideoFormatActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast of a HashMap lookup; a class never passed to putBean yields null.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        previewContainer = (FrameLayout) hasViews.internalFindViewById(R.id.preview_container);
        thumbnail = (ImageView) hasViews.internalFindViewById(R.id.thumbnail);
        filtersListView = (EffectsListView) hasViews.internalFindViewById(R.id.filters_list_view);
        // onInit runs only after all four fields have been looked up, because it uses toolbar and
        // filtersListView straight away.
        onInit();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<SetVideoFormatActivity_.IntentBuilder_> {

        private Fragment fragment_;

        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SetVideoFormatActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment-based builders use the fragment's host activity as context and keep the
            // fragment, so the result is delivered back to that fragment.
            super(fragment.getActivity(), SetVideoFormatActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SetVideoFormatActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment takes precedence over a platform fragment, which takes precedence
            // over an Activity context. Only these three branches deliver a result.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                // With a non-Activity context the activity is started without a result, and
                // requestCode is not used.
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }

}
