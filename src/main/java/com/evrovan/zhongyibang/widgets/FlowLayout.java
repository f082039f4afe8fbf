/*
 * Measures and places children in rows: onMeasure wraps a row when the next child would pass the
 * inner width and sizes the view from the widest row and the summed row heights, and placeChildren
 * repeats the same wrap rule so the positions match that size. The LayoutParams overrides give
 * every child MarginLayoutParams, which both passes cast to.
 */
package com.evrovan.zhongyibang.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps onto a new line when one does not fit; child
 * margins count.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width there is no limit, so all children stay on one row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, lineHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the full width, with nothing counted as used.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // x > 0 keeps a child wider than the row on a row of its own instead of wrapping
            // before it. With 300 pixels and widths 120, 120, 120, the third wraps: rows are 240
            // and 120 wide.
            if (bounded && x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            x += w;
            widest = Math.max(widest, x);
            lineHeight = Math.max(lineHeight, h);
        }
        // resolveSize caps the wanted size to an AT_MOST spec and takes an EXACTLY spec as given.
        int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Places the children and gives the bottom of the lowest one.
     */
    protected int placeChildren(int width) {
        int maxWidth = width - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, lines = 0;
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // lines == 0 opens the first row without moving down; later rows start below the
            // tallest child of the previous one.
            if (lines == 0 || (x > 0 && x + w > maxWidth)) {
                if (lines > 0) {
                    y += lineHeight;
                }
                x = 0;
                lineHeight = 0;
                lines++;
            }
            int left = getPaddingLeft() + x + lp.leftMargin;
            int top = getPaddingTop() + y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
            // Bottom margins and padding are not in the returned value.
            bottom = Math.max(bottom, top + child.getMeasuredHeight());
        }
        return bottom;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Row breaks use the width this view was laid out at.
        placeChildren(r - l);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Children added with other LayoutParams are converted by
        // generateLayoutParams(LayoutParams), keeping the casts above valid.
        return p instanceof MarginLayoutParams;
    }
}
