/*
 * Checks under Robolectric that the app's resources and manifest resolve through the generated R
 * classes: the app name string, the launcher activity's theme, and that theme's no-title attribute
 * once it is applied.
 */
package com.calvodex.adssp.passwordselfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void manifestAndThemeResolveThroughR() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Password Self-Service", app.getString(R.string.app_name));
        // GET_META_DATA returns the full activity entry from the manifest; the lookup throws
        // NameNotFoundException if the splash activity is not declared.
        ActivityInfo launcher = app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, "com.calvodex.adssp.passwordselfservice.SplashScreenActivity"), PackageManager.GET_META_DATA);
        assertEquals(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar, launcher.theme);
        app.setTheme(launcher.theme);
        TypedValue value = new TypedValue();
        // Passing true resolves references, so value ends up holding the final boolean, and a true
        // boolean attribute has nonzero data.
        assertTrue(app.getTheme().resolveAttribute(androidx.appcompat.R.attr.windowNoTitle, value, true));
        assertTrue(value.data != 0);
    }
}
