/*
 * Plain RelativeLayout base shared by the drawer rows; it adds no behaviour.
 */
package com.bravetro.android.views.drawer;

import android.content.Context;
import android.widget.RelativeLayout;

public class DrawerItem extends RelativeLayout {

	public DrawerItem(Context context) {
		super(context);
	}

}
