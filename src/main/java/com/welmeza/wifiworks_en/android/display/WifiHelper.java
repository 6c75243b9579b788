package com.welmeza.wifiworks_en.android.display;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

// Wi-Fi 資訊：連線狀態、DHCP 閘道位址與目前 SSID。
public class WifiHelper {
	private final Context context;

	public WifiHelper(Context context) {
		this.context = context;
	}

	private WifiManager wifiManager() {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public String getGatewayIp() {
		int gateway = wifiManager().getDhcpInfo().gateway;
		return String.format("%d.%d.%d.%d", gateway & 0xFF, (gateway >> 8) & 0xFF, (gateway >> 16) & 0xFF, (gateway >> 24) & 0xFF);
	}

	public String getSsid() {
		return formatSsid(wifiManager().getConnectionInfo().getSSID());
	}

	public static String formatSsid(String ssid) {
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
