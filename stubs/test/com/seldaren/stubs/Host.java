/*
 * The host's part that Robolectric lacks, for the start (Launch) and the tests: disk space for
 * StatFs, the installed app's signing certificate (from the development app-signing key in
 * stubs/test/keys.p12), a microphone that delivers audio at its real pace, the TLS keys of the
 * stand-in servers, an update APK built as the publisher would (aapt, jarsigner), and the main
 * looper run in real time.
 */
package com.seldaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

public final class Host {
    static final String FOLDER = "stubs/test/";
    static final char[] PASSWORD = "development".toCharArray();

    static KeyStore store(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(FOLDER + name)) { store.load(input, PASSWORD); }
        return store;
    }

    /** TLS for the stand-in servers: one certificate for game-updates.example and bridge.game-site.example. */
    static SSLContext tls() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store("tls.p12"), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static void prepare(Context context) throws Exception {
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(store("keys.p12").getCertificate("app").getEncoded())};
        // 16 kHz mono 16-bit: 32 bytes a millisecond, a square wave at 500 Hz.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try { Thread.sleep(size / 32); } catch (InterruptedException stop) { return 0; }
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) ((i / 32) % 2 == 0 ? 6000 : -6000);
                    buffer[offset + i] = (byte) sample;
                    buffer[offset + i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    /** The app's own manifest and resources as versionCode N, signed with ALIAS of keys.p12. */
    public static File apk(File folder, int versionCode, String alias) throws Exception {
        File apk = new File(folder, "update-" + versionCode + "-" + alias + ".apk");
        run("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code", "" + versionCode, "--replace-version",
                "-F", apk.getPath());
        run("jarsigner", "-keystore", FOLDER + "keys.p12", "-storepass", new String(PASSWORD), apk.getPath(), alias);
        return apk;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command));
    }

    /** Runs the main looper in real time until DONE says so or MILLIS have passed. */
    public static boolean idle(long millis, BooleanSupplier done) throws InterruptedException {
        for (long clock = System.currentTimeMillis(), end = clock + millis; clock < end; ) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
