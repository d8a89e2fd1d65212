/*
 * Each load request runs on the IntentService worker thread, one at a time. The file is parsed by
 * AudioCacheMap.readFrom, and the only result is a broadcast, so a receiver matches FILENAME to
 * tell which load ended.
 */
package com.pelvemex.MacDonald;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved in the app's file FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR when the file cannot be read. A file never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_AUDIO_CACHE = "com.pelvemex.MacDonald.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.pelvemex.MacDonald.extra.FILENAME";

    public static final String BROADCAST_LOADED_ACTION = "com.pelvemex.MacDonald.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR_ACTION = "com.pelvemex.MacDonald.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Stays null, and so sends ERROR, when the file name is null or empty or the file cannot
        // be read.
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cache = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass; the
                // reverse order does not compile.
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an unknown status name in the file; like a
                // read error it leaves cache null.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(cache != null ? BROADCAST_LOADED_ACTION : BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is sent back even on ERROR, so it may be null here.
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (cache != null) {
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(broadcastIntent);
    }
}
