/*
 * Runs the main screen under Robolectric and drives the premium upgrade through its menu entry and
 * confirmation dialog. It then checks the result in five places: the info or thanks dialog, the
 * premium flag, the ad view, whether the upgrade entry is visible, and the item limit. With no
 * shadow registered, billing answers unpaid. The paying tests register PayingStoreShadow and fill
 * its inventory before any screen starts, so setup, query and purchase all get OK and that
 * inventory. Helpers click through real menus and dialogs and idle the main looper after each
 * click, so the work each click posts is done before the asserts.
 */
package com.fentavo.acplus.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentavo.acplus.AboutPreferences;
import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.LaunchActivity;
import com.fentavo.acplus.OptionsMenu;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmSettings;
import com.fentavo.acplus.alarm.AlarmSettingsActivity;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The premium upgrade from the main screen's menu. The billing stand-in answers unpaid; the
 * tests that pay register PayingStoreShadow and put a purchase in its store.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * The premium flag, the strings and the content resolver are all read through this application
     * context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // AsyncTask work runs inline on the posting thread, so the results are in place once the
        // main looper has idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The store and the features it unlocked stay for the process: the next test starts unpaid. */
    @After
    public void tearDown() {
        // The inventory is cleared first, so where PayingStoreShadow is active, the setup below
        // gets the billing-unavailable result instead of the purchase.
        PayingStoreShadow.sStoreInventory = null;
        new VersionUtils(context).startSetupWithQuery(null);
    }

    @Test
    public void unpaidUpgradeEndsInItsErrorAndTheFreeLimitsAndAdsStay() throws Exception {
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        upgrade(main);
        // Formatting with an empty argument leaves the fixed text of the error, which must begin
        // the shown message; the actual text is the failure message.
        assertTrue(infoText(main), infoText(main).startsWith(context.getString(R.string.info_purchase_error, "")));
        assertFalse(AboutPreferences.isPremiumVersion(context));
        assertTrue(adShown(main));
        assertTrue(OptionsMenu.of(main).findItem(R.id.action_premium_upgrade).isVisible());

        // The eleventh item is refused with the free limit's note.
        addItems(9);
        // The nine alarms above are written straight to the provider; this one goes through the
        // menu like a user's.
        addItem(main);
        // No activity was started: the settings screen was not opened for the refused item.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(infoText(main), infoText(main).startsWith(context.getString(R.string.info_max_alarm_item)));
    }

    @Test
    @Config(shadows = PayingStoreShadow.class)
    public void purchaseThanksAndRemovesAdsAndLimits() throws Exception {
        // The inventory must be set before the screen is built, because the shadow reads it on
        // every billing call.
        storeHoldsPremium();
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        // Ads show before the upgrade, so their absence later comes from the purchase.
        assertTrue(adShown(main));
        upgrade(main);
        String thanks = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(thanks, thanks.startsWith(context.getString(R.string.info_thanks_purchase)));
        assertTrue(AboutPreferences.isPremiumVersion(context));
        assertFalse(adShown(main));
        assertFalse(OptionsMenu.of(main).findItem(R.id.action_premium_upgrade).isVisible());

        addItems(9);
        addItem(main);
        // The same add that is refused while unpaid now opens AlarmSettingsActivity.
        assertEquals(AlarmSettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A later start asks the store, which holds the purchase, so no ads show. */
    @Test
    @Config(shadows = PayingStoreShadow.class)
    public void laterStartFindsThePurchase() {
        storeHoldsPremium();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_EXTERNAL_STORAGE);
        AboutPreferences.setFirstLaunchFlag(context);
        AboutPreferences.setVersionCode(context, 1024);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Runs what the launch posted, so the activity it started is recorded.
        idle();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertTrue(AboutPreferences.isPremiumVersion(context));
        // The main screen is built from the intent LaunchActivity started, as it would be opened
        // after launch.
        assertFalse(adShown(Robolectric.buildActivity(AllInOneActivity.class, next).setup().get()));
    }

    /**
     * The shadow passes this whole inventory to queries and looks the purchase up by SKU during
     * the purchase flow.
     */
    private static void storeHoldsPremium() {
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase("premium"));
        PayingStoreShadow.sStoreInventory = inventory;
    }

    /** The menu's upgrade entry, then OK in its dialog. */
    private static void upgrade(Activity main) {
        // clickMenuItem returns false when the item is not found, so the test fails here if the
        // upgrade entry is missing.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_premium_upgrade));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** "+" in the alarm list, then its "alarm" entry. */
    private static void addItem(Activity main) {
        Menu menu = OptionsMenu.of(main);
        // Opening the add item first, then picking the alarm entry from its submenu, follows the
        // path a user takes.
        menu.performIdentifierAction(R.id.add_alarm, 0);
        menu.findItem(R.id.add_alarm).getSubMenu().performIdentifierAction(R.id.add_alarm_item, 0);
        idle();
    }

    private void addItems(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each alarm starts from the default alarm and that alarm's settings. It is saved
            // without any screen and is given type 11.
            Alarm alarm = Alarm.getDefaultAlarm(context.getContentResolver(), 0);
            AlarmSettings settings = AlarmSettings.getAlarmSettings(context.getContentResolver(), alarm.id);
            alarm.type = 11;
            Alarm.addAlarm(context, alarm, settings, null, null);
        }
    }

    private static boolean adShown(Activity main) {
        ViewGroup ad = (ViewGroup) main.findViewById(R.id.layout_ad);
        // The ad counts as shown only when the layout is visible and holds exactly one child, and
        // that child is an AdView.
        return ad.getVisibility() == View.VISIBLE && ad.getChildCount() == 1 && ad.getChildAt(0) instanceof AdView;
    }

    private static String infoText(Activity main) {
        // Fails with a NullPointerException if no InfoDialogFragment is showing.
        DialogFragment info = (DialogFragment) main.getFragmentManager().findFragmentByTag("InfoDialogFragment");
        return ((TextView) info.getDialog().findViewById(R.id.info_text)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
