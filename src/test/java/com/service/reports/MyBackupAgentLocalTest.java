package com.service.reports;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyBackupAgentLocalTest {
    @Test
    public void restoredSettingsAskAgainForTheReturnVisitReminders() {
        MyBackupAgentLocal agent = Robolectric.setupBackupAgent(MyBackupAgentLocal.class);
        SharedPreferences main = agent.getSharedPreferences("main", Context.MODE_PRIVATE);
        main.edit().putBoolean("AlarmReturnVisits", true).commit();
        agent.onRestoreFinished();
        assertFalse(main.contains("AlarmReturnVisits"));
    }
}
