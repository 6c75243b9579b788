/*
 * Handles Save in the rename dialog. It stores the edited text as the row's name, both in memory
 * and in preferences, then detaches the shared editor view so the next rename dialog can add it,
 * and redraws the list.
 */
package com.welmeza.wifiworks_en.android;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import java.util.HashMap;

class SaveScheduleNameListener implements DialogInterface.OnClickListener
{
    final EditScheduleNameListener editListener;

    SaveScheduleNameListener(EditScheduleNameListener editListener)
    {
        this.editListener = editListener;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        SharedPreferences.Editor PE = settings.edit();
        ((HashMap<String, String>) editListener.longClick.adapter.settings.adapter.getItem(editListener.longClick.position)).put("ScheduleName", editListener.longClick.adapter.settings.nameEditText.getText().toString());
        // getItem returns the same map that schedules holds, so the name read back here is the
        // text just put. Any text is stored, including an empty one. The key for device 3, IO 1,
        // row 0 is "ScheduleName3_1_0".
        PE.putString("ScheduleName" + editListener.longClick.adapter.settings.deviceNumber + "_" + editListener.longClick.adapter.settings.deviceIoNumber + "_" + editListener.longClick.position, editListener.longClick.adapter.settings.schedules.get(editListener.longClick.position).get("ScheduleName"));
        PE.apply();
        ((ViewGroup)editListener.longClick.adapter.settings.editNameView.getParent()).removeView(editListener.longClick.adapter.settings.editNameView);
        editListener.longClick.adapter.settings.adapter.notifyDataSetChanged();
    }
}
