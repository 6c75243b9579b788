/*
 * Replaces the default socket factory that every later HttpsURLConnection uses with one built from
 * a fresh TLS context, and also implements the X509TrustManager interface.
 */
package com.welmeza.wifiworks_en.android;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertificates implements X509TrustManager{
	
	private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};
	private static TrustManager[] trustAllCerts;

	public static void installTrustAll(){

		// 使用系统默认的证书验证
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("TLS");
			// Null key and trust managers make init use the platform's installed defaults, so
			// server certificates are checked against the system store.
			sc.init(null, null, new SecureRandom());					// 初始化SSL內容
		} catch (NoSuchAlgorithmException e) {
			// Either failure is only logged; the factory call below then fails too.
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		// 创建一个相关联的 SSLSocketFactory
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	
	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType){
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType){
	}

	@Override
	public X509Certificate[] getAcceptedIssuers(){
		// Every call returns the same shared empty array.
		return _AcceptedIssuers;
	}
}
