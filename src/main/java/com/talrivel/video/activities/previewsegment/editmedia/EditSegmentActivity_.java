/*
 * Launches and sets up the segment editing screen. The nested builder writes a key, a segment
 * position and an item key as intent extras, then starts this activity from a fragment, an
 * activity or another context. On creation the activity swaps in its own injector through the
 * static c_2.a and copies the extras and any saved start position into superclass fields. It then
 * runs the superclass onCreate, restores the previous injector and sets the layout. Every
 * setContentView overload passes the activity to injector.a, and a(finder) assigns the views,
 * attaches click handlers and ends by calling initViews.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.talrivel.video.R;
import com.talrivel.video.views.BubbleSeekBar;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.ToolbarTitle;
import com.talrivel.video.views.exo.ExoControlsWrapper;

import f.a.a.f.f_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Generated subclass that reads the intent extras, restores saved state and binds the views.
 */
public final class EditSegmentActivity_ extends EditSegmentActivity
    implements f.a.a.e.a_2, f.a.a.j.a_2, f.a.a.j.b_2 {

  /**
   * These extra names are shared by readExtras and the builder's with* methods, so a value put
   * under EXTRA_KEY by withKey is the one read back into key. Changing a string on one side only
   * means the value is never read.
   */
  public static final String EXTRA_KEY = "key";

  public static final String EXTRA_SEGMENT_POS = "segmentPos";

  public static final String EXTRA_ITEM_KEY = "itemKey";

  /**
   * One instance per activity. onCreate installs it through the static c_2.a only for the span of
   * super.onCreate, and every setContentView overload passes this activity to it.
   */
  private final f.a.a.j.c_2 injector = new f.a.a.j.c_2();

  /**
   * Backs the two a(Class) methods with one entry per class key. A second put with the same class
   * replaces the first, and a lookup of a class never stored returns null.
   */
  private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

  /**
   * Each field is written only when its extra is present, so a missing extra keeps whatever the
   * field already held, such as a default or restored value. A null extras bundle changes nothing.
   */
  private void readExtras() {
    android.os.Bundle extras_ = getIntent().getExtras();
    if (extras_ != null) {
      if (extras_.containsKey(EXTRA_KEY)) {
        key = extras_.getLong(EXTRA_KEY);
      }
      if (extras_.containsKey(EXTRA_SEGMENT_POS)) {
        // The segment position arrives as an int and lands in extraIndex, while the item key
        // arrives as a long and lands in extraPosition.
        extraIndex = extras_.getInt(EXTRA_SEGMENT_POS);
      }
      if (extras_.containsKey(EXTRA_ITEM_KEY)) {
        extraPosition = extras_.getLong(EXTRA_ITEM_KEY);
      }
    }
  }

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    // Use this activity's notifier while the superclass is created, then put the previous one back.
    f.a.a.j.c_2 previousInjector = f.a.a.j.c_2.a(injector);
    // initialize runs before super.onCreate, so key, extraIndex, extraPosition and startPositionUs
    // are already set by the time the superclass's onCreate runs.
    initialize(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Passes back the value the first c_2.a call returned, which closes the span that opened
    // before initialize.
    f.a.a.j.c_2.a(previousInjector);
    // Because this goes through the overridden setContentView(int), injector.a receives this
    // activity only after the superclass has been created.
    setContentView(R.layout.activity_edit_video);
  }

  @Override
  public void onSaveInstanceState(android.os.Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The key "initStartMs" must match the one restoreState reads, so the two must change
    // together.
    savedInstanceState.putLong("initStartMs", this.startPositionUs);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.a((f.a.a.j.a_2) this);
  }

  @Override
  public void setIntent(android.content.Intent newIntent) {
    super.setIntent(newIntent);
    // Replacing the intent re-reads its extras. Extras absent from the new intent leave the old
    // field values in place.
    readExtras();
  }

  private void initialize(android.os.Bundle savedInstanceState) {
    // The cast picks the c_2.a overload that takes a b_2, which is separate from the c_2 overload
    // onCreate calls. The order here is: register, then extras, then saved state.
    f.a.a.j.c_2.a((f.a.a.j.b_2) this);
    readExtras();
    restoreState(savedInstanceState);
  }

  @Override
  public <T extends View> T b(int id) {
    // The cast is unchecked. The method returns null when the id is absent, and a wrong T surfaces
    // as a ClassCastException at the caller's assignment, not here.
    return (T) findViewById(id);
  }

  public static EditSegmentIntentBuilder intentBuilderFromSupportFragment(
      android.support.v4.app.Fragment fragment) {
    return new EditSegmentIntentBuilder(fragment);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    // All three setContentView overloads end with this call, so setting content twice passes this
    // activity to injector.a twice.
    injector.a((f.a.a.j.a_2) this);
  }

  private void restoreState(android.os.Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      // With no saved bundle, as on a first launch, startPositionUs keeps its current value.
      return;
    }
    // getLong yields 0 when the key is missing from a non-null bundle.
    this.startPositionUs = savedInstanceState.getLong("initStartMs");
  }

  public static EditSegmentIntentBuilder intentBuilder(Context context) {
    return new EditSegmentIntentBuilder(context);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    injector.a((f.a.a.j.a_2) this);
  }

  public static EditSegmentIntentBuilder intentBuilderFromFragment(
      android.app.Fragment fragment) {
    return new EditSegmentIntentBuilder(fragment);
  }

  @Override
  public <T> T a(Class<T> key) {
    return (T) components.get(key);
  }

  @Override
  public <T> void a(Class<T> key, T component) {
    components.put(key, component);
  }

  // Binds the views once the content view is set and wires up the click handlers.
  @Override
  public void a(f.a.a.j.a_2 finder) {
    // Each lookup goes through finder.b, so any of these fields is null when the current layout
    // lacks that id. Only the clickable views below are null-checked.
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
    this.timelineView = (RecyclerView) finder.b(R.id.recyclerView);
    this.fabButton = (FabImageView) finder.b(R.id.btnAction);
    this.speedSeekBar = (BubbleSeekBar) finder.b(R.id.speed_seekbar);
    this.volumeSeekBar = (BubbleSeekBar) finder.b(R.id.volume_seekbar);
    this.includeView = (View) finder.b(R.id.include);
    this.doneView = (View) finder.b(R.id.done);
    // Kept local because it is used only to attach a listener.
    View contentFrame = (View) finder.b(R.id.exo_content_frame);
    // Six views toggle playback on click, so a tap on the play button, the thumbnail or any layer
    // of the player area behaves the same. Each view is skipped when it is missing from the
    // layout.
    if (this.playButton != null) {
      this.playButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          EditSegmentActivity_.this.togglePlayback();
        }
      });
    }
    if (this.thumbnailView != null) {
      this.thumbnailView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          EditSegmentActivity_.this.togglePlayback();
        }
      });
    }
    if (this.playerView != null) {
      this.playerView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          EditSegmentActivity_.this.togglePlayback();
        }
      });
    }
    if (this.playerLayout != null) {
      this.playerLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          EditSegmentActivity_.this.togglePlayback();
        }
      });
    }
    if (this.exoWrapper != null) {
      this.exoWrapper.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          EditSegmentActivity_.this.togglePlayback();
        }
      });
    }
    if (contentFrame != null) {
      contentFrame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          EditSegmentActivity_.this.togglePlayback();
        }
      });
    }
    // The floating action button is the only handler here that calls onDoneClicked instead of
    // togglePlayback.
    if (this.fabButton != null) {
      this.fabButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          EditSegmentActivity_.this.onDoneClicked();
        }
      });
    }
    // Called last, after every field and listener above is set, so initViews runs with the views
    // already bound.
    initViews();
  }

  /**
   * The static intentBuilder factories pick a constructor by caller type. Whichever fragment field
   * that constructor sets then decides, in a(int), which object starts the activity.
   */
  public static class EditSegmentIntentBuilder extends f.a.a.f.a_2<EditSegmentIntentBuilder> {

    private android.support.v4.app.Fragment supportFragment;

    private android.app.Fragment fragment;

    public EditSegmentIntentBuilder(Context context) {
      super(context, EditSegmentActivity_.class);
    }

    public EditSegmentIntentBuilder(android.support.v4.app.Fragment fragment) {
      super(fragment.h(), EditSegmentActivity_.class);
      supportFragment = fragment;
    }

    public EditSegmentIntentBuilder(android.app.Fragment fragment) {
      super(fragment.getActivity(), EditSegmentActivity_.class);
      this.fragment = fragment;
    }

    @Override
    public f_2 a(int requestCode) {
      // Order of preference: support fragment, then platform fragment, then an Activity context.
      // Any other context falls back to startActivity, which returns no result, so requestCode is
      // not used.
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

    /**
     * Each with* method stores its value under the constant that readExtras looks for. It returns
     * the builder type so calls can chain.
     */
    public EditSegmentIntentBuilder withKey(long key) {
      return super.a(EXTRA_KEY, key);
    }

    public EditSegmentIntentBuilder withSegmentPos(int segmentPos) {
      return super.a(EXTRA_SEGMENT_POS, segmentPos);
    }

    public EditSegmentIntentBuilder withItemKey(long itemKey) {
      return super.a(EXTRA_ITEM_KEY, itemKey);
    }

  }
}
