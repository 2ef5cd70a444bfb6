/*
 * Installs or removes a CA certificate through DevicePolicyManager, with "uninstall" choosing
 * which. LocalOrDownloadFile first gets the "path". When it handles it, its callback queues
 * "install-cert" commands after this one and this command ends. Otherwise the local file is read
 * into memory and passed to DevicePolicyManager with a null admin component. A failure is reported
 * as progress and then thrown as CommandException.
 */
package com.dortarix.staging.data.command.subcommand;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.LocalOrDownloadFile;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallCaCertCommand extends Command {

    private final String TAG = InstallCaCertCommand.class.getSimpleName();

    public InstallCaCertCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameterCollection, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        // The callback inserts follow-up commands right after this one. Each follow-up is built
        // with the resolved file's path and the same uninstall flag.
        LocalOrDownloadFile localOrDownloadFile = new LocalOrDownloadFile(context, new LocalOrDownloadFile.Callback() {
            @Override
            public void insertCommands(ArrayList<Command> commands) {
                progressCallback.insertCommands(currentIndex + 1, commands);
            }
            @Override
            public Command createCommand(CommandFactory commandFactory, File file) throws JSONException, CommandNotFoundException {
                JSONObject json = new JSONObject();
                json.put("cmd", "install-cert");
                json.put("path", file.getPath());
                json.put("uninstall", parameterCollection.getBoolean("uninstall"));
                return commandFactory.createCommand(json);
            }
        });

        // True means sub-commands were queued through the callback, so nothing is installed by
        // this call.
        if (localOrDownloadFile.handle(parameterCollection.getString("path"))) {
            publishProgress(progressCallback, 100, "CaCert", "Added sub-commands");
            return;
        }

        File file = new File(parameterCollection.getString("path"));
        if (!file.exists()) {
            throw new CommandException("File not found at " + file.getAbsolutePath());
        }

        // The buffer is sized to the file length and filled by one read call.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (IOException e) {
            // A read error is only printed, and execution continues with the buffer as it stands.
            e.printStackTrace();
        }

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        String cmdText = parameterCollection.getBoolean("uninstall") ? "Uninstall" : "Install";
        publishProgress(progressCallback, -1, cmdText + " CaCert", file.getName());

        boolean result = false;
        String errorMsg = "Unknown error";
        try {
            if (parameterCollection.getBoolean("uninstall")) {
                // uninstallCaCert returns nothing, so success is assumed when it does not throw;
                // installCaCert reports success as a boolean.
                devicePolicyManager.uninstallCaCert(null, bytes);
                result = true;
            } else {
                result = devicePolicyManager.installCaCert(null, bytes);
            }
        } catch (Exception e) {
            // Any exception is caught, so a refusal by DevicePolicyManager ends up in the failure
            // path below with its message.
            errorMsg = e.getMessage();
        }

        if (result) {
            publishProgress(progressCallback, 100, cmdText + " CaCert success", file.getName());
        } else {
            publishProgress(progressCallback, 100, cmdText + " CaCert failed", file.getName());
            // errorMsg stays "Unknown error" when installCaCert returned false without throwing.
            throw new CommandException(cmdText + " CaCert failed with " + errorMsg);
        }
    }
}
