/*
 * Subclass of DownloadFilesActivity that injects its DownloadParams and binds its views. During
 * onCreate, with this instance's notifier installed, init_ registers the activity for view-change
 * callbacks and reads params from the intent extras. After the previous notifier is restored, the
 * download layout is set. Its setContentView override triggers onViewChanged, which looks up the
 * views and then calls onInit. setIntent reads the extras again, and IntentBuilder_ stores params
 * under the "params" key and starts the screen from a context or a fragment.
 */
package com.talrivel.video.activities.selected;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public final class DownloadFilesActivity_ extends DownloadFilesActivity implements BeanHolder, HasViews, OnViewChangedListener {

	public final static String PARAMS_EXTRA = "params";
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// init_ runs before the parent's onCreate, so params is already injected when any parent
		// code runs.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// This call binds the views and so triggers onInit, which reads params injected earlier.
		setContentView(R.layout.activity_download_files);
	}

	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectExtras_();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every content change rebinds the views and runs onInit again, which restarts the
		// download.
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

	public <T> T getBean(Class<T> clazz) {
		return (T) beans_.get(clazz);
	}

	public <T> void putBean(Class<T> clazz, T bean) {
		beans_.put(clazz, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		toolbar = hasViews.internalFindViewById(R.id.toolbar);
		layoutPlayer = hasViews.internalFindViewById(R.id.layout_player);
		thumbnail = hasViews.internalFindViewById(R.id.thumbnail);
		titleView = hasViews.internalFindViewById(R.id.title);
		desc = hasViews.internalFindViewById(R.id.desc);
		progress = hasViews.internalFindViewById(R.id.progress);
		aniLogoShadow = hasViews.internalFindViewById(R.id.aniLogoShadow);
		btnAction = hasViews.internalFindViewById(R.id.btnAction);
		// Runs only after all eight views are assigned, since onInit uses them straight away.
		onInit();
	}

	/**
	 * With no extras or no "params" key, params keeps its current value; onInit needs the
	 * launching intent to carry this key.
	 */
	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		if (extras_!= null) {
			if (extras_.containsKey(PARAMS_EXTRA)) {
				// Whatever is stored under "params" must be a DownloadParams, or this cast throws.
				params = ((DownloadParams) extras_.getSerializable(PARAMS_EXTRA));
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		// A replacement intent updates params, but the views are not rebound and onInit does not
		// run again.
		super.setIntent(newIntent);
		injectExtras_();
	}

	public static class IntentBuilder_
			extends ActivityIntentBuilder<IntentBuilder_> {

		private Fragment fragment_;
		private androidx.fragment.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, DownloadFilesActivity_.class);
		}

		public IntentBuilder_(android.app.Fragment fragment) {
			super(fragment.getActivity(), DownloadFilesActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
			super(fragment.getActivity(), DownloadFilesActivity_.class);
			fragmentSupport_ = fragment;
		}

		public IntentBuilder_ params(DownloadParams params) {
			// The literal key must stay equal to PARAMS_EXTRA, or injectExtras_ will not find the
			// value.
			return super.extra("params", params);
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Same order as any launch: support fragment, then platform fragment, then activity,
			// then a plain start that ignores requestCode.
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
