package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// CentralUni 站台頁：列出同一站台(位址與位址+100)的最多 16 點，顯示服務的即時狀態，點選開啟該點畫面。
public class Station_16p extends Activity implements AdapterView.OnItemClickListener {
	// 0.宣告----------------------------------------
	private int serverNumber, layoutNumber;
	private String stationName;
	private final ArrayList<Integer> stationDevices = new ArrayList<Integer>();
	private final ArrayList<HashMap<String, Object>> deviceItems = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter;
	private final Handler refreshHandler = new Handler();
	private final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refreshDevices();
			refreshHandler.postDelayed(this, 1000);
		}
	};

	// 1.自訂功能程式-------------------------------------
	private void refreshDevices() {
		stationDevices.clear();
		deviceItems.clear();
		if (DEFihomeService.serviceReady && serverNumber >= 1 && serverNumber <= DEFihomeService.deviceAddresses.size()) {
			int address = Integer.parseInt(DEFihomeService.deviceAddresses.get(serverNumber - 1));
			if (address >= 100 && DEFihomeService.stationTypes.get(serverNumber) == 5) address -= 100;
			for (int j = 1; j <= DEFihomeService.deviceCount && j < DEFihomeService.deviceStatusList.size(); j++) {
				String deviceAddress = DEFihomeService.deviceAddresses.get(j - 1);
				if (deviceAddress.equals(Integer.toString(address)) || deviceAddress.equals(Integer.toString(address + 100))) {
					stationDevices.add(j);
					deviceItems.add(DEFihomeService.deviceStatusList.get(j));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	// 2.系統功能程式-------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_16p);
		serverNumber = getIntent().getIntExtra("Server NO.", 0);
		layoutNumber = getIntent().getIntExtra("LayoutNumber", 100);
		stationName = getIntent().getStringExtra("StationName");
		if (stationName == null) stationName = "";
		((TextView) findViewById(R.id.StationName)).setText(stationName);
		ListView deviceList = (ListView) findViewById(R.id.StationDeviceList);
		adapter = new SimpleAdapter(this, deviceItems, R.layout.station_16p_item,
				new String[] { "DeviceStatus", "DeviceName", "DeviceTemperature" },
				new int[] { R.id.DeviceStatus, R.id.DeviceName, R.id.DeviceTemperature });
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshHandler.post(refresher);
	}

	@Override
	protected void onPause() {
		refreshHandler.removeCallbacks(refresher);
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int device = stationDevices.get(position);
		Intent intent = new Intent(this, DEFihomeService.deviceTypes.get(device).equals("SensorUni") ? SensorUniScreen.class : ControlUniScreen.class);
		intent.putExtra("RemoteMode", DEFihomeService.connectionMode.equals("Remote Mode"));
		intent.putExtra("Server NO.", device);
		intent.putExtra("StationName", stationName);
		intent.putExtra("LayoutNumber", layoutNumber);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent intent;
		if (layoutNumber != 100) {
			intent = new Intent(this, LayoutScreen.class);
			intent.putExtra("LayoutNumber", layoutNumber);
		} else {
			intent = new Intent(this, MainScreen.class);
		}
		startActivity(intent);
		finish();
	}
}
