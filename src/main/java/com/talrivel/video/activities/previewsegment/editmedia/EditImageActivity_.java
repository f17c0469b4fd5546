/*
 * Subclass of `EditImageActivity` that binds its views and intent extras using AndroidAnnotations'
 * support classes. `onCreate` reads the extras before calling `super.onCreate`, then sets the
 * layout. `setContentView` notifies the registered listener, which is this activity, so
 * `onViewChanged` binds every view field and finally calls `onInitEditImageActivity`. As a result,
 * the base class's init always sees `key`, `segmentPos` and `frameRatio` already filled.
 * `IntentBuilder_` writes those same extras under matching names and starts the activity for a
 * result from a fragment, a support fragment or an activity.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public final class EditImageActivity_ extends EditImageActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * The extra names must match those used by both the builder and `injectExtras_`.
     */
    public static final String KEY_EXTRA = "key";

    public static final String SEGMENT_POS_EXTRA = "segmentPos";

    public static final String FRAME_RATIO_EXTRA = "frameRatio";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Beans keyed by their class; a later put for the same class overwrites the earlier one.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier while `super.onCreate` runs, then restores the
        // previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(
                onViewChangedNotifier_);
        // The extras are injected here, before any view work.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Triggers `notifyViewChanged`, which leads to `onViewChanged` and then the base class's
        // initialization.
        setContentView(R.layout.activity_edit_image);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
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

    public static EditImageActivity_.IntentBuilder_ intent(Context context) {
        return new EditImageActivity_.IntentBuilder_(context);
    }

    public static EditImageActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EditImageActivity_.IntentBuilder_(fragment);
    }

    public static EditImageActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new EditImageActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T)beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields are filled from the inflated layout; any id that is absent leaves its field
        // null.
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        layoutPlayer = hasViews.internalFindViewById(R.id.layout_player);
        thumbnail = hasViews.internalFindViewById(R.id.thumbnail);
        thumbnailBg = hasViews.internalFindViewById(R.id.thumbnailBg);
        angleEditView = (com.talrivel.video.views.AngleEditView) hasViews.internalFindViewById(R.id.angleEditView);
        btnAction = hasViews.internalFindViewById(R.id.btnAction);
        if (btnAction != null) {
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditImageActivity_.this.btnActionClicked();
                }
            });
        }
        // Called last, so every view field is already assigned.
        onInitEditImageActivity();
    }

    /**
     * Missing keys leave the base defaults in place: key 0, segmentPos -1, frameRatio 1.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(KEY_EXTRA)) {
                key = extras_.getLong(KEY_EXTRA);
            }
            if (extras_.containsKey(SEGMENT_POS_EXTRA)) {
                segmentPos = extras_.getInt(SEGMENT_POS_EXTRA);
            }
            if (extras_.containsKey(FRAME_RATIO_EXTRA)) {
                frameRatio = extras_.getFloat(FRAME_RATIO_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras from the new intent; views and initialization are not run again.
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<EditImageActivity_.IntentBuilder_> {

        private Fragment fragment_;

        private androidx.fragment.app.Fragment supportFragment_;

        public IntentBuilder_(Context context) {
            super(context, EditImageActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EditImageActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), EditImageActivity_.class);
            supportFragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Priority is support fragment, then framework fragment, then activity. A context that
            // is not an Activity starts without expecting a result.
            if (supportFragment_!= null) {
                supportFragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if ((context instanceof Activity)) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public EditImageActivity_.IntentBuilder_ key(long key) {
            return super.extra(KEY_EXTRA, key);
        }

        public EditImageActivity_.IntentBuilder_ segmentPos(int segmentPos) {
            return super.extra(SEGMENT_POS_EXTRA, segmentPos);
        }

        public EditImageActivity_.IntentBuilder_ frameRatio(float frameRatio) {
            return super.extra(FRAME_RATIO_EXTRA, frameRatio);
        }

    }

}
