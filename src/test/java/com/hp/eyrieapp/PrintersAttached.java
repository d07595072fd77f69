/*
 * Base for Robolectric tests that need printers. Before each test it mounts external storage,
 * attaches the USB printer, starts the network printer and joins Wi-Fi to it. After each test
 * phone answers dialogs until no task runs, and the test fails if any dialog said "The test
 * failed."
 */
package com.hp.eyrieapp;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.NetworkPrinter;
import standin.UsbPrinter;

/** A phone with external storage, the stand-in USB printer plugged in, and Wi-Fi to the network printer. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrintersAttached {

    protected UsbPrinter usb;
    protected NetworkPrinter network;
    protected final Phone phone = new Phone();

    @Before
    public void attachPrinters() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        usb = UsbPrinter.attach();
        network = NetworkPrinter.start();
        NetworkPrinter.wifiTo();
    }

    @After
    public void answerUntilNoTaskRuns() throws Exception {
        phone.finish();
        org.junit.Assert.assertFalse(phone.dialogs.toString(), phone.shown("The test failed."));
    }
}
