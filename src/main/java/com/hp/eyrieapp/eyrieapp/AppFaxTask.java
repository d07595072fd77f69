/*
 * Runs the fax tests in the background, chosen by the test name in params[1]. doInBackground
 * connects to port 9100 only when params[0] is a dotted IPv4 address, then either sends a fax test
 * command over that socket (runFaxTest) or shows the control-panel test as two dialogs
 * (runControlPanelFaxTest), reporting progress as percentage strings. Both tests catch their own
 * failures, showing them, adding them to log and calling cancel(true) without rethrowing, so
 * doInBackground's finally still closes the socket and log is still returned.
 */
package com.hp.eyrieapp.eyrieapp;

import com.hp.eyrieapp.AppTask;
import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.DetailedException;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The AppFaxTask class is intented to manage the specific fax tasks that
 * must be executed to test the printer. This class extends the generic
 * class AppTask, which itself extends AsyncTask so this class run tasks
 * in background.
 *
 */

public class AppFaxTask extends AppTask {
    /**
     * Catalog whose faxTest and faxTestControlPanel strings are matched against params[1].
     */
    EyrieTestCatalog commands;

    public AppFaxTask(BaseDrawerActivity acty) {
        this.commands = new EyrieTestCatalog();
        listener = acty;
    }

    /**
     * Needs no socket: it shows the instructions, reports 50, then shows the success dialog and
     * reports 100 without checking anything on the printer.
     */
    private void runControlPanelFaxTest() {
        try {
            showResult(dialogTitle, ResourceStrings.getString2(R.string.fax_test_instructions));
            publishProgress("50");
            showResult(dialogTitle, ResourceStrings.getString2(R.string.fax_test_success));
            publishProgress("100");
        } catch (Exception e) {
            try {
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            } catch (InterruptedException e3) {
                log += "EXCEPTION: " + e3.getMessage() + " ; " + e3.getClass() + " ; In method: AppFaxTask.runControlPanelFaxTest()" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppFaxTask.runControlPanelFaxTest()" + "\n";
            cancel(true);
        }
    }

    /**
     * Progress 50, 75 and 100 are reached only if send returned without throwing; any exception
     * skips the rest and goes to one of the handlers below.
     */
    private void runFaxTest() {
        try {
            // Requires the socket connected in doInBackground, which is opened only when params[0]
            // passed the IPv4 check.
            commandClient.send(this, socket, "\u001b%Pjm_fax.fax_test;udw.quit;");
            publishProgress("50");
            showResult(dialogTitle, ResourceStrings.getString2(R.string.fax_test_sent));
            publishProgress("75");
            showResult(dialogTitle, ResourceStrings.getString2(R.string.fax_test_success));
            publishProgress("100");
            // The output stream and socket are closed on this success path, and the socket again
            // by doInBackground.
            outputStream.close();
            socket.close();
            return;
        } catch (DetailedException e) {
            try {
                // A DetailedException supplies its own code and detail, shown instead of the
                // generic exception text.
                showResult(dialogTitle, e.getCode() + "\n>> " + e.getDetail() + " <<");
            } catch (InterruptedException e2) {
                log += "EXCEPTION: " + e2.getMessage() + " ; " + e2.getClass() + " ; In method: AppFaxTask.runFaxTest()" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + DetailedException.class + " ; In method: AppFaxTask.runFaxTest()" + "\n";
            cancel(true);
        } catch (Exception e) {
            try {
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            } catch (InterruptedException e3) {
                log += "EXCEPTION: " + e3.getMessage() + " ; " + e3.getClass() + " ; In method: AppFaxTask.runFaxTest()" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppFaxTask.runFaxTest()" + "\n";
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            if (params[0] != null && params[0].matches("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)")) {
                socket = new Socket();
                // bind(null) picks an ephemeral local port and any local address.
                socket.bind(null);
                socket.connect((new InetSocketAddress(params[0], 9100)));
            }
            if (params[1] != null) {
                String str = params[1];
                if (str.equals(commands.faxTest)) {
                    runFaxTest();
                } else if (str.equals(commands.faxTestControlPanel)) {
                    runControlPanelFaxTest();
                } else {
                    showResult(dialogTitle, ResourceStrings.getString2(R.string.test_not_implemented));
                }
            }
        } catch(Exception e){
            try {
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            } catch (InterruptedException e2) {
                log += "EXCEPTION: " + e2.getMessage() + " ; " + e2.getClass() + " ; In method: AppFaxTask.doInBackground() - 1.1" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppFaxTask.doInBackground() - 1.2" + "\n";
            cancel(true);
        } finally {
            // Whatever the test did, the socket opened above is closed.
            try {
                // The null check covers runs where no socket was ever assigned; closing a socket
                // that runFaxTest already closed has no effect.
                if (socket != null) socket.close();
            } catch (Exception e) {
                log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppFaxTask.doInBackground() - 2" + "\n";
            }
        }

        // Returns the shared log holding one line per exception caught in this task.
        return log;
    }
}
