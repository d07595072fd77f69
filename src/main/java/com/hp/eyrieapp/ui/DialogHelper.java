/*
 * Builds and shows the app's alert dialogs and connects each answer back to a waiting thread.
 * Every listener runs the same two steps: store any result in AppTask.selection, then notify on
 * the caller's lock. The list dialog stores the chosen item's text. The input dialog stores the
 * typed text, or the string "NULL" on cancel. The two message dialogs never touch
 * AppTask.selection and only notify.
 */
package com.hp.eyrieapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputFilter;
import android.widget.EditText;

import com.hp.eyrieapp.AppTask;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.util.ArrayList;

/**
 * Each method shows a dialog and returns at once. When the user answers, a thread waiting on lock
 * is woken, and any result is left in AppTask.selection.
 */
public class DialogHelper {

    /**
     * The dialog cannot be cancelled, so it ends only when the user picks an item.
     */
    public static void showListDialog(Activity activity, String title, ArrayList<String> list, final String lock) {
        CharSequence[] items = list.toArray(new CharSequence[list.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The item's text is read back from the list adapter at the clicked index, so
                // picking index 1 of ["A", "B"] stores "B".
                synchronized (AppTask.selection) {
                    AlertDialog alert = (AlertDialog) dialog;
                    AppTask.selection = alert.getListView()
                            .getAdapter().getItem(item).toString();
                }

                // notify wakes one thread that is already waiting on lock. If no thread is waiting
                // yet, the signal is lost.
                synchronized (lock) {
                    lock.notify();
                }
            }
        });
        builder.show();
    }

    /**
     * The EditText starts with content. A maxLength of -1 means no length limit.
     */
    public static void showInputDialog(Activity activity, String title, String content, final String lock, int maxLength) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(title);

        final EditText editText = new EditText(activity);
        // Any value other than -1 becomes a LengthFilter, so with 8 the typed text is cut to 8
        // characters.
        if (maxLength != -1) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        editText.setText(content);
        alertDialog.setView(editText);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ResourceStrings.getString2(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (AppTask.selection) {
                            AppTask.selection = editText.getText().toString();
                        }

                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ResourceStrings.getString2(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (AppTask.selection) {
                            // Cancel stores the literal text "NULL" rather than null, so callers
                            // must compare strings to detect it.
                            AppTask.selection = "NULL";
                        }

                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });

        // Touches outside the dialog were turned off above. A cancel by other means, such as the
        // back key, still gives the same "NULL" result as the Cancel button.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                synchronized (AppTask.selection) {
                    AppTask.selection = "NULL";
                }

                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shows plain text with a single OK button and leaves AppTask.selection unchanged.
     */
    public static void showMessage(Activity activity, String title, String message, final String lock) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ResourceStrings.getString2(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Works like showMessage, except the message is parsed by Html.fromHtml, so its tags render as
     * styled text.
     */
    public static void showHtmlMessage(Activity activity, String title, String message, final String lock) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(Html.fromHtml(message));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ResourceStrings.getString2(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        alertDialog.show();
    }

}
