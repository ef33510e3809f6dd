/*
 * Drives the settings as a user would: start the app, answer its start-up messages, open settings
 * page 2, set the reminder field through its time picker, go back and confirm the save dialog. It
 * then reads the next alarm from Robolectric's shadow AlarmManager. The expected trigger time is
 * worked out separately from the wall clock.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: the Z report reminder. On the fiscal server settings page the user picks a reminder time
 * and saves the settings; the program then sets an alarm for the next such time of day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ZReportReminderTest {

    @Test
    public void aReminderTimeSavedInTheSettingsSetsAnAlarm() {
        Application activity = AppHost.start();
        SettingsDriver.answerStartMessages(activity);
        View page = SettingsDriver.openPage(SettingsDriver.openSettings(activity), 2);
        EditText time = (EditText) page.findViewById(R.id.fserver_zreport_reminder_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        time.performClick();
        // The cast fails with a ClassCastException if clicking the field opened any dialog other
        // than a TimePickerDialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(22, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("22:30", time.getText().toString());
        SettingsDriver.pressBack(activity);
        // Going back opens a dialog, and the test presses button 1 of the first one shown. An
        // empty message text means nothing reported an error.
        SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 1);
        assertEquals("no error shown", "", SettingsDriver.messages(activity));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull("alarm set", alarm);
        // Run at 23:00, 22:30 today has already passed, so the expected trigger moves to 22:30
        // tomorrow. Run at 08:00, it stays today.
        LocalDateTime at = LocalDate.now().atTime(22, 30);
        if (at.isBefore(LocalDateTime.now())) {
            at = at.plusDays(1);
        }
        assertEquals(at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.getTriggerAtMs());
    }
}
