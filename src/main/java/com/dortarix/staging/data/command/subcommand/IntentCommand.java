/*
 * Builds an Intent from command parameters and either starts it as an activity or sends it as a
 * broadcast. The "a" type makes an action intent that is broadcast, and the "n" type names a
 * component or launch target that is started for a result. Extras come either as a JSON object of
 * e<k>t, e<k>k and e<k>v entries or in a "~"-separated text format that is converted into that
 * JSON before addIntentExtras applies it. After starting an activity, execute polls the
 * is_finished_<requestCode> key in default SharedPreferences until a value other than -5 appears.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.example.iscandemo.iScanInterface;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class IntentCommand extends Command {
    private static final String TAG = IntentCommand.class.getSimpleName();

    public IntentCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        Intent intent = null;

        // Any type other than "a" or "n" leaves intent null, and then the rest of the method does
        // nothing.
        if (parameters.getString("type").equals("a")) {
            intent = new Intent(parameters.getString("value"));
        }
        else if (parameters.getString("type").equals("n")) {
            intent = new Intent();
            // With a "/", the text is package/class; a value such as "com.x/" splits into a single
            // element, so the package's launch component is used instead. Without a "/", the value
            // is used as the action.
            if (parameters.getString("value").contains("/")) {
                String[] names = parameters.getString("value").split("/");
                if (names.length >= 2) {
                    intent.setClassName(names[0], names[1]);
                }
                else {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(names[0]);
                    if (launchIntent == null) {
                        throw new CommandException("Failed to find launch intent for " + names[0]);
                    }
                    intent.setComponent(launchIntent.getComponent());
                }
            }
            else {
                intent.setAction(parameters.getString("value"));
            }
        }

        // The raw parameter string is tried as JSON first; a JSONException means it is in the "~"
        // text format.
        if (intent != null && parameters.getInt("extras") > 0) {
            try {
                addIntentExtras(intent, parameters.getRaw(), parameters.getInt("extras"));
            }
            catch (JSONException jsonException) {
                // the raw string is not JSON, so it has to be in the old "~"-separated format
                final int extrasCount = parameters.getInt("extras");
                // Splits on "~" characters not preceded by a backslash, so "\~" stays inside a
                // field. For example, "n~com.x/.Main~1~s~key~val" gives 6 parts: type, value,
                // extras count, then one type, key and value triple.
                String[] parts = parameters.getRaw().split("(?<!\\\\)~");
                // The three header fields plus three fields per extra must account for every part;
                // with extras=2 exactly 9 parts are required.
                if (parts.length == 3 + 3 * extrasCount) {
                    // all good, create JSON string in custom format and let addIntentExtras() do the rest
                    try {
                        JSONObject json = new JSONObject();
                        json.put("cmd", "intent");
                        json.put("type", Helper.paramCleanup(parts[0]));
                        json.put("value", Helper.paramCleanup(parts[1]));
                        json.put("extras", Helper.paramCleanup(parts[2]));

                        // k numbers the extras and part points at each triple's type field,
                        // advancing by 3.
                        for (int k = 0, part=3; part < parts.length; k++, part+=3) {
                            json.put("e" + k + "t", parts[part]);
                            json.put("e" + k + "k", parts[part+1]);
                            parts[part+2] = String.valueOf(Helper.paramCleanup(parts[part+2]));
                            switch (parts[part]) {
                                case "s":
                                    json.put("e" + k + "v", parts[part+2]);
                                    break;
                                case "b":
                                    // Byte value in Intent is interpreted as signed (-128 to 127)
                                    // original value might be signed, unsigned or out of range
                                    json.put("e" + k + "v", Byte.valueOf((byte) (Integer.valueOf(parts[part+2]) & 0xFF)));
                                    break;
                                case "i":
                                    json.put("e" + k + "v", Integer.valueOf(parts[part+2]));
                                    break;
                                case "l":
                                    json.put("e" + k + "v", Long.valueOf(parts[part+2]));
                                    break;
                                case "f":
                                    json.put("e" + k + "v", Float.valueOf(parts[part+2]));
                                    break;
                                case "z":
                                    json.put("e" + k + "v", Boolean.valueOf(parts[part+2]));
                                    // An unknown type letter stores no value entry, so
                                    // addIntentExtras then fails on the missing e<k>v and the
                                    // catch below reports a parse error.
                                    break;
                            }
                        }

                        addIntentExtras(intent, json.toString(), extrasCount);
                    }
                    catch (JSONException | NumberFormatException ignore) {
                        throw new CommandException("Error parsing extras from custom json");
                    }
                }
                else {
                    throw new CommandException("Error parsing extras from text. Must have " + (3 + 3 * extrasCount) + " fields but found " + parts.length);
                }
            }
        }

        if (intent != null) {
            publishProgress(progressCallback, -1, "Starting intent", "");
            if (parameters.getString("type").equals("n")) {
                // NEW_TASK is added because the activity may be started from a non-activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SystemClock.sleep(500);
                // create a random request code
                final int requestCode = new Random().nextInt(0xFFFF);
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.edit().putInt("is_finished_" +requestCode, -5).commit();
                if (progressCallback == null) {
                    throw new CommandException("No callback to start " + intent + " for a result");
                }
                progressCallback.startActivityForResult(intent, requestCode);

                while (true) {
                    if (sharedPreferences.getInt("is_finished_" + requestCode, -5) != -5) {
                        break;
                    }
                    SystemClock.sleep(500);
                }


                SystemClock.sleep(200);
            }
            else if (parameters.getString("type").equals("a")) {

                // This action is first handed to iScanInterface with the symbologies and enable
                // extras. If that call throws or the class is not present, the intent is broadcast
                // like any other action.
                if ("android.intent.action.ENABLESYMBOLOGIES".equals(intent.getAction())) {
                    try {
                        new iScanInterface(context).setBarcodeEnable(intent.getIntExtra("symbologies", -1), intent.getBooleanExtra("enable", true));
                        publishProgress(progressCallback, 100, "BarcodeEnable called", "Done");
                        return;
                    }
                    catch (Exception | NoClassDefFoundError ignore) {
                        Timber.tag(TAG).w("%s could not be set using iScanInterface", intent.getAction());
                    }
                }

                try {
                    sendImplicitBroadcast(context, intent);
                } catch (Exception ex) {
                    throw new CommandException("Error while sending broadcast", ex);
                }
            }

            publishProgress(progressCallback, 100, "Intent started", "Done");
        }
    }


    /**
     * Applies extrasCount extras from JSON keys e<k>t (type letter), e<k>k (name) and e<k>v
     * (value). A missing key throws JSONException to the caller. The names __DATA and __PACKAGE
     * set the intent's data URI and target package instead of adding an extra.
     */
    private void addIntentExtras(Intent intent, String extrasText, int extrasCount) throws JSONException {
        JSONObject json = new JSONObject(extrasText);

        for(int k = 0; k < extrasCount; k++) {
            String type = json.getString("e" + k + "t");
            String name = json.getString("e" + k + "k");
            Object value = json.get("e" + k + "v");

            if ("__DATA".equals(name)) {
                intent.setData(Uri.parse((String)value));
                continue;
            }
            if ("__PACKAGE".equals(name)) {
                intent.setPackage((String)value);
                continue;
            }

            switch (type) {
                case "s":
                    intent.putExtra(name, (String) value);
                    break;
                case "b":
                    // The stored value must be an Integer; it is masked to 8 bits just as in the
                    // text conversion.
                    intent.putExtra(name, (byte) (((int) value) & 0xFF));
                    break;
                case "i":
                    intent.putExtra(name, (int) value);
                    break;
                case "l":
                    // Going through Number accepts both Integer and Long values, because JSON
                    // parsing yields Integer for small whole numbers.
                    intent.putExtra(name, ((Number) value).longValue());
                    break;
                case "f":
                    intent.putExtra(name, ((Number) value).floatValue());
                    break;
                case "z":
                    intent.putExtra(name, (boolean) value);
                    break;
            }
        }
    }

    /**
     * Sends one ordered broadcast per matching receiver, each with an explicit component, so
     * receivers declared in a manifest also get it on Android versions that withhold implicit
     * broadcasts from them. With no matches, the intent is broadcast once as is.
     */
    private static void sendImplicitBroadcast(Context ctx, Intent implicitIntent)
    {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(implicitIntent, 0);

        if(matches == null || matches.size() == 0) {
            Timber.tag(TAG).w("No explicit match found for %s", implicitIntent);
            ctx.sendBroadcast(implicitIntent);
            return;
        }
        else {
            for(ResolveInfo resolveInfo : matches) {
                Intent explicitIntent = new Intent(implicitIntent);
                ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                explicitIntent.setComponent(cn);
                ctx.sendOrderedBroadcast(explicitIntent, null);
                Timber.tag(TAG).d("sendOrderedBroadcast(%s) to %s", explicitIntent.getAction(), cn.toString());
            }
        }
    }
}
