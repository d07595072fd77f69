/*
 * Reads or reflashes printer firmware in the background over a TCP connection to port 9100 of the
 * host in params[0]. The test name in params[1] selects getFirmwareVersion, which sends a query
 * command and shows the printer's reply in a dialog, or reflashFirmware with one of two bundled
 * file paths, which sends that file over the socket and then tells the user. getFirmwareVersion
 * handles its own errors, while reflashFirmware catches nothing, so whatever it throws reaches
 * doInBackground's handlers. Each handler shows a dialog, logs a line and calls cancel(true);
 * finally closes the socket and log is returned.
 */
package com.hp.eyrieapp.eyrieapp;

import com.hp.eyrieapp.AppTask;
import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.DetailedException;
import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 *  The AppFirmwareTask class is intented to manage the specific firmware
 *  tasks that must be executed to test the printer. This class extends the
 *  generic class AppTask, which itself extends AsyncTask so this class run
 *  tasks in background.
 *
 */

public class AppFirmwareTask extends AppTask {
    /**
     * Catalog whose readFwVersion, baseFw and midHighFw strings select the action.
     */
    EyrieTestCatalog commands;

    /**
     * listener must be assigned before the last line reads it through AppTask.listener to fetch
     * the activity's assets, since both name the same static field; a reversed order would read a
     * stale or null listener.
     */
    public AppFirmwareTask(BaseDrawerActivity acty) {
        this.commands = new EyrieTestCatalog();
        listener = acty;
        AppTask.address = "NULL";
        assets = AppTask.listener.getAssets();
    }

    private void getFirmwareVersion() {
        try {
            // The string returned by sendCommand is shown as is, under the firmware-version title
            // rather than dialogTitle.
            String response = commandClient.sendCommand(this, socket, "\u001b%Pudw.get_fw_rev;udw.quit;", 0);
            publishProgress("50");
            showResult(ResourceStrings.getString2(R.string.firmware_version),response);
            publishProgress("100");

            // The streams and socket are closed here only on success; on failure the finally in
            // doInBackground still closes the socket.
            inputStream.close();
            outputStream.close();
            socket.close();

        } catch (DetailedException e) {
            try {
                // A DetailedException supplies its own code and detail, shown instead of the
                // generic exception text.
                showResult(dialogTitle, e.getCode() + "\n>> " + e.getDetail() + " <<");
            } catch (InterruptedException e3) {
                log += "EXCEPTION: " + e3.getMessage() + " ; " + e3.getClass() + " ; In method: AppFirmwareTask.getFirmwareVersion()" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + DetailedException.class + " ; In method: AppFirmwareTask.getFirmwareVersion()" + "\n";
            cancel(true);
        }catch(Exception e){
            try {
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - "+ e.getClass() + " <<");
            } catch (InterruptedException e2) {
                log += "EXCEPTION: " + e2.getMessage() + " ; " + e2.getClass() + " ; In method: AppFirmwareTask.getFirmwareVersion()" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppFirmwareTask.getFirmwareVersion()" + "\n";
            cancel(true);
        }

    }

    /**
     * The reflash dialog appears only after the send returns. An InterruptedException from the
     * dialog propagates to the generic Exception handler in doInBackground.
     */
    private void reflashFirmware(String location) throws InterruptedException {
            sendInternalFileOnNetwork(location, false, true);
            showResult(dialogTitle, ResourceStrings.getString2(R.string.firmware_reflash));
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            socket = new Socket();
            socket.bind(null);
            // connect resolves params[0]; an unknown host raises UnknownHostException, which must
            // be caught before its superclass IOException below or that handler could not compile.
            socket.connect((new InetSocketAddress(params[0], 9100)));

            if (params[1] != null) {
                String str = params[1];
                // Names must match exactly; baseFw sends the base_-prefixed file and midHighFw the
                // other, both from the FirmwareFiles folder.
                if (str.equals(commands.readFwVersion)) {
                    getFirmwareVersion();
                } else if (str.equals(commands.baseFw)) {
                    reflashFirmware("FirmwareFiles/base_FDP1CN1416AR.gif");
                } else if (str.equals(commands.midHighFw)) {
                    reflashFirmware("FirmwareFiles/FDP1CN1416AR.gif");
                } else {
                    showResult(dialogTitle, ResourceStrings.getString2(R.string.test_not_implemented));
                }
            }
        } catch (UnknownHostException e) {
            try {
                // The unresolved host from params[0] is echoed so the user can see what was typed.
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception_host) + "\n>> " + params[0] + " <<");
            } catch (InterruptedException e2) {
                log += "EXCEPTION: " + e2.getMessage() + " ; " + e2.getClass() + " ; In method: AppFirmwareTask.doInBackground() - 1.1" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppFirmwareTask.doInBackground() - 1.2" + "\n";
            // cancel(true) marks the task cancelled, so AsyncTask delivers the returned log to
            // onCancelled instead of onPostExecute.
            cancel(true);
        } catch (IOException e) {
            try {
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception_io) + "\n>> " +  e.getMessage() + " <<");
            } catch (InterruptedException e2) {
                log += "EXCEPTION: " + e2.getMessage() + " ; " + e2.getClass() + " ; In method: AppFirmwareTask.doInBackground() - 2.1" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppFirmwareTask.doInBackground() - 2.2" + "\n";
            cancel(true);
        } catch (Exception e) {
            try {
                // Also reached by an InterruptedException from reflashFirmware's dialog and by
                // runtime errors such as a params array shorter than two.
                showResult(dialogTitle,ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            }catch (InterruptedException e3) {
                log += "EXCEPTION: " + e3.getMessage() + " ; " + e3.getClass() + " ; In method: AppFirmwareTask.doInBackground() - 3.1" + "\n";
            }
            log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppFirmwareTask.doInBackground() - 3.2" + "\n";
            cancel(true);
        }finally {
            // The socket is closed even when connect failed after the bind. After
            // getFirmwareVersion, this is a second close that does nothing.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    try {
                        showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
                    }catch (InterruptedException e5) {
                        log += "EXCEPTION: " + e5.getMessage() + " ; " + e5.getClass() + " ; In method: AppFirmwareTask.doInBackground() - 4.1" + "\n";
                    }
                    log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppFirmwareTask.doInBackground() - 4.2" + "\n";
                    cancel(true);
                }
            }
        }
        // Returns the shared log holding one line per exception caught here or in
        // getFirmwareVersion.
        return log;

    }
}
