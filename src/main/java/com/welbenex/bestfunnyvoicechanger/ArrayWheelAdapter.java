/*
 * Supplies WheelView with its rows: each array element becomes a centred black TextView showing
 * its toString(), and the empty row is the same kind of view with no text. Views handed back by
 * the wheel are reused through getTextView, so only the text changes between calls.
 */
package com.welbenex.bestfunnyvoicechanger;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter that shows each item of an array as a line of text
 * 
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private final Context context;
	private final T items[];
	private final DataSetObservable observable = new DataSetObservable();

	/**
	 * Constructor
	 * @param context the current context
	 * @param items the items
	 */
	public ArrayWheelAdapter(Context context, T items[]) {
		this.context = context;
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public View getItem(int index, View cachedView, ViewGroup parent) {
		// Null marks an index with no row; WheelView checks the range itself and asks getEmptyItem
		// for those places.
		if (index < 0 || index >= items.length) {
			return null;
		}
		TextView view = getTextView(cachedView);
		// A null element throws here, since toString() is called on it.
		view.setText(items[index].toString());
		return view;
	}

	public View getEmptyItem(View cachedView, ViewGroup parent) {
		TextView view = getTextView(cachedView);
		view.setText("");
		return view;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	/**
	 * Reuses the cached view when it is a text view, else makes a new one
	 */
	private TextView getTextView(View cachedView) {
		if (cachedView instanceof TextView) {
			return (TextView) cachedView;
		}
		TextView view = new TextView(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.BLACK);
		view.setTextSize(20);
		// Six density-independent pixels in real pixels: at density 2.0 this gives 12 px on each
		// side, and the cast drops any fraction.
		int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		return view;
	}
}
