package com.hp.eyrieapp;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.hp.eyrieapp.eyrieapp.AppMainEntryPointActivity;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Task superclass that will serve as base for all QuorraTasks
 */
public class AppTask extends AsyncTask<String,String,String> {
    
    /**
     * Resolved once when the class is initialised, so a later language switch does not change this
     * title.
     */
    public static final String dialogTitle = com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.message_dialog);
    public static String nullValue = "NULL";
    /** Reset to "NULL" by every network task that is created. */
    public static String address = "NULL";
    /** The user's last answer to a pop-up list or edit box, "NULL" when there is none. */
    public static String selection = "NULL";

    /**
     * Must be set before sendInternalFileOnNetwork runs, because the asset is opened and read
     * through it.
     */
    protected AssetManager assets;

    protected com.hp.eyrieapp.usb.PrinterChannel channel;

    protected com.hp.eyrieapp.buffer.OutputBuffer buffer = new com.hp.eyrieapp.buffer.OutputBuffer();
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected StartupHelper commandClient = new StartupHelper();

    protected String log = "";
    /**
     * Must be connected before any network send. sendFileOnNetwork always closes it;
     * sendInternalFileOnNetwork closes it only when keepAlive is false.
     */
    protected Socket socket = null;

    /**
     * Shared by every task. It must be set before any task publishes progress, is cancelled or
     * finishes, since every callback calls it without a null check.
     */
    protected static BaseDrawerActivity listener;

    /**
     * The result is prepended to the message, so a null result shows up as "null" at the start of
     * the logged text.
     */
    @Override
    protected void onCancelled(String result) {
        result += "This test has stopped unexpectedly";
        listener.logDebug(result);

        if (listener instanceof AppMainEntryPointActivity)
            ((AppMainEntryPointActivity) listener).resetAnimations();
    }

    /**
     * Publishes a two-value prompt, which onProgressUpdate turns into a warning dialog, then
     * blocks this background thread until something notifies on "monitor". String literals are
     * interned, so this lock is the same object that is passed to the dialogs as "monitor". A
     * cancelled task shows no dialog that could end the wait, so it goes on at once.
     */
    protected void showResult(String title, String message) throws InterruptedException {
        publishProgress(title, message);
        if (isCancelled()) return;

        synchronized ("monitor"){
            "monitor".wait();
        }
    }

    /**
     * Four values with "edit" in third place select the typed info dialog. The value must parse as
     * an int, or the UI thread throws.
     */
    protected void showInfoResult(String title, String message, String value) throws InterruptedException {
        publishProgress(title, message, "edit", value);
        if (isCancelled()) return;

        synchronized ("monitor"){
            "monitor".wait();
        }
    }

    /**
     * Subclasses must override this, because the base implementation always throws.
     */
    @Override
    protected String doInBackground(String... values) {
        throw new AbstractMethodError();
    }

    /**
     * Streams a local file to the channel in reads of up to 8192 bytes. Any failure is shown to the
     * user and waited on, then logged, and the task is cancelled.
     */
    protected void sendFile(String embeddedFile, boolean displayProgress, boolean lengthyResponse) {
        FileInputStream fis = null;
        try {
            File file = new File(embeddedFile);
            Long length = file.length();
            int bytes = 0;

            //Chunks of 8kb
            byte[] buffer = new byte[8192];

            fis = new FileInputStream(embeddedFile);
            int chunkSize;

            while ((chunkSize = fis.read(buffer)) != -1) {
                bytes += chunkSize;

                // For a 20000-byte file, reads of 8192, 8192 and 3616 bytes give 40, 81 and 100.
                float percentDone = ((float) bytes / length) * 100f;
                Integer displayPercentage = (int) percentDone;

                // A shorter read is copied out so that bytes left over from the previous read are
                // not written.
                if (chunkSize < 8192){
                    byte[] endBuffer = new byte[chunkSize];
                    System.arraycopy(buffer, 0, endBuffer, 0, endBuffer.length);
                    channel.send(endBuffer);
                }else{
                    channel.send(buffer);
                }

                if (displayProgress) {
                    publishProgress(String.valueOf(displayPercentage));
                }
            }

            fis.close();
            // Pauses 3 s after the last chunk, before the optional prompt and the final 100
            // update.
            Thread.sleep(3000);

            if (lengthyResponse) {
                showResult(com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.wait_reflash), com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.wait_reflash_msg));
            }

            // Sent even when displayProgress is false, so the listener always sees completion.
            publishProgress(String.valueOf(100));
        } catch (Exception e) {
            closeAfterFailure(fis);
            try {
                showResult(dialogTitle, com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            } catch (InterruptedException ex) {
                log += "EXCEPTION: " + ex.getMessage() + " ; " + ex.getClass() + " ; In method: QuorraTask.sendFile()\n";
            }

            // Logged only after the prompt is dismissed, because showResult blocks until then.
            log += "EXCEPTION: " + e.getStackTrace()[0] + " ; " + e.getMessage() + " ; " + e.getClass() + " ; In method: QuorraTask.sendFile()\n";
            cancel(true);
        }
    }

    /**
     * Reads the asset into a buffer of its full length in steps of at most 1024 bytes and writes
     * each step to the socket at once. keepAlive leaves the socket and its stream open for later
     * commands. toast controls whether progress is published.
     */
    protected void sendInternalFileOnNetwork(String fileName, boolean keepAlive, boolean toast) {
        InputStream is = null;
        try{
            int bytesRead = 0;

            log += "File to send: " + fileName + "\n";

            AssetFileDescriptor afd = assets.openFd(fileName);
            Long length = afd.getLength();
            afd.close();
            int intLength = length.intValue();
            byte[] buffer = new byte[intLength];
            log += "File size: " + length + "\n";

            is = assets.open(fileName);
            int numRead;
            int saved;
            int percentage = 0;

            outputStream = socket.getOutputStream();

            while (bytesRead < intLength) {
                if (intLength-bytesRead < 1024) numRead = is.read(buffer, bytesRead, (intLength-bytesRead));
                else numRead = is.read(buffer, bytesRead, 1024);
                if (numRead > 0) {
                    outputStream.write(Arrays.copyOfRange(buffer, bytesRead, (bytesRead+numRead)), 0, numRead);
                    saved = percentage;
                    bytesRead += numRead;
                    // Integer percent, published only when it changes. A 5000-byte asset sends 20,
                    // 40, 61, 81 and 100.
                    percentage = (int) (((float) bytesRead / length) * 100f);

                    if(saved != percentage && toast) {
                        //Send Update to progress bar
                        publishProgress(String.valueOf(percentage));
                    }

                    // Cancellation is checked between steps, and the streams are still closed
                    // after the loop.
                    if(isCancelled()) break;
                }
            }

            log += "Bytes Read: " + bytesRead + "\n";
            log += "Closing input stream (file), closing output stream (socket)\n";

            is.close();
            if(!keepAlive) {
                outputStream.close();
                socket.close();
            }

        } catch (IOException e) {
            closeAfterFailure(is);
            try {
                showResult(dialogTitle,com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.test_exception_io) + "\n>> " + e.getMessage() + " <<");
            } catch (InterruptedException ex) {
                this.log += "EXCEPTION: " + ex.getMessage() + " ; " + ex.getClass() + " ; In method:  QuorraTask.sendInternalFileOnNetwork()\n";
            }
            this.log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: QuorraTask.sendInternalFileOnNetwork()\n";

            cancel(true);
        } catch (Exception e){
            closeAfterFailure(is);
            try {
                showResult(dialogTitle,com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            } catch (InterruptedException ex) {
                this.log += "EXCEPTION: " + ex.getMessage() + " ; " + ex.getClass() + " ; In method: QuorraTask.sendInternalFileOnNetwork()\n";
            }
            this.log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: QuorraTask.sendInternalFileOnNetwork()\n";

            cancel(true);
        }
    }

    /**
     * A first value that parses as an integer is a progress percentage, so a numeric title is
     * taken as progress. Otherwise the third value picks a dialog: "pop-up" uses the second value
     * as the option count, with options from the fourth value on. "edit" uses the fourth value as
     * the length limit. Any other third value gives an info dialog, and exactly two values give a
     * warning dialog.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        try {
            Integer progress = Integer.parseInt(values[0]);
            listener.updateProgress(progress, this);
        } catch (NumberFormatException e) {
            if (values.length > 2) //Check size of values array
                if (values[2].equals("pop-up")) {
                    // Needs at least 3 + length values. For example, a count of 2 reads options
                    // from positions 3 and 4.
                    int length = Integer.parseInt(values[1]);
                    int pos = 3;
                    int count = 1;
                    ArrayList<String> options = new ArrayList<>();
                    while (count <= length) {
                        options.add(values[pos]);
                        pos++;
                        count++;
                    }
                    listener.showListDialog(values[0], options, "monitor", this);
                } else if (values[2].equals("edit"))
                    listener.showInfoDialogWithType(values[0], values[1], "monitor", this, Integer.parseInt(values[3]));
                else
                    listener.showInfoDialog(values[0], values[1], "monitor", this);
            else
                listener.showWarningDialog(values[0], values[1], "monitor", this);
        }
    }

    /**
     * Resets animations on normal completion too, matching onCancelled.
     */
    @Override
    protected void onPostExecute(String result) {
        listener.logDebug(result);
        if (listener instanceof AppMainEntryPointActivity)
            ((AppMainEntryPointActivity) listener).resetAnimations();
    }

    /**
     * Closes the file stream that a failed send leaves open; null when it was never opened.
     */
    private static void closeAfterFailure(InputStream stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            // The send's own failure is the one reported.
        }
    }

    /**
     * Same as sendInternalFileOnNetwork but for a local file. Progress is always published and the
     * socket is always closed.
     */
    protected void sendFileOnNetwork(String fileName) {
        InputStream is = null;
        try {
            int bytesRead = 0;

            File file = new File(fileName);
            is = new BufferedInputStream(new FileInputStream(file));
            log += "File to send: " + fileName + "\n";

            Long length = file.length();
            int intLength = length.intValue();
            byte[] buffer = new byte[intLength];
            log += "File size: " + length + "\n";

            outputStream = socket.getOutputStream();
            int numRead;
            int saved;
            int percentage = 0;

            while (bytesRead < intLength) {
                if (intLength-bytesRead < 1024) numRead = is.read(buffer, bytesRead, (intLength-bytesRead));
                else numRead = is.read(buffer, bytesRead, 1024);
                if (numRead > 0) {
                    outputStream.write(Arrays.copyOfRange(buffer, bytesRead, (bytesRead+numRead)), 0, numRead);
                    saved = percentage;
                    bytesRead += numRead;
                    percentage = (int) (((float) bytesRead / length) * 100f);

                    if(saved != percentage) {
                        //Send Update to progress bar
                        publishProgress(String.valueOf(percentage));
                    }

                    if(isCancelled()) break;
                }
            }

            log += "Bytes Read: " + bytesRead + "\n";
            log += "Closing input stream (file), closing output stream (socket)\n";

            is.close();
            outputStream.close();
            socket.close();

        } catch (IOException e) {
            closeAfterFailure(is);
            try {
                showResult(dialogTitle,com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.test_exception_io) + "\n>> " + e.getMessage() + " <<");
            } catch (InterruptedException ex) {
                this.log += "EXCEPTION: " + ex.getMessage() + " ; " + ex.getClass() + " ; In method:  QuorraTask.sendFileOnNetwork()\n";
            }
            this.log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: QuorraTask.sendFileOnNetwork()\n";

            cancel(true);
        } catch (Exception e){
            closeAfterFailure(is);
            try {
                showResult(dialogTitle,com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            } catch (InterruptedException ex) {
                this.log += "EXCEPTION: " + ex.getMessage() + " ; " + ex.getClass() + " ; In method: QuorraTask.sendFileOnNetwork()\n";
            }
            this.log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: QuorraTask.sendFileOnNetwork()\n";

            cancel(true);
        }
    }
}
