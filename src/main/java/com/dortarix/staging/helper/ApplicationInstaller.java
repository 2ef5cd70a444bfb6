/*
 * Creates a full-install session, writes the APK or APKs into it, and commits it with a broadcast
 * PendingIntent aimed at a receiver for that session. The install calls return once commit is
 * issued, and the outcome arrives later as a broadcast. If the installer asks for user
 * confirmation, the receiver starts that screen and keeps waiting. Otherwise it unregisters itself
 * and passes the final status to the listener, if one is set.
 */
package com.dortarix.staging.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import timber.log.Timber;

/**
 * Installs APKs through the platform's PackageInstaller sessions and reports the outcome of each
 * session to the listener: package name, success, the installer's status and its message.
 */
public class ApplicationInstaller {

    private static final String TAG = ApplicationInstaller.class.getSimpleName();
    /**
     * The session id is appended to this base, so each session gets its own action and receiver.
     */
    private static final String ACTION_INSTALL_STATUS = "com.dortarix.staging.INSTALL_STATUS";

    public interface OnInstalledPackaged {
        void packageInstalled(String packageName, boolean success, int status, String message);
    }

    private final Context context;
    /**
     * Read only when a final status arrives, so a listener set after the install call but before
     * that broadcast still receives it.
     */
    private OnInstalledPackaged onInstalledPackaged;

    public ApplicationInstaller(Context context) {
        this.context = context;
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
        this.onInstalledPackaged = onInstalledPackaged;
    }

    /**
     * Installs a standalone APK; flags are the platform's hidden install flags (e.g. 2 replaces
     * an existing installation).
     */
    public void installPackage(Uri apkFile, int flags) throws IllegalAccessException, InvocationTargetException {
        // The stream is opened before the session is created. An IOException from opening or
        // writing is rethrown as an InvocationTargetException that carries the URI.
        try (InputStream in = context.getContentResolver().openInputStream(apkFile)) {
            PackageInstaller.SessionParams params = createParams(flags, null);
            int sessionId = context.getPackageManager().getPackageInstaller().createSession(params);
            try (PackageInstaller.Session session = context.getPackageManager().getPackageInstaller().openSession(sessionId)) {
                // The size comes from the URI's path read as a File, or -1 when the URI has no
                // path; openWrite takes -1 as unknown length.
                write(session, "base.apk", in, apkFile.getPath() == null ? -1 : new File(apkFile.getPath()).length());
                commit(session, sessionId);
            }
        } catch (IOException e) {
            throw new InvocationTargetException(e, "Failed to install " + apkFile);
        }
    }

    /**
     * Installs a base APK with its splits in one session; each file is written under its split id.
     */
    public void installSplitPackage(Map<String, File> apkFiles, int flags, String packageName) throws IllegalAccessException, InvocationTargetException, IOException {
        // The package name is set on the session so it checks that the written files belong to
        // that package.
        PackageInstaller.SessionParams params = createParams(flags, packageName);
        int sessionId = context.getPackageManager().getPackageInstaller().createSession(params);
        try (PackageInstaller.Session session = context.getPackageManager().getPackageInstaller().openSession(sessionId)) {
            for (Map.Entry<String, File> entry : apkFiles.entrySet()) {
                try (InputStream in = new FileInputStream(entry.getValue())) {
                    // Each key becomes the file name inside the session, so "base" gives
                    // "base.apk"; files are written in the map's iteration order.
                    write(session, entry.getKey() + ".apk", in, entry.getValue().length());
                }
            }
            commit(session, sessionId);
        }
    }

    /**
     * MODE_FULL_INSTALL means the written files make up the whole app, not a partial update of it.
     */
    private PackageInstaller.SessionParams createParams(int flags, String packageName) throws IllegalAccessException {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (packageName != null) {
            params.setAppPackageName(packageName);
        }
        // installFlags is hidden; the given flags are added to those the session already has.
        try {
            Field installFlags = PackageInstaller.SessionParams.class.getField("installFlags");
            // OR-ed in, so flags 2 adds that bit and keeps the defaults. IllegalAccessException
            // passes to the caller.
            installFlags.setInt(params, installFlags.getInt(params) | flags);
        } catch (NoSuchFieldException e) {
            // When the field is missing, the session goes on without the extra flags.
            Timber.tag(TAG).w(e, "installFlags not available");
        }
        return params;
    }

    private static void write(PackageInstaller.Session session, String name, InputStream in, long length) throws IOException {
        try (OutputStream out = session.openWrite(name, 0, length)) {
            // Copies in 64 KiB chunks until read returns -1.
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // fsync makes sure the written bytes reach storage before the stream closes and the
            // session is committed.
            session.fsync(out);
        }
    }

    /**
     * Commits the session; its status comes back as a broadcast to a receiver registered for this
     * session only.
     */
    private void commit(PackageInstaller.Session session, int sessionId) {
        // For session 12, the action is "com.dortarix.staging.INSTALL_STATUS.12".
        String action = ACTION_INSTALL_STATUS + "." + sessionId;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status extra counts as a failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The user has to confirm the install; the final status follows afterwards.
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    // NEW_TASK is needed because the receiver's Context is not an Activity. The
                    // receiver stays registered for the final status that follows.
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirm);
                    }
                    return;
                }
                // Unregistered on the outer context it was registered with, not on the one passed
                // to onReceive.
                ApplicationInstaller.this.context.unregisterReceiver(this);
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Timber.tag(TAG).d("session " + sessionId + " for " + packageName + " ended with " + status + " (" + message + ")");
                if (onInstalledPackaged != null) {
                    onInstalledPackaged.packageInstalled(packageName, status == PackageInstaller.STATUS_SUCCESS, status, message);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported on API 33 and later, and the status intent is also made explicit with
            // setPackage.
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
        Intent statusIntent = new Intent(action).setPackage(context.getPackageName());
        // Mutable on API 31 and later because the installer adds its status extras to the
        // broadcast; the flag does not exist before that level.
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Using the sessionId as the request code keeps the PendingIntents of parallel sessions
        // apart; FLAG_UPDATE_CURRENT refreshes one that already matches.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, statusIntent, PendingIntent.FLAG_UPDATE_CURRENT | mutable);
        session.commit(pendingIntent.getIntentSender());
    }
}
