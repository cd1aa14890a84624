/*
 * Serves as a base fragment for a paged welcome flow. Subclasses use two hooks: initPages runs
 * once from onCreate, and refreshPages runs on every resume just before the indicator is bound to
 * the pager.
 */
package com.bravetro.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.bravetro.android.utils.CirclePageIndicator;
import com.webroot.mobile.wifisecurity.R;

public class WelcomePageFragment extends Fragment {

	public ViewPager pager;
	public CirclePageIndicator indicator;
	/**
	 * Filled only by subclasses; the base class never reads or assigns it.
	 */
	public int[] pageIds;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initPages();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_welcome, container, false);
	}

	@Override
	public void onResume() {
		refreshPages();
		// pager and indicator must already be assigned by a subclass, because the base class never
		// sets them.
		indicator.setViewPager(pager);
		super.onResume();

	}

	
	// Overridden by subclasses to set up the pages
	protected void initPages() {
	}
	
	// Overridden by subclasses to refresh the pages before the indicator is bound
	protected void refreshPages() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
}
