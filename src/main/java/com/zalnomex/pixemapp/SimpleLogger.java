package com.zalnomex.pixemapp;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to <name>.log in the app's external files folder (the internal files
 * folder when there is none). The file is kept across starts. Called from the BLE thread and the
 * main thread, so every method is synchronized.
 */
public class SimpleLogger {

    private static final String TAG = "SimpleLogger";
    private final File logFile;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private FileWriter writer;

    public SimpleLogger(String name, Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        logFile = new File(dir, name + ".log");
    }

    public synchronized void insertLog(String tag, String message) {
        write(dateFormat.format(new Date()) + " " + tag + ": " + message);
    }

    public synchronized void insertSimpleLog(String line) {
        write(dateFormat.format(new Date()) + ";" + line);
    }

    public synchronized void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e.getMessage());
        }
        writer = null;
    }

    private void write(String line) {
        try {
            if (writer == null) {
                logFile.getParentFile().mkdirs();
                writer = new FileWriter(logFile, true);
            }
            writer.write(line + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "write: " + e.getMessage());
        }
    }
}
