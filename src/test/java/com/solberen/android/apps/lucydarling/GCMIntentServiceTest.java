/*
 * Robolectric test that sends a push-message broadcast to the app, runs the service the receiver
 * starts, and expects one notification titled with the push's title. It then starts that
 * notification's tap intent through AppHost and waits for the main screen to show the Messages
 * module's web view. Finally it checks the HTML loaded into that web view.
 */
package com.solberen.android.apps.lucydarling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.solberen.android.easyapp.AppHost;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.modules.fragments.EAMessagesModuleWebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    @Test
    public void aTappedPushMessageOpensItsMessageInTheMessagesModule() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // what GCM delivers for the second message of the shipped app's Messages module (4)
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg).addCategory(pkg)
                .putExtra("message", "Find us at the corner of Main and 3rd").putExtra("title", "Pop-up stall")
                .putExtra("msg_widgettype", "4").putExtra("msg_widgetid", "267442"));
        // Runs the main looper so the broadcast reaches the app's receiver; only after that has
        // the receiver started a service whose intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent delivered = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service by itself, so the test builds
        // GCMIntentService with the receiver's intent and calls onStartCommand (flags 0, start id
        // 1).
        Robolectric.buildService(GCMIntentService.class, delivered).create().startCommand(0, 1);

        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // await runs the main looper for up to 10 s until exactly one notification is posted;
        // none, or a second one, fails the test.
        assertTrue(AppHost.await(() -> notifications.getAllNotifications().size() == 1));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Pop-up stall", shadowOf(notification).getContentTitle().toString());

        // the user taps it
        Activity main = AppHost.start(shadowOf(notification.contentIntent).getSavedIntent());
        final AppCompatActivity activity = (AppCompatActivity) main;
        // The fragment may be added after the activity is shown, so this waits for the main
        // content slot to hold the Messages web-view fragment.
        assertTrue(AppHost.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content)
                instanceof EAMessagesModuleWebViewFragment));
        Fragment leaf = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        WebView page = (WebView) leaf.getView().findViewById(R.id.fragment_list_webview);
        // The expected heading differs from the push title, so a match shows the page was built
        // from the module's own message data rather than from the push extras.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Pop-up stall this weekend</h1>"));
    }
}
