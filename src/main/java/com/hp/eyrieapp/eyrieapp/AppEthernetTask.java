/*
 * Runs the Ethernet printer test off the UI thread: doInBackground opens a TCP connection to the
 * host in params[0] on port 9100, then, if params[1] names the catalog's Ethernet test, sends the
 * LAN print file over that socket; any other name only shows a not-implemented message. Each
 * failure is shown through showResult, appended to the shared log text and ends in cancel(true).
 * The socket is closed in finally whatever happened, and the accumulated log is the return value.
 */
package com.hp.eyrieapp.eyrieapp;

import com.hp.eyrieapp.AppTask;
import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The AppEthernetTask class is intented to manage the specific ethernet
 * tasks that must be executed to test the printer. This class extends the
 * generic class AppTask, which itself extends AsyncTask so this class run
 * tasks in background.
 *
 */

public class AppEthernetTask extends AppTask {
    /**
     * Catalog whose command strings are compared with params[1] to choose the test.
     */
    protected EyrieTestCatalog commands;

    /**
     * Sets the shared listener and resets the static AppTask.address to the literal text "NULL",
     * not a null reference, so each new instance changes it for every task.
     */
    public AppEthernetTask(BaseDrawerActivity acty) {
        this.commands = new EyrieTestCatalog();
        listener = acty;
        AppTask.address = "NULL";
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            socket = new Socket();
            // bind(null) picks an ephemeral local port and any local address before connecting.
            socket.bind(null);
            socket.connect((new InetSocketAddress(params[0], 9100)));
            // A null test name leaves the connection unused until finally closes it; a params
            // array shorter than two throws here and lands in the generic Exception handler.
            if (params[1] != null) {
                String str = params[1];
                // The name must equal the catalog string exactly, case included.
                if (str.equals(commands.testEthernet)) {
                    sendFileOnNetwork(EyrieTestCatalog.lanPrintFile);
                } else {
                    showResult(dialogTitle, ResourceStrings.getString2(R.string.test_not_implemented));
                }
            }
        } catch (UnknownHostException e) {
            // The unresolved host from params[0] is echoed in the message; UnknownHostException
            // must be caught before IOException, its superclass, or this handler would be
            // unreachable and the code would not compile.
            try {
                showResult(dialogTitle,ResourceStrings.getString2(R.string.test_exception_host) + "\n>> " + params[0] + " <<");
            }catch (InterruptedException e1) {
                log += "EXCEPTION: " + e1.getMessage() + " ; " + e1.getClass() + " ; In method: AppEthernetTask.doInBackground() - 1.1" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppEthernetTask.doInBackground() - 1.2" + "\n";
            // cancel(true) marks the task cancelled, so AsyncTask hands the returned log to
            // onCancelled instead of onPostExecute.
            cancel(true);
        }catch(IOException e){
            try {
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception_io) + "\n>> " + e.getMessage() + " <<");
            }catch (InterruptedException e2) {
                log += "EXCEPTION: " + e2.getMessage() + " ; " + e2.getClass() + " ; In method: AppEthernetTask.doInBackground() - 2.1" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppEthernetTask.doInBackground() - 2.2" + "\n";
            cancel(true);
        }catch(Exception e){
            try {
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            } catch (InterruptedException e3) {
                log += "EXCEPTION: " + e3.getMessage() + " ; " + e3.getClass() + " ; " + e.getStackTrace()[0] + " ; In method: AppEthernetTask.doInBackground() - 3.1" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppEthernetTask.doInBackground() - 3.2" + "\n";
            cancel(true);
        } finally {
            // The socket is closed here even when connect failed after the bind.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    try {
                        showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
                    } catch (InterruptedException e4) {
                        log += "EXCEPTION: " + e4.getMessage() + " ; " + e4.getClass() + " ; In method: AppEthernetTask.doInBackground() - 4.1" + "\n";
                    }
                    log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppEthernetTask.doInBackground() - 4.2" + "\n";
                    cancel(true);
                }
            }
        }
        // Returns the shared log, to which each handler above added one line per exception it
        // caught.
        return log;
    }
}
