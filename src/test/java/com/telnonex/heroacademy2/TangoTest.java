/*
 * Drives the launched Tango activity through the calls the game makes and checks each outcome on
 * Robolectric's shadows of Android services. Before each test, launch() stores the application and
 * a freshly launched, window-focused activity in two fields that the tests and helpers share.
 * Messages to the game are checked by counting log lines, since UnityPlayer.UnitySendMessage
 * writes each one under the "Unity" tag. The helpers editConfig and click drive the config dialog,
 * and fire schedules a notification and runs its alarm, idling the main looper so queued work
 * finishes before the assertions.
 */
package com.telnonex.heroacademy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/** The launched app, called as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class TangoTest
{
    /**
     * The full flag set the focused view must hold after launch and again after a visibility
     * change; assertEquals compares whole ints, so one extra or missing bit fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private Application app;
    private Tango tango;

    @Before
    public void launch() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Starts from the launcher entry, so the activity under test is the one the manifest marks
        // as launcher, built through setup and then given window focus.
        tango = TangoLaunch.launch(TangoLaunch.launcherIntent());
    }

    /**
     * Counts matches rather than returning a boolean, so a test can prove a message went out
     * exactly once; for example SetBuildNumber with "1" must appear as "UnitySendMessage
     * zPluginRelay.SetBuildNumber(1)".
     */
    private static int heard(String method, String message)
    {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.equals("UnitySendMessage zPluginRelay." + method + "(" + message + ")")) count++;
        }
        return count;
    }

    @Test
    public void launchClearsShaderCacheAndKeepsImmersiveMode() throws Exception
    {
        File files = app.getExternalFilesDir(null);
        File shader = new File(files, "shader");
        shader.mkdirs();
        File cached = new File(shader, "cache.bin");
        File beside = new File(files, "save.dat");
        cached.createNewFile();
        beside.createNewFile();

        // Launches again because the launch in launch() ran before these files existed; only the
        // file inside "shader" must go, while its sibling save.dat stays.
        tango = TangoLaunch.launch(TangoLaunch.launcherIntent());

        assertFalse(cached.exists());
        assertTrue(beside.exists());
        // With no "dbid" extra, the pressed notification id reads -1.
        assertEquals(-1, tango.GetPressedLocalNotifDBID());
        View focus = tango.getCurrentFocus();
        assertTrue(focus instanceof UnityPlayer);
        assertEquals(IMMERSIVE, focus.getSystemUiVisibility());
        // Clearing the flags and dispatching the change shows the activity puts the immersive
        // flags back on every visibility change, not only at launch.
        focus.setSystemUiVisibility(0);
        tango.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, focus.getSystemUiVisibility());
    }

    @Test
    public void notificationTapAndUrlLaunchReachTheGame() throws Exception
    {
        // A "dbid" extra on the launch intent is read at start; onNewIntent below shows a second
        // tap updates it while the activity is already running.
        tango = TangoLaunch.launch(TangoLaunch.launcherIntent().putExtra("dbid", 7));
        assertEquals(7, tango.GetPressedLocalNotifDBID());
        tango.ResetPressedLocalNotifDBID();
        assertEquals(-1, tango.GetPressedLocalNotifDBID());
        tango.onNewIntent(new Intent(tango, Tango.class).putExtra("dbid", 9));
        assertEquals(9, tango.GetPressedLocalNotifDBID());

        String url = "tango://shop/item?id=3";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        // Proves the manifest routes a browsable VIEW of this scheme to Tango.
        assertEquals(Tango.class.getName(), target.activityInfo.name);
        // The class name is set explicitly because TangoLaunch.launch reads
        // getComponent().getClassName(), and an implicit intent has no component.
        TangoLaunch.launch(view.setClassName(app, target.activityInfo.name));
        assertEquals(1, heard("HandleCustomURL", url));
    }

    @Test
    public void updateVersionSendsVersionAndBuildNumber()
    {
        tango.UpdateVersion();
        assertEquals(1, heard("SetVersionString", "1.0 (1)"));
        assertEquals(1, heard("SetBuildNumber", "1"));
    }

    @Test
    public void internetReachabilityFollowsTheActiveNetwork()
    {
        // The first call returns true, so the shadow starts with an active network; setting none
        // makes it unreachable.
        assertTrue(tango.IsInternetReachable());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(tango.IsInternetReachable());
    }

    @Test
    public void emailCarriesImageFirstThenFiles()
    {
        assertTrue(tango.EmailSendWithImageAndFiles("a@b.c", "bcc@b.c", "Subject", "<b>Body</b>",
                "/sdcard/shot.png", 0.9f, new String[] {"/sdcard/log.txt", "/sdcard/save.dat"}, "ok", "cancel"));
        // The started activity carries the email inside EXTRA_INTENT, as a chooser does, so the
        // test unwraps it.
        Intent email = shadowOf(tango).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("text/html", email.getType());
        assertArrayEquals(new String[] {"a@b.c"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"bcc@b.c"}, email.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("<b>Body</b>", email.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The image path comes first and the file paths follow in order, each turned into a file:
        // URI.
        assertEquals("[file:///sdcard/shot.png, file:///sdcard/log.txt, file:///sdcard/save.dat]", uris.toString());

        // A null file array is accepted and yields the image URI alone.
        tango.EmailSendWithImageAndFiles("a@b.c", "bcc@b.c", "S", "B", "/sdcard/shot.png", 0.9f, null, "ok", "cancel");
        email = shadowOf(tango).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[file:///sdcard/shot.png]", email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
    }

    private EditText editConfig(File file)
    {
        // The call must return true and open a dialog titled "Edit Config" whose view is the text
        // field.
        assertTrue(tango.EditUserConfig(file.getPath(), "ConfigSaved"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Edit Config", shadowOf(dialog).getTitle().toString());
        return (EditText) shadowOf(dialog).getView();
    }

    private static void click(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the click posted, so the file and log checks see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editUserConfigSavesOnOkOnly() throws Exception
    {
        File file = new File(app.getFilesDir(), "user.cfg");
        Files.writeString(file.toPath(), "a=1\nb=2");

        EditText input = editConfig(file);
        // The stored text has no final newline, yet the field shows one added after the last line.
        assertEquals("a=1\nb=2\n", input.getText().toString());
        input.setText("a=5\n");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("a=5\n", Files.readString(file.toPath()));
        // A save through a ".new" file must leave none behind once it succeeds.
        assertFalse(new File(file.getPath() + ".new").exists());
        assertEquals(1, heard("ConfigSaved", ""));

        editConfig(file).setText("lost");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("a=5\n", Files.readString(file.toPath()));
        // Cancel leaves both the file and the ConfigSaved count unchanged.
        assertEquals(1, heard("ConfigSaved", ""));

        // A missing file opens the dialog with empty text rather than failing.
        assertEquals("", editConfig(new File(app.getFilesDir(), "missing.cfg")).getText().toString());
    }

    /** Schedules the notification as the game does and fires its alarm. */
    private ShadowAlarmManager.ScheduledAlarm fire(String text, int dbid) throws Exception
    {
        // The delay is passed in seconds, so 90.5f becomes a trigger 90500 ms ahead.
        tango.notificationCreate(text, 90.5f, dbid);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Sends the alarm's PendingIntent directly instead of advancing the clock to its trigger
        // time.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    private NotificationManager notifications()
    {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void localNotificationIsPostedWhenItsAlarmFires() throws Exception
    {
        // Read before scheduling; the clock does not move during fire, so the trigger is exactly
        // now plus 90500.
        long now = android.os.SystemClock.elapsedRealtime();
        ShadowAlarmManager.ScheduledAlarm alarm = fire("Your hero is ready", 42);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 90500, alarm.getTriggerAtMs());

        Notification posted = shadowOf(notifications()).getNotification(42);
        assertEquals("Tango", shadowOf(posted).getContentTitle());
        assertEquals("Your hero is ready", shadowOf(posted).getContentText());
        // The small icon is looked up by resource name, so renaming the mipmap breaks this check.
        assertEquals(app.getResources().getIdentifier("ic_stat_tangonotificon", "mipmap", app.getPackageName()), posted.icon);
        assertNotNull(posted.getLargeIcon());
        // Tapping reopens Tango with the same dbid, the value GetPressedLocalNotifDBID later
        // reports.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Tango.class.getName(), tap.getComponent().getClassName());
        assertEquals(42, tap.getIntExtra("dbid", -1));
        assertEquals("Your hero is ready", ShadowToast.getTextOfLatestToast());

        fire("Second", 43);
        // Distinct ids 42 and 43 give two separate notifications rather than one replacing the
        // other.
        assertEquals(2, shadowOf(notifications()).size());
        // A broadcast carrying only a dbid, not one scheduled through notificationCreate, posts
        // nothing under that id.
        app.sendBroadcast(new Intent(app, NotificationAlarmReceiver.class).putExtra("dbid", 44));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications()).getNotification(44));
    }

    @Test
    public void notificationsEnabledFollowsTheSystemSetting()
    {
        assertTrue(tango.AreNotificationsEnabled());
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertFalse(tango.AreNotificationsEnabled());
    }

    @Test
    public void notificationClearAllRemovesPostedNotifications() throws Exception
    {
        fire("One", 1);
        fire("Two", 2);
        tango.notificationClearAll();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void storagePermissionIsAskedOnlyWhenMissing()
    {
        assertFalse(tango.HasPermission_WriteExternalStorage(tango));
        shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(tango.HasPermission_WriteExternalStorage(tango));
        tango.RequestPermission_WriteExternalStorage(tango, "video");
        // Once granted, the request call asks nothing of the system.
        assertNull(shadowOf(tango).getLastRequestedPermission());

        shadowOf(app).denyPermissions(permission.WRITE_EXTERNAL_STORAGE);
        tango.RequestPermission_WriteExternalStorage(tango, "video");
        ShadowActivity.PermissionsRequest request = shadowOf(tango).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The request uses code 123, which onRequestPermissionsResult must receive to act.
        assertEquals(123, request.requestCode);
        tango.onRequestPermissionsResult(123, request.requestedPermissions, new int[] {-1});
        tango.onRequestPermissionsResult(123, request.requestedPermissions, new int[] {0});
        // Both a denial (-1) and a grant (0) send LaunchIronSourceVideoInternal, so the count
        // reaches 2.
        assertEquals(2, heard("LaunchIronSourceVideoInternal", ""));
    }

    @Test
    public void deviceInfoFollowsLocaleAndRotationSetting()
    {
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", TangoApplication.GetDefaultLocale());
        assertEquals("fr", TangoApplication.GetDefaultLanguage());
        // The currency follows the default locale's country, FR giving EUR.
        assertEquals("EUR", TangoApplication.GetCurrencyGuess());
        Locale.setDefault(new Locale("fr"));
        try {
            // A locale with language only has no country, and the currency lookup throws
            // IllegalArgumentException.
            TangoApplication.GetCurrencyGuess();
            fail("a locale without a country has no currency");
        } catch (IllegalArgumentException expected) {
        }

        Settings.System.putInt(tango.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Rotation is read from the system's ACCELEROMETER_ROTATION setting, 1 meaning on and 0
        // off.
        assertTrue(tango.isRotationOn());
        Settings.System.putInt(tango.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertFalse(tango.isRotationOn());
    }

    /** Fills in the PSS that Robolectric leaves empty. */
    @Implements(Debug.class)
    public static class ShadowDebugPss
    {
        @Implementation
        protected static void getMemoryInfo(Debug.MemoryInfo memoryInfo)
        {
            // Only otherPss is set and the other fields stay zero, so the total PSS is 200000 KB.
            memoryInfo.otherPss = 200000;
        }
    }

    @Test
    @Config(shadows = ShadowDebugPss.class)
    public void memUsageIsTotalPssInBytes()
    {
        // Total PSS is in kilobytes and the result is in bytes: 200000 times 1024 gives 204800000.
        assertEquals(204800000, TangoApplication.GetMemUsage());
    }

    @Test
    public void goToBackgroundMovesTheGameTaskBack()
    {
        // Constructing UnityPlayer in the activity's onCreate set this static to the launched
        // activity, so moving the task can be seen on tango's shadow.
        assertEquals(tango, UnityPlayer.currentActivity);
        TangoApplication.GoToBackground();
        assertTrue(shadowOf(tango).isTaskMovedToBack());
    }
}
