// Stand-in for androidx.viewpager.widget.ViewPager (AAR, not on Maven Central): the members the app calls.
// Keeps the current page and its neighbours instantiated through the adapter, shows the current page over
// the full size of the pager and turns pages on a horizontal swipe.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static final int SCROLL_STATE_IDLE = 0;

    private static final class ItemInfo {
        final Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<ItemInfo> items = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private final int touchSlop;
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int curItem;
    private float downX;
    private float downY;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            this.adapter.startUpdate(this);
            for (ItemInfo ii : items) {
                this.adapter.destroyItem(this, ii.position, ii.object);
            }
            this.adapter.finishUpdate(this);
            items.clear();
        }
        this.adapter = adapter;
        curItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == curItem) {
            return;
        }
        curItem = item;
        populate();
        // Pages change at once here, unlike the library, which scrolls to the new page smoothly
        // and reports onPageScrolled and the dragging and settling states along the way; this stub
        // never calls onPageScrolled and reports only the idle state.
        if (listener != null) {
            listener.onPageSelected(item);
            listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }

    private void dataSetChanged() {
        adapter.startUpdate(this);
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int newPos = adapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_NONE) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
            } else if (newPos >= 0) {
                ii.position = newPos;
            }
        }
        adapter.finishUpdate(this);
        curItem = Math.max(0, Math.min(curItem, adapter.getCount() - 1));
        populate();
    }

    private void populate() {
        int count = adapter.getCount();
        adapter.startUpdate(this);
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (Math.abs(ii.position - curItem) > 1) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = Math.max(0, curItem - 1); pos <= Math.min(count - 1, curItem + 1); pos++) {
            if (infoForPosition(pos) == null) {
                items.add(new ItemInfo(adapter.instantiateItem(this, pos), pos));
            }
        }
        // The library also calls setPrimaryItem on the adapter for the current page during
        // populate, but this stub never does.
        adapter.finishUpdate(this);
        requestLayout();
        invalidate();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private int positionOfChild(View child, int index) {
        if (adapter != null) {
            for (ItemInfo ii : items) {
                if (adapter.isViewFromObject(child, ii.object)) {
                    return ii.position;
                }
            }
        }
        return index;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int w = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (positionOfChild(child, i) - curItem) * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // The library starts a drag only when the horizontal distance is more than twice
                // the vertical one, but here it only needs to be larger.
                return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                // Unlike the library, this stub ignores release velocity and the distance dragged,
                // so any swipe past the touch slop turns exactly one page.
                if (Math.abs(dx) > touchSlop) {
                    setCurrentItem(dx < 0 ? curItem + 1 : curItem - 1);
                }
                return true;
            default:
                return true;
        }
    }
}
