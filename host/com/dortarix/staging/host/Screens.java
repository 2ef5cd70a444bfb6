/*
 * Keeps a list of Robolectric activity controllers as the back stack and drives it from idle().
 * Each pass runs the main looper, gives every registered device runnable a turn, and starts the
 * activities the last started one asked for. It also pops finished activities, hands their results
 * to the callers, and prints the screen when its text changed. tap() and the step taps find a
 * dialog button, list row or view by name and click it, idling around the click. Printing turns
 * the view tree into indented text and draws the front window and its dialogs into a numbered PNG;
 * all state is static and shared by the run.
 */
package com.dortarix.staging.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android's part for the start: starts activities from the intents the app sends, runs the
 * main looper and waits for background work, hands results back, and prints each screen (texts,
 * list rows, dialogs, toasts) and saves it as a PNG.
 */
public final class Screens {
    /**
     * The last element is the front activity; start() pushes, while followActivities() removes
     * finished ones at any position.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps an activity started for a result to {caller activity, the intent it was started with};
     * the entry is read once, when that activity finishes.
     */
    private static final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * Run in insertion order on every idle pass; idle() iterates over a copy, so a device may
     * register another while it runs.
     */
    private static final List<Runnable> devices = new ArrayList<>();
    /**
     * The activity most recently pushed by start(), and the only one whose started-for-result
     * intents followActivities() polls.
     */
    private static Activity lastActivity;
    /**
     * Text of the last printed screen; showIfChanged() compares against it so an unchanged screen
     * is not printed twice.
     */
    private static String lastScreen = "";
    /**
     * Numbers both the printed header and the PNG file name; reset() leaves it as it is.
     */
    private static int shown;
    /**
     * Index of the first toast in the application's shown-toast list that has not been printed
     * yet.
     */
    private static int toastsShown;

    private Screens() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the screens of an earlier run in this process (the tests run many). */
    public static void reset() {
        stack.clear();
        callers.clear();
        devices.clear();
        lastActivity = null;
        lastScreen = "";
        toastsShown = 0;
    }

    /** The activity in front, or null when none is open. */
    public static Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** A device part (scanner, camera, client app) that idle() gives a turn on every pass. */
    public static void addDevice(Runnable device) {
        devices.add(device);
    }

    /** Starts the activity that the intent names, as Android would for a launcher or another app. */
    public static Activity start(Intent intent) {
        Class<? extends Activity> cls = resolve(intent);
        // A null class means the intent names no activity of this app; the intent is only printed
        // and nothing joins the stack.
        if (cls == null) {
            System.out.println("-- started outside the app: " + intent + (intent.getData() == null ? "" : ", link " + intent.getData()));
            return null;
        }
        Activity top = current();
        // A front activity that is already finishing is not paused here, since followActivities()
        // tears it down fully.
        if (top != null && !top.isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        // setup() takes the new activity through create, start and resume and makes it visible
        // before it is pushed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        lastActivity = controller.get();
        showIfChanged();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents go through the package manager, and only a match in this app's own
        // package counts.
        if (component == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<?> cls = Class.forName(component.getClassName());
            // A class that cannot be loaded or is not an Activity gives null, just like an intent
            // without a match.
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Runs until the app is idle: the main looper has nothing due, no AsyncTask runs, no activity
     * is waiting to start or to close. Delayed main-looper work is run by advancing the clock, up
     * to a bound, so timers fire as they would.
     */
    public static void idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        int delayedSteps = 0;
        // The loop ends only after five passes in a row with no change and nothing busy; any
        // change or busy pass resets the count to zero.
        while (quiet < 5) {
            looper.idle();
            for (Runnable device : new ArrayList<>(devices)) {
                device.run();
            }
            boolean changed = followActivities();
            showIfChanged();
            changed |= tapAtStepDue();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !looper.isIdle();
            if (changed || busy) {
                quiet = 0;
                // A busy pass sleeps so background threads can progress, while a change alone
                // loops again at once.
                sleep(busy ? 20 : 0);
                continue;
            }
            quiet++;
            // On the fifth quiet pass with a non-zero next scheduled time, runOneTask advances the
            // clock to that delayed task and runs it, then counting starts over. The cap of 200
            // per idle() call keeps a repeating timer from holding the loop forever.
            if (quiet == 5 && looper.getNextScheduledTaskTime().toMillis() != 0 && delayedSteps < 200) {
                looper.runOneTask();
                delayedSteps++;
                quiet = 0;
            }
            sleep(20);
        }
        // The screen may have changed during the final sleep, so it is checked once more.
        showIfChanged();
    }

    private static boolean followActivities() {
        boolean changed = false;
        // A finishing front activity has its last state printed before the loop below removes it.
        if (current() != null && current().isFinishing()) {
            showIfChanged();
        }
        ShadowActivity.IntentForResult next;
        // Plain starts come back here too, with a negative request code, so they get no caller
        // entry.
        while (lastActivity != null && (next = shadowOf(lastActivity).getNextStartedActivityForResult()) != null) {
            // The application's queue of started activities is popped once for each intent handled
            // here.
            shadowOf(app()).getNextStartedActivity();
            // The caller is read before start() pushes the new activity on top of it.
            Activity caller = current();
            Activity started = start(next.intent);
            if (started != null && caller != null && next.requestCode >= 0) {
                callers.put(started, new Object[]{caller, next.intent});
            }
            changed = true;
        }
        // Walking from the top down means remove(i) never shifts an index that has not been
        // visited yet.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            controller.pause().stop().destroy();
            Object[] caller = callers.remove(activity);
            if (caller != null) {
                ShadowActivity shadow = shadowOf(activity);
                // Delivers the finished activity's result code and result intent to the caller's
                // onActivityResult, matched by the original intent.
                shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadow.getResultCode(), shadow.getResultIntent());
            }
            // Only when the removed activity was in front, and the new front is not finishing too,
            // is that new front restarted and resumed.
            if (wasTop && !stack.isEmpty() && !current().isFinishing()) {
                stack.get(stack.size() - 1).restart().resume();
            }
            changed = true;
        }
        return changed;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Taps a dialog button or list item by its text, or a view by its id name; "back" presses Back;
     * "longpress:ID" long-presses; "TARGET*N" taps N times in a row.
     */
    public static void tap(String target) {
        // Idling first means the tap lands on a settled screen.
        idle();
        int times = 1;
        int star = target.lastIndexOf('*');
        // With star > 0, a target that starts with '*' is not split. "ok*3" taps "ok" three times,
        // and a non-number after the star makes parseInt throw.
        if (star > 0) {
            times = Integer.parseInt(target.substring(star + 1));
            target = target.substring(0, star);
        }
        System.out.println("-- tap " + target + (times > 1 ? " x" + times : ""));
        for (int n = 0; n < times; n++) {
            // A target that cannot be found, or a click with no listener to run, ends the run with
            // an exception.
            if (!tapOnce(target)) {
                throw new IllegalArgumentException("Nothing to tap for \"" + target + "\"");
            }
            // Between repeated taps only the main looper is drained, not a full idle().
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
    }

    /** Taps "TARGET@N" that idle() makes while it waits, in order, each once. */
    private static final List<String> stepTaps = new ArrayList<>();

    /**
     * Keeps the taps "TARGET@N" for idle(): each is tapped (as tap() would, once) as soon as the
     * screen's progress shows step N ("N / M"), while commands still run. Returns the other taps.
     */
    public static List<String> tapAtSteps(List<String> targets) {
        // Step taps from any earlier call are dropped.
        stepTaps.clear();
        List<String> rest = new ArrayList<>();
        for (String target : targets) {
            // "ok@3" is kept as a step tap, while "ok@" and "@3" fail the pattern and go back as
            // plain taps.
            if (target.matches(".+@\\d+")) {
                stepTaps.add(target);
            } else {
                rest.add(target);
            }
        }
        return rest;
    }

    private static boolean tapAtStepDue() {
        if (stepTaps.isEmpty()) {
            return false;
        }
        // Only the head of the list is checked, so step taps fire in the order given; a later one
        // with a smaller step waits its turn.
        String target = stepTaps.get(0);
        int at = target.lastIndexOf('@');
        int step = Integer.parseInt(target.substring(at + 1));
        Activity top = current();
        // Fires once the progress has reached the step, e.g. "skip@2" fires when the bottom text
        // reads "2 / 5" or any higher step.
        if (top == null || progressStep(top.getWindow().getDecorView()) < step) {
            return false;
        }
        stepTaps.remove(0);
        System.out.println("-- tap " + target.substring(0, at) + " at step " + step);
        if (!tapOnce(target.substring(0, at))) {
            throw new IllegalArgumentException("Nothing to tap for \"" + target + "\"");
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The step N that an ArcProgress's bottom text "N / M" shows, or -1. */
    private static int progressStep(View view) {
        if (view instanceof ArcProgress) {
            String text = String.valueOf(((ArcProgress) view).getBottomText());
            // "3 / 10" gives 3, and any other text gives -1.
            return text.matches("\\d+ / \\d+") ? Integer.parseInt(text.substring(0, text.indexOf(' '))) : -1;
        }
        int step = -1;
        // With several arcs in the tree, the highest step among them wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            step = Math.max(step, progressStep(((ViewGroup) view).getChildAt(i)));
        }
        return step;
    }

    private static boolean tapOnce(String target) {
        Activity top = current();
        if (target.equals("back")) {
            // Back goes to the frontmost showing dialog if there is one, and otherwise to the
            // front activity as a key down and key up.
            for (Dialog dialog : showingDialogs()) {
                dialog.onBackPressed();
                return true;
            }
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        boolean longPress = target.startsWith("longpress:");
        String name = longPress ? target.substring("longpress:".length()) : target;
        for (Dialog dialog : showingDialogs()) {
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = alert.getButton(which);
                    // Button text is compared ignoring case, and only visible buttons count.
                    if (button != null && button.getVisibility() == View.VISIBLE && name.equalsIgnoreCase(button.getText().toString())) {
                        return button.performClick();
                    }
                }
                ListView list = alert.getListView();
                if (list != null && list.getAdapter() != null) {
                    for (int i = 0; i < list.getAdapter().getCount(); i++) {
                        // Each list item is compared by its String.valueOf, ignoring case.
                        if (name.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                            // The row view is inflated fresh, and both position and id are passed
                            // as i.
                            return list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                        }
                    }
                }
            }
        }
        if (top == null) {
            return false;
        }
        // getIdentifier returns 0 when the package has no id of that name.
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        View view = id == 0 ? null : top.findViewById(id);
        if (view == null) {
            return false;
        }
        // The result is whether a listener ran, so a view with no click listener makes tap()
        // throw.
        return longPress ? view.performLongClick() : view.performClick();
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Inserting at index 0 reverses the order of getShownDialogs, so the last one in
                // it comes first.
                dialogs.add(0, dialog);
            }
        }
        return dialogs;
    }

    private static void showIfChanged() {
        String screen = describe();
        if (!screen.equals(lastScreen)) {
            // The label is the front activity's simple class name, or "none".
            print(screen, current() == null ? "none" : current().getClass().getSimpleName());
        }
    }

    /** Prints the screen in front now and saves it as a PNG. */
    public static void show(String label) {
        print(describe(), label);
    }

    private static void print(String screen, String label) {
        // Set here for show() as well, so a screen shown by label is not printed again by
        // showIfChanged().
        lastScreen = screen;
        shown++;
        StringBuilder out = new StringBuilder("== screen " + shown + " (" + label + ") ==\n").append(screen);
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        // Each toast is printed once, under the next screen printed after it appeared.
        for (; toastsShown < toasts.size(); toastsShown++) {
            out.append("  [toast] ").append(toastText(toasts.get(toastsShown))).append('\n');
        }
        System.out.print(out);
        // Screen 7 labelled "end" is saved as "07-end.png"; each run of other characters in the
        // label becomes one underscore.
        savePng(String.format("%02d-%s.png", shown, label.replaceAll("[^A-Za-z0-9]+", "_")));
    }

    private static String toastText(Toast toast) {
        View view = toast.getView();
        // A toast whose view is not a TextView has its text read from its shadow's "text" field.
        return view instanceof TextView ? ((TextView) view).getText().toString() : ReflectionHelpers.getField(Shadow.extract(toast), "text");
    }

    private static String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = current();
        if (top == null) {
            return "  (no screen open)\n";
        }
        out.append("  [").append(top.getClass().getSimpleName()).append("]\n");
        texts(top.getWindow().getDecorView(), out, "  ");
        for (Dialog dialog : showingDialogs()) {
            out.append("  [dialog]\n");
            texts(dialog.getWindow().getDecorView(), out, "    ");
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out, String indent) {
        // An invisible or gone view is skipped along with its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // Rows come from the adapter, each inflated anew, so rows outside the visible area are
            // printed too.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ViewGroup) view), row, "");
                if (row.length() > 0) {
                    // The texts of a row are joined by " | ", e.g. "row 0: Name | 42".
                    out.append(indent).append("row ").append(i).append(": ").append(row.toString().trim().replace("\n", " | ")).append('\n');
                }
            }
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Buttons are shown in brackets and left untrimmed; other texts are trimmed.
                out.append(indent).append(view instanceof Button ? "[" + text + "]" : text.toString().trim()).append('\n');
            }
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            out.append(indent).append(bar.isIndeterminate() ? "(progress ...)" : "(progress " + bar.getProgress() + "%)").append('\n');
        } else if (view instanceof ArcProgress) {
            ArcProgress arc = (ArcProgress) view;
            out.append(indent).append("(").append(arc.getProgress()).append("% ").append(arc.getBottomText()).append(")\n");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out, indent);
            }
        }
    }

    private static void savePng(String name) {
        Activity top = current();
        if (top == null) {
            return;
        }
        try {
            // Uses the same out folder default as HostApplication.
            File dir = new File(System.getProperty("host.out", "run-out"));
            dir.mkdirs();
            View decor = top.getWindow().getDecorView();
            int width = top.getResources().getDisplayMetrics().widthPixels;
            int height = top.getResources().getDisplayMetrics().heightPixels;
            // The bitmap takes the display's full pixel size.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            draw(decor, canvas, width, height);
            for (Dialog dialog : showingDialogs()) {
                // Each dialog first dims the whole picture with half-transparent black, so stacked
                // dialogs darken it further.
                canvas.drawColor(0x80000000);
                View dialogView = dialog.getWindow().getDecorView();
                int save = canvas.save();
                // A dialog is drawn in a box 80% as wide as the screen and at most half as high,
                // starting 10% in and 25% down. On 480x800 that is 384 wide by up to 400 high, at
                // (48, 200).
                canvas.translate(width / 10f, height / 4f);
                draw(dialogView, canvas, width * 8 / 10, height / 2);
                canvas.restoreToCount(save);
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // A drawing or writing failure only prints a note, and the run goes on without that
            // PNG.
            System.out.println("  (no PNG: " + e + ")");
        }
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        // The width is fixed to the given width, and the height may be anything up to the given
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
    }
}
