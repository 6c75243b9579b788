package com.welmeza.wifiworks_en.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

// 畫面設定：英文版固定使用英文語系；在 Activity 上(未勾選橫向顯示時)固定直向畫面。
public class LocaleHelper {
	public static void apply(Context context) {
		if (context instanceof Activity) {
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(Locale.ENGLISH);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
