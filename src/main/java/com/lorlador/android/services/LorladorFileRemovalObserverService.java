/*
 * Declares a service whose onBind returns null, with a private FileObserver subclass whose onEvent
 * does nothing; nothing in the class creates or starts an observer.
 */
package com.lorlador.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;

public class LorladorFileRemovalObserverService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class LorladorFileObserver extends FileObserver {

        public LorladorFileObserver(String path) {
            super(path);
        }

        public LorladorFileObserver(String path, int events) {
            super(path, events);
        }

        @Override
        public void onEvent(int event, String path) {
        }

    }
}
