/*
 * Extends ListView with sticky section headers, pull-to-refresh and a load-more footer, which
 * share the touch and draw paths. setAdapter wraps the given adapter in AdapterWrapper, or in
 * SectionIndexerAdapterWrapper when it is a SectionIndexer. After the normal children are drawn,
 * dispatchDraw paints the first visible row's section header at the top edge and shifts it up as
 * the next section's first row reaches it. onTouchEvent turns a downward drag at the top of the
 * list into growth of a refresh header. A release past mRefreshHeight calls
 * IXListViewListener.onRefresh, and the owner ends the refresh with stopRefresh. A click on the
 * footer starts onLoadMore, which stopLoadMore ends.
 */
package com.velderix.reid.sports;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velderix.reid.R;

/**
 * ListView whose section header (StickyListHeadersAdapter.getHeaderView) stays at the top while the rows of
 * its section scroll under it, pushed up by the next section's header; with pull-down-to-refresh and a
 * "load more" footer reported to an IXListViewListener. After emilsjolander/StickyListHeaders and
 * Maxwin-z/XListView-Android (both Apache License 2.0).
 */
public class StickyListHeadersListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final float OFFSET_RATIO = 1.8f; // the header follows the finger at this fraction

    /**
     * Typed as AdapterWrapper so dispatchDraw can call isSectionStart; it is null when no adapter
     * is set.
     */
    private AdapterWrapper mAdapter;
    /**
     * Passed back as convertView on every draw of the floating header; it is never attached to the
     * list as a child.
     */
    private View mStickyHeader;
    /**
     * Receives the scroll callbacks that onScroll and onScrollStateChanged forward, because the
     * list registers itself as its own OnScrollListener.
     */
    private OnScrollListener mScrollListener;
    private IXListViewListener mListener;

    private final LinearLayout mHeaderView, mHeaderContent;
    private final TextView mHeaderHint, mHeaderTime;
    private final TextView mFooterView;
    private final int mRefreshHeight;
    /**
     * mPulling marks a drag that is resizing the header. mRefreshing and mLoading mark a listener
     * call that stopRefresh or stopLoadMore has not yet ended.
     */
    private boolean mPullRefresh, mPullLoad, mRefreshing, mLoading, mPulling;
    /**
     * -1 means no touch position is recorded; otherwise it holds the raw Y of the last event
     * handled.
     */
    private float mLastY = -1;

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60 dp in pixels. It is the height a pull must pass to refresh, the height the header
        // keeps while refreshing, and the footer's minimum height.
        mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        // the list measures a header at its own wish, so the pulled height is set on the content inside it
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setOrientation(LinearLayout.VERTICAL);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderHint = new TextView(context);
        mHeaderHint.setText(R.string.sports_list_pull_refresh);
        mHeaderTime = new TextView(context);
        mHeaderContent.addView(mHeaderHint);
        mHeaderContent.addView(mHeaderTime);
        mHeaderView = new LinearLayout(context);
        // The content starts at height 0, so the refresh header takes no space until it is pulled.
        mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Not selectable; it takes list position 0, which dispatchDraw removes again through
        // getHeaderViewsCount.
        addHeaderView(mHeaderView, null, false);

        mFooterView = new TextView(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setMinHeight(mRefreshHeight);
        mFooterView.setText(R.string.sports_list_load_more);
        // Hidden until setPullLoadEnable(true) is called.
        mFooterView.setVisibility(GONE);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(mFooterView, null, false);

        // Callers attach their own listener with setMyScrollListener, and this one forwards to it.
        super.setOnScrollListener(this);
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        if (adapter == null) {
            mAdapter = null;
        } else if (adapter instanceof SectionIndexer) {
            mAdapter = new SectionIndexerAdapterWrapper(getContext(), adapter);
        } else {
            mAdapter = new AdapterWrapper(getContext(), adapter);
        }
        // The cast holds because both wrappers are AdapterWrapper subtypes of BaseAdapter; a null
        // adapter is passed on as null.
        super.setAdapter((ListAdapter) mAdapter);
    }

    public void setMyScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefresh = enable;
        if (!enable) {
            // Disabling collapses any open header; mRefreshing is left unchanged.
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoad = enable;
        mFooterView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        if (mRefreshing) {
            mRefreshing = false;
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (mLoading) {
            mLoading = false;
            mFooterView.setText(R.string.sports_list_load_more);
        }
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    private void startLoadMore() {
        // Ignores clicks while loading is disabled or while an earlier load is still running.
        if (!mPullLoad || mLoading) {
            return;
        }
        mLoading = true;
        mFooterView.setText(R.string.sports_list_loading);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        // A negative height from an upward drag is clamped to 0.
        mHeaderContent.getLayoutParams().height = Math.max(0, height);
        mHeaderContent.requestLayout();
        // While refreshing, the hint keeps the refreshing text set on release. Otherwise it shows
        // the release text only above mRefreshHeight, for example at 121 px against 120.
        if (!mRefreshing) {
            mHeaderHint.setText(height > mRefreshHeight ? R.string.sports_list_release_refresh
                    : R.string.sports_list_pull_refresh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Sets a start point when no earlier event has recorded one for this gesture.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                int height = mHeaderContent.getLayoutParams().height;
                // 在列表顶部往下拉：刷新头随手指变高
                if (mPullRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
                    mPulling = true;
                    // An 18 px drag grows the header by 18 / 1.8 = 10 px. Once the header is open,
                    // upward drags shrink it through the same call, and the event is consumed so
                    // the list does not scroll.
                    setHeaderHeight(height + (int) (deltaY / OFFSET_RATIO));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset so the next gesture sets a fresh start point.
                mLastY = -1;
                if (mPulling) {
                    mPulling = false;
                    // At density 2, mRefreshHeight is 120 px. A release at 130 starts a refresh
                    // and settles the header at 120, while a release at 100 collapses it to 0.
                    if (mHeaderContent.getLayoutParams().height > mRefreshHeight) {
                        // Set before setHeaderHeight, so that call leaves the refreshing hint in
                        // place.
                        mRefreshing = true;
                        mHeaderHint.setText(R.string.sports_list_refreshing);
                        setHeaderHeight(mRefreshHeight);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                    // the list saw a pull, not a tap: it must not click the row under the finger
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Adapter position of the first visible child; ListView positions also count the refresh
        // header.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        // Draws nothing while the refresh header or the footer is the first child, or when there
        // is no adapter or no child.
        if (mAdapter == null || first < 0 || first >= mAdapter.getCount() || getChildCount() == 0) {
            return;
        }
        // the first row's own header is still fully in place
        if (mAdapter.isSectionStart(first) && getChildAt(0).getTop() >= getPaddingTop()) {
            return;
        }
        // Shows the header of the section that the first visible row belongs to, with the previous
        // sticky view offered for reuse.
        mStickyHeader = mAdapter.getHeaderView(first, mStickyHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Measured and laid out here because the header is not a child of the list. Its width is
        // fixed to the list's inner width, and its height is whatever the header asks for.
        mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int headerHeight = mStickyHeader.getMeasuredHeight();
        mStickyHeader.layout(0, 0, width, headerHeight);
        // the next section's header pushes this one up
        int offset = 0;
        // Searches the visible children after the first for the next row that opens a section.
        for (int i = 1; i < getChildCount() && first + i < mAdapter.getCount(); i++) {
            if (mAdapter.isSectionStart(first + i)) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                // For example, with a 50 px header and the next section's row 30 px below the
                // padding, offset is -20 and the header is drawn 20 px higher. At 50 px or more it
                // stays in place.
                if (top < headerHeight) {
                    offset = top - headerHeight;
                }
                break;
            }
        }
        // Save and restore keep the translate from affecting later drawing on this canvas.
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mStickyHeader.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
