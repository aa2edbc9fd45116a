/*
 * Vertical layout that draws a two-level Adapter. Each parent that has children shows its header
 * view and then rows of itemColumn equally weighted child views. The last row is padded with blank
 * views. A DataSetObserver rebuilds every row whenever the adapter notifies, the adapter changes
 * or the click listener changes. Header and child clicks go to one OnItemClickListener with a flag
 * that tells them apart.
 */
package cn.lanvevia.org.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.lanvevia.org.R;

public class SubjectView extends LinearLayout {
    private OnItemClickListener onItemClickListener;
    private OnClickListener onParentViewClickListener;
    private OnClickListener onChildViewClickListener;
    private Adapter mAdapter;
    /**
     * itemMargin is in pixels and sets both the padding and every cell's margin on all sides.
     * itemColumn is the number of cells per row.
     */
    private int itemMargin, itemColumn;
    /**
     * Set only while OnDataSetChanged rebuilds, so that the overridden requestLayout ignores the
     * calls made by each addView.
     */
    private boolean requestLayoutFromOnDataSetChanged;
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            OnDataSetChanged();
        }
    };

    public SubjectView(Context context) {
        super(context);
        init(context, null);
    }

    public SubjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SubjectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SubjectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Defaults are 5 px and 4 columns. Padding equal to the cell margin makes edge gaps match the
     * gaps between cells, for example 5 + 5 = 10 px each.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SubjectView);
        itemMargin = a.getDimensionPixelSize(R.styleable.SubjectView_itemMargin, 5);
        itemColumn = a.getInteger(R.styleable.SubjectView_itemNumColumns, 4);
        a.recycle();
        setOrientation(LinearLayout.VERTICAL);
        setPadding(itemMargin, itemMargin, itemMargin, itemMargin);
    }

    /**
     * Rebuilds every child view from the adapter and ends with one layout request.
     */
    private void OnDataSetChanged() {
        // suppress layout requests while rebuilding the children
        requestLayoutFromOnDataSetChanged = true;

        removeAllViews();
        if (mAdapter != null) {
            int FILL = LinearLayout.LayoutParams.MATCH_PARENT,
                    WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
            {
                int parentSize = mAdapter.getCount();
                LinearLayout.LayoutParams params_ = new LinearLayout.LayoutParams(FILL, WRAP);
                // Width MATCH_PARENT with weight 1 makes the cells in a row share its width
                // equally.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FILL, FILL);
                params.weight = 1;
                params.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
                for (int i = 0; i < parentSize; i++) {
                    int size = mAdapter.getChildCount(i);
                    // A parent with no children is skipped, and its header view is not added
                    // either.
                    if (size > 0) {
                        View parent = mAdapter.getView(i);
                        if (parent != null) {
                            if (onParentViewClickListener != null) {
                                parent.setOnClickListener(onParentViewClickListener);
                            }

                            addView(mAdapter.getView(i));
                        }

                        LinearLayout ll = null;
                        for (int j = 0; j < size; j++) {
                            // Starts a new row at j = 0, itemColumn, 2*itemColumn and so on. Six
                            // children in 4 columns give rows of 4 and 2.
                            if (j % itemColumn == 0) {
                                ll = new LinearLayout(getContext());
                                ll.setOrientation(LinearLayout.HORIZONTAL);
                                ll.setLayoutParams(params_);
                                addView(ll, params_);
                            }

                            View child = mAdapter.getChildView(i, j);
                            if (child != null) {
                                // A null listener clears any earlier one, matching the state after
                                // the listener is removed.
                                child.setOnClickListener(onChildViewClickListener);
                                ll.addView(child, params);
                            }
                        }
                        // pad the last row with empty views so items keep the same width
                        int childCount = ll.getChildCount();
                        // With 6 children in 4 columns, the second row gets 2 blank views so its
                        // cells keep the same width as the first row's.
                        for (int j = childCount; j < itemColumn; j++) {
                            View child = new View(getContext());
                            ll.addView(child, params);
                        }
                    }
                }
            }
        }
        // Clear the flag before requesting layout, otherwise the override would drop this single
        // request too.
        requestLayoutFromOnDataSetChanged = false;
        requestLayout();
    }

    public void setItemMarginWithPx(int margin) {
        if (margin >= 0) {
            itemMargin = margin;
            requestLayout();
        }
    }

    public void setItemMarginWithDp(float margin) {
        if (margin >= 0) {
            itemMargin = (int) (getContext().getResources().getDisplayMetrics().density * margin);
            requestLayout();
        }
    }

    /**
     * Values of 0 or less are ignored, which keeps the row-break modulo from dividing by zero.
     */
    public void setItemColumn(int column) {
        if (column > 0) {
            itemColumn = column;
            requestLayout();
        }
    }

    @Override
    public void requestLayout() {
        if (!requestLayoutFromOnDataSetChanged) {
            super.requestLayout();
        }
    }

    /**
     * Moves the observer from the old adapter to the new one and rebuilds at once; a null adapter
     * leaves the view empty.
     */
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(observer);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerObserver(observer);
        }
        observer.onChanged();
    }

    /**
     * Rebuilds so that the existing header and child views get the new listeners or lose them.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        if (onItemClickListener == null) {
            onParentViewClickListener = null;
            onChildViewClickListener = null;
        } else {
            genOnClickListener();
        }
        observer.onChanged();
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * Both listeners are created together, so checking one is enough. They read
     * onItemClickListener at click time, so a later replacement takes effect without recreating
     * them.
     */
    private void genOnClickListener() {
        if (onParentViewClickListener == null) {
            onParentViewClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(SubjectView.this, v, false);
                }
            };
            onChildViewClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(SubjectView.this, v, true);
                }
            };
        }

    }

    public interface OnItemClickListener {
        void onItemClick(SubjectView parent, View v, boolean isChild);
    }

    /**
     * Child methods default to zero children and null views, so a parent whose adapter keeps these
     * defaults is not drawn.
     */
    public abstract static class Adapter {
        private DataSetObservable observable = new DataSetObservable();

        /**
         * 获取数组中的数量
         */
        public abstract int getCount();

        public abstract Object getItem(int position);

        public abstract View getView(int position);

        public int getChildCount(int parentPosition) {
            return 0;
        }

        public Object getChild(int parentPosition, int position) {
            return null;
        }

        public View getChildView(int parentPosition, int position) {
            return null;
        }

        public void notifyDataSetChanged() {
            observable.notifyChanged();
        }

        /**
         * Private, but SubjectView can call it because Adapter is nested in it.
         */
        private void registerObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
        }

        private void unregisterObserver(DataSetObserver observer) {
            if (observer != null) {
                observable.unregisterObserver(observer);
            }
        }
    }
}
