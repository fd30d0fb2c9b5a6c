/*
 * Page n is fragments.get(n), and the page count is the list size. The list is read on every call
 * and is not copied, so the caller's later changes show through.
 */
package com.pridero.dvr.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter for the security message screen, one fragment per page.
 */
public class AnfangAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public AnfangAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
