/*
 * Stand-in for the update host game-updates.example: HTTPS on 127.0.0.1:443 (the JVM maps the
 * name in stubs/test/hosts and trusts stubs/test/trust.p12). It serves the files of one folder
 * under /android-updates/stable/, 404 for a missing one and 500 for one it can't read. When the
 * folder holds payload.json and no manifest.json, it serves manifest.json signed with the
 * development update key, as the publisher would.
 */
package com.seldaren.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public final class UpdateHost {
    private static final String PATH = "/android-updates/stable/";
    private static HttpsServer server;

    public static synchronized void start(File folder) throws Exception {
        stop();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Host.tls()));
        server.createContext(PATH, exchange -> {
            int code;
            byte[] body = new byte[0];
            try {
                File file = new File(folder, exchange.getRequestURI().getPath().substring(PATH.length()));
                File payload = new File(folder, "payload.json");
                if (file.getName().equals("manifest.json") && !file.exists() && payload.isFile()) {
                    body = manifest(Files.readAllBytes(payload.toPath())).getBytes("UTF-8");
                    code = 200;
                } else if (file.exists()) {
                    body = Files.readAllBytes(file.toPath());
                    code = 200;
                } else code = 404;
            } catch (Exception error) { code = 500; }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** {"payload": base64, "signature": base64}, signed SHA256withRSA with the update key. */
    public static String manifest(byte[] payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) Host.store("keys.p12").getKey("update", Host.PASSWORD));
        signer.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        return "{\"payload\":\"" + base64.encodeToString(payload) + "\",\"signature\":\""
                + base64.encodeToString(signer.sign()) + "\"}";
    }
}
