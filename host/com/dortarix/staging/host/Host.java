package com.dortarix.staging.host;

import com.dortarix.stubs.cloud.CloudServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.util.ArrayList;
import java.util.List;

/**
 * The start (./run): runs the app under Robolectric, the way Android and the device would.
 * Usage: run [--model MODEL] [--out DIR] [--pref KEY=VALUE]... [--network TYPE] [--power SOURCE] [MODE ARGS...]
 * [--tap TARGET]...
 * Robolectric runs code through JUnit, so the options travel as system properties to HostRun.
 */
public class Host {
    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>();
        List<String> taps = new ArrayList<>();
        List<String> prefs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--model":
                    System.setProperty("host.model", args[++i]);
                    break;
                case "--out":
                    System.setProperty("host.out", args[++i]);
                    break;
                case "--tap":
                    taps.add(args[++i]);
                    break;
                case "--pref":
                    prefs.add(args[++i]);
                    break;
                case "--cloud":
                    System.setProperty("host.cloud", args[++i]);
                    break;
                case "--network":
                    System.setProperty("host.network", args[++i]);
                    break;
                case "--power":
                    System.setProperty("host.power", args[++i]);
                    break;
                default:
                    rest.add(args[i]);
            }
        }
        if (!rest.isEmpty() && rest.get(0).equals("cloud-links")) {
            CloudServer.main(new String[]{rest.get(1)});
            return;
        }
        System.setProperty("host.args", String.join("\u0000", rest));
        System.setProperty("host.taps", String.join("\u0000", taps));
        System.setProperty("host.prefs", String.join("\u0000", prefs));
        Result result = new JUnitCore().run(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static List<String> list(String property) {
        String value = System.getProperty(property, "");
        List<String> list = new ArrayList<>();
        if (!value.isEmpty()) {
            for (String s : value.split("\u0000")) {
                list.add(s);
            }
        }
        return list;
    }
}
