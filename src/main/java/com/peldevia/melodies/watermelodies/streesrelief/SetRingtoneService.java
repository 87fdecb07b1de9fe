/*
 * Copies a track into the shared alarms, notifications or ringtones folder, registers it in the
 * MediaStore and makes it the system default of that kind. The track comes from the app's assets
 * or is opened as a URL. Each intent is handled on the IntentService's worker thread. From Android
 * Q on, the MediaStore row is created first and the bytes are written through its content URI.
 * Before Q, the file is written to the public folder first and then inserted by its path. Either
 * way a local broadcast reports the result, and it switches to an error action on any IOException
 * or RuntimeException.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the shared folder
 * of that kind, adds it to the MediaStore and sets it as the default.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.AUDIO_FOLDER");
        // With no type given this defaults to ringtone. Any type other than alarm or notification
        // also goes to the ringtones folder below.
        int type = intent.getIntExtra("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.RINGTONE_SET");
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                    Environment.DIRECTORY_RINGTONES;
            // The file name is the part after the last '/', so "sounds/rain.ogg" gives "rain.ogg".
            // A URI with no '/' is used whole, because lastIndexOf returns -1 and the substring
            // starts at 0.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // At most one of the three flags is true. An unrecognised type sets none of them, but
            // its file still lands in ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            // Asset paths get the folder as a prefix when one is given, so folder "sounds" and URI
            // "rain.ogg" open "sounds/rain.ogg". The stream is closed on every path out of this
            // block.
            try (InputStream in = item.isAsset() ?
                    getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri) :
                    new URL(item.uri).openStream()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The shared folders are reached through the MediaStore only
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null URI means no row was made. Throwing here turns the reply into the
                    // error broadcast instead of writing nowhere.
                    if (uri == null) {
                        throw new IOException(name);
                    }
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                } else {
                    File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // The result of mkdirs is not checked. If the folder cannot be made, the
                    // FileOutputStream below fails with an IOException.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(in, out);
                    }
                    // Before Q the row points at the already written file through DATA, so the
                    // copy has to come before the insert.
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                    if (uri == null) {
                        throw new IOException(name);
                    }
                }
            }
            // Reached only when the copy and the insert both succeeded, so uri is set.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Changing the action turns the same reply into the error broadcast. The category
            // below is added in both cases.
            reply.setAction("com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // A blocking read into a non-empty buffer returns at least one byte or -1 at end of
        // stream. The > 0 test therefore stops only at the end.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
