/*
 * Static checks the update flow runs before using downloaded data: an RSA signature over the
 * manifest payload, SHA-256 hashes written as lowercase hex, a whitelist for entry names, and an
 * archive check that combines size, archive hash and per-entry hashes. Every check except allowed
 * reports failure by throwing SecurityException rather than by returning false.
 */
package com.seldaren.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks for the update path: the manifest signature, file hashes, allowed names inside a package
 * and a downloaded package as a whole.
 */
final class UpdateVerifier {
    private UpdateVerifier() {}

    /** SHA256withRSA over the raw payload bytes, with the X.509 certificate read from the stream. */
    static void signature(byte[] payload, byte[] signature, InputStream certificate) throws Exception {
        Signature check = Signature.getInstance("SHA256withRSA");
        // The public key comes from the certificate; a stream that does not parse as X.509 fails
        // here with an exception, before any bytes are checked.
        check.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(certificate));
        check.update(payload);
        if (!check.verify(signature)) throw new SecurityException("Firma invalida");
    }

    static String hash(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) { return hash(input); }
    }

    private static String hash(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is always 64
        // characters and compares by equals only with values written the same way.
        for (byte value : digest.digest()) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    /** A relative path inside the package: segments of letters, digits, ".", "_" and "-". */
    static boolean allowed(String name) {
        // The pattern refuses empty names, a leading or trailing slash, doubled slashes,
        // backslashes and spaces; data//map fails here because every segment needs at least one
        // character.
        if (!name.matches("[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*")) return false;
        // Dot-only segments pass the pattern, so they are refused separately: ./map and
        // data/../map fail, while a segment such as a..b stays allowed.
        for (String segment : name.split("/")) if (segment.equals(".") || segment.equals("..")) return false;
        return true;
    }

    /** Size and hash of the whole archive, then every listed file by its own hash. */
    static void archive(File file, long bytes, String sha256, Map<String, String> files) throws Exception {
        // The length comparison runs first so a size mismatch never pays for hashing; the archive
        // hash then covers every byte, including entries the map does not list.
        if (file.length() != bytes || !hash(file).equals(sha256)) throw new SecurityException("Paquete alterado");
        try (ZipFile zip = new ZipFile(file)) {
            for (Map.Entry<String, String> listed : files.entrySet()) {
                ZipEntry entry = zip.getEntry(listed.getKey());
                // A listed name that is absent or is a directory fails the whole archive; an empty
                // map leaves only the size and archive hash checks.
                if (entry == null || entry.isDirectory()) throw new SecurityException("Falta " + listed.getKey());
                try (InputStream input = zip.getInputStream(entry)) {
                    if (!hash(input).equals(listed.getValue())) throw new SecurityException("Archivo alterado " + listed.getKey());
                }
            }
        }
    }
}
