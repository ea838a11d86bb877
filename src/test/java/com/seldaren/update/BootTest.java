package com.seldaren.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    final Application app = RuntimeEnvironment.getApplication();
    File published;

    @Before public void host() throws Exception {
        Host.prepare(app);
        published = Files.createTempDirectory("published").toFile();
        UpdateHost.start(published);
    }

    @After public void stop() { UpdateHost.stop(); }

    /** Boots once and returns the started game intent; the boot screen has finished. */
    static Intent boot(BootActivity boot) throws Exception {
        assertTrue(Host.idle(20000, boot::isFinishing));
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NativeGameActivity.class.getName(), game.getComponent().getClassName());
        return game;
    }

    /** The boot screen's views in their order: icon, title, status, progress, skip. */
    static View view(BootActivity boot, int index) {
        return ((ViewGroup) ((ViewGroup) boot.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    static String status(BootActivity boot) { return ((TextView) view(boot, 2)).getText().toString(); }

    @Test public void nothingPublishedStartsTheGameOnce() throws Exception {
        BootActivity boot = Robolectric.setupActivity(BootActivity.class);
        boot(boot);
        Host.idle(300, () -> false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void failedCheckFallsBackAndStartsTheGame() throws Exception {
        new File(published, "manifest.json").mkdir(); // the host can't read it: 500
        BootActivity boot = Robolectric.setupActivity(BootActivity.class);
        boot(boot);
        assertEquals("No se pudo comprobar la actualizacion. Usando la version guardada.", status(boot));
    }

    @Test public void skipAfterRecoveryHandsOffOnce() throws Exception {
        UpdateHost.stop();
        try (ServerSocket silent = new ServerSocket()) { // accepts the connection, never answers
            silent.bind(new InetSocketAddress("127.0.0.1", 443));
            BootActivity boot = Robolectric.setupActivity(BootActivity.class);
            assertTrue(Host.idle(5000, () -> view(boot, 4).isEnabled()));
            view(boot, 4).performClick();
            assertTrue(Host.idle(2000, boot::isFinishing)); // the check itself still waits
            boot(boot);
        }
        Host.idle(1000, () -> false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
