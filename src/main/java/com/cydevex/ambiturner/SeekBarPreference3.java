/*
 * Offers the same slider-in-a-dialog integer preference as SeekBarPreference, differing only in
 * the number shown beside the slider. Attributes from the android namespace give the message,
 * suffix, default and maximum. The dialog is built in onCreateDialogView, showDialog redirects the
 * positive button to onClick, and onClick persists the raw position, notifies change listeners and
 * dismisses. The label adds 30 to the raw position.
 */
package com.cydevex.ambiturner;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference3 extends DialogPreference 
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	private SeekBar 	mSeekBar;
	private TextView 	mSplashText, mValueText;
	private Context 	mContext;

	private String 		mDialogMessage, mSuffix;
	private int 		mDefault, mMax, mValue = 0;
	private int 		lastProgress = 0;
	
	public SeekBarPreference3(Context context, AttributeSet attrs) {
		super(context, attrs); 
		mContext = context;
 
		// A resource id of 0 means the attribute holds no resource reference, so the literal
		// string is used.
		int dialogMessageId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
	    mDialogMessage = dialogMessageId == 0 ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage") : context.getString(dialogMessageId);
	    
	    int suffixId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
	    mSuffix = suffixId == 0 ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text") : context.getString(suffixId);
	    
	    mDefault = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
	    // The slider range is 0..mMax, with 100 used when no max attribute is given.
	    mMax = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}
	
	// Set dialog box value to current progress position in SeekBar.
	@Override
	protected void onBindDialogView(View v) { 
		super.onBindDialogView(v);
		// The maximum is applied first because setProgress clamps to it.
		mSeekBar.setMax(mMax); 
		mSeekBar.setProgress(mValue);
	}
	
	// Save position in SeekBar.
	public void onClick(View v) {
		// Storing and notifying happen only when persistence is enabled; the dialog is dismissed
		// either way.
		if (shouldPersist()) {
			mValue = mSeekBar.getProgress();
			persistInt(mSeekBar.getProgress()); 
			callChangeListener(mSeekBar.getProgress());
		} 
		
		((AlertDialog) getDialog()).dismiss();
	}

	// Create view for dialog box.
	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);
		
		mSplashText = new TextView(mContext);
		mSplashText.setPadding(30, 10, 30, 10);
		if (mDialogMessage != null) mSplashText.setText(mDialogMessage);
		layout.addView(mSplashText);
 
		mValueText = new TextView(mContext);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
	    		LinearLayout.LayoutParams.WRAP_CONTENT); 
		layout.addView(mValueText, params);
 
		mSeekBar = new SeekBar(mContext);
		// Registering the listener before setProgress lets the initial position reach
		// onProgressChanged and fill the value label.
		mSeekBar.setOnSeekBarChangeListener(this);	
		layout.addView(mSeekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
	    		LinearLayout.LayoutParams.WRAP_CONTENT)); 
		
		if (shouldPersist())
			mValue = getPersistedInt(mDefault);
		
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);
		
		return layout;
	}
	
	// Update value determined by SeekBar position
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// The displayed number is the position plus 30: position 0 shows "30" and position 70
		// shows "100"; the stored value stays the raw position.
		String t = String.valueOf(value+30);
		mValueText.setText(mSuffix == null ? t : t.concat(" " + mSuffix));
	}

	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
	
	// Initialize starting value.
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue); 
		if (restore) 
			mValue = shouldPersist() ? getPersistedInt(mDefault) : 0; 
		else 
			mValue = (Integer)defaultValue;
	}
	
	@Override
	public void showDialog(Bundle state) {
	    super.showDialog(state);
	    // The positive button can only be fetched once super.showDialog has created and shown the
	    // dialog.
	    Button dialog = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
	    
	    dialog.setOnClickListener(this);
	}
		
}
