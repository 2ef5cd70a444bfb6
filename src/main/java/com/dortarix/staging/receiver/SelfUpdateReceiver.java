/*
 * Restarts command execution when its broadcast arrives, if commands were left in default shared
 * preferences. Only when both "command_data" and "command_flags" are non-empty does it start
 * ExecuteActivity, passing the raw data as "raw" and the flags as "flags". Otherwise it only logs.
 */
package com.dortarix.staging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dortarix.staging.activity.ExecuteActivity;

import timber.log.Timber;

public class SelfUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.tag("SelfUpdateReceiver").d("onReceive: " + intent.getAction() + ": " + intent.getData());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!TextUtils.isEmpty(prefs.getString("command_data", null))
                && !TextUtils.isEmpty(prefs.getString("command_flags", null))) {
            Timber.tag("SelfUpdateReceiver").d("onReceive: restating with commands");
            Intent startIntent = new Intent(context, ExecuteActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity; SINGLE_TOP
            // reuses the activity if it is already on top.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startIntent.putExtra(
                    "raw",
                    prefs.getString("command_data", null)
            );
            startIntent.putExtra(
                    "flags",
                    Integer.valueOf(prefs.getString("command_flags", null))
            );
            context.startActivity(startIntent);
        } else {
            Timber.tag("SelfUpdateReceiver").d("onReceive: no command data found");
        }
    }
}
