/*
 * Drives slot_1, the wheel of SlotMachineActivity, with made-up touch streams, scroll() and
 * handler messages, advancing the paused main looper to run its animations. Every item change is
 * logged as old>new, and every turning as started and finished with the item, so tests check both
 * the end item and the order of events. The activity's wheelNewValue shows which voice it took.
 */
package com.welbenex.bestfunnyvoicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

	private SlotMachineActivity activity;
	private WheelView wheel;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void start() {
		activity = Robolectric.buildActivity(SlotMachineActivity.class).setup().get();
		wheel = activity.findViewById(R.id.slot_1);
		wheel.addChangingListener((w, oldValue, newValue) -> events.add(oldValue + ">" + newValue));
		wheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView w) {
				events.add("started");
			}

			public void onScrollingFinished(WheelView w) {
				events.add("finished " + w.getCurrentItem());
			}
		});
	}

	@Test
	public void dragTwoRowsUpPicksTheVoiceTwoRowsOn() {
		int start = wheel.getCurrentItem();
		// a row and two thirds: the wheel settles on the second row
		drag(-rowHeight() * 5 / 3);
		// A drag of -5/3 row leaves doScroll one item on with -2/3 row over. That is past half, so
		// justify turns one item more: start + 2 of ten.
		assertEquals(activity.voices[(start + 2) % 10], activity.wheelNewValue);
		assertEquals("started", events.get(0));
		assertEquals("finished " + (start + 2) % 10, events.get(events.size() - 1));
	}

	@Test
	public void flingGoesOnAfterTheFingerAndSettles() {
		wheel.setCyclic(false);
		wheel.setCurrentItem(0);
		// Short 10 ms steps and no hold give a fast release, so the fling carries well past the
		// two rows dragged.
		fling(-rowHeight() * 2);
		assertTrue(wheel.getCurrentItem() > 2);
		assertEquals("finished " + wheel.getCurrentItem(), events.get(events.size() - 1));
		assertEquals(activity.voices[wheel.getCurrentItem()], activity.wheelNewValue);
	}

	@Test
	public void messageZeroMixesTheWheel() {
		// Message 0 starts a turning; more than two events means items changed between start and
		// finish.
		activity.handler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("started", events.get(0));
		assertTrue(events.size() > 2);
		assertEquals("finished " + wheel.getCurrentItem(), events.get(events.size() - 1));
		assertEquals(activity.voices[wheel.getCurrentItem()], activity.wheelNewValue);
	}

	@Test
	public void cyclicWheelWrapsPastEitherEnd() {
		wheel.setCurrentItem(9);
		events.clear();
		scroll(2);
		assertEquals(1, wheel.getCurrentItem());
		// Crossing the end shows as 9>0 then 0>1 between start and finish.
		assertEquals("[started, 9>0, 0>1, finished 1]", events.toString());
		// From 1, three back passes 0 and 9 to end on 8.
		scroll(-3);
		assertEquals(8, wheel.getCurrentItem());
	}

	@Test
	public void wheelThatIsNotCyclicStopsAtItsEnds() {
		wheel.setCyclic(false);
		wheel.setCurrentItem(8);
		// Five on from 8 stops at the last item, 9.
		scroll(5);
		assertEquals(9, wheel.getCurrentItem());
		// Twenty rows down pins at the first item, voices[0], which is Normal.
		drag(rowHeight() * 20);
		assertEquals(0, wheel.getCurrentItem());
		assertEquals("Normal", activity.wheelNewValue);
	}

	@Test
	public void disabledWheelTakesNoTouch() {
		int start = wheel.getCurrentItem();
		wheel.setEnabled(false);
		// A disabled wheel returns false from onTouchEvent, so no event is logged.
		drag(-rowHeight() * 3);
		assertEquals(start, wheel.getCurrentItem());
		assertTrue(events.isEmpty());
	}

	@Test
	public void wheelDrawsTheVisibleRowsFromItsAdapter() {
		List<String> drawn = new ArrayList<String>();
		WheelView view = new WheelView(activity, null);
		view.setViewAdapter(new ArrayWheelAdapter<String>(activity, new String[] { "a", "b", "c", "d" }) {
			@Override
			public View getItem(int index, View cachedView, ViewGroup parent) {
				drawn.add("item " + index);
				return super.getItem(index, cachedView, parent);
			}

			@Override
			public View getEmptyItem(View cachedView, ViewGroup parent) {
				drawn.add("empty");
				return super.getEmptyItem(cachedView, parent);
			}
		});
		view.setVisibleItems(3);
		view.setCurrentItem(1);
		view.measure(0, 0);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// Measuring asked the adapter for every item, so those calls are cleared before drawing.
		drawn.clear();
		// With 3 visible, half is 2: places -2 to 2 around item 1 are -1 to 3, and -1 lies outside
		// the items, so it is empty.
		view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		// rows from the top, the current one in the middle, one more at each side for turning
		assertEquals("[empty, item 0, item 1, item 2, item 3]", drawn.toString());
	}

	private int rowHeight() {
		// A fresh row for item 0, measured unconstrained as getItemHeight does.
		View row = new ArrayWheelAdapter<String>(activity, activity.voices).getItem(0, null, wheel);
		row.measure(0, 0);
		return row.getMeasuredHeight();
	}

	private void scroll(int items) {
		wheel.scroll(items, 400);
		// One second covers the 400 ms turn and any 300 ms snap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Drags slowly and holds, so that the wheel does not fling, and lets it settle */
	private void drag(int distance) {
		move(distance, 100, 1000);
	}

	private void fling(int distance) {
		move(distance, 10, 0);
	}

	private void move(int distance, int stepMillis, int holdMillis) {
		float x = wheel.getWidth() / 2f;
		float y = wheel.getHeight() / 2f;
		long time = 0;
		// All events share down time 0 on a fake clock; the detector reads velocity from these
		// times.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++) {
			time += stepMillis;
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_MOVE, x, y + distance * step / 10f, 0));
		}
		// One more move at the same spot after the hold, so release velocity is near zero for a
		// drag and high for a fling.
		time += holdMillis;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_MOVE, x, y + distance, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, time + 10, MotionEvent.ACTION_UP, x, y + distance, 0));
		// Five seconds let any fling and the snap finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}
}
