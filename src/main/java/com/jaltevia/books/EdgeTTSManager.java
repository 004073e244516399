/*
 * Turns text into spoken mp3 clips through a WebSocket voice service and plays them.
 * synthesizeToCache names each clip by a SHA-256 of voice key, speed and text, and returns at once
 * if that file exists. Otherwise it sends a config message and an SSML message, then saves the
 * gathered audio frames when turn.end arrives. speak plays the saved clip on the main thread and
 * prefetch only fills the cache. stop shares a generation counter with speak so that syntheses
 * still running are not played.
 */
package com.jaltevia.books;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

// Client of the online read-aloud neural voice service: clips are synthesized over its WebSocket,
// kept in the app's cache dir and played with MediaPlayer.
public class EdgeTTSManager {
    public interface TTSCallback {
        void onDone();

        void onError(String error);
    }

    /**
     * The constructor appends a fresh UUID without dashes as the ConnectionId value.
     */
    private static final String DEFAULT_URL = "wss://speech.platform.bing.com/consumer/speech/synthesize/readaloud/edge/v1"
            + "?TrustedClientToken=6A5AA1D4EAFF4E9FB37E23D68491D6F4&ConnectionId=";
    /**
     * Used when voiceKey is null or empty, but the cache key keeps the raw voiceKey, so null and
     * "" name different files for the same voice.
     */
    private static final String DEFAULT_VOICE = "es-CO-SalomeNeural";

    private final File cacheDir;
    private final String serviceUrl;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one player is held: each play releases the previous one, and completion, error and
     * stop all release it.
     */
    private MediaPlayer player;
    // stop() moves this on, so a speak whose synthesis began before it is not played.
    private int generation = 0;

    public EdgeTTSManager(Context context) {
        cacheDir = context.getCacheDir();
        // The edge.tts.url system property replaces the whole address, with no ConnectionId
        // appended; it is read only here, at construction.
        serviceUrl = System.getProperty("edge.tts.url",
                DEFAULT_URL + UUID.randomUUID().toString().replace("-", ""));
    }

    private File cacheFile(String text, float speed, String voiceKey) {
        try {
            // Example: voice "v", speed 1.5f and text "hola" hash the string "v|1.5|hola". %064x
            // keeps leading zeros, so every name has exactly 64 hex digits.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((voiceKey + "|" + speed + "|" + text).getBytes(StandardCharsets.UTF_8));
            return new File(cacheDir, "edge_tts_" + String.format("%064x", new BigInteger(1, hash)) + ".mp3");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public File getCachedAudioFile(String text, float speed, String voiceKey) {
        File file = cacheFile(text, speed, voiceKey);
        return file.exists() ? file : null;
    }

    public void synthesizeToCache(String text, float speed, String voiceKey, TTSCallback callback) {
        File target = cacheFile(text, speed, voiceKey);
        // A cached clip reports onDone at once, on the caller's thread, and opens no connection.
        if (target.exists()) {
            callback.onDone();
            return;
        }
        String voice = voiceKey == null || voiceKey.isEmpty() ? DEFAULT_VOICE : voiceKey;
        String timestamp = new Date().toString();
        String config = "X-Timestamp:" + timestamp + "\r\nContent-Type:application/json; charset=utf-8\r\n"
                + "Path:speech.config\r\n\r\n"
                + "{\"context\":{\"synthesis\":{\"audio\":{\"metadataoptions\":{\"sentenceBoundaryEnabled\":\"false\","
                + "\"wordBoundaryEnabled\":\"false\"},\"outputFormat\":\"audio-24khz-48kbitrate-mono-mp3\"}}}}";
        // The rate is the signed percent change from normal speed: 1.5f gives "+50%", 0.8f rounds
        // -19.99... to "-20%", and 1f gives "+0%".
        String ssml = "X-RequestId:" + UUID.randomUUID().toString().replace("-", "")
                + "\r\nContent-Type:application/ssml+xml\r\nX-Timestamp:" + timestamp + "\r\nPath:ssml\r\n\r\n"
                + "<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis' xml:lang='es-ES'>"
                + "<voice name='" + voice + "'><prosody rate='"
                + String.format(Locale.US, "%+d%%", Math.round((speed - 1f) * 100f)) + "'>"
                + escapeXml(text) + "</prosody></voice></speak>";

        // OkHttp calls this listener on its own threads, one call at a time.
        client.newWebSocket(new Request.Builder().url(serviceUrl).build(), new WebSocketListener() {
            private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
            // Set by the first outcome, so a later onClosing or onFailure after turn.end reports
            // nothing.
            private boolean finished = false;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(config);
                webSocket.send(ssml);
            }

            @Override
            public void onMessage(WebSocket webSocket, String message) {
                // Any text frame other than turn.end, such as turn.start, is ignored.
                if (!message.contains("Path:turn.end")) return;
                webSocket.close(1000, null);
                // Getting no audio, as with empty text, is reported as an error rather than saved
                // as an empty file.
                if (audio.size() == 0) {
                    finish("El servicio no devolvió audio");
                    return;
                }
                // Written under a temporary name and renamed when complete, so an interrupted clip
                // is never taken as cached.
                File part = new File(cacheDir, target.getName() + "." + UUID.randomUUID() + ".part");
                try {
                    try (FileOutputStream out = new FileOutputStream(part)) {
                        audio.writeTo(out);
                    }
                    // renameTo signals failure by returning false, so that is turned into an
                    // IOException to share the cleanup below.
                    if (!part.renameTo(target)) throw new IOException("no se pudo renombrar " + part.getName());
                    finish(null);
                } catch (IOException e) {
                    part.delete();
                    finish("No se pudo guardar el audio: " + e.getMessage());
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // The first 2 bytes give the header length, big-endian: 0x00 0x2A is 42, so the
                // header is bytes 2 to 43 and the audio starts at byte 44.
                int headerLength = ((bytes.getByte(0) & 0xff) << 8) | (bytes.getByte(1) & 0xff);
                if (bytes.substring(2, 2 + headerLength).utf8().contains("Path:audio")) {
                    byte[] data = bytes.substring(2 + headerLength).toByteArray();
                    audio.write(data, 0, data.length);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // The service closing first counts as an error unless turn.end has already
                // finished the synthesis.
                webSocket.close(1000, null);
                finish("La conexión se cerró antes de terminar");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                finish("Error de conexión: " + t.getMessage());
            }

            private void finish(String error) {
                if (finished) return;
                finished = true;
                if (error == null) callback.onDone();
                else callback.onError(error);
            }
        });
    }

    /**
     * & must be replaced first, or the & of "&lt;" would become "&amp;lt;"; for example "<un>"
     * gives "&lt;un&gt;".
     */
    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public void speak(String text, float speed, String voiceKey, TTSCallback callback) {
        // If stop() runs before synthesis ends, the generation differs, so the clip is saved but
        // not played and the caller's callback gets no onDone.
        int started = generation;
        synthesizeToCache(text, speed, voiceKey, new TTSCallback() {
            @Override
            public void onDone() {
                mainHandler.post(() -> {
                    if (started == generation) playAudioFile(cacheFile(text, speed, voiceKey), callback);
                });
            }

            @Override
            public void onError(String error) {
                // Errors come straight from the OkHttp thread, unlike onDone, which is posted to
                // the main thread.
                callback.onError(error);
            }
        });
    }

    public void playAudioFile(File file, TTSCallback callback) {
        releasePlayer();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setDataSource(file.getAbsolutePath());
            mp.setOnCompletionListener(p -> {
                releasePlayer();
                callback.onDone();
            });
            mp.setOnErrorListener((p, what, extra) -> {
                releasePlayer();
                callback.onError("Error de reproducción: " + what);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            releasePlayer();
            callback.onError("Error de reproducción: " + e.getMessage());
        }
    }

    public void prefetch(String text, float speed, String voiceKey) {
        // Skipping empty text avoids a request that could only end in the no-audio error.
        if (text == null || text.isEmpty()) return;
        synthesizeToCache(text, speed, voiceKey, new TTSCallback() {
            @Override
            public void onDone() {}

            @Override
            public void onError(String error) {
                Log.d("LuminaTTS", "Precarga fallida: " + error);
            }
        });
    }

    public void stop() {
        // Only playback is cancelled; a synthesis already under way still saves its clip.
        generation++;
        releasePlayer();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void releasePlayer() {
        if (player == null) return;
        try {
            // stop() throws in some player states, such as after an error, and release() must
            // still run.
            player.stop();
        } catch (IllegalStateException ignored) {}
        player.release();
        player = null;
    }
}
