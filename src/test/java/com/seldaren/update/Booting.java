/*
 * Base for the boot tests: before each test it prepares the app, creates a fresh temporary folder
 * and starts the update host on it, and it stops the host after each test. Subclasses publish by
 * writing payload.json into that folder, then use boot and the view helpers to wait for
 * BootActivity to finish and to read its screen.
 */
package com.seldaren.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldaren.stubs.Host;
import com.seldaren.stubs.UpdateHost;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A boot against the update host stand-in, publishing a folder of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class Booting {
    final Application app = RuntimeEnvironment.getApplication();
    File published;

    @Before public void host() throws Exception {
        Host.prepare(app);
        // A new folder per test keeps one test's published files from being seen by the next.
        published = Files.createTempDirectory("published").toFile();
        UpdateHost.start(published);
    }

    @After public void stop() { UpdateHost.stop(); }

    /** Publishes PAYLOAD as payload.json, which the host signs into manifest.json. */
    JSONObject write(JSONObject payload) throws Exception {
        Files.write(new File(published, "payload.json").toPath(), payload.toString().getBytes("UTF-8"));
        return payload;
    }

    /** Boots once and returns the started game intent; the boot screen has finished. */
    Intent boot(BootActivity boot) throws Exception {
        // Waits up to twenty seconds for the boot screen to finish and takes only the first
        // started activity; callers that assert a single start check the queue again themselves.
        assertTrue(Host.idle(20000, boot::isFinishing));
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeGameActivity.class.getName(), game.getComponent().getClassName());
        return game;
    }

    /** The boot screen's views in their order: icon, title, status, progress, skip. */
    static View view(BootActivity boot, int index) {
        // Relies on the content view holding one root layout whose children stay in a fixed order;
        // adding or reordering views changes every index the tests use.
        return ((ViewGroup) ((ViewGroup) boot.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    static String status(BootActivity boot) { return ((TextView) view(boot, 2)).getText().toString(); }
}
