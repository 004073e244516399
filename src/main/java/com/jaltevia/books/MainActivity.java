/*
 * Hosts a single-page reader in a full-screen WebView that loads bundled assets from a local https
 * origin and lets page scripts reach native speech, screen and window controls through a
 * JavaScript bridge. A speech request first tries audio that EdgeTTSManager has already cached.
 * Without a cached file it uses EdgeTTSManager's network synthesis when a connection exists, and
 * otherwise the platform TextToSpeech engine, which also takes over when either EdgeTTSManager
 * path reports an error. Completion and error signals go back to the page by evaluating calls on
 * window.luminaReader. The offline engine is shared state, built after a startup delay or on first
 * need; text requested before it is ready waits in pending fields and is spoken from onInit.
 */
package com.jaltevia.books;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

/**
 * Implements OnInitListener so that this activity is the init callback for every TextToSpeech
 * engine it constructs.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    private WebView webView;
    private WebViewAssetLoader assetLoader;
    private TextToSpeech offlineTTS;
    private EdgeTTSManager edgeTTSManager;
    private WindowInsetsControllerCompat insetsController;
    /**
     * Holds the page's file-chooser callback from onShowFileChooser until the picker result
     * arrives; it is nulled after one delivery so each callback is answered once.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    private ActivityResultLauncher<Intent> filePickerLauncher;
    /**
     * Set only by a successful onInit; while it is false, speakOfflineFallback queues its request
     * instead of speaking.
     */
    private boolean isOfflineTtsReady = false;
    /**
     * Only the latest queued request is kept: each speakOfflineFallback call made before the
     * engine is ready overwrites these three fields, and a null text means nothing is queued.
     */
    private String pendingOfflineText = null;
    private float pendingOfflineSpeed = 1.0f;
    private String pendingOfflineVoiceKey = null;
    private Thread.UncaughtExceptionHandler previousCrashHandler;

    /**
     * Delay in milliseconds before the first offline engine is built. A fallback request that
     * arrives sooner builds the engine at once, and the delayed call then returns early because
     * offlineTTS is already set.
     */
    private static final int OFFLINE_TTS_INIT_DELAY_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Lays the WebView out inside the system bars; toggleImmersiveFullscreen later hides or
        // shows those bars through insetsController.
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.setStatusBarColor(Color.parseColor("#0B0F19"));
        window.setNavigationBarColor(Color.parseColor("#0B0F19"));

        insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());

        edgeTTSManager = new EdgeTTSManager(this);

        // Activity result launchers must be registered before the activity is started. This one
        // answers the stored chooser callback with a single Uri on success, or with null on cancel
        // or missing data, which the WebView treats as no file chosen.
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (fileUploadCallback != null) {
                        Uri[] results = null;
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            Uri uri = result.getData().getData();
                            if (uri != null) results = new Uri[]{uri};
                        }
                        fileUploadCallback.onReceiveValue(results);
                        fileUploadCallback = null;
                    }
                });

        webView = new WebView(this);
        setContentView(webView);

        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Refusing mixed content stops the https asset origin from loading plain http resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);

        webView.setBackgroundColor(Color.parseColor("#0B0F19"));
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Renderer priority exists from API 26; the true flag lets the renderer drop to a lower
        // priority while the WebView is not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        }

        // This replaces the process-wide handler, so uncaught exceptions on any thread are logged
        // and written over a single file; only one on the main thread, whose looper is then dead,
        // goes on to the previous handler, which onDestroy puts back.
        previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            java.io.StringWriter sw = new java.io.StringWriter();
            throwable.printStackTrace(new java.io.PrintWriter(sw));
            String trace = sw.toString();
            Log.e("LuminaCrash", "UNCAUGHT: " + throwable.getMessage() + "\n" + trace);
            try {
                File f = new File(getFilesDir(), "lumina_crash.txt");
                FileWriter fw = new FileWriter(f, false);
                fw.write("TIME: " + new java.util.Date() + "\n" + trace);
                fw.close();
                // The toast is posted to the UI thread because this handler can run on any thread,
                // and it is skipped once the WebView has been dropped.
                if (webView != null) {
                    runOnUiThread(() -> Toast.makeText(
                            MainActivity.this,
                            "Error capturado: " + throwable.getMessage(),
                            Toast.LENGTH_LONG).show());
                }
            } catch (Exception ignored) {}
            if (previousCrashHandler != null && thread == getMainLooper().getThread()) {
                previousCrashHandler.uncaughtException(thread, throwable);
            }
        });

        // Page scripts see the NativeBridge instance as window.AndroidNative; the bridge is
        // constructed with this activity.
        webView.addJavascriptInterface(new NativeBridge(this), "AndroidNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only https URLs on the asset host stay in the WebView (returning false). Every
                // other link is handed to the system as an ACTION_VIEW intent, and a toast appears
                // when starting it throws.
                Uri uri = request.getUrl();
                if (uri != null && "https".equalsIgnoreCase(uri.getScheme()) &&
                        "appassets.androidplatform.net".equalsIgnoreCase(uri.getHost())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "No se pudo abrir el enlace externo", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    // Every request passes through the asset loader. It returns a response for
                    // /assets/ paths on its host and null otherwise; null, which is also returned
                    // on any exception, lets the WebView fetch the request itself.
                    return assetLoader.shouldInterceptRequest(request.getUrl());
                } catch (Exception e) {
                    return null;
                }
            }

            // Returning true keeps the app process alive after the renderer dies; the dead WebView
            // is removed and destroyed, and the activity is recreated with a new one.
            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                // Nulling the field first makes the TTS callbacks, evaluateInWebView and the crash
                // toast skip the dead view until recreate builds a new activity.
                webView = null;
                ((android.view.ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                recreate();
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is stored before the picker launches. If the launch throws, it is
                // cleared and false is returned, so the stale callback is never answered later.
                fileUploadCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    filePickerLauncher.launch(intent);
                    return true;
                } catch (Exception e) {
                    fileUploadCallback = null;
                    return false;
                }
            }
        });

        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");

        webView.postDelayed(this::initializeOfflineTtsFallback, OFFLINE_TTS_INIT_DELAY_MS);
    }

    /**
     * Builds at most one engine while offlineTTS is set. The named engine package is tried only
     * when the default constructor throws. If both throw, offlineTTS stays null, so the next
     * fallback request tries again.
     */
    private void initializeOfflineTtsFallback() {
        // Guards against the delayed post firing after the activity has started finishing.
        if (isFinishing() || isDestroyed()) return;
        if (offlineTTS != null) return;
        try {
            offlineTTS = new TextToSpeech(this, this);
        } catch (Exception e) {
            try {
                offlineTTS = new TextToSpeech(this, this, "com.google.android.tts");
            } catch (Exception ex) {
                isOfflineTtsReady = false;
            }
        }
    }

    /**
     * Receives the start result of the engine built in initializeOfflineTtsFallback. On success it
     * sets es-CO as the default language, attaches the utterance listener, and speaks any request
     * queued while the engine was starting.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            isOfflineTtsReady = true;
            offlineTTS.setLanguage(new Locale("es", "CO"));
            // Utterance callbacks may arrive off the main thread, so each report is posted with
            // runOnUiThread before it touches the WebView.
            offlineTTS.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {}

                @Override
                public void onDone(String utteranceId) {
                    runOnUiThread(() -> {
                        if (webView != null) webView.evaluateJavascript("if (window.luminaReader) window.luminaReader.onNativeTTSDone();", null);
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    runOnUiThread(() -> {
                        if (webView != null) webView.evaluateJavascript("if (window.luminaReader) window.luminaReader.onNativeTTSError();", null);
                    });
                }
            });

            // Example: speakOfflineFallback("A", 1.2f, k) arrives before the engine is ready.
            // onInit copies the three fields, clears the text so a later onInit cannot replay it,
            // then speaks "A" at rate 1.2.
            if (pendingOfflineText != null) {
                String text = pendingOfflineText;
                float speed = pendingOfflineSpeed;
                String voiceKey = pendingOfflineVoiceKey;
                pendingOfflineText = null;
                speakOfflineFallback(text, speed, voiceKey);
            }
        } else {
            // When the engine fails to start, queued text is dropped and the page is told through
            // the same error hook that a failed utterance uses, so the reader does not wait for a
            // done signal that will never come. The failed engine is released once its constructor,
            // which may report this, has returned, so a later request starts a new one.
            pendingOfflineText = null;
            new android.os.Handler(getMainLooper()).post(() -> {
                if (offlineTTS != null) offlineTTS.shutdown();
                offlineTTS = null;
            });
            evaluateInWebView("if (window.luminaReader) window.luminaReader.onNativeTTSError();");
        }
    }

    /**
     * Returns true when EdgeTTSManager reports playback. Otherwise it asks the offline engine, but
     * only once that engine is ready, and treats an exception from isSpeaking as not speaking.
     */
    public boolean isAnyTTSPlaying() {
        if (edgeTTSManager != null && edgeTTSManager.isPlaying()) return true;
        if (offlineTTS != null && isOfflineTtsReady) {
            try {
                return offlineTTS.isSpeaking();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true only when an active network reports connected; a missing service or any
     * exception counts as offline, which sends speech straight to the offline engine.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Null or blank text returns before any path runs, so the page gets no done signal for it. Any
     * other text is spoken from cached audio, by the offline engine, or by network synthesis, in
     * that order of preference.
     */
    public void speak(String text, float speed, String voiceKey, String bookTitle, String chapterTitle) {
        if (text == null || text.trim().isEmpty()) return;

        startAudiobookForegroundService(bookTitle, chapterTitle);

        if (edgeTTSManager != null) {
            File cached = edgeTTSManager.getCachedAudioFile(text, speed, voiceKey);
            if (cached != null) {
                Log.d("LuminaTTS", "Reproduciendo voz premium desde caché (offline OK): " + cached.getName());
                // Cached audio is tried before the network check, so a paragraph synthesized
                // earlier plays in the premium voice even offline. A playback error retries the
                // same paragraph with the offline engine on the UI thread.
                edgeTTSManager.playAudioFile(cached, new EdgeTTSManager.TTSCallback() {
                    @Override
                    public void onDone() {
                        runOnUiThread(() -> {
                            if (webView != null) webView.evaluateJavascript("if (window.luminaReader) window.luminaReader.onNativeTTSDone();", null);
                        });
                    }

                    @Override
                    public void onError(String err) {
                        runOnUiThread(() -> speakOfflineFallback(text, speed, voiceKey));
                    }
                });
                return;
            }
        }

        if (!isNetworkAvailable()) {
            speakOfflineFallback(text, speed, voiceKey);
            return;
        }

        if (edgeTTSManager != null) {
            // A network synthesis error likewise retries the same text, speed and voice with the
            // offline engine on the UI thread.
            edgeTTSManager.speak(text, speed, voiceKey, new EdgeTTSManager.TTSCallback() {
                @Override
                public void onDone() {
                    runOnUiThread(() -> {
                        if (webView != null) webView.evaluateJavascript("if (window.luminaReader) window.luminaReader.onNativeTTSDone();", null);
                    });
                }

                @Override
                public void onError(String err) {
                    runOnUiThread(() -> speakOfflineFallback(text, speed, voiceKey));
                }
            });
        } else {
            speakOfflineFallback(text, speed, voiceKey);
        }
    }

    /**
     * Asks EdgeTTSManager to synthesize into its cache without playing, and answers the page
     * through onTtsCachedDone or onTtsCachedError, passing back the caller's callbackId so the
     * page can match replies to requests. Error text is Base64-encoded with NO_WRAP before it goes
     * inside a double-quoted JS string, so quotes, backslashes or newlines in the message cannot
     * break the script.
     */
    public void synthesizeCachedOffline(String text, float speed, String voiceKey, int callbackId) {
        if (edgeTTSManager == null) {
            String b64 = Base64.encodeToString("Motor TTS no disponible".getBytes(), Base64.NO_WRAP);
            evaluateInWebView("if (window.luminaReader && window.luminaReader.onTtsCachedError) window.luminaReader.onTtsCachedError("
                    + callbackId + ",\"" + b64 + "\");");
            return;
        }
        edgeTTSManager.synthesizeToCache(text, speed, voiceKey, new EdgeTTSManager.TTSCallback() {
            @Override
            public void onDone() {
                runOnUiThread(() -> evaluateInWebView(
                        "if (window.luminaReader && window.luminaReader.onTtsCachedDone) window.luminaReader.onTtsCachedDone("
                                + callbackId + ");"));
            }

            @Override
            public void onError(String err) {
                runOnUiThread(() -> {
                    String b64 = Base64.encodeToString(
                            (err != null ? err : "Error de síntesis").getBytes(), Base64.NO_WRAP);
                    evaluateInWebView("if (window.luminaReader && window.luminaReader.onTtsCachedError) window.luminaReader.onTtsCachedError("
                            + callbackId + ",\"" + b64 + "\");");
                });
            }
        });
    }

    /**
     * The next paragraph is handed to EdgeTTSManager ahead of time, and the call is skipped when
     * there is no manager.
     */
    public void prefetchNext(String nextText, float speed, String voiceKey) {
        if (edgeTTSManager != null) edgeTTSManager.prefetch(nextText, speed, voiceKey);
    }

    private void startAudiobookForegroundService(String title, String chapter) {
        // El servicio en primer plano está desactivado; solo se deja constancia en el log.
        Log.d("LuminaService", "FGS desactivado (audio en foreground, sin crash)");
    }

    public void stopAudiobookForegroundService() {
        // Sends ACTION_STOP to AudiobookService through startService; any exception is swallowed,
        // so stopSpeech still goes on to stop both engines.
        try {
            Intent intent = new Intent(this, AudiobookService.class);
            intent.setAction("ACTION_STOP");
            startService(intent);
        } catch (Exception ignored) {}
    }

    /**
     * When the engine is not ready, the request becomes the single pending one and engine creation
     * is attempted. Otherwise the current utterance is stopped and the new text is spoken with
     * QUEUE_FLUSH, so only the latest paragraph plays.
     */
    private void speakOfflineFallback(String text, float speed, String voiceKey) {
        if (!isOfflineTtsReady || offlineTTS == null) {
            pendingOfflineText = text;
            pendingOfflineSpeed = speed;
            pendingOfflineVoiceKey = voiceKey;
            initializeOfflineTtsFallback();
            return;
        }

        try {
            offlineTTS.stop();
            offlineTTS.setSpeechRate(speed);

            // A voice key containing any of the four name substrings gets pitch 0.85; every other
            // key, including null, gets 1.05.
            boolean isMale = (voiceKey != null && (
                    voiceKey.contains("Alvaro") || voiceKey.contains("Jorge") ||
                    voiceKey.contains("Tomas") || voiceKey.contains("Gonzalo")));
            float pitch = isMale ? 0.85f : 1.05f;
            offlineTTS.setPitch(pitch);

            // Region codes in the key are checked in the order MX, ES, AR, PE, with es-CO as the
            // default. For example, a key containing both "ES" and "MX" selects es-MX.
            Locale targetLocale = new Locale("es", "CO");
            if (voiceKey != null) {
                if (voiceKey.contains("MX")) targetLocale = new Locale("es", "MX");
                else if (voiceKey.contains("ES")) targetLocale = new Locale("es", "ES");
                else if (voiceKey.contains("AR")) targetLocale = new Locale("es", "AR");
                else if (voiceKey.contains("PE")) targetLocale = new Locale("es", "PE");
            }
            int langRes = offlineTTS.setLanguage(targetLocale);
            // When the engine lacks data for the regional locale or does not support it, generic
            // Spanish is set instead; other results, such as a language-only match, are kept.
            if (langRes == TextToSpeech.LANG_MISSING_DATA || langRes == TextToSpeech.LANG_NOT_SUPPORTED) {
                offlineTTS.setLanguage(new Locale("es"));
            }

            Bundle params = new Bundle();
            // Each utterance gets an id built from the current time, and the listener attached in
            // onInit reports that utterance's end or error to the page.
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "lumina_paragraph_" + System.currentTimeMillis());
            offlineTTS.speak(text, TextToSpeech.QUEUE_FLUSH, params, "lumina_paragraph_" + System.currentTimeMillis());
        } catch (Exception e) {
            // An exception here is only printed, so the page receives neither a done nor an error
            // signal for this paragraph.
            e.printStackTrace();
        }
    }

    /**
     * Stops the service, EdgeTTSManager playback and the offline engine, but keeps the engine
     * alive so later speech needs no new init.
     */
    public void stopSpeech() {
        stopAudiobookForegroundService();
        if (edgeTTSManager != null) edgeTTSManager.stop();
        if (offlineTTS != null) {
            try { offlineTTS.stop(); } catch (Exception ignored) {}
        }
    }

    public void evaluateInWebView(String script) {
        // Drops the script while the WebView is gone, for example between a renderer crash and
        // recreate.
        if (webView != null) webView.evaluateJavascript(script, null);
    }

    public void toggleKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * With transient-by-swipe behavior, a swipe shows the hidden bars briefly without leaving
     * immersive mode.
     */
    public void toggleImmersiveFullscreen(boolean enable) {
        if (insetsController == null) return;
        if (enable) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Stops both speech paths, releases the offline engine, and restores the previous default
     * handler so crashes no longer go through this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        stopSpeech();
        if (edgeTTSManager != null) {
            edgeTTSManager.stop();
        }
        if (offlineTTS != null) {
            offlineTTS.stop();
            offlineTTS.shutdown();
        }
        Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);
        super.onDestroy();
    }

    /**
     * Lets the page handle Back first. The script closes an open reader, otherwise asks the manga
     * view, otherwise closes an open detail modal, and yields 'handled' or 'default'.
     * evaluateJavascript delivers that value JSON-encoded with quotes, which is why contains is
     * used instead of equals. A null result or 'default' falls through to WebView history and then
     * to the system Back.
     */
    @Override
    public void onBackPressed() {
        webView.evaluateJavascript(
                "if (window.luminaReader && window.luminaReader.container && window.luminaReader.container.style.display !== 'none') {" +
                "   window.luminaReader.closeReader(); 'handled'; " +
                "} else if (window.LuminaManga && window.LuminaManga.handleBack && window.LuminaManga.handleBack()) {" +
                "   'handled'; " +
                "} else if (window.luminaApp && window.luminaApp.detailModal && window.luminaApp.detailModal.style.display !== 'none') {" +
                "   window.luminaApp.closeModal(); 'handled'; " +
                "} else { 'default'; }",
                value -> {
                    if (value == null || !value.contains("handled")) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            // Inside a lambda, super still means this activity's superclass; the
                            // call runs later, once the script result arrives.
                            super.onBackPressed();
                        }
                    }
                }
        );
    }
}
