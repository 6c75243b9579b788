/*
 * Deletes one schedule row and compacts its stored copy. Preferences hold each row under keys that
 * end in its list index. After the row leaves the in-memory list, each remaining row is rewritten
 * at its new index, the keys at the old last index are removed, and the stored count is lowered.
 * The list is then redrawn so that every row rebinds with its shifted position.
 */
package com.welmeza.wifiworks_en.android;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class DeleteScheduleListener implements DialogInterface.OnClickListener
{
    final ScheduleLongClickListener longClick;

    DeleteScheduleListener(ScheduleLongClickListener longClick)
    {
        this.longClick = longClick;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        // All puts and removes below go into one editor and are written together by the single
        // apply at the end.
        SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        SharedPreferences.Editor PE = settings.edit();
        // The position was captured when this row was last bound. Removing it shifts every later
        // row down by one index.
        longClick.adapter.settings.schedules.remove(longClick.position);
        // Each remaining row is written under its new index, including rows before the deleted
        // one, whose values do not change. Example: with rows 0, 1 and 2, deleting row 1 leaves
        // two rows, and the values of old row 2 are written under suffix "_1".
        for (int i = 0; i < longClick.adapter.settings.schedules.size(); i++)
        {
            PE.putString("ScheduleName" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("ScheduleName"));
            PE.putString("ScheduleOnTime" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("ScheduleOnTime"));
            PE.putString("ScheduleOffTime" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("ScheduleOffTime"));
            PE.putString("Schedule_Monday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("Schedule_Monday"));
            PE.putString("Schedule_Tuesday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("Schedule_Tuesday"));
            PE.putString("Schedule_Wendesday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("Schedule_Wendesday"));
            PE.putString("Schedule_Thursday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("Schedule_Thursday"));
            PE.putString("Schedule_Friday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("Schedule_Friday"));
            PE.putString("Schedule_Saturday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("Schedule_Saturday"));
            PE.putString("Schedule_Sunday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("Schedule_Sunday"));
            PE.putString("ScheduleSwitch" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + i, longClick.adapter.settings.schedules.get(i).get("ScheduleSwitch"));
        }
        // After the shift, size() equals the old last index, so these removes drop the keys that
        // are now duplicated at that suffix. In the example, size() is 2 and the "_2" keys go.
        // Deleting the only row skips the loop and removes the "_0" keys.
        PE.remove("ScheduleName" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("ScheduleOnTime" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("ScheduleOffTime" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("Schedule_Monday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("Schedule_Tuesday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("Schedule_Wendesday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("Schedule_Thursday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("Schedule_Friday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("Schedule_Saturday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("Schedule_Sunday" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        PE.remove("ScheduleSwitch" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber + "_" + longClick.adapter.settings.schedules.size());
        // onCreate reads this count and loads indices 0 to count minus 1. It must therefore match
        // the rewritten keys, or rows would be lost or read from defaults.
        PE.putInt("NumberOfSchedules" + longClick.adapter.settings.deviceNumber + "_" + longClick.adapter.settings.deviceIoNumber, longClick.adapter.settings.schedules.size());
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        PE.apply();
        // Redrawing makes getView create fresh listeners with the shifted positions. Without it,
        // rows after the deleted one would keep listeners that point one index too high.
        longClick.adapter.settings.adapter.notifyDataSetChanged();
    }
}
