package com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation;

import android.support.v4.app.FragmentTransaction;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.BaseConversationActivity;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation.fragment.ShortConversationFragment;

public class ShortConversationActivity extends BaseConversationActivity {

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_conversation;
	}

	@Override
	protected void findViews() {
		super.findViews();
	}

	@Override
	protected void initEvent() {
		super.initEvent();
		setupRightButton();
	}

	/**
	 * Builds a new ShortConversationFragment, unless one is already restored, and puts it in
	 * fl_container_conversation. It runs from initEvent, after the base class has set up its own
	 * events.
	 */
	protected void setupRightButton() {
		if (getSupportFragmentManager().findFragmentById(
				AppResources.IdRes.fl_container_conversation) != null) {
			return;
		}
		ShortConversationFragment mInteractionFragment = new ShortConversationFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.add(AppResources.IdRes.fl_container_conversation,
				mInteractionFragment);
		transaction.commit();
	}

}
