package com.dortarix.staging.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What ExecuteActivity's pre-checks ask the device for (--network, --power): the active network
 * and the power source. Without the options the device keeps Robolectric's connected mobile network
 * and sends no battery report.
 */
public final class DeviceConditions {
    private DeviceConditions() {
    }

    /** The active network: none, mobile or wifi. */
    public static void network(String type) {
        ConnectivityManager connectivity = Screens.app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(type.equals("none") ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED));
    }

    /** The power source in the sticky battery broadcast: none, ac, usb or wireless. */
    public static void power(String source) {
        int plugged = source.equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC : source.equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB
                : source.equals("wireless") ? BatteryManager.BATTERY_PLUGGED_WIRELESS : 0;
        Screens.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }
}
