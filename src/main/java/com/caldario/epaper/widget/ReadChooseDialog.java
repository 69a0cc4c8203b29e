/*
 * Lets the user choose how to practise a module, then launches the matching screen and dismisses
 * itself. The type string picks the layout and decides which buttons get the shared click
 * listener. A click turns the tapped button into a numeric read mode and starts either the
 * sentence-repeat or the word-read screen through ActivityNavigator. It passes along the paper,
 * download info, module, page, position and the constructor's own mode. A missing class id is
 * filled in from the application's default class at click time.
 */
package com.caldario.epaper.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.callback.RepeatClickListener;

public class ReadChooseDialog extends Dialog {
	
	Activity activity;
	private String paperId;
	private DownLoadInfo downloadInfo;
	private Module module;
	private int pageIndex;
	private int position;
	/**
	 * The listener is created before the constructor body runs. It reads type, classId and the
	 * mode field only when a button is clicked, after construction has set them.
	 */
	private RepeatClickListener clickListener = new RepeatClickListener() {
		
		@Override
		public void avertRepeatOnClick(View v) {
			int id = v.getId();
			// This local button mode is separate from the mode field, which is passed through as
			// ReadChooseDialog.this.mode. Example: in the sentence layout, the read-by-all button
			// gives 11; any unmatched id leaves 0.
			int mode = 0;
			if (type.equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) {
				if (id == AppResources.IdRes.dialog_read_one_by_one_tv) {
					mode = 1;
				} else if (id == AppResources.IdRes.dialog_read_by_all_tv) {
					mode = 11;
				} else if (id == AppResources.IdRes.dialog_read_a_passage_tv) {
					mode = 21;
				}
				// The class id is filled in lazily and stored, so later clicks reuse it. It stays
				// null if there is no default class.
				if(classId == null ){
                    if(EApplication.getInstance().getDefaultClazz() != null){
                        classId=String.valueOf(EApplication.getInstance().getDefaultClazz().getClassId());
                    }
				}
				ActivityNavigator.startSentenceRepeat(AppResources.StringRes.go_back,
						activity, paperId, downloadInfo, module, null, pageIndex, mode, position, ReadChooseDialog.this.mode,classId,0,null);
			} else {
				// The word buttons give 1 for repeat and 2 for read-through. Every type other than
				// the sentence type reaches this branch, including the type wired in initButtons'
				// first case.
				if (id == AppResources.IdRes.dialog_read_word_repeat) {
					mode = 1;
				} else if (id == AppResources.IdRes.dialog_read_word_through) {
					mode = 2;
				}
                if(classId == null ){
                    if(EApplication.getInstance().getDefaultClazz() != null){
                        classId=String.valueOf(EApplication.getInstance().getDefaultClazz().getClassId());
                    }
                }
				ActivityNavigator.startWordRead(AppResources.StringRes.go_back,
						activity, paperId, downloadInfo, module, null, pageIndex, mode, position,classId, null, ReadChooseDialog.this.mode,false,null);
			}
			// The dialog is dismissed after launching, on both branches.
			ReadChooseDialog.this.dismiss();
		}
	};
	private String type;
	private int mode;
	private String classId=null;
	
	
	public ReadChooseDialog(Activity context, String paperId,
			DownLoadInfo downloadInfo, Module module, int pageIndex,
			 String type, int position,int mode) {
		super(context, AppResources.StyleRes.read_choose_dialog);
        // This constructor catches, prints and swallows any exception during setup, such as a null
        // type, which leaves the dialog partly built. The classId overload below has no such
        // guard.
        try {
            this.type=type;
            this.mode=mode;
            if (type.equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) {
                this.setContentView(AppResources.LayoutRes.dialog_choose_read);
            } else {
                this.setContentView(AppResources.LayoutRes.dialog_choose_word_read);
            }
            this.setCanceledOnTouchOutside(true);
            this.activity = context;
            this.paperId = paperId;
            this.downloadInfo = downloadInfo;
            this.module = module;
            this.pageIndex = pageIndex;
            this.position = position;
            initButtons();
        }catch (Exception e){
            e.printStackTrace();
        }
	}

    public ReadChooseDialog(Activity context, String paperId,
                            DownLoadInfo downloadInfo, Module module, int pageIndex,
                            String type, int position,int mode,String classId) {
        super(context, AppResources.StyleRes.read_choose_dialog);
        this.type=type;
        this.mode=mode;
        if (type.equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) {
            this.setContentView(AppResources.LayoutRes.dialog_choose_read);
        } else {
            this.setContentView(AppResources.LayoutRes.dialog_choose_word_read);
        }
        this.setCanceledOnTouchOutside(true);
        this.activity = context;
        this.paperId = paperId;
        this.downloadInfo = downloadInfo;
        this.module = module;
        this.pageIndex = pageIndex;
        this.position = position;
        this.classId=classId;
        initButtons();
    }

	private void initButtons() {
		
		// There are three sets of buttons. The first type id wires the own-practice and
		// simulated-exam buttons, the sentence type wires the three reading buttons, and any other
		// type wires the two word buttons.
		if(type.equals("fcfd6131-cdb6-4eb8-9cb9-031f710a8f15")){
			findViewById(AppResources.IdRes.dialog_own_practise).setOnClickListener(
					clickListener);
			findViewById(AppResources.IdRes.dialog_simulate_exam).setOnClickListener(
					clickListener);
			
		}else if (type.equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) {
			findViewById(AppResources.IdRes.dialog_read_one_by_one_tv).setOnClickListener(
					clickListener);
			findViewById(AppResources.IdRes.dialog_read_by_all_tv).setOnClickListener(
							clickListener);
			findViewById(AppResources.IdRes.dialog_read_a_passage_tv).setOnClickListener(
									clickListener);
		} else {
			findViewById(AppResources.IdRes.dialog_read_word_repeat).setOnClickListener(
					clickListener);
			findViewById(AppResources.IdRes.dialog_read_word_through).setOnClickListener(
					clickListener);
		}

	}

	@Override
	public void show() {
		// Applies the window animation style just before showing, using the same style resource as
		// the dialog theme.
		this.getWindow().setWindowAnimations(AppResources.StyleRes.read_choose_dialog);
		super.show();
	}
}
