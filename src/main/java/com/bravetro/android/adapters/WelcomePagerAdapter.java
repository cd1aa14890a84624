/*
 * Supplies the welcome pager with one inflated page per image resource, each showing an image, a
 * title and a description taken from the arrays at the same position. The page count comes from
 * the image array, so the title and description arrays must be at least as long. Each page view is
 * added to the container and returned as its own key, which isViewFromObject compares by identity
 * and destroyItem removes.
 */
package com.bravetro.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.webroot.mobile.wifisecurity.R;

import java.util.ArrayList;

public class WelcomePagerAdapter extends PagerAdapter {
	
	private Activity activity;
	private int[] imageResIds;
	private final int[] titleResIds;
	private final int[] descResIds;
    private final LayoutInflater inflater;
    private final ArrayList<Typeface> typefaces;
    
    public WelcomePagerAdapter(Activity activity, int[] imageResIds, int[] titleResIds, int[] descResIds, ArrayList<Typeface> typefaces) {
		this.activity = activity;
		this.imageResIds = imageResIds;
		this.titleResIds = titleResIds;		
		this.descResIds = descResIds;
		this.typefaces = typefaces;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return imageResIds.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = inflater.inflate(R.layout.item_welcome, container, false);
 
        ImageView imageView = (ImageView) itemView.findViewById(R.id.welcomeImageView);
        TextView title = (TextView) itemView.findViewById(R.id.welcomeTitleTextView);
        TextView desc = (TextView) itemView.findViewById(R.id.welcomeDescTextView);
        
        imageView.setImageResource(imageResIds[position]);
        title.setText(titleResIds[position]);
        desc.setText(descResIds[position]);
        
        // When typefaces are given, the list needs at least two: index 0 is for the title and
        // index 1 for the description.
        if (typefaces != null) {
            title.setTypeface(typefaces.get(0));
            desc.setTypeface(typefaces.get(1));
        }
        
        // The pager expects instantiateItem to add the page itself; the returned view is the
        // object later passed to destroyItem.
        container.addView(itemView);
        return itemView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
