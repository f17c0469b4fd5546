/*
 * Extends ProgressActivity with view binding, a bean store and a launch helper. In onCreate, this
 * instance's OnViewChangedNotifier is installed while init_ registers the activity as a listener
 * and the parent's onCreate runs. The previous notifier is then restored and the progress layout
 * is set. Every setContentView overload then notifies listeners, so onViewChanged looks up the
 * toolbar, progress and frame views, hooks up the retry button and calls onInitProgress. The
 * static intent overloads return an IntentBuilder_ that starts the screen from a context or from
 * either kind of fragment.
 */
package com.talrivel.video.activities.progress;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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

public final class ProgressActivity_ extends ProgressActivity implements BeanHolder, HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// replaceNotifier returns the notifier that was installed before, and registrations made
		// during init_ and the parent's onCreate go to this instance's notifier instead. Restoring
		// the old one afterwards keeps other components' registrations apart from this activity's.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Views are bound only when this call fires the setContentView override below. Until then
		// every view field is null, so the parent's onCreate cannot touch them.
		setContentView(R.layout.activity_progress);
	}

	/**
	 * The cast is unchecked, so a mismatch between the caller's expected type and the real view
	 * shows up as a ClassCastException where the result is assigned.
	 */
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each content change runs onViewChanged again, which rebinds the fields and calls
		// onInitProgress once more.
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

	public final static  IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public final static  IntentBuilder_ intent(android.app.Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	public final static  IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	/**
	 * Returns null when nothing is stored for the class; putBean replaces any earlier bean under
	 * the same class key.
	 */
	public <T> T getBean(Class<T> clazz) {
		return (T) beans_.get(clazz);
	}

	public <T> void putBean(Class<T> clazz, T bean) {
		beans_.put(clazz, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		toolbar = hasViews.internalFindViewById(R.id.toolbar);
		progressMode = hasViews.internalFindViewById(R.id.progress_mode);
		progressHint = hasViews.internalFindViewById(R.id.progress_hint);
		progressValue = hasViews.internalFindViewById(R.id.progress_value);
		framePreview = hasViews.internalFindViewById(R.id.frame_preview);
		frameMask = hasViews.internalFindViewById(R.id.frame_mask);
		progressDone = hasViews.internalFindViewById(R.id.progress_done);
		progressRetry = hasViews.internalFindViewById(R.id.progress_retry);
		// If the layout has no progress_retry view, the field stays null and no listener is
		// attached.
		if (progressRetry != null) {
			progressRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void  onClick(View view) {
					progressRetryClicked();
				}
			});
		}
		// Runs only after every field above has been assigned, so onInitProgress can use them; any
		// id missing from the layout leaves its field null.
		onInitProgress();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_progress, menu);
		// The menu is inflated before the parent's method runs, so the parent sees the
		// menu_progress items.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * At most one of the two fragment fields is set, depending on which constructor was used; both
	 * stay null for the Context constructor.
	 */
	public static class IntentBuilder_
			extends ActivityIntentBuilder<IntentBuilder_> {

		private Fragment fragment_;
		private androidx.fragment.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, ProgressActivity_.class);
		}

		public IntentBuilder_(android.app.Fragment fragment) {
			super(fragment.getActivity(), ProgressActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
			super(fragment.getActivity(), ProgressActivity_.class);
			fragmentSupport_ = fragment;
		}


		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Starting goes through the support fragment first, then the platform fragment, then
			// the activity. A plain Context cannot receive results, so it starts the screen with
			// startActivity and requestCode is dropped.
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
			} else {
				if (fragment_ != null) {
					fragment_.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					if ((context instanceof Activity)) {
						Activity activity = ((Activity) context);
						ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
					} else {
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}
	}
}
