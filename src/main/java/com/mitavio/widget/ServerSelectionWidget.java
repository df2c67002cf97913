package com.mitavio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The main screen's holder of the server-type cards that ServerSelectionManager adds.
 */
public class ServerSelectionWidget extends LinearLayout {
    public ServerSelectionWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
