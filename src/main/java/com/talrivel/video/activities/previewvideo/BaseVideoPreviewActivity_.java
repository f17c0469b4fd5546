/*
 * Launches and sets up the video preview screen, with a single long extra and no saved state. The
 * builder puts the key into the intent. onCreate installs the injector through the static c_2.a,
 * reads the extra into key, runs the superclass onCreate and restores the previous injector.
 * onCreate sets no layout, so injector.a is reached only when one of the setContentView overloads
 * is called. a(finder) then assigns the player views, attaches playback toggles and calls
 * initViews.
 */
package com.talrivel.video.activities.previewvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.talrivel.video.R;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.ToolbarTitle;
import com.talrivel.video.views.exo.ExoControlsWrapper;

import f.a.a.f.f_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Generated subclass that reads the intent extras and binds the views.
 */
@SuppressLint("Registered")
public final class BaseVideoPreviewActivity_ extends BaseVideoPreviewActivity
    implements f.a.a.e.a_2, f.a.a.j.a_2, f.a.a.j.b_2 {

  /**
   * Must match the name withKey writes, because readExtras reads this same constant.
   */
  public static final String EXTRA_KEY = "key";

  /**
   * Installed by onCreate only around super.onCreate. Each setContentView overload hands this
   * activity to it.
   */
  private final f.a.a.j.c_2 injector = new f.a.a.j.c_2();

  /**
   * A per-activity store keyed by class, behind the two a(Class) methods. A class never stored
   * yields null, and storing the same class again overwrites the earlier value.
   */
  private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

  private void initialize(android.os.Bundle savedInstanceState) {
    // Runs before super.onCreate, so key is already taken from the intent when the superclass
    // starts. Nothing is restored from savedInstanceState here.
    f.a.a.j.c_2.a((f.a.a.j.b_2) this);
    readExtras();
  }

  private void readExtras() {
    android.os.Bundle extras_ = getIntent().getExtras();
    if (extras_ != null) {
      // key changes only when the extra is present. Otherwise it keeps its previous value,
      // including when setIntent brings an intent without it.
      if (extras_.containsKey(EXTRA_KEY)) {
        key = extras_.getLong(EXTRA_KEY);
      }
    }
  }

  @Override
  public <T extends View> T b(int id) {
    // Returns null for an id absent from the current layout. Because the cast is unchecked, a
    // wrong T fails at the caller.
    return (T) findViewById(id);
  }

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    // Use this activity's notifier while the superclass is created, then put the previous one back.
    f.a.a.j.c_2 previousInjector = f.a.a.j.c_2.a(injector);
    initialize(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Passes back what the first c_2.a call returned, ending the span opened before initialize.
    f.a.a.j.c_2.a(previousInjector);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // No layout is set in onCreate here, so this hand-off happens only when setContentView is
    // called later.
    injector.a((f.a.a.j.a_2) this);
  }

  @Override
  public void setIntent(android.content.Intent newIntent) {
    super.setIntent(newIntent);
    // A new intent re-reads key, and no other state is refreshed.
    readExtras();
  }

  public static PreviewVideoIntentBuilder intentBuilderFromSupportFragment(
      android.support.v4.app.Fragment fragment) {
    return new PreviewVideoIntentBuilder(fragment);
  }

  public static PreviewVideoIntentBuilder intentBuilder(Context context) {
    return new PreviewVideoIntentBuilder(context);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.a((f.a.a.j.a_2) this);
  }

  /**
   * There are three factories, one per caller type. The fragment forms make the result of a(int)
   * return to that fragment.
   */
  public static PreviewVideoIntentBuilder intentBuilderFromFragment(android.app.Fragment fragment) {
    return new PreviewVideoIntentBuilder(fragment);
  }

  @Override
  public <T> T a(Class<T> key) {
    return (T) components.get(key);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.a((f.a.a.j.a_2) this);
  }

  @Override
  public <T> void a(Class<T> key, T component) {
    components.put(key, component);
  }

  // Binds the views once the content view is set and wires up the click handlers.
  @Override
  public void a(f.a.a.j.a_2 finder) {
    // Fourteen fields and one local come from finder.b, and each stays null when the layout lacks
    // its id.
    this.toolbarTitle = (ToolbarTitle) finder.b(R.id.toolbar);
    this.playButton = (ImageView) finder.b(R.id.action_button_play);
    this.replayButton = (ImageView) finder.b(R.id.action_button_replay);
    this.topLayout = (PlayerBgView) finder.b(R.id.layout_top);
    this.playingView = finder.b(R.id.view_playing);
    this.playerLayout = (View) finder.b(R.id.layout_player);
    this.playerView = (PlayerView) finder.b(R.id.player_view);
    this.progressLayout = (RelativeLayout) finder.b(R.id.progress_layout);
    this.progressSeekBar = (SeekBar) finder.b(R.id.progress);
    this.progressMaxView = (TextView) finder.b(R.id.progress_max);
    this.progressCurrentView = (TextView) finder.b(R.id.progress_current);
    this.muteButton = finder.b(R.id.action_button_mute);
    this.exoWrapper = (ExoControlsWrapper) finder.b(R.id.exoWrapper);
    this.thumbnailView = (ImageView) finder.b(R.id.thumbnail);
    View contentFrame = (View) finder.b(R.id.exo_content_frame);
    // Every listener attached in this method calls togglePlayback. Each is attached only if its
    // view was found.
    if (this.playButton != null) {
      this.playButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          BaseVideoPreviewActivity_.this.togglePlayback();
        }
      });
    }
    if (this.thumbnailView != null) {
      this.thumbnailView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          BaseVideoPreviewActivity_.this.togglePlayback();
        }
      });
    }
    if (this.playerView != null) {
      this.playerView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          BaseVideoPreviewActivity_.this.togglePlayback();
        }
      });
    }
    if (this.playerLayout != null) {
      this.playerLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          BaseVideoPreviewActivity_.this.togglePlayback();
        }
      });
    }
    if (this.exoWrapper != null) {
      this.exoWrapper.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          BaseVideoPreviewActivity_.this.togglePlayback();
        }
      });
    }
    if (contentFrame != null) {
      contentFrame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          BaseVideoPreviewActivity_.this.togglePlayback();
        }
      });
    }
    // Runs after all assignments and listeners, so initViews sees the bound fields.
    initViews();
  }

  public static class PreviewVideoIntentBuilder extends f.a.a.f.a_2<PreviewVideoIntentBuilder> {

    private android.support.v4.app.Fragment supportFragment;

    private android.app.Fragment fragment;

    public PreviewVideoIntentBuilder(Context context) {
      super(context, BaseVideoPreviewActivity_.class);
    }

    public PreviewVideoIntentBuilder(android.support.v4.app.Fragment fragment) {
      super(fragment.h(), BaseVideoPreviewActivity_.class);
      supportFragment = fragment;
    }

    public PreviewVideoIntentBuilder(android.app.Fragment fragment) {
      super(fragment.getActivity(), BaseVideoPreviewActivity_.class);
      this.fragment = fragment;
    }

    @Override
    public f_2 a(int requestCode) {
      // Tries the support fragment first, then the platform fragment, then an Activity context.
      // Any other context starts the activity without a result, so requestCode is not used.
      if (supportFragment != null) {
        supportFragment.startActivityForResult(b, requestCode);
      } else {
        if (fragment != null) {
          fragment.startActivityForResult(b, requestCode, c);
        } else {
          if (a instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) a), b, requestCode, c);
          } else {
            a.startActivity(b, c);
          }
        }
      }
      return new f_2(a);
    }

    public PreviewVideoIntentBuilder withKey(long key) {
      // Writes the value under EXTRA_KEY, the name readExtras reads, and returns the builder so
      // calls chain.
      return super.a(EXTRA_KEY, key);
    }

  }
}
