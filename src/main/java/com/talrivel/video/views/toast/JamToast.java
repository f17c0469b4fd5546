/*
 * Shows toasts through a custom layout: showToast moves to the UI thread, fetches the last
 * activity from ActivityController and hands it through Executor.doIfExistsInUI to show, which
 * builds the toast with that activity as its context.
 */
package com.talrivel.video.views.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivel.video.R;
import com.talrivel.video.activities.ActivityController;
import com.utils.ViewUtils;
import com.utils.executor.Executor;

public class JamToast implements ViewUtils.IToastProcessor
{

	@Override public void showToast(final CharSequence pText, final int pDuration)
	{
		// The toast is built and shown on the UI thread, so showToast can be called from any
		// thread.
		Executor.runInUIThread(() -> Executor.doIfExistsInUI(ActivityController.getLastActivity(), activity -> show(activity, pText, pDuration)));
	}

	private static void show(final Context pContext, final CharSequence pText, int pDuration)
	{
		final Toast toast = new Toast(pContext);
		toast.setDuration(pDuration);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// The layout is inflated with a null parent because the Toast owns the view once setView
		// is called.
		final View toastView = ((LayoutInflater)pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_toast, null);
		((TextView)ViewUtils.findViewById((ViewGroup)toastView, R.id.message)).setText(pText);
		toast.setView(toastView);
		toast.show();
	}
}
