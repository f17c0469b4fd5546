/*
 * Keeps one process-wide flag saying whether the device has a usable network, and sends an event
 * whenever that flag flips. Loading the class starts a background registration of either a network
 * callback or a connectivity broadcast receiver, chosen by platform level. Every path ends in
 * updateConnectedState, which reads the active network, stores the result in the shared
 * AtomicBoolean and sends OnNetworkStateChangedEvent only on a real change. The callbacks also
 * bind the process to a network that becomes available and unbind it when it is lost. getIpAddress
 * is separate and only scans local interfaces.
 */
package com.talrivel.video.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectUtils {
    private static final String TAG = Log.getTag(ConnectUtils.class);

    /**
     * Starts as true, so isConnected() reports connected until the first state read finishes; if
     * that read finds no network, the flag flips and the event fires.
     */
    private static final AtomicBoolean isConnected = new AtomicBoolean(true);

    /**
     * Carries no data; listeners must call isConnected() to learn the new state.
     */
    public static class OnNetworkStateChangedEvent implements IBroadcastEvent {
    }

    /**
     * Used from API 21; binding in onAvailable routes the process's new sockets through that
     * network, via bindProcessToNetwork from API 23 and setProcessDefaultNetwork before it.
     */
    private static class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            ConnectivityManager connectivityManager = getConnectivityManager();
            Log.i(TAG, "onAvailable: ", connectivityManager.getNetworkInfo(network));
            if (Build.VERSION.SDK_INT >= 23) {
                connectivityManager.bindProcessToNetwork(network);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(network);
            }
            // Re-reads the state after binding rather than assuming connected, since the throttled
            // read decides from the active network.
            updateConnectedState();
        }

        @Override
        public void onLost(Network network) {
            ConnectivityManager connectivityManager = getConnectivityManager();
            Log.i(TAG, "onLost: ", connectivityManager.getNetworkInfo(network));
            // Release the process binding if it points at the network that was just lost.
            if (Build.VERSION.SDK_INT >= 23) {
                if (network.equals(connectivityManager.getBoundNetworkForProcess())) {
                    connectivityManager.bindProcessToNetwork(null);
                }
            } else if (network.equals(ConnectivityManager.getProcessDefaultNetwork())) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            updateConnectedState();
        }
    }

    static {
        // Runs on first use of the class, for example the first isConnected() call; because
        // registration is asynchronous, that call still sees the initial true.
        registerNetworkChangeReceiver();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) PackageUtils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * API 24+ follows only the system default network; API 21 to 23 follows any network with
     * internet capability; older releases fall back to the CONNECTIVITY_ACTION broadcast.
     */
    private static void registerNetworkChangeReceiver() {
        Executor.runInBackgroundAsync(() -> {
            if (Build.VERSION.SDK_INT >= 21) {
                ConnectivityManager connectivityManager = getConnectivityManager();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connectivityManager.registerDefaultNetworkCallback(new NetworkCallback());
                } else {
                    connectivityManager.registerNetworkCallback(
                            new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                            new NetworkCallback());
                }
            } else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                PackageUtils.getAppContext().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updateConnectedState();
                    }
                }, intentFilter);
            }
        });
    }

    public static String getIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface netInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static boolean isConnected() {
        return isConnected.get();
    }

    private static void setConnected(boolean connected) {
        Log.i(TAG, "Set connected: ", connected);
        // compareAndSet succeeds only when the stored value differs: with true stored,
        // setConnected(false) swaps and sends the event, while a second setConnected(false) finds
        // false where it expects true and sends nothing.
        if (isConnected.compareAndSet(!connected, connected)) {
            sendNetworkStateChangedEvent();
        }
    }

    /**
     * Public so other code can force a fresh read as well as the callbacks.
     */
    public static void updateConnectedState() {
        // Every caller funnels through one throttled task keyed by this name with a 500 ms
        // interval. Bursts of callbacks therefore lead to one state read per interval.
        Executor.runInBackgroundThrottle(() -> {
            final NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
            boolean isConnected = false;
            if (activeNetworkInfo != null) {
                Log.i(TAG, "Active network: ", activeNetworkInfo);
                // CONNECTING counts as connected, so the flag turns on before the link is fully
                // up; every other state, and a null active network, gives false.
                switch (activeNetworkInfo.getState()) {
                    case CONNECTING:
                    case CONNECTED:
                        isConnected = true;
                        break;
                    default:
                        break;
                }
            } else {
                Log.i(TAG, "No active network");
            }
            setConnected(isConnected);
        }, TAG + ".updateConnectedState", 500L);
    }

    private static void sendNetworkStateChangedEvent() {
        EventsController.sendEvent(new OnNetworkStateChangedEvent());
    }
}
