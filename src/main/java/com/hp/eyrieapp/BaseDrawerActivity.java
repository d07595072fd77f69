/*
 * Base activity for the drawer screens, holding the state they share: the application object,
 * progress and log views, a text log buffer and the navigation lists. onCreate fills
 * navigationTitles and navigationIcons in matching order from two resource arrays, which is the
 * form NavigationAdapter's constructor takes. The progress and dialog helpers take an AppTask and
 * do nothing once it is cancelled. appendLog and logDebug read the static app field, so onCreate
 * must have run first; appendLog also keeps every line in logBuffer, which resetDebugData empties.
 */
package com.hp.eyrieapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eyrieapp.resources.ResourceStrings;
import com.hp.eyrieapp.ui.DialogHelper;
import com.hp.eyrieapp.util.logging.QuorraTestLogView;
import com.hp.eyrieapp.wifi.WifiAddressFinder;
import com.hp.eyrieapp.wifi.WifiException;
import com.hp.quorra.eyrieapp.unsecure.R;

import java.util.ArrayList;

public class BaseDrawerActivity extends AppCompatActivity
{
    /**
     * Static, so the text is looked up once when the class is initialised, not once per instance.
     */
    public static final String messageDialogTitle = ResourceStrings.getString2(R.string.message_dialog);

    /**
     * Static and shared by every instance; assigned in onCreate and read for the debug-mode check.
     */
    protected static QuorraGlobalClass app;
	protected QuorraTestLogView logView;
	protected ProgressBar progressBar;
	protected TextView progressText;

    /**
     * Grows by one newline-terminated line per appendLog call, whatever the debug mode.
     */
    protected String logBuffer = "";
    protected String debugData = ResourceStrings.getString2(R.string.no_debug_data);
    protected boolean debugDataCleared = false;

	protected DrawerLayout drawerLayout;
	protected android.support.v7.app.ActionBarDrawerToggle drawerToggle;
	protected Toolbar toolbar;
	protected RecyclerView recyclerView;
	protected RecyclerView.Adapter recyclerAdapter;
	protected RecyclerView.LayoutManager layoutManager;      // Layout manager for recycler view
	protected int selectedIndex = -1;
	/**
	 * Title and icon lists are parallel: index i of each describes the same drawer entry.
	 */
	protected ArrayList<String> navigationTitles = new ArrayList<>();
	protected ArrayList<Drawable> navigationIcons = new ArrayList<>();

	public BaseDrawerActivity()
	{
		new StartupHelper();
	}

	/**
	 * updateProgress writes to both views, so they must be set before the first progress update.
	 */
	public void setProgressViews(ProgressBar progressBar, TextView progressText)
	{
		this.progressBar = progressBar;
		this.progressText = progressText;
	}

	/**
	 * The context is cast to BaseDrawerActivity for the address lookup and for every dialog, so it
	 * must be one. appMode 1 finds the address by ping; any other value uses getPrinterIp.
	 */
	public static void showWifiAddress(Context context, int appMode, NavigationAdapter navigationAdapter)
	{
        // Clearing the drawer highlight first leaves no entry selected, whether a browser opens or
        // a dialog appears.
        if (navigationAdapter != null)
        {
            navigationAdapter.clearSelection();
        }

        try
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null)
            {
                String printerIp;

                if (appMode == 1)
                {
                    printerIp = WifiAddressFinder.findPrinterIpByPing(wifiInfo, (BaseDrawerActivity) context);
                }
                else
                {
                    printerIp = WifiAddressFinder.getPrinterIp(wifiInfo, (BaseDrawerActivity) context);
                }

                // An empty address means none was found and leads to the dialog instead of the
                // browser.
                if (!printerIp.isEmpty())
                {
                    // Launch the browser
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + printerIp));
                    myIntent.putExtra("com.android.browser.application_id", context.getPackageName());
                    context.startActivity(myIntent);
                }
                else
                {
                    ((BaseDrawerActivity) context).showDialog(ResourceStrings.getString2(R.string.message_dialog), ResourceStrings.getString2(R.string.ip_address_unavailable));
                }
            }
            else
            {
                ((BaseDrawerActivity) context).showDialog(ResourceStrings.getString2(R.string.message_dialog), ResourceStrings.getString2(R.string.wifi_info_unavailable));
            }
        }
        catch (WifiException e)
        {
            ((BaseDrawerActivity) context).showDialog(ResourceStrings.getString2(R.string.message_dialog), e.getDetail());

        }
	}

	/**
	 * Example: progress 42 shows 42% and a space; at 100 the percentage is replaced by the
	 * completion text. Updates from a cancelled task are dropped so they cannot overwrite the
	 * views.
	 */
	protected void updateProgress(Integer progress, AppTask currentTask)
	{
		if (!currentTask.isCancelled())
		{
			progressBar.setProgress(progress);
			progressText.setText(Integer.toString(progress) + "% ");
			if (progress == 100)
			{
				progressText.setText("Test completed.");
			}
		}
	}

	public void appendLog(String message)
	{
		// Only show logging in debug mode.
		if (app.getDebugMode())
		{
			logView.appendLine(message);
		}
		// The buffer gets the line in every mode, so it holds the full log even when the view
		// shows nothing.
		logBuffer += message+"\n";
	}

	//open dialog message
	public void showDialog(String title, String msg)
	{
		// Touches outside are ignored, so the dialog closes only through its button; the empty
		// listener is enough because an AlertDialog button dismisses the dialog itself.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
	    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, ResourceStrings.getString2(R.string.ok), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });			
	    alertDialog.show();
	}
	
	/**
	 * This helper and the other dialog helpers check cancellation first, so a cancelled task opens
	 * no dialog; lock is handed to DialogHelper unchanged.
	 */
	protected void showInfoDialog(String title, String message, String lock, AppTask currentTask)
	{
        if (!currentTask.isCancelled())
        {
            DialogHelper.showHtmlMessage(this, title, message, lock);
        }
	}

	//display an input dialog
	protected void showInfoDialogWithType(String title, String message, String lock, AppTask currentTask, int maxLength)
	{
		if (!currentTask.isCancelled())
        {
            DialogHelper.showInputDialog(this, title, message, lock, maxLength);
        }
	}

	// show a list of items in a dialog
    protected void showListDialog(String title, ArrayList<String> itemList, String lock, AppTask currentTask)
    {
        if (!currentTask.isCancelled())
        {
            DialogHelper.showListDialog(this, title, itemList, lock);
        }
    }

    /**
	 * Log some debug information.
	 *
	 * @param message
	 *        The debug message to log.
	 */
	protected void logDebug(String message)
	{
        // Unlike appendLog, nothing reaches logBuffer, so these lines appear only in the view and
        // only in debug mode.
        if (app.getDebugMode())
        {
            logView.appendLine(message);
        }
	}

	protected void showWarningDialog(String title, String message, String lock, AppTask currentTask)
	{
		if (!currentTask.isCancelled())
        {
            DialogHelper.showMessage(this, title, message, lock);
        }
	}

	/**
	 * debugData starts as placeholder text and is emptied here along with the log buffer.
	 */
	public void resetDebugData()
	{
		logBuffer = "";
        debugData = "";
		debugDataCleared = true;
	}

    /**
     * Empty in this class; subclasses override the ones they need.
     */
    public void onEthernetTestStartHook() {}
    public void onUsbTestStartHook() {}
    public void onWifiTestStartHook() {}
    public void onFaxTestStartHook() {}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast holds only if the application class is QuorraGlobalClass; each created instance
        // assigns the same static field again.
        app = (QuorraGlobalClass) getApplicationContext();

        TypedArray ta = this.getResources().obtainTypedArray(R.array.navigation_sections);
        TypedArray icons = this.getResources().obtainTypedArray(R.array.navigation_sections_icons);

        navigationTitles = new ArrayList<>();
        navigationIcons = new ArrayList<>();

        for (int i = 0; i < ta.length(); i++)
        {
            navigationTitles.add(ta.getString(i));
        }

        for (int i =0; i< icons.length();i++)
        {
            navigationIcons.add(icons.getDrawable(i));
        }
        // Both typed arrays are recycled once read; the strings and drawables already copied into
        // the lists stay in use.
        ta.recycle();
        icons.recycle();
    }
}
