/*
 * Runs MyBackupAgentLocal's backup and restore of its preference files through Robolectric, with
 * shadows replacing the file backup helper's native code. The first test writes preferences, backs
 * them up into a shadow output, clears them, feeds the captured entities back as restore input and
 * checks which values return after onRestoreFinished. The second test calls onRestoreFinished
 * alone on a preferences file.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

@RunWith(RobolectricTestRunner.class)
public class MyBackupAgentLocalTest {

    /**
     * Test helper: the file helper's native part, which Robolectric lacks: a backup writes each
     * existing file as one entity under its key, a restore writes the entity back to the file.
     */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class FileHelperNatives {
        /**
         * Ignores the old and new state files, so each backup writes every listed file that
         * exists, never a difference; a missing file is skipped and gets no entity.
         */
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
            // files and keys are parallel arrays: the entity for files[i] is written under
            // keys[i].
            for (int i = 0; i < files.length; i++) {
                File file = new File(files[i]);
                if (!file.exists()) continue;
                byte[] bytes = Files.readAllBytes(file.toPath());
                data.writeEntityHeader(keys[i], bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }

        @Implementation
        protected boolean writeFile(File file, BackupDataInputStream in) throws IOException {
            // Reads exactly the entity's size, looping because read may return fewer bytes than
            // asked, then replaces the file's content with them.
            byte[] bytes = new byte[in.size()];
            for (int n = 0; n < bytes.length; )
                n += in.read(bytes, n, bytes.length - n);
            Files.write(file.toPath(), bytes);
            return true;
        }
    }

    /** The preference files' helper takes its base's helper above. */
    @Implements(SharedPreferencesBackupHelper.class)
    public static class PrefsHelperNatives extends FileHelperNatives {
    }

    @Test
    @Config(shadows = {FileHelperNatives.class, PrefsHelperNatives.class})
    public void thePreferenceFilesComeBackFromTheAndroidBackup() throws Exception {
        // The manifest must name this agent as the application's backup agent.
        assertEquals(MyBackupAgentLocal.class.getName(), RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);
        MyBackupAgentLocal agent = Robolectric.setupBackupAgent(MyBackupAgentLocal.class);
        SharedPreferences report = agent.getSharedPreferences("report", Context.MODE_PRIVATE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(agent);
        // commit() writes synchronously, so the preference files exist on disk before onBackup
        // reads them.
        report.edit().putString("prefReportTo", "ann@example.org").commit();
        settings.edit().putBoolean("prefYear", true).putString("prefDBLocalUriTree", "content://tree").commit();
        // The same descriptor serves as new state for the backup and as state for the restore; the
        // file helper shadow never reads or writes it.
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(agent.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, out, state);

        // Clearing both files first proves the values checked below come from the restore, not
        // from the earlier writes.
        report.edit().clear().commit();
        settings.edit().clear().commit();
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        // The entities captured by the shadow output become the restore input unchanged.
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities())
            in.addEntity(entity);
        agent.onRestore(in.build(), 1, state);
        state.close();
        // the restored files are read again, as a new process would
        report = agent.getSharedPreferences("report", Context.MODE_MULTI_PROCESS);
        settings = agent.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(agent), Context.MODE_MULTI_PROCESS);
        // onRestoreFinished runs after the files are reloaded, so its edits apply to the restored
        // values that are checked next.
        agent.onRestoreFinished();

        assertEquals("ann@example.org", report.getString("prefReportTo", null));
        assertEquals(true, settings.getBoolean("prefYear", false));
        // a folder grant belongs to the old device
        assertFalse(settings.contains("prefDBLocalUriTree"));
    }

    @Test
    public void restoredSettingsAskAgainForTheReturnVisitReminders() {
        MyBackupAgentLocal agent = Robolectric.setupBackupAgent(MyBackupAgentLocal.class);
        SharedPreferences main = agent.getSharedPreferences("main", Context.MODE_PRIVATE);
        // The flag is set before onRestoreFinished and must be gone after it.
        main.edit().putBoolean("AlarmReturnVisits", true).commit();
        agent.onRestoreFinished();
        assertFalse(main.contains("AlarmReturnVisits"));
    }
}
