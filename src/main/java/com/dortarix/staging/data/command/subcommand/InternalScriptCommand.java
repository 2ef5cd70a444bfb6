/*
 * Runs a named internal script chosen by the "name" parameter. For "kioskhome" it builds a fixed
 * list of follow-up commands from JSON descriptions through CommandFactory and hands them to the
 * callback for insertion after this command. For "factory-reset" it may first wipe the persistent
 * data block on API 35 and later, and then broadcasts a factory reset request to the framework.
 * Any other name builds nothing and only reports completion.
 */
package com.dortarix.staging.data.command.subcommand;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.oemlock.OemLockManager;
import android.service.persistentdata.PersistentDataBlockManager;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.lsposed.hiddenapibypass.HiddenApiBypass;

public class InternalScriptCommand extends Command
{
    private final String TAG = "InternalScriptCommand";

    public InternalScriptCommand(Builder builder)
    {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int sequence, ProgressCallback callback) throws CommandException
    {
        String name = parameters.getString("name");
        // Stays null for "factory-reset" and for unmatched names, which sends control to the else
        // branch below.
        ArrayList<Command> commandArrayList = null;
        CommandFactory commandFactory = new CommandFactory(context);

        try
        {
            // A name that matches no case falls through without error, leaving commandArrayList
            // null.
            switch (name)
            {
                case "kioskhome":
                    commandArrayList = createKioskHomeCommands(commandFactory);

                    break;
                case "factory-reset":
                    factoryReset();
                    break;
            }

            if (commandArrayList != null && commandArrayList.size() > 0)
            {
                // The generated commands go to the slot right after this command's own sequence;
                // with sequence 4 they are inserted at 5, in the order the list holds them.
                callback.insertCommands(sequence + 1, commandArrayList);
                // Progress covers this command alone; the inserted commands are not awaited here.
                publishProgress(callback, 100,"Running commands", "");
            }
            else
            {
                publishProgress(callback, 100,"Running commands", "");
            }
        }
        catch (JSONException | CommandNotFoundException e)
        {
            // Both checked failures from building the kiosk commands become one CommandException
            // that keeps the original cause.
            throw new CommandException("Error building sub commands", e);
        }
    }

    /**
     * Builds seven command descriptions in a fixed order: grant all permissions, allow two
     * app-ops, enable the accessibility service, switch accessibility on, enable the notification
     * listener, then set the home activity. Each object names its command type under "cmd" and
     * adds the keys that command reads. Any factory failure aborts the whole list.
     */
    private ArrayList<Command> createKioskHomeCommands(CommandFactory commandFactory) throws JSONException, CommandNotFoundException {
        ArrayList<Command> commandList = new ArrayList<>();

        JSONObject grantAllPermissions = new JSONObject();
        grantAllPermissions.put("cmd", "appperm");
        grantAllPermissions.put("package", "com.dortarix.kioskhome");
        grantAllPermissions.put("permission", "all");
        grantAllPermissions.put("mode", "grant");
        commandList.add(commandFactory.createCommand(grantAllPermissions));

        JSONObject allowSystemAlertWindow = new JSONObject();
        allowSystemAlertWindow.put("cmd", "appops");
        allowSystemAlertWindow.put("package", "com.dortarix.kioskhome");
        allowSystemAlertWindow.put("permission", "SYSTEM_ALERT_WINDOW");
        allowSystemAlertWindow.put("mode", "allow");
        commandList.add(commandFactory.createCommand(allowSystemAlertWindow));

        JSONObject allowWriteSettings = new JSONObject();
        allowWriteSettings.put("cmd", "appops");
        allowWriteSettings.put("package", "com.dortarix.kioskhome");
        allowWriteSettings.put("permission", "WRITE_SETTINGS");
        allowWriteSettings.put("mode", "allow");
        commandList.add(commandFactory.createCommand(allowWriteSettings));

        // The service component is written into the enabled services setting before
        // accessibility_enabled is set to 1 in the next step.
        JSONObject enabledAccessibility = new JSONObject();
        enabledAccessibility.put("cmd", "setting");
        enabledAccessibility.put("type", "e");
        enabledAccessibility.put("key", "enabled_accessibility_services");
        enabledAccessibility.put("value", "com.dortarix.kioskhome/com.dortarix.kioskhelper.service.WindowChangeDetectingService");
        // The "list" flag is set only on the two list-valued settings, not on
        // accessibility_enabled.
        enabledAccessibility.put("list", true);
        commandList.add(commandFactory.createCommand(enabledAccessibility));

        JSONObject enableAccessibilityService = new JSONObject();
        enableAccessibilityService.put("cmd", "setting");
        enableAccessibilityService.put("type", "e");
        enableAccessibilityService.put("key", "accessibility_enabled");
        enableAccessibilityService.put("value", "1");
        commandList.add(commandFactory.createCommand(enableAccessibilityService));

        JSONObject enableNotificationReading = new JSONObject();
        enableNotificationReading.put("cmd", "setting");
        enableNotificationReading.put("type", "e");
        enableNotificationReading.put("key", "enabled_notification_listeners");
        enableNotificationReading.put("value", "com.dortarix.kioskhome/com.dortarix.kioskhome.service.MirrorNotificationListenerService");
        enableNotificationReading.put("list", true);
        commandList.add(commandFactory.createCommand(enableNotificationReading));

        // Setting the home activity comes last, after its permissions and services have been
        // configured.
        JSONObject setHome = new JSONObject();
        setHome.put("cmd", "set-home");
        setHome.put("class", "com.dortarix.kioskhome/com.dortarix.kioskhome.activity.HomeActivity");
        commandList.add(commandFactory.createCommand(setHome));

        return commandList;
    }

    /**
     * On API 35 and later, the persistent data block is wiped only when
     * shouldWipePersistentDataBlock agrees. The broadcast is then sent whether or not the wipe ran
     * or failed.
     */
    private void factoryReset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The result is not checked here; shouldWipePersistentDataBlock returns false for a
            // null manager.
            PersistentDataBlockManager persistentDataBlockManager = (PersistentDataBlockManager) context.getSystemService(Context.PERSISTENT_DATA_BLOCK_SERVICE);
            if (shouldWipePersistentDataBlock(persistentDataBlockManager)) {
                try {
                    // wipe is called reflectively on the manager's runtime class through
                    // HiddenApiBypass. A failure is only printed, so the reset still proceeds.
                    HiddenApiBypass.invoke(persistentDataBlockManager.getClass(), persistentDataBlockManager, "wipe");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_FACTORY_RESET);
        // Limiting delivery to the "android" package sends the reset request only to the
        // framework's receiver.
        intent.setPackage("android");
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.putExtra(Intent.EXTRA_REASON, "MainClearConfirm");
        // Both extras ask the reset to keep external storage and eSIM profiles.
        intent.putExtra(Intent.EXTRA_WIPE_EXTERNAL_STORAGE, false);
        intent.putExtra("com.android.internal.intent.extra.WIPE_ESIMS", false);

        context.sendBroadcast(intent);

    }


    /**
     * Returns true only when every check passes: the manager exists, DEVICE_PROVISIONED is not 0,
     * OEM unlock is not allowed, and the FRP policy is supported. From API 30 it also requires
     * that the device is not organisation-owned with a managed profile and a non-empty FRP policy.
     * Any failed check keeps the block.
     */
    boolean shouldWipePersistentDataBlock(PersistentDataBlockManager manager) {
        if (manager == null) {
            return false;
        }


        // The checks run in order and stop at the first one that fails.
        if (isDeviceStillBeingProvisioned()) {
            return false;
        }

        if (isOemUnlockedAllowed()) {
            return false;
        }

        DevicePolicyManager policyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (!isFactoryResetProtectionPolicySupported(policyManager)) {
            return false;
        }

        // The FRP policy and organisation-ownership queries are only reached on API 30 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            FactoryResetProtectionPolicy policy = policyManager.getFactoryResetProtectionPolicy(null);
            // If the policy is null or empty, this condition fails and the method goes on to allow
            // the wipe.
            if (policyManager.isOrganizationOwnedDeviceWithManagedProfile()
                    && policy != null
                    && isNotEmpty(policy)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A true result here makes shouldWipePersistentDataBlock keep the block.
     */
    private boolean isOemUnlockedAllowed() {
        OemLockManager oemLockManager = (OemLockManager) context.getSystemService(Context.OEM_LOCK_SERVICE);
        return oemLockManager.isOemUnlockAllowed();
    }


    private boolean isDeviceStillBeingProvisioned() {
        // True while the global flag is 0. A missing setting counts as 0.
        return Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 0;
    }

    /**
     * Any exception from the reflective call, including a null manager failing on getClass inside
     * the try, reports the policy as unsupported, which keeps the block.
     */
    private static boolean isFactoryResetProtectionPolicySupported(DevicePolicyManager devicePolicyManager) {
        try {
            return (boolean) HiddenApiBypass.invoke(devicePolicyManager.getClass(), devicePolicyManager, "isFactoryResetProtectionPolicySupported");
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Any failure counts as an empty policy. In the caller that lets the wipe go ahead, even on an
     * organisation-owned device.
     */
    private static boolean isNotEmpty(FactoryResetProtectionPolicy policy) {
        try {
            return (boolean) HiddenApiBypass.invoke(policy.getClass(), policy, "isNotEmpty");
        } catch (Exception e) {
            return false;
        }

    }


}
