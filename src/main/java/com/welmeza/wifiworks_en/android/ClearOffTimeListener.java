/*
 * Handles the clear button of the off-time dialog. It marks the row's off time as unset with "-1",
 * both in the row map and in preferences. It then detaches the time picker layout and redraws the
 * list.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import java.util.HashMap;

class ClearOffTimeListener implements DialogInterface.OnClickListener
{
    final OffTimeClickListener offTimeClick;

    ClearOffTimeListener(OffTimeClickListener offTimeClick)
    {
        this.offTimeClick = offTimeClick;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        SharedPreferences.Editor PE = settings.edit();
        ((HashMap<String, String>) offTimeClick.adapter.settings.adapter.getItem(offTimeClick.position)).put("ScheduleOffTime", "-1");
        // The key is built as prefix, device number, "_", IO number, "_", row index. For example,
        // device 3, IO 1, row 0 gives "ScheduleOffTime3_1_0", and getView shows "-1" as the
        // no-schedule text.
        PE.putString("ScheduleOffTime" + offTimeClick.adapter.settings.deviceNumber + "_" + offTimeClick.adapter.settings.deviceIoNumber + "_" + offTimeClick.position, "-1");
        PE.apply();
        ((ViewGroup)offTimeClick.adapter.settings.timePickerView.getParent()).removeView(offTimeClick.adapter.settings.timePickerView);
        offTimeClick.adapter.settings.adapter.notifyDataSetChanged();
    }
}
