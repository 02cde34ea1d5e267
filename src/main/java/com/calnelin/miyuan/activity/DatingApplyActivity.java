/*
 * Collects the fields of a dating request to another user and submits it. Defaults are filled in
 * at start: the first project, the second duration, and tomorrow at 10:00. The project and
 * duration come from list dialogs, the place comes back from ShareLocationActivity through
 * onActivityResult, and the start time comes from a two-wheel picker dialog. The date wheel is
 * backed by the dates list and the time wheel by the timeSlots field, and onValueChange rebuilds
 * the time wheel whenever the date wheel moves, so both lists must stay in step with what the
 * wheels show. Submission reads the displayed start time back into milliseconds and hands
 * everything to ApplySubmitCallback, whose result either closes the page or shows the error.
 */
package com.calnelin.miyuan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.DatingAdd;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 约见申请页面
 */
public class DatingApplyActivity extends BaseActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    /**
     * 约见项目选择
     */
    private RelativeLayout projectLayout;
    private TextView projectText;

    /**
     * 约见开始时间
     */
    private RelativeLayout startTimeLayout;
    private TextView startTimeText;

    /**
     * 约见地址
     */
    private RelativeLayout addressLayout;
    private TextView addressText;

    /**
     * 约见时长
     */
    private RelativeLayout timeLengthLayout;
    private TextView timeLengthText;

    /**
     * 申请按钮
     */
    private FancyButton applyButton;

    /**
     * 留言
     */
    private TextView leaveMessageText;

    /**
     * 约见时间选择
     */
    private NumberPicker datePicker;
    private NumberPicker timePicker;

    /**
     * Dates offered on the date wheel, in the same order as its displayed labels, so the wheel's
     * value indexes straight into this list; rebuilt each time the picker is opened.
     */
    private List<Date> dates;
    /**
     * Time labels shown on the time wheel, formatted with DateUtil.timeFormat; the OK button
     * parses the entry at the wheel's index, so this must be replaced whenever the wheel's
     * displayed values are.
     */
    private List<String> timeSlots;

    /**
     * Target user id from the user_id extra; 0 means the extra was absent, and then the apply
     * button sends nothing.
     */
    private int userId;
    /**
     * Day chosen on the date wheel; only its date part survives when the OK button merges in the
     * chosen hour and minute.
     */
    private Date selectedDate;
    /**
     * Latitude and longitude stay 0 until a place is picked, and the apply button treats 0 in
     * either as no place chosen.
     */
    private double latitude;
    private double longitude;
    /**
     * Place label from the location picker: its title, or its address when the title is empty or
     * the literal "[位置]".
     */
    private String locationName;
    /**
     * 1-based position of the chosen item in the dating_time_length array, sent as the duration;
     * starts at 2 to match the second item that initData shows.
     */
    private int timeLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating_apply);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // Views must be looked up before listeners are bound and before initData writes the
        // default texts into them.
        initViews();
        bindClickListeners();
        initData();
    }

    private void initViews() {
        projectLayout = (RelativeLayout) findViewById(R.id.dating_project_lay);
        projectText = (TextView) findViewById(R.id.dating_project);
        startTimeLayout = (RelativeLayout) findViewById(R.id.start_time_lay);
        startTimeText = (TextView) findViewById(R.id.start_time);
        addressLayout = (RelativeLayout) findViewById(R.id.address_lay);
        addressText = (TextView) findViewById(R.id.address);
        applyButton = (FancyButton) findViewById(R.id.dating_apply);
        timeLengthText = (TextView) findViewById(R.id.time_length);
        timeLengthLayout = (RelativeLayout) findViewById(R.id.time_length_lay);
        leaveMessageText = (TextView) findViewById(R.id.leave_message);
    }

    private void bindClickListeners() {
        projectLayout.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        timeLengthLayout.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }

    private void initData() {
        userId = getIntent().getIntExtra("user_id", 0);
        projectText.setText(getResources().getStringArray(R.array.dating_project)[0]);
        timeLengthText.setText(getResources().getStringArray(R.array.dating_time_length)[1]);
        timeLength = 2;
        // Default start is tomorrow at 10:00 on the device clock; seconds are not cleared, but the
        // minute format drops them from the shown text.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        startTimeText.setText(DateUtil.formatDate(calendar.getTime(), DateUtil.dateMinuteFormat));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the location picker started with request code 101 is used;
        // a cancelled pick leaves the previous place untouched.
        if (resultCode ==Activity.RESULT_OK &&requestCode == 101 && data != null) {
            latitude = data.getDoubleExtra("latitude", 0);
            longitude = data.getDoubleExtra("longitude", 0);
            locationName = data.getStringExtra("title_name");
            if(TextUtils.isEmpty(locationName) || locationName.equals("[位置]")){
                locationName = data.getStringExtra("address");
            }
            addressText.setText(locationName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dating_project_lay:
                // 201 is not an activity request here; it only tells the shared list dialog to
                // write into the project field.
                showChoiceDialog(R.string.dating_project,  getResources().getStringArray
                        (R.array.dating_project), 201);
                break;
            case R.id.start_time_lay:
                // Each opening rebuilds the day list from the current clock: slot 0 is now, and
                // each later day is moved forward one day and reset to midnight.
                Calendar calendar = Calendar.getInstance();
                List<String> dateStrings = new ArrayList<>();
                dates = new ArrayList<>();
                timeSlots = new ArrayList<>();
                for (int i = 0; i < 7; i++) {
                    if (i != 0) {
                        calendar.add(Calendar.DATE, 1);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                    }
                    // This checks the loop date. From 22:00 on, today's slots (current hour + 2)
                    // would be empty, so today is left out and the next six days remain.
                    if(calendar.get(Calendar.HOUR_OF_DAY)<22) {
                        String calendarString = DateUtil.formatDate(calendar.getTime(), DateUtil.monthDayFormatCn);
                        dateStrings.add(calendarString);
                        dates.add(calendar.getTime());
                    }
                }
                // The first listed day seeds the time wheel and selectedDate, since both wheels
                // start at index 0. For example, at 15:40 today is kept and the time wheel opens
                // on the 14 half-hour slots from 17:00; at 22:10 the first day is tomorrow at
                // midnight, with all 48 slots.
                if (dates != null && dates.size() > 0) {
                    String[] dateSlots = dateStrings.toArray(new String[dateStrings.size()]);
                    String[] timeSlots = buildTimeSlots(dates.get(0));
                    // The field is replaced as well, because the local array shadows it and the OK
                    // button reads the field.
                    this.timeSlots = Arrays.asList(timeSlots);
                    selectedDate = dates.get(0);
                    showDateTimePicker(dateSlots, timeSlots);
                }
                break;
            case R.id.time_length_lay:
                // 202 marks the duration dialog, whose pick also sets timeLength.
                showChoiceDialog(R.string.time_length,  getResources().getStringArray
                        (R.array.dating_time_length), 202);
                break;
            case R.id.address_lay:
                Intent intent = new Intent();
                intent.setClass(this, ShareLocationActivity.class);
                // Request code 101 is the one onActivityResult checks for.
                startActivityForResult(intent, 101);
                break;
            case R.id.dating_apply:
                // A place is required, and 0 for either coordinate counts as unset.
                if (latitude == 0 ||longitude == 0 || TextUtils.isEmpty(locationName)){
                    ToastUtil.showToast(R.string.dating_location_sel_tips);
                    return;
                }
                // With no target user the tap does nothing and no message is shown.
                if (userId != 0) {
                    LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_submit_data);
                    ApplySubmitCallback callback = new ApplySubmitCallback();
                    // The start time is taken from the displayed text, parsed with the same minute
                    // format it was written with, and sent as epoch milliseconds; the loading
                    // dialog stays up until ApplySubmitCallback gets a result.
                    callback.addDating(userId, leaveMessageText.getText().toString(), projectText.getText().toString(),
                            DateUtil.parseDate(startTimeText.getText().toString(), DateUtil.dateMinuteFormat).getTime(),
                            timeLength, locationName, longitude, latitude);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示日期时间选择器
     */
    private void showDateTimePicker(String[] dateValues, String[] timeValues) {
        // The dialog is built fresh each time, and the datePicker and timePicker fields are
        // reassigned to its new wheels, which onValueChange and the OK button then use.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dating_time);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_dating_time_picker,
                    null);
            datePicker = (NumberPicker) view.findViewById(R.id.date_picker);
            timePicker = (NumberPicker) view.findViewById(R.id.time_picker);
            // Both wheels get the listener, but onValueChange acts only on the date wheel.
            datePicker.setOnValueChangedListener(this);
            timePicker.setOnValueChangedListener(this);
            setupPicker(dateValues, datePicker);
            setupPicker(timeValues, timePicker);
            builder.setView(view);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The chosen slot is parsed only for its hour and minute, which are copied
                        // onto selectedDate with seconds and milliseconds zeroed. This gives the
                        // same clean time whether the day entry was now or a midnight. A parse
                        // failure is printed and leaves the start time text as it was.
                        Date selectedTime = DateUtil.parseDate(timeSlots.get(timePicker.getValue()), DateUtil.timeFormat);
                        Calendar timeCalendar = Calendar.getInstance();
                        timeCalendar.setTime(selectedTime);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(selectedDate);
                        calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        startTimeText.setText(DateUtil.formatDate(calendar.getTime(), DateUtil.dateMinuteFormat));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置NumberPicker的各个value
     */
    private void setupPicker(String[] pickerVal, NumberPicker pickerView) {
        try {
            // The range is set to match the array before setDisplayedValues, since NumberPicker
            // needs at least max - min + 1 labels; the value is reset to the first entry.
            pickerView.setMinValue(0);
            pickerView.setMaxValue(pickerVal.length - 1);
            pickerView.setValue(0);
            pickerView.setDisplayedValues(pickerVal);
            // Holding a wheel arrow steps once a second.
            pickerView.setOnLongPressUpdateInterval(1000);
            hideSelectionDivider(pickerView);
            setPickerColor(pickerView, getResources().getColor(R.color.theme_primary));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 隐藏NumberPicker的分隔线
     */
    private void hideSelectionDivider(NumberPicker picker) {
        try {
            // NumberPicker draws its selection lines from a private field. That field is looked up
            // by name and replaced with a transparent drawable. If no such field exists the loop
            // ends without change, and any reflection error is only printed.
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (Field field : pickerFields) {
                if (field.getName().equals("mSelectionDivider")) {
                    field.setAccessible(true);
                    try {
                        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));
                        field.set(picker, colorDrawable);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置NumberPicker的颜色对象
     *
     * @param numberPicker NumberPicker对象
     * @param color        颜色值
     */
    public static boolean setPickerColor(NumberPicker numberPicker, int color) {
        // Returns true once at least one EditText child was recolored, and false if there was none
        // or the reflection failed.
        boolean result = false;
        try {
            int childCount = numberPicker.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = numberPicker.getChildAt(i);
                if (child instanceof EditText) {
                    try {
                        // The wheel's painted labels use a private Paint found by name on the
                        // picker's runtime class, while the label being edited is the EditText
                        // child, so both are set and the view is redrawn.
                        Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                        selectorWheelPaintField.setAccessible(true);
                        ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                        ((EditText) child).setTextColor(color);
                        numberPicker.invalidate();
                        result = true;
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 构造时间的字符串数组
     */
    private String[] buildTimeSlots(Date day) {
        // The given day counts as today when its year and day of month equal those read here from
        // the current clock.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(day);
        List<String> timeSlots = new ArrayList<>();

        if (currentYear == calendar.get(Calendar.YEAR)
                && currentMonth == calendar.get(Calendar.DAY_OF_MONTH)
                && currentDay == calendar.get(Calendar.DAY_OF_MONTH)) {

            // For today the list starts two hours after the current hour, on the hour: at 15:40 it
            // runs from 17:00 to 23:30, 14 entries, and from 22:00 on the start is 24 and the list
            // is empty.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            hour = hour + 2;
            for (int i = hour; i < 24; i++) {
                // Only the hour and minute change; the calendar keeps the date from day.
                calendar.set(Calendar.HOUR_OF_DAY, i);
                calendar.set(Calendar.MINUTE, 0);
                String hourString = DateUtil.formatDate(calendar.getTime(), DateUtil.timeFormat);
                timeSlots.add(hourString);
                calendar.set(Calendar.MINUTE, 30);
                hourString = DateUtil.formatDate(calendar.getTime(), DateUtil.timeFormat);
                timeSlots.add(hourString);
            }
        } else {
            // Any other day gets all 48 half-hour slots, from midnight to 23:30.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            for (int i = 0; i < 24; i++) {
                calendar.set(Calendar.HOUR_OF_DAY, i);
                calendar.set(Calendar.MINUTE, 0);
                String hourString = DateUtil.formatDate(calendar.getTime(), DateUtil.timeFormat);
                timeSlots.add(hourString);
                calendar.set(Calendar.MINUTE, 30);
                hourString = DateUtil.formatDate(calendar.getTime(), DateUtil.timeFormat);
                timeSlots.add(hourString);
            }
        }

        String[] timeSlotsArray = new String[timeSlots.size()];

        return timeSlots.toArray(timeSlotsArray);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Only the date wheel is handled; the time wheel's index is read when OK is pressed.
        switch (picker.getId()) {
            case R.id.date_picker:
                Date targetDate = dates.get(newVal);
                String[] timeSlots = buildTimeSlots(targetDate);
                if (timeSlots != null) {
                    this.timeSlots = Arrays.asList(timeSlots);
                    // NumberPicker rejects displayed values shorter than its range, so the order
                    // matters. When the new list is longer, the labels go in first and then the
                    // range grows; when it is shorter or equal, the range shrinks first. For
                    // example, switching from today's 14 slots to another day's 48 takes the first
                    // path.
                    if (this.timeSlots.size() - 1 > timePicker.getMaxValue()) {
                        timePicker.setDisplayedValues(timeSlots);
                        timePicker.setMaxValue(timeSlots.length - 1);
                    } else {
                        timePicker.setMaxValue(timeSlots.length - 1);
                        timePicker.setDisplayedValues(timeSlots);
                    }
                    // The time wheel keeps its index, clamped to the new range, so the same
                    // position can now name a different time.
                    selectedDate = targetDate;
                }
                break;
        }
    }

    /**
     * 显示选择对话框
     */
    private void showChoiceDialog(int titleId, final String[] items, final int requestCode) {
        // The request code picks which field the tapped item goes to; any other code only closes
        // the dialog.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titleId);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (requestCode == 201) {
                        projectText.setText(items[which]);
                    } else if (requestCode == 202) {
                        timeLengthText.setText(items[which]);
                        // which is 0-based, so the first item gives 1 and the second gives 2.
                        timeLength = (which + 1);
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Result handler for the submit call started in onClick; both outcomes close the loading
     * dialog opened there.
     */
    class ApplySubmitCallback extends DatingAdd {

        @Override
        public void onSuccess(Integer id) {
            LoadingDialog.getInstance(DatingApplyActivity.this).dismiss();
            ToastUtil.showToast(R.string.dating_apply_success);
            // On success the page closes; on failure it stays open with its inputs, so the user
            // can try again.
            finish();
        }

        @Override
        public void onFailure(String error) {
            LoadingDialog.getInstance(DatingApplyActivity.this).dismiss();
            ToastUtil.showToast(error);
        }
    }
}
