/*
 * Handles one start command, ACTION_STOP, by removing its foreground notification and stopping
 * itself. Any other start does nothing, START_NOT_STICKY keeps the system from recreating it after
 * a kill, and binding returns null.
 */
package com.jaltevia.books;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudiobookService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // MainActivity.stopAudiobookForegroundService() sends ACTION_STOP: leave the foreground
        // and stop.
        if (intent != null && "ACTION_STOP".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
