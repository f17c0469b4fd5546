/*
 * Concrete subclass of HighlightsActivity that is the activity actually launched, and the only
 * place its views, click handlers and intent extras are wired. onCreate reads the extras before
 * the parent's onCreate and sets the layout afterwards. Setting the layout triggers onViewChanged,
 * which binds the view fields, attaches click handlers and then runs the parent's init hooks. The
 * nested IntentBuilder_ carries the same three extras when the activity is launched from a
 * context, a platform fragment or a support fragment.
 */
package com.talrivel.video.activities.previewvideo.highlights;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talrivel.video.R;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.ToolbarTitle;
import com.talrivel.video.views.exo.ExoControlsWrapper;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HighlightsActivity_
        extends HighlightsActivity
        implements BeanHolder, HasViews, OnViewChangedListener
{
    /**
     * Extra names shared by the builder that writes them and injectExtras_ that reads them; they
     * must match on both sides.
     */
    public static final String FRAME_RATIO_EXTRA = "frameRatio";
    public static final String KEY_EXTRA = "key";
    public static final String MEDIA_FILE_ID_EXTRA = "mediaFileId";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-activity bean store keyed by class; getBean returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity's own notifier is made current while init_ registers this activity as a
        // listener, then the previous one is restored so other objects don't register on it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate so mediaFileId, frameRatio and key are already
        // set when the parent's setup runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last fires notifyViewChanged, which calls onViewChanged and binds all
        // views after the parent's onCreate.
        setContentView(R.layout.activity_highlights_video);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Each setContentView overload notifies listeners, so views are rebound whichever overload is
     * used.
     */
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

    public static HighlightsActivity_.IntentBuilder_ intent(Context context) {
        return new HighlightsActivity_.IntentBuilder_(context);
    }

    public static HighlightsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new HighlightsActivity_.IntentBuilder_(fragment);
    }

    public static HighlightsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new HighlightsActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Unchecked cast: a bean stored under a class with an object of another type fails only
        // where the caller uses it.
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    /**
     * Binds the fields of this activity and its parents from the layout ids, then wires the click
     * handlers.
     */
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
        fab = ((FloatingActionButton) hasViews.internalFindViewById(R.id.fab));
        View view_exo_content_frame = hasViews.internalFindViewById(R.id.exo_content_frame);
        // Each view is null-checked, so a layout without that id just skips the listener. Six
        // views (play button, thumbnail, player view, player layout, exo wrapper, content frame)
        // route to layoutPlayerClicked.
        if (actionButtonPlay != null) {
            actionButtonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HighlightsActivity_.this.layoutPlayerClicked();
                }
            });
        }
        if (thumbnail != null) {
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HighlightsActivity_.this.layoutPlayerClicked();
                }
            });
        }
        if (playerView != null) {
            playerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HighlightsActivity_.this.layoutPlayerClicked();
                }
            });
        }
        if (layoutPlayer != null) {
            layoutPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HighlightsActivity_.this.layoutPlayerClicked();
                }
            });
        }
        if (exoWrapper != null) {
            exoWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HighlightsActivity_.this.layoutPlayerClicked();
                }
            });
        }
        if (view_exo_content_frame!= null) {
            view_exo_content_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HighlightsActivity_.this.layoutPlayerClicked();
                }
            });
        }
        if (btnAction != null) {
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HighlightsActivity_.this.btnActionClicked();
                }
            });
        }
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HighlightsActivity_.this.fabClicked();
                }
            });
        }
        // Runs only after every field above is bound, so the init hooks can use the views.
        onInitBaseVideoPreview();
        onInitTrans();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Fields are overwritten only for extras that are present, so missing ones keep their
        // defaults: mediaFileId -1, frameRatio 1.
        if (extras_!= null) {
            if (extras_.containsKey(KEY_EXTRA)) {
                key = extras_.getLong(KEY_EXTRA);
            }
            if (extras_.containsKey(MEDIA_FILE_ID_EXTRA)) {
                mediaFileId = extras_.getInt(MEDIA_FILE_ID_EXTRA);
            }
            if (extras_.containsKey(FRAME_RATIO_EXTRA)) {
                frameRatio = extras_.getFloat(FRAME_RATIO_EXTRA);
            }
        }
    }

    /**
     * Re-reads the extras whenever a new intent replaces the current one.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<HighlightsActivity_.IntentBuilder_> 
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, HighlightsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), HighlightsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), HighlightsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Launch order: support fragment, then platform fragment, then an Activity context; any
         * other context starts the activity with no result callback. lastOptions carries the
         * bundle set with withOptions, such as the shared-element transition.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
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
            return new PostActivityStarter(context);
        }

        /**
         * Each setter writes one extra and returns the builder so calls can be chained.
         */
        public HighlightsActivity_.IntentBuilder_ key(long key) {
            return ((HighlightsActivity_.IntentBuilder_) super.extra(KEY_EXTRA, key));
        }

        public HighlightsActivity_.IntentBuilder_ mediaFileId(int mediaFileId) {
            return ((HighlightsActivity_.IntentBuilder_) super.extra(MEDIA_FILE_ID_EXTRA, mediaFileId));
        }

        public HighlightsActivity_.IntentBuilder_ frameRatio(float frameRatio) {
            return ((HighlightsActivity_.IntentBuilder_) super.extra(FRAME_RATIO_EXTRA, frameRatio));
        }

    }

}
