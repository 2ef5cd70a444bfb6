/*
 * Static utilities shared across the app: crash-reporting setup, reading system properties through
 * a shell, building app-server URLs, unescaping parameters, package version lookup, OkHttp client
 * creation, local folder cleanup and random file names. The methods keep no state of their own.
 * createHttpClient reads the debug_http_logging preference, and fixInterceptorOrder can be applied
 * to any client or builder to move the logging interceptor last.
 */
package com.dortarix.staging.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dortarix.staging.BuildConfig;
import com.dortarix.staging.sdk.DeviceApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class Helper {

    public static void initializeFabric(Context context) {

        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        // The key is null when DeviceApi.Factory cannot supply an implementation.
        crashlytics.setCustomKey("CustomOsVersion", getIncremental(context));
    }

    private static String getIncremental(Context context) {
        DeviceApi deviceApi = DeviceApi.Factory.create(context, null);
        if (deviceApi == null) {
            return null;
        }
        return deviceApi.getVersionPropKey();
    }

    public static String getPropValue(String key, String defaultValue) {
        // Runs getprop with the key and trims the output; empty output, e.g. for an unset
        // property, yields defaultValue.
        String result = ShellHelper.runCommand("getprop " + key).trim();

        if (TextUtils.isEmpty(result)) {
            result = defaultValue;
        }

        return result;
    }

    public static String getAppserverUrl(String packageId, String device, String version, boolean download) {
        // Example: packageId app, device X and version 3 give APPSERVER_URL followed by
        // app?device=X&version=3, with &dl=1 appended when download is true.
        String result = BuildConfig.APPSERVER_URL + packageId + "?device=" + device + "&version=" + version;
        if (download) {
            result += "&dl=1";
        }

        return result;
    }

    public static Object paramCleanup(Object parameter) {
        // Unescape "\~" in string parameters
        if (parameter instanceof String) {
            // Counterpart of Constants.PARAMETER_SEPARATOR, which does not split on an escaped \~;
            // non-string parameters pass through unchanged.
            parameter = ((String) parameter).replace("\\~", "~");
        }

        return parameter;
    }

    public static void createParentDirs(File outputFile) {
        if (outputFile.getParentFile() != null) {
            outputFile.getParentFile().mkdirs();
        }
    }

    public static long getInstalledAppVersion(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();

        int installedVersion;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // versionCode is an int widened to the long return; -1 signals that the package is not
            // installed.
            installedVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }

        return installedVersion;
    }

    public static OkHttpClient createHttpClient(Context context) {
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();

        connectionSpecs.add(ConnectionSpec.MODERN_TLS);
        connectionSpecs.add(ConnectionSpec.CLEARTEXT);

        List<CipherSuite> cipherSuites = new ArrayList<>();
        List<TlsVersion> tlsVersions = new ArrayList<>();

        // CLEARTEXT carries no cipher suites or TLS versions, so only MODERN_TLS contributes here;
        // that union plus TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 forms a third spec listed after
        // MODERN_TLS and CLEARTEXT.
        for (ConnectionSpec spec : connectionSpecs) {
            if (spec.cipherSuites() != null) {
                //noinspection ConstantConditions
                cipherSuites.addAll(spec.cipherSuites());
            }
            if (spec.tlsVersions() != null) {
                //noinspection ConstantConditions
                tlsVersions.addAll(spec.tlsVersions());
            }
        }

        cipherSuites.add(CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384);

        ConnectionSpec newSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .cipherSuites(cipherSuites.toArray(new CipherSuite[0]))
                .tlsVersions(tlsVersions.toArray(new TlsVersion[0]))
                .build();
        connectionSpecs.add(newSpec);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectionSpecs(connectionSpecs)
                .addInterceptor(chain -> {
                    Request r = chain.request();
                    r = r.newBuilder()
                            .header("User-Agent", "HandheldStaging/v" + BuildConfig.VERSION_NAME)
                            .header("x-staging-model", Build.MODEL)
                            .build();

                    return chain.proceed(r);
                })
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean debugHttpLogger = preferences.getBoolean("debug_http_logging", false);

        // The logger is added after the header interceptor so the logged requests include those
        // headers, and Authorization values are redacted.
        if (debugHttpLogger) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Timber.tag("HTTP").v(message));
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            logging.redactHeader("Authorization");

            httpClientBuilder.addInterceptor(logging);
        }

        return httpClientBuilder.build();
    }

    public static OkHttpClient fixInterceptorOrder(OkHttpClient client) {
        return fixInterceptorOrder(client.newBuilder()).build();
    }

    /**
     * Moves the HttpLoggingInterceptor to the end of the application interceptors so it logs the
     * request after all others have changed it, while the other interceptors keep their order. If
     * several logging interceptors exist, only the last one is kept. The builder's list is edited
     * in place and the same builder is returned.
     */
    public static OkHttpClient.Builder fixInterceptorOrder(OkHttpClient.Builder builder) {
        List<Interceptor> interceptors = builder.interceptors();
        List<Interceptor> newInterceptors = new ArrayList<>();

        HttpLoggingInterceptor loggingInterceptor = null;
        for (Interceptor i : interceptors) {
            if (i instanceof HttpLoggingInterceptor) {
                loggingInterceptor = (HttpLoggingInterceptor) i;
            } else {
                newInterceptors.add(i);
            }
        }

        if (loggingInterceptor != null) {
            newInterceptors.add(loggingInterceptor);
        }

        builder.interceptors().clear();
        builder.interceptors().addAll(newInterceptors);

        return builder;
    }

    public static void clearLocalFolders(Context context) {
        // getExternalFilesDir can return null, which deleteFolder ignores.
        deleteFolder(context.getCacheDir());
        deleteFolder(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
    }

    /**
     * Recurses into subfolders first because File.delete fails on a non-empty directory; delete
     * results are not checked, so a file that cannot be removed leaves its folders in place, and a
     * null listing stops without deleting anything.
     */
    public static void deleteFolder(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                deleteFolder(file);
            }
            file.delete();
        }
        dir.delete();
    }

    public static File generateFileName(String prefix, String extension, File directory) throws IOException {
        long n = new Random().nextLong();
        // Math.abs(Long.MIN_VALUE) stays negative, so that one value maps to 0 and the number is
        // not negative.
        n = (n == Long.MIN_VALUE) ? 0 : Math.abs(n);
        String name = prefix + n + extension;
        File f = new File(directory, name);
        // A prefix or extension containing a path separator, e.g. prefix a/b, makes getName differ
        // from name and is refused; the path is left out of the message when a security manager is
        // installed. The file is only named here, not created.
        if (!name.equals(f.getName())) {
            if (System.getSecurityManager() != null) {
                throw new IOException("Unable to create temporary file");
            } else {
                throw new IOException("Unable to create temporary file, " + f);
            }
        }
        return f;
    }
}
