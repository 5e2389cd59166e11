/*
 * Walks the first start end to end. It sets up the calendar provider and a local holiday server,
 * starts LaunchActivity as the launcher does, and grants every requested permission. It then
 * clicks Setup on the first-run screen and builds the main screen it starts. At each screen, show
 * lays the window out at 480 by 800 pixels, draws it with native graphics into a PNG, and returns
 * the visible texts that the assertions search.
 */
package com.fentavo.acplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentavo.acplus.specifiyday.GoogleApiUtil;
import com.fentavo.acplus.stubs.CalendarProviderStub;
import com.fentavo.acplus.stubs.HolidayServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: LaunchActivity as the launcher starts it, the permission prompt answered as a user
 * would, the first-run screen followed to the main screen. Prints each screen's texts and saves a
 * PNG of it under target/screens/. Run alone with: mvn -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startReachesTheMainScreen() throws Exception {
        // Paused AsyncTasks run at once on the submitting thread, so work the screens start in
        // them has finished by the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The stand-ins: the calendar provider, and the holiday API on 127.0.0.1 with made-up keys.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        HolidayServerStub holidays = new HolidayServerStub();
        // The holiday server's base URL goes into this system property, so the app's holiday
        // requests reach the local server.
        System.setProperty(GoogleApiUtil.BASE_URL_PROPERTY, holidays.getBaseUrl());
        // Both calendar API keys are supplied as system properties before LaunchActivity is built.
        System.setProperty("acplus.calendar.api.key", "c3WfihRoqH8sn6F0");
        System.setProperty("acplus.calendar.api.refreshKey", "c3RhbmQtaW4tcmVmcmVzaC1rZXk=");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launchActivity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();

        // The permission prompt: the user allows everything that is asked.
        ShadowActivity.PermissionsRequest request = shadowOf(launchActivity).getLastRequestedPermission();
        assertNotNull(request);
        // Granting on the application makes later permission checks pass. The result callback
        // below only reports the answer to the activity.
        shadowOf(launchActivity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        launchActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();

        // The first-run screen: the welcome text, the public holidays of the locale's country, and its Setup button.
        String welcome = show(launchActivity, "1-welcome");
        assertTrue(welcome, welcome.contains(launchActivity.getString(R.string.msg_welcome_1)));
        // The holiday message names the country, and United States follows from Robolectric's
        // default locale.
        assertTrue(welcome, welcome.contains(launchActivity.getString(R.string.msg_init_holiday_api, "United States")));
        launchActivity.findViewById(R.id.setButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Setup starts AllInOneActivity. It is built from that exact intent, so any extras carry
        // over.
        Intent next = shadowOf(launchActivity).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(AllInOneActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String texts = show(main, "2-main");
        // isShown is true only if the tab host and all of its ancestors are visible.
        assertTrue(texts, main.findViewById(android.R.id.tabhost).isShown());
        // Shuts the local holiday server down at the end of the test.
        holidays.stop();
    }

    /** Prints the shown texts of the activity's window and saves it as a PNG. */
    private static String show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly the bitmap's 480 by 800 size, so the
        // drawing fills the PNG.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists. The result is not needed,
        // because opening the file fails if the directory is still missing.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")\n" + texts);
        return texts.toString();
    }

    /**
     * Skips every view that is not VISIBLE together with its whole subtree, and skips empty
     * TextViews. Unlike SettingsTest.texts, only text a user would see is returned.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
