/*
 * Adds, connects or forgets a Wi-Fi network as one command step, driven by a ParameterCollection.
 * execute first switches Wi-Fi on and waits for it, then either removes every saved network whose
 * SSID matches or builds a WifiConfiguration. On the add path it may attach a static IP setup
 * through reflection, then registers the configuration with WifiManager, enables and saves it, and
 * when asked polls until Wi-Fi reports connected. Progress goes out through publishProgress with
 * -1 while work is under way and 100 once the add path finishes, and failures surface as
 * CommandException.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.ReflectHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("RedundantThrows")
public class WiFiCommand extends Command {
    private final String TAG = WiFiCommand.class.getSimpleName();

    /**
     * Only SECURITY_NONE is compared against the "security" parameter; any other value gets a
     * pre-shared key configuration in buildWifiConfiguration.
     */
    private final int SECURITY_NONE = 0;
    private final int SECURITY_WEP = 1;
    private final int SECURITY_WPA_PSK = 2;
    private final int SECURITY_WPA2_PSK = 3;

    /**
     * WifiConfiguration expects SSIDs and passphrases wrapped in double quotes, so this is put
     * around them before they are stored or compared.
     */
    private final String QUOTE = "\"";

    public WiFiCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection params, int index, ProgressCallback progressCallback) throws CommandException {
        // The application context is used so the system service is not tied to a shorter-lived
        // context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        publishProgress(progressCallback, -1, "Connect to " + params.getString("ssid"), "Turning on Wi-Fi...");

        if (wifiManager == null) {
            throw new CommandException("Unable to access Wifi");
        }
        // setWifiEnabled only requests the change, so the loop below polls every 250 ms until the
        // service reports Wi-Fi enabled; both the add and the remove path need it on.
        if (!wifiManager.setWifiEnabled(true)) {
            throw new CommandException("Unable to turn on Wifi");
        }
        while (!wifiManager.isWifiEnabled()) {
            SystemClock.sleep(250);
        }

        // With "delete" set, only ssid is read from the remaining parameters.
        if (params.getBoolean("delete")) {
            removeWifiConfiguration(params, wifiManager, progressCallback);
            return;
        }

        addWifiConfiguration(params, wifiManager, progressCallback);
    }

    private void addWifiConfiguration(ParameterCollection params, WifiManager wifiManager, ProgressCallback progressCallback) throws CommandException {
        String ssid = params.getString("ssid");
        publishProgress(progressCallback, -1, "Connect to " + ssid, "Adding network...");

        // BSSID is passed as null, so no BSSID is set on the configuration.
        WifiConfiguration configuration = buildWifiConfiguration(ssid, null, params.getInt("security"), params.getString("password"), params.getBoolean("ssid_hidden"));
        if (!TextUtils.isEmpty(params.getString("static_ip"))) {
            try {
                publishProgress(progressCallback, -1, "Connect to " + ssid, "Setting static config...");
                InetAddress address = InetAddress.getByName(params.getString("static_ip"));
                int prefix = params.getInt("static_network_prefix");
                if (TextUtils.isEmpty(params.getString("static_gateway"))) {
                    throw new CommandException("No gateway given");
                }
                InetAddress gateway = InetAddress.getByName(params.getString("static_gateway"));
                ArrayList<InetAddress> dns = new ArrayList<>();
                if (!TextUtils.isEmpty(params.getString("static_dns_1"))) {
                    dns.add(InetAddress.getByName(params.getString("static_dns_1")));
                }
                if (!TextUtils.isEmpty(params.getString("static_dns_2"))) {
                    dns.add(InetAddress.getByName(params.getString("static_dns_2")));
                }
                setStaticIpConfiguration(configuration, address, prefix, gateway, dns.toArray(new InetAddress[0]));
            } catch (Exception e) {
                e.printStackTrace();
                throw new CommandException("Error occurred while setting static IP\n" + e.getMessage());
            }
        }

        int networkId;
        // From API level S the privileged call reports a status code and a network id, and that id
        // is still checked for -1 below; older levels return -1 from addNetwork on failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WifiManager.AddNetworkResult result = wifiManager.addNetworkPrivileged(configuration);
            if (result.statusCode != WifiManager.AddNetworkResult.STATUS_SUCCESS) {
                throw new CommandException("Unable to add WiFi network with status " + result.statusCode);
            }
            networkId = result.networkId;
        } else {
            networkId = wifiManager.addNetwork(configuration);
        }
        if (networkId == -1) {
            throw new CommandException("Unable to add WiFi network");
        }

        // The second argument is true only when connect is set, which asks WifiManager to select
        // this network; saveConfiguration then persists the change.
        wifiManager.enableNetwork(networkId, params.getBoolean("connect"));
        wifiManager.saveConfiguration();

        if (params.getBoolean("connect")) {
            publishProgress(progressCallback, -1, "Connect to " + ssid, "Connecting...");
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                throw new CommandException("Unable to access Wifi");
            }
            // NetworkInfo is a snapshot, so it is fetched again on every pass. The loop waits up to
            // 60 s (240 polls) for Wi-Fi to report connected, e.g. a wrong password never does.
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            for (int polls = 0; !wifi.isConnected(); polls++) {
                if (polls == 240) {
                    throw new CommandException("Unable to connect to " + ssid);
                }
                SystemClock.sleep(250);
                wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            publishProgress(progressCallback, 100, "Connect to " + ssid, "Connected");
        } else {
            publishProgress(progressCallback, 100, "Connect to " + ssid, "Done");
        }
    }

    /**
     * Compares against the quoted SSID because stored configurations keep SSIDs quoted; every
     * matching entry is disabled and then removed, so duplicates all go, and no match still
     * reports Removed.
     */
    private void removeWifiConfiguration(ParameterCollection params, WifiManager wifiManager, ProgressCallback progressCallback) {
        String ssid = params.getString("ssid");
        publishProgress(progressCallback, -1, "Forget " + ssid, "Removing...");
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration configuredNetwork : configuredNetworks) {
            if (ssidFormat(ssid).equals(configuredNetwork.SSID)) {
                wifiManager.disableNetwork(configuredNetwork.networkId);
                wifiManager.removeNetwork(configuredNetwork.networkId);
            }
        }
        publishProgress(progressCallback, -1, "Forget " + ssid, "Removed");
    }

    /**
     * Security none yields an open network and anything else a WPA-PSK setup. From API level S the
     * key is wrapped in quotes directly and RSN with CCMP pairwise is allowed; earlier levels
     * quote through ssidFormat and also allow WPA, TKIP and EAP key management. Example: ssid
     * Office is stored as "Office".
     */
    private WifiConfiguration buildWifiConfiguration(String SSID, String BSSID, int security, String password, boolean isHidden) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = convertSSIDForConfig(SSID);
        if (!TextUtils.isEmpty(BSSID)) {
            configuration.BSSID = convertSSIDForConfig(BSSID);
        }

        configuration.hiddenSSID = isHidden;

        if (security == SECURITY_NONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Open network
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedAuthAlgorithms.clear();
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            } else {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            return configuration;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            configuration.preSharedKey = "\"" + password + "\"";
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.status = WifiConfiguration.Status.ENABLED;
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            return configuration;
        }

        // ssidFormat leaves an empty password unquoted, whereas the API level S branch above
        // stores two quote marks for it.
        configuration.preSharedKey = ssidFormat(password);

        configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        return configuration;
    }

    /**
     * Quotes a non-empty value, e.g. Lab becomes "Lab"; an empty string is returned as is, so it
     * matches only an empty stored SSID.
     */
    private String ssidFormat(String ssid) {
        if (!ssid.isEmpty()) {
            return QUOTE + ssid + QUOTE;
        }
        return ssid;
    }

    /**
     * Unlike ssidFormat this quotes unconditionally, so an empty SSID becomes two quote marks.
     */
    private String convertSSIDForConfig(String SSID) {
        return String.format(Locale.US, "%s%s%s", QUOTE, SSID, QUOTE);
    }

    private static void setStaticIpConfiguration(WifiConfiguration wifiConfig,
                                                 InetAddress ipAddress, int prefixLength, InetAddress gateway,
                                                 InetAddress[] dns) throws ClassNotFoundException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            NoSuchFieldException, InstantiationException {
        Object staticIpConfiguration;
        // First set up IpAssignment to STATIC.
        Object ipAssignment = ReflectHelper.getEnumValue("android.net.IpConfiguration$IpAssignment", "STATIC");
        ReflectHelper.callMethod(wifiConfig, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{ipAssignment});
        // Then set properties in StaticIpConfiguration.
        staticIpConfiguration = ReflectHelper.newInstance("android.net.StaticIpConfiguration");


        Object linkAddress = ReflectHelper.newInstance("android.net.LinkAddress", new Class<?>[]{InetAddress.class, int.class}, new Object[]{ipAddress, prefixLength});

        ReflectHelper.setField(staticIpConfiguration, "ipAddress", linkAddress);
        ReflectHelper.setField(staticIpConfiguration, "gateway", gateway);
        // The DNS list is emptied before the given servers are added in order, so it ends up
        // holding exactly the dns array.
        ReflectHelper.getField(staticIpConfiguration, "dnsServers", ArrayList.class).clear();
        for (InetAddress dnsServer : dns) {
            ReflectHelper.getField(staticIpConfiguration, "dnsServers", ArrayList.class).add(dnsServer);
        }
        ReflectHelper.callMethod(wifiConfig, "setStaticIpConfiguration", new String[]{"android.net.StaticIpConfiguration"}, new Object[]{staticIpConfiguration});
    }
}
