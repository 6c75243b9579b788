package com.welmeza.wifiworks_en.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// 定時檢查("RegularCheck")與開機時啟動 Superviser；開機啟動需 PHE_Config 的 BootStart_PHE。
public class AlarmManagerReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent superviser = new Intent(context, Superviser.class);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			if (!context.getSharedPreferences("PHE_Config", Context.MODE_PRIVATE).getBoolean("BootStart_PHE", false)) return;
			superviser.putExtra("JustBoot", true);
		} else if (!"RegularCheck".equals(intent.getStringExtra("msg"))) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(superviser);
		} else {
			context.startService(superviser);
		}
	}
}
