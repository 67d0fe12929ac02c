package com.welbenex.bestfunnyvoicechanger;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 * 
 */
public interface WheelViewAdapter {
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	/**
	 * Get a View that displays an item in the given position.
	 * 
	 * @param index the item index
	 * @param cachedView the old view for reuse if possible.
	 * 		If not, the value is a null.
	 * @param parent the wheel used for drawing the view.
	 * @return the item View
	 */
    public View getItem(int index, View cachedView, ViewGroup parent);
    
    /**
     * Get a View that displays the empty item in the given position.
     * 
     * @param cachedView the old view for reuse if possible.
     * 		If not, the value is a null.
     * @param parent the wheel used for drawing the view.
	 * @return the empty item View
     */
    public View getEmptyItem(View cachedView, ViewGroup parent);
    
    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * 
     * @param observer the object that gets notified when the data set changes.
     */
	public void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * Unregister an observer that has previously been registered with this
	 * adapter via {@link #registerDataSetObserver}.
	 * 
	 * @param observer the object to unregister.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
}
