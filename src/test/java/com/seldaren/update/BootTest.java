/*
 * Boot tests in which no update is installed: nothing published, a manifest request the host
 * cannot answer, and a host that accepts connections but never replies. In each case the boot
 * screen finishes and the game activity starts exactly once.
 */
package com.seldaren.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.seldaren.stubs.Host;
import com.seldaren.stubs.UpdateHost;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BootTest extends Booting {
    @Test public void nothingPublishedStartsTheGameOnce() throws Exception {
        BootActivity boot = Robolectric.setupActivity(BootActivity.class);
        boot(boot);
        // The never-true condition lets the full span pass, giving a second start time to appear;
        // an empty queue afterwards shows the game started only once.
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
            // View 4 is the skip button; it becomes enabled while the update check is still
            // unanswered.
            assertTrue(Host.idle(5000, () -> view(boot, 4).isEnabled()));
            view(boot, 4).performClick();
            assertTrue(Host.idle(2000, boot::isFinishing)); // the check itself still waits
            boot(boot);
        }
        // Waiting after the socket closes lets a late reply of the stalled check run, and the
        // empty queue proves it starts no second game.
        Host.idle(1000, () -> false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
