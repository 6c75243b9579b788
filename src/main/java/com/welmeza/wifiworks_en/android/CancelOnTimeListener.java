/*
 * Handles the Cancel button of the on-time dialog. It detaches the time picker layout held on the
 * activity from the dialog and leaves the row's stored on time unchanged.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.ViewGroup;

class CancelOnTimeListener implements DialogInterface.OnClickListener
{
    final OnTimeClickListener onTimeClick;

    CancelOnTimeListener(OnTimeClickListener onTimeClick)
    {
        this.onTimeClick = onTimeClick;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        ((ViewGroup)onTimeClick.adapter.settings.timePickerView.getParent()).removeView(onTimeClick.adapter.settings.timePickerView);
    }
}
