/*
 * Subclasses Spinner so that every setSelection call first clears the old selected position held
 * three superclasses up, in AdapterView, before handing the position to Spinner. The field is
 * reached by reflection.
 */
package com.hp.eyrieapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.lang.reflect.Field;

public class CustomSpinnerTests extends Spinner {

    public CustomSpinnerTests(Context context) {
        super(context);
    }
    public CustomSpinnerTests(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomSpinnerTests(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Clears mOldSelectedPosition in AdapterView (three levels up) so the next selection counts as a change
    private void resetOldSelectedPosition() {
        try {
            // The superclass chain counts from the runtime class, so it reaches AdapterView only
            // when the object is exactly this class.
            Field mOldSelectedPositionField =
                    this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mOldSelectedPosition");
            mOldSelectedPositionField.setAccessible(true);
            mOldSelectedPositionField.setInt(this, AdapterView.INVALID_POSITION);
        } catch (Exception ex) {
            Log.d("Exception Private", "ex", ex);
        }
    }

    @Override
    public void setSelection(int position) {
        // With the old position cleared, setSelection(2) while item 2 is already selected still
        // counts as a change.
        resetOldSelectedPosition();
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        resetOldSelectedPosition();
        super.setSelection(position, animate);
    }
}
