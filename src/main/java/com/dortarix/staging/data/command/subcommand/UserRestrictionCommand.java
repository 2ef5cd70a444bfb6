/*
 * Sets or clears one user restriction, named by key, for the user the app runs as.
 */
package com.dortarix.staging.data.command.subcommand;

import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.lang.reflect.Method;

public class UserRestrictionCommand extends Command {
    
    private final String TAG = UserRestrictionCommand.class.getSimpleName();
    
    /**
     * Create UserRestrictionCommand object
     *
     * @param builder Builder from which to create object
     */
    public UserRestrictionCommand(Builder builder) {
        super(builder);
    }
    
    @Override
    public void execute(ParameterCollection parameterCollection, int index, ProgressCallback progressCallback) throws CommandException {
        String key = parameterCollection.getString("key");
        boolean value = parameterCollection.getBoolean("value");

        try {
            UserManager userManager = context.getSystemService(UserManager.class);
            // setUserRestriction with a UserHandle argument is looked up by reflection and invoked
            // on the UserManager instance; the lookup throws NoSuchMethodException when that
            // signature is absent.
            Method method = UserManager.class.getMethod("setUserRestriction", String.class, boolean.class, UserHandle.class);
            method.invoke(userManager, key, value, Process.myUserHandle());
        } catch (Exception e) {
            // Every failure is reported only by its exception class, and the message and cause are
            // dropped. This includes exceptions thrown by the invoked method, which arrive wrapped
            // in InvocationTargetException.
            throw new CommandException("Unable to set user restriction - " + e.getClass());
        }
    }
}
