package com.telnonex.heroacademy2;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its host here: opens the launcher's activity as a device
 * would and gives it window focus. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class TangoLaunch
{
    public static Intent launcherIntent()
    {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static Tango launch(Intent intent) throws Exception
    {
        Class<? extends Tango> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Tango.class);
        ActivityController<? extends Tango> controller = Robolectric.buildActivity(activity, intent).setup();
        return controller.windowFocusChanged(true).get();
    }

    @Test
    public void start() throws Exception
    {
        Tango tango = launch(launcherIntent());
        System.out.println("Tango is up; focused view: " + tango.getCurrentFocus());
    }
}
