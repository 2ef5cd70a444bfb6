/*
 * Turns the system properties that Host sets into one sandboxed run. The device model and device
 * services are installed first, then the optional network, power and cloud conditions, and only
 * after that is a mode chosen from the first argument. Taps with an @N suffix are handed to
 * Screens before the mode runs, so that idle() can fire them mid-run. The other taps run after the
 * mode returns, followed by the closing "end" screen.
 */
package com.dortarix.staging.host;

import android.content.Intent;

import com.dortarix.staging.activity.MainActivity;
import com.dortarix.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.List;

/**
 * Robolectric's entry for the start: sets the device model, runs the mode asked for, then the taps
 * given with --tap, showing each screen. The Algiz RT7's impl is instrumented, so that its
 * System.loadLibrary calls (the reader's native libraries, the device's) do nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostApplication.class, shadows = {DevicePackages.Session.class,
        DevicePackages.Overlays.class, DevicePackages.Policy.class, DevicePackages.Users.class, DevicePackages.Packages.class,
        DeviceLocale.class, SettingsDevice.Wifi.class}, instrumentedPackages = "com.dortarix.staging.sdk.AlgizRT7Impl")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRun {

    @Test
    public void run() throws Exception {
        // Uses the same default model as HostApplication, so both agree when --model is absent.
        ShadowBuild.setModel(System.getProperty("host.model", "NAUTIZ_X2"));
        // Each install registers its device runnable with Screens, so it has to happen before the
        // first idle() of any mode.
        DevicePower.install();
        DevicePackages.install();
        SettingsDevice.install(System.getProperty("host.model", "NAUTIZ_X2"));
        if (System.getProperty("host.network") != null) {
            DeviceConditions.network(System.getProperty("host.network"));
        }
        if (System.getProperty("host.power") != null) {
            DeviceConditions.power(System.getProperty("host.power"));
        }
        if (System.getProperty("host.cloud") != null) {
            CloudServer.start(new File(System.getProperty("host.cloud")));
        }
        // This must come before the mode runs, because the mode's idle() calls consume the step
        // taps kept here; only the plain taps come back.
        List<String> taps = Screens.tapAtSteps(Host.list("host.taps"));
        List<String> args = Host.list("host.args");
        // With no arguments the launcher runs. remove(0) leaves only the mode's own arguments,
        // e.g. ["execute", "cmds.txt", "0x4"] gives mode "execute" and args ["cmds.txt", "0x4"].
        String mode = args.isEmpty() ? "launcher" : args.remove(0);
        switch (mode) {
            case "launcher":
                Screens.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(Screens.app(), MainActivity.class));
                Screens.idle();
                break;
            case "execute":
                new ExecuteMode().run(args);
                break;
            case "scan":
                new ScanMode().run(args);
                break;
            case "camera":
                new CameraModeImpl().run(args);
                break;
            case "service":
                new ServiceMode().run(args);
                break;
            case "about":
                new AboutMode().run(args);
                break;
            default:
                throw new IllegalArgumentException("Unknown mode " + mode);
        }
        // Each plain tap idles before and after itself, so these see the screen the mode left.
        for (String tap : taps) {
            Screens.tap(tap);
        }
        Screens.show("end");
        if (mode.equals("execute")) {
            // args.get(0) is still the command file, since ExecuteMode only reads the list.
            SettingsDevice.report(args.get(0));
        }
    }
}
