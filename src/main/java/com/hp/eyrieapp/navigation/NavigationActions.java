package com.hp.eyrieapp.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.hp.eyrieapp.BaseDrawerActivity;
import com.hp.eyrieapp.NavigationAdapter;
import com.hp.eyrieapp.eyrieapp.AppTestActivity;
import com.hp.eyrieapp.eyrieapp.TestExecutionFragment;
import com.hp.quorra.eyrieapp.unsecure.R;

/**
 * What the drawer entries and the Start button lead to.
 */
public class NavigationActions {

    /** The printer's web page on its own Wi-Fi Direct network. */
    public static void openWifiDirectWebPage(Context context, NavigationAdapter adapter) {
        BaseDrawerActivity.showWifiAddress(context, 0, adapter);
    }

    /** The printer's web page, the printer found on the shared network. */
    public static void openNetworkWebPage(Context context, NavigationAdapter adapter) {
        BaseDrawerActivity.showWifiAddress(context, 1, adapter);
    }

    /**
     * With a transaction, the execution screen takes the place of the given fragment in its
     * container; without one, AppTestActivity runs the test.
     */
    public static void startTest(Context context, String test, String category, FragmentTransaction transaction,
                                 boolean printerMode, Fragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putString("test", test);
        bundle.putString("category", category);
        if (transaction == null) {
            Intent intent = new Intent(context, AppTestActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
            return;
        }
        TestExecutionFragment executionFragment = new TestExecutionFragment();
        executionFragment.setArguments(bundle);
        int containerId = printerMode ? R.id.test_execution_container : R.id.fragment_container;
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.add(containerId, executionFragment, "TEST_EXECUTION_FRAGMENT_TAG");
        transaction.commit();
    }
}
