/*
 * Stand-in for the ninegridlayout library's com.ninegridlayout.NineGridlayout: a ViewGroup that
 * shows up to 9 images (paths or URLs, loaded with Picasso) in square cells, 3 to a row (4 images
 * in 2 rows of 2). setImagesPathData with images makes the grid visible; with null or an empty
 * list it drops the images and hides itself (GONE).
 */
package com.ninegridlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class NineGridlayout extends ViewGroup {
    private static final int MAX_IMAGES = 9;

    private final int gap;
    private int columns = 3;

    public NineGridlayout(Context context) {
        this(context, null);
    }

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setImagesPathData(List<String> paths) {
        removeAllViews();
        if (paths == null || paths.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        int count = Math.min(paths.size(), MAX_IMAGES);
        columns = count == 4 ? 2 : 3;
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(0xFFDDDDDD);
            addView(imageView);
            String path = paths.get(i);
            if (path != null && path.length() > 0) {
                Picasso.with(getContext()).load(path).fit().centerCrop().into(imageView);
            }
        }
        setVisibility(VISIBLE);
        requestLayout();
    }

    private int cellSize(int width) {
        // Cells are a third of the width, also when the grid has 2 columns.
        return Math.max((width - getPaddingLeft() - getPaddingRight() - 2 * gap) / 3, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int cell = cellSize(width);
        int rows = (count + columns - 1) / columns;
        int childSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % columns) * (cell + gap);
            int top = getPaddingTop() + (i / columns) * (cell + gap);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
