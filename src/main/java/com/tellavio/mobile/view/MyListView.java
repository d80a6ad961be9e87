/*
 * Turns downward drags at the top of the list into a growing header row and a four-state refresh
 * machine, and a scroll that stops on the last row into a load-more call. onTouchEvent measures
 * the finger's travel from startY, moves between DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH, and
 * on release either fires onRefresh and holds the header open at headerHeight or collapses it.
 * While REFRESHING, drags are ignored and load-more is held back until the caller ends the refresh
 * with onRefreshComplete.
 */
package com.tellavio.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with one header row: pulling down past the header's height and releasing calls onRefresh;
 * stopping at the last row calls onLoadMore. onRefreshComplete hides the header again.
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private TextView headerView;
	private int headerHeight;
	private int state = DONE;
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 50dp in pixels: at density 2.0 the header must be pulled open to 100px before a release
		// refreshes.
		headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setText("下拉刷新");
		// The header is collapsed before it is added, so the list opens with it hidden.
		setHeaderHeight(0);
		// isSelectable false, so the header row takes no clicks or selection.
		addHeaderView(headerView, null, false);
		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		state = DONE;
		headerView.setText("下拉刷新");
		setHeaderHeight(0);
	}

	private void setHeaderHeight(int height) {
		// ListView measures a row whose height is 0 at its content's height, so the header rests at 1px
		headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(height, 1)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// -1 means no start point; a touch that begins away from the top takes its start from
			// the first move made while the top row shows.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (state != REFRESHING && getFirstVisiblePosition() == 0) {
				if (startY < 0) {
					startY = ev.getY();
				}
				// Half the finger's travel: with headerHeight 100, a 240px drag gives 120 and
				// RELEASE_TO_REFRESH, a 150px drag gives 75 and PULL_TO_REFRESH.
				int distance = (int) ((ev.getY() - startY) / 2);
				if (distance > 0) {
					state = distance >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					headerView.setText(state == RELEASE_TO_REFRESH ? "松开刷新" : "下拉刷新");
					setHeaderHeight(distance);
				} else if (state != DONE) {
					state = DONE;
					setHeaderHeight(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				headerView.setText("正在刷新...");
				setHeaderHeight(headerHeight);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				setHeaderHeight(0);
			}
			break;
		}
		// Every event still goes to ListView, so normal scrolling works alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && state != REFRESHING && refreshListener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			refreshListener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
