package com.caldario.mobilelib.utils;

import android.util.SparseArray;
import android.view.View;

import com.caldario.mobilelib.AppResources;

/**
 * View holder for list rows: find looks a child up once and keeps it in the row (under the
 * view_finder_holder tag key), so a recycled row does not search again.
 */
public class ViewFinder {

	@SuppressWarnings("unchecked")
	public static View find(View row, int id) {
		SparseArray<View> holder;
		Object tag = row.getTag(AppResources.Id.view_finder_holder);
		if (tag instanceof SparseArray) {
			holder = (SparseArray<View>) tag;
		} else {
			holder = new SparseArray<View>();
			row.setTag(AppResources.Id.view_finder_holder, holder);
		}
		View child = holder.get(id);
		if (child == null) {
			child = row.findViewById(id);
			holder.put(id, child);
		}
		return child;
	}
}
