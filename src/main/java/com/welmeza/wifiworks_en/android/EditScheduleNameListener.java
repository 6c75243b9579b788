/*
 * Opens the rename dialog after the long-press menu's rename choice. It puts the row's current
 * name into the shared editor view and shows that view in a dialog that cannot be cancelled. With
 * back and outside taps disabled, the only ways out are the Save and Cancel buttons, and both
 * detach the view again so it can be reused.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.view.ContextThemeWrapper;

class EditScheduleNameListener implements DialogInterface.OnClickListener
{
    final ScheduleLongClickListener longClick;

    EditScheduleNameListener(ScheduleLongClickListener longClick)
    {
        this.longClick = longClick;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        // The editor layout is inflated once in the activity's onCreate. Its text field is looked
        // up here and kept on the activity, where the Save listener reads it.
        longClick.adapter.settings.nameEditText = (EditText) longClick.adapter.settings.editNameView.findViewById(R.id.NameEditText);
        longClick.adapter.settings.nameEditText.setText(longClick.adapter.settings.schedules.get(longClick.position).get("ScheduleName"));
        new AlertDialog.Builder(new ContextThemeWrapper(longClick.adapter.settings, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditScheduleName).setView(longClick.adapter.settings.editNameView).setPositiveButton(R.string.SaveScheduleNameCheck, new SaveScheduleNameListener(this)).setNegativeButton(R.string.Cancel, new CancelScheduleNameListener(this)).show();
    }
}
