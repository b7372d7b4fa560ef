/*
 * Holds the items of a wheel and gives their count and the text at a position, or null for a
 * position outside the array or a null entry.
 */
package com.mirovio.holo.holo.view.wheel.widget.adapters;

import android.content.Context;

/**
 * The items of a WheelView, shown as their toString().
 */
public class ArrayWheelAdapter<T> {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length || items[index] == null)
			return null;
		T item = items[index];
		// A CharSequence item is returned as it is, so any styling it carries stays; any other
		// item is shown through its toString().
		return item instanceof CharSequence ? (CharSequence) item : item.toString();
	}
}
