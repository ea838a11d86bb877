/*
 * Stand-in for the game engine's activity, which is not rebuilt here. It does only what the app's
 * code relies on: it loads the content package that files/native-updates/mount.txt names (none when
 * the file is absent) and then confirms the boot, opens links that the app doesn't handle, and
 * receives the voice status.
 */
package com.seldaren.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.seldaren.update.ContentStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

public class OTClientV8 extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        File mount = new File(getFilesDir(), "native-updates/mount.txt");
        if (mount.isFile()) {
            try {
                String slot = new String(Files.readAllBytes(mount.toPath()), StandardCharsets.UTF_8).trim();
                try (ZipFile content = new ZipFile(new File(mount.getParentFile(), slot))) {
                    Log.i("OTClientV8", "content-loaded " + slot + " files=" + content.size());
                }
            } catch (Exception error) {
                Log.w("OTClientV8", "content-not-loaded " + error);
                return;
            }
        }
        ContentStore.healthy(this);
    }

    public void openUrl(String address) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }

    public static void voiceStatus(String status) {
        Log.i("OTClientV8", "voice-status " + status);
    }
}
