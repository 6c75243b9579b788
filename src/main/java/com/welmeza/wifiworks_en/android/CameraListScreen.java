package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

// 攝影機清單：列出場域的攝影機、新增攝影機，點選開啟攝影機設定。
public class CameraListScreen extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	// 0.宣告----------------------------------------
	private ListView cameraList = null;
	private final ArrayList<String> cameraNames = new ArrayList<String>();

	// 1.自訂功能程式-------------------------------------
	private void loadCameras() {
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
		cameraNames.clear();
		for (int i = 0; i < settings.getInt("NumberOfCameras", 0); i++) {
			cameraNames.add(settings.getString("CameraName_" + i, getResources().getString(R.string.DefaultCameraName)));
		}
		cameraList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cameraNames));
	}

	// 2.系統功能程式-------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_list_screen);
		cameraList = (ListView) findViewById(R.id.CameraList);
		cameraList.setOnItemClickListener(this);
		((Button) findViewById(R.id.AddCamera)).setOnClickListener(this);
		loadCameras();
	}

	@Override
	public void onClick(View v) {
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
		int numberOfCameras = settings.getInt("NumberOfCameras", 0);
		settings.edit().putInt("NumberOfCameras", numberOfCameras + 1)
				.putString("CameraName_" + numberOfCameras, getResources().getString(R.string.DefaultCameraName)).apply();
		loadCameras();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, CameraSetting.class);
		intent.putExtra("Camera NO.", position);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, Configration.class));
		finish();
	}
}
