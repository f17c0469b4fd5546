/*
 * Reads the install referrer through the Install Referrer library and broadcasts it as an
 * OnReferrerExists event. One lazily created instance comes from a SuspendValue. The constructor
 * builds the client on the UI thread, and requestReferrer also starts the connection there, so the
 * build task must have run before requestReferrer's task uses referrerClient. The setup callback
 * sends the event on success and closes the connection for some response codes.
 */
package com.talrivel.video.services;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;

public class ReferrerController
{
	private static final String TAG = "ReferrerController";

	private static final SuspendValue<ReferrerController> sInstance = new SuspendValue<>(ReferrerController::new);

	public static ReferrerController getInstance()
	{
		return sInstance.get();
	}

	private static void onReferrerExists(final String referrer)
	{
		EventsController.sendEvent(new OnReferrerExists(referrer));
	}

	private InstallReferrerClient referrerClient;

	private ReferrerController()
	{
		// The client is created on the UI thread, not on the caller's thread.
		Executor.runInUIThread(() -> referrerClient = InstallReferrerClient.newBuilder(PackageUtils.getAppContext()).build());
	}

	public void requestReferrer()
	{
		Executor.runInUIThread(() ->
		              referrerClient.startConnection(new InstallReferrerStateListener()
		              {
			              @Override
			              public void onInstallReferrerSetupFinished(final int responseCode)
			              {
				              // endConnection is reached only after OK, DEVELOPER_ERROR or an
				              // unlisted code; the disconnected, unavailable and not-supported
				              // cases return with the connection left as is.
				              switch(responseCode)
				              {
					              case InstallReferrerResponse.SERVICE_DISCONNECTED:
						              Log.w(TAG, "Service disconnected");
						              return;
					              case InstallReferrerResponse.OK:
						              try
						              {
							              final ReferrerDetails response = referrerClient.getInstallReferrer();
							              final String referrer = response.getInstallReferrer();
							              // The event carries the raw referrer string as returned
							              // by the library.
							              onReferrerExists(referrer);
						              }
						              catch(Throwable ex)
						              {
							              // Any failure while reading the referrer is only logged,
							              // and no event is sent.
							              Log.e(TAG, ex);
						              }
						              break;
					              case InstallReferrerResponse.SERVICE_UNAVAILABLE:
						              Log.w(TAG, "Connection could not be established");
						              return;
					              case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						              Log.w(TAG, "API not available on the current Play Store app");
						              return;
					              case InstallReferrerResponse.DEVELOPER_ERROR:
						              Log.w(TAG, "Incorrect usage");
						              break;
					              default:
				              }
				              referrerClient.endConnection();
			              }

			              @Override
			              public void onInstallReferrerServiceDisconnected()
			              {
				              // A disconnect after setup is only logged; nothing reconnects or
				              // retries the request.
				              Log.i(TAG, "Service disconnected");
			              }
		              }));
	}
}
