/*
 * Activity subclass that binds intent extras, views and click handlers for FullscreenActivity and
 * supplies an intent builder for launching it. In onCreate it makes its own OnViewChangedNotifier
 * current, registers itself and reads the extras, runs the parent onCreate, restores the earlier
 * notifier, and then sets the layout. Setting the layout fires onViewChanged, which looks up each
 * view, routes taps on the player surfaces to layoutPlayerClicked and on the mute and replay
 * buttons to their handlers, and finally calls onInitBaseVideoPreview. IntentBuilder_ writes the
 * same extra keys that injectExtras_ reads and starts the activity for a result from a support
 * fragment, a platform fragment or an activity.
 */
package com.talrivel.video.activities.previewvideo.fullscreen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.appbar.AppBarLayout;
import com.talrivel.video.R;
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

public final class FullscreenActivity_
    extends FullscreenActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by the builder that writes the extras and injectExtras_, which reads
     * them.
     */
    public final static String PLAYER_STATE_EXTRA = "playerState";
    public final static String KEY_EXTRA = "key";
    /**
     * Listeners registered while this notifier is current are told each time the content view is
     * set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store keyed by class: a repeated put replaces the earlier bean, and a class never put
     * gives null.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration in init_ land on this activity's notifier; restoring it
        // after the parent onCreate keeps later registrations elsewhere out of it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before the parent onCreate, so playerState and key already hold
        // intent values when the base class starts.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the notifier is restored; its notify then runs
        // onViewChanged on this activity.
        setContentView(R.layout.activity_fullscreen);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // View lookups for onViewChanged go to the activity's own hierarchy.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView variant notifies after the parent call, so view fields are rebound
        // after every content change.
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

    public static FullscreenActivity_.IntentBuilder_ intent(Context context) {
        return new FullscreenActivity_.IntentBuilder_(context);
    }

    public static FullscreenActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new FullscreenActivity_.IntentBuilder_(fragment);
    }

    public static FullscreenActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new FullscreenActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // The cast is unchecked, so a bean of another type fails only where the caller uses it.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id gives null; each listener below is attached only to views that were found.
        toolbar = ((ToolbarTitle) hasViews.internalFindViewById(R.id.toolbar));
        actionButtonPlay = ((ImageView) hasViews.internalFindViewById(R.id.action_button_play));
        actionButtonReplay = ((ImageView) hasViews.internalFindViewById(R.id.action_button_replay));
        playerBgView = ((PlayerBgView) hasViews.internalFindViewById(R.id.layout_top));
        viewPlaying = hasViews.internalFindViewById(R.id.view_playing);
        layoutPlayer = hasViews.internalFindViewById(R.id.layout_player);
        playerView = ((PlayerView) hasViews.internalFindViewById(R.id.player_view));
        progressLayout = hasViews.internalFindViewById(R.id.progress_layout);
        progress = ((SeekBar) hasViews.internalFindViewById(R.id.progress));
        progressMax = ((TextView) hasViews.internalFindViewById(R.id.progress_max));
        progressCurrent = ((TextView) hasViews.internalFindViewById(R.id.progress_current));
        actionButtonMute = hasViews.internalFindViewById(R.id.action_button_mute);
        exoWrapper = ((ExoControlsWrapper) hasViews.internalFindViewById(R.id.exoWrapper));
        thumbnail = ((ImageView) hasViews.internalFindViewById(R.id.thumbnail));
        appBar = ((AppBarLayout) hasViews.internalFindViewById(R.id.appBar));
        // The content frame is looked up only to take taps and is not kept in a field.
        View view_exo_content_frame = hasViews.internalFindViewById(R.id.exo_content_frame);
        if (actionButtonPlay!= null) {
            // Taps on the play button, thumbnail, player view, player layout, wrapper and content
            // frame all go to layoutPlayerClicked, which reveals hidden controls during playback.
            actionButtonPlay.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    FullscreenActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (thumbnail!= null) {
            thumbnail.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    FullscreenActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (playerView!= null) {
            playerView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    FullscreenActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (layoutPlayer!= null) {
            layoutPlayer.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    FullscreenActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (exoWrapper!= null) {
            exoWrapper.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    FullscreenActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (view_exo_content_frame!= null) {
            view_exo_content_frame.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    FullscreenActivity_.this.layoutPlayerClicked();
                }

            }
            );
        }
        if (actionButtonMute!= null) {
            // The mute button toggles mute through the controller and mirrors the result in its
            // selected state.
            actionButtonMute.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    FullscreenActivity_.this.actionButtonMuteClicked();
                }

            }
            );
        }
        if (actionButtonReplay!= null) {
            // Replay rewinds to zero and restarts the preview.
            actionButtonReplay.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    FullscreenActivity_.this.actionButtonReplayClicked();
                }

            }
            );
        }
        // Runs last, so the base setup sees every view field and listener already in place.
        onInitBaseVideoPreview();
    }

    private void injectExtras_() {
        // An intent without extras leaves both fields unchanged, as does any missing key, so
        // playerState keeps its earlier value, which is null on a first create.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(KEY_EXTRA)) {
                key = extras_.getLong(KEY_EXTRA);
            }
            if (extras_.containsKey(PLAYER_STATE_EXTRA)) {
                // The state is read back as a Serializable and cast to PlayerState.
                playerState = ((PlayerState) extras_.getSerializable(PLAYER_STATE_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Extras are reread whenever the intent is replaced, so key and playerState follow the
        // newest intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<FullscreenActivity_.IntentBuilder_>
    {

        /**
         * At most one of these is set, depending on which constructor was used; startForResult
         * checks them in order.
         */
        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, FullscreenActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context for building the intent.
            super(fragment.getActivity(), FullscreenActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), FullscreenActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment wins over a platform fragment, which wins over the context. When
            // the context is not an activity, the intent is started without a result and the
            // request code is ignored.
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
            // Returned for chained calls after the launch, wrapping the same context.
            return new PostActivityStarter(context);
        }

        public FullscreenActivity_.IntentBuilder_ key(long key) {
            // Stored under KEY_EXTRA and read back with getLong in injectExtras_.
            return super.extra(KEY_EXTRA, key);
        }

        public FullscreenActivity_.IntentBuilder_ playerState(PlayerState playerState) {
            // Stored as a Serializable under PLAYER_STATE_EXTRA, the key injectExtras_ reads.
            return super.extra(PLAYER_STATE_EXTRA, playerState);
        }

    }

}
