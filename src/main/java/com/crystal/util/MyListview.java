/*
 * Adds nothing to ListView. Its only constructor is the two-argument form the layout inflater
 * calls, so it can only be created from XML.
 */
package com.crystal.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The menu list (layout id menu_list). A plain ListView, inflated from XML.
 */
public class MyListview extends ListView {

    public MyListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
