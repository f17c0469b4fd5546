/*
 * Screen setup for CreateFilmActivity, built on the AndroidAnnotations runtime. onCreate copies
 * intent extras into the inherited fields key, showProgress and selectedMenuId, then inflates
 * activity_create_film. Every setContentView override fires the notifier, whose callback
 * onViewChanged binds the inherited view fields, attaches click listeners that forward to the
 * parent's handler methods, and ends with onInitBaseVideoPreviewActivity. The nested
 * IntentBuilder_ writes the same three extras under the shared key constants, so the launching
 * side and the reading side agree. Extras are ready before super.onCreate runs, but view fields
 * are set only once a content view is applied.
 */
package com.talrivel.video.activities.previewsegment.created;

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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talrivel.video.R;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.SwitcherLayout;
import com.talrivel.video.views.effects.EffectsListView;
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

public final class CreateFilmActivity_ extends CreateFilmActivity implements BeanHolder, HasViews, OnViewChangedListener {

	/**
	 * Extra keys shared by injectExtras_ and the IntentBuilder_ setters, so a value put by the
	 * builder is read back under the same name.
	 */
	public final static String KEY_EXTRA = "key";
	public final static String SHOW_PROGRESS_EXTRA = "showProgress";
	public final static String SELECTED_MENU_ID_EXTRA = "selectedMenuId";
	/**
	 * Notifier owned by this instance; onCreate swaps it in so that listeners registered during
	 * init_ attach here.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Bean map keyed by class: getBean returns null for a class never put, and putBean replaces
	 * any earlier bean of the same class.
	 */
	private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// replaceNotifier returns the notifier that was current, so it can be restored afterwards
		// and registrations made elsewhere are not sent to this activity.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Runs before super.onCreate so the parent's onCreate already sees the injected extras.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Called after the old notifier is restored; the override below still notifies
		// onViewChangedNotifier_, which triggers onViewChanged.
		setContentView(R.layout.activity_create_film);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// The cast is unchecked, so a view of the wrong type only fails with ClassCastException
		// where the result is assigned.
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		// At this point the current notifier is onViewChangedNotifier_, so this activity becomes
		// its listener.
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectExtras_();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Notifies only after super has installed the layout, so lookups in onViewChanged find the
		// new views; all three overloads do this, so the binding runs again on each content
		// change.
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

	public static CreateFilmActivity_.IntentBuilder_ intent(Context context) {
		return new CreateFilmActivity_.IntentBuilder_(context);
	}

	public static CreateFilmActivity_.IntentBuilder_ intent(Fragment fragment) {
		return new CreateFilmActivity_.IntentBuilder_(fragment);
	}

	public static CreateFilmActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
		return new CreateFilmActivity_.IntentBuilder_(fragment);
	}

	@Override
	public <T> T getBean(Class<T> clazz) {
		return (T) beans_.get(clazz);
	}

	@Override
	public <T> void putBean(Class<T> clazz, T bean) {
		beans_.put(clazz, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A lookup yields null when the layout lacks that id, which is why each listener below is
		// attached only behind a null check.
		toolbar = hasViews.internalFindViewById(R.id.toolbar);
		layoutPlayer = hasViews.internalFindViewById(R.id.layout_player);
		progressLayout = hasViews.internalFindViewById(R.id.progress_layout);
		progress = hasViews.internalFindViewById(R.id.progress);
		progressMax = hasViews.internalFindViewById(R.id.progress_max);
		progressCurrent = hasViews.internalFindViewById(R.id.progress_current);
		actionButtonPlay = hasViews.internalFindViewById(R.id.action_button_play);
		actionButtonReplay = hasViews.internalFindViewById(R.id.action_button_replay);
		playerBgView = hasViews.internalFindViewById(R.id.layout_top);
		viewPlaying = hasViews.internalFindViewById(R.id.view_playing);
		previewContainer = hasViews.internalFindViewById(R.id.preview_container);
		playerContainer = hasViews.internalFindViewById(R.id.player_container);
		thumbnail = hasViews.internalFindViewById(R.id.thumbnail);
		aniLogoShadow = hasViews.internalFindViewById(R.id.aniLogoShadow);
		filtersListView = hasViews.internalFindViewById(R.id.filters_list_view);
		effectsLayout = hasViews.internalFindViewById(R.id.effects_layout);
		actionButtonAdd = hasViews.internalFindViewById(R.id.action_button_add);
		actionButtonJam = hasViews.internalFindViewById(R.id.action_button_jam);
		actionButtonJamAnim = hasViews.internalFindViewById(R.id.action_button_jam_anim);
		actionButtonTrim = hasViews.internalFindViewById(R.id.action_button_trim);
		fab = hasViews.internalFindViewById(R.id.fab);
		bottomBar = hasViews.internalFindViewById(R.id.bottom_bar);
		tipsView = hasViews.internalFindViewById(R.id.tips_view);
		switcher = hasViews.internalFindViewById(R.id.switcher);
		// The fullscreen button is kept only in this local, as it needs a click listener but no
		// field.
		View view_actionButtonFullscreen = hasViews.internalFindViewById(R.id.action_button_fullscreen);
		if (view_actionButtonFullscreen != null) {
			view_actionButtonFullscreen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View _view) {
					CreateFilmActivity_.this.actionButtonFullscreenClicked();
				}
			});
		}
		if (actionButtonAdd != null) {
			actionButtonAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View _view) {
					CreateFilmActivity_.this.actionButtonAddClicked();
				}
			});
		}
		if (actionButtonTrim != null) {
			actionButtonTrim.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View _view) {
					CreateFilmActivity_.this.actionButtonTrimClicked();
				}
			});
		}
		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View _view) {
					CreateFilmActivity_.this.fabClicked();
				}
			});
		}
		if (playerContainer != null) {
			playerContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View _view) {
					CreateFilmActivity_.this.playerContainerClicked();
				}
			});
		}
		if (actionButtonJam != null) {
			actionButtonJam.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View _view) {
					CreateFilmActivity_.this.actionButtonJamClicked();
				}
			});
		}
		// Called last, once every field is bound and every listener attached.
		onInitBaseVideoPreviewActivity();
	}

	private void injectExtras_() {
		// With no extras, or a key absent, the field keeps whatever value it already had.
		Bundle extras_ = getIntent().getExtras();
		if (extras_!= null) {
			if (extras_.containsKey(KEY_EXTRA)) {
				key = extras_.getLong(KEY_EXTRA);
			}
			if (extras_.containsKey(SHOW_PROGRESS_EXTRA)) {
				showProgress = extras_.getBoolean(SHOW_PROGRESS_EXTRA);
			}
			if (extras_.containsKey(SELECTED_MENU_ID_EXTRA)) {
				selectedMenuId = extras_.getInt(SELECTED_MENU_ID_EXTRA);
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		// Re-reads extras whenever the intent is replaced; keys missing from the new intent leave
		// the earlier values in place.
		super.setIntent(newIntent);
		injectExtras_();
	}

	public static class IntentBuilder_
			extends ActivityIntentBuilder<CreateFilmActivity_.IntentBuilder_> {

		/**
		 * Only the constructor that was used sets one of these two fields; startForResult checks
		 * the support fragment first, then the platform fragment, then the context.
		 */
		private Fragment fragment;
		private androidx.fragment.app.Fragment fragmentSupport;

		public IntentBuilder_(Context context) {
			super(context, CreateFilmActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			// The fragment's activity becomes the builder's context, so the fragment should be
			// attached when this is built.
			super(fragment.getActivity(), CreateFilmActivity_.class);
			this.fragment = fragment;
		}

		public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
			super(fragment.getActivity(), CreateFilmActivity_.class);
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
					// Only an Activity can receive the result, so ActivityCompat delivers it to
					// that activity.
					if (context instanceof Activity) {
						Activity activity = ((Activity) context);    //Perform a cast from 'Context' to 'Activity'.
						ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
					} else {
						// Other contexts start the activity without a result, and requestCode is
						// not used.
						context.startActivity(intent, lastOptions);
					}
				}
			}
			// Returned so the caller can go on with the started activity, for example to set a
			// transition.
			return new PostActivityStarter(context);
		}

		/**
		 * Returns the builder for chaining, e.g. intent(ctx).key(7L).showProgress(true) stores 7
		 * under "key" and true under "showProgress" before the activity is started.
		 */
		public CreateFilmActivity_.IntentBuilder_ key(long key) {
			return super.extra(KEY_EXTRA, key);
		}

		public CreateFilmActivity_.IntentBuilder_ showProgress(boolean showProgress) {
			return super.extra(SHOW_PROGRESS_EXTRA, showProgress);
		}

		public CreateFilmActivity_.IntentBuilder_ selectedMenuId(int selectedMenuId) {
			return super.extra(SELECTED_MENU_ID_EXTRA, selectedMenuId);
		}

	}

}
