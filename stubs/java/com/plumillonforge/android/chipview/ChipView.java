package com.plumillonforge.android.chipview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ChipView library's ChipView (JitPack only, not served here). Shows one view per
 * chip with the chip's text, laid out left to right in rows that wrap to the next row when full.
 * A tap on a chip goes to the OnChipClickListener. Chip views are built again whenever the chips
 * or their style change.
 */
public class ChipView extends ViewGroup {

    private final List<Chip> chips = new ArrayList<>();
    private int chipLayoutRes;
    private int chipBackgroundColor = 0xFFE0E0E0;
    private int chipPadding;
    private OnChipClickListener onChipClickListener;

    public ChipView(Context context) {
        super(context);
    }

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Chip chip) {
        chips.add(chip);
        refresh();
    }

    public void remove(Chip chip) {
        chips.remove(chip);
        refresh();
    }

    /**
     * A chip layout shows the text in its TextView @android:id/text1. Without one, each chip is a
     * plain TextView.
     */
    public void setChipLayoutRes(int layoutRes) {
        chipLayoutRes = layoutRes;
        refresh();
    }

    public void setChipBackgroundColor(int color) {
        chipBackgroundColor = color;
        refresh();
    }

    /** Padding in pixels on every side of each chip. */
    public void setChipPadding(int padding) {
        chipPadding = padding;
        refresh();
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        onChipClickListener = listener;
    }

    private void refresh() {
        removeAllViews();
        for (Chip chip : chips) {
            addView(createChipView(chip));
        }
    }

    private View createChipView(final Chip chip) {
        View view;
        TextView textView;
        if (chipLayoutRes != 0) {
            view = LayoutInflater.from(getContext()).inflate(chipLayoutRes, this, false);
            textView = (TextView) view.findViewById(android.R.id.text1);
        } else {
            textView = new TextView(getContext());
            view = textView;
        }
        textView.setText(chip.getText());

        GradientDrawable background = new GradientDrawable();
        background.setColor(chipBackgroundColor);
        background.setCornerRadius(dp(16));
        view.setBackground(background);
        view.setPadding(chipPadding, chipPadding, chipPadding, chipPadding);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChipClickListener != null) {
                    onChipClickListener.onChipClick(chip);
                }
            }
        });
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int spacing = dp(4);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            usedWidth = Math.max(usedWidth, x);
            x += spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int spacing = dp(4);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (x > 0 && x + width > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + width, top + height);
            x += width + spacing;
            rowHeight = Math.max(rowHeight, height);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
