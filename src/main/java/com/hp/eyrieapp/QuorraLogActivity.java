/*
 * Shows a finished log: onCreate reads the text NavigationAdapter puts in the log extra, writes it
 * into the log view and sets up the toolbar with an Up arrow.
 */
package com.hp.eyrieapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.hp.eyrieapp.util.logging.QuorraTestLogView;
import com.hp.quorra.eyrieapp.unsecure.R;

public class QuorraLogActivity extends BaseDrawerActivity
{
    private String logText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quorra_log);

        Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
        // getExtras must be non-null, so the launching intent has to carry extras.
        logText = getIntent().getExtras().getString("com.hp.quorra.log");

        logView = (QuorraTestLogView)findViewById(R.id.appTestslog);
        if (logView!=null) logView.setText(logText);

        this.setSupportActionBar(toolbar);

        if (this.getSupportActionBar() != null)
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
