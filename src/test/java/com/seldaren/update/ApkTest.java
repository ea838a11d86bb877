/*
 * Robolectric tests of the app-update flow from offer to installer. offer publishes a payload
 * announcing versionCode 2 and boots BootActivity; dialog and requested then poll the main looper
 * until the expected alert or started-for-result intent appears. The tests click dialog buttons
 * and feed activity results back, covering the path to the installer, refusal of mismatched
 * packages, and every decline that falls through to the game start.
 */
package com.seldaren.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.seldaren.stubs.Host;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ApkTest extends Booting {
    BootActivity boot;

    /** Publishes APK as versionCode 2 (with HASH, when given), boots and returns the offer. */
    AlertDialog offer(File apk, String hash) throws Exception {
        // The url names the file in the published folder; a null hash means the real hash of the
        // file is published, giving an offer that should verify.
        JSONObject entry = new JSONObject().put("versionCode", 2).put("bytes", apk.length())
                .put("url", "https://game-updates.example/android-updates/stable/" + apk.getName())
                .put("sha256", hash != null ? hash : UpdateVerifier.hash(apk));
        write(new JSONObject().put("schema", 1).put("product", "com.seldaren.mobile.premiumtest").put("apk", entry));
        boot = Robolectric.setupActivity(BootActivity.class);
        return dialog("Actualizacion de SeldaRen");
    }

    AlertDialog dialog(String title) throws Exception {
        // Waits up to ten seconds for the newest alert dialog to be showing with exactly this
        // title; an older dialog still on record does not satisfy it.
        assertTrue(Host.idle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    Intent requested(int code) throws Exception {
        assertTrue(Host.idle(10000, () -> shadowOf(boot).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(boot).getNextStartedActivityForResult();
        // The request code ties the intent to its step: 72 for the unknown-sources settings screen
        // and 73 for the installer, as the tests below use them.
        assertEquals(code, started.requestCode);
        return started.intent;
    }

    @Test public void acceptedApkReachesTheInstaller() throws Exception {
        File apk = Host.apk(published, 2, "app");
        offer(apk, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("Permitir la actualizacion").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = requested(72);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The grant is made before receiveResult, so the package manager already reports install
        // permission when the settings result arrives.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(boot).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = requested(73);
        assertEquals("content://com.seldaren.mobile.premiumtest.updates/package.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows the provider serves exactly the bytes of the
        // published APK.
        try (InputStream served = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), served.readAllBytes());
        }
        // Cancelling the installer still ends in the single game start that boot waits for.
        shadowOf(boot).receiveResult(install, Activity.RESULT_CANCELED, null);
        boot(boot);
    }

    @Test public void invalidApksAreRefused() throws Exception {
        // Three refused cases: the right file published with the hash of another APK, an APK built
        // with "update" instead of "app", and one built with 3 as its second argument while the
        // offer always announces version 2.
        File[] apks = {Host.apk(published, 2, "app"), Host.apk(published, 2, "update"), Host.apk(published, 3, "app")};
        String[] hashes = {UpdateVerifier.hash(apks[1]), null, null};
        for (int i = 0; i < apks.length; i++) {
            offer(apks[i], hashes[i]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Host.idle(10000, () -> status(boot)
                    .equals("No se pudo descargar una APK valida. Puedes entrar con tu version actual.")));
            // After each refusal no file is left at the path the provider serves.
            assertFalse(new File(app.getFilesDir(), "apk-updates/package.apk").exists());
        }
    }

    @Test public void laterCancelOrNoPermissionStartsTheGame() throws Exception {
        File apk = Host.apk(published, 2, "app");
        // Three declines in one test, each with a fresh BootActivity from offer: the negative
        // button, cancelling the dialog, and cancelling the settings screen; each must still start
        // the game.
        offer(apk, null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        boot(boot);
        offer(apk, null).cancel();
        boot(boot);
        offer(apk, null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("Permitir la actualizacion").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(boot).receiveResult(requested(72), Activity.RESULT_CANCELED, null);
        boot(boot);
    }
}
