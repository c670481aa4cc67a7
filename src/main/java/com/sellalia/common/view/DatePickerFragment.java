/*
 * DialogFragment that shows a DatePickerDialog preset to a stored Calendar and reports the picked
 * date to a stored OnDateSetListener. The Calendar given to setDate is written to the saved-state
 * bundle and read back by onCreateDialog when the recreated fragment lacks it. The listener is not
 * saved, so after recreation it is null unless set again.
 */
package com.sellalia.common.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

	private Calendar initCalendar;
	/**
	 * Passed straight to the dialog. When it is null, the picked date is not reported.
	 */
	private DatePickerDialog.OnDateSetListener listener;

	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

	public void setDate(Calendar initCalendar) {
		this.initCalendar = initCalendar;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setDate must be called first. initCalendar is saved, so it is restored after the system
		// recreates the fragment. Calendar.MONTH is zero-based, as DatePickerDialog expects.
		if (initCalendar == null && savedInstanceState != null) {
			initCalendar = (Calendar) savedInstanceState.getSerializable("initCalendar");
		}
		int day = initCalendar.get(Calendar.DAY_OF_MONTH);
		int month = initCalendar.get(Calendar.MONTH);
		int year = initCalendar.get(Calendar.YEAR);
		DatePickerDialog d = new DatePickerDialog(getActivity(), listener, year, month, day);
		// Hides the calendar grid so only the date fields are shown.
		d.getDatePicker().setCalendarViewShown(false);
		return d;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreateDialog reads back.
		outState.putSerializable("initCalendar", initCalendar);
	}
}
