/*
 * Binds EditVideoActivity to its layout, intent extras and saved state. onCreate installs its own
 * view-change notifier while the extras and saved state are injected and super.onCreate runs, then
 * puts the previous notifier back. setContentView then fires onViewChanged, which looks up the
 * views into the inherited fields, attaches click handlers and finally calls
 * onInitBaseVideoPreview. IntentBuilder_ builds the launching intent from a Context, a framework
 * Fragment or a support Fragment, and routes startForResult through whichever one it was built
 * with. Extras are read again whenever setIntent supplies a new intent.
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

public final class EditVideoActivity_
    extends EditVideoActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them;
     * both sides must use the same strings.
     */
    public final static String KEY_EXTRA = "key";
    public final static String SEGMENT_POS_EXTRA = "segmentPos";
    public final static String FRAME_RATIO_EXTRA = "frameRatio";
    public final static String ITEM_KEY_EXTRA = "itemKey";
    /**
     * Notifier through which onViewChanged is fired after each setContentView.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store for BeanHolder, keyed by class; getBean returns null for a class that was never
     * put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only during init_ and super.onCreate, so that this instance
        // registers as its listener. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The view fields are bound by onViewChanged, which this call triggers after
        // super.onCreate has already run.
        setContentView(R.layout.activity_edit_video);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Runs before super.onCreate, so the extras and the restored initStartMs are in place when the
     * base class initialises.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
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

    public static EditVideoActivity_.IntentBuilder_ intent(Context context) {
        return new EditVideoActivity_.IntentBuilder_(context);
    }

    public static EditVideoActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EditVideoActivity_.IntentBuilder_(fragment);
    }

    public static EditVideoActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new EditVideoActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public<T > T getBean(Class<T> clazz) {
        return((T) beans_.get(clazz));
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
        viewPlaying = hasViews.internalFindViewById(R.id.view_playing);
        layoutPlayer = hasViews.internalFindViewById(R.id.layout_player);
        playerView = ((PlayerView) hasViews.internalFindViewById(R.id.player_view));
        progressLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout));
        progress = ((SeekBar) hasViews.internalFindViewById(R.id.progress));
        progressMax = ((TextView) hasViews.internalFindViewById(R.id.progress_max));
        progressCurrent = ((TextView) hasViews.internalFindViewById(R.id.progress_current));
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
        // This view is needed only for its click handler, so it is held in a local rather than a
        // field.
        View view_exo_content_frame = hasViews.internalFindViewById(R.id.exo_content_frame);
        if (actionButtonPlay!= null) {
            actionButtonPlay.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (thumbnail!= null) {
            thumbnail.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (playerView!= null) {
            playerView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (layoutPlayer!= null) {
            layoutPlayer.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (exoWrapper!= null) {
            exoWrapper.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (view_exo_content_frame!= null) {
            view_exo_content_frame.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditVideoActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (btnAction!= null) {
            btnAction.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditVideoActivity_.this.btnActionClicked();
                }

            }
            );
        }
        // The base preview setup runs last, after every view and click handler is bound.
        onInitBaseVideoPreview();
    }

    /**
     * Each extra is copied only when present, so a missing extra leaves its field unchanged; a
     * null bundle changes nothing.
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
            if (extras_.containsKey(ITEM_KEY_EXTRA)) {
                itemKey = extras_.getLong(ITEM_KEY_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("initStartMs", initStartMs);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        initStartMs = savedInstanceState.getLong("initStartMs");
    }

    /**
     * Fluent builder in which each setter stores one extra and returns the builder.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<EditVideoActivity_ .IntentBuilder_>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, EditVideoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EditVideoActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), EditVideoActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the long under KEY_EXTRA; start passes 0 here when it has no drawable to hand
         * over.
         */
        public EditVideoActivity_.IntentBuilder_ key(long key) {
            return super.extra(KEY_EXTRA, key);
        }

        public EditVideoActivity_.IntentBuilder_ segmentPos(int segmentPos) {
            return super.extra(SEGMENT_POS_EXTRA, segmentPos);
        }

        public EditVideoActivity_.IntentBuilder_ frameRatio(float frameRatio) {
            return super.extra(FRAME_RATIO_EXTRA, frameRatio);
        }

        public EditVideoActivity_.IntentBuilder_ itemKey(long itemKey) {
            return super.extra(ITEM_KEY_EXTRA, itemKey);
        }

    }

}
