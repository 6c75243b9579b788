/*
 * Saves the time chosen in the off-time dialog. The picker's hour and minute are zero-padded into
 * a four-character HHmm string. That string is stored in the row map and in preferences, and
 * getView later splits it after two characters to show HH:mm.
 */
package com.welmeza.wifiworks_en.android;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.HashMap;

class SetOffTimeListener implements DialogInterface.OnClickListener
{
    final OffTimeClickListener offTimeClick;
    final TimePicker picker;

    SetOffTimeListener(OffTimeClickListener offTimeClick, TimePicker picker)
    {
        this.offTimeClick = offTimeClick;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        String offTime = "";
        // The hour is read in 24-hour form, 0 to 23, so padding values below 10 always gives two
        // digits. For example, 7:05 yields "07" then "05", stored as "0705" and shown as "07:05".
        if(picker.getCurrentHour() < 10)
        {
            offTime += "0" + Integer.toString(picker.getCurrentHour());
        }
        else
        {
            offTime += Integer.toString(picker.getCurrentHour());
        }
        if(picker.getCurrentMinute() < 10)
        {
            offTime += "0" + Integer.toString(picker.getCurrentMinute());
        }
        else
        {
            offTime += Integer.toString(picker.getCurrentMinute());
        }
        SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        SharedPreferences.Editor PE = settings.edit();
        ((HashMap<String, String>) offTimeClick.adapter.settings.adapter.getItem(offTimeClick.position)).put("ScheduleOffTime", offTime);
        // This overwrites any earlier off time or the "-1" unset marker for this row.
        PE.putString("ScheduleOffTime" + offTimeClick.adapter.settings.deviceNumber + "_" + offTimeClick.adapter.settings.deviceIoNumber + "_" + offTimeClick.position, offTime);
        PE.apply();
        ((ViewGroup)offTimeClick.adapter.settings.timePickerView.getParent()).removeView(offTimeClick.adapter.settings.timePickerView);
        // The picker layout is detached just before the list is redrawn to show the new time.
        offTimeClick.adapter.settings.adapter.notifyDataSetChanged();
    }
}
