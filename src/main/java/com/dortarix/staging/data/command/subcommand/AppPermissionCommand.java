/*
 * Grants or revokes one app's permissions using the "package", "mode" and "permission" parameters.
 * When the permission is "all", PackageManager supplies every permission the package requests, and
 * each one is handled in turn with progress reported as it goes. A name that starts with a dot
 * gets "android.permission" put in front of it. For each permission, setPermission picks one of
 * three routes. Permissions in permissionToOpsMap become an appops command queued right after this
 * one. The notification policy permission is set on NotificationManager by reflection. Any other
 * permission goes to a "pm" shell command that uses mode as its verb.
 */
package com.dortarix.staging.data.command.subcommand;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AppPermissionCommand extends Command {

    private final String TAG = AppPermissionCommand.class.getSimpleName();

    /**
     * Permissions handled as app ops instead of by pm, each mapped to the op name given to the
     * appops command; a key's presence here decides the route in setPermission.
     */
    private static final HashMap<String, String> permissionToOpsMap = new HashMap<>();
    static {
        permissionToOpsMap.put("android.permission.SYSTEM_ALERT_WINDOW", "SYSTEM_ALERT_WINDOW");
        permissionToOpsMap.put("android.permission.WRITE_SETTINGS", "WRITE_SETTINGS");
        permissionToOpsMap.put("android.permission.REQUEST_INSTALL_PACKAGES", "REQUEST_INSTALL_PACKAGES");
        permissionToOpsMap.put("android.permission.MANAGE_EXTERNAL_STORAGE", "MANAGE_EXTERNAL_STORAGE");
    }

    public AppPermissionCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameterCollection, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        String packageName = parameterCollection.getString("package");
        String mode = parameterCollection.getString("mode");
        String permission = parameterCollection.getString("permission");
        publishProgress(progressCallback, 0, "Set permission", mode);
        if ("all".equals(permission)) {
            PackageManager pm = context.getPackageManager();
            try {
                String[] permissions = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                // requestedPermissions is null when the package requests none; the empty array
                // skips the loop, so only the final "[0/0]" progress is sent.
                if (permissions == null) permissions = new String[0];
                for (int i=0; i<permissions.length; i++) {
                    setPermission(permissions[i], packageName, mode, currentIndex, progressCallback);
                    // Integer division: with 4 permissions, the first pass (i=0) reports 0 and the
                    // second reports 25; 100 is sent only after the loop.
                    int progress = (int) Math.ceil(i * 100 / permissions.length);
                    publishProgress(progressCallback, progress, "[" + (i + 1) + "/" + permissions.length + "] Set permission", mode);
                }
                publishProgress(progressCallback, 100, "[" + permissions.length + "/" + permissions.length + "] Set permission", mode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }
        // For example ".CAMERA" becomes "android.permission.CAMERA".
        if (permission.startsWith(".")) {
            permission = "android.permission" + permission;
        }
        setPermission(permission, packageName, mode, currentIndex, progressCallback);
        publishProgress(progressCallback, 100, "Set permission", mode);
    }

    /**
     * Sends one permission to its route. Only the appops route can throw; the reflection route
     * logs its failures, and the pm route runs a shell command.
     */
    private void setPermission(String permission, String packageName, String mode, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        if (permissionToOpsMap.containsKey(permission)) {
            String op = permissionToOpsMap.get(permission);
            Timber.tag(TAG).d("Redirect %s to appops as %s", permission, op);
            try {
                ArrayList<Command> commands = new ArrayList<>();
                commands.add(createAppopsCommand(op, packageName, mode));
                // Inserting at currentIndex + 1 makes the appops command run next in the queue;
                // the return skips the other routes.
                progressCallback.insertCommands(currentIndex + 1, commands);
                return;
            } catch (JSONException | CommandNotFoundException e) {
                throw new CommandException("Failed to create permission command for " + permission);
            }
        }

        if ("android.permission.ACCESS_NOTIFICATION_POLICY".equals(permission)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                Method setPolicyMethod = manager.getClass().getMethod("setNotificationPolicyAccessGranted", String.class, boolean.class);
                // Any mode other than "grant" passes false, which revokes access; a missing or
                // failing method is logged, not thrown.
                setPolicyMethod.invoke(manager, packageName, "grant".equals(mode));
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                Timber.tag(TAG).e(e, "Failed to handle android.permission.ACCESS_NOTIFICATION_POLICY");
            }
        } else if (!handlePermission(permission, packageName, mode)) {
            // Gives for example pm 'grant' 'com.example.app' 'android.permission.CAMERA'; each
            // argument is quoted, so spaces or shell characters in the parameters stay inside one
            // argument.
            ShellHelper.runCommand("pm " + shellQuote(mode) + " " + shellQuote(packageName) + " " + shellQuote(permission));
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into close, escaped quote,
     * reopen: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Returns true when it handled the permission itself, including when the reflective call
     * failed and was only logged; false sends the caller on to pm.
     */
    private boolean handlePermission(String permission, String packageName, String mode) {
        if ("android.permission.ACCESS_NOTIFICATION_POLICY".equals(permission)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                Method setPolicyMethod = manager.getClass().getMethod("setNotificationPolicyAccessGranted", String.class, boolean.class);
                setPolicyMethod.invoke(manager, packageName, "grant".equals(mode));
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                Timber.tag(TAG).e(e, "Failed to handle android.permission.ACCESS_NOTIFICATION_POLICY");
            }
            return true;
        }
        return false;
    }

    /**
     * Builds {"cmd":"appops","package":...,"permission":op,"mode":...} for the factory; "grant"
     * maps to "allow" and every other mode to "deny".
     */
    private Command createAppopsCommand(String op, String packageName, String mode) throws JSONException, CommandNotFoundException {
        CommandFactory factory = new CommandFactory(context);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "appops");
        jsonObject.put("package", packageName);
        jsonObject.put("permission", op);
        jsonObject.put("mode", "grant".equals(mode) ? "allow" : "deny");
        return factory.createCommand(jsonObject);
    }
}
