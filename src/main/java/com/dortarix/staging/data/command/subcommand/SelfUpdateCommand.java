/*
 * Asks the app server whether a newer build of this app exists for the device model and, when the
 * reported version code is higher than the installed one, queues an install command for the
 * download link right after itself. An equal or older version only reports progress, while HTTP,
 * body and JSON failures end the command with CommandException.
 */
package com.dortarix.staging.data.command.subcommand;

import android.text.TextUtils;

import com.dortarix.staging.BuildConfig;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.sdk.DeviceApi;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SelfUpdateCommand extends Command {

    private final String TAG = SelfUpdateCommand.class.getSimpleName();

    public SelfUpdateCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection params, int index, Command.ProgressCallback callback) throws CommandException {
        String version = params.getString("version");
        // A missing or empty version parameter requests "latest".
        version = TextUtils.isEmpty(version) ? "latest" : version;
        publishProgress(callback, -1, "Self-Update", "Checking for update");
        String model = DeviceApi.Factory.create(context, null).getModel();
        // The URL is built for this app's own package and the model reported by the device.
        String url = Helper.getAppserverUrl("com.dortarix.staging", model, version, false);
        try {
            Timber.tag(TAG).d("GET %s", url);
            OkHttpClient client = Helper.createHttpClient(context);
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    JSONObject json = new JSONObject(response.body().string());
                    // version_code arrives as a string and is parsed to an int before comparing.
                    int latest = Integer.parseInt(json.getString("version_code"));
                    int installed = BuildConfig.VERSION_CODE;
                    Timber.tag(TAG).d("latest: " + latest + ", installed: " + installed);
                    // Only a strictly higher code triggers an update: latest 120 against installed
                    // 120 reports no update.
                    if (latest > installed) {
                        publishProgress(callback, 100, "Self-Update", "Found update");
                        try {
                            Timber.tag(TAG).d("installing update from %s", json.getString("link"));
                            CommandFactory factory = new CommandFactory(context);
                            JSONObject cmdJson = new JSONObject();
                            // The install step is described as JSON like any scripted command so
                            // the factory builds it the usual way; "path" carries the server's
                            // download link.
                            cmdJson.put("cmd", "install");
                            cmdJson.put("path", json.getString("link"));
                            ArrayList<Command> commands = new ArrayList<>();
                            commands.add(factory.createCommand(cmdJson));
                            // Inserted at index + 1 so the install runs as the next command.
                            callback.insertCommands(index + 1, commands);
                        } catch (JSONException | CommandNotFoundException e) {
                            throw new CommandException("Error building sub commands", e);
                        }
                    } else {
                        publishProgress(callback, 100, "Self-Update", "No update found");
                    }
                } else {
                    throw new CommandException("Error reading update information");
                }
            } else {
                // A non-2xx status is raised as IOException so the outer handler reports it as a
                // connection error.
                throw new IOException("Unexpected code " + response);
            }
        } catch (JSONException e) {
            throw new CommandException("Error reading update information", e);
        } catch (IOException e) {
            throw new CommandException("Error connecting to update server", e);
        }
    }
}
