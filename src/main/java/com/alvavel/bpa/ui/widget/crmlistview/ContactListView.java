/*
 * Adds a pull-down-to-refresh header to a ListView, with an arrow, a tip text, a progress bar and
 * a last-updated time. init inflates and measures the header by hand, then uses a negative top
 * padding to move it up by headerOffset. onScroll records the first visible position so that
 * onTouchEvent starts a drag only at the top of the list. onTouchEvent moves an int state among 3
 * (hidden), 1 (pulling), 0 (past the threshold) and 2 (refreshing), and updateHeaderState redraws
 * the header for each state. Nothing happens until setonRefreshListener is called, and after the
 * listener fires the caller must call onRefreshComplete.
 */
package com.alvavel.bpa.ui.widget.crmlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavel.oaclient.R;

import java.util.Date;

public class ContactListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Header row whose top padding is the only value the drag logic changes to slide it in and
	 * out.
	 */
	public LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;

	private RotateAnimation flipDownAnimation;
	private RotateAnimation flipUpAnimation;

	private LayoutInflater inflater;

	private Context context;

	/**
	 * Y where the tracked drag began; each move takes the pull as current Y minus this.
	 */
	private int touchStartY;
	/**
	 * Measured header height minus the inner header height; used both as the hiding padding and as
	 * the threshold that a third of the pull must reach.
	 */
	private int headerOffset;
	private int headerWidth;

	/**
	 * Set by onScroll; 0 means the header row is at the top, the only time a drag may begin.
	 */
	private int firstVisibleItem;

	private boolean isDragging;
	/**
	 * False until setonRefreshListener runs, so until then onTouchEvent only forwards events to
	 * ListView.
	 */
	private boolean refreshEnabled;
	/**
	 * Armed on the 1 to 0 change so that a later return to state 1 plays flipDownAnimation once.
	 */
	private boolean flipPending;

	private int state;
	private OnRefreshListener refreshListener;

	public ContactListView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public ContactListView(Context context, AttributeSet attribute) {
		super(context, attribute);
		this.context = context;
		init(context);
	}

	private void init(Context context) {
		this.setCacheColorHint(context.getResources().getColor(
				R.color.transparent));
		inflater = LayoutInflater.from(context);

		headView = (LinearLayout) inflater.inflate(
				R.layout.activity_crm_contact_head, null);
		LinearLayout header = (LinearLayout) headView
				.findViewById(R.id.crm_contact_header);
		// The header is not laid out yet, so it is measured here to get a non-zero measured
		// height.
		measureView(header);
		// 自定义的头部控件高度
		int headerHeight = header.getMeasuredHeight();
		arrowImageView = (ImageView) headView
				.findViewById(R.id.contact_head_arrowImageView);
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);

		progressBar = (ProgressBar) headView
				.findViewById(R.id.contact_head_progressBar);
		tipsTextView = (TextView) headView
				.findViewById(R.id.contact_head_tipsTextView);
		lastUpdatedTextView = (TextView) headView
				.findViewById(R.id.contact_head_lastUpdatedTextView);

		measureView(headView);
		// For example, a 110 px header around a 50 px inner part gives 60, and a top padding of
		// -60 moves the header up by that amount.
		headerOffset = headView.getMeasuredHeight() - headerHeight;
		headerWidth = headView.getMeasuredWidth() - headerHeight;
		headView.setPadding(0, headerOffset * (-1), 0, 0);
		headView.invalidate();

		// Added as a non-selectable header, so it scrolls as list position 0.
		addHeaderView(headView, null, false);
		this.setOnScrollListener(this);

		flipUpAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(250);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(200);
		flipDownAnimation.setFillAfter(true);

		// Starts hidden, with pull handling off.
		state = 3;
		refreshEnabled = false;
	}

	/**
	 * 
	 * 方法描述：子view自行测量，这对动态改变头部view很有效，
	 * 改变头部view大小后，我们需要重新测量布局
	 * 
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 is UNSPECIFIED mode with size 0, so params.width is measured without
		// a real parent limit.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);

		int lpHeight = params.height;
		int childHeightSpec;
		// A fixed positive height is measured exactly; a wrap or match value (zero or negative) is
		// measured unbounded so the content sets the height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	private void updateHeaderState() {
		// 根据当前状态更新头部view
		switch (state) {
		// 松开刷新
		case 0:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);

			arrowImageView.clearAnimation();
			// Turns the arrow 180 degrees and keeps it there (fillAfter) while release would
			// refresh.
			arrowImageView.startAnimation(flipUpAnimation);

			tipsTextView.setText("松开刷新");
			break;
		// 下拉刷新
		case 1:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			// Only a move back from state 0 plays the reverse turn; first entry from 3 just shows
			// the arrow.
			if (flipPending) {
				flipPending = false;
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(flipDownAnimation);
				tipsTextView.setText("下拉刷新");
			} else {
				tipsTextView.setText("下拉刷新");
			}
			break;
		// 正在刷新
		case 2:
			// Zero padding shows the whole header while refreshing.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText("正在刷新...");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		// 刷新完成，隐藏头部
		case 3:
			// Restores the hiding padding from init.
			headView.setPadding(0, headerOffset * (-1), 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setImageResource(R.drawable.xlistview_arrow);
			tipsTextView.setText("下拉刷新");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * State 2 is left only here, since onTouchEvent ignores moves and releases in state 2.
	 */
	public void onRefreshComplete() {
		state = 3;
		Date date = new Date();
		lastUpdatedTextView.setText("最近更新:" + date.toLocaleString());
		updateHeaderState();
	}

	/**
	 * An IndexOutOfBoundsException from drawing the children is caught here and not rethrown.
	 */
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	public void onScroll(AbsListView paramAbsListView, int paramInt1,
			int paramInt2, int paramInt3) {
		this.firstVisibleItem = paramInt1;
	}

	public void onScrollStateChanged(AbsListView paramAbsListView,
			int paramInt) {

	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshEnabled) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press is tracked only with the header row at the top and no drag already under
				// way.
				if (firstVisibleItem != 0 || isDragging) {
					break;
				}
				isDragging = true;
				touchStartY = (int) ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Release in state 1 hides the header; release in state 0 enters state 2 and calls
				// the listener.
				if (state != 2 && state != 4) {
					if (state == 1) {
						state = 3;
						updateHeaderState();
					}
					if (state == 0) {
						state = 2;
						updateHeaderState();
						notifyRefresh();
					}
				}
				isDragging = false;
				flipPending = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled pull hides the header without refreshing.
				if (state == 0 || state == 1) {
					state = 3;
					updateHeaderState();
				}
				isDragging = false;
				flipPending = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int touchCurrentY = (int) ev.getY();
				// A drag can also start mid-gesture once the list reaches the top, measured from
				// that point.
				if (!isDragging && firstVisibleItem == 0) {
					isDragging = true;
					touchStartY = touchCurrentY;
				}
				if (state == 2 || !isDragging || state == 4) {
					break;
				}
				// Blocks run in order 0, 1, 3 and can chain in one event; the padding blocks below
				// use the final state.
				if (state == 0) {
					// Keeps the list at its first row while pulling.
					setSelection(0);
					// With headerOffset 60, a 150 px pull gives 150/3 = 50, under 60, so state
					// drops back to 1; a pull at or above the start hides the header.
					if ((touchCurrentY - touchStartY) / 3 < headerOffset
							&& touchCurrentY - touchStartY > 0) {
						state = 1;
						updateHeaderState();
					} else if (touchCurrentY - touchStartY <= 0) {
						state = 3;
						updateHeaderState();
					}
				}
				if (state == 1) {
					setSelection(0);
					// A 180 px pull gives 180/3 = 60, reaching headerOffset, so state becomes 0.
					if ((touchCurrentY - touchStartY) / 3 >= headerOffset) {
						state = 0;
						flipPending = true;
						updateHeaderState();
					} else if (touchCurrentY - touchStartY <= 0) {
						state = 3;
						updateHeaderState();
					}
				}
				if (state == 3 && touchCurrentY - touchStartY > 0) {
					state = 1;
					updateHeaderState();
				}
				// 随手指移动调整头部位置
				if (state == 1) {
					// Padding rises from -headerOffset by a third of the pull: 150 px with offset
					// 60 gives -60 + 50 = -10.
					headView.setPadding(0, headerOffset * (-1)
							+ (touchCurrentY - touchStartY) / 3, 0, 0);
				}
				// 随手指移动调整头部位置
				if (state == 0) {
					// Past the threshold padding turns positive: 210 px gives 70 - 60 = 10 px of
					// space above the header.
					headView.setPadding(0,
							(touchCurrentY - touchStartY) / 3 - headerOffset,
							0, 0);
				}
				break;
			}
		}
		// Every event is still passed to ListView, so its own touch handling also runs.
		return super.onTouchEvent(ev);
	}

	/**
	 * Sets the last-updated text to the current local time before passing the adapter on.
	 */
	public void setAdapter(BaseAdapter adapter) {
		Date date = new Date();
		lastUpdatedTextView.setText("最近更新:" + date.toLocaleString());
		super.setAdapter(adapter);
	}

	public void setonRefreshListener(OnRefreshListener rListener) {
		refreshListener = rListener;
		// Setting a listener is what turns pull handling on.
		refreshEnabled = true;
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
