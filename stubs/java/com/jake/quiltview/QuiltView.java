package com.jake.quiltview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Stand-in for QuiltView (com.jake.quiltview, not served here): lays image patches out as a
 * quilt of square cells, two to a row. With an odd number of images the first one spans the
 * whole first row.
 */
public class QuiltView extends ViewGroup {

    public QuiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPatchImages(ArrayList<ImageView> images) {
        for (ImageView image : images) {
            addView(image);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = (width - getPaddingLeft() - getPaddingRight()) / 2;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            int cellWidth = isWide(i) ? cell * 2 : cell;
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
        }
        int rows = (count + 1) / 2;
        setMeasuredDimension(width,
                resolveSize(rows * cell + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = (r - l - getPaddingLeft() - getPaddingRight()) / 2;
        // Counting the wide first patch as two cells puts every patch at cell index i or i + 1.
        int offset = getChildCount() % 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = i == 0 ? 0 : i + offset;
            int left = getPaddingLeft() + (position % 2) * cell;
            int top = getPaddingTop() + (position / 2) * cell;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private boolean isWide(int index) {
        return index == 0 && getChildCount() % 2 == 1;
    }
}
