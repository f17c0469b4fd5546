/*
 * Wires VideoPreviewActivity to its layout in a fixed order. onCreate makes this instance's
 * notifier current, registers the activity on it and reads key from the launch intent. It then
 * runs the base onCreate and finally sets the layout. Setting any content view notifies the
 * registered listener, whose onViewChanged looks up every view field, attaches the click handlers
 * and then calls onInitBaseVideoPreview. IntentBuilder_ builds the launch intent and starts it
 * from a support fragment, a platform fragment or a context, and that choice decides where the
 * result for a request code goes.
 */
package com.talrivel.video.activities.previewvideo.result;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.exoplayer2.ui.PlayerView;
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

/**
 * Concrete subclass to launch through the intent(...) builders. It reads the extras, binds the
 * views and wires the click handlers for VideoPreviewActivity.
 */
public final class VideoPreviewActivity_
    extends VideoPreviewActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra name under which the builder writes key and injectExtras_ reads it back.
     */
    public final static String KEY_EXTRA = "key";
    /**
     * Owned by this activity; listeners reach it only while it is the current notifier during
     * onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds one bean per class, so putBean with a class already stored replaces the earlier bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current, so the listener registered in init_ attaches to
        // it. The previous notifier is restored right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so key is already filled when the base onCreate executes.
        init_(savedInstanceState);
        // While this runs, the notifier set above is still current, so a listener registered
        // during the base onCreate also attaches to this activity.
        super.onCreate(savedInstanceState);
        // Put back so that registrations made after this onCreate do not land on this activity's
        // notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The setContentView override fires notifyViewChanged, which triggers onViewChanged and
        // binds all views.
        setContentView(R.layout.activity_video_preview);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches the activity's own content, so it finds nothing before setContentView and
        // returns null for ids absent from the layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which onCreate has just made this activity's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView variant notifies, so fields are rebound after any content change.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Same notify as the layout-id variant, so a view passed in directly is bound too.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static VideoPreviewActivity_.IntentBuilder_ intent(Context context) {
        // The builders differ in what they record: a context only, or also a fragment for
        // startForResult to launch from.
        return new VideoPreviewActivity_.IntentBuilder_(context);
    }

    public static VideoPreviewActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new VideoPreviewActivity_.IntentBuilder_(fragment);
    }

    public static VideoPreviewActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new VideoPreviewActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast. Returns null when no bean was stored for the class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field becomes null when its id is absent from the layout. Listeners below are attached
        // only to views that were found.
        toolbar = ((ToolbarTitle) hasViews.internalFindViewById(R.id.toolbar));
        // Each cast assumes the layout's view at that id has the field's class; a view of another
        // class throws ClassCastException here.
        actionButtonPlay = ((ImageView) hasViews.internalFindViewById(R.id.action_button_play));
        actionButtonReplay = ((ImageView) hasViews.internalFindViewById(R.id.action_button_replay));
        // playerBgView binds to the layout_top id, not to an id named after the field.
        playerBgView = ((PlayerBgView) hasViews.internalFindViewById(R.id.layout_top));
        viewPlaying = hasViews.internalFindViewById(R.id.view_playing);
        // layoutPlayer and viewPlaying keep the plain View type, so they take no cast.
        layoutPlayer = hasViews.internalFindViewById(R.id.layout_player);
        playerView = ((PlayerView) hasViews.internalFindViewById(R.id.player_view));
        progressLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout));
        progress = ((SeekBar) hasViews.internalFindViewById(R.id.progress));
        progressMax = ((TextView) hasViews.internalFindViewById(R.id.progress_max));
        progressCurrent = ((TextView) hasViews.internalFindViewById(R.id.progress_current));
        actionButtonMute = hasViews.internalFindViewById(R.id.action_button_mute);
        exoWrapper = ((ExoControlsWrapper) hasViews.internalFindViewById(R.id.exoWrapper));
        thumbnail = ((ImageView) hasViews.internalFindViewById(R.id.thumbnail));
        actionButtonFullscreen = hasViews.internalFindViewById(R.id.action_button_fullscreen);
        btnShare = ((FabImageView) hasViews.internalFindViewById(R.id.btnShare));
        shareButtons = ((LinearLayout) hasViews.internalFindViewById(R.id.share_buttons));
        // Kept only as a local: it has no field and serves only to take a click listener below.
        View view_exo_content_frame = hasViews.internalFindViewById(R.id.exo_content_frame);
        // Every player surface routes taps to layoutPlayerClicked, which plays or pauses the film.
        if (actionButtonPlay!= null) {
            actionButtonPlay.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (thumbnail!= null) {
            thumbnail.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (playerView!= null) {
            playerView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (layoutPlayer!= null) {
            layoutPlayer.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (exoWrapper!= null) {
            exoWrapper.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (view_exo_content_frame!= null) {
            view_exo_content_frame.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        // The mute, replay, fullscreen and share buttons each reach their own handler in
        // VideoPreviewActivity.
        if (actionButtonMute!= null) {
            actionButtonMute.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.actionButtonMuteClicked();
                }

            }
            );
        }
        if (actionButtonReplay!= null) {
            actionButtonReplay.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.actionButtonReplayClicked();
                }

            }
            );
        }
        if (actionButtonFullscreen!= null) {
            actionButtonFullscreen.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.actionButtonFullscreenClicked();
                }

            }
            );
        }
        if (btnShare!= null) {
            btnShare.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    VideoPreviewActivity_.this.btnShareClicked();
                }

            }
            );
        }
        // Called last, after all fields are assigned and listeners attached.
        onInitBaseVideoPreview();
    }

    private void injectExtras_() {
        // Runs from init_ before the base onCreate and again from setIntent, so key follows both
        // the launch intent and any later one.
        Bundle extras_ = this.getIntent().getExtras();
        // A missing extra leaves key at its default.
        if (extras_!= null) {
            if (extras_.containsKey(KEY_EXTRA)) {
                key = extras_.getLong(KEY_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The new intent is stored first, so injectExtras_ reads its extras rather than those of
        // the launch intent.
        super.setIntent(newIntent);
        // Extras are read again from the new intent. Only keys it contains overwrite key.
        injectExtras_();
    }

    /**
     * Holds at most one fragment: each constructor sets only its own fragment field, and
     * startForResult checks the support one first.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<VideoPreviewActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        /**
         * A plain context leaves both fragment fields null, so startForResult falls through to the
         * context branches.
         */
        public IntentBuilder_(Context context) {
            super(context, VideoPreviewActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The context passed up is the fragment's host activity, so the Activity branch would
            // also fit it, but the fragment branches are tried first.
            super(fragment.getActivity(), VideoPreviewActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), VideoPreviewActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch precedence is support fragment, then platform fragment, then Activity
            // context. Only these three deliver a result for requestCode.
            if (fragmentSupport!= null) {
                // lastOptions travels with the intent in every branch.
                fragmentSupport.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                // Reached only when the builder was made from a platform fragment.
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    // An Activity context gets the result through ActivityCompat, which passes the
                    // options on where the platform supports them.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode is
                        // dropped here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Built from the builder's context in every branch, including the fragment ones, where
            // that context is the host activity.
            return new PostActivityStarter(context);
        }

        /**
         * Chainable: returns this builder, and the value reaches key when injectExtras_ runs in
         * the started activity.
         */
        public VideoPreviewActivity_.IntentBuilder_ key(long key) {
            // Stored as a long under "key" and read back with getLong.
            return super.extra(KEY_EXTRA, key);
        }

    }

}
