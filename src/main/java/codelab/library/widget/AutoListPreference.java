/*
 * A ListPreference that shows its chosen entry, appended to the title (for example Quality: High)
 * when a summary is set, or used as the summary otherwise, and that refreshes its display whenever
 * the dialog closes.
 */
package codelab.library.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AutoListPreference extends ListPreference
{
	public AutoListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		// Notifying after the superclass has stored the choice makes the list redraw the title and
		// summary with the new entry.
		this.notifyChanged();
	}

	@Override
	public CharSequence getTitle()
	{
		CharSequence title = null;

		if ((super.getSummary() != null) && (super.getEntry() != null))
		{
			title = super.getTitle() + ": " + super.getEntry();
		}
		else
		{
			title = super.getTitle();
		}

		return title;
	}

	@Override
	public CharSequence getSummary()
	{
		CharSequence summary = null;

		if ((super.getSummary() == null) && (super.getEntry() != null))
		{
			summary = super.getEntry();
		}
		else if (super.getSummary() != null)
		{
			summary = super.getSummary();
		}
		else
		{
			summary = super.getValue();
		}

		return summary;
	}
}
