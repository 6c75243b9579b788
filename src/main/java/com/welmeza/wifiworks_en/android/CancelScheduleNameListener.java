/*
 * Handles Cancel in the rename dialog and keeps the old name. It detaches the shared name editor
 * view from the dialog, because that same view is added to every later rename dialog and a view
 * that still has a parent cannot be added again.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.ViewGroup;

class CancelScheduleNameListener implements DialogInterface.OnClickListener
{
    final EditScheduleNameListener editListener;

    CancelScheduleNameListener(EditScheduleNameListener editListener)
    {
        this.editListener = editListener;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
        ((ViewGroup)editListener.longClick.adapter.settings.editNameView.getParent()).removeView(editListener.longClick.adapter.settings.editNameView);
    }
}
