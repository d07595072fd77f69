package com.hp.eyrieapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user in front of the phone: runs the main looper and answers each dialog the app shows,
 * picking list items and typing into edit boxes from the replies given, pressing OK otherwise.
 */
public class Phone {

    /** Every dialog answered, as "title: message" (list dialogs: "title: [items]"). */
    public final List<String> dialogs = new ArrayList<>();
    /** What to pick or type, in order, when a list or an edit box asks. */
    public final Deque<String> replies = new ArrayDeque<>();
    /** The activity whose window a dialog takes the focus from while it shows. */
    public ActivityController<?> focus;
    private final Set<Dialog> answered = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a file on the phone's external storage, as the app's user does. */
    public static byte[] putFile(String path, String content) throws Exception {
        java.io.File file = new java.io.File(path);
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return content.getBytes();
    }

    /**
     * Picks a test in the spinner. Robolectric's spinner tells its listener at once, where a
     * phone tells it at the next layout, so the layout is kept from telling it again.
     */
    public static void pick(android.widget.Spinner tests, int test) {
        tests.setSelection(test);
        org.robolectric.util.ReflectionHelpers.setField(android.widget.AdapterView.class, tests, "mOldSelectedPosition", test);
        org.robolectric.util.ReflectionHelpers.setField(android.widget.AdapterView.class, tests, "mOldSelectedRowId", (long) test);
    }

    public Phone reply(String... texts) {
        Collections.addAll(replies, texts);
        return this;
    }

    /** Answers dialogs until done holds; fails after the given seconds. */
    public void until(Callable<Boolean> done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (done.call()) return;
            for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                if (dialog.isShowing() && answered.add(dialog) && dialog instanceof AlertDialog) {
                    if (focus != null) focus.windowFocusChanged(false);
                    answer((AlertDialog) dialog);
                    idle();
                    if (focus != null) focus.windowFocusChanged(true);
                }
            }
            if (System.currentTimeMillis() > end) fail("timed out; dialogs so far: " + dialogs);
            Thread.sleep(20);
        }
    }

    /** Answers what the tests still ask until no task runs, so that none is left waiting. */
    public void finish() throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                        && shadowOf(Looper.getMainLooper()).isIdle();
            }
        }, 60);
    }

    /** Waits until a new dialog whose title or message contains text has been answered. */
    public void untilDialog(final String text, int seconds) throws Exception {
        final int from = dialogs.size();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String dialog : dialogs.subList(from, dialogs.size())) if (dialog.contains(text)) return true;
                return false;
            }
        }, seconds);
    }

    public boolean shown(String text) {
        for (String dialog : dialogs) if (dialog.contains(text)) return true;
        return false;
    }

    private void answer(AlertDialog dialog) {
        ShadowAlertDialog shadow = shadowOf(dialog);
        if (dialog.getListView() != null) {
            CharSequence[] items = shadow.getItems();
            dialogs.add(shadow.getTitle() + ": " + java.util.Arrays.toString(items));
            String pick = replies.poll();
            for (int i = 0; i < items.length; i++) {
                if (items[i].toString().equals(pick)) {
                    shadow.clickOnItem(i);
                    return;
                }
            }
            fail("no item " + pick + " in " + java.util.Arrays.toString(items));
        }
        dialogs.add(shadow.getTitle() + ": " + shadow.getMessage());
        if (shadow.getView() instanceof EditText) {
            ((EditText) shadow.getView()).setText(replies.poll());
            dialogs.set(dialogs.size() - 1, dialogs.get(dialogs.size() - 1) + " " + ((EditText) shadow.getView()).getText());
        }
        int button = dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE
                ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL;
        dialog.getButton(button).performClick();
    }
}
