package com.PRIDATIA.SMPos;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager that holds the pages of its adapter and shows one of them at a time. The pages' views are
 * its own children, so a page reaches its pager through getPageView().getParent(). Every page
 * fills the pager. Used by Application.TerminalScreen (main and service page), ItemActionDialog
 * and ProductEditFragment.
 */
final class Pager extends ViewGroup {

    /**
     * Supplies the pages. instantiateItem creates the page for a position and adds its view to
     * the container; destroyItem removes it again.
     */
    abstract static class PagerAdapter {
        abstract Object instantiateItem(ViewGroup container, int position);

        abstract void destroyItem(ViewGroup container, int position, Object object);

        abstract int getCount();

        abstract boolean isViewFromObject(View view, Object object);
    }

    private PagerAdapter adapter = null;
    /* the objects the adapter returned, by position */
    private final ArrayList<Object> items = new ArrayList<>();
    private int currentItem = 0;

    Pager(Context context) {
        super(context);
    }

    /**
     * Destroys the pages of the old adapter and creates all pages of the new one, showing the
     * first. null only clears the pager.
     */
    void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item != null) {
                    adapter.destroyItem(this, i, item);
                }
            }
        }
        items.clear();
        adapter = newAdapter;
        currentItem = 0;
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                items.add(adapter.instantiateItem(this, i));
            }
        }
        showCurrent();
    }

    int getCurrentItem() {
        return currentItem;
    }

    /**
     * Positions outside the adapter's range are moved to the nearest page.
     */
    void setCurrentItem(int item) {
        if (adapter == null) {
            return;
        }
        int count = items.size();
        if (item >= count) {
            item = count - 1;
        }
        if (item < 0) {
            item = 0;
        }
        currentItem = item;
        showCurrent();
    }

    /* the current page's view is visible, every other child is gone */
    private void showCurrent() {
        Object current = (currentItem < items.size()) ? items.get(currentItem) : null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean shown = current != null && adapter != null && adapter.isViewFromObject(child, current);
            child.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        requestLayout();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // a page added while the adapter creates its items stays hidden until it is the current one
        showCurrent();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(
                Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.measure(childWidth, childHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(left, top, right, bottom);
            }
        }
    }
}
