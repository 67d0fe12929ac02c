/*
 * Draws a vertical picker whose rows come from a WheelViewAdapter and turns it by whole rows.
 * Touches go through a GestureDetector: drags call doScroll directly, while flings and scroll()
 * start the Scroller, which the stepper runnable advances every STEP_DELAY ms on a main-looper
 * handler. doScroll keeps scrollingOffset under one row by moving currentItem. When motion ends,
 * justify snaps to the nearest row before finishScrolling reports the stop. Changing listeners
 * hear every item change, and scrolling listeners hear one start and one finish per turning.
 */
package com.welbenex.bestfunnyvoicechanger;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel widget: shows the items of its adapter as rows, the current one in the middle,
 * and turns row by row, by touch or by scroll(), round and round when cyclic.
 * The rows are drawn from the adapter's views; they are not children of the wheel.
 */
public class WheelView extends ViewGroup {

	/** Delay between two steps of a turning, in milliseconds */
	private static final int STEP_DELAY = 10;

	/** Time taken to settle on the nearest row, in milliseconds */
	private static final int JUSTIFY_TIME = 300;

	private WheelViewAdapter viewAdapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private boolean isCyclic = false;

	// Height of one row, measured from the adapter's first item
	private int itemHeight = 0;

	// How far the rows stand from their resting place, in pixels; positive moves them down
	private int scrollingOffset = 0;
	/**
	 * True between the first onScrollingStarted and its matching onScrollingFinished, so listeners
	 * never hear a start twice.
	 */
	private boolean isScrollingPerformed = false;
	/**
	 * The finger position already fed into doScroll; it moves only by whole pixels, so a fraction
	 * carries over to the next move.
	 */
	private float lastTouchY;
	/**
	 * The last Scroller y the stepper applied; the scroller counts from 0, so doScroll gets only
	 * the difference.
	 */
	private int lastScrollY;

	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final Handler animationHandler = new Handler(Looper.getMainLooper());
	private final Paint backgroundPaint = new Paint();
	private final Paint centerPaint = new Paint();
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	// Views reused for the rows drawn and for measuring
	private View[] rows = new View[0];
	private View measureView;

	/**
	 * One animation frame: it applies the scroller's newest move and reposts itself while the
	 * scroller runs. Then it either settles on a row through justify or, if already on one, ends
	 * the turning.
	 */
	private final Runnable stepper = new Runnable() {
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
			if (more) {
				animationHandler.postDelayed(this, STEP_DELAY);
			} else if (!justify()) {
				finishScrolling();
			}
		}
	};

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Forgets the row height, so getItemHeight measures it again from the new first item.
			itemHeight = 0;
			requestLayout();
			invalidate();
		}
	};

	/**
	 * Constructor
	 */
	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		backgroundPaint.setColor(0xFFEEEEEE);
		centerPaint.setColor(0xFFB3E5FC);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any running turning, so the wheel stays under the finger.
				scroller.forceFinished(true);
				animationHandler.removeCallbacks(stepper);
				lastTouchY = e.getY();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrollingEvent();
				// Only whole pixels are applied; lastTouchY advances by the same amount, so any
				// fraction is counted in the next move.
				int delta = (int) (e2.getY() - lastTouchY);
				lastTouchY += delta;
				doScroll(delta);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings from y 0 with very wide bounds, so friction ends the fling rather than a
				// limit; the stepper turns its y into row moves.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				startScrolling();
				return true;
			}
		});
	}

	/**
	 * Sets the adapter that gives the rows
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		// Called directly, so the new adapter's height and size take effect at once.
		dataObserver.onChanged();
	}

	/**
	 * Sets how many rows are shown
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Sets the current item, wrapped round when the wheel is cyclic and kept
	 * within the items when not, and tells the changing listeners of a change.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Example with ten items: -1 becomes (-1 % 10 + 10) % 10 = 9 when cyclic and 0 when not;
		// 12 becomes 2 or 9.
		index = isCyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * Turns the wheel as an animation, ending itemsToScroll rows on
	 * @param itemsToScroll how many rows; a negative count turns back
	 * @param time the animation's length in milliseconds
	 */
	public void scroll(int itemsToScroll, int time) {
		if (getItemsCount() == 0) {
			return;
		}
		animationHandler.removeCallbacks(stepper);
		scroller.forceFinished(true);
		// A negative dy moves rows up, toward later items. scroll(2) with 60 px rows from offset 0
		// travels -120 px, two items on. Subtracting scrollingOffset also removes any half-turned
		// row, so the turning ends exactly on a row.
		scroller.startScroll(0, 0, 0, -itemsToScroll * getItemHeight() - scrollingOffset, time);
		startScrolling();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		int action = event.getActionMasked();
		// On a lifted or cancelled touch that the detector left unhandled, with nothing animating,
		// the wheel snaps to a row or, if already on one, reports the end.
		if (!gestureDetector.onTouchEvent(event) && scroller.isFinished()
				&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !justify()) {
			finishScrolling();
		}
		// Always true so the rest of the gesture keeps arriving here.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the widest item, each measured unconstrained through the shared measureView.
		// Height is visibleItems rows. resolveSize then fits both to the parent's specs.
		int width = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			measureView = viewAdapter.getItem(i, measureView, this);
			measureView.measure(0, 0);
			width = Math.max(width, measureView.getMeasuredWidth());
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(getItemHeight() * visibleItems, heightMeasureSpec));
	}

	/**
	 * Empty: rows are drawn in onDraw, not laid out as children.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int height = getItemHeight();
		// Top of the middle row, which the highlight band marks.
		int top = (getHeight() - height) / 2;
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		canvas.drawRect(0, top, getWidth(), top + height, centerPaint);
		// One row more on each side, for the rows turning in
		int half = visibleItems / 2 + 1;
		// One view per drawn place, made again only when the count changes; 5 visible gives half 3
		// and seven places.
		if (rows.length != 2 * half + 1) {
			rows = new View[2 * half + 1];
		}
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = (index % count + count) % count;
			}
			View cached = rows[i + half];
			// Out of range only when not cyclic; those places get the adapter's empty row.
			View row = index >= 0 && index < count
					? viewAdapter.getItem(index, cached, this)
					: viewAdapter.getEmptyItem(cached, this);
			rows[i + half] = row;
			row.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			row.layout(0, 0, getWidth(), height);
			canvas.save();
			// Row i sits i rows from the middle, shifted by the turning in progress.
			canvas.translate(0, top + i * height + scrollingOffset);
			row.draw(canvas);
			canvas.restore();
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private int getItemHeight() {
		if (itemHeight == 0 && getItemsCount() > 0) {
			measureView = viewAdapter.getItem(0, measureView, this);
			measureView.measure(0, 0);
			itemHeight = measureView.getMeasuredHeight();
		}
		// At least 1 so doScroll never divides by zero; a 0 height is measured again on each call.
		return Math.max(itemHeight, 1);
	}

	/**
	 * Moves the rows by delta pixels; each whole row passed changes the current item
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int height = getItemHeight();
		scrollingOffset += delta;
		// Integer division truncates toward zero. With 60 px rows, offset 130 passes 2 rows, so
		// the item goes back 2 and offset 10 remains; offset -100 passes -1, so the item goes on 1
		// and -40 remains.
		int passed = scrollingOffset / height;
		int index = currentItem - passed;
		int offset = scrollingOffset - passed * height;
		// Not cyclic: the wheel stops at its first and last items
		if (!isCyclic && (index < 0 || index == 0 && offset > 0)) {
			// Pinned with no offset, so dragging further that way changes nothing.
			index = 0;
			offset = 0;
		} else if (!isCyclic && (index > count - 1 || index == count - 1 && offset < 0)) {
			index = count - 1;
			offset = 0;
		}
		scrollingOffset = offset;
		setCurrentItem(index);
		invalidate();
	}

	/**
	 * Starts turning to the nearest row when the rows stand between two
	 * @return true when a turning started
	 */
	private boolean justify() {
		int height = getItemHeight();
		if (scrollingOffset == 0) {
			return false;
		}
		int target = 0;
		// Past half a row it goes on to the next row, otherwise back. With 60 px rows, offset -40
		// turns -20 more, which doScroll counts as one item on; offset 20 turns back by -20.
		if (Math.abs(scrollingOffset) > height / 2) {
			target = scrollingOffset > 0 ? height : -height;
		}
		scroller.startScroll(0, 0, 0, target - scrollingOffset, JUSTIFY_TIME);
		startScrolling();
		return true;
	}

	/**
	 * Steps the scroller, which has just been started from 0, on the handler
	 */
	private void startScrolling() {
		// The scroller was started at y 0, so the stepper's first difference is measured from
		// there.
		lastScrollY = 0;
		startScrollingEvent();
		animationHandler.postDelayed(stepper, STEP_DELAY);
	}

	private void startScrollingEvent() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}
}
