/*
 * Shows the current page title between two arrow images, hiding the left arrow on the first page
 * and the right one on the last. init records the start position, the page count and the title
 * provider. setArrows sets the images, and onPageSelected moves the position once the view is
 * registered with a pager as its page change listener. Each of them then calls update to redraw,
 * and scroll callbacks are ignored.
 */
package de.jalvivan.q.android.admin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * Title bar above a ViewPager: shows the title of the current page, with an arrow to the left
 * while a previous page exists and an arrow to the right while a next page exists.
 */
public class ViewPagerIndicator extends RelativeLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Gives the title shown for a page.
	 */
	public interface PageTitleProvider {
		String pageTitle(int page);
	}

	private final ImageView left;
	private final ImageView right;
	private final TextView title;
	private PageTitleProvider titleProvider;
	private int current;
	private int size;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		left = new ImageView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		addView(left, lp);

		right = new ImageView(context);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		addView(right, lp);

		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(title, lp);
	}

	public void init(int startPos, int size, PageTitleProvider titleProvider) {
		this.current = startPos;
		this.size = size;
		this.titleProvider = titleProvider;
		update();
	}

	public void setArrows(Drawable right, Drawable left) {
		this.right.setImageDrawable(right);
		this.left.setImageDrawable(left);
		update();
	}

	/**
	 * The title text changes only once a provider is set, so calls before init just toggle the
	 * arrows. With size 3, current 0 hides the left arrow and shows the right one, and current 2
	 * does the reverse; size 1 hides both. INVISIBLE rather than GONE keeps the space the arrows
	 * take up.
	 */
	private void update() {
		if (titleProvider != null) {
			title.setText(titleProvider.pageTitle(current));
		}
		left.setVisibility(current > 0 ? View.VISIBLE : View.INVISIBLE);
		right.setVisibility(current < size - 1 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		current = position;
		update();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
