/*
 * Saves the time chosen in the on-time dialog. The picker's hour and minute are zero-padded into a
 * four-character HHmm string. That string is stored in the row map and in preferences, and getView
 * later splits it after two characters to show HH:mm.
 */
package com.welmeza.wifiworks_en.android;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.HashMap;

class SetOnTimeListener implements DialogInterface.OnClickListener
{
    final OnTimeClickListener onTimeClick;
    final TimePicker picker;

    SetOnTimeListener(OnTimeClickListener onTimeClick, TimePicker picker)
    {
        this.onTimeClick = onTimeClick;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        String onTime = "";
        // The hour is read in 24-hour form, 0 to 23, so padding values below 10 always gives two
        // digits. For example, 13:30 yields "13" then "30", stored as "1330", and 9:05 gives
        // "0905".
        if(picker.getCurrentHour() < 10)
        {
            onTime += "0" + Integer.toString(picker.getCurrentHour());
        }
        else
        {
            onTime += Integer.toString(picker.getCurrentHour());
        }
        if(picker.getCurrentMinute() < 10)
        {
            onTime += "0" + Integer.toString(picker.getCurrentMinute());
        }
        else
        {
            onTime += Integer.toString(picker.getCurrentMinute());
        }
        SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        SharedPreferences.Editor PE = settings.edit();
        ((HashMap<String, String>) onTimeClick.adapter.settings.adapter.getItem(onTimeClick.position)).put("ScheduleOnTime", onTime);
        // This overwrites any earlier on time or the "-1" unset marker for this row.
        PE.putString("ScheduleOnTime" + onTimeClick.adapter.settings.deviceNumber + "_" + onTimeClick.adapter.settings.deviceIoNumber + "_" + onTimeClick.position, onTime);
        PE.apply();
        ((ViewGroup)onTimeClick.adapter.settings.timePickerView.getParent()).removeView(onTimeClick.adapter.settings.timePickerView);
        // The picker layout is detached just before the list is redrawn to show the new time.
        onTimeClick.adapter.settings.adapter.notifyDataSetChanged();
    }
}
