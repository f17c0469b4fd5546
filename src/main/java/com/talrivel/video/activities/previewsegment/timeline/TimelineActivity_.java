/*
 * Concrete subclass that wires TimelineActivity into the AndroidAnnotations runtime. During
 * onCreate it installs its own view-change notifier and registers itself as listener. It copies
 * the key and isManualMode extras into fields before super.onCreate runs, then restores the
 * previous notifier and sets the layout. Every setContentView overload notifies the listener, so
 * onViewChanged binds the view fields, attaches click handlers and starts the base initialisation.
 * IntentBuilder_ builds the launch intent with those two extras and chooses how to start it for a
 * result.
 */
package com.talrivel.video.activities.previewsegment.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talrivel.video.R;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.logo.ShadowAniLogoView;
import com.talrivel.video.views.tips.TipsView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TimelineActivity_ extends TimelineActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the previously installed notifier. Registration in init_
        // therefore goes to this activity's own notifier, and the global one is put back after
        // super.onCreate so other components are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate so the base class already sees key and
        // isManualMode.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the global notifier is restored. The setContentView override
        // still notifies this activity's own notifier, so onViewChanged runs.
        setContentView(R.layout.activity_timeline_film);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a mismatched view type only fails with ClassCastException
        // where the caller assigns it.
        return ((T) findViewById(id));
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * Beans are keyed by class; getBean returns null for an absent type, and putBean replaces any
     * earlier bean of that type.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanType) {
        return ((T) beans_.get(beanType));
    }

    @Override
    public <T> void putBean(Class<T> beanType, T bean) {
        beans_.put(beanType, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these lookups yields null if the layout lacks the id, which is why the click
        // listeners are attached only after a null check.
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        layoutPlayer = hasViews.internalFindViewById(R.id.layout_player);
        progressLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout);
        progress = (ProgressBar) hasViews.internalFindViewById(R.id.progress);
        progressMax = (TextView) hasViews.internalFindViewById(R.id.progress_max);
        progressCurrent = (TextView) hasViews.internalFindViewById(R.id.progress_current);
        actionButtonPlay = (ImageView) hasViews.internalFindViewById(R.id.action_button_play);
        actionButtonReplay = (ImageView) hasViews.internalFindViewById(R.id.action_button_replay);
        playerBgView = (PlayerBgView) hasViews.internalFindViewById(R.id.layout_top);
        viewPlaying = hasViews.internalFindViewById(R.id.view_playing);
        previewContainer = (FrameLayout) hasViews.internalFindViewById(R.id.preview_container);
        playerContainer = (FrameLayout) hasViews.internalFindViewById(R.id.player_container);
        thumbnail = (ImageView) hasViews.internalFindViewById(R.id.thumbnail);
        aniLogoShadow = (ShadowAniLogoView) hasViews.internalFindViewById(R.id.aniLogoShadow);
        recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerView);
        btnAction = (FabImageView) hasViews.internalFindViewById(R.id.btnAction);
        btnDelete = (FloatingActionButton) hasViews.internalFindViewById(R.id.btnDelete);
        tipsView = (TipsView) hasViews.internalFindViewById(R.id.tips_view);
        if (btnAction != null) {
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimelineActivity_.this.btnActionClicked();
                }
            });
        }
        if (playerContainer != null) {
            playerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimelineActivity_.this.playerContainerClicked();
                }
            });
        }
        // Called last so the base initialisation finds every view field bound.
        onInitBaseVideoPreviewActivity();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A missing extras bundle or key leaves the field at its current value.
        if (extras_!= null) {
            if (extras_.containsKey("key")) {
                key = extras_.getLong("key");
            }
            if (extras_.containsKey("isManualMode")) {
                isManualMode = extras_.getBoolean("isManualMode");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading the extras lets a new intent overwrite key and isManualMode.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TimelineActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), TimelineActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), TimelineActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment takes precedence, then a platform fragment, then an Activity
            // context. Any other context uses plain startActivity, so no result is delivered.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the same context the builder was created with.
            return new PostActivityStarter(context);
        }

        /**
         * Writes the long under "key", the name injectExtras_ reads and KEY_EXTRA holds.
         */
        public TimelineActivity_.IntentBuilder_ key(long key) {
            return (TimelineActivity_.IntentBuilder_) super.extra("key", key);
        }

        public TimelineActivity_.IntentBuilder_ isManualMode(boolean isManualMode) {
            return (TimelineActivity_.IntentBuilder_) super.extra("isManualMode", isManualMode);
        }
    }

    /**
     * These names must match the strings used by injectExtras_ and the builder methods.
     */
    public static final String KEY_EXTRA = "key";
    public static final String IS_MANUAL_MODE_EXTRA = "isManualMode";
}
