/*
 * Lets a grid nested in a scrolling page size itself to fit every item, by replacing the height
 * limit while it is measured.
 */
package com.valrarix.livewallpaper.Functional;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, is as tall as all its rows, so that it scrolls with the page
 * around it instead of on its own.
 */
public class ExpandableHeightGridView extends GridView {
    /**
     * Off by default, so an unexpanded grid measures like a plain GridView.
     */
    boolean expanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // MEASURED_SIZE_MASK is the largest size a measure spec can hold, so AT_MOST with it
            // lets the grid reach its full content height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
