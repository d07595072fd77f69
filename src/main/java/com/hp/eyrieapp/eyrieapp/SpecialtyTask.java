/*
 * Opens a raw socket to port 9100 on the host in params[0] and sends the print file whose catalog
 * label equals params[1], through the inherited sendFileOnNetwork. Any other label gets the
 * not-implemented dialog. A failure is shown with its exception message, appended to the inherited
 * log and followed by cancel(true). The socket is closed on every path, and the accumulated log is
 * the task's result.
 */
package com.hp.eyrieapp.eyrieapp;

import com.hp.eyrieapp.AppTask;
import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs the specialty print tests over port 9100: the 4x6 and skew print files from external
 * storage. params[0] is the printer host and params[1] the test label.
 */
public class SpecialtyTask extends AppTask {
    protected EyrieTestCatalog commands;

    public SpecialtyTask(BaseDrawerActivity acty) {
        this.commands = new EyrieTestCatalog();
        listener = acty;
        // address is static on AppTask, so this assignment changes it for every task, not only
        // this one.
        AppTask.address = "NULL";
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            socket = new Socket();
            // bind(null) takes an ephemeral local port on any local address before connecting.
            socket.bind(null);
            // No timeout is passed, so the connect waits as long as the platform allows.
            socket.connect(new InetSocketAddress(params[0], 9100));
            // A null label connects and closes without sending anything.
            if (params[1] != null) {
                String str = params[1];
                // The labels are compared with equals, so they must match the catalog text
                // exactly, case included.
                if (str.equals(commands.test4x6)) {
                    sendFileOnNetwork(EyrieTestCatalog.print4x6File);
                } else if (str.equals(commands.skewTest)) {
                    sendFileOnNetwork(EyrieTestCatalog.skewPrintFile);
                } else {
                    showResult(dialogTitle, ResourceStrings.getString2(R.string.test_not_implemented));
                }
            }
        } catch (Exception e) {
            // showResult can itself be interrupted; that failure is logged first as 1.1, and the
            // original exception follows as 1.2.
            try {
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception_io) + "\n>> " + e.getMessage() + " <<");
            } catch (InterruptedException e1) {
                log += "EXCEPTION: " + e1.getMessage() + " ; " + e1.getClass() + " ; In method: SpecialtyTask.doInBackground() - 1.1" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: SpecialtyTask.doInBackground() - 1.2" + "\n";
            cancel(true);
        } finally {
            try {
                // Closing in finally releases the port whether the file was sent, the label was
                // unknown or the connect failed.
                if (socket != null) socket.close();
            } catch (Exception e) {
                log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: SpecialtyTask.doInBackground() - 2" + "\n";
            }
        }
        return log;
    }
}
