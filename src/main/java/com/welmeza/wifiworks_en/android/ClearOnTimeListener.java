/*
 * Handles the clear button of the on-time dialog. It marks the row's on time as unset with "-1",
 * both in the row map and in preferences. It then detaches the time picker layout and redraws the
 * list.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import java.util.HashMap;

class ClearOnTimeListener implements DialogInterface.OnClickListener
{
    final OnTimeClickListener onTimeClick;

    ClearOnTimeListener(OnTimeClickListener onTimeClick)
    {
        this.onTimeClick = onTimeClick;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        SharedPreferences.Editor PE = settings.edit();
        ((HashMap<String, String>) onTimeClick.adapter.settings.adapter.getItem(onTimeClick.position)).put("ScheduleOnTime", "-1");
        // The key is built as prefix, device number, "_", IO number, "_", row index. For example,
        // device 3, IO 1, row 0 gives "ScheduleOnTime3_1_0", and getView then shows the
        // no-schedule text.
        PE.putString("ScheduleOnTime" + onTimeClick.adapter.settings.deviceNumber + "_" + onTimeClick.adapter.settings.deviceIoNumber + "_" + onTimeClick.position, "-1");
        PE.apply();
        ((ViewGroup)onTimeClick.adapter.settings.timePickerView.getParent()).removeView(onTimeClick.adapter.settings.timePickerView);
        onTimeClick.adapter.settings.adapter.notifyDataSetChanged();
    }
}
