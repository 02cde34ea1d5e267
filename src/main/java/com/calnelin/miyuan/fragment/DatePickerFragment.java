package com.calnelin.miyuan.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.calnelin.miyuan.preference.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker seeded from the "date" argument that reports the chosen day to the host activity.
 */
public class DatePickerFragment extends DialogFragment
                implements DatePickerDialog.OnDateSetListener {

    private String date;

    /**
     * The date may be null or empty, in which case the picker opens on today.
     */
    public static DatePickerFragment newInstance(String date){
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("date", date);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Use this instance of the interface to deliver action events
    DateSelectedListener listener;

    /* The activity that creates an instance of this dialog fragment must
    * implement this interface in order to receive event callbacks.
    * Each method passes the DialogFragment in case the host needs to query it. */
    public interface DateSelectedListener {
        public void onDateSelected(DialogFragment dialog, Calendar calendar);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // The activity is cast only if no listener is set yet. A host without
            // DateSelectedListener fails here with ClassCastException.
            if(listener == null){
                // Instantiate the DateSelectedListener so we can send events to the host
                listener = (DateSelectedListener) activity;
            }
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only set when the fragment is created through newInstance.
        this.date = getArguments().getString("date");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        try {
            Date date = null;
            if(!TextUtils.isEmpty(this.date))
                date = DateUtil.parseDate(this.date, DateUtil.dateFormat);
            // When parsing yields null, today's date remains the initial value.
            if(date != null){
                c.setTime(date);
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }
            datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // Picks are bounded above by the current moment and below by 1000 ms after the epoch.
            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
            datePickerDialog.getDatePicker().setMinDate(1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datePickerDialog;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Calendar.set changes only year, month and day and keeps the current time of day. The
            // month is zero-based, exactly as the picker delivers it.
            calendar.set(year, month, day);
            // Exceptions from the host's callback are caught and printed, so they do not escape
            // onDateSet.
            listener.onDateSelected(this, calendar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
