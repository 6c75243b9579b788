package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// 關於：顯示程式名稱與版本。
public class AboutMe extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_me);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		((TextView) findViewById(R.id.AppName)).setText(getResources().getString(R.string.app_name));
		((TextView) findViewById(R.id.AppVersion)).setText(getResources().getString(R.string.AboutVersion) + " " + version);
	}
}
