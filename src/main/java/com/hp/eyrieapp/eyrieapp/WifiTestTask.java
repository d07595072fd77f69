/*
 * Runs one WiFi printer test in the background. It opens a TCP connection to the host in params[0]
 * on port 9100, the raw printing port, and, when params[1] equals the catalog's printWifi label,
 * streams a bundled asset file over it. Any other non-null label is reported as not implemented,
 * while a null label only connects and closes. Every failure is shown through showResult, appended
 * to the inherited log and followed by cancel(true), and the accumulated log is returned as the
 * result.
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

public class WifiTestTask extends AppTask
{
	/**
	 * The catalog is built here so that its printWifi label uses the same ResourceStrings lookup as the
	 * label passed in params[1].
	 */
	EyrieTestCatalog catalog = new EyrieTestCatalog();

	public WifiTestTask(BaseDrawerActivity drawerActivity)
	{
		// listener is set first because the line after next reads assets from it.
		listener = drawerActivity;
		address = "NULL";
		assets = listener.getAssets();
	}

	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			socket = new Socket();
			// bind(null) binds the socket to an ephemeral local port on any local address before
			// the connect.
			socket.bind(null);

			// connect is called without a timeout argument, so it blocks until the connection
			// succeeds or the platform gives up.
			socket.connect(new InetSocketAddress(params[0], 9100));

			if(params[1] != null)
			{
				if (params[1].equals(catalog.printWifi))
				{
					sendInternalFileOnNetwork("PrintFiles/wifi.prn.gif", false, true);
				}
				else
				{
					showResult(dialogTitle, ResourceStrings.getString2(R.string.test_not_implemented));
				}
			}
		}
		catch (UnknownHostException e) 
		{
			// UnknownHostException is a subclass of IOException, so its handler has to stay above
			// the IOException handler. It reports the host string that failed to resolve instead
			// of the exception message.
			try
			{
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception_host) + "\n>> " + params[0] + " <<");
			}
			catch (InterruptedException ie)
			{
				log += "EXCEPTION: " + ie.getMessage() + " ; " + ie.getClass() + " ; In method: AppWiFiTask.doInBackground() - 1.1\n";
			}
			log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppWiFiTask.doInBackground() - 1.2\n";
			cancel(true);
		}
		catch (IOException e)
		{
			try
			{
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception_io) + "\n>> " + e.getMessage() + " <<");
			}
			catch (InterruptedException ie)
			{
				log += "EXCEPTION: " + ie.getMessage() + " ; " + ie.getClass() + " ; In method:  AppWiFiTask.doInBackground() - 2.1\n";
			}
			log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppWiFiTask.doInBackground() - 2.2\n";
			cancel(true);
		}
		catch (Exception e)
		{
			try
			{
				showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
			}
			catch (InterruptedException ie)
			{
				log += "EXCEPTION: " + ie.getMessage() + " ; " + ie.getClass() + " ; In method:  AppWiFiTask.doInBackground() - 3.1\n";
			}
			log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppWiFiTask.doInBackground() - 3.2\n";
			cancel(true);
		}
		finally
		{
			// The socket is closed even when connect failed after the bind.
			if (socket != null) 
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
					try
					{
						showResult(dialogTitle, ResourceStrings.getString2(R.string.test_exception) + "\n>> " + e.getMessage() + " - " + e.getClass() + " <<");
					}
					catch (InterruptedException ie)
					{
						log += "EXCEPTION: " + ie.getMessage() + " ; " + ie.getClass() + " ; In method: AppWiFiTask.doInBackground() - 4.1\n";
					}
					log += "EXCEPTION: " + e.getMessage() + " ; " + e.getClass() + " ; In method: AppWiFiTask.doInBackground() - 4.2\n";
					cancel(true);
				}
			}
		}

		return log;
	}
}
