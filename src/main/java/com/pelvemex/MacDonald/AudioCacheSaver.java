/*
 * Each save runs on the IntentService worker thread, one at a time. The map is written by
 * AudioCacheMap.writeTo, whose format AudioCacheLoader reads back with readFrom.
 */
package com.pelvemex.MacDonald;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE to the app's file FILENAME and broadcasts SAVED, or
 * ERROR when an extra is missing or the write fails. Both carry FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_AUDIO_CACHE = "com.pelvemex.MacDonald.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.pelvemex.MacDonald.extra.FILENAME";

    public static final String BROADCAST_SAVED_ACTION = "com.pelvemex.MacDonald.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR_ACTION = "com.pelvemex.MacDonald.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // The action starts as ERROR and becomes SAVED only after writeTo returns without
        // throwing.
        String action = BROADCAST_ERROR_ACTION;
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces any earlier file of that name and keeps it to this app.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.writeTo(out);
                action = BROADCAST_SAVED_ACTION;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast never carries the map, only the file name it was given, which may be null.
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}
