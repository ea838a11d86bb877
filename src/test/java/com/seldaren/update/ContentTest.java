/*
 * Tests the content-package path of the boot: publish builds a zip with one listed file plus its
 * payload, start runs one boot and optionally opens the game, and mounted and state read what
 * ContentStore left behind. The pending flag set at boot and cleared once the game activity starts
 * drives rollback: a sequence whose game never started is rolled back and recorded as failed.
 * Further tests drop an altered or deleted slot, refuse malformed or incompatible manifests, and
 * exercise the verifier's name and hash checks.
 */
package com.seldaren.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.seldaren.stubs.UpdateHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContentTest extends Booting {
    /**
     * Where the stored zips and mount.txt end up, under the app's files directory.
     */
    final File folder = new File(app.getFilesDir(), "native-updates");

    /** Publishes content SEQUENCE: a zip with one listed file. Returns its payload.json. */
    JSONObject publish(int sequence) throws Exception {
        // The map text includes the sequence, so each sequence's entry and zip hash differently.
        File zip = new File(published, "content-" + sequence + ".zip"), map = new File(published, "map");
        Files.write(map.toPath(), ("map " + sequence).getBytes());
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            output.putNextEntry(new ZipEntry("data/map.otbm"));
            output.write(Files.readAllBytes(map.toPath()));
        }
        // Both hashes are computed from the files just written, so the payload is valid unless a
        // test overrides a field afterwards.
        JSONObject content = new JSONObject().put("version", "V" + sequence).put("sequence", sequence)
                .put("compatibility", "seldaren-native-190-main1").put("minimumAppVersion", 1)
                .put("url", "https://game-updates.example/android-updates/stable/" + zip.getName())
                .put("bytes", zip.length()).put("sha256", UpdateVerifier.hash(zip))
                .put("files", new JSONObject().put("data/map.otbm", UpdateVerifier.hash(map)));
        return write(new JSONObject().put("schema", 1).put("product", "com.seldaren.mobile.premiumtest").put("content", content));
    }

    String slot(JSONObject payload) throws Exception { return new ContentStore(app).slot(payload); }

    /** One start: the boot screen, then the game activity when PLAY (the engine confirms the boot). */
    String start(boolean play) throws Exception {
        BootActivity boot = Robolectric.setupActivity(BootActivity.class);
        Intent game = boot(boot);
        // Starting the game activity with the boot's intent is what confirms the content; with
        // play false the boot leaves it pending.
        if (play) Robolectric.buildActivity(NativeGameActivity.class, game).setup();
        return status(boot);
    }

    String mounted() throws Exception {
        // Null when nothing is mounted; otherwise the file holds the slot name that tests compare
        // with slot().
        File mount = new File(folder, "mount.txt");
        return mount.exists() ? new String(Files.readAllBytes(mount.toPath()), "UTF-8") : null;
    }

    JSONObject state() throws Exception { return new ContentStore(app).state; }

    @Test public void newerPackageInstallsAndIsConfirmed() throws Exception {
        JSONObject first = publish(1);
        assertEquals("Actualizacion lista. Abriendo SeldaRen...", start(false));
        assertTrue(new File(folder, slot(first)).isFile());
        assertEquals(slot(first), mounted());
        assertEquals(1, state().getLong("highestSequence"));
        assertTrue(state().getBoolean("pending"));
        // A bare intent is enough to clear the pending flag, so confirmation needs nothing from
        // the boot's intent.
        Robolectric.buildActivity(NativeGameActivity.class, new Intent()).setup();
        assertFalse(state().getBoolean("pending"));
    }

    @Test public void confirmedContentIsMountedAgainAndNotDownloadedAgain() throws Exception {
        JSONObject first = publish(1);
        start(true);
        // With the zip gone from the host, the second start can only mount the stored slot, and
        // its status stays on the checking text because nothing is downloaded.
        new File(published, "content-1.zip").delete();
        assertEquals("Buscando actualizaciones...", start(true));
        assertEquals(slot(first), mounted());
    }

    @Test public void pendingBootRollsBackAndItsSequenceIsRefused() throws Exception {
        JSONObject first = publish(1);
        start(true);
        publish(2);
        // The first unconfirmed start mounts sequence 2 and leaves it pending; the second finds it
        // still pending, rolls back to sequence 1 and records 2 as failed, so the last confirmed
        // start keeps sequence 1 though 2 is still published.
        start(false); // the game never confirms sequence 2
        start(false);
        assertEquals(slot(first), mounted());
        assertEquals(2, state().getLong("failedSequence"));
        start(true);
        assertEquals(slot(first), mounted());
    }

    @Test public void alteredOrMissingSlotIsDropped() throws Exception {
        JSONObject first = publish(1);
        start(true);
        JSONObject second = publish(2);
        start(true);
        // Appending one byte changes the stored slot's hash, so the next start drops it and mounts
        // sequence 1; deleting that slot too leaves nothing mounted and no current entry.
        Files.write(new File(folder, slot(second)).toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
        start(true);
        assertEquals(slot(first), mounted());
        new File(folder, slot(first)).delete();
        start(true);
        assertEquals(null, mounted());
        assertFalse(state().has("current"));
    }

    @Test public void refusedUpdatesStartWithWhatIsStored() throws Exception {
        String fallback = "No se pudo comprobar la actualizacion. Usando la version guardada.";
        JSONObject payload = publish(1);
        // The manifest is signed over the compact payload, then its payload field is swapped for
        // an indented encoding of the same JSON, so the signed bytes no longer match and the boot
        // falls back.
        JSONObject manifest = new JSONObject(UpdateHost.manifest(payload.toString().getBytes("UTF-8")));
        manifest.put("payload", java.util.Base64.getEncoder().encodeToString(payload.toString(2).getBytes("UTF-8")));
        Files.write(new File(published, "manifest.json").toPath(), manifest.toString().getBytes("UTF-8"));
        assertEquals(fallback, start(true));
        new File(published, "manifest.json").delete();
        // With manifest.json deleted the host signs payload.json afresh, so these payloads are
        // refused only for their product or schema.
        for (String[] refused : new String[][] {{"product", "com.seldaren.mobile.other"}, {"schema", "2"}}) {
            write(new JSONObject(payload.toString()).put(refused[0], refused[1]));
            assertEquals(fallback, start(true));
        }
        JSONObject content = payload.getJSONObject("content");
        String map = content.getJSONObject("files").getString("data/map.otbm");
        // Each case changes one field of a valid entry: wrong size, the map's hash as the zip
        // hash, an unlisted name, a name with .., then an incompatible build tag and a higher
        // minimum app version.
        Object[][] packages = {{"bytes", 1}, {"sha256", map}, {"files", new JSONObject().put("data/other.otbm", map)},
                {"files", new JSONObject().put("../map.otbm", map)}, {"compatibility", "seldaren-native-191"},
                {"minimumAppVersion", 2}};
        for (int i = 0; i < packages.length; i++) {
            write(new JSONObject(payload.toString()).put("content",
                    new JSONObject(content.toString()).put((String) packages[i][0], packages[i][1])));
            // The last two are incompatible: not downloaded at all, so no fallback message.
            assertEquals(i < 4 ? fallback : "Buscando actualizaciones...", start(true));
        }
        // After every refusal nothing is current and no zip was kept in the store folder.
        assertFalse(state().has("current"));
        assertEquals(0, folder.list((dir, name) -> name.endsWith(".zip")).length);
    }

    @Test public void verifierChecksNamesAndEveryListedFile() throws Exception {
        for (String name : new String[] {"map.otbm", "data/map-1_a.otbm"}) assertTrue(name, UpdateVerifier.allowed(name));
        for (String name : new String[] {"", "/map", "data//map", "data/../map", "./map", "data/", "map\\x", "m p"})
            assertFalse(name, UpdateVerifier.allowed(name));
        JSONObject content = publish(1).getJSONObject("content");
        File zip = new File(published, "content-1.zip");
        String hash = content.getString("sha256"), map = content.getJSONObject("files").getString("data/map.otbm");
        UpdateVerifier.archive(zip, zip.length(), hash, Collections.singletonMap("data/map.otbm", map));
        // The same archive that passed fails once the listed entry is given the archive's hash.
        assertThrows(SecurityException.class, () -> UpdateVerifier.archive(zip, zip.length(), hash,
                Collections.singletonMap("data/map.otbm", hash)));
    }
}
