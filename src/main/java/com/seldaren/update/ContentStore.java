/*
 * Keeps downloaded content packages in state.json under files/native-updates and writes mount.txt
 * with the slot archive name the game should load. The state holds the signed manifests "current"
 * and "previous", a "pending" flag, and the counters "highestSequence" and "failedSequence".
 * recover runs at boot to roll back a boot left pending and to reverify the stored archive.
 * activate installs a new archive, prepareBoot marks a boot pending, and healthy clears that flag.
 * State and mount writes go through AtomicFile, so each file is replaced whole or left as it was.
 */
package com.seldaren.update;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class ContentStore {
    final Context context;
    final File folder;
    final AtomicFile stateFile;
    JSONObject state;

    /**
     * Creates the folder and loads state with a 2 MiB cap. A missing file gives empty state;
     * unreadable JSON throws to the caller.
     */
    public ContentStore(Context context) throws Exception {
        this.context = context;
        folder = new File(context.getFilesDir(), "native-updates");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No hay espacio para las actualizaciones");
        stateFile = new AtomicFile(new File(folder, "state.json"));
        try (InputStream input = stateFile.openRead()) {
            state = new JSONObject(new String(read(input, 2 * 1024 * 1024), "UTF-8"));
        } catch (FileNotFoundException missing) { state = new JSONObject(); }
    }

    /**
     * Exactly limit bytes are accepted; one more byte throws, e.g. 2097153 against a 2 MiB limit.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) throw new IOException("Respuesta demasiado grande");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Checks the decoded payload against the bundled certificate, then requires schema 1 and the
     * expected product. State stores the signed wrapper, so every later use goes through this
     * check again.
     */
    JSONObject verify(JSONObject signed) throws Exception {
        byte[] payload = Base64.decode(signed.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(signed.getString("signature"), Base64.DEFAULT);
        try (InputStream certificate = context.getAssets().open("update-certificate.der")) {
            UpdateVerifier.signature(payload, signature, certificate);
        }
        JSONObject manifest = new JSONObject(new String(payload, "UTF-8"));
        if (manifest.getInt("schema") != 1 || !manifest.getString("product").equals(UpdateConfig.PRODUCT))
            throw new SecurityException("Actualizacion de otro cliente");
        return manifest;
    }

    String slot(JSONObject manifest) throws Exception {
        JSONObject payload = manifest.getJSONObject("content");
        String hash = payload.getString("sha256");
        // Requiring 64 lowercase hex digits and a positive sequence keeps the file name to that
        // fixed pattern.
        if (!hash.matches("[0-9a-f]{64}") || payload.getLong("sequence") < 1)
            throw new SecurityException("Version invalida");
        return "content-" + payload.getLong("sequence") + "-" + hash + ".zip";
    }

    /**
     * Every listed name and digest is checked; one bad entry rejects the whole list.
     */
    Map<String, String> files(JSONObject payload) throws Exception {
        JSONObject listed = payload.getJSONObject("files");
        HashMap<String, String> result = new HashMap<>();
        Iterator<String> names = listed.keys();
        while (names.hasNext()) {
            String name = names.next();
            String hash = listed.getString(name);
            if (!UpdateVerifier.allowed(name) || !hash.matches("[0-9a-f]{64}"))
                throw new SecurityException("Lista de archivos invalida");
            result.put(name, hash);
        }
        return result;
    }

    /**
     * Needs an equal compatibility string and minimumAppVersion not above the installed
     * versionCode; minimum 30 with installed 29 fails.
     */
    boolean compatible(JSONObject manifest) throws Exception {
        JSONObject payload = manifest.getJSONObject("content");
        return payload.getString("compatibility").equals(UpdateConfig.COMPATIBILITY)
                && payload.getInt("minimumAppVersion") <= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * Rechecks the archive already on disk under its slot name, so a file altered since download
     * is rejected.
     */
    void verifySlot(JSONObject manifest) throws Exception {
        if (!compatible(manifest)) throw new SecurityException("El paquete requiere otra version del motor");
        JSONObject payload = manifest.getJSONObject("content");
        UpdateVerifier.archive(new File(folder, slot(manifest)), payload.getLong("bytes"),
                payload.getString("sha256"), files(payload));
    }

    void persist() throws Exception { atomic(stateFile, state.toString().getBytes("UTF-8")); }

    /**
     * On failure, failWrite discards the new data and the error is rethrown, leaving the old file
     * untouched.
     */
    static void atomic(AtomicFile target, byte[] data) throws Exception {
        FileOutputStream output = null;
        try { output = target.startWrite(); output.write(data); target.finishWrite(output); }
        catch (Exception error) { if (output != null) target.failWrite(output); throw error; }
    }

    void mount(JSONObject manifest) throws Exception {
        AtomicFile mount = new AtomicFile(new File(folder, "mount.txt"));
        if (manifest == null) mount.delete(); else atomic(mount, slot(manifest).getBytes("UTF-8"));
    }

    void recover() throws Exception {
        // Clear the mount first so a failure below leaves no content mounted.
        mount(null);
        JSONObject current = state.optJSONObject("current");
        // A boot still pending means the last launch was never confirmed healthy. If its manifest
        // still verifies, its sequence becomes failedSequence, so shouldApply refuses it and
        // anything lower. State then falls back to previous.
        if (state.optBoolean("pending") && current != null) {
            try {
                JSONObject manifest = verify(current);
                state.put("failedSequence", manifest.getJSONObject("content").getLong("sequence"));
            } catch (Exception ignored) {}
            current = state.optJSONObject("previous");
            state.put("current", current);
            state.put("pending", false);
            persist();
            Log.i("PSUPDATE", "rolled-back-incomplete-boot");
        }
        if (current == null) { mount(null); return; }
        try {
            JSONObject manifest = verify(current);
            verifySlot(manifest);
            mount(manifest);
        } catch (Exception error) {
            JSONObject previous = state.optJSONObject("previous");
            state.remove("current");
            state.remove("previous");
            state.put("pending", false);
            if (previous != null) {
                try {
                    JSONObject old = verify(previous);
                    verifySlot(old);
                    state.put("current", previous);
                    mount(old);
                } catch (Exception second) { mount(null); }
            }
            persist();
            Log.w("PSUPDATE", "cached-content-rejected");
        }
    }

    void prepareBoot() throws Exception {
        // The boot stays pending until healthy() clears it; recover() rolls back a pending boot.
        if (state.optJSONObject("current") != null) { state.put("pending", true); persist(); }
    }

    /**
     * Returns 0 when no content is current; otherwise it reverifies the stored manifest to read
     * the sequence.
     */
    long currentSequence() throws Exception {
        JSONObject current = state.optJSONObject("current");
        return current == null ? 0 : verify(current).getJSONObject("content").getLong("sequence");
    }

    /**
     * With highestSequence 5 and failedSequence 7, sequence 6 is refused and 8 is accepted.
     */
    boolean shouldApply(JSONObject manifest) throws Exception {
        long sequence = manifest.getJSONObject("content").getLong("sequence");
        return compatible(manifest) && sequence > state.optLong("highestSequence", 0)
                && sequence > state.optLong("failedSequence", 0);
    }

    /**
     * Current shifts to previous and the new content is marked pending, so a crash before healthy
     * rolls back on the next recover. State is persisted before mounting, so mount.txt never names
     * content missing from state.
     */
    void activate(JSONObject signed, JSONObject manifest) throws Exception {
        verifySlot(manifest);
        JSONObject previous = state.optJSONObject("current");
        state.put("previous", previous);
        state.put("current", signed);
        state.put("pending", true);
        state.put("highestSequence", manifest.getJSONObject("content").getLong("sequence"));
        persist();
        mount(manifest);
        Log.i("PSUPDATE", "content-activated sequence=" + manifest.getJSONObject("content").getLong("sequence"));
    }

    /**
     * Loads a fresh store from disk rather than sharing an instance. Failures are only logged,
     * which leaves the boot pending for the next recover.
     */
    public static synchronized void healthy(Context context) {
        try {
            ContentStore store = new ContentStore(context);
            if (store.state.optBoolean("pending")) {
                store.state.put("pending", false);
                store.persist();
                Log.i("PSUPDATE", "content-boot-healthy");
            }
        } catch (Exception error) { Log.w("PSUPDATE", "could-not-confirm-boot"); }
    }
}
