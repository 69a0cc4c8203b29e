/*
 * Wraps a confirmation dialog that asks a guest user to log in. The positive button tells the
 * optional result listener, dismisses, then logs out through LogoutHelper. The negative button
 * only tells the listener and dismisses.
 */
package com.caldario.epaper.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.caldario.epaper.util.LogoutHelper;
import com.caldario.mobilelib.widget.CustomDialog;

public class LoginPromptHelper {

	private Context context;
	private CustomDialog dialog;
	
	private DialogInterface.OnClickListener listener;
	
	public LoginPromptHelper(Context context){
		this.context=context;
		buildDialog();
	}
	
	private void buildDialog(){
		try{
		// The context must be an Activity. Otherwise the cast throws, the exception is printed and
		// dialog stays null, so showDialog does nothing.
		dialog=new CustomDialog((Activity)context);
		dialog.setMessage("你现在是游客账号,需登录后才可使用该功能。");
		dialog.setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(listener!=null){
					// The listener receives the helper's dialog rather than the callback argument.
					// It is read at click time, so setResultListener may be called after
					// construction.
					listener.onClick(LoginPromptHelper.this.dialog, DialogInterface.BUTTON_POSITIVE);
				}
				LoginPromptHelper.this.dialog.dismiss();
				LogoutHelper.logout((Activity)context);
			}
		});
		dialog.setNegativeButton("暂不登录", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(listener!=null){
					listener.onClick(LoginPromptHelper.this.dialog, DialogInterface.BUTTON_NEGATIVE);
				}
				LoginPromptHelper.this.dialog.dismiss();
			}
		});
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void showDialog(){
		try{
			if(dialog!=null){
				dialog.show();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void setResultListener(DialogInterface.OnClickListener listener){
		this.listener=listener;
	}
}
