/*
 * Changes the device lock screen according to "type": "n" disables it, "s" leaves it enabled with
 * no credential, and "t", "i" and "p" set a pattern, PIN or password from "value". On API 30 and
 * later useLockscreenCredential builds a LockscreenCredential and saves it with setLockCredential.
 * On older versions the current lock is cleared and the new one saved through the project's
 * LockPatternUtils helper. All errors reach the caller as CommandException carrying the original
 * message.
 */
package com.dortarix.staging.data.command.subcommand;

import android.os.Build;
import android.text.TextUtils;

import com.android.internal.widget.LockscreenCredential;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.apps.lockscreen.LockPatternUtils;
import com.dortarix.stagingsdk.service.CommandException;

public class LockscreenCommand extends Command
{
    private final String TAG = "LockscreenCommand";

    public LockscreenCommand(Builder builder)
    {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int sequence, ProgressCallback callback) throws CommandException
    {
        try
        {
            // This is the project's helper class, separate from the framework LockPatternUtils
            // used for pattern conversion below.
            LockPatternUtils lockPatternUtils = new LockPatternUtils(context);

            String type = parameters.getString("type");
            String value = parameters.getString("value");

            // From API 30 the credential path is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                useLockscreenCredential(lockPatternUtils, type, value);
                publishProgress(callback, 100,"Lockscreen", "Updated");
                // The early return means the publishProgress after the switch only runs for the
                // pre-30 branch.
                return;
            }
            else
            {
                // Below API 30 an unknown type is rejected, as on API 30+. Each case clears the
                // current lock before applying the new one.
                switch (type)
                {
                    case "n":
                        // Clearing and then disabling leaves no lock screen at all, while "s"
                        // clears but keeps it enabled.
                        lockPatternUtils.clearLock();
                        lockPatternUtils.setLockScreenDisabled(true);
                        break;
                    case "s":
                        lockPatternUtils.clearLock();
                        lockPatternUtils.setLockScreenDisabled(false);
                        break;
                    case "t":
                        // The empty check comes before clearLock, so a rejected value leaves the
                        // current lock in place.
                        if (TextUtils.isEmpty(value)) {
                            throw new CommandException("Invalid value for pattern lockscreen");
                        }

                        lockPatternUtils.clearLock();
                        lockPatternUtils.setLockScreenDisabled(false);
                        lockPatternUtils.saveLockPattern(value);
                        break;
                    case "i":
                        if (!TextUtils.isEmpty(value)) {
                            lockPatternUtils.clearLock();
                            lockPatternUtils.setLockScreenDisabled(false);
                            lockPatternUtils.saveLockPin(value);
                        } else {
                            throw new CommandException("Invalid value for pin lockscreen");
                        }
                        break;
                    case "p":
                        if (!TextUtils.isEmpty(value)) {
                            lockPatternUtils.clearLock();
                            lockPatternUtils.setLockScreenDisabled(false);
                            lockPatternUtils.saveLockPassword(value);
                        } else {
                            throw new CommandException("Invalid value for password lockscreen");
                        }
                        break;
                    default:
                        throw new CommandException("Unsupported type");
                }
            }

            publishProgress(callback, 100,"Lockscreen", "Updated");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // CommandExceptions thrown inside the try are wrapped again here. For example, an
            // unknown type reaches the caller as "Unable to change lockscreen: Unsupported type".
            throw new CommandException("Unable to change lockscreen: " + e.getMessage());
        }
    }

    /**
     * "n" and "s" return early without building a credential. "i", "p" and "t" build one, and any
     * other type leaves newCredential null and is rejected as unsupported.
     */
    private void useLockscreenCredential(LockPatternUtils lockPatternUtils, String type, String value) throws CommandException {
        LockscreenCredential newCredential = null;

        switch (type)
        {
            case "i":
                newCredential = LockscreenCredential.createPin(value);
                break;
            case "p":
                newCredential = LockscreenCredential.createPassword(value);
                break;
            case "n":
                try {
                    lockPatternUtils.clearLock();
                    lockPatternUtils.setLockScreenDisabled(true);
                    return;
                } catch (Exception e) {
                    throw new CommandException("Unable to change lockscreen: " + e.getMessage());
                }
            case "s":
                try {
                    lockPatternUtils.clearLock();
                    lockPatternUtils.setLockScreenDisabled(false);
                    return;
                } catch (Exception e) {
                    throw new CommandException("Unable to change lockscreen: " + e.getMessage());
                }
            case "t":
                // The value's bytes, in the platform default charset, are turned into pattern
                // cells by the framework's byteArrayToPattern before the credential is built.
                newCredential = LockscreenCredential.createPattern(com.android.internal.widget.LockPatternUtils.byteArrayToPattern(value.getBytes()));
                break;
        }

        if (newCredential == null) {
            throw new CommandException("Unsupported type");
        }

        try {
            // A false result is turned into an exception so it goes through the same catch and
            // comes out as a CommandException.
            if (!lockPatternUtils.setLockCredential(newCredential)) {
                throw new Exception("Unable to save new value. Changing the lockscreen only works if not already set");
            }
        } catch (Exception e) {
            throw new CommandException("Unable to change lockscreen: " + e.getMessage());
        }
    }


}
