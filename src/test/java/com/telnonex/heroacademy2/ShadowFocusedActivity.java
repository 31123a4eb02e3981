package com.telnonex.heroacademy2;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Gives getCurrentFocus() Android's behaviour, the window's focused view, where Robolectric's
 * ShadowActivity knows only a view set through its setCurrentFocus.
 */
@Implements(Activity.class)
public class ShadowFocusedActivity extends ShadowActivity
{
    @RealObject
    private Activity realActivity;

    @Implementation
    protected View getCurrentFocus()
    {
        View focus = super.getCurrentFocus();
        return focus != null ? focus : realActivity.getWindow().getCurrentFocus();
    }
}
