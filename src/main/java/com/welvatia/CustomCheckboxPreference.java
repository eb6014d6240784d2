/*
 * Checkbox preference that behaves like the stock one, except that after each bind its title view
 * is allowed to span more than one line.
 */
package com.welvatia;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	/**
	 * The constructors only forward to the superclass, so the preference can be declared in XML
	 * like the stock one.
	 */
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		// Let long titles wrap instead of being cut off
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		// A layout with no view under android.R.id.title keeps what the superclass bound.
		if (titleView != null)
		{
			titleView.setSingleLine(false);
		}
	}
}
