/*
 * Shows an action menu when a schedule's name is long-pressed, offering rename, delete and cancel.
 * The rename and delete listeners keep this object so they can reach the adapter, the activity and
 * the row position.
 */
package com.welmeza.wifiworks_en.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

class ScheduleLongClickListener implements View.OnLongClickListener
{
    final ScheduleSetting.ScheduleAdapter adapter;
    final int position;

    ScheduleLongClickListener(ScheduleSetting.ScheduleAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v)
    {
        // The message is the To string, then the row's name, then the Do string. Cancel's listener
        // is empty because pressing any dialog button already dismisses the dialog.
        new AlertDialog.Builder(new ContextThemeWrapper(adapter.settings, R.style.Theme_AppCompat_Dialog)).setMessage(adapter.settings.getResources().getString(R.string.To) + adapter.settings.schedules.get(position).get("ScheduleName") + adapter.settings.getResources().getString(R.string.Do)).setCancelable(true).setIcon(R.drawable.appicon).setTitle(R.string.EditSchedule).setPositiveButton(R.string.ChangeScheduleName, new EditScheduleNameListener(this)).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
            }
        }).setNeutralButton(R.string.DeletSchedule, new DeleteScheduleListener(this)).show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
