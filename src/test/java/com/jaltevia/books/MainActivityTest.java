/*
 * Robolectric tests that drive MainActivity through its WebView, the AndroidNative bridge object
 * and shadows of Android services. Before each activity is built, the edge.tts.url property points
 * premium voice requests at a local WebSocket server that records each SSML body and answers with
 * silent audio. Every media source is made to last 1000 ms, so a clip finishes when the main
 * looper clock moves on 2 seconds. Network replies arrive on OkHttp threads, so tests poll with
 * waitFor, which runs pending main-thread tasks between checks. Cached clips are looked up through
 * a separate EdgeTTSManager, which finds the same file because names depend only on text, speed
 * and voice key.
 */
package com.jaltevia.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";

    /**
     * JUnit creates a new test instance for each test, so each test gets its own server and an
     * empty ssmlReceived list.
     */
    private final EdgeTtsStandIn standIn = new EdgeTtsStandIn();
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private NativeBridge bridge;

    @Before
    public void setUp() throws Exception {
        System.setProperty("edge.tts.url", standIn.start());
        // MediaInfo(1000, 0): every source lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is taken to be the content frame's first child; the cast fails if the layout
        // puts anything else there.
        webView = (WebView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowWebView = shadowOf(webView);
        bridge = (NativeBridge) shadowWebView.getJavascriptInterface("AndroidNative");
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property keeps one test's server address from reaching later tests in the
        // same JVM.
        System.clearProperty("edge.tts.url");
        standIn.shutdown();
    }

    /**
     * Every method of the proxy returns the Uri, which suits getUrl(); calling a method with
     * another return type, such as isForMainFrame, would throw.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * Up to 500 rounds with 20 ms sleeps, about 10 seconds. Idling first runs any tasks that
     * OkHttp threads posted to the main looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    private String lastScript() {
        String script = shadowWebView.getLastEvaluatedJavascript();
        return script == null ? "" : script;
    }

    private void goOffline() {
        // Makes ConnectivityManager report no active network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private File cached(String text, float speed, String voiceKey) {
        // A new manager on the same context shares the cache dir, so it sees the clips the
        // activity saved.
        return new EdgeTTSManager(activity).getCachedAudioFile(text, speed, voiceKey);
    }

    @Test
    public void startShowsBundledPageThroughAssetLoader() throws Exception {
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        WebViewClient client = shadowWebView.getWebViewClient();
        // The asset loader must serve the packaged index.html byte for byte.
        byte[] served = client.shouldInterceptRequest(webView, request(PAGE)).getData().readAllBytes();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), served);
        // Paths outside /assets/ get null, leaving the WebView to load them itself.
        assertNull(client.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/other/x.html")));
        // A crashed renderer is reported as handled (true), and the WebView is destroyed.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertTrue(shadowWebView.wasDestroyCalled());
    }

    @Test
    public void externalLinksLeaveTheApp() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // Pages on the app's own asset host stay in the WebView; other schemes are handed to an
        // ACTION_VIEW activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://appassets.androidplatform.net/assets/b.html")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:lector@example.com")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("mailto:lector@example.com"), started.getData());
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        List<Uri[]> replies = new ArrayList<>();
        ValueCallback<Uri[]> callback = replies::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        Uri chosen = Uri.parse("content://docs/libro.txt");

        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // A second result for the same picker must not reach the page: the ValueCallback is
        // answered once.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(1, replies.size());
        assertArrayEquals(new Uri[]{chosen}, replies.get(0));

        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling answers the page with null rather than leaving it waiting.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, replies.size());
        assertNull(replies.get(1));
    }

    @Test
    public void backClosesReaderThenHistoryThenActivity() {
        activity.onBackPressed();
        assertTrue(lastScript().contains("window.luminaReader.closeReader()"));
        // Back first asks the page. The JSON string "handled" means the reader closed itself, so
        // neither history nor the activity is touched.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertEquals(0, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        // Any other answer falls back to WebView history when there is some.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"default\"");
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        // A null answer with no history left finishes the activity.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uncaughtExceptionIsWrittenToCrashLog() throws Exception {
        List<Thread> handedOn = new ArrayList<>();
        // Installed before the activity is built, so the activity's handler has a previous handler
        // to hand on to; it records the thread it receives.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(thread));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread(), new IllegalStateException("fallo de prueba"));
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "lumina_crash.txt").toPath()));
        assertTrue(log.contains("IllegalStateException: fallo de prueba"));
        // The toast is posted to the main looper, so it shows only after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error capturado: fallo de prueba", ShadowToast.getTextOfLatestToast());
        assertTrue(handedOn.isEmpty());
        // An Error reported for the current thread is passed to the previous handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error());
        assertEquals(List.of(Thread.currentThread()), handedOn);
    }

    @Test
    public void stopSpeechStopsAudiobookService() {
        // Stopping speech also sends ACTION_STOP to AudiobookService, and delivering that intent
        // makes the service stop itself.
        bridge.stopSpeech();
        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(AudiobookService.class.getName(), sent.getComponent().getClassName());
        assertEquals("ACTION_STOP", sent.getAction());
        AudiobookService service = Robolectric.buildService(AudiobookService.class, sent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void premiumVoiceSynthesizesCachesAndPlays() throws Exception {
        activity.speak("Había una vez <un> lector", 1.5f, "es-MX-JorgeNeural", "Libro", "Capítulo 1");
        waitFor(activity::isAnyTTSPlaying);
        String ssml = standIn.ssmlReceived.get(0);
        // Speed 1.5f must reach the server as +50%, and <un> must arrive escaped in the SSML.
        assertTrue(ssml, ssml.contains("<voice name='es-MX-JorgeNeural'><prosody rate='+50%'>Había una vez &lt;un&gt; lector</prosody>"));
        assertNotNull(cached("Había una vez <un> lector", 1.5f, "es-MX-JorgeNeural"));
        // Moving the clock past the 1000 ms clip completes playback, which evaluates
        // onNativeTTSDone() in the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.isAnyTTSPlaying());
        assertTrue(lastScript().contains("onNativeTTSDone()"));
    }

    @Test
    public void cachedClipPlaysOffline() throws Exception {
        activity.synthesizeCachedOffline("Texto guardado", 0.8f, "es-CO-GonzaloNeural", 3);
        // Callback id 3 lets the page match the onTtsCachedDone(3) reply to its request.
        waitFor(() -> lastScript().contains("onTtsCachedDone(3)"));
        assertTrue(standIn.ssmlReceived.get(0).contains("rate='-20%'"));
        goOffline();
        activity.speak("Texto guardado", 0.8f, "es-CO-GonzaloNeural", "Libro", "Capítulo 1");
        // Offline, the cached clip plays at once, with no waitFor, and no second SSML reaches the
        // server.
        assertTrue(activity.isAnyTTSPlaying());
        assertEquals(1, standIn.ssmlReceived.size());
    }

    @Test
    public void savingAClipReportsDoneOrError() throws Exception {
        bridge.synthesizeCachedOffline("Un párrafo", 1f, "es-ES-AlvaroNeural", 7);
        waitFor(() -> lastScript().contains("onTtsCachedDone(7)"));
        // Empty text makes the server reply with turn.end and no audio, so the save fails.
        bridge.synthesizeCachedOffline("", 1f, "es-ES-AlvaroNeural", 7);
        waitFor(() -> lastScript().contains("onTtsCachedError(7,"));
        // The error text reaches the page Base64-encoded as the second argument; the regex pulls
        // it out to check that it is not empty.
        String b64 = lastScript().replaceAll("(?s).*onTtsCachedError\\(7,\"([^\"]+)\"\\).*", "$1");
        assertFalse(new String(Base64.decode(b64, Base64.DEFAULT)).isEmpty());
    }

    @Test
    public void prefetchPutsNextClipInCache() throws Exception {
        bridge.prefetchNext("El siguiente párrafo", 1f, null);
        waitFor(() -> cached("El siguiente párrafo", 1f, null) != null);
        // A null voice key must fall back to the default voice, and speed 1f gives rate +0%.
        assertTrue(standIn.ssmlReceived.get(0).contains("<voice name='es-CO-SalomeNeural'><prosody rate='+0%'>"));
    }

    @Test
    public void premiumFailureFallsBackToDeviceVoice() throws Exception {
        // With the server shut down the connection fails, and speech must move to the device
        // TextToSpeech.
        standIn.shutdown();
        activity.speak("Sin servicio", 1f, "es-AR-TomasNeural", "Libro", "Capítulo 1");
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not call onInit itself, so the test reports success by hand.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Sin servicio", tts.getLastSpokenText());
    }

    @Test
    public void stopSpeechEndsPremiumPlaybackAndPendingSynthesis() throws Exception {
        activity.speak("Una frase larga", 1f, "es-CO-SalomeNeural", "Libro", "Capítulo 1");
        waitFor(activity::isAnyTTSPlaying);
        activity.stopSpeech();
        assertFalse(activity.isAnyTTSPlaying());

        activity.speak("Otra frase", 1f, "es-CO-SalomeNeural", "Libro", "Capítulo 1");
        // Stopped before synthesis ends: the clip is still saved but must never play.
        activity.stopSpeech();
        waitFor(() -> cached("Otra frase", 1f, "es-CO-SalomeNeural") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.isAnyTTSPlaying());
        // No onNativeTTSDone means neither stopped clip played to its end.
        assertFalse(lastScript().contains("onNativeTTSDone"));
    }

    @Test
    public void deviceVoiceHoldsTextUntilReadyAndPicksLocale() {
        goOffline();
        // Registers es-MX as an available language for the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "MX"));
        bridge.speak("Primer párrafo", 1.2f, "es-MX-JorgeNeural", "Libro", "Capítulo 1");
        ShadowTextToSpeech failed = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // A failed engine start is reported to the page as onNativeTTSError().
        failed.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(lastScript().contains("onNativeTTSError()"));
        shadowOf(Looper.getMainLooper()).idle();

        bridge.speak("Primer párrafo", 1.2f, "es-MX-JorgeNeural", "Libro", "Capítulo 1");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // After a failed start, the next speak creates a new engine instead of reusing the failed
        // one.
        assertNotSame(failed, tts);
        // Text is held, not spoken, until the engine reports SUCCESS.
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Primer párrafo", tts.getLastSpokenText());
        // The locale comes from the first two parts of the voice key: es-MX-JorgeNeural gives
        // es_MX.
        assertEquals(new Locale("es", "MX"), tts.getCurrentLanguage());

        bridge.speak("Segundo párrafo", 1f, "es-CO-SalomeNeural", "Libro", "Capítulo 1");
        // Once the engine is ready, text is spoken at once and the locale changes with each call,
        // here to es_CO.
        assertEquals("Segundo párrafo", tts.getLastSpokenText());
        assertEquals(new Locale("es", "CO"), tts.getCurrentLanguage());
    }

    @Test
    public void keepScreenOnSetsAndClearsWindowFlag() {
        bridge.toggleKeepScreenOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.toggleKeepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void immersiveFullscreenHidesAndShowsSystemBars() {
        WindowInsetsController controller = activity.getWindow().getDecorView().getWindowInsetsController();
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        bridge.toggleImmersiveFullscreen(true);
        // Enabling hides both the status and navigation bars and lets a swipe show them briefly.
        assertEquals(0, controller.getRequestedVisibleTypes() & bars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        bridge.toggleImmersiveFullscreen(false);
        assertEquals(bars, controller.getRequestedVisibleTypes() & bars);
    }

    @Test
    public void nothingReadIsNotPlaying() {
        assertFalse(bridge.isAnyTTSPlaying());
    }
}
