/*
 * A TextView used as a scrolling log. appendLine adds a line at the bottom and drops the oldest
 * lines that no longer fit the view's current drawing height.
 */
package com.hp.eyrieapp.util.logging;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class QuorraTestLogView extends TextView {


    public QuorraTestLogView(Context context) {
        super(context);
    }

    public QuorraTestLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuorraTestLogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void appendLine(String newText) {
        Rect bounds = new Rect();
        super.getDrawingRect(bounds);
        int lineHeight = super.getLineHeight();
        // This is one less than the number of whole lines that fit. The loop counts newlines, and
        // the text after the last newline is a further line.
        int maxLines = (bounds.height()/lineHeight) - 1;
        String textToShow = super.getText() + "\n" + newText;
        int linesSeen = 0;
        int indexOfCR = textToShow.lastIndexOf('\n');
        // With 400px height and 40px lines, maxLines is 9. The loop then stops at the 10th newline
        // from the end, leaving the 10 lines that fit.
        while (indexOfCR > 0 && linesSeen < maxLines) {
            linesSeen++;
            indexOfCR --;
            indexOfCR = textToShow.lastIndexOf('\n', indexOfCR);
        }
        // If the loop ran out of newlines, the index is 0 or -1 and the whole text is kept.
        // Otherwise the text up to and including that newline is dropped.
        if (indexOfCR > 0) {
            textToShow = textToShow.substring(indexOfCR+1);
        }

        super.setText(textToShow);
    }
}
