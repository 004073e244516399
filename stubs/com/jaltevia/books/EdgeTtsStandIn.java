/*
 * Every HTTP request is upgraded to a WebSocket on one shared listener. The speech.config message,
 * with the client's request for mp3, and the voice name are ignored: the audio frames always carry
 * 8 kHz 8-bit WAV lasting 0.3 s per word divided by the rate. For example, 5 words at +50% give
 * round(5 × 0.3 / 1.5 × 8000) = 8000 samples, sent in 4096-byte chunks.
 */
package com.jaltevia.books;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

// Stand-in for the online read-aloud voice service, which can't be reached here: a WebSocket on
// 127.0.0.1 (OkHttp's MockWebServer) that answers each Path:ssml message with turn.start, a clip of
// silence (WAV) whose length follows the number of words and the rate asked for, then turn.end.
// Empty text gets turn.end with no audio. It keeps the SSML it received.
public class EdgeTtsStandIn {
    private static final int SAMPLE_RATE = 8000;

    public final List<String> ssmlReceived = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String message) {
            if (!message.contains("Path:ssml")) return;
            String ssml = message.substring(message.indexOf("\r\n\r\n") + 4);
            ssmlReceived.add(ssml);
            int rateStart = ssml.indexOf("rate='") + 6;
            int textStart = ssml.indexOf("'>", rateStart) + 2;
            float rate = 1f + Integer.parseInt(ssml.substring(rateStart, textStart - 3)) / 100f;
            String text = ssml.substring(textStart, ssml.indexOf("</prosody>")).trim();
            int words = text.isEmpty() ? 0 : text.split("\\s+").length;

            webSocket.send("Path:turn.start\r\n\r\n{}");
            if (words > 0) {
                byte[] clip = silentWav(Math.round(words * 0.3f / rate * SAMPLE_RATE));
                for (int off = 0; off < clip.length; off += 4096) {
                    webSocket.send(audioMessage(clip, off, Math.min(4096, clip.length - off)));
                }
            }
            webSocket.send("Path:turn.end\r\n\r\n{}");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    };

    /** Starts listening and returns the address to give the app as edge.tts.url. */
    public String start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(listener);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private static ByteString audioMessage(byte[] clip, int off, int len) {
        byte[] header = "Content-Type:audio/x-wav\r\nPath:audio\r\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.length >> 8);
        out.write(header.length & 0xff);
        out.write(header, 0, header.length);
        out.write(clip, off, len);
        return ByteString.of(out.toByteArray());
    }

    // 8-bit mono PCM, where 128 is silence.
    private static byte[] silentWav(int samples) {
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) wav.put((byte) 128);
        return wav.array();
    }
}
