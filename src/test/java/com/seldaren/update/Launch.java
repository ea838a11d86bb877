/*
 * Runs the app as a device would, for a person watching the console, not to assert anything. start
 * serves an update folder and a voice bridge, opens the launcher activity, then polls changed on
 * the looper until the game runs or a dialog waits, and may feed links to the game afterwards.
 * changed prints new log lines, toasts and screen text, opens each activity the app started and
 * tears down finished ones; running holds live controllers, and the logs and toasts counters
 * remember how much was already printed.
 */
package com.seldaren.update;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seldaren.stubs.Host;
import com.seldaren.stubs.ShadowSpeaker;
import com.seldaren.stubs.UpdateHost;
import com.seldaren.stubs.VoiceBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: mvn -B test -Dtest=Launch [-Dupdates=DIR] [-Dlinks=FILE]. Plays the host's part: starts
 * the stand-in servers, starts the launcher activity, runs the main looper in real time and prints
 * what the screen shows and the app logs; it starts what the app starts, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of activities built here and not yet destroyed, in start order.
     */
    private final List<ActivityController<?>> running = new ArrayList<>();
    /**
     * The last printed screen text; a screen line prints only when the text differs from it.
     */
    private String screen = "";
    private Dialog dialog;
    /**
     * Indices of the next log and toast entries to print, so nothing prints twice.
     */
    private int logs, toasts;
    /**
     * The last permission request answered, compared by identity so each request is granted once.
     */
    private Object asked;
    /**
     * Text views that already carry a watcher, so each gets only one.
     */
    private final Set<View> watched = new HashSet<>();

    @Test public void start() throws Exception {
        Host.prepare(app);
        String updates = System.getProperty("updates");
        // Without -Dupdates an empty temporary folder is served, so the boot finds nothing
        // published.
        UpdateHost.start(updates != null ? new File(updates) : Files.createTempDirectory("none").toFile());
        VoiceBridge bridge = VoiceBridge.serve();
        try {
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            Activity game = null;
            // Each round waits up to thirty seconds for changed to report progress; a timeout ends
            // the loop with game still null, and a waiting dialog ends the run, since nothing here
            // answers it.
            while (game == null && Host.idle(30000, this::changed)) {
                if (shown() != null) return;
                for (ActivityController<?> controller : running)
                    if (controller.get() instanceof NativeGameActivity) game = controller.get();
            }
            String links = System.getProperty("links");
            // Links come one per line; blank lines are skipped and each link reaches the game
            // through openUrl.
            if (game != null && links != null) for (String link : Files.readAllLines(new File(links).toPath())) {
                if (link.isBlank()) continue;
                System.out.println("link: " + link);
                ((NativeGameActivity) game).openUrl(link);
                Host.idle(400, this::printed);
                Object request = shadowOf(game).getLastRequestedPermission();
                // Only a new request is answered: the permission is granted on the application
                // first, then the result with code 762 is delivered to the game.
                if (request != null && request != asked) {
                    asked = request;
                    System.out.println("permission asked: RECORD_AUDIO (762), the user allows it");
                    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
                    game.onRequestPermissionsResult(762, new String[] {Manifest.permission.RECORD_AUDIO},
                            new int[] {PackageManager.PERMISSION_GRANTED});
                }
            }
            if (links != null) {
                Host.idle(1500, this::printed);
                System.out.println("speaker: loudest sample played " + ShadowSpeaker.peak);
            }
            // Everything still running is torn down in start order before the servers stop.
            for (ActivityController<?> controller : running) controller.pause().stop().destroy();
            Host.idle(200, this::printed);
        } finally {
            bridge.stop();
            UpdateHost.stop();
        }
    }

    private void open(Intent intent) {
        // Intents without a component or for another package are printed and not run, since only
        // this app's activities can be built here.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("system: " + intent);
            return;
        }
        System.out.println("start: " + intent.getComponent().getClassName());
        try {
            // The class named by the intent is loaded and built with that intent; create runs
            // before the screen is printed, then the rest of the lifecycle follows.
            ActivityController<?> controller = Robolectric.buildActivity(Class.forName(intent.getComponent()
                    .getClassName()).asSubclass(Activity.class), intent).create();
            running.add(controller);
            screen();
            controller.start().postCreate(null).resume().visible();
        } catch (ClassNotFoundException error) { throw new IllegalStateException(error); }
    }

    /**
     * A wait condition that never ends the wait early: it prints changes on every poll and returns
     * false.
     */
    private boolean printed() { changed(); return false; }

    /** Prints what changed; true once the game runs or a dialog waits. */
    private boolean changed() {
        screen();
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            ShadowLog.LogItem item = items.get(logs);
            if (item.tag.equals("PSUPDATE") || item.tag.equals("OTClientV8"))
                System.out.println("log " + (item.type == Log.WARN ? "W " : "I ") + item.tag + ": " + item.msg);
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) open(next);
        // Iterates a copy because finished controllers are removed from running inside the loop.
        for (ActivityController<?> controller : new ArrayList<>(running)) {
            if (!controller.get().isFinishing()) continue;
            System.out.println("finish: " + controller.get().getClass().getName());
            controller.pause().stop().destroy();
            running.remove(controller);
        }
        return shown() != null || running.stream().anyMatch(c -> c.get() instanceof NativeGameActivity);
    }

    private void screen() {
        StringBuilder text = new StringBuilder();
        for (ActivityController<?> controller : running) describe(controller.get().getWindow().getDecorView(), text);
        // The assignment inside the print updates screen only when the text has changed.
        if (!text.toString().equals(screen)) System.out.println("screen:" + (screen = text.toString()));
    }

    /** Lists the texts and buttons of VIEW; each text prints the screen again when it changes. */
    private void describe(View view, StringBuilder text) {
        if (view instanceof Button) text.append(" [").append(((Button) view).getText())
                .append(view.isEnabled() ? "]" : " (inactivo)]");
        else if (view instanceof TextView) text.append(" | ").append(((TextView) view).getText());
        // watched.add is false for a view already seen, so a watcher is attached once; it reprints
        // the screen whenever that text changes between polls.
        if (view instanceof TextView && watched.add(view)) ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence before, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence now, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable now) { screen(); }
        });
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), text);
    }

    /** A dialog that waits for the user, printed once. */
    private Dialog shown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest == null || !latest.isShowing()) return null;
        // An alert prints only when it differs from the dialog last returned, and it is recorded
        // either way, so the same dialog prints once.
        if (latest != dialog && latest instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) latest;
            System.out.println("dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage()
                    + " [" + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                    + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
        return dialog = latest;
    }
}
