/*
 * Feeds the navigation drawer's expandable list from a list of ServerInfo entries: each entry
 * becomes a group row, and some groups have one child, a custom drawer view chosen by the entry's
 * index. Group position 0 is always one cached header view. Row state comes from shared
 * preferences and from two pieces of adapter state. A static enabled flag dims and collapses the
 * protocol entry for every instance. The last VPN state is pushed into the web-filtering child
 * view whenever setVpnState is called.
 */
package com.bravetro.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolio.sdk.states.VPNState;
import com.bravetro.android.Application;
import com.bravetro.android.ServerInfo;
import com.bravetro.android.activities.DrawerActivity;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.views.drawer.AccountInfoItemView;
import com.bravetro.android.views.drawer.HelpDrawerItem;
import com.bravetro.android.views.drawer.ProtocolDrawerItem;
import com.bravetro.android.views.drawer.WebFilteringDrawerItem;
import com.bravetro.android.views.drawer.WifiSecurityDrawerItem;
import com.webroot.mobile.wifisecurity.R;

import java.util.ArrayList;

/**
 * Navigation drawer items list adapter
 */
public class DrawerListAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	private ArrayList<ServerInfo> items;
	/**
	 * Inflated on the first request for position 0 and returned on every later call, so the header
	 * keeps its state across redraws.
	 */
	private View headerView = null;
	/**
	 * Latest web-filtering child built by getChildView; setVpnState forwards updates to it, and it
	 * stays null until that child is first shown.
	 */
	private WebFilteringDrawerItem webFilterView;
	/**
	 * Starts as Unknown and is passed into each new web-filtering child, so a child built after
	 * setVpnState starts in the current state.
	 */
	private VPNState vpnState = VPNState.Unknown;
	
	private static volatile boolean enabled = true;			//when false, the protocol item is dimmed and shows no children
	
	public DrawerListAdapter(Context context, ArrayList<ServerInfo> items) {
		this.items = items;
		this.context = context;
	}
	
	/**
	 * Static and volatile, so one call affects every adapter instance and the write is seen across
	 * threads. The adapter does not notify its list, so the change shows on the next redraw or
	 * children count.
	 */
	public static void setEnabled(boolean value) {
		enabled = value;
	}
	
	/**
	 * Looks up both colors from resources on each call, then uses the on color when isOn is true
	 * and the off color otherwise.
	 */
	private void applyOnOffColor(TextView textView, boolean isOn) {
		final int COLOR_ON = context.getResources().getColor(R.color.on_color);
		final int COLOR_OFF = context.getResources().getColor(R.color.off_color);
		
		if(isOn) {
			textView.setTextColor(COLOR_ON);
			
		} else {
			textView.setTextColor(COLOR_OFF);
		}
	}
	
	/**
	 * Linear search comparing each item's getIndex with the id's int value, returning the first
	 * matching list position or -1. Example: items with indexes [0, 3, 5] and an id whose toInt is
	 * 5 give 2.
	 */
	public int indexOfItem(DrawerActivity.NavDrawerItemId navId) {
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).getIndex() == navId.toInt()) {
				return i;
			}
		}
		
		return -1;
	}
	
	public void setVpnState(VPNState vpnState) {
		this.vpnState = vpnState;
		
		if (webFilterView != null) {
			webFilterView.updateForVpnState(vpnState);
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are the positions themselves, so they hold only while the items list stays
		// unchanged.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
		ServerInfo si = (ServerInfo)getGroup(groupPosition); 
		
		// Position 0 ignores convertView and the item's data and returns the same header object on
		// each call.
		if (groupPosition == 0) {
			if (headerView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				headerView = inflater.inflate(R.layout.drawer_list_header, viewGroup, false);
				
				
				headerView.setTag(10);
			}
			
			return headerView;
		}
		
		// A recycled header has a different layout and lacks the row's child views, so it is never
		// reused for a normal row; a fresh item is inflated instead.
		if (view == null || view == headerView) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.drawer_list_item, null);
		}
		
		if (si.getIconResId() != null) {
			ImageView imageView = (ImageView)view.findViewById(R.id.navDrawerImageView);
			if (imageView != null) {
				imageView.setImageResource(si.getIconResId());
			}
		}
		
		TextView textView = (TextView)view.findViewById(R.id.navDrawerTextView);
		if (textView != null) {
			// Labels are trimmed, so leading or trailing whitespace in the item's label is not
			// shown.
			textView.setText(si.getLabel().trim());
		}
		
		textView = (TextView)view.findViewById(R.id.onOffTextView);
		if (textView != null) {
			boolean isOn = false;
			int onOffResId = R.string.on;
			
			// The cases key on list position, not on the item's index. Positions 1 and 2 show
			// preference values, which both default to on, as the connect path reads them.
			switch (groupPosition) {
			case 1: //Auto-connect on Wi-Fi
				textView.setVisibility(View.VISIBLE);
				isOn = Application.preferences.getBoolean("VPN_AUTOCONNECT_ON_WIFI", true);
				onOffResId = (isOn ? R.string.on : R.string.off);
				textView.setText(onOffResId);
				
				applyOnOffColor(textView, isOn);
				break;
			case 2: //Web filtering
				textView.setVisibility(View.VISIBLE);
				isOn = Application.preferences.getBoolean("WEB_FILTERING", true);
				onOffResId = (isOn ? R.string.on : R.string.off);
				textView.setText(onOffResId);
				
				applyOnOffColor(textView, isOn);
				break;
			// Positions 3 to 6 hide the on/off text but keep its space in the layout; positions
			// above 6 leave the text view as the recycled row had it.
			case 3:
			case 4:
				textView.setVisibility(View.INVISIBLE);
				break;
			case 5:
				textView.setVisibility(View.INVISIBLE);
				break;
			case 6:
				textView.setVisibility(View.INVISIBLE);
				break;
			}
		}
		
		// A disabled protocol row is dimmed to half opacity and always drawn with the collapsed
		// arrow. Every other row, and the protocol row when enabled, is drawn at full opacity.
		if (si.getIndex() == DrawerActivity.NavDrawerItemId.PROTOCOL.toInt()) {
			if (!enabled) {
				isExpanded = false;
				view.setAlpha(0.5f);
			} else {
				view.setAlpha(1.0f);
			}
		} else {
			view.setAlpha(1.0f);
		}
		
		// The arrow shows only when the entry has child items, which includes a disabled protocol
		// entry even though its children count is 0.
		ImageView arrow = (ImageView)view.findViewById(R.id.arrowImageView);
		if (si.getItems().size() > 0) {
			arrow.setVisibility(View.VISIBLE);
			if (isExpanded) {
				arrow.setImageResource(R.drawable.white_arrow_down);
			} else {
				arrow.setImageResource(R.drawable.white_arrow);
			}
		} else {
			arrow.setVisibility(View.INVISIBLE);
		}
		
		// Applied on every bind, so recycled rows also get the font.
		FontManager.applyFont((ViewGroup)view, FontManager.titilliumRegular);
		
		return view;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
		ServerInfo si = (ServerInfo) getGroup(groupPosition);
		
		// A fresh view is built only for child 0 of the protocol, Wi-Fi security, help,
		// account-info and web-filtering entries; for any other pair no view is built here.
		if (view == null) {
			if (si.getIndex() == DrawerActivity.NavDrawerItemId.PROTOCOL.toInt() && childPosition == 0) {
				view = new ProtocolDrawerItem(context);
			} else if (si.getIndex() == DrawerActivity.NavDrawerItemId.WIFI_SECURITY.toInt() && childPosition == 0) {
				view = new WifiSecurityDrawerItem(context);
			} else if ((si.getIndex() == DrawerActivity.NavDrawerItemId.HELP.toInt() && childPosition == 0)) {
				view = new HelpDrawerItem(context);
			} else if ((si.getIndex() == DrawerActivity.NavDrawerItemId.ACCOUNT_INFO.toInt() && childPosition == 0)) {
				view = new AccountInfoItemView(context);
			} else if (si.getIndex() == DrawerActivity.NavDrawerItemId.WEB_FILTERING.toInt() && childPosition == 0) {
				WebFilteringDrawerItem drawerItem = new WebFilteringDrawerItem(context, vpnState);
				// Kept so later setVpnState calls reach the child now on screen; a newer instance
				// replaces the reference.
				webFilterView = drawerItem;
				view = drawerItem;
			}
			
		} else {
			// A recycled view of another drawer item type is replaced, since each type holds its
			// own widgets; a view of the matching type is returned as it is, without rebinding.
			if (si.getIndex() == DrawerActivity.NavDrawerItemId.PROTOCOL.toInt() && childPosition == 0 && !(view instanceof ProtocolDrawerItem)) {
				view = new ProtocolDrawerItem(context);
			} else if (si.getIndex() == DrawerActivity.NavDrawerItemId.WIFI_SECURITY.toInt() && childPosition == 0 && !(view instanceof WifiSecurityDrawerItem)) {
				view = new WifiSecurityDrawerItem(context);
			} else if ((si.getIndex() == DrawerActivity.NavDrawerItemId.HELP.toInt() && childPosition == 0) && !(view instanceof HelpDrawerItem)) {
				view = new HelpDrawerItem(context);
			} else if ((si.getIndex() == DrawerActivity.NavDrawerItemId.ACCOUNT_INFO.toInt() && childPosition == 0) && !(view instanceof AccountInfoItemView)) {
				view = new AccountInfoItemView(context);
			} else if (si.getIndex() == DrawerActivity.NavDrawerItemId.WEB_FILTERING.toInt() && childPosition == 0 && !(view instanceof WebFilteringDrawerItem)) {
				WebFilteringDrawerItem drawerItem = new WebFilteringDrawerItem(context, vpnState);
				webFilterView = drawerItem;
				view = drawerItem;
			}
		}
		
		FontManager.applyFont((ViewGroup)view, FontManager.titilliumRegular);
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ServerInfo si = items.get(groupPosition);
		
		// Returning 0 for the disabled protocol entry stops the list from showing its children
		// even when the group is expanded.
		if (si.getIndex() == DrawerActivity.NavDrawerItemId.PROTOCOL.toInt() && !enabled) {
			return 0;
		}
		
		return (si.getItems().size());
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child is the entry's sub-item at childPosition, from the same list that
		// getChildrenCount counts.
		ServerInfo si = items.get(groupPosition); 
		return (si.getItems().get(childPosition));
	}

}
