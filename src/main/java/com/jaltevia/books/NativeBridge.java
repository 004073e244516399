package com.jaltevia.books;

import android.webkit.JavascriptInterface;

// The page's window.AndroidNative. The WebView calls these on its own bridge thread, so each call
// that touches the window, the WebView or a voice is handed to the UI thread.
public class NativeBridge {
    private final MainActivity activity;

    public NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void speak(String text, float speed, String voiceKey, String bookTitle, String chapterTitle) {
        // runOnUiThread from the bridge thread posts the call, so calls run on the UI thread in
        // the order the page made them.
        activity.runOnUiThread(() -> activity.speak(text, speed, voiceKey, bookTitle, chapterTitle));
    }

    @JavascriptInterface
    public void synthesizeCachedOffline(String text, float speed, String voiceKey, int callbackId) {
        activity.runOnUiThread(() -> activity.synthesizeCachedOffline(text, speed, voiceKey, callbackId));
    }

    @JavascriptInterface
    public void prefetchNext(String nextText, float speed, String voiceKey) {
        activity.runOnUiThread(() -> activity.prefetchNext(nextText, speed, voiceKey));
    }

    @JavascriptInterface
    public void stopSpeech() {
        activity.runOnUiThread(activity::stopSpeech);
    }

    @JavascriptInterface
    public boolean isAnyTTSPlaying() {
        // Answered on the bridge thread because the page waits for the result, so this call is not
        // handed to the UI thread.
        return activity.isAnyTTSPlaying();
    }

    @JavascriptInterface
    public void toggleKeepScreenOn(boolean keepOn) {
        activity.runOnUiThread(() -> activity.toggleKeepScreenOn(keepOn));
    }

    @JavascriptInterface
    public void toggleImmersiveFullscreen(boolean enable) {
        activity.runOnUiThread(() -> activity.toggleImmersiveFullscreen(enable));
    }
}
