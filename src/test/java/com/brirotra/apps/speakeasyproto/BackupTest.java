/*
 * Checks that a spent free call survives a reinstall. After the free call, the test polls the
 * encrypted backup on external storage until it records the spent state. It then wipes the default
 * preferences, restores them through PrefsBackup and polls until a restored key appears. Finally
 * it expects the next call to be refused for lack of credit.
 */
package com.brirotra.apps.speakeasyproto;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.brirotra.apps.speakeasyproto.util.AesCrypto;
import com.brirotra.apps.speakeasyproto.util.PrefsBackup;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

public class BackupTest extends AppTestSupport {
    /**
     * Reads the backup file and decrypts its UTF-8 text with AesCrypto. A missing file gives no
     * match to the callers' contains checks, so they keep polling.
     */
    private static String backup() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), App.DIRECTORY_NAME + "/speakeasy_app.backup");
        return file.exists() ? AesCrypto.decrypt("AES_KEY_16_BYTES",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : "";
    }

    @Test
    public void spentFreeCallStaysSpentAfterAReinstall() throws Exception {
        // Makes the app see external storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeCall(skippedUserOnMain());
        // Polls at most 100 times with 50 ms sleeps, about 5 s, and then goes on anyway. A backup
        // that never shows up fails only at the final assertion.
        for (int i = 0; i < 100 && !backup().contains("\"B_KEY_USER_FIRST_CALL_FREE_MS\":0"); i++) {
            Thread.sleep(50);
        }

        // reinstall: the preferences are gone, the backup on the external storage is not
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        PrefsBackup.restore();
        for (int i = 0; i < 100 && !PreferenceManager.getDefaultSharedPreferences(app).contains("B_KEY_USER_FIRST_CALL_FREE_SET"); i++) {
            Thread.sleep(50);
        }

        MainActivity main = skippedUserOnMain();
        click(main, R.id.btn_call);
        assertTrue(answers(), answers().contains("Type=\"NO_CREDIT\"}"));
    }
}
