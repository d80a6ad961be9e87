/*
 * A thin DatePickerDialog subclass whose two constructors pass their arguments straight to the
 * platform ones; one of them also takes a theme resource.
 */
package com.rennelio.pay.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker dialog; the chosen date goes to the caller's OnDateSetListener.
 */
public class DateSelectDialog extends DatePickerDialog {

	public DateSelectDialog(Context context, int theme, OnDateSetListener listener, int year, int month, int day) {
		super(context, theme, listener, year, month, day);
	}

	/**
	 * The month is zero-based, as in DatePickerDialog, so 0 means January and 11 means December.
	 */
	public DateSelectDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
		super(context, listener, year, month, day);
	}
}
