/*
 * Backs a searchable, expandable list of VPN profiles kept in three sorted lists: favorites, most
 * recommended and all other locations. Only lists that hold profiles appear as groups, except all
 * locations, which is always the last group. groups and groupTitleResIds are rebuilt together so
 * that their positions line up. setProfiles and the filter refill the lists from a collection,
 * while setFavorite moves one profile between lists and sends the change to the server.
 * insertProfile and removeProfile edit the lists in place and neither rebuild groups nor notify
 * the list.
 */
package com.bravetro.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.smb.BraveTroClient;
import com.velrolio.sdk.smb.response.BaseResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.activities.DrawerActivity;
import com.bravetro.android.utils.ApiErrorUtils;
import com.bravetro.android.utils.ApiHelper;
import com.bravetro.android.utils.CountryTranslator;
import com.bravetro.android.utils.DialogUtils;
import com.bravetro.android.utils.FontManager;
import com.bravetro.android.utils.ImageLoader;
import com.bravetro.android.utils.LogoutHelper;
import com.webroot.mobile.wifisecurity.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VpnListAdapter extends BaseExpandableListAdapter implements Filterable {
	private final Activity activity;
	private LayoutInflater inflater;
	/**
	 * Row background for the selected profile, read once from resources.
	 */
	private int selectedColor;
	ImageLoader imageLoader;
    
	/**
	 * Title string for the entry of groups at the same index.
	 */
	private final ArrayList<Integer> groupTitleResIds = new ArrayList<Integer>();
	/**
	 * Holds the three lists below by reference, so edits to those lists show through groups
	 * directly.
	 */
	private ArrayList<ArrayList<VpnProfile>> groups = new ArrayList<ArrayList<VpnProfile>>();
	private ArrayList<VpnProfile> favorites= new ArrayList<VpnProfile>();
	private ArrayList<VpnProfile> recommended = new ArrayList<VpnProfile>();
	private ArrayList<VpnProfile> allLocations = new ArrayList<VpnProfile>();
	
    /**
     * Orders profiles inside each list and also decides which profiles setProfiles treats as
     * duplicates.
     */
    private DrawerActivity.VpnNameComparator comparator = new DrawerActivity.VpnNameComparator();

	/**
	 * Source of the selected profile and of the full profile set that the filter searches.
	 */
	private ProfileManager vpnManager;
	
	public VpnListAdapter(Activity activity) {
		this.activity = activity;
		// Runs before the other fields are set; with all lists empty it leaves one group, All
		// locations.
		rebuildGroups();
		
		vpnManager = ProfileManager.getInstance(activity);
		
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity);
		
		selectedColor = activity.getResources().getColor(R.color.drawer_selected_item_bg);
	}
	
	/**
	 * Example: no favorites and three recommended profiles give groups [recommended, allLocations]
	 * with titles [Most recommended, All locations]. Because the lists are added by reference,
	 * groups must be rebuilt whenever a list becomes empty or non-empty.
	 */
	private void rebuildGroups() {
		groups.clear();
		groupTitleResIds.clear();
		
		if (favorites.size() != 0) {
			groups.add(favorites);
			groupTitleResIds.add(R.string.Favorites);
		}
		
		if (recommended.size() != 0) {
			groups.add(recommended);
			groupTitleResIds.add(R.string.Most_recommended);
		}
		
		groups.add(allLocations);
		groupTitleResIds.add(R.string.All_locations);
	}
	
	/**
	 * Sorted insert. The list is chosen by isFavorite, then isMostRecommended, as setProfiles
	 * does. The profile goes before the first element that compares greater, so equal names land
	 * after existing ones. Example: inserting B into [A, C] places it at index 1; inserting D reaches i == 2 and
	 * appends. Does not rebuild groups.
	 */
	public void insertProfile(VpnProfile profile) {
		ArrayList<VpnProfile> list = null;
		
        if (profile.isFavorite) {
        	list = favorites;
        } else if (profile.isMostRecommended) {
        	list = recommended;
        } else {
        	list = allLocations;
        }
        
        //now we have list, where we insert our profile
        for (int i = 0; i <= list.size(); i++) {
        	if (i == list.size()) {
        		list.add(profile);
        		break;
        		
        	} else if (comparator.compare(profile, list.get(i)) < 0) {
        		list.add(i, profile);
        		break;
        	}
        }
	}
	
	/**
	 * Profiles pass through a TreeSet, so each list comes out sorted by the comparator; of
	 * profiles that compare equal, only the first one added is kept. Rebuilds groups but does not
	 * notify the list.
	 */
	public void setProfiles(Collection<VpnProfile> profiles) {
		clearProfiles();

		TreeSet<VpnProfile> set = new TreeSet<VpnProfile>(comparator);
		set.addAll(profiles);
		
		for (VpnProfile p : set) {
			if (p.isFavorite) {
				favorites.add(p);
			} else if (p.isMostRecommended) {
				recommended.add(p);
			} else {
				allLocations.add(p);
			}
		}
		
		rebuildGroups();
	}

	/**
	 * Positions refer to the current groups, so an empty favorites list moves recommended to
	 * position 0.
	 */
	public VpnProfile getProfile(int groupPosition, int childPosition) {
		return (groups.get(groupPosition).get(childPosition));

	}
	
	/**
	 * Removes the first equal element from each grouped list; lists that are not in groups are not
	 * searched, and groups are not rebuilt.
	 */
	public void removeProfile(VpnProfile profile) {
		for (ArrayList<VpnProfile> pl : groups) {
			pl.remove(profile);
		}
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getChildView( final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// A new holder is made and bound on every call rather than stored on the view, so each
		// bind looks up the child views again.
		VpnItemHolder holder = new VpnItemHolder();

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.vpn_list_item, parent, false);
		}
		holder.bindViews(convertView);
		VpnProfile profile = getProfile(groupPosition, childPosition);

		// The shown name is translated, while the filter matches against the untranslated name.
		holder.titleText.setText(CountryTranslator.getInstance(activity).translate(profile.getName()));
		
		String flagUrl = profile.mFlagImageUrl;
		
		// The favorite star is made visible only for profiles that have a flag image URL; a
		// recycled row loses the flag and star of its last profile.
		if (flagUrl != null) {
			imageLoader.displayImage(flagUrl, holder.flagImage);	
			holder.favoriteIcon.setVisibility(View.VISIBLE);
		} else {
			holder.flagImage.setImageDrawable(null);
			holder.favoriteIcon.setVisibility(View.INVISIBLE);
		}
		
		
		// Only a non-automatic selection equal to this profile is highlighted; with an automatic
		// selection every row is cleared to color 0, which is transparent.
		VpnProfile profileSelected = vpnManager.getSelectedProfile();
		
		if (profileSelected != null) {
			if (profileSelected.isAutomatic) {
				holder.parentView.setBackgroundColor(0);
				
			} else {
				if (profileSelected.equals(profile)) {
					holder.parentView.setBackgroundColor(selectedColor);
					
				} else {
					holder.parentView.setBackgroundColor(0);
					
				}
			}
			
		}
   
		
		// Pressed and focused states show the opposite star, so a press previews the toggle. The
		// empty state set matches any state and must come last, because a StateListDrawable uses
		// the first entry that matches.
		StateListDrawable d = new StateListDrawable();
		
		if (profile.isFavorite) {
			d.addState(new int[] { android.R.attr.state_pressed }, activity.getResources()
					.getDrawable(R.drawable.gray_star));
			d.addState(new int[] { android.R.attr.state_focused }, activity.getResources()
					.getDrawable(R.drawable.gray_star));
			d.addState(new int[] {}, activity.getResources().getDrawable(R.drawable.green_star));	
		} else {
			d.addState(new int[] { android.R.attr.state_pressed }, activity.getResources()
					.getDrawable(R.drawable.green_star));
			d.addState(new int[] { android.R.attr.state_focused }, activity.getResources()
					.getDrawable(R.drawable.green_star));
			d.addState(new int[] {}, activity.getResources().getDrawable(R.drawable.gray_star));

		}

		holder.favoriteIcon.setImageDrawable(d);
		// The handler looks the profile up by the positions captured at bind time, so it acts on
		// whichever profile sits there when clicked.
		holder.favoriteIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				VpnProfile profile = getProfile(groupPosition, childPosition);			
				setFavorite(profile,!profile.isFavorite);
			}
			
		});

		// The icon follows the list the group shows; empty lists have no group.
		ArrayList<VpnProfile> group = groups.get(groupPosition);
		if (group == favorites) {
			holder.typeIcon.setImageResource(R.drawable.favorites);
		} else if (group == recommended) {
			holder.typeIcon.setImageResource(R.drawable.privat);
		} else if (group == allLocations) {
			holder.typeIcon.setImageResource(R.drawable.publik);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs on the filter's worker thread and reads the full profile set from the
				// profile manager rather than the shown lists, so each query starts from all
				// profiles.
				FilterResults results = new FilterResults();
				ArrayList<VpnProfile> validItems = new ArrayList<>();
				Collection<VpnProfile> profiles = vpnManager.getProfiles();
				CharSequence query = constraint.toString().trim().toLowerCase();
				
				// An empty or blank query keeps every profile; otherwise matching is a
				// case-insensitive substring test. Example: the query ' FR ' becomes 'fr' and
				// matches the name 'France'.
				if (query.length() == 0) {
					validItems.addAll(profiles);
				} else {
					for (VpnProfile profile : profiles) {
						final String name = profile.getName();
						if (name.toLowerCase().contains(query)) {
							validItems.add(profile);
						}
					}
				}
				
				results.count = validItems.size();
				results.values = validItems;
				
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread; setProfiles clears the lists again, refills them and
				// rebuilds groups, and then the list is told to redraw.
				clearProfiles();
				
				@SuppressWarnings("unchecked")
				ArrayList<VpnProfile> filteredProfiles = (ArrayList<VpnProfile>)results.values;
				setProfiles(filteredProfiles);
				
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A new group view is inflated on every call; convertView is not reused.
		VpnGroupHolder holder = new VpnGroupHolder();
		View v = inflater.inflate(R.layout.item_vpn_group, parent, false);
		holder.bindViews(v);
		
		int resId = groupTitleResIds.get(groupPosition); 
		holder.titleText.setText(resId);
		// The expand arrow is turned 90 degrees while the group is expanded.
		holder.expandIcon.setRotation(isExpanded ? 90 : 0);
		
		((ExpandableListView) parent).expandGroup(groupPosition);

		return v;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Clears only the lists that are currently in groups; groups itself keeps its entries until
	 * rebuildGroups runs.
	 */
	public void clearProfiles() {
		for (ArrayList<VpnProfile> l : groups) {
			if (l!= null) {
				l.clear();
			}
		}
	}
	
	/**
	 * Order matters: the profile is removed while still filed under its old flag, then the flag is
	 * flipped, then insertProfile files it into the list the new flag selects. The lists change at
	 * once, before the server replies.
	 */
	public void setFavorite(final VpnProfile profile, boolean favorite) {
		removeProfile(profile);
		profile.isFavorite = favorite;
		insertProfile(profile);
		
		if(favorite) {
			// Both server callbacks only log or show messages and never touch the lists. A
			// successful response whose headers mark the account as expired shows a dialog whose
			// button logs the user out.
			BraveTroClient.getInstance().addFavorite(AppSettings.getSessionToken(), profile.getUUID(), new Callback<BaseResponse>(){

				@Override
				public void onFailure(Call<BaseResponse> call, Throwable t) {
					Log.e("FAVORITES", profile.getName() + ", add to favorites error: " + t.getMessage());
				}

				@Override
				public void onResponse(Call<BaseResponse> call,	Response<BaseResponse> response) {			
					if (response.isSuccessful()) {
						if (ApiHelper.isAccountExpired(response.headers())) {
							DialogUtils.showAlertDialog(activity, R.string.empty, R.string.your_account_is_expired_contact, R.string.ok,
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {
											LogoutHelper.logout(activity, true, false);
										}
									});
						} else {
							Log.i("FAVORITES", profile.getName() + " was added to favorites");
						}
					} else {
						ApiErrorUtils.showFavoriteError(activity, response);
					}
				} 			
			});
		} else {
			BraveTroClient.getInstance().removeFavorite(AppSettings.getSessionToken(), profile.getUUID(), new Callback<BaseResponse>(){

				@Override
				public void onFailure(Call<BaseResponse> call, Throwable t) {
					Log.e("FAVORITES", profile.getName() + ", remove from favorites error: " + t.getMessage());
				}

				@Override
				public void onResponse(Call<BaseResponse> call,	Response<BaseResponse> response) {
					if (response.isSuccessful()) {
						if (ApiHelper.isAccountExpired(response.headers())) {
							DialogUtils.showAlertDialog(activity, R.string.empty, R.string.your_account_is_expired_contact, R.string.ok,
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {
											LogoutHelper.logout(activity, true, false);
										}
									});
						} 
						Log.i("FAVORITES", profile.getName() + " was removed from favorites");
					} else {
						ApiErrorUtils.showFavoriteError(activity, response);
					}
				} 
			});
		}
		// Needed because the move can empty or fill a list; for example, the first favorite adds a
		// Favorites group at position 0 and shifts the other groups down.
		rebuildGroups();
		notifyDataSetChanged();
	}
	/**
	 * *****************************************
	 * View Holders
	 * *******************************************
	 */
	private class VpnGroupHolder {
		private ImageView groupIcon;
		private TextView titleText;
		private ImageView expandIcon;
		private View parentView;

		public void bindViews(View v) {
			groupIcon = (ImageView) v.findViewById(R.id.vpnGroupImageView);
			titleText = (TextView) v.findViewById(R.id.vpnGroupTextView);
			expandIcon = (ImageView) v.findViewById(R.id.vpnExpandImageView);

			parentView = v.findViewById(R.id.parentView);
			
			titleText.setTypeface(FontManager.titilliumRegular);
		}
	}

	/**
	 * Holds a profile row's views, looked up by id on each bind, and applies the title font.
	 */
	private class VpnItemHolder {
		private View parentView;
		private TextView titleText;
		private CircleImageView flagImage;
		private ImageView favoriteIcon;
		private ImageView typeIcon;

		public void bindViews(View v) {
			parentView = v.findViewById(R.id.parentView);
			flagImage = (CircleImageView) v.findViewById(R.id.vpnItemFlagImageView);
			titleText = (TextView) v.findViewById(R.id.vpnItemTitleTextView);
			favoriteIcon = (ImageView) v.findViewById(R.id.favoriteImageView);
			typeIcon = (ImageView) v.findViewById(R.id.iconVpnItemImageView);
			
			titleText.setTypeface(FontManager.titilliumRegular);
		}
	}
	

}
