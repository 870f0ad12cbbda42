package com.zentavan.callrecordercore;

import android.content.Context;

/**
 * Start-up work of the main screen, run off the UI thread: brings the widget's inbox and saved
 * counts up to date.
 */
public class StartupTask implements Runnable {
    private Context context;

    public StartupTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        RecordingsManager database = new RecordingsManager(context, 2);
        try {
            database.updateWidget();
        } finally {
            database.close();
        }
    }
}
