/*
 * Subclass through which ManualEditVideoActivity is launched and wired with the
 * org.androidannotations API. onCreate installs its own OnViewChangedNotifier, reads the launch
 * extras and a saved initStartMs, then inflates activity_edit_video. Through the notifier,
 * setContentView calls onViewChanged, which looks up every view field and attaches click handlers.
 * IntentBuilder_ writes the same extra keys that injectExtras_ reads. It starts the activity for a
 * result from a support fragment, a framework fragment or an Activity, in that order of
 * preference.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.talrivel.video.R;
import com.talrivel.video.views.BubbleSeekBar;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.ToolbarTitle;
import com.talrivel.video.views.exo.ExoControlsWrapper;
import com.talrivel.video.views.tips.TipsView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Intents must name this class, because only it fills the parent's fields from extras and views;
 * the parent's start() targets it for that reason.
 */
public final class ManualEditVideoActivity_
    extends ManualEditVideoActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Each key constant is used both by IntentBuilder_ when writing and by injectExtras_ when
     * reading, so both sides use the same string.
     */
    public final static String KEY_EXTRA = "key";

    public final static String SEGMENT_POS_EXTRA = "segmentPos";

    public final static String FRAME_RATIO_EXTRA = "frameRatio";

    public final static String ITEM_KEY_EXTRA = "itemKey";

    public final static String SHOW_HIGHLIGHTS_EXTRA = "showHighlights";

    /**
     * Owned by this activity. Every setContentView variant calls it, so onViewChanged runs after
     * each content change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in around init_ and super.onCreate, so the
        // registerOnViewChangedListener call in init_ registers with this notifier; the previous
        // one is restored afterwards. setContentView comes after super.onCreate, so the base
        // onCreate runs before any view field is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_edit_video);
    }

    /**
     * Lets onViewChanged look up views through the HasViews interface.
     */
    @Override
    public<T extends View > T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Runs before super.onCreate, so the base class already sees key, segmentPos, frameRatio,
     * itemKey, showHighlights and any saved initStartMs.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifies only after the layout is in place, so onViewChanged finds the new views.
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

    /**
     * Entry points to IntentBuilder_. The Fragment variants make startForResult deliver the result
     * to that fragment.
     */
    public static ManualEditVideoActivity_.IntentBuilder_ intent(Context context) {
        return new ManualEditVideoActivity_.IntentBuilder_(context);
    }

    public static ManualEditVideoActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ManualEditVideoActivity_.IntentBuilder_(fragment);
    }

    public static ManualEditVideoActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new ManualEditVideoActivity_.IntentBuilder_(fragment);
    }

    /**
     * Bean store keyed by class for the BeanHolder interface. getBean returns null for a class
     * that was never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    @SuppressWarnings("unchecked")
    public<T > T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    @Override
    public<T > void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((ToolbarTitle) hasViews.internalFindViewById(R.id.toolbar));
        actionButtonPlay = ((ImageView) hasViews.internalFindViewById(R.id.action_button_play));
        actionButtonReplay = ((ImageView) hasViews.internalFindViewById(R.id.action_button_replay));
        playerBgView = ((PlayerBgView) hasViews.internalFindViewById(R.id.layout_top));
        viewPlaying = ((View) hasViews.internalFindViewById(R.id.view_playing));
        layoutPlayer = ((View) hasViews.internalFindViewById(R.id.layout_player));
        playerView = ((PlayerView) hasViews.internalFindViewById(R.id.player_view));
        progressLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout));
        progress = ((SeekBar) hasViews.internalFindViewById(R.id.progress));
        progressMax = ((TextView) hasViews.internalFindViewById(R.id.progress_max));
        progressCurrent = ((TextView) hasViews.internalFindViewById(R.id.progress_current));
        // No cast is written here because the generic internalFindViewById takes the type of the
        // field.
        actionButtonMute = hasViews.internalFindViewById(R.id.action_button_mute);
        exoWrapper = ((ExoControlsWrapper) hasViews.internalFindViewById(R.id.exoWrapper));
        thumbnail = ((ImageView) hasViews.internalFindViewById(R.id.thumbnail));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        btnAction = ((FabImageView) hasViews.internalFindViewById(R.id.btnAction));
        speedSeekbar = ((BubbleSeekBar) hasViews.internalFindViewById(R.id.speed_seekbar));
        volumeSeekbar = ((BubbleSeekBar) hasViews.internalFindViewById(R.id.volume_seekbar));
        optionsListLayout = hasViews.internalFindViewById(R.id.include);
        btnDone = hasViews.internalFindViewById(R.id.done);
        tipsView = ((TipsView) hasViews.internalFindViewById(R.id.tips_view));
        // exo_content_frame has no field; it is looked up only to get the same click handler.
        View view_generated_1 = (View) hasViews.internalFindViewById(R.id.exo_content_frame);
        if (actionButtonPlay!= null) {
            actionButtonPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ManualEditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (thumbnail!= null) {
            thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ManualEditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (playerView!= null) {
            playerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ManualEditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (layoutPlayer!= null) {
            layoutPlayer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ManualEditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (exoWrapper!= null) {
            exoWrapper.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ManualEditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (view_generated_1!= null) {
            view_generated_1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ManualEditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (btnAction!= null) {
            btnAction.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ManualEditVideoActivity_.this.btnActionClicked();
                }

            }
            );
        }
        onInitBaseVideoPreview();
    }

    private void injectExtras_() {
        // A field is set only when its key is present, so a missing extra leaves that field's
        // earlier value.
        Bundle extras_ = getIntent().getExtras();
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
            if (extras_.containsKey(ITEM_KEY_EXTRA)) {
                itemKey = extras_.getLong(ITEM_KEY_EXTRA);
            }
            if (extras_.containsKey(SHOW_HIGHLIGHTS_EXTRA)) {
                showHighlights = extras_.getBoolean(SHOW_HIGHLIGHTS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras so the fields follow a new Intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only initStartMs is saved; restoreSavedInstanceState_ reads it back under the same key
        // on the next onCreate.
        super.onSaveInstanceState(outState);
        outState.putLong("initStartMs", initStartMs);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle on a first launch leaves initStartMs untouched.
        if (savedInstanceState == null) {
            return ;
        }
        initStartMs = ((long) savedInstanceState.getLong("initStartMs"));
    }

    /**
     * Fluent builder: each setter stores one extra and returns the builder for chaining.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ManualEditVideoActivity_.IntentBuilder_>
    {

        /**
         * The constructor used sets at most one of these two fields. When both are null, the
         * activity is launched from the context.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ManualEditVideoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ManualEditVideoActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), ManualEditVideoActivity_.class);
            fragmentSupport_ = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment comes first, then the framework fragment, then an Activity
            // context through ActivityCompat; each of these passes lastOptions, such as the scene
            // transition. A context that is not an Activity falls back to startActivity, which
            // returns no result, so requestCode goes unused on that path.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Carries the ObjectsHolder id of the transition drawable when the parent's start() has
         * one, else 0.
         */
        public ManualEditVideoActivity_.IntentBuilder_ key(long key) {
            return super.extra(KEY_EXTRA, key);
        }

        public ManualEditVideoActivity_.IntentBuilder_ segmentPos(int segmentPos) {
            return super.extra(SEGMENT_POS_EXTRA, segmentPos);
        }

        public ManualEditVideoActivity_.IntentBuilder_ frameRatio(float frameRatio) {
            return super.extra(FRAME_RATIO_EXTRA, frameRatio);
        }

        /**
         * Read back into the itemKey field when the activity is created.
         */
        public ManualEditVideoActivity_.IntentBuilder_ itemKey(long itemKey) {
            return super.extra(ITEM_KEY_EXTRA, itemKey);
        }

        /**
         * Read back into showHighlights, which initList() passes to the decoration.
         */
        public ManualEditVideoActivity_.IntentBuilder_ showHighlights(boolean showHighlights) {
            return super.extra(SHOW_HIGHLIGHTS_EXTRA, showHighlights);
        }

    }

}
