/*
 * Robolectric tests of the in-game voice feature, driven through openUrl with the URLs the game
 * sends. play repeats each player's state URL every 400 ms for a span, status reads the newest
 * voice-status line the game logged, and the bridge's connection count shows how many links are
 * open. The tests cover two players hearing each other, mute toggles and a remembered global mute,
 * a refused microphone, going offline or pausing, and rejected states.
 */
package com.seldaren.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.seldaren.stubs.Host;
import com.seldaren.stubs.ShadowSpeaker;
import com.seldaren.stubs.VoiceBridge;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    VoiceBridge bridge;

    @Before public void host() throws Exception {
        Host.prepare(app);
        bridge = VoiceBridge.serve();
        // peak is static, so it is cleared before each test to keep audio from one test from
        // satisfying the next.
        ShadowSpeaker.peak = 0;
    }

    @After public void stop() throws Exception { bridge.stop(); }

    static String state(long id, String visible) {
        // Fixed coordinates; visible is the comma-separated list of ids this player sees, empty
        // for none.
        return "seldaren-voice://state?data={\"online\":true,\"id\":" + id + ",\"x\":100,\"y\":200,\"z\":7,\"visible\":[" + visible + "]}";
    }

    /** The players' states each tick for MILLIS, as the game sends them. */
    static void play(long millis, NativeGameActivity[] games, String... states) throws Exception {
        // Whole 400 ms ticks: 1200 gives three rounds and 800 gives two, while a span such as 500
        // rounds up to two.
        for (long left = millis; left > 0; left -= 400) {
            for (int i = 0; i < games.length; i++) games[i].openUrl(states[i]);
            Host.idle(400, () -> false);
        }
    }

    /** The last voice status that the game received. */
    static JSONObject status() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OTClientV8");
        // Walks back from the newest log with that tag; 13 is the length of the "voice-status "
        // prefix, and at least one such line must already exist.
        for (int i = logs.size() - 1; ; i--)
            if (logs.get(i).msg.startsWith("voice-status ")) return new JSONObject(logs.get(i).msg.substring(13));
    }

    @Test public void playersTalkAndHearEachOtherThroughTheBridge() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NativeGameActivity[] games = {Robolectric.setupActivity(NativeGameActivity.class),
                Robolectric.setupActivity(NativeGameActivity.class)};
        String[] states = {state(7, "8"), state(8, "")};
        play(1200, games, states);
        assertTrue(status().getBoolean("online"));
        // Both players coming online gives the bridge two connections.
        assertEquals(2, bridge.getConnections().size());
        games[1].openUrl("seldaren-voice://toggle?channel=global");
        play(1200, games, states);
        assertTrue(ShadowSpeaker.peak > 0); // 7 hears 8 on global
        // Toggling the same channel again turns it off, so only the nearby channel stays active
        // for the rest of the test.
        games[1].openUrl("seldaren-voice://toggle?channel=global");
        games[0].openUrl("seldaren-voice://toggle?channel=nearby");
        play(800, games, states);
        assertEquals("Microfono cercano activado", ShadowToast.getTextOfLatestToast());
        // Switching to nearby opens one more connection beside the two already there.
        assertEquals(3, bridge.getConnections().size());
        // Cleared so the next check counts only audio played after the switch to nearby.
        ShadowSpeaker.peak = 0;
        play(1200, games, states);
        assertTrue(ShadowSpeaker.peak > 0); // 8, whom 7 sees, hears 7 nearby
    }

    @Test public void togglesMuteTheMicrophoneAndGlobalAudioRemembered() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NativeGameActivity[] games = {Robolectric.setupActivity(NativeGameActivity.class)};
        play(400, games, state(7, ""));
        games[0].openUrl("seldaren-voice://toggle?channel=nearby");
        play(400, games, state(7, ""));
        assertTrue(status().getBoolean("transmitting"));
        // The second nearby toggle mutes the microphone and listen mutes global audio; the later
        // toast replaces the earlier one, so the microphone toast is checked with showedToast and
        // the audio one as latest.
        games[0].openUrl("seldaren-voice://toggle?channel=nearby");
        games[0].openUrl("seldaren-voice://listen");
        play(400, games, state(7, ""));
        assertTrue(ShadowToast.showedToast("Microfono silenciado"));
        assertFalse(status().getBoolean("transmitting"));
        assertEquals("Audio global silenciado", ShadowToast.getTextOfLatestToast());
        // A new game activity reports listenMuted, so the global mute outlives the activity that
        // set it.
        Robolectric.setupActivity(NativeGameActivity.class).openUrl(state(9, ""));
        Host.idle(400, () -> false);
        assertTrue(status().getBoolean("listenMuted"));
    }

    @Test public void refusedMicrophoneSendsNothing() throws Exception {
        NativeGameActivity[] games = {Robolectric.setupActivity(NativeGameActivity.class)};
        play(400, games, state(7, ""));
        games[0].openUrl("seldaren-voice://toggle?channel=nearby");
        play(400, games, state(7, ""));
        // Turning on nearby without the permission makes the game ask with request code 762; the
        // test answers with a denial.
        assertEquals(762, shadowOf(games[0]).getLastRequestedPermission().requestCode);
        games[0].onRequestPermissionsResult(762, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        play(800, games, state(7, ""));
        assertEquals("Permite el microfono para hablar. Puedes seguir escuchando.", ShadowToast.getTextOfLatestToast());
        assertFalse(status().getBoolean("transmitting"));
        // The single connection stays, so the player remains connected while nothing is
        // transmitted.
        assertEquals(1, bridge.getConnections().size());
    }

    @Test public void silenceOfflineOrPauseLogsVoiceOut() throws Exception {
        ActivityController<NativeGameActivity> controller = Robolectric.buildActivity(NativeGameActivity.class).setup();
        NativeGameActivity[] games = {controller.get()};
        play(800, games, state(7, ""));
        // Three seconds without a state turns the status offline; fresh states bring back exactly
        // one connection.
        Host.idle(3000, () -> false);
        assertFalse(status().getBoolean("online"));
        play(800, games, state(7, ""));
        assertEquals(1, bridge.getConnections().size());
        play(400, games, "seldaren-voice://state?data={\"online\":false}");
        assertFalse(status().getBoolean("online"));
        play(800, games, state(7, ""));
        // Pausing must close the connection within three seconds; resuming and sending states
        // opens one again.
        controller.pause();
        Host.idle(3000, () -> bridge.getConnections().isEmpty());
        assertEquals(0, bridge.getConnections().size());
        controller.resume();
        play(800, games, state(7, ""));
        assertEquals(1, bridge.getConnections().size());
        // A URL that is not a voice URL goes to the system as a view intent with the same address.
        games[0].openUrl("https://game-site.example/news");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://game-site.example/news", opened.getDataString());
    }

    @Test public void invalidStatesAreIgnored() throws Exception {
        NativeGameActivity[] games = {Robolectric.setupActivity(NativeGameActivity.class)};
        // An id of 0 and a z of 16 are both refused, so neither state brings voice online or opens
        // a connection.
        play(800, games, state(0, ""));
        play(800, games, state(7, "").replace("\"z\":7", "\"z\":16"));
        assertFalse(status().getBoolean("online"));
        assertEquals(0, bridge.getConnections().size());
    }
}
