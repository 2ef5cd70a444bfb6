/*
 * Finds the SIM for the slot, reads its operator code to fill any "0" MCC or MNC, and builds the
 * carrier row from the parameters. It then looks for a row with the same name and numeric code,
 * updating it or inserting a new one. With "use", it writes that row's id to the preferred-APN
 * path for the subscription. Progress goes out at the start, before selecting, and with 100 at the
 * end. Errors from the carriers provider are wrapped in CommandException.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

/**
 * Writes an APN into the platform's telephony carriers table, replacing one with the same name and
 * operator, and with "use" makes it the preferred APN of the SIM in "apn_sim_slot". An MCC or MNC
 * of "0" is taken from that SIM. "apn_protocol" and "apn_roaming_protocol" index IP, IPV6, IPV4V6.
 */
public class ApnCommand extends Command {
    /**
     * The parameter value is the index here: 0 is IP, 1 is IPV6, 2 is IPV4V6.
     */
    private static final String[] PROTOCOLS = {"IP", "IPV6", "IPV4V6"};

    public ApnCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection params, int index, ProgressCallback callback) throws CommandException {
        String name = params.getString("name");
        publishProgress(callback, -1, "APN " + name, "Saving...");

        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        // With no active SIM in the slot, or no SubscriptionManager, info is null, so the default
        // subscription and the unscoped TelephonyManager are used.
        SubscriptionInfo info = subscriptionManager == null ? null
                : subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(params.getInt("apn_sim_slot"));
        int subId = info != null ? info.getSubscriptionId() : SubscriptionManager.getDefaultSubscriptionId();
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        if (info != null) {
            // Scoped so that getSimOperator below reads the chosen SIM's operator.
            telephonyManager = telephonyManager.createForSubscriptionId(subId);
        }
        String simOperator = telephonyManager.getSimOperator();
        String mcc = params.getString("mcc");
        String mnc = params.getString("mnc");
        // The operator code is the 3-digit MCC followed by the MNC. For example, "310260" gives
        // "310" and "260". Shorter text leaves "0" values as given.
        if (simOperator != null && simOperator.length() > 3) {
            if ("0".equals(mcc)) mcc = simOperator.substring(0, 3);
            if ("0".equals(mnc)) mnc = simOperator.substring(3);
        }

        ContentValues values = new ContentValues();
        values.put(Telephony.Carriers.NAME, name);
        values.put(Telephony.Carriers.APN, params.getString("apn"));
        values.put(Telephony.Carriers.TYPE, params.getString("type"));
        values.put(Telephony.Carriers.PROXY, params.getString("proxy"));
        values.put(Telephony.Carriers.PORT, params.getString("port"));
        values.put(Telephony.Carriers.USER, params.getString("user"));
        values.put(Telephony.Carriers.PASSWORD, params.getString("password"));
        values.put(Telephony.Carriers.SERVER, params.getString("server"));
        values.put(Telephony.Carriers.MMSC, params.getString("mmsc"));
        values.put(Telephony.Carriers.MMSPROXY, params.getString("mms_proxy"));
        values.put(Telephony.Carriers.MMSPORT, params.getString("mms_port"));
        values.put(Telephony.Carriers.MCC, mcc);
        values.put(Telephony.Carriers.MNC, mnc);
        // NUMERIC is also the lookup key below, so a different MCC or MNC for the same name
        // inserts a new row instead of updating the old one.
        values.put(Telephony.Carriers.NUMERIC, mcc + mnc);
        values.put(Telephony.Carriers.PROTOCOL, protocol(params.getInt("apn_protocol")));
        values.put(Telephony.Carriers.ROAMING_PROTOCOL, protocol(params.getInt("apn_roaming_protocol")));
        // A negative authtype leaves AUTH_TYPE out of the values.
        if (params.getInt("authtype") >= 0) {
            values.put(Telephony.Carriers.AUTH_TYPE, params.getInt("authtype"));
        }

        ContentResolver resolver = context.getContentResolver();
        long id = -1;
        // Only the first matching row is used.
        try (Cursor cursor = resolver.query(Telephony.Carriers.CONTENT_URI, new String[]{Telephony.Carriers._ID},
                Telephony.Carriers.NAME + "=? AND " + Telephony.Carriers.NUMERIC + "=?", new String[]{name, mcc + mnc}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            // A RuntimeException from the query, such as a SecurityException when access to the
            // carriers table is denied, becomes a CommandException.
            throw new CommandException("Unable to access APN settings - " + e.getMessage(), e);
        }

        try {
            if (id >= 0) {
                resolver.update(ContentUris.withAppendedId(Telephony.Carriers.CONTENT_URI, id), values, null, null);
            } else {
                Uri uri = resolver.insert(Telephony.Carriers.CONTENT_URI, values);
                if (uri == null) {
                    throw new CommandException("Unable to add APN " + name);
                }
                // parseId reads the new row id from the last path segment of the returned URI.
                id = ContentUris.parseId(uri);
            }

            if (params.getBoolean("use")) {
                publishProgress(callback, -1, "APN " + name, "Selecting...");
                ContentValues preferred = new ContentValues();
                preferred.put("apn_id", id);
                // A valid subId selects the per-subscription preferapn path; otherwise the plain
                // preferapn path is used.
                Uri preferUri = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI,
                        SubscriptionManager.isValidSubscriptionId(subId) ? "preferapn/subId/" + subId : "preferapn");
                resolver.update(preferUri, preferred, null, null);
            }
        } catch (RuntimeException e) {
            throw new CommandException("Unable to save APN " + name + " - " + e.getMessage(), e);
        }
        publishProgress(callback, 100, "APN " + name, "Done");
    }

    /**
     * Values out of range throw a CommandException rather than an index error.
     */
    private static String protocol(int value) throws CommandException {
        if (value < 0 || value >= PROTOCOLS.length) {
            throw new CommandException("Invalid APN protocol " + value);
        }
        return PROTOCOLS[value];
    }
}
