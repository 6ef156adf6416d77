/*
 * Runs the background job service on an intent that names a class and a method, with a message
 * payload. The test then checks that the named notification click handler opened an alert with
 * that message. It first launches the app and registers its screen as the top running task. It
 * then calls onHandleWork directly and reads the next activity the application started.
 */
package com.calvodex.adssp.passwordselfservice.common.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.common.components.custom.AlertBox;
import com.calvodex.adssp.passwordselfservice.notification.NotificationCenterReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobServiceTest {
    @Test
    public void runsTheMethodNamedByTheClassAndMethodExtras() throws Exception {
        // The app in front: a tapped notification's message then shows as an alert.
        AppHost host = new AppHost().launch();
        Application app = RuntimeEnvironment.getApplication();
        // Registers a single running task whose top activity is the launched screen, so the
        // activity manager reports the app as in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = host.top().getComponentName();
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        // Class and Method name what the service runs; MSG, TITLE and NOTIFICATION_ID are the
        // payload for the click handler.
        Intent work = new Intent().putExtra("Class", NotificationCenterReceiver.class.getName()).putExtra("Method", "handleClickEvent")
                .putExtra("MSG", "Your password expires today.").putExtra("TITLE", "Password expiry").putExtra("NOTIFICATION_ID", 4);
        // setupService creates the service, and onHandleWork is called directly on the test
        // thread, so its effects can be checked right after.
        Robolectric.setupService(BackgroundJobService.class).onHandleWork(work);
        // The next started activity is the alert, carrying the original message extra.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertBox.class.getName(), alert.getComponent().getClassName());
        assertEquals("Your password expires today.", alert.getStringExtra("MSG"));
    }
}
