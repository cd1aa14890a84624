/*
 * Base activity that wraps each subclass layout in a shell with two drawers. The left drawer lists
 * VPN profiles with a search filter and an automatic-location header, and the right drawer shows
 * settings items supplied by the subclass. setContentView is the entry point: it inflates the
 * shell, places the subclass layout into its stub, wires the footer links, builds the drawers and
 * then the toolbar, which gets a navigation icon only when a left adapter exists. Drawer open and
 * close events log analytics, advance an active NavigationTutorial, and report to the
 * onLocationDrawerClosed and onSettingsDrawerClosed hooks, with the pending flags telling whether
 * a location was chosen.
 */
package com.bravetro.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.VpnProfile;
import com.bravetro.android.Application;
import com.bravetro.android.ServerInfo;
import com.bravetro.android.adapters.DrawerListAdapter;
import com.bravetro.android.adapters.VpnListAdapter;
import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.ErrorDialogUtils;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.AppUtils;
import com.bravetro.android.utils.LinkProvider;
import com.bravetro.android.views.WebrootSearchEditText;
import com.webroot.mobile.wifisecurity.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import tutorial.ui.view.guide.NavigationTutorial;

public abstract class DrawerActivity extends AppCompatActivity {
	/**
	 * Set when a location or the automatic header is tapped, passed to onLocationDrawerClosed, and
	 * cleared each time the left drawer opens.
	 */
	protected boolean locationMenuPending;
	/**
	 * Cleared when the right drawer opens; nothing in this class sets it to true.
	 */
	protected boolean settingsMenuPending;

	// right drawer items
	public DrawerListAdapter rightDrawerAdapter;
	/**
	 * Holds whatever createRightDrawerItems returns; null means no right drawer is built, which
	 * leaves rightDrawerAdapter null and keeps onCreateOptionsMenu from inflating the menu.
	 */
	protected ArrayList<ServerInfo> rightDrawerItems;

	// nav drawer
	public boolean drawerBusy;
	protected DrawerLayout drawerLayout;

	/**
	 * The automatic-location header added to the left list, kept so clearHeaderBackground can
	 * reset its highlight.
	 */
	private View headerView;

    public ExpandableListView rightDrawerList;
	private View rightDrawerView;
	private View leftDrawerView;
	private ExpandableListView leftDrawerList;
	private VpnListAdapter leftDrawerAdapter;
	private LinearLayout bottomLinksLayout;
	private Toolbar toolbar;

	/**
	 * Subclasses return null to get no right drawer.
	 */
	protected abstract ArrayList<ServerInfo> createRightDrawerItems();
    /**
     * When this returns true, the home item does not open the left drawer.
     */
    public abstract boolean isToolbarDrawerEnabled();

	/**
	 * An override that returns null skips the whole left drawer, including the filter and the
	 * drawer listener, and leaves the toolbar without a navigation icon.
	 */
	protected VpnListAdapter createLeftAdapter() {
	    return new VpnListAdapter(this);
	}

    /**
     * Each value doubles as the index into the drawer_item_names and drawer_item_icons resource
     * arrays, so the arrays must list their entries in this order.
     */
    public enum NavDrawerItemId {
        HOME(0),
        LOCATIONS(1),
        FREE_VPN(2),
        BUY_PLAN(3),
        OPEN_TICKET(4),
        LOGOUT(5),
        WIFI_SECURITY(6),
        PROTOCOL(7),
        WEB_FILTERING(8),
        SEND_LOGS(9),
        HELP(10),
        ACCOUNT_INFO(11);

        /**
         * Filled once by the static block, so fromInt is a single map lookup.
         */
        private static final Map<Integer, NavDrawerItemId> intToTypeMap = new HashMap<Integer, NavDrawerItemId>();
        static {
            for (NavDrawerItemId type : NavDrawerItemId.values()) {
                intToTypeMap.put(type.value, type);
            }
        }

        private final int value;

        private NavDrawerItemId(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to HOME instead of null; for example, fromInt(42) yields HOME.
         */
        public static NavDrawerItemId fromInt(int value) {
            NavDrawerItemId item = intToTypeMap.get(value);
            if (item == null) {
                item = HOME;
            }
            return item;
        }

        /**
         * Only PROTOCOL maps to group 3; every other item reports group 0.
         */
        public int getDrawerGroupPosition() {
            if (value == PROTOCOL.value)
                return 3;
            return 0;
        }
        
        /**
         * Builds a ServerInfo by using value as the index into the name and icon arrays. The icon
         * resolves to -1 when the typed array holds no resource at that index, and the TypedArray
         * is recycled as soon as it has been read. PROTOCOL, WIFI_SECURITY, HELP, ACCOUNT_INFO and
         * WEB_FILTERING each get one placeholder StringPair child; the other items get no child
         * list.
         */
        public ServerInfo toDrawerItem() {

            ServerInfo item = new ServerInfo();
            Resources res = Application.appContext.getResources();
            String[] drawer_item_names = res.getStringArray(R.array.drawer_item_names);
            TypedArray drawer_item_icons = res.obtainTypedArray(R.array.drawer_item_icons);
            int icon = drawer_item_icons.getResourceId(value, -1);
            drawer_item_icons.recycle();
            item.setLabel(drawer_item_names[value]);
            item.setIconResId(icon);
            item.setIndex(value);
            ArrayList<StringPair> subItems = new ArrayList<StringPair>();
			
            if (value == NavDrawerItemId.PROTOCOL.toInt()) {
                String[] drawer_protocols_subitems = res.getStringArray(R.array.drawer_protocols_subitems);

                subItems.add(new StringPair());
                item.setItems(subItems);
            }
            else if (value == NavDrawerItemId.WIFI_SECURITY.toInt()) {
				subItems.add(new StringPair());
				item.setItems(subItems);
			}
			else if (value == NavDrawerItemId.HELP.toInt()) {
				subItems.add(new StringPair());
				item.setItems(subItems);
			}
			else if (value == NavDrawerItemId.ACCOUNT_INFO.toInt()) {
				subItems.add(new StringPair());
				item.setItems(subItems);
			}
			else if (value == NavDrawerItemId.WEB_FILTERING.toInt()) {
				subItems.add(new StringPair());
				item.setItems(subItems);
			}
            return item;
        }

        public int toInt() {
            return value;
        }
    }

	/**
	 * Clicks anywhere on the toolbar go to onToolbarNavigationClicked, which does nothing unless a
	 * subclass overrides it.
	 */
	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		toolbar.setTitle("");
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolbarNavigationClicked();
			}
		});
		setSupportActionBar(toolbar);

		// leftDrawerAdapter is assigned only in setupDrawers, which setContentView runs first, so
		// the icon and home-as-up appear only when a left drawer exists.
		if (leftDrawerAdapter != null) {
			toolbar.setNavigationIcon(R.drawable.ic_toolbar_navigation);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

    /**
     * Returns true in every path. The right drawer is built only when createRightDrawerItems
     * returns a list, and the left drawer only when createLeftAdapter returns an adapter.
     */
    private boolean setupDrawers() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		bottomLinksLayout = (LinearLayout) findViewById(R.id.bottomLinksLinearLayout);

		rightDrawerItems = createRightDrawerItems();
		if (rightDrawerItems != null) {
			rightDrawerList = (ExpandableListView) findViewById(R.id.right_drawer_list);
			// Expanding or collapsing a group in the right list re-checks whether the bottom links
			// still fit below it.
			attachGroupListeners(rightDrawerList);

			rightDrawerView = (FrameLayout) findViewById(R.id.rightFrameLayout);
			FontManager.applyFont(
				(ViewGroup) rightDrawerView,
				FontManager.titilliumRegular
			);

			rightDrawerAdapter = new DrawerListAdapter(this, rightDrawerItems);
			rightDrawerList.setAdapter(rightDrawerAdapter);
		}

		final VpnListAdapter leftAdapter = createLeftAdapter();
		if (leftAdapter != null) {
			final ProfileManager profileManager = ProfileManager.getInstance(this);
			Collection<VpnProfile> profiles = profileManager.getProfiles();
			// Loads the current profiles from the ProfileManager singleton into the adapter before
			// the adapter is attached to the list.
			leftAdapter.setProfiles(profiles);
			leftDrawerAdapter = leftAdapter;

			leftDrawerView = findViewById(R.id.left_drawer);
			leftDrawerList = (ExpandableListView) findViewById(R.id.left_drawer_list);
			// Adding automatic header
			headerView = createAutomaticHeader(profiles, profileManager, leftDrawerAdapter);
			leftDrawerList.setAdapter(leftDrawerAdapter);
			// Every group starts expanded; this reads the group count from leftDrawerAdapter, so
			// it must come after that field is assigned.
			expandAllGroups();
			leftDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// While drawerBusy is set, a tap only closes the drawer and returns true to
					// consume the click, leaving the selected profile unchanged.
					if (drawerBusy) {
						drawerLayout.closeDrawer(leftDrawerView);
						return true;
					}
					VpnProfile p = leftAdapter.getProfile(groupPosition, childPosition);
					Bundle eventBundle = new Bundle();
					eventBundle.putString("vpn_location", p.getName());
					AnalyticsLogger.logEvent(v.getContext(), "location_selected", eventBundle);
					// The profiles are compared by reference; the selection is stored and the list
					// refreshed only when a different profile is tapped.
					if (profileManager.getSelectedProfile() != p) {
						profileManager.setSelectedProfile(
							DrawerActivity.this,
							p
						);
						leftAdapter.notifyDataSetChanged();
					}
					// Choosing a concrete location removes the highlight that the automatic header
					// sets when it is picked.
					clearHeaderBackground();
					locationMenuPending = true;
					drawerLayout.closeDrawer(leftDrawerView);
					return false;
				}
			});

			final WebrootSearchEditText filterView = (WebrootSearchEditText) findViewById(R.id.left_drawer_filter);

			filterView.setTypeface(FontManager.titilliumRegular);
			filterView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The hint stays hidden while the field has focus and returns when focus
					// leaves.
					filterView.setHintHidden(hasFocus);
				}
			});
			filterView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each text change re-runs the adapter's filter with the full current text.
					leftAdapter.getFilter().filter(s);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			findViewById(R.id.left_drawer_filter_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap anywhere in the container focuses the field, and the keyboard is
					// requested only if the field actually gained focus.
					if (filterView.requestFocus()) {
						InputMethodManager imm = (InputMethodManager) Application.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(filterView, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});

			// This listener is installed only in the left-drawer branch, so without a left adapter
			// no drawer events reach the hooks below.
			drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
				@Override
				public void onDrawerOpened(View view) {
					if (view == leftDrawerView) {
						AnalyticsLogger.logEvent(view.getContext(), "location_menu_open", null);
						// Opening resets the flag, so it is true at close only if a location was
						// tapped while this drawer was open.
						locationMenuPending = false;
						SharedPreferences sp = getPreferences(MODE_PRIVATE);
						NavigationTutorial tourGuide;
						// The tutorial is advanced only when hasSeenTutorial is false and a
						// tutorial is active; getPreferences reads preferences private to this
						// activity class.
						if (sp.getBoolean("hasSeenTutorial", false) == false &&
							((tourGuide = NavigationTutorial.getActive()) != null)
							) {
							tourGuide.onLocationsDrawerOpened();
						}
					}
					if (view == rightDrawerView) {
						AnalyticsLogger.logEvent(view.getContext(), "settings_menu_open", null);
						settingsMenuPending = false;
						SharedPreferences sp = getPreferences(MODE_PRIVATE);
						NavigationTutorial tourGuide;
						if (sp.getBoolean("hasSeenTutorial", false) == false &&
							((tourGuide = NavigationTutorial.getActive()) != null)
							) {
							tourGuide.onSettingsDrawerOpened();
						}
					}
				}

				@Override
				public void onDrawerClosed(View view) {
					if (view == leftDrawerView) {
						AnalyticsLogger.logEvent(view.getContext(), "location_menu_closed", null);
						// Moving focus to the drawer and hiding the keyboard stops the filter
						// field from keeping the keyboard up after the drawer closes.
						leftDrawerView.requestFocus();
						InputMethodManager imm = (InputMethodManager) Application.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(leftDrawerView.getWindowToken(), 0);
						onLocationDrawerClosed(locationMenuPending);
					}
					if (view == rightDrawerView) {
						AnalyticsLogger.logEvent(view.getContext(), "settings_menu_closed", null);
						// Always passes false; settingsMenuPending plays no part here.
						onSettingsDrawerClosed(false);
					}
				}

				@Override
				public void onDrawerStateChanged(int newState) {
				}

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {

				}
			});
		}
		return true;
	}

	protected void onLocationDrawerClosed(boolean pending) {
	}

	protected void onToolbarNavigationClicked() {
	}

	protected void onSettingsDrawerClosed(boolean pending) {
	}

	/**
	 * Picks the last profile flagged isNearest, or failing that the first one flagged isPublic.
	 * The header is always inflated and added to the list, but its labels and click handlers are
	 * set only when a profile was found. The chosen profile's UUID is stored as the row tag and
	 * looked up again on each click, so the click acts on the entry the ProfileManager holds at
	 * that moment.
	 */
	private View createAutomaticHeader(Collection<VpnProfile> profiles, final ProfileManager profileManager, final VpnListAdapter adapter) {
		VpnProfile nearestProfile = null;
		for (VpnProfile p : profiles) {
			// The loop has no break, so when several profiles are flagged nearest the last one
			// wins.
			if (p.isNearest) {
				nearestProfile = p;
			}
		}
		if (nearestProfile == null) {
			for (VpnProfile profile : profiles) {
				if (profile.isPublic) {
					nearestProfile = profile;
					break;
				}
			}
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.menu_header, null);
		
		if (nearestProfile != null) {
			final View parentView = header.findViewById(R.id.parentView);
			ImageView vpnItemFlagImageView = (ImageView) header.findViewById(R.id.vpnItemFlagImageView);
			TextView vpnItemTitleTextView = (TextView) header.findViewById(R.id.vpnItemTitleTextView);
			ImageView vpnItemFavoritesImageView = (ImageView) header.findViewById(R.id.favoriteImageView);
			ImageView iconVpnItemImageView = (ImageView) header.findViewById(R.id.iconVpnItemImageView);
			TextView vpnServerName = (TextView) header.findViewById(R.id.locationServerTextView);
			vpnServerName.setTypeface(FontManager.titilliumRegular);
			vpnItemTitleTextView.setText(R.string.automatic);
			iconVpnItemImageView.setVisibility(View.GONE);
			vpnItemFlagImageView.setImageResource(R.drawable.webroot_automatic_icon);
			vpnItemFavoritesImageView.setImageResource(R.drawable.info);
			parentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (drawerBusy) {
						drawerLayout.closeDrawer(leftDrawerView);
						return;
					}
					String tag = (String) v.getTag();
					VpnProfile profile = profileManager.getProfileByUuid(tag);
					// The automatic flag is set even when this profile is already the selected
					// one.
					profile.isAutomatic = true;
					if (profileManager.getSelectedProfile() != profile) {
						profileManager.setSelectedProfile(
								DrawerActivity.this,
								profile
						);
						adapter.notifyDataSetChanged();
					}
					locationMenuPending = true;
					drawerLayout.closeDrawer(leftDrawerView);
					// The row stays highlighted until clearHeaderBackground runs after a concrete
					// location is chosen.
					int color = DrawerActivity.this.getResources().getColor(R.color.drawer_selected_item_bg);
					parentView.setBackgroundColor(color);
				}
			});
			vpnItemFavoritesImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ErrorDialogUtils.showErrorDialogByResources(v.getContext(),
							R.string.automatic_location,
							R.string.we_pick,
							null
					);
				}
			});
			// This UUID tag is what the click handler above reads back to find the profile.
			parentView.setTag(nearestProfile.getUUID());
		}
		leftDrawerList.addHeaderView(header);
		return header;
	}

	/**
	 * Does nothing when there is no header or the header has no parentView.
	 */
	private void clearHeaderBackground() {
    	if (headerView != null) {
    		View parentView = headerView.findViewById(R.id.parentView);
			if (parentView != null) {
				parentView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Expands groups 0 through getGroupCount() - 1 of the left list.
	 */
	private void expandAllGroups() {
		for (int i = 0; i < leftDrawerAdapter.getGroupCount(); i++) {
			leftDrawerList.expandGroup(i);
		}
	}

	private void attachGroupListeners(final ExpandableListView listView) {
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				updateBottomLinksVisibility(listView);
			}
		});

		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				updateBottomLinksVisibility(listView);
			}
		});
	}

	/**
	 * Waits for the next global layout so that child heights are measured, then removes itself so
	 * it runs once per call. It sums the heights of the list's current child views plus its top
	 * and bottom padding, and hides the bottom links when that total passes their top edge.
	 * Example: three children of 100 px with 10 px padding on each side give 320; with the links'
	 * top at 300 they are hidden, and at 400 they are shown. The listener is registered on
	 * rightDrawerList's tree observer.
	 */
	public void updateBottomLinksVisibility(final ExpandableListView listView) {
		rightDrawerList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rightDrawerList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int height = 0;
				for (int i = 0; i < listView.getChildCount(); i++) {
					View child = listView.getChildAt(i);
					height += child.getHeight();
				}
				height += listView.getPaddingTop() + listView.getPaddingBottom();

				if (height > bottomLinksLayout.getTop()) {
					bottomLinksLayout.setVisibility(View.GONE);

				} else {
					bottomLinksLayout.setVisibility(View.VISIBLE);
				}

			}
		});
	}

    /** Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu displayed each time it is prepared.
        return true;
    }

    /** Called when activity is created */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** Called when activity is started */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // only use ActionBar if we have initialized the activity
        if (drawerLayout == null || rightDrawerAdapter == null) {
            // Returning false shows no menu until both the drawer layout and the right adapter
            // exist.
            return false;
        }

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// open the locations drawer on selecting action bar app icon
		case android.R.id.home:
            // The left drawer opens only when isToolbarDrawerEnabled is false and no
            // NavigationTutorial is active. An already open drawer is left alone.
            if (!isToolbarDrawerEnabled()){
                if (NavigationTutorial.getActive() == null) {
                    if (drawerLayout.isDrawerOpen(leftDrawerView)) {
                        // do nothing
                    } else {
                        drawerLayout.openDrawer(leftDrawerView);
                    }
                }
            }
            return true;

		// open the settings drawer
		case R.id.menu_drawer:
            // The settings drawer opens only when no tutorial is active and it is not already
            // open; isToolbarDrawerEnabled is not checked here.
            if (NavigationTutorial.getActive() == null) {
                if (drawerLayout.isDrawerOpen(rightDrawerView)) {
                    // do nothing
                } else {
                    drawerLayout.openDrawer(rightDrawerView);
                }
            }
			return true;
		default:
		}
		// Ids not handled above go to the default handling.
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void setContentView(int layoutResID) {
        // Every layout a subclass sets is inflated into the shared shell through the ViewStub, so
        // later findViewById calls reach both the shell views and the subclass views.
        super.setContentView(R.layout.drawer_activity);
        final ViewStub stub = (ViewStub) findViewById(R.id.drawer_activity_content);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
        TextView version = (TextView) findViewById(R.id.copyright);
        version.setText(getString(R.string.webroot_version_s, "1.2.0.98"));

		TextView termsTextView = (TextView) findViewById(R.id.termsTextView);
		TextView privacyTextView = (TextView)findViewById(R.id.privacyPolicyTextView);

		termsTextView.setOnClickListener((View v) -> {
			openTermsLink(v);
		});
		privacyTextView.setOnClickListener((View v) -> {
			openPrivacyLink(v);
		});

		// setupDrawers must run before setupToolbar, because the toolbar icon depends on
		// leftDrawerAdapter being set.
		setupDrawers();
		setupToolbar();
    }

	private void openTermsLink(View v) {
		String termsUrl = LinkProvider.getTermsLink(this);
		AppUtils.openUrl(v.getContext(), termsUrl);
	}

	private void openPrivacyLink(View v) {
		String privacyUrl = LinkProvider.getPrivacyLink(this);
		AppUtils.openUrl(v.getContext(), privacyUrl);
	}

	/**
	 * Finds the toolbar's navigation button by comparing each ImageButton's drawable with the
	 * navigation icon by reference. Returns null when no child matches, for example when no icon
	 * was set. toolbar is assigned only in setupToolbar, so that must have run first.
	 */
	public View findNavigationButton() {
		int count = toolbar.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = toolbar.getChildAt(i);
			if (child instanceof ImageButton) {
				ImageButton btn = (ImageButton) child;
				if (btn.getDrawable() == toolbar.getNavigationIcon()) {
					return btn;
				}
			}
		}
		return null;
	}

	/**
	 * Ordering that tolerates nulls: null profiles sort first, then profiles with null names, then
	 * names in String.compareTo order, which is case-sensitive, so "Zurich" sorts before
	 * "amsterdam".
	 */
	public static class VpnNameComparator implements Comparator<VpnProfile> {
		@Override
		public int compare(VpnProfile first, VpnProfile second) {
			if (first == second)
				return 0;
			if (first == null)
				return -1;
			if (second == null)
				return 1;

			if (first.mName == null)
				return second.mName == null ? 0 : -1;
			if (second.mName == null)
				return 1;

			return first.mName.compareTo(second.mName);
		}
	}
}
