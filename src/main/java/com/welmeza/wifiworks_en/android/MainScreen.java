package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

// 主畫面入口：啟動背景服務，再開啟場域首頁(FirstScreen 或平面圖第 0 頁)。
public class MainScreen extends Activity {
	// 0.宣告----------------------------------------
	static Activity mainActivity = null;
	static boolean appFinished = false;
	// 平面圖首頁已由此開啟：再回到這裡即是離開平面圖(返回鍵、滑過首末頁)，改開 FirstScreen。
	static boolean floorPlanShown = false;

	// 1.自訂功能程式-------------------------------------
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void openHomeScreen() {
		if (appFinished) {
			finish();
			return;
		}
		try {
			DEFihomeService.appContext = createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception e) {
			Log.e("MainScreen", "find package error!");
			DEFihomeService.appContext = getApplicationContext();
		}
		DEFihomeService.prefsName = DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).getString("PHE", "NoDefaultField");
		if (!isServiceRunning(DEFihomeService.class)) {
			Intent service = new Intent(this, DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(service);
			} else {
				startService(service);
			}
		}
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
		Intent intent;
		// 平面圖首頁需有第 0 頁的圖片(LayoutScreen 沒有圖片時回到這裡)。
		File layoutPicture = new File(Environment.getExternalStorageDirectory(), "DEFihome/" + DEFihomeService.prefsName + "_0.jpg");
		if (settings.getBoolean("DefaultMainScreen", true) || !layoutPicture.exists() || floorPlanShown) {
			floorPlanShown = false;
			intent = new Intent(this, FirstScreen.class);
		} else {
			floorPlanShown = true;
			intent = new Intent(this, LayoutScreen.class);
			intent.putExtra("LayoutNumber", 0);
		}
		startActivity(intent);
	}

	// 2.系統功能程式-------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		openHomeScreen();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openHomeScreen();
	}
}
