/*
 * A preference whose dialog body is a QnAContent view created by QnAContentFactory when the dialog
 * opens; pressing the positive button calls submit() on that view instead of handing the click to
 * DialogPreference.
 */
package com.draritia.garrinix.ui.preference.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.draritia.garrinix.QnAContent;
import com.draritia.garrinix.QnAContentFactory;

public class QnAPreference extends DialogPreference {

	public QnAContent dialogView;

	public QnAPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Relies on onCreateDialogView having run first, since dialogView is only assigned there;
	 * positive clicks never reach the superclass handler, while every other button does.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    if (which == DialogInterface.BUTTON_POSITIVE) {
	    	dialogView.submit();
	    } else {
	    	super.onClick(dialog, which);
	    }
	}

	@Override
	public View onCreateDialogView() {
		// A fresh view is built and stored on each dialog creation, so onClick always talks to the
		// view currently on screen.
		this.dialogView = QnAContentFactory.create(this.getContext(), null);
		return dialogView;
	}

}
