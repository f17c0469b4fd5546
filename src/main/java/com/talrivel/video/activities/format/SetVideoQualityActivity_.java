/*
 * Binds the quality screen's layout to SetVideoQualityActivity and builds intents that open it.
 * onCreate makes this activity's notifier the current one, registers the activity as its listener,
 * runs the parent's onCreate, restores the old notifier, and then sets the layout. Every
 * setContentView overload fires the notifier. Its callback, onViewChanged, looks up six views by
 * id, stores them in the inherited fields and then calls onInit. A per-instance map holds beans
 * keyed by class.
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
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.airbnb.lottie.LottieAnimationView;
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

/**
 * 设置视频质量界面
 */
public final class SetVideoQualityActivity_ extends SetVideoQualityActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Only listeners registered while this notifier was the current one are told when the content
     * view changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Beans are keyed by their exact class, so a later putBean for the same class replaces the
     * earlier bean.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this activity's notifier current means the registration in init_, and any made
        // during the parent's onCreate, land on it; the previous notifier is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This must follow the registration because setting the layout triggers onViewChanged, so
        // the view fields are still null while super.onCreate runs.
        setContentView(R.layout.activity_set_video_quality);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A missing id yields null, and a view of another type fails at the
        // caller's cast in onViewChanged.
        return (T) findViewById(id);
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

    public static SetVideoQualityActivity_.IntentBuilder_ intent(Context context) {
        return new SetVideoQualityActivity_.IntentBuilder_(context);
    }

    public static SetVideoQualityActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SetVideoQualityActivity_.IntentBuilder_(fragment);
    }

    public static SetVideoQualityActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new SetVideoQualityActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Returns null when no bean was stored for that class.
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
        fileSize = (TextView) hasViews.internalFindViewById(R.id.file_size);
        aniView = (LottieAnimationView) hasViews.internalFindViewById(R.id.aniView);
        // Runs only after all six fields are assigned, so onInit can use them; it runs again on
        // any later setContentView call.
        onInit();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, SetVideoQualityActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached, since getActivity() supplies the intent's context.
            super(fragment.getActivity(), SetVideoQualityActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SetVideoQualityActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment takes precedence over the platform fragment, which takes
            // precedence over the context, so the result returns to whichever one built the
            // intent.
            if (fragmentSupport != null) {
                fragmentSupport.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the screen
                        // is only started and requestCode is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }
}
