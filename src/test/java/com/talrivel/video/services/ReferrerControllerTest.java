/*
 * Checks that the referrer controller, when asked for the install referrer, publishes it as an
 * OnReferrerExists event. installPlayStore registers a store package whose referrer service binds
 * to an in-process stub. The test subscribes, makes the request, runs the main looper so the
 * binding and callback happen, then waits on a queue that the event handler fills.
 */
package com.talrivel.video.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.utils.PackageUtils;
import com.utils.executor.EventsController;
import com.utils.executor.IEventHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReferrerControllerTest {

    /**
     * The Play Store's referrer service as the device would have it, answering with the referrer of
     * a suggestion link.
     */
    private static void installPlayStore(Application app, String referrer) {
        // The component and the intent filter's action must match what the controller binds to,
        // otherwise the bind finds no service and no event is ever sent.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = service.getPackageName();
        playStore.versionCode = 80837300;
        // The package, its service and the service's intent filter are all registered so that a
        // query for the bind action resolves to this component.
        packageManager.installPackage(playStore);
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to this component hands the stub over as the binder, so the controller's calls
        // reach it in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // Every request, whatever it holds, gets a bundle with only the referrer, under
                // the key "install_referrer".
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    @Test
    public void installReferrerIsBroadcast() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PackageUtils.setAppContext(app);
        installPlayStore(app, "flow_id=recent_days&created=1710000000000");
        // A blocking queue lets the test wait for an event that may be delivered later on another
        // thread.
        LinkedBlockingQueue<String> referrers = new LinkedBlockingQueue<>();
        // Registered before the request so the event cannot be sent before anyone listens.
        IEventHolder holder = EventsController.onReceiveEventAsync(OnReferrerExists.class,
                event -> referrers.add(event.getInstallReferrer()));
        try {
            ReferrerController.getInstance().requestReferrer();
            // Runs the queued main-thread work, such as the service connection callback posted on
            // bind.
            shadowOf(Looper.getMainLooper()).idle();

            // poll gives null after 5 s without an event, so a missing event fails as a mismatch
            // instead of hanging.
            assertEquals("flow_id=recent_days&created=1710000000000", referrers.poll(5, TimeUnit.SECONDS));
        } finally {
            // Unregistering in finally keeps the handler from collecting events during later
            // tests.
            EventsController.unregister(holder);
        }
    }
}
