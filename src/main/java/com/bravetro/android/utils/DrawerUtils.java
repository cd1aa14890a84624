package com.bravetro.android.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import com.webroot.mobile.wifisecurity.R;

public class DrawerUtils {
    /**
     * Only rows currently attached as child views are searched. R.id.left_drawer_list must be in
     * this activity's layout.
     */
    public static View findDrawerChildView(Activity context) {
        ExpandableListView listView = (ExpandableListView) context.findViewById(R.id.left_drawer_list);
        // Returns the first child tagged "child", otherwise the last child (or null if there are none)
        View view = null;
        for (int i = 0; i < listView.getChildCount(); i++) {
            view = listView.getChildAt(i);
            if ("child".equals(view.getTag())) {
                break;
            }
        }

        return view;
    }
}
