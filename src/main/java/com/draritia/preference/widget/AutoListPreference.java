/*
 * A ListPreference that shows its selection even without a configured summary: the summary falls
 * back to the chosen entry and then to the stored value. When a summary is set, the entry is
 * appended to the title instead. Closing the dialog refreshes the displayed text.
 */
package com.draritia.preference.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AutoListPreference extends ListPreference {

	public AutoListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CharSequence getSummary() {
		if(super.getSummary() == null) {
			if(super.getEntry() != null) {
				return super.getEntry();
			}
		}
		else {
			return super.getSummary();
		}
		// Reached only when both summary and entry are null, so this returns the raw value, which
		// is null if nothing is stored.
		return super.getValue();
	}
	
	@Override
	public CharSequence getTitle() {
		// Example: title "Sound", a summary set, entry "Loud" gives "Sound: Loud".
		if(super.getSummary() != null && super.getEntry() != null)
		{
			return super.getTitle() + ": " + super.getEntry();
		}
		else {
			return super.getTitle();
		}
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Rebuilds the row after the value is saved, so the new entry appears in the title or
		// summary.
		notifyChanged();
	}

}
