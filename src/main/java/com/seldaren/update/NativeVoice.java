/*
 * Runs in-game voice chat. A 400 ms tick on the main looper does three jobs while the game keeps
 * reporting player state: it keeps one WebSocket link per channel ("global" and "nearby") alive,
 * pushes that state to each link, and keeps a playback thread running. route() takes URI commands
 * from the game, and all handling happens on the main thread. A capture thread sends 40 ms PCM
 * frames on the selected channel's link. Incoming binary frames are queued per speaker under keys
 * like "global:42", and the playback thread mixes one frame from each queue. The queues map is
 * shared by the main, socket and playback threads and is only touched while holding its own lock.
 */
package com.seldaren.update;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowInsets;
import android.widget.Toast;

import com.seldaren.mobile.OTClientV8;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeVoice {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One link per mode. A link is replaced only once it reports closed, so a link that is still
     * connecting is reused.
     */
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    /**
     * Keys are mode + ":" + unsigned speaker id. Each deque holds that speaker's pending frames of
     * 640 samples.
     */
    private final Map<String, ArrayDeque<short[]>> queues = new HashMap<>();
    /**
     * The last accepted player state; null means offline. Capture, links and the tick all check it
     * before acting.
     */
    private volatile JSONObject state;
    private JSONObject fixture;
    private volatile AudioRecord recorder;
    private Thread capture, playback;
    private AcousticEchoCanceler echo;
    private NoiseSuppressor noise;
    private volatile AudioTrack track;
    /**
     * Set when microphone permission arrives while paused, so that resume() starts capture then.
     */
    private boolean resumeCapture;
    private volatile boolean resumed = true, closed, transmitting, listenMuted;
    private volatile String channel = "nearby";
    /**
     * Channel waiting on the microphone permission result; permission() consumes it.
     */
    private String pending;
    /**
     * lastState is the elapsedRealtime of the last accepted state report. The frame counters and
     * the peak only feed the JSON report.
     */
    private long lastState, sentFrames, receivedFrames, playedFrames;
    private int receivedPeak;
    private String endpoint = "wss://bridge.game-site.example/voice";
    /**
     * The tick reschedules itself on every run, including while offline, so the client still
     * receives status. It stops only through destroy().
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (closed) return;
        // Watchdog: if lastState is 10000 and now is 12600, the 2600 ms gap exceeds 2500 and the
        // session is logged out. The block below is then skipped because state is null.
        if (resumed && state != null && SystemClock.elapsedRealtime() - lastState > 2500) logout();
        if (resumed && state != null) {
            ensure("global");
            // Nearby is connected only while transmitting on it; global stays connected for
            // listening.
            if (transmitting && channel.equals("nearby")) ensure("nearby");
            else closeLink("nearby");
            for (Link link : new ArrayList<>(links.values())) link.sendState();
            ensurePlayback();
            if (fixture != null) {
                if (fixture.optBoolean("transmit", false) && !transmitting && capture == null) {
                    channel = fixture.optString("channel", "global");
                    requestCapture();
                }
                try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "native-voice-qa-report.json"))) {
                    out.write(new JSONObject().put("sent", sentFrames).put("received", receivedFrames).put("played", playedFrames).put("peak", receivedPeak).put("transmitting", transmitting).put("listenMuted", listenMuted).put("channel", channel).put("links", links.size()).toString().getBytes("UTF-8"));
                } catch (Exception ignored) {}
            }
        }
        // safeLeft is the left display-cutout inset on API 28 and later, else 0.
        try {
            int leftInset = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (insets != null && insets.getDisplayCutout() != null) leftInset = insets.getDisplayCutout().getSafeInsetLeft();
            }
            OTClientV8.voiceStatus(new JSONObject().put("transmitting", transmitting).put("channel", channel).put("listenMuted", listenMuted).put("online", state != null).put("safeLeft", leftInset).toString());
        } catch (Exception ignored) {}
        main.postDelayed(this, 400);
    }};

    /**
     * The listen-mute choice is restored from the activity's private preferences before the tick
     * loop starts.
     */
    public NativeVoice(Activity activity) {
        this.activity = activity;
        this.listenMuted = activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("globalVoiceMuted", false);
        if (fixture != null && fixture.optBoolean("tlsProbe", false)) new Link("tls-probe", "wss://bridge.game-site.example/voice").connect();
        main.post(tick);
    }

    /**
     * Work is posted to the main thread so that channel, pending, capture and the links are
     * changed from one thread. Hosts other than state, toggle and listen are ignored, and any
     * exception shows a failure toast.
     */
    public void route(String text) {
        main.post(() -> {
            if (closed) return;
            try {
                Uri uri = Uri.parse(text);
                if ("state".equals(uri.getHost())) {
                    JSONObject reported = new JSONObject(uri.getQueryParameter("data"));
                    JSONObject next = fixture != null ? fixture.getJSONObject("state") : reported;
                    // A report without online=true logs out at once instead of waiting for the
                    // watchdog.
                    if (!next.optBoolean("online", false)) { logout(); return; }
                    long id = next.optLong("id", 0); int x = next.optInt("x", -1), y = next.optInt("y", -1), z = next.optInt("z", -1);
                    // Reports with id outside 1..4294967295, x or y outside 0..65534, or z outside
                    // 0..15 are dropped. They do not refresh lastState, so repeated bad reports
                    // end in a watchdog logout.
                    if (id <= 0 || id > 4294967295L || x < 0 || x > 65534 || y < 0 || y > 65534 || z < 0 || z > 15) return;
                    JSONArray input = next.optJSONArray("visible"), safe = new JSONArray();
                    // Only positive 32-bit ids are kept, up to 100. For example [5, -1, 7] becomes
                    // [5, 7], and skipped entries do not count toward the cap.
                    if (input != null) for (int i = 0; i < input.length() && safe.length() < 100; i++) { long peerId = input.optLong(i, 0); if (peerId > 0 && peerId <= 4294967295L) safe.put(peerId); }
                    next.put("visible", safe);
                    state = next; lastState = SystemClock.elapsedRealtime();
                } else if ("toggle".equals(uri.getHost())) {
                    // Any channel value other than "global", including a missing one, selects
                    // nearby.
                    String selected = "global".equals(uri.getQueryParameter("channel")) ? "global" : "nearby";
                    if (state == null) { message("Entra al juego para usar el microfono"); return; }
                    // Toggling the active channel mutes it. Toggling the other channel stops
                    // capture first, then restarts it on the new channel.
                    if (transmitting && channel.equals(selected)) { stopCapture(); message("Microfono silenciado"); } else { stopCapture(); channel = selected; requestCapture(); }
                } else if ("listen".equals(uri.getHost())) {
                    listenMuted = !listenMuted;
                    activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("globalVoiceMuted", listenMuted).apply();
                    // Global queues are cleared on either toggle. While muted, onMessage also
                    // drops new global frames.
                    synchronized (queues) { removeQueues("global", null); }
                    message(listenMuted ? "Audio global silenciado" : "Audio global activado");
                }
            } catch (Exception ignored) { message("No se pudo activar la voz"); }
        });
    }

    /**
     * Callers must hold the queues lock. A null active set removes every queue of the mode;
     * otherwise only keys outside the set go.
     */
    private void removeQueues(String mode, Set<String> active) {
        for (Iterator<String> it = queues.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith(mode + ":") && (active == null || !active.contains(key))) it.remove();
        }
    }

    private void message(final String text) { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }

    /**
     * A closed link is swapped out for a fresh one, which starts connecting right away.
     */
    private void ensure(String mode) {
        Link current = links.get(mode);
        if (current != null && !current.isClosed()) return;
        current = new Link(mode); links.put(mode, current); current.connect();
    }

    private void closeLink(String mode) {
        Link link = links.remove(mode); if (link != null) link.close();
        synchronized (queues) { removeQueues(mode, null); }
    }

    /**
     * On API 23 and later the permission result comes back through permission(), which must
     * receive the same request code 762. The chosen channel waits in pending until then.
     */
    private void requestCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pending = channel; activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 762);
        } else startCapture();
    }

    /**
     * The host activity must forward its permission results here. A grant starts capture only if
     * the user is still online and a request was pending. While paused, it is deferred through
     * resumeCapture.
     */
    public void permission(int request, int[] results) {
        if (request != 762) return;
        String wanted = pending; pending = null;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && state != null && wanted != null) { channel = wanted; if (resumed) startCapture(); else resumeCapture = true; }
        else message("Permite el microfono para hablar. Puedes seguir escuchando.");
    }

    private void startCapture() {
        // capture != null makes repeated calls no-ops until stopCapture clears it.
        if (!resumed || state == null || capture != null) return;
        try {
            // The buffer is at least 5120 bytes, which is four 1280-byte packets.
            int minimum = Math.max(5120, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minimum);
            // An uninitialized recorder is released and the throw sends control to the catch,
            // which resets capture state.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) { record.release(); throw new IllegalStateException(); }
            recorder = record;
            if (AcousticEchoCanceler.isAvailable()) { echo = AcousticEchoCanceler.create(record.getAudioSessionId()); if (echo != null) echo.setEnabled(true); }
            if (NoiseSuppressor.isAvailable()) { noise = NoiseSuppressor.create(record.getAudioSessionId()); if (noise != null) noise.setEnabled(true); }
            // transmitting is set before ensure and sendState so that peers see muted=false on
            // this channel right away.
            record.startRecording(); transmitting = true; ensure(channel); for (Link link : links.values()) link.sendState();
            capture = new Thread(() -> {
                try {
                    // 1280 bytes = 640 16-bit samples, 40 ms at 16 kHz
                    byte[] packet = new byte[1280]; int offset = 0;
                    // The loop ends when stopCapture clears transmitting or the recorder is
                    // replaced. The identity check keeps an old thread from reading after a
                    // restart.
                    while (transmitting && recorder == record) {
                        // Short reads accumulate into the packet until all 1280 bytes are filled.
                        // A non-positive result ends capture.
                        int read = record.read(packet, offset, packet.length - offset); if (read <= 0) break; offset += read;
                        if (offset == packet.length) {
                            // Frames are dropped while the socket is still flushing older data
                            Link link = links.get(channel); if (link != null && link.isOpen() && !link.hasBufferedData()) { link.send(packet.clone()); sentFrames++; } offset = 0;
                        }
                    }
                } catch (Exception ignored) {}
                finally { main.post(() -> { if (recorder == record) stopCapture(); }); }
            }, "SeldaRen microphone"); capture.start();
            message(channel.equals("global") ? "Microfono global activado" : "Microfono cercano activado");
        } catch (Exception ignored) { stopCapture(); message("No se pudo abrir el microfono"); }
    }

    private void stopCapture() {
        // Flags and the recorder field are cleared first so that the loop condition fails. stop()
        // then unblocks a pending read before the join of up to 500 ms.
        transmitting = false; pending = null; resumeCapture = false; AudioRecord record = recorder; recorder = null;
        if (record != null) try { record.stop(); } catch (Exception ignored) {}
        Thread thread = capture; capture = null; if (thread != null) try { thread.join(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        if (echo != null) { echo.release(); echo = null; }
        if (noise != null) { noise.release(); noise = null; }
        if (record != null) record.release();
        // Links are told right away that this client is now muted.
        for (Link link : links.values()) link.sendState();
    }

    private void ensurePlayback() {
        // Only one playback thread exists. Its loop runs while its track is current, the activity
        // is resumed and not closed.
        if (playback != null) return;
        try {
            int minimum = Math.max(5120, AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            final AudioTrack mine = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minimum, AudioTrack.MODE_STREAM);
            if (mine.getState() != AudioTrack.STATE_INITIALIZED) { mine.release(); return; }
            track = mine; mine.play(); playback = new Thread(() -> {
                short[] mix = new short[640]; int[] sum = new int[640];
                // Each write blocks, which paces the loop at playback speed. Silence is written
                // when no queue has a frame.
                try { while (track == mine && resumed && !closed) {
                    // Mix one frame from every speaker queue and clamp to 16-bit range
                    Arrays.fill(sum, 0); boolean any = false;
                    // Samples are summed as ints so the mix cannot wrap. Two speakers at 30000 sum
                    // to 60000, which the next line clamps to 32767.
                    synchronized (queues) { for (ArrayDeque<short[]> queue : queues.values()) { short[] frame = queue.pollFirst(); if (frame == null) continue; any = true; for (int i = 0; i < mix.length; i++) sum[i] += frame[i]; } }
                    for (int i = 0; i < mix.length; i++) mix[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
                    // A negative result is a write error and ends the thread.
                    if (mine.write(mix, 0, mix.length) < 0) break;
                    if (any) playedFrames++;
                } }
                catch (Exception ignored) {}
                finally { try { mine.stop(); } catch (Exception ignored) {} mine.release(); main.post(() -> { if (track == mine) { track = null; playback = null; } }); }
            }, "SeldaRen speaker"); playback.start();
        } catch (Exception ignored) {}
    }

    private void stopPlayback() {
        // Clearing track ends the loop, and the thread then stops and releases the track itself.
        track = null; Thread thread = playback; playback = null;
        if (thread != null) try { thread.join(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        synchronized (queues) { queues.clear(); }
    }

    private void logout() { state = null; stopCapture(); closeLink("nearby"); closeLink("global"); stopPlayback(); }
    /**
     * stopCapture clears pending, so it is saved and restored. A permission answer that arrives
     * while paused is still honored.
     */
    public void pause() { String saved = pending; resumed = false; stopCapture(); pending = saved; closeLink("nearby"); closeLink("global"); stopPlayback(); }
    /**
     * resumeCapture is always reset, even when capture cannot start because the user is offline.
     */
    public void resume() { resumed = true; if (resumeCapture && state != null) { resumeCapture = false; startCapture(); } else resumeCapture = false; }
    /**
     * closed stops the tick, route and playback loop before everything is torn down.
     */
    public void destroy() { closed = true; main.removeCallbacks(tick); logout(); }

    /**
     * One WebSocket per mode, with a fixed Origin header, a 5000 ms connect timeout and a 10 s
     * lost-connection check.
     */
    private final class Link extends WebSocketClient {
        final String mode;
        Link(String mode) { this(mode, endpoint); }
        Link(String mode, String endpoint) {
            super(URI.create(endpoint), new Draft_6455(), Collections.singletonMap("Origin", "https://game-site.example"), 5000);
            this.mode = mode; setConnectionLostTimeout(10);
        }
        /**
         * The library's default SSL parameter setup is applied only on API 24 and later.
         */
        @Override protected void onSetSSLParameters(SSLParameters parameters) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) super.onSetSSLParameters(parameters); }
        @Override public void onWebsocketHandshakeReceivedAsClient(WebSocket connection, ClientHandshake request, ServerHandshake response) throws InvalidDataException {
            // For wss, the TLS session is checked against the fixed host name with the platform's
            // default verifier. A mismatch fails the handshake.
            if ("wss".equals(getURI().getScheme()) && !HttpsURLConnection.getDefaultHostnameVerifier().verify("bridge.game-site.example", getSSLSession())) throw new InvalidDataException(CloseFrame.PROTOCOL_ERROR, "TLS hostname mismatch");
            super.onWebsocketHandshakeReceivedAsClient(connection, request, response);
        }
        @Override public void onOpen(ServerHandshake handshake) {
            // The probe link only writes a pass report, then closes without sending any player
            // state.
            if (mode.equals("tls-probe")) { try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "native-voice-tls-qa.json"))) { out.write("{\"passed\":true,\"sentPlayerState\":false}".getBytes("UTF-8")); } catch (Exception ignored) {} close(); return; }
            // State is sent from the main thread, and only if this link is still the current one
            // for its mode.
            main.post(() -> { if (links.get(mode) == this) sendState(); });
        }
        @Override public void onClose(int code, String reason, boolean remote) { clear(); }
        @Override public void onError(Exception error) { clear(); }
        /**
         * Queued audio for this mode is dropped whenever the socket closes or fails.
         */
        void clear() { synchronized (queues) { removeQueues(mode, null); } }
        /**
         * A copy of state is sent without "online". muted is false only on the link of the channel
         * being transmitted on: when transmitting nearby, nearby gets false and global gets true.
         */
        void sendState() { if (!isOpen() || state == null) return; try { JSONObject payload = new JSONObject(state.toString()); payload.remove("online"); payload.put("channel", mode).put("muted", !(transmitting && channel.equals(mode))); send(new JSONObject().put("type", "state").put("state", payload).toString()); } catch (Exception ignored) {} }
        @Override public void onMessage(String text) {
            // A "peers" message prunes the queues to unmuted peers. A peer without a "muted" field
            // counts as muted.
            try { JSONObject input = new JSONObject(text); if (!"peers".equals(input.optString("type"))) return; Set<String> active = new HashSet<>(); JSONArray peers = input.getJSONArray("peers"); for (int i = 0; i < peers.length(); i++) { JSONObject peer = peers.getJSONObject(i); if (!peer.optBoolean("muted", true)) active.add(mode + ":" + peer.getLong("id")); } synchronized (queues) { removeQueues(mode, active); } } catch (Exception ignored) {}
        }
        // Binary frame: little-endian unsigned 32-bit speaker id followed by 640 samples
        @Override public void onMessage(ByteBuffer bytes) {
            // 1284 bytes is a 4-byte id plus 640 samples of 2 bytes each. The mask reads the id as
            // unsigned, so bytes ff ff ff ff give 4294967295.
            if (!resumed || state == null || mode.equals("global") && listenMuted || bytes.remaining() != 1284) return; bytes.order(ByteOrder.LITTLE_ENDIAN); String owner = mode + ":" + (bytes.getInt() & 0xffffffffL); short[] frame = new short[640]; bytes.asShortBuffer().get(frame); receivedFrames++;
            for (short sample : frame) receivedPeak = Math.max(receivedPeak, Math.abs(sample));
            // At most 208 speaker queues exist, and a new speaker beyond that is ignored. Each
            // queue keeps only its latest 5 frames, which is 200 ms, dropping the oldest first.
            synchronized (queues) { if (!queues.containsKey(owner) && queues.size() >= 208) return; ArrayDeque<short[]> queue = queues.get(owner); if (queue == null) { queue = new ArrayDeque<>(); queues.put(owner, queue); } while (queue.size() >= 5) queue.removeFirst(); queue.addLast(frame); }
        }
    }
}
