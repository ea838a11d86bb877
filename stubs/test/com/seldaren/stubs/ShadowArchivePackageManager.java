/*
 * Host part for Robolectric on SDK 35, whose framework can't collect APK signatures on the JVM:
 * getPackageArchiveInfo(path, GET_SIGNATURES) parses the archive without signatures and fills them
 * from its JAR signature, read and verified with java.util.jar. Every entry outside META-INF must
 * carry the same signers, else the archive counts as unsigned (null).
 */
package com.seldaren.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // Only the JAR (v1) signature is read here, so an APK signed only with the v2 or later
        // scheme gives null, unlike Android, which verifies those schemes too. Only the first
        // certificate of the signer chain is kept.
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        Certificate[] signers = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || signers != null && !Arrays.equals(signers, certificates)) return null;
                signers = certificates;
            }
            if (signers == null) return null;
            info.signatures = new Signature[] {new Signature(signers[0].getEncoded())};
            return info;
        } catch (Exception error) { return null; }
    }
}
