/*
 * Restyles a preference list into grouped blocks. decorate() sets the background colour, padding,
 * dividers and window background, then gives each child of a top-level PreferenceCategory a row
 * layout chosen by its position in that category. It ends by adding a bottom spacer. The five
 * layout fields start as library defaults and are read during decorate, so overrides through the
 * chainable setLayoutResource must be made before decorate is called. Colour and corner style come
 * from the PrefsDecorator theme attributes when the theme supplies them.
 */
package com.draritia.preference;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class PreferenceDecorator {
	/**
	 * Each constant selects exactly one layout field in setLayoutResource.
	 */
	public enum LayoutType {
		CATEGORY, ITEM_ONLY, ITEM_TOP, ITEM_MIDDLE, ITEM_BOTTOM
	}
	
	public PreferenceScreen mPreferenceScreen;
	public Integer mBgColor;
	public Boolean mHasRoundedCorner;
	public int mLayoutPreferenceCategory;
	public int mLayoutPreferenceItemOnly;
	public int mLayoutPreferenceItemTop;
	public int mLayoutPreferenceItemMiddle;
	public int mLayoutPreferenceItemBottom;

	public PreferenceDecorator(PreferenceScreen prefScreen) {
		mLayoutPreferenceCategory = R.layout.preference_category;
		mLayoutPreferenceItemOnly = R.layout.preference_layout_only;
		mLayoutPreferenceItemTop  = R.layout.preference_layout_top;
		mLayoutPreferenceItemMiddle = R.layout.preference_layout_middle;
		mLayoutPreferenceItemBottom = R.layout.preference_layout_bottom;
		mPreferenceScreen = prefScreen;
	}

	/**
	 * Finds the list inside the given view and also paints that view's background.
	 */
	public void decorate(View view) {
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		decorate((Activity)mPreferenceScreen.getContext(), view, 
				listView);
	}
	
	public void decorate() {
		Activity activity = (Activity) mPreferenceScreen.getContext();
		// the listview from the preference screen is always created as a
		// ListView, we do not have to worry of cast exceptions.
		ListView listView = (ListView) activity.findViewById(android.R.id.list);
		decorate(activity, null, listView);
	}
	
	/**
	 * Each call adds one more footer view to the list.
	 */
	public void decorate(Activity activity, View rootView, ListView listView) {
		// A zero (transparent) cache colour hint stops the list from drawing its default cache
		// colour over the custom background while scrolling.
		listView.setCacheColorHint(0);
		// The gray default is only loaded when no colour is set yet; a pd_bgColor value in the
		// theme then still replaces whatever mBgColor holds.
		if (mBgColor == null) {
			// lazyload default values
			mBgColor = activity.getResources().getColor(
					R.color.pd_light_gray);
		}
		if (activity.getTheme() != null) {
			TypedArray ta = activity.getTheme().obtainStyledAttributes(
					R.styleable.PrefsDecorator);
			if (ta != null) {
				mBgColor = ta.getColor(R.styleable.PrefsDecorator_pd_bgColor,
						mBgColor);
				// Rounded corners default to true when the theme does not define the attribute.
				mHasRoundedCorner = ta.getBoolean(
						R.styleable.PrefsDecorator_pd_hasRoundedCorner, true);
				ta.recycle();
			}
		}

		int listViewPadding = activity.getResources().getDimensionPixelSize(
				R.dimen.pd_listview_padding);
		listView.setPadding(listViewPadding, 0, listViewPadding, 0);

		// The divider uses the background colour, so rows look separated by gaps rather than
		// lines.
		ColorDrawable dividerDrawable = new ColorDrawable(mBgColor);
		listView.setDivider(dividerDrawable);
		listView.setDividerHeight((int) activity.getResources().getDimension(
				R.dimen.pd_divider_height));

		listView.setBackgroundColor(mBgColor);
		if (rootView != null) {
			rootView.setBackgroundColor(mBgColor);
		}
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(mBgColor));

		// Only the three-argument overload can get here with no screen, since the other overloads
		// read the context from it.
		if (mPreferenceScreen == null) {
			return;
		}

		Preference pref = null;
		// Only categories directly on the screen are visited; top-level non-category preferences
		// and deeper nesting keep their layouts.
		for (int i = 0; i < mPreferenceScreen.getPreferenceCount(); i++) {
			pref = mPreferenceScreen.getPreference(i);
			if (pref instanceof PreferenceCategory) {
				PreferenceCategory prefCat = (PreferenceCategory) pref;
				prefCat.setLayoutResource(mLayoutPreferenceCategory);
				// Example with rounded corners: three children get top, middle, bottom; two get
				// top, bottom; one gets the "only" layout. Without rounded corners every child
				// gets the middle layout, and an empty category only gets its header layout.
				switch (prefCat.getPreferenceCount()) {
				case 0:
					break;
				case 1:
					pref = prefCat.getPreference(0);
					if (mHasRoundedCorner) {
						pref.setLayoutResource(mLayoutPreferenceItemOnly);
					} else {
						pref.setLayoutResource(mLayoutPreferenceItemMiddle);
					}
					applyIconFilter(pref);
					break;
				default:
					int count = prefCat.getPreferenceCount();
					int last = count - 1;
					for (int j = 0; j < count; j++) {
						pref = prefCat.getPreference(j);
						if (mHasRoundedCorner) {
							if (j == 0) {
								pref.setLayoutResource(mLayoutPreferenceItemTop);
							} else if (j == last) {
								pref.setLayoutResource(mLayoutPreferenceItemBottom);
							} else {
								pref.setLayoutResource(mLayoutPreferenceItemMiddle);
							}
						} else {
							pref.setLayoutResource(mLayoutPreferenceItemMiddle);
						}
						applyIconFilter(pref);
					}
				}
			}
		}

		// The spacer is pd_listview_bottom_margin tall and full width, in the background colour,
		// so the last block does not touch the list's end.
		AbsListView.LayoutParams layoutParams = null;
		View footerView = new View(activity);
		footerView.setBackgroundColor(mBgColor);
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int) activity.getResources().getDimension(
						R.dimen.pd_listview_bottom_margin));
		footerView.setLayoutParams(layoutParams);

		listView.addFooterView(footerView);
	}

	/**
	 * Method is empty, leaving this to subclasses.
	 * 
	 * @param pref
	 */
	public void applyIconFilter(Preference pref) {

	}

	/**
	 * Sets an external layout for a preference.
	 * 
	 * @param pdl
	 *            The layout type.
	 * @param preferenceResource
	 *            The resource to use for this layout type.
	 * @return this decorator
	 */
	public PreferenceDecorator setLayoutResource(LayoutType pdl,
			int preferenceResource) {
		// A null layout type throws NullPointerException at this switch.
		switch (pdl) {
		case CATEGORY:
			mLayoutPreferenceCategory = preferenceResource;
			break;

		case ITEM_BOTTOM:
			mLayoutPreferenceItemBottom = preferenceResource;
			break;

		case ITEM_MIDDLE:
			mLayoutPreferenceItemMiddle = preferenceResource;
			break;

		case ITEM_ONLY:
			mLayoutPreferenceItemOnly = preferenceResource;
			break;

		case ITEM_TOP:
			mLayoutPreferenceItemTop = preferenceResource;
			break;
		}

		return this;
	}
}
