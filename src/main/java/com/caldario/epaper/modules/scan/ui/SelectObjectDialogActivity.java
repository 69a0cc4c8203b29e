/*
 * Shows a full-width sheet at the bottom of the screen that lists the SelectObject items passed in
 * the intent and returns the one the user picks. preCreate reads the list and the current
 * selection from the intent, and init sizes the window and binds the list through
 * SelectObjectAdapter. Tapping a row sets RESULT_OK with that row's object, finishes, and plays
 * the slide-down exit animation. The confirm button returns only the selection received in the
 * intent. Cancel finishes without setting a result.
 */
package com.caldario.epaper.modules.scan.ui;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.bean.SelectObject;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ViewFinder;

import java.util.List;

public class SelectObjectDialogActivity extends BaseActivity {
	/**
	 * Stays null when the extra is missing; the adapter then reports zero rows.
	 */
	private List<SelectObject> selectObjects;
	/**
	 * Row taps never update this field, so confirm returns exactly what the caller passed in, and
	 * it does nothing when that was null.
	 */
	private SelectObject selectedObject;

	private View cancelButton, confirmButton;
	private ListView listView;
	private SelectObjectAdapter adapter;

	@Override
	protected void preCreate() {
		super.preCreate();
		Intent intent = getIntent();
		if (intent != null) {
			selectObjects = (List<SelectObject>) intent
					.getSerializableExtra("INTENT_FLAG_OBJ_LIST");
			selectedObject = (SelectObject) intent
					.getSerializableExtra("INTENT_FLAG_OBJ");
		}
	}
	
	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_select_object_dialog;
	}

	@Override
	protected void findViews() {
		cancelButton = findViewById(AppResources.IdRes.select_object_cancel);
		confirmButton = findViewById(AppResources.IdRes.select_object_confirm);
		listView = (ListView) findViewById(AppResources.IdRes.select_object_lv);
	}

	@Override
	protected void initEvent() {
		// No setResult here, so the caller receives the default RESULT_CANCELED.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectObjectDialogActivity.this.finish();
				// Called right after finish so that the exit animation replaces the default one; 0
				// means no animation for the screen underneath.
				SelectObjectDialogActivity.this.overridePendingTransition(
						AppResources.AnimRes.down_bottom_out, 0);
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (selectedObject != null) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_FLAG_OBJ", selectedObject);
					SelectObjectDialogActivity.this.setResult(RESULT_OK, intent);
					SelectObjectDialogActivity.this.finish();
					SelectObjectDialogActivity.this.overridePendingTransition(
							AppResources.AnimRes.down_bottom_out, 0);
				}
			}
		});

	}

	@Override
	protected void init() {
		// Bottom gravity, full width and content height together make the window a bottom sheet
		// only as tall as its list.
		getWindow().setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		hideTitleBar();

		// Relies on preCreate having already filled selectObjects and selectedObject.
		adapter = new SelectObjectAdapter(this, selectObjects, selectedObject);
		listView.setAdapter(adapter);
	}

	@Override
	protected void loadData() {

	}

	class SelectObjectAdapter extends BaseAdapter {
		private Context context;
		private List<SelectObject> items;
		private SelectObject selectedObject;

		public SelectObjectAdapter(Context context, List<SelectObject> items,
				SelectObject selectedObject) {
			this.context = context;
			this.items = items;
			this.selectedObject = selectedObject;
		}

		@Override
		public int getCount() {
			// With a null list, getCount returns 0, so the ListView never calls getView or
			// getItem.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null && !items.isEmpty() ? items.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row is reused and only a fresh one is inflated; the rows share the
			// class-list item layout.
			if (convertView == null) {
				convertView = View.inflate(context, AppResources.LayoutRes.item_class, null);
			}

			TextView itemClass = (TextView) ViewFinder.find(convertView,
					AppResources.IdRes.tv_item_class);
			TextView teacherName = (TextView) ViewFinder.find(convertView,
					AppResources.IdRes.tv_teacher_name);
			
			View btnJionClass = ViewFinder.find(convertView,
					AppResources.IdRes.btn_join_class);
			
			//隐藏加入班级按钮
			btnJionClass.setVisibility(View.GONE);

			// Final so the click listener below captures the object for this binding; a recycled
			// view gets a new listener on every bind, so the tap always returns the object at the
			// current position.
			final SelectObject selectObject = (SelectObject) getItem(position);

			itemClass.setText(selectObject.getName());

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_FLAG_OBJ", selectObject);
					SelectObjectDialogActivity.this.setResult(RESULT_OK, intent);
					SelectObjectDialogActivity.this.finish();
					SelectObjectDialogActivity.this.overridePendingTransition(
							AppResources.AnimRes.down_bottom_out, 0);
				}
			});
			return convertView;
		}
	}
}
