/*
 * Collects device values from Placeholder whose keys match a comma-separated list of patterns,
 * always adding the serial under "sn", and sends them to the configured url. The method parameter
 * selects a GET with query parameters or a POST whose body format is json, form or multipart; any
 * other method or format fails before a request is made. A non-2xx response or a network error
 * ends the command with CommandException.
 */
package com.dortarix.staging.data.command.subcommand;

import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.Placeholder;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMetaCommand extends Command {

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private final String TAG = SendMetaCommand.class.getSimpleName();

    public SendMetaCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection params, int index, Command.ProgressCallback callback) throws CommandException {
        publishProgress(callback, -1, "Sending meta data...", "");
        OkHttpClient client = Helper.createHttpClient(context);
        Placeholder placeholder = new Placeholder(context);
        Set<String> placeholderKeys = placeholder.keySet();
        JSONObject data = new JSONObject();
        try {
            // Added before the requested keys, so a matched placeholder key named "sn" would
            // replace this value.
            data.put("sn", placeholder.get("hw-sn"));
            // For example "wifi-*, hw-sn" gives the patterns "wifi-*" and "hw-sn" after trimming;
            // empty entries, such as from a trailing comma, are skipped.
            String[] keys = params.getString("values").split(",");
            for (String option : keys) {
                option = option.trim();
                if (!TextUtils.isEmpty(option)) {
                    // Each "*" becomes [\w-]* and the rest is used as a regular expression, so
                    // "wifi-*" matches "wifi-mac"; other characters such as "." keep their regex
                    // meaning.
                    option = option.replaceAll("\\*", "[\\\\w-]*");
                    boolean found = false;
                    for (String placeholderKey : placeholderKeys) {
                        // matches() requires the whole key to fit the pattern, and one pattern may
                        // add several keys.
                        if (placeholderKey.matches(option)) {
                            data.put(placeholderKey, placeholder.get(placeholderKey));
                            found = true;
                        }
                    }
                    // Every pattern must match at least one key; the first pattern with no match
                    // aborts the command before anything is sent.
                    if (!found) {
                        throw new CommandException("Unknown meta key \"" + option + "\"");
                    }
                }
            }
        } catch (JSONException e) {
            throw new CommandException("Error collecting meta data");
        }
        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.add("x-api-key", "YOUR_API_KEY");
        // For GET this url is replaced below by one that carries the data as query parameters.
        Request.Builder requestBuilder = new Request.Builder()
                .url(params.getString("url"));
        RequestBody body;
        if ("get".equalsIgnoreCase(params.getString("method"))) {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(params.getString("url")).newBuilder();
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    urlBuilder.addQueryParameter(key, data.getString(key));
                } catch (JSONException e) {
                    // ignore
                }
            }
            requestBuilder.url(urlBuilder.build());
            requestBuilder.get();
        } else if ("post".equalsIgnoreCase(params.getString("method"))) {
            body = null;
            if ("json".equalsIgnoreCase(params.getString("format"))) {
                body = RequestBody.create(JSON, data.toString());
            } else if ("form".equalsIgnoreCase(params.getString("format"))) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                    String key = it.next();
                    try {
                        formBuilder.add(key, data.getString(key));
                    } catch (JSONException e) {
                        // ignore
                    }
                }
                body = formBuilder.build();
            } else if ("multipart".equalsIgnoreCase(params.getString("format"))) {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                    String key = it.next();
                    try {
                        multipartBuilder.addFormDataPart(key, data.getString(key));
                    } catch (JSONException e) {
                        // ignore
                    }
                }
                body = multipartBuilder.build();
            }
            // body stays null when format is none of json, form or multipart (compared
            // case-insensitively), which is reported as an error.
            if (body == null) {
                throw new CommandException("Failed to create body for format \"" + params.getString("format") + "\"");
            } else {
                requestBuilder.post(body);
            }
        } else {
            throw new CommandException("Unsupported method \"" + params.getString("method") + "\"");
        }
        // headers() replaces the builder's whole header set with the one built above.
        requestBuilder.headers(headerBuilder.build());
        try {
            Response response = client.newCall(requestBuilder.build()).execute();
            // Any 2xx code counts as success; the response body is not read.
            if (response.isSuccessful()) {
                publishProgress(callback, 100, "Data sent", "Done");
            } else {
                throw new CommandException("Error sending meta data!\nUnexpected status code " + response.code());
            }
        } catch (IOException e) {
            throw new CommandException("Error sending meta data!", e);
        }
    }
}
