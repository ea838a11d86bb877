/*
 * Shows a boot screen, then on a background thread recovers the stored content and fetches a
 * signed manifest from the update host. Depending on that manifest it offers a newer APK,
 * downloads and activates a newer content archive, or goes straight to the game. The worker thread
 * and the UI thread can both call startGame. startGame runs on the UI thread and uses the
 * transition lock and the started flag, so this activity launches the game activity at most once.
 * Setting cancelled there makes the worker drop its remaining steps. Any failure in the check
 * still launches the game with whatever content the store left mounted.
 */
package com.seldaren.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public final class BootActivity extends Activity {
    /**
     * Lock shared by the worker thread and startGame, so content recovery, the final rename plus
     * activate, and the start of the game never interleave.
     */
    private final Object transition = new Object();
    private TextView status;
    private ProgressBar progress;
    private Button skip;
    /**
     * Set only inside startGame; message and the APK dialog check it so nothing updates the screen
     * after the game was launched.
     */
    private volatile boolean started;
    /**
     * True once recovery finished or the check failed; until then the back button does nothing.
     */
    private volatile boolean prepared;
    /**
     * Set by startGame and onDestroy; the worker, the download loop and installApk poll it to
     * abandon their work.
     */
    private volatile boolean cancelled;
    /**
     * Stays null until recover() has run under the lock, and startGame skips prepareBoot while it
     * is null.
     */
    private ContentStore localStore;
    /**
     * Written by the APK download thread only after every check passed, then read by installApk on
     * the UI thread.
     */
    private File pendingApk;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(36, 36, 36, 36);
        root.setBackgroundColor(Color.rgb(15, 10, 25));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        root.addView(icon, new LinearLayout.LayoutParams(180, 180));
        TextView title = new TextView(this);
        title.setText("SeldaRen Mobile");
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.rgb(221, 191, 247));
        root.addView(title);
        status = new TextView(this);
        status.setText("Preparando el cliente nativo...");
        status.setTextSize(16);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 24, 0, 24);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 18));
        skip = new Button(this);
        skip.setText("Entrar con la version actual");
        // Disabled until check() has recovered the store, so the skip path cannot start the game
        // before localStore exists.
        skip.setEnabled(false);
        skip.setOnClickListener(v -> startGame());
        root.addView(skip);
        setContentView(root);
        // Keeps the screen on so a long download is not interrupted by the display sleeping.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Network and disk work must stay off the main thread; every UI change from there goes
        // through runOnUiThread.
        new Thread(this::check, "SeldaRenUpdates").start();
    }

    /**
     * Posts to the UI thread and drops the text once the game started or the activity is
     * finishing, so late worker messages never touch a closing screen.
     */
    private void message(String text) {
        runOnUiThread(() -> {
            if (!started && !isFinishing()) status.setText(text);
        });
    }

    private boolean safeUrl(URL url) {
        if (url.getUserInfo() != null) return false;
        return "https".equals(url.getProtocol()) && url.getHost().equals("game-updates.example")
                && (url.getPort() == -1 || url.getPort() == 443);
    }

    /**
     * The URL is checked before any connection opens. Redirects are disabled so a request cannot
     * leave the checked host, and a 3xx answer then fails the callers' status check. Connect
     * timeout is 5 s, read timeout 8 s, and caching is off so a stale manifest is not reused.
     */
    private HttpURLConnection connection(String value) throws Exception {
        URL url = new URL(value);
        if (!safeUrl(url)) throw new SecurityException("Servidor de actualizaciones no permitido");
        HttpURLConnection result = (HttpURLConnection) url.openConnection();
        result.setConnectTimeout(5000);
        result.setReadTimeout(8000);
        result.setInstanceFollowRedirects(false);
        result.setUseCaches(false);
        result.setRequestProperty("Cache-Control", "no-cache");
        return result;
    }

    private void check() {
        try {
            // Removes any mount left from a previous run before the store is built, so if the
            // ContentStore constructor throws, the fallback starts the game with nothing mounted.
            new AtomicFile(new File(getFilesDir(), "native-updates/mount.txt")).delete();
            ContentStore content = new ContentStore(this);
            // Recovery and publishing localStore happen under the lock, so startGame sees either
            // no store or a fully recovered one.
            synchronized (transition) {
                content.recover();
                localStore = content;
                prepared = true;
            }
            runOnUiThread(() -> skip.setEnabled(true));
            message("Buscando actualizaciones...");

            JSONObject signed;
            HttpURLConnection request = connection("https://game-updates.example/android-updates/stable/manifest.json");
            try {
                int code = request.getResponseCode();
                // A 404 means no manifest is published, and the game starts with the recovered
                // content. Any other non-200 code throws into the fallback.
                if (code == HttpURLConnection.HTTP_NOT_FOUND) { Log.i("PSUPDATE", "no-published-manifest"); startGame(); return; }
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("Servidor no disponible");
                try (InputStream stream = request.getInputStream()) {
                    // The body is capped at 2 MiB (2097152 bytes); ContentStore.read throws beyond
                    // that.
                    signed = new JSONObject(new String(ContentStore.read(stream, 2 * 1024 * 1024), "UTF-8"));
                }
            } finally { request.disconnect(); }
            // A skip during the fetch already started the game, so the worker just stops.
            if (cancelled) return;

            // verify throws on a bad signature, another schema or another product, which lands in
            // the fallback.
            JSONObject manifest = content.verify(signed);
            JSONObject apk = manifest.optJSONObject("apk");
            // An APK is offered only when its versionCode is above the installed one, e.g. 42
            // against 41. Equal codes fall through to the content path. After offerApk the game
            // start is left to the dialog's buttons.
            if (apk != null && apk.getInt("versionCode")
                    > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) { offerApk(apk); return; }

            // Content is skipped when it is absent, incompatible, or its sequence is not above
            // both highestSequence and failedSequence.
            if (!manifest.has("content") || !content.shouldApply(manifest)) {
                Log.i("PSUPDATE", "content-current-or-not-compatible");
                startGame();
                return;
            }
            JSONObject payload = manifest.getJSONObject("content");
            message("Descargando actualizacion " + payload.getString("version") + "...");
            File partial = new File(content.folder, "download.part");
            // Content archives may declare at most 128 MiB (134217728 bytes).
            download(payload.getString("url"), partial, payload.getLong("bytes"), 128L * 1024L * 1024L);
            // Covers a cancel that arrives after the download loop finished; a cancel during the
            // loop throws inside download instead.
            if (cancelled) { partial.delete(); return; }
            // The archive is checked while still named download.part, so a rejected download never
            // takes a slot name.
            UpdateVerifier.archive(partial, payload.getLong("bytes"), payload.getString("sha256"),
                    content.files(payload));

            // Rechecking cancelled under the lock orders this against startGame. Either the game
            // already started and activation is skipped, or activate makes the new content current
            // and pending before prepareBoot runs.
            synchronized (transition) {
                if (cancelled) { partial.delete(); return; }
                // The slot name comes from sequence and digest, e.g. sequence 7 gives
                // "content-7-<sha256>.zip".
                File destination = new File(content.folder, content.slot(manifest));
                if (destination.exists() && !destination.delete()) throw new IOException("No se pudo preparar el paquete");
                if (!partial.renameTo(destination)) throw new IOException("No se pudo guardar el paquete");
                content.activate(signed, manifest);
            }
            message("Actualizacion lista. Abriendo SeldaRen...");
            startGame();
        } catch (Exception error) {
            // Fall back to the stored content and start the game anyway.
            Log.w("PSUPDATE", "check-failed " + error.getClass().getSimpleName());
            // Lets the back button work even when recovery itself threw.
            prepared = true;
            message("No se pudo comprobar la actualizacion. Usando la version guardada.");
            startGame();
        }
    }

    /**
     * Rejects a declared size outside 1..limit and requires free space of at least the size plus a
     * 16 MiB margin. It then streams the body in 64 KiB chunks and fails when the body turns out
     * longer or shorter than declared.
     */
    private void download(String address, File destination, long bytes, long limit) throws Exception {
        if (bytes < 1 || bytes > limit) throw new SecurityException("Tamanio invalido");
        File directory = destination.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No hay espacio disponible");
        if (new StatFs(directory.getAbsolutePath()).getAvailableBytes() < bytes + (16L * 1024L * 1024L))
            throw new IOException("No hay espacio suficiente");
        HttpURLConnection request = connection(address);
        try {
            if (request.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Descarga no disponible");
            try (InputStream source = request.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                long updated = 0;
                int count;
                while ((count = source.read(buffer)) != -1) {
                    // Checked once per chunk, so a skip or destroy stops a long download within
                    // one read.
                    if (cancelled) throw new IOException("Descarga cancelada");
                    total += count;
                    if (total > bytes) throw new SecurityException("Descarga demasiado grande");
                    output.write(buffer, 0, count);
                    // Progress is posted at most about every 150 ms to avoid flooding the UI
                    // thread.
                    if (SystemClock.uptimeMillis() - updated > 150) {
                        // Computed in long before narrowing, so 512 MiB times 100 cannot overflow.
                        // For example, 30 MiB of 120 MiB gives 25.
                        int percent = (int) (total * 100 / bytes);
                        runOnUiThread(() -> { progress.setIndeterminate(false); progress.setProgress(percent); });
                        updated = SystemClock.uptimeMillis();
                    }
                }
                // Flushes the bytes to disk before the size check, so a file later renamed into
                // place is complete on storage.
                output.getFD().sync();
                if (total != bytes) throw new IOException("Descarga incompleta");
            }
        } finally { request.disconnect(); }
    }

    /**
     * Shows the APK dialog on the UI thread unless the game already started. "Later" or dismissing
     * the dialog starts the game. "Download" runs the download and checks on a new thread, because
     * network work cannot run on the UI thread.
     */
    private void offerApk(JSONObject apk) {
        runOnUiThread(() -> {
            if (started || isFinishing()) return;
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle("Actualizacion de SeldaRen")
                    .setMessage("Hay una nueva version de la app. Se instalara sobre la actual, conservando tus ajustes.")
                    .setNegativeButton("Mas tarde", (d, which) -> startGame())
                    .setPositiveButton("Descargar", (d, which) -> new Thread(() -> {
                        try {
                            message("Descargando la nueva APK...");
                            File download = new File(getFilesDir(), "apk-updates/package.part");
                            // APKs may declare at most 512 MiB.
                            download(apk.getString("url"), download, apk.getLong("bytes"), 512L * 1024L * 1024L);
                            // The digest is compared as an exact string with the manifest value.
                            if (!UpdateVerifier.hash(download).equals(apk.getString("sha256")))
                                throw new SecurityException("APK alterada");
                            PackageInfo candidate = getPackageManager().getPackageArchiveInfo(download.getPath(),
                                    PackageManager.GET_SIGNATURES);
                            PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(),
                                    PackageManager.GET_SIGNATURES);
                            // The archive must parse, carry the expected package name, match the
                            // manifest versionCode, be newer than the installed app and have
                            // signatures equal to the installed ones; any mismatch rejects it.
                            if (candidate == null || !candidate.packageName.equals(UpdateConfig.PRODUCT)
                                    || candidate.versionCode != apk.getInt("versionCode")
                                    || candidate.versionCode <= installed.versionCode
                                    || !Arrays.equals(candidate.signatures, installed.signatures))
                                throw new SecurityException("APK no compatible");
                            // The .part file is renamed to package.apk only after all checks pass,
                            // and only then is pendingApk set.
                            File ready = new File(download.getParentFile(), "package.apk");
                            if (ready.exists() && !ready.delete()) throw new IOException("No se pudo guardar la APK");
                            if (!download.renameTo(ready)) throw new IOException("No se pudo guardar la APK");
                            pendingApk = ready;
                            runOnUiThread(this::installApk);
                        } catch (Exception error) {
                            Log.w("PSUPDATE", "apk-rejected " + error.getClass().getSimpleName());
                            // The boot screen stays up and the already enabled skip button remains
                            // the way into the game.
                            message("No se pudo descargar una APK valida. Puedes entrar con tu version actual.");
                        }
                    }, "SeldaRenApkDownload").start());
            dialog.setOnCancelListener(d -> startGame());
            dialog.show();
        });
    }

    /**
     * On Android O and later without install permission, asks the user to open the unknown-sources
     * settings (request 72). Otherwise it sends the APK's content URI to the system installer with
     * a read grant (request 73). The cancelled guard means nothing is installed once the game has
     * started.
     */
    private void installApk() {
        if (cancelled || pendingApk == null || isFinishing()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this).setTitle("Permitir la actualizacion")
                    .setMessage("Android necesita tu permiso para instalar la actualizacion de SeldaRen.")
                    .setNegativeButton("Mas tarde", (d, which) -> startGame())
                    .setPositiveButton("Abrir ajustes", (d, which) -> startActivityForResult(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())), 72))
                    .show();
            return;
        }
        Uri apk = Uri.parse("content://" + getPackageName() + ".updates/package.apk");
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(install, 73); }
        catch (ActivityNotFoundException error) { message("No se encontro el instalador de Android."); }
    }

    /**
     * If permission was granted when settings returns, the install is retried. If permission is
     * still missing, or when the installer returns, the game starts.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 72 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls())
            installApk();
        else if (request == 72 || request == 73) startGame();
    }

    /**
     * Can be called from any thread and any number of times; only the first run on the UI thread
     * launches the game. prepareBoot marks the current content pending. If it throws, the mount
     * file is deleted so the game boots without downloaded content.
     */
    private void startGame() {
        runOnUiThread(() -> {
            synchronized (transition) {
                if (started || isFinishing()) return;
                try { if (localStore != null) localStore.prepareBoot(); }
                catch (Exception error) {
                    new AtomicFile(new File(getFilesDir(), "native-updates/mount.txt")).delete();
                }
                started = true;
                // Stops the worker and any download that is still running.
                cancelled = true;
            }
            Intent game = new Intent();
            game.setClassName(this, "com.seldaren.update.NativeGameActivity");
            startActivity(game);
            finish();
        });
    }

    /**
     * Back never closes this screen. Before prepared it is ignored, and afterwards it acts like
     * the skip button.
     */
    @Override public void onBackPressed() { if (prepared) startGame(); }

    @Override protected void onDestroy() {
        // Makes background loops stop instead of writing to a destroyed activity.
        cancelled = true;
        super.onDestroy();
    }
}
