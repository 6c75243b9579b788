package com.welmeza.wifiworks_en.android.display;

import android.app.AlertDialog;
import android.content.Context;

import com.welmeza.wifiworks_en.android.R;

// 自動設定結果對話框：6 成功、7 失敗、8 逾時。
public class ConfigNotifier {
	private final Context context;

	public ConfigNotifier(Context context) {
		this.context = context;
	}

	public void show(int result) {
		int message = result == 6 ? R.string.ConfigSuccess : result == 8 ? R.string.ConfigTimeout : R.string.ConfigFailure;
		new AlertDialog.Builder(context)
				.setIcon(R.drawable.appicon)
				.setTitle(R.string.alert_cc3x_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
