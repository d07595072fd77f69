/*
 * Runs one printer query as a background task. doInBackground opens a TCP connection to the host
 * in args[0] on port 9100, compares args[1] with the command names in an EyrieTestCatalog, and
 * calls the matching query method. Each query method sends one fixed command string through the
 * inherited commandClient over the shared socket, publishes progress "50" and "100" around showing
 * the reply, then closes the streams and the socket. Every failure is passed to showResult,
 * appended to the log string and followed by cancel(true). doInBackground returns that log.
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
 * ASyncTask for the work of the different test operations of the app
 */
public class AppQueriesTask extends AppTask {

	/**
	 * This object will have the list of supported commands for this particular test
	 */
    EyrieTestCatalog commands = new EyrieTestCatalog();

	/**
	 * Public constructor
	 * @param context Reference to the parent activity
      */
    public AppQueriesTask(BaseDrawerActivity context) {
        // address holds the four-letter text "NULL", not a null reference. doInBackground connects
        // to args[0] and never reads address.
        listener = context;
        address = "NULL";
    }

    // Protected methods
	/** AsyncTask implementation --------------------------------------------------
	 */

    /**
     * Main code of the ASyncTask thread
     * @param args args[0] is the printer host, args[1] is the command to run
     * @return The accumulated log of exceptions
     */
    @Override
    protected String doInBackground(String... args) {
        // socket, log, dialogTitle, commandClient, inputStream and outputStream are not declared
        // in this class, so they are inherited fields shared with the query methods, which need
        // socket connected before they run. If args[1] is null, no command runs: the connection is
        // opened, then closed in finally, and log comes back with nothing added.
        try {
            //Create a new socket bound to an ephemeral local port.
            socket = new Socket();
            socket.bind(null);
            //Connects this socket to the RAW server on port 9100
            socket.connect(new InetSocketAddress(args[0], 9100));
            // Run the desired command
            if (args[1] != null) {
                String command = args[1];
                // Matching uses String.equals against each catalog field in turn, so names must
                // match exactly, case included, and the first match wins; command is known to be
                // non-null here.
                if ( command.equals(commands.getLtvg) ) {
                    queryLtvg();
                }
                else if ( command.equals(commands.readModelNumber) ){
                    queryModelNumber();
                }
                else if ( command.equals(commands.readSerialNumber) ){
                    querySerialNumber();
                }
                else if ( command.equals(commands.totalPageCount) ){
                    queryPageCount();
                }
				else{
                    // Any command text other than the four catalog fields ends here without
                    // cancelling, and the open connection is closed in finally.
                    showResult(dialogTitle, ResourceStrings.getString2(R.string.test_not_implemented));
                }
            }
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so this handler must stay above
            // the IOException one, or the compiler rejects the later catch as unreachable. The
            // message shows the host text between >> and << rather than the exception message.
            try{
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception_host)
                        + "\n>> " + args[0] + " <<");
            }catch( InterruptedException infe ){
                log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
                        + " ; In method: AppQueriesTask.doInBackground() - 1.1\n";
            }
            // Because showResult can throw InterruptedException, each handler adds one or two log
            // lines. The suffix x.1 marks a failure to show the message and x.2 marks the original
            // error, so lines that name the same method can still be told apart.
            log += "EXCEPTION: " + e.getMessage()  + " ; " + e.getClass()
                    + " ; In method: AppQueriesTask.doInBackground() - 1.2\n";
            // cancel(true) comes after the log lines are appended, and execution still falls
            // through to finally and the return of log.
            cancel(true);

        } catch (IOException e) {
            try{
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception_io)
                        + "\n>> " + e.getMessage() + " <<");
            }catch( InterruptedException infe ){
                log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
                        + " ; In method:  AppQueriesTask.doInBackground() - 2.1\n";
            }
            log += "EXCEPTION: " + e.getMessage()  + " ; " + e.getClass()
                    + " ; In method: AppQueriesTask.doInBackground() - 2.2\n";
            cancel(true);
        } catch (Exception e) {
            // Catches anything not handled above, such as an ArrayIndexOutOfBoundsException when
            // fewer than two arguments are given, or an IllegalArgumentException from
            // InetSocketAddress for a null host or an out-of-range port.
            try{
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception)
                        + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            }catch( InterruptedException infe ){
                log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
                        + " ; In method:  AppQueriesTask.doInBackground() - 3.1\n";
            }
            log += "EXCEPTION: " + e.getMessage()  + " ; " + e.getClass()
                    + " ; In method: AppQueriesTask.doInBackground() - 3.2\n";
            cancel(true);

        } finally{
			// Closing the client connection
            if( socket != null ){
                // The query methods already close the socket on success, and closing an already
                // closed Socket has no effect. One whose connect failed is closed here too.
                try {
                    socket.close();
                } catch (Exception e) {
                    try {
                        // A close failure here can follow one of the handlers above, so a single
                        // run may show two results and call cancel twice.
                        showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception)
                                + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
                    } catch (InterruptedException infe) {
                        log += "EXCEPTION: " + infe.getMessage() + " ; " + infe.getClass()
                                + " ; In method: AppQueriesTask.doInBackground() - 4.1\n";
                    }
                    log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass()
                            + " ; In method: AppQueriesTask.doInBackground() - 4.2\n";
                    cancel(true);
                }
            }
        }
        return log;// will be passed to the onPostExecute() method
    }

	// Private methods
	/** Internal methods ----------------------------------------------------------
	 */

	/**
	 * Private method to query life time volume generated (LTVG)
     */
	private void queryLtvg(){
        String output;
		try {
			// sendCommand receives this task, the connected socket, the fixed command text and 0,
			// and its returned string is shown exactly as it comes back. If it throws, the three
			// closes below are skipped, and only the socket is closed later, by doInBackground's
			// finally block.
			output = commandClient.sendCommand(this, socket, "\u001b%Pds2.get 65716;udw.quit;", 0);
			// Progress goes out as the strings "50" and "100": one after the reply arrives and one
			// after it has been shown.
			publishProgress("50");
            showResult(ResourceStrings.getString2(R.string.ltvg_value), output );
			publishProgress("100");
			// If either stream is null or fails to close, the generic handler below reports the
			// error even though the value was already shown, and socket.close() here is skipped.
			inputStream.close();
			outputStream.close();
			socket.close();
		} catch (DetailedException e) {
			try {
				showResult(dialogTitle, e.getCode()+ "\n>> " + e.getDetail() + " <<");
			} catch (InterruptedException infe) {
				log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
						+ " ; In method: AppQueriesTask.getLTVG()"+"\n";
			}
			// Logs DetailedException.class instead of e.getClass(), so any subclass is recorded
			// under the base class name. The dialog above shows getCode and getDetail rather than
			// getMessage.
			log += "EXCEPTION: " + e.getMessage()  + " ; " + DetailedException.class
					+ " ; In method: AppQueriesTask.getLTVG()"+"\n";
			cancel(true);
		}
		catch(Exception e){
			try{
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception)
						+ "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			}catch( InterruptedException infe ){
				log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
						+ " ; In method: AppQueriesTask.getLTVG()"+"\n";
			}
			log += "EXCEPTION: " + e.getMessage()  + " ; " + e.getClass()
					+ " ; In method: AppQueriesTask.getLTVG()"+"\n";
			cancel(true);
		}
    }

    /**
     * Private method to query model number
     */
    private void queryModelNumber(){
        String output;
        try {
            // Same sequence as queryLtvg. Only the command text and the result title differ: this
            // command uses get_rec_array_string with a trailing 0 instead of get.
            output = commandClient.sendCommand(this, socket, "\u001b%Pds2.get_rec_array_string 67040 0;udw.quit;", 0);
            publishProgress("50");
            showResult(ResourceStrings.getString2(R.string.model_number), output );
            publishProgress("100");
            // Same close order as queryLtvg. A failure on any close lands in the generic handler
            // after the model number has already been shown.
            inputStream.close();
            outputStream.close();
            socket.close();
        } catch (DetailedException e) {
            try {
                showResult(dialogTitle, e.getCode()+ "\n>> " + e.getDetail() + " <<");
            } catch (InterruptedException infe) {
                log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
                        + " ; In method: AppQueriesTask.getModelNumber()"+"\n";
            }
            // As in queryLtvg, the class logged is always DetailedException, whatever the thrown
            // subclass.
            log += "EXCEPTION: " + e.getMessage()  + " ; " + DetailedException.class
                    + " ; In method: AppQueriesTask.getModelNumber()"+"\n";
            cancel(true);
        }
        catch(Exception e){
            try{
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception)
                        + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            }catch( InterruptedException infe ){
                log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
                        + " ; In method: AppQueriesTask.getModelNumber()"+"\n";
            }
            log += "EXCEPTION: " + e.getMessage()  + " ; " + e.getClass()
                    + " ; In method: AppQueriesTask.getModelNumber()"+"\n";
            cancel(true);
        }
    }

    /**
     * Private method to query page count
     */
    private void queryPageCount(){
        String output;
        try {
            // Same flow as queryLtvg, with a different record number and the total page count
            // title. The reply is shown as a string, with no parsing into a number.
            output = commandClient.sendCommand(this, socket, "\u001b%Pds2.get 65565;udw.quit;", 0);
            publishProgress("50");
            // The title comes from a resource string, while the body is the raw sendCommand reply,
            // so an empty reply shows an empty body.
            showResult(ResourceStrings.getString2(R.string.total_page_count), output );
            publishProgress("100");
            inputStream.close();
            outputStream.close();
            socket.close();
        } catch (DetailedException e) {
            try {
                showResult(dialogTitle, e.getCode()+ "\n>> " + e.getDetail() + " <<");
            } catch (InterruptedException infe) {
                log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
                        + " ; In method: AppQueriesTask.getPageCount()"+"\n";
            }
            // As in the other query methods, the dialog shows code and detail while the log
            // records getMessage.
            log += "EXCEPTION: " + e.getMessage()  + " ; " + DetailedException.class
                    + " ; In method: AppQueriesTask.getPageCount()"+"\n";
            cancel(true);
        }
        catch(Exception e){
            try{
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception)
                        + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            }catch( InterruptedException infe ){
                log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
                        + " ; In method: AppQueriesTask.getPageCount()"+"\n";
            }
            log += "EXCEPTION: " + e.getMessage()  + " ; " + e.getClass()
                    + " ; In method: AppQueriesTask.getPageCount()"+"\n";
            cancel(true);
        }
    }

    /**
     * Private method to query serial number
     */
    private void querySerialNumber(){
        String output;
        try {
            // Same flow as queryModelNumber. Only the record number inside the command and the
            // serial number title differ.
            output = commandClient.sendCommand(this, socket, "\u001b%Pds2.get_rec_array_string 66038 0;udw.quit;", 0);
            publishProgress("50");
            showResult(ResourceStrings.getString2(R.string.serial_number), output );
            publishProgress("100");
            inputStream.close();
            outputStream.close();
            // On success the socket is closed here. doInBackground's finally closes it again,
            // which has no effect on an already closed socket.
            socket.close();
        } catch (DetailedException e) {
            try {
                showResult(dialogTitle, e.getCode()+ "\n>> " + e.getDetail() + " <<");
            } catch (InterruptedException infe) {
                log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
                        + " ; In method: AppQueriesTask.getSerialNumber()"+"\n";
            }
            // The method names written into these log tags, such as getSerialNumber, differ from
            // the Java method names, so a search of the log must use the tag text.
            log += "EXCEPTION: " + e.getMessage()  + " ; " + DetailedException.class
                    + " ; In method: AppQueriesTask.getSerialNumber()"+"\n";
            cancel(true);
        }
        catch(Exception e){
            try{
                showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception)
                        + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
            }catch( InterruptedException infe ){
                log += "EXCEPTION: " + infe.getMessage()  + " ; " + infe.getClass()
                        + " ; In method: AppQueriesTask.getSerialNumber()"+"\n";
            }
            log += "EXCEPTION: " + e.getMessage()  + " ; " + e.getClass()
                    + " ; In method: AppQueriesTask.getSerialNumber()"+"\n";
            // After cancel(true), control returns to doInBackground, whose finally block closes
            // the socket before log is returned.
            cancel(true);
        }
    }
}
