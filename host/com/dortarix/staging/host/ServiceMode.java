/*
 * Runs the staging service's client side from the command line. run() parses the command file and
 * flags, starts a Client thread and drives the main looper until that thread ends. The Client
 * binds the service and sets the callback, the flags and the commands in that order. It then
 * blocks in execute() and prints the counters and named exceptions. Its callback prints each
 * event, counts global progress to call cancel() at the requested step, and answers activity
 * requests at once with RESULT_OK; the service field is assigned before setCallback, so callbacks
 * can reach it.
 */
package com.dortarix.staging.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dortarix.stagingsdk.service.IStagingService;
import com.dortarix.stagingsdk.service.IStagingServiceCallback;
import com.dortarix.stagingsdk.service.NamedException;
import com.dortarix.stagingsdk.service.ServiceInfo;
import com.dortarix.stagingsdk.service.StagingService;

import java.util.List;

/**
 * ./run service FILE [FLAGS] [--cancel-after N]: a short client app. Off the main thread it binds
 * the staging service through the SDK, sets its callback, the flags and the commands of FILE (one a
 * line, JSON or short form), calls execute() and prints each callback; with --cancel-after it
 * calls cancel() after the N-th global progress. The host binds the app's real service.
 */
public class ServiceMode implements HostMode {
    @Override
    public void run(List<String> args) throws Exception {
        List<String> commands = ExecuteMode.readCommands(args.get(0));
        int flags = 0;
        // -1 means no cancel, because the progress count rises from 1 and does not meet it.
        int cancelAfter = -1;
        for (int i = 1; i < args.size(); i++) {
            if (args.get(i).equals("--cancel-after")) {
                // Takes the next argument as N and skips past it; a trailing --cancel-after with
                // no value throws IndexOutOfBoundsException.
                cancelAfter = Integer.parseInt(args.get(++i));
            } else {
                // Any other argument is the flag set: decode accepts 0x-prefixed hex and leading-0
                // octal ("0x10" gives 16), and a later value replaces an earlier one.
                flags = Integer.decode(args.get(i));
            }
        }
        // Android binds a service declared in the manifest to the client; Robolectric does it
        // for the app's own services when asked.
        System.setProperty("robolectric.bindRealServices", "true");

        Context context = Screens.app();
        // The client runs off the main thread because the binding and the callbacks it waits for
        // run on the main looper, which this thread drives in the loop below.
        Thread client = new Thread(new Client(context, commands.toArray(new String[0]), flags, cancelAfter), "client");
        client.start();
        while (client.isAlive()) {
            // Runs whatever was posted to the main looper, then waits at most 20 ms for the
            // client, so the looper keeps moving while the client is blocked.
            shadowOf(Looper.getMainLooper()).idle();
            client.join(20);
        }
        Screens.idle();
    }

    private static final class Client implements Runnable {
        private final Context context;
        private final String[] commands;
        private final int flags;
        private final int cancelAfter;
        private int globalProgressCount;
        private IStagingService service;

        Client(Context context, String[] commands, int flags, int cancelAfter) {
            this.context = context;
            this.commands = commands;
            this.flags = flags;
            this.cancelAfter = cancelAfter;
        }

        @Override
        public void run() {
            try {
                ServiceInfo info = StagingService.getStagingServiceInfo(context);
                System.out.println("-- client: found " + info.name + " in " + info.packageName + " " + info.versionName + " (" + info.versionCode + ")");
                service = StagingService.getInstance(context);
                System.out.println("-- client: bound, capabilities " + String.join(",", service.getServiceCapabilities()));
                // The callback is set before execute() so progress from the first command is
                // reported; flags and commands are set before it so the run uses them.
                service.setCallback(callback);
                service.setFlags(flags);
                service.setCommands(commands);
                System.out.println("-- client: execute() " + commands.length + " commands, flags " + flags);
                service.execute();
                System.out.println("-- client: execute() returned, current " + service.getCurrent() + ", total " + service.getTotal());
                for (NamedException e : service.getExceptions()) {
                    System.out.println("-- client: exception [" + e.getName() + "] " + e.getException());
                }
            } catch (Exception e) {
                System.out.println("-- client: failed " + e);
            }
        }

        private final IStagingServiceCallback callback = new IStagingServiceCallback.Stub() {
            @Override
            public void onGlobalProgress(int globalProgress, String globalDescription, String sender) throws android.os.RemoteException {
                System.out.println("-- callback onGlobalProgress " + globalProgress + "% \"" + globalDescription + "\" " + sender);
                // The pre-increment makes the first report count 1, so --cancel-after 2 cancels on
                // the second global progress.
                if (++globalProgressCount == cancelAfter) {
                    System.out.println("-- client: cancel()");
                    service.cancel();
                }
            }

            @Override
            public void onCommandProgress(int currentProgress, String currentDescription, String sender) {
                System.out.println("-- callback onCommandProgress " + currentProgress + " \"" + currentDescription + "\" " + sender);
            }

            @Override
            public void onCommandsAdded(int numberOfCommands, int numberOfCommandsLeft) {
                System.out.println("-- callback onCommandsAdded " + numberOfCommands + ", " + numberOfCommandsLeft);
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) throws android.os.RemoteException {
                System.out.println("-- callback startActivityForResult " + intent + " #" + requestCode);
                // Starts the activity without waiting for it and reports RESULT_OK for the request
                // code straight away, so the service goes on without a real result.
                context.startActivity(intent);
                service.setActivityResult(requestCode, Activity.RESULT_OK);
            }

            @Override
            public void onError() {
                System.out.println("-- callback onError");
            }

            @Override
            public void onCompleted(int commandsProcessed) {
                System.out.println("-- callback onCompleted " + commandsProcessed);
            }
        };
    }
}
