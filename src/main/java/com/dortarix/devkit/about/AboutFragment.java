/*
 * Builds an about screen from the arguments Bundle that the nested Builder attaches, so the
 * fragment must be created through it or onCreateView throws. onCreateView reads the tracking
 * values, icon, version details and optional asset names, and wires each link button to openUrl.
 * It then appends sections to one text view in a fixed order: app, handheld, dependency licenses,
 * attributions. The two optional sections come from JSON arrays loaded by readAsset, and openUrl
 * adds the three tracking fields as query parameters to each link it opens.
 */
package com.dortarix.devkit.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment {

    /**
     * Tracking values start with these defaults; onCreateView replaces each one only when the
     * arguments hold that key, and openUrl reads them on every click.
     */
    private String utmSource = "MaxGoApps";
    private String utmMedium = "Referral";
    private String utmCampaign = "MaxGo_Outbound";
    /**
     * Tap state for the icon listener: the number of taps and the start time of the current
     * window.
     */
    private int count = 0;
    private long startMillis = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devkit_about, container, false);

        Bundle extras = getArguments();
        if (extras == null) {
            throw new RuntimeException("No extras provided to AboutActivity! Use the builder to create extras");
        }
        utmSource = extras.getString("utmSource", utmSource);
        utmMedium = extras.getString("utmMedium", utmMedium);
        utmCampaign = extras.getString("utmCampaign", utmCampaign);

        ImageView iconHandheld = view.findViewById(R.id.imageViewIcon);
        iconHandheld.setImageResource(extras.getInt("iconResId"));
        if (extras.getBoolean("easterEgg")) {
            iconHandheld.setOnClickListener((v) -> {
                long now = System.currentTimeMillis();
                // A tap opens a new window when none is running or more than 3000 ms have passed
                // since that window's first tap; later taps inside the window only add to the
                // count. Example: taps at 0, 400, 800 and so on up to 2400 ms reach seven, while a
                // tap at 3100 ms restarts at one.
                if (startMillis == 0 || now - startMillis > 3000) {
                    count = 1;
                    startMillis = now;
                } else {
                    count++;
                }

                // The icon swaps on exactly the seventh tap of a window; further taps in the same
                // window push the count past seven without repeating the swap.
                if (count == 7) {
                    ((ImageView) requireView().findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.ic_strawberry_color_48dp);
                }
            });
        }

        // Add social media -callbacks to all the buttons
        view.findViewById(R.id.buttonWeb).setOnClickListener((v) ->
                openUrl("https://www.vendor.example")
        );
        view.findViewById(R.id.buttonYoutube).setOnClickListener((v) ->
                openUrl("https://www.youtube.com/user/examplevendor")
        );
        view.findViewById(R.id.buttonLinkedin).setOnClickListener((v) ->
                openUrl("https://www.linkedin.com/company/examplevendor")
        );
        view.findViewById(R.id.buttonTwitter).setOnClickListener((v) ->
                openUrl("https://twitter.com/ExampleVendor")
        );
        view.findViewById(R.id.buttonInstagram).setOnClickListener((v) ->
                openUrl("https://www.instagram.com/examplevendor/")
        );
        view.findViewById(R.id.buttonMaxGo).setOnClickListener((v) ->
                openUrl("https://www.product.example")
        );
        String versionName = extras.getString("versionName", "");
        TextView appVersion = view.findViewById(R.id.textViewVersion);

        // Release builds show "v" plus the full version name; other builds show the part after the
        // last hyphen and the branch. Example: "2.1.0-abc123" on branch main gives "abc123 -
        // main"; with no hyphen, lastIndexOf returns -1 and the whole name is kept.
        if (extras.getBoolean("isRelease")) {
            appVersion.setText(String.format("v%s", versionName));
        } else {
            appVersion.setText(String.format("%s - %s",
                    versionName.substring(versionName.lastIndexOf("-") + 1), extras.getString("gitBranch", "")));
        }

        TextView mainTextView = view.findViewById(R.id.textViewAbout);
        mainTextView.setText("");
        mainTextView.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_this_app_title) + "</h2>"));
        mainTextView.append(getString(R.string.devkit_about_app));

        mainTextView.append("\n\n\n");
        mainTextView.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_handheld_title) + "</h2>"));
        mainTextView.append(getString(R.string.devkit_about_handheld));

        // The asset is read as a JSON array of objects with project, version, year, developers and
        // licenses keys; without this argument the section is left out.
        String licensesAsset = extras.getString("licensesAsset", null);
        if (licensesAsset != null) {
            try {
                JSONArray dependencies = new JSONArray(readAsset(licensesAsset));
                mainTextView.append("\n\n\n");

                mainTextView.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_licences_title) + "</h2>"));

                for (int i = 0; i < dependencies.length(); i++) {
                    JSONObject dependency = dependencies.getJSONObject(i);

                    // Each entry has its own try, so one malformed dependency writes an error line
                    // and the loop goes on. A complete entry renders as "lib (1.0)\nCopyright ©
                    // 2020 Dev\nMIT\n\n".
                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append(dependency.getString("project")).append(" (").append(dependency.getString("version")).append(")\n");
                        sb.append("Copyright © ");

                        // An empty year or the literal text "null" falls back to the placeholder
                        // year.
                        if (!TextUtils.isEmpty(dependency.getString("year")) && !dependency.getString("year").equals("null")) {
                            sb.append(dependency.getString("year"));
                        } else {
                            sb.append("20xx");
                        }

                        sb.append(" ");

                        // Only the first developer and the first license are shown, with fixed
                        // text when either array is empty.
                        if (dependency.getJSONArray("developers").length() == 0) {
                            sb.append("The original author or authors");
                        } else {
                            sb.append(dependency.getJSONArray("developers").getString(0));
                        }
                        sb.append("\n");

                        if (dependency.getJSONArray("licenses").length() > 0) {
                            sb.append(dependency.getJSONArray("licenses").getJSONObject(0).getString("license"));
                            sb.append("\n");
                        } else {
                            sb.append("No License Found\n");
                        }

                        sb.append("\n");

                        mainTextView.append(sb.toString());
                    } catch (Exception e) {
                        // If the entry has no project key, this getString throws again and the
                        // outer catch ends the whole section.
                        mainTextView.append("Error: " + e.getMessage() + " on " + dependency.getString("project") + "\n\n");
                    }
                }
            } catch (JSONException | IOException e) {
                // A failure to parse the array or one of its element objects stops the loop,
                // leaving entries already appended in place.
                mainTextView.append("Failed to load dependency licenses");
            }
        }

        mainTextView.append("\n\n");

        String attributionsAsset = extras.getString("attributionsAsset", null);
        if (attributionsAsset != null) {
            try {
                // The heading is appended before parsing, so a failure still shows it, followed by
                // the failure text.
                mainTextView.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_attribution_title) + "</h2>"));
                JSONArray attributions = new JSONArray(readAsset(attributionsAsset));

                for (int i = 0; i < attributions.length(); i++) {
                    mainTextView.append(attributions.getString(i) + "\n\n");
                }
            } catch (JSONException | IOException e) {
                mainTextView.append("Failed to load attributions");
            }
        }

        return view;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the platform
     * default charset.
     */
    private String readAsset(String filename) throws IOException {
        InputStream inputStream = getResources().getAssets().open(filename);
        int size = inputStream.available();
        byte[] buffer = new byte[size];
        inputStream.read(buffer);
        inputStream.close();
        return new String(buffer);
    }

    /**
     * Adds the current tracking values as utm_source, utm_medium and utm_campaign query
     * parameters, which the builder encodes, and hands the URI to an activity that can view it.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("utm_source", utmSource)
                .appendQueryParameter("utm_medium", utmMedium)
                .appendQueryParameter("utm_campaign", utmCampaign)
                .build();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static class Builder extends BaseBuilder<Builder> {
        public Builder(Context context) {
            super(context);
        }

        /**
         * Attaches the bundle collected by the base builder as the fragment arguments, which
         * onCreateView requires.
         */
        public AboutFragment build() {
            AboutFragment fragment = new AboutFragment();
            fragment.setArguments(getBundle());
            return fragment;
        }
    }
}
