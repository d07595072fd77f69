/*
 * Drives AppMainActivity under Robolectric with the printers that PrintersAttached sets up. Each
 * test gets a freshly set-up activity from startApp. It then clicks the category list, picks a
 * spinner entry or clicks menu items, and checks what resulted: the Intent the activity starts,
 * the dialogs the shared phone answered, and toasts. The start helper is the common path: click a
 * category, run the looper, pick a test, then let phone answer dialogs until an activity start is
 * queued. After every test PrintersAttached keeps answering until no task runs and fails if any
 * dialog reported a failed test.
 */
package com.hp.eyrieapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hp.eyrieapp.eyrieapp.AppMainActivity;
import com.hp.eyrieapp.eyrieapp.AppTestActivity;
import com.hp.quorra.eyrieapp.unsecure.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The second launcher entry: categories, tests and Start, and its options menu. */
public class MainActivityJobsTest extends PrintersAttached {

    /**
     * Kept so a test can recreate the activity as on a rotation; activity must then be read again
     * from it.
     */
    private ActivityController<AppMainActivity> controller;
    private AppMainActivity activity;

    @Before
    public void startApp() throws Exception {
        // setup() takes the activity through create, start, resume and visible before each test.
        controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Returns the Intent queued for the given list position and spinner position; phone.until
     * fails the test if none is queued within ten seconds.
     */
    private Intent start(int category, int test) throws Exception {
        // The looper is idled after the click so the work it posts has run before the spinner is
        // picked.
        shadowOf((ListView) activity.findViewById(R.id.listview_categories)).performItemClick(category);
        Phone.idle();
        Phone.pick((Spinner) activity.findViewById(R.id.spinnerTests), test);
        // peek leaves the Intent queued so the following get can return it; meanwhile phone
        // answers any confirmation dialog that Start shows.
        phone.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 10);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startConfirmsUsbAndEthernetThenAppTestActivityRunsTheTest() throws Exception {
        // List position 0 with test 1 must show the USB cable confirmation and target
        // AppTestActivity.
        Intent usbTest = start(0, 1);
        assertTrue(phone.dialogs.toString(), phone.shown("USB connection: Connect the printer to the phone with the USB cable."));
        assertEquals(AppTestActivity.class.getName(), usbTest.getComponent().getClassName());
        // The returned Intent is run in a new AppTestActivity, and untilDialog waits for the page
        // count result from the USB printer.
        Robolectric.buildActivity(AppTestActivity.class, usbTest).setup();
        phone.untilDialog("Display page count: 1234", 20);
        activity.getSupportFragmentManager().popBackStackImmediate();
        Intent ethernetTest = start(1, 0);
        assertTrue(phone.dialogs.toString(), phone.shown("Ethernet connection: Connect the printer to the network with the Ethernet cable."));
        assertEquals("Ethernet print test", ethernetTest.getStringExtra("test"));
        assertEquals("Ethernet", ethernetTest.getStringExtra("category"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Dialog count before the Wi-Fi start; an equal count afterwards shows that position 2
        // asks for no confirmation.
        int confirmations = phone.dialogs.size();
        Intent wifiTest = start(2, 0);
        assertEquals(confirmations, phone.dialogs.size());
        assertEquals("Wi-Fi print test", wifiTest.getStringExtra("test"));
    }

    @Test
    public void startAfterARotationKeepsTheChosenCategory() {
        // Position 2 is the Wi-Fi category, as the extra asserted below confirms.
        shadowOf((ListView) activity.findViewById(R.id.listview_categories)).performItemClick(2);
        Phone.idle();
        // recreate() destroys and rebuilds the activity as a configuration change does, so the old
        // reference is stale and activity is reassigned.
        activity = controller.recreate().get();
        // Start is clicked without choosing again, so the chosen category must have survived the
        // recreate.
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Wi-Fi", shadowOf(activity).getNextStartedActivity().getStringExtra("category"));
    }

    @Test
    public void debugModeShowsOrHidesTheLogLines() throws Exception {
        // Debug off is announced by toast, and an AppTestActivity built afterwards then leaves its
        // log view empty on appendLog.
        shadowOf(activity).clickMenuItem(R.id.debug_disable);
        assertEquals("Debug mode disabled", ShadowToast.getTextOfLatestToast());
        Intent intent = new Intent(activity, AppTestActivity.class).putExtra("test", "Read LTVG").putExtra("category", "Queries");
        AppTestActivity hidden = Robolectric.buildActivity(AppTestActivity.class, intent).setup().get();
        hidden.appendLog("a line");
        assertEquals("", ((TextView) hidden.findViewById(R.id.appTestslog)).getText().toString());
        // Debug is switched on after the test activity already exists, and that same instance then
        // shows the line, so the setting is read when a line is appended.
        shadowOf(activity).clickMenuItem(R.id.debug_enable);
        assertEquals("Debug mode enabled", ShadowToast.getTextOfLatestToast());
        hidden.appendLog("a line");
        assertTrue(((TextView) hidden.findViewById(R.id.appTestslog)).getText().toString().contains("a line"));
        hidden.finish();
    }

    @Test
    public void languageMenuRestartsTheActivityInThatLanguage() {
        // A language choice finishes the activity and queues an Intent that restarts it; building
        // from that Intent gives the Spanish strings.
        shadowOf(activity).clickMenuItem(R.id.spanish);
        assertTrue(activity.isFinishing());
        AppMainActivity spanish = Robolectric.buildActivity(AppMainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Cancelar", spanish.getString(R.string.cancel));
        // ResourceStrings.getString2 returns Spanish too, so the change reaches that helper as
        // well as the activity's resources.
        assertEquals("Consultas", com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.queries));
        shadowOf(spanish).clickMenuItem(R.id.english);
        AppMainActivity english = Robolectric.buildActivity(AppMainActivity.class, shadowOf(spanish).getNextStartedActivity()).setup().get();
        assertEquals("Cancel", english.getString(R.string.cancel));
    }

    @Test
    public void qrScannerOpensTheScannerAppOrSaysItIsMissing() {
        // With no launcher activity for the scanner package installed, the item only shows a toast
        // and starts nothing.
        shadowOf(activity).clickMenuItem(R.id.action_qrcode);
        assertEquals("QR scanner app not found", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Registers a launcher activity for the scanner package with the shadow package manager,
        // so the second click finds it and starts an Intent for that package.
        ActivityInfo scanner = new ActivityInfo();
        scanner.packageName = "me.scan.android.client";
        scanner.name = "me.scan.android.client.Scan";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner.getComponentName());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner.getComponentName(),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        shadowOf(activity).clickMenuItem(R.id.action_qrcode);
        assertEquals("me.scan.android.client", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
