/*
 * Fragment for one page of the guide, made only of its inflated layout.
 */
package com.caldario.epaper.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldario.epaper.AppResources;

/**
 * 引导页的一页：一张全屏引导图
 */
public class GuidePageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here; the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(AppResources.LayoutRes.fragment_guide_page, container, false);
	}
}
