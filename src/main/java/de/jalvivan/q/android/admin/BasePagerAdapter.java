package de.jalvivan.q.android.admin;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

/**
 * PagerAdapter whose pages are made by {@link #instantiatePage(View, int)}; the pager passes
 * itself as body.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

	public abstract Object instantiatePage(View body, int position);

	@Override
	public Object instantiateItem(View container, int position) {
		return instantiatePage(container, position);
	}
}
