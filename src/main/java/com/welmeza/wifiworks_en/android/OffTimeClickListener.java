/*
 * Opens the off-time dialog for one schedule row when that row's off button is clicked. Each click
 * inflates a new time picker layout and stores it on the activity, where all three button
 * listeners find it so they can detach it. The picker itself goes to the set listener, which reads
 * the chosen hour and minute. The row position captured at bind time ties every button to the same
 * schedule.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.view.ContextThemeWrapper;

class OffTimeClickListener implements View.OnClickListener
{
    final ScheduleSetting.ScheduleAdapter adapter;
    final int position;

    OffTimeClickListener(ScheduleSetting.ScheduleAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onClick(View v)
    {
        adapter.settings.timePickerView = View.inflate(adapter.settings, R.layout.time_picker, null);
        TimePicker picker = (TimePicker) adapter.settings.timePickerView.findViewById(R.id.TimePicker);
        // Blocking descendant focus keeps the picker's inner text fields from taking focus. The
        // time is then chosen with the picker's own controls rather than by typing.
        picker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(adapter.settings, R.style.Theme_AppCompat_Dialog));
        // The title is the schedule name followed directly by the TimeForScheduleOff string.
        builder.setTitle(adapter.settings.schedules.get(position).get("ScheduleName") + adapter.settings.getResources().getString(R.string.TimeForScheduleOff));
        builder.setIcon(R.drawable.appicon);
        builder.setCancelable(false);
        builder.setView(adapter.settings.timePickerView);
        builder.setNegativeButton(R.string.Cancel, new CancelOffTimeListener(this)).create();
        // Only the set button receives the picker, since only it needs the chosen time. Cancel and
        // clear work through the layout held on the activity.
        builder.setPositiveButton(R.string.SetSchedule, new SetOffTimeListener(this, picker)).create();
        builder.setNeutralButton(R.string.CancelSchedule, new ClearOffTimeListener(this)).create();
        builder.show();
    }
}
