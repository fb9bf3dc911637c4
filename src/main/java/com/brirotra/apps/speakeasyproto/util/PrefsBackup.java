/*
 * Backs up two preference values to an encrypted file in an app folder on external storage, and
 * restores them from it. backup and restore each check the storage state, then do their file work
 * on a new thread, so callers return at once and learn of failures only through Logger. On backup
 * the data goes from preferences to JSON, then to AesCrypto hex text, then to the file; restore
 * reverses that path. Both sides must use the same key string and file name.
 */
package com.brirotra.apps.speakeasyproto.util;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.brirotra.apps.speakeasyproto.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

import com.brirotra.apps.speakeasyproto.core.log.Logger;

/**
 * A preference backup utility.
 */
public class PrefsBackup {
    public static void backup(final boolean force) {
        // Writing needs a fully mounted volume, while restore below also accepts a read-only one.
        if (isExternalStorageMounted()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Without force, an existing backup is kept and nothing is written, so the
                    // first backup stands until a forced one replaces it.
                    if (force || !backupExists()) {
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                            JSONObject json = new JSONObject();

                            // Preferences that were never set are backed up as their defaults,
                            // false and 0.
                            json.put("B_KEY_USER_FIRST_CALL_FREE_SET",
                                    prefs.getBoolean("B_KEY_USER_FIRST_CALL_FREE_SET", false));

                            json.put("B_KEY_USER_FIRST_CALL_FREE_MS",
                                    prefs.getLong("B_KEY_USER_FIRST_CALL_FREE_MS", 0));

                            writeBackup("speakeasy_app.backup", AesCrypto.encrypt("AES_KEY_16_BYTES", json.toString()));

                        } catch (Exception e) {
                            Logger.log(e, "Prefs backup error: ");
                        }
                    }
                }
            }).start();
        }
    }

    public static void restore() {
        if (isExternalStorageReadable()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (backupExists()) {
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

                            String backup = readBackup("speakeasy_app.backup");
                            // A corrupt or empty file makes decrypt or JSON parsing throw, and a
                            // missing key makes getBoolean or getLong throw. The catch logs it and
                            // preferences stay untouched, because both values are read before
                            // apply runs.
                            JSONObject json = new JSONObject(AesCrypto.decrypt("AES_KEY_16_BYTES", backup));

                            // apply updates the in-memory preferences at once and writes them to
                            // disk in the background.
                            prefs.edit()
                                    .putBoolean("B_KEY_USER_FIRST_CALL_FREE_SET", json.getBoolean("B_KEY_USER_FIRST_CALL_FREE_SET"))
                                    .putLong("B_KEY_USER_FIRST_CALL_FREE_MS", json.getLong("B_KEY_USER_FIRST_CALL_FREE_MS"))
                                    .apply();

                        } catch (Exception e) {
                            Logger.log(e, "Prefs restore error: ");
                        }
                    }
                }
            }).start();
        }
    }


// ------------------------------------------------------------------------------------------------
// File helper methods

    private static boolean backupExists() {
        return new File(backupDirectory(), "speakeasy_app.backup").exists();
    }

    private static boolean writeBackup(String filename, String string) {
        try {
            File backup = new File(backupDirectory(), filename);

            FileOutputStream fOut = new FileOutputStream(backup);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

            myOutWriter.append(string);
            myOutWriter.close();

            fOut.flush();
            fOut.close();

        } catch (IOException e) {
            Logger.log(e, "File write failed: ");
        }

        return true;
    }

    private static String readBackup(String filename) {
        File backup = new File(backupDirectory(), filename);
        StringBuilder text = new StringBuilder();

        try {
            // Lines are joined without separators, which matches the single-line hex text that
            // writeBackup stores.
            BufferedReader br = new BufferedReader(new FileReader(backup));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();

        } catch (IOException e) {
            // On a read error, the text read so far, possibly empty, is returned, and decryption
            // in restore then fails and is logged.
            Logger.log(e, "File read failed: ");
        }

        return text.toString();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static File backupDirectory() {
        // The folder is the external storage root plus App.DIRECTORY_NAME. It is created on first
        // use, even by the existence check in backupExists.
        File folder = new File(Environment.getExternalStorageDirectory() +
                File.separator + App.DIRECTORY_NAME);

        if (!folder.exists()) {
            boolean result = folder.mkdirs();
            if (!result) Logger.log("Directory not created!");
        }

        return folder;
    }
}
