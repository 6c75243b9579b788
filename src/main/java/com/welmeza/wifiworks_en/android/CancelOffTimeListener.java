/*
 * Handles the Cancel button of the off-time dialog. It detaches the time picker layout held on the
 * activity from the dialog and leaves the row's stored off time unchanged.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.ViewGroup;

class CancelOffTimeListener implements DialogInterface.OnClickListener
{
    final OffTimeClickListener offTimeClick;

    CancelOffTimeListener(OffTimeClickListener offTimeClick)
    {
        this.offTimeClick = offTimeClick;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        ((ViewGroup)offTimeClick.adapter.settings.timePickerView.getParent()).removeView(offTimeClick.adapter.settings.timePickerView);
    }
}
