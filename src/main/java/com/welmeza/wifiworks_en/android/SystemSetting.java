/*
 * Moves this app's device settings in and out of a shared-preferences file, using QR codes, a
 * "##"/"$"-delimited text file and a Java-serialized map file. onCreate resolves the preferences
 * context and file name into DEFihomeService's static fields, and every later handler reads or
 * writes through them. onClick sends each button to one flow: QR scan import (its result is parsed
 * in onActivityResult under request code 3), text-file import, text export that also asks an
 * external app to encode up to three QR images (request codes 0 to 2), and serialized export or
 * import. The text format that ExportSetting builds is the one that both import parsers split
 * apart, so changes to field order must be made on both sides.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity behind the system settings screen; it is its own click listener for every button that
 * onCreate wires up.
 */
public class SystemSetting extends Activity implements View.OnClickListener{
	private Button importQrButton = null;
	private Button importFileButton = null;
	private Button exportSettingButton = null;
	private Button exportCustomButton = null;
	private Button importCustomButton = null;
	private ImageButton helpButton = null;
	/**
	 * Holds the full text from the last ExportSetting run (master section, then the server list,
	 * then the camera list). Only that flow sets it, and it is the text written to the .def file.
	 */
	private String exportText = "";
	/**
	 * Image slots that show the QR images the external encoder returns. onActivityResult fills
	 * them under request codes 0, 1 and 2.
	 */
	private ImageView masterQrView = null;
	private ImageView serverQrView = null;
	private ImageView cameraQrView = null;
	private TextView masterQrTitle = null;
	private TextView serverQrTitle = null;
	private TextView cameraQrTitle = null;
	private Button sendCustomButton = null;
	/**
	 * The only class names the custom-settings deserializer will resolve. Number is listed because
	 * Java serialization also resolves each class's serializable superclass, and the boxed numeric
	 * types extend it. A preferences map holding anything else, for example a string set, is
	 * rejected.
	 */
	private static final List<String> PREFERENCE_CLASSES = Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
			"java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Float");

	/**
	 * Opens the .d file for ImportCustomSetting with a stream that checks each class descriptor
	 * against PREFERENCE_CLASSES before it resolves the class.
	 */
	private static ObjectInputStream openPreferencesStream(File file) throws IOException {
		return new ObjectInputStream(new FileInputStream(file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Any other class stops deserialization with InvalidClassException. The caller
				// catches it as a general failure and shows the failed-import toast, so no
				// preference is written.
				if (!PREFERENCE_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Handles results from the external QR app. Codes 0, 1 and 2 are the master, server and camera
	 * encode requests started by ExportSetting, and each shows the returned image file. Code 3 is
	 * the scan started by ImportFromQRcode, and its scanned text is parsed into preferences.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The master image path has no try/catch, unlike the server and camera paths below, which
		// turn any failure into a "data too big" toast.
		if(0 == requestCode && data != null
				&& data.getExtras() != null) {
			String result = data
					.getExtras()
					.getString("la.droid.qr.result");
			File imgFile = new File(result);
			Uri imagePath = Uri.fromFile(imgFile);
			masterQrView.setImageURI(imagePath);
		}
		// Any exception while loading the server QR image is reported as the server data being too
		// large for a QR code.
		if(1 == requestCode && data != null
				&& data.getExtras() != null) {
			try{
				String result = data
						.getExtras()
						.getString("la.droid.qr.result");
				File imgFile = new File(result);
				Uri imagePath = Uri.fromFile(imgFile);
				serverQrView.setImageURI(imagePath);
			}catch(Exception e){
				Toast.makeText(SystemSetting.this,  SystemSetting.this.getResources().getString(R.string.ServerDataTooBig), Toast.LENGTH_LONG).show();
			}
		}
		if(2 == requestCode && data != null
				&& data.getExtras() != null) {
			try{
				String result = data
						.getExtras()
						.getString("la.droid.qr.result");
				File imgFile = new File(result);
				Uri imagePath = Uri.fromFile(imgFile);
				cameraQrView.setImageURI(imagePath);
			}catch(Exception e){
				Toast.makeText(SystemSetting.this,  SystemSetting.this.getResources().getString(R.string.CameraDataTooBig), Toast.LENGTH_LONG).show();
			}
		}
		// Each scanned code carries only one section (Master, Server or Camera), so the branches
		// below are exclusive. The file import further down instead looks for all three sections
		// in one text.
		if(3 == requestCode && data != null
				&& data.getExtras() != null) {
			String toastText;
			SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			String result = data
					.getExtras()
					.getString("la.droid.qr.result");
			List<String> elements= Arrays.asList(result.split("##"));
			if(elements.size() != 0){
				// The dotted IP is stored as four int keys, MasterIP_0 to MasterIP_3.
				// Integer.parseInt throws on a non-numeric octet, and unlike the file import there
				// is no catch here.
				if(elements.get(0).equals("Master")){
					String[] masterIP= elements.get(1).split("\\$");
					String[] IP = masterIP[0].split("\\.");
					editor.putInt("MasterIP_0", Integer.parseInt(IP[0]));
					editor.putInt("MasterIP_1", Integer.parseInt(IP[1]));
					editor.putInt("MasterIP_2", Integer.parseInt(IP[2]));
					editor.putInt("MasterIP_3", Integer.parseInt(IP[3]));
					editor.putString("MasterType", masterIP[1]);
					// Server slot 0 stands for the master itself. Imported servers are numbered
					// from 1 so they never overwrite it.
					editor.putString("ServerIP_0", "0");
					editor.putString("ServerType_0", masterIP[1]);
					editor.putString("ServerName_0", masterIP[2]);
					editor.putString("ServerIOName0_1", masterIP[2]);
					editor.putString("NetSSID", elements.get(3));
					
					String[] pool= elements.get(5).split("\\$");
					editor.putString("RemoteIP", pool[0]);
					editor.putString("RemotePort", pool[1]);

					String[] Cloud= elements.get(7).split("\\$");
					editor.putString("CloudIP", Cloud[0]);
					editor.putString("CloudPort", Cloud[1]);
					// A third cloud field, the message port, is optional. Exports always write
					// three fields, so two-field codes keep any CloudMessagePort already stored.
					if(Cloud.length > 2){
						editor.putString("CloudMessagePort", Cloud[2]);
					}					
					String[] location= elements.get(9).split("\\$");
					editor.putString("FiledLatitude", location[0]);
					editor.putString("FiledLongitude", location[1]);
					editor.apply();
					toastText = SystemSetting.this.getResources().getString(R.string.ImportedMaster);
				}else if(elements.get(0).equals("Server")){
					// Element 1 looks like "NumberOfServers$2". Index 1 of its "$" split is the
					// count, and the servers follow from element 2.
					String[] numberOfServer= elements.get(1).split("\\$");
					editor.putInt("NumberOfServers", Integer.parseInt(numberOfServer[1]));
					for(int i = 0 ; i < Integer.parseInt(numberOfServer[1]) ; i++){
						// Element i+2 holds server i+1 as ip$type$name$port$protocol followed by
						// six custom button names. For example, with a count of 2, elements 2 and
						// 3 become slots 1 and 2.
						String[] serverInfo = elements.get(i +2).split("\\$");
						editor.putString("ServerIP_"+(i+1), serverInfo[0]);
						editor.putString("ServerType_"+(i+1), serverInfo[1]);
						editor.putString("ServerName_"+(i+1), serverInfo[2]);
						editor.putString("ServerIOName"+(i+1) + "_1", serverInfo[2]);
						editor.putInt("ServerPort_"+(i+1), Integer.parseInt(serverInfo[3]));
						editor.putInt("ServerProtocol_"+(i+1), Integer.parseInt(serverInfo[4]));
						editor.putString("ServerCustomButtonName_"+(i+1) + "_1", serverInfo[5]);
						editor.putString("ServerCustomButtonName_"+(i+1) + "_2", serverInfo[6]);
						editor.putString("ServerCustomButtonName_"+(i+1) + "_3", serverInfo[7]);
						editor.putString("ServerCustomButtonName_"+(i+1) + "_4", serverInfo[8]);
						editor.putString("ServerCustomButtonName_"+(i+1) + "_5", serverInfo[9]);
						editor.putString("ServerCustomButtonName_"+(i+1) + "_6", serverInfo[10]);
						editor.apply();
					}
					toastText = SystemSetting.this.getResources().getString(R.string.ImportedServer);
				}else if(elements.get(0).equals("Camera")){
					// Same layout as the server section: element 1 is "NumberOfCameras$N" and the
					// cameras follow from element 2. Camera keys are numbered from 0, not from 1.
					String[] numberOfCameras= elements.get(1).split("\\$");
					editor.putInt("NumberOfCameras", Integer.parseInt(numberOfCameras[1]));
					for(int i = 0 ; i < Integer.parseInt(numberOfCameras[1]) ; i++){
						// The -1 limit keeps trailing empty fields, so a camera with an empty
						// password still splits into four fields and index 3 exists.
						String[] cameraInfo = elements.get(i +2).split("\\$", -1);
						editor.putString("CameraName_"+i, cameraInfo[0]);
						editor.putString("CameraSource_"+i, cameraInfo[1]);
						editor.putString("CameraAccount_"+i, cameraInfo[2]);
						// trim strips the line break that the file import appends to each line
						// read. It would otherwise stay on the last camera's password.
						editor.putString("CameraPassword_"+i, cameraInfo[3].trim());
						editor.apply();
					}
					toastText = SystemSetting.this.getResources().getString(R.string.ImportedCamera);
				}else{
					toastText = SystemSetting.this.getResources().getString(R.string.InvalidQR);
				}
			}else{
				toastText = SystemSetting.this.getResources().getString(R.string.InvalidQR);
			}
			Toast.makeText(SystemSetting.this, toastText, Toast.LENGTH_LONG).show();				
		}
	}
	
	/**
	 * Must run before any click handler. It fills DEFihomeService.appContext and prefsName, which
	 * every import and export uses to find the preferences file and to name the .def and .d files.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tries to use the context of the other package so its preferences are read and written.
		// If that package cannot be opened, it warns and falls back to this app's own context.
		try{
			DEFihomeService.appContext  = createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);
		}catch(Exception e){
			Log.e("TAG", "find package error!");
			Toast.makeText(SystemSetting.this, SystemSetting.this.getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
			DEFihomeService.appContext = getApplicationContext();
		}
		// The working preferences file name is itself stored under key "PHE" in "PHE_Config". If
		// it was never set, "NoDefaultField" is used as the file name.
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences("PHE_Config", Context.MODE_PRIVATE);
		DEFihomeService.prefsName = settings.getString("PHE", "NoDefaultField");
		
		setContentView(R.layout.system_setting);
		helpButton = (ImageButton)findViewById(R.id.SystemSettingHelper);
		helpButton.setOnClickListener(this);
		importQrButton = (Button)findViewById(R.id.ImportFromQRcode);
		importQrButton.setOnClickListener(this);
		importFileButton = (Button)findViewById(R.id.ImportFromFile);
		importFileButton.setOnClickListener(this);
		exportSettingButton = (Button)findViewById(R.id.ExportSetting);
		exportSettingButton.setOnClickListener(this);
		sendCustomButton = (Button)findViewById(R.id.SendCustomSetting);
		sendCustomButton.setOnClickListener(this);
		exportCustomButton = (Button)findViewById(R.id.ExportCustomSetting);
		exportCustomButton.setOnClickListener(this);
		importCustomButton = (Button)findViewById(R.id.ImportCustomSetting);
		importCustomButton.setOnClickListener(this);
		masterQrView = (ImageView)findViewById(R.id.MasterQR);
		serverQrView = (ImageView)findViewById(R.id.ServerQR);
		cameraQrView = (ImageView)findViewById(R.id.CameraQR);
		masterQrTitle = (TextView)findViewById(R.id.MasterQRTitle);
		serverQrTitle = (TextView)findViewById(R.id.ServerQRTitle);
		cameraQrTitle = (TextView)findViewById(R.id.CameraQRTitle);
		// The QR titles stay hidden until an export asks for the matching QR image.
		masterQrTitle.setVisibility(View.INVISIBLE);
		serverQrTitle.setVisibility(View.INVISIBLE);
		cameraQrTitle.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Back always opens the Configration screen and closes this one instead of returning to
	 * whatever screen came before.
	 */
	@Override
	public void onBackPressed(){
		startActivity(new Intent(SystemSetting.this, Configration.class));
		finish();
	}
	
	/**
	 * Sends each button to its flow. Import flows write into the preferences named by
	 * DEFihomeService.prefsName, and export flows read from them and write files under external
	 * storage in the DEFihome folder.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.SystemSettingHelper:
				// Help opens a fixed web page through whatever app handles ACTION_VIEW.
				String linkUrl = "http://www.vendor.example/cht/reservation.php?s=5";
		        Uri uri = Uri.parse(linkUrl);
		        Intent it = new Intent(Intent.ACTION_VIEW, uri);
		        SystemSetting.this.startActivity(it);
				break;
			case R.id.SendCustomSetting:
				intent = new Intent(SystemSetting.this, SendSystemFile.class);
				startActivity(intent);
				break;
			// Starts the external scanner with request code 3 and asks it to return the decoded
			// text, which onActivityResult then parses.
			case R.id.ImportFromQRcode:
				// 呼叫掃描程式
				intent = new Intent("la.droid.qr.scan");
				// 指定 la.droid.qr 需要回傳資料
				intent.putExtra("la.droid.qr.complete", true);
				// ActivityNotFoundException means no app handles the scan action, so the user is
				// sent to the scanner's store listing instead.
				try {
					SystemSetting.this
							.startActivityForResult(intent, 3);
				} catch (ActivityNotFoundException e) {
					// 如果沒有安裝掃瞄程式就會跳到這邊
					// 帶使用者至 Google Play 中下載
					intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=la.droid.qr"));
					SystemSetting.this
							.startActivity(intent);
				}
				break;
			case R.id.ImportFromFile:
				try {
					String toastText;
			        // Builds the same DEFihome folder path that ExportSetting writes to. The file
			        // name is the preferences name plus ".def".
			        File f = Environment.getExternalStorageDirectory();
			        String ns = f.getParent()+ "/" + f.getName() + "/DEFihome/";
			        FileReader fr = new FileReader(ns + DEFihomeService.prefsName  + ".def");
					BufferedReader fileInput = new BufferedReader(fr);
					String tmpstr = "";
					String fileData = "";					
					// Lines are joined with "\n" added after each one, so the last "##" element
					// ends in a line break. See the camera password trim.
					while ((tmpstr = fileInput.readLine()) != null){
						fileData = fileData + tmpstr + "\n";
					}
					SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE).edit();
					List<String> elements= Arrays.asList(fileData.split("##"));
					if(elements.size() != 0){
						// The text must start with the Master section. If it does not, a failure
						// toast is shown, but the Server and Camera searches below still run on
						// the same elements.
						if(elements.get(0).equals("Master")){
							String[] masterIP= elements.get(1).split("\\$");
							String[] IP = masterIP[0].split("\\.");
							editor.putInt("MasterIP_0", Integer.parseInt(IP[0]));
							editor.putInt("MasterIP_1", Integer.parseInt(IP[1]));
							editor.putInt("MasterIP_2", Integer.parseInt(IP[2]));
							editor.putInt("MasterIP_3", Integer.parseInt(IP[3]));
							editor.putString("MasterType", masterIP[1]);
							editor.putString("ServerIP_0", "0");
							editor.putString("ServerType_0", masterIP[1]);
							editor.putString("ServerName_0", masterIP[2]);
							editor.putString("ServerIOName0_1", masterIP[2]);
							editor.putString("NetSSID", elements.get(3));
							
							String[] pool= elements.get(5).split("\\$");
							editor.putString("RemoteIP", pool[0]);
							editor.putString("RemotePort", pool[1]);

							String[] Cloud= elements.get(7).split("\\$");
							editor.putString("CloudIP", Cloud[0]);
							editor.putString("CloudPort", Cloud[1]);
							if(Cloud.length > 2){
								editor.putString("CloudMessagePort", Cloud[2]);
							}					
							String[] location= elements.get(9).split("\\$");
							editor.putString("FiledLatitude", location[0]);
							editor.putString("FiledLongitude", location[1]);
							editor.apply();
							toastText = SystemSetting.this.getResources().getString(R.string.ImportedMaster);
							Toast.makeText(SystemSetting.this, toastText, Toast.LENGTH_SHORT).show();
						}else {
							toastText = SystemSetting.this.getResources().getString(R.string.FailedImportFromFile);
							Toast.makeText(SystemSetting.this, toastText,Toast.LENGTH_LONG).show();
						}						
					}else {
						toastText = SystemSetting.this.getResources().getString(R.string.FailedImportFromFile);
						Toast.makeText(SystemSetting.this, toastText,Toast.LENGTH_LONG).show();
					}
					// set server
					if(elements.contains("Server")){	
						// Example: after the 10 master elements, "Server" is at index 10, the
						// count string at 11 and the first server at 12, which is why each offset
						// adds serverStartIndex.
						int serverStartIndex = elements.indexOf("Server");
						String[] numberOfServer= elements.get(serverStartIndex + 1).split("\\$");
						editor.putInt("NumberOfServers", Integer.parseInt(numberOfServer[1]));
						for(int i = 0 ; i < Integer.parseInt(numberOfServer[1]) ; i++){
							String[] serverInfo = elements.get(serverStartIndex + i +2).split("\\$");
							editor.putString("ServerIP_"+(i+1), serverInfo[0]);
							editor.putString("ServerType_"+(i+1), serverInfo[1]);
							editor.putString("ServerName_"+(i+1), serverInfo[2]);
							editor.putString("ServerIOName"+(i+1) + "_1", serverInfo[2]);
							editor.putInt("ServerPort_"+(i+1), Integer.parseInt(serverInfo[3]));
							editor.putInt("ServerProtocol_"+(i+1), Integer.parseInt(serverInfo[4]));
							editor.putString("ServerCustomButtonName_"+(i+1) + "_1", serverInfo[5]);
							editor.putString("ServerCustomButtonName_"+(i+1) + "_2", serverInfo[6]);
							editor.putString("ServerCustomButtonName_"+(i+1) + "_3", serverInfo[7]);
							editor.putString("ServerCustomButtonName_"+(i+1) + "_4", serverInfo[8]);
							editor.putString("ServerCustomButtonName_"+(i+1) + "_5", serverInfo[9]);
							editor.putString("ServerCustomButtonName_"+(i+1) + "_6", serverInfo[10]);
							editor.apply();
						}
						Toast.makeText(SystemSetting.this, SystemSetting.this.getResources().getString(R.string.ImportedServer), Toast.LENGTH_SHORT).show();
					}
					// set camera
					if(elements.contains("Camera")){
						int cameraStartIndex = elements.indexOf("Camera");
						String[] numberOfCameras= elements.get(cameraStartIndex + 1).split("\\$");
						editor.putInt("NumberOfCameras", Integer.parseInt(numberOfCameras[1]));
						for(int i = 0 ; i < Integer.parseInt(numberOfCameras[1]) ; i++){
							// The -1 limit keeps an empty password field, so cameraInfo[3] always
							// exists when four fields were written.
							String[] cameraInfo = elements.get(cameraStartIndex + i +2).split("\\$", -1);
							editor.putString("CameraName_"+i, cameraInfo[0]);
							editor.putString("CameraSource_"+i, cameraInfo[1]);
							editor.putString("CameraAccount_"+i, cameraInfo[2]);
							editor.putString("CameraPassword_"+i, cameraInfo[3].trim());
							editor.apply();
						}
						toastText = SystemSetting.this.getResources().getString(R.string.ImportedCamera);
						Toast.makeText(SystemSetting.this, toastText,Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(SystemSetting.this, SystemSetting.this.getResources().getString(R.string.FailedImportFromFile), Toast.LENGTH_LONG).show();
					break;
				}
				break;
			// Exporting asks for confirmation first. The positive button builds the text format,
			// writes the .def file and requests up to three QR images.
			case R.id.ExportSetting:
				AlertDialog.Builder altdial2= new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog)).setMessage(SystemSetting.this.getResources().getString(R.string.CautionExport)) 
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setPositiveButton(SystemSetting.this.getResources().getString(R.string.check), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
								String masterIP = Integer.toString(sharedPreferences.getInt("MasterIP_0", 0)) + "." + Integer.toString(sharedPreferences.getInt("MasterIP_1", 0)) + "." + Integer.toString(sharedPreferences.getInt("MasterIP_2", 0)) + "." + Integer.toString(sharedPreferences.getInt("MasterIP_3", 0));
								String masterType = sharedPreferences.getString("MasterType", "Unknown");
								// Export needs a configured master. Both the address and the type
								// must differ from their defaults, otherwise only the export error
								// toast is shown.
								if(!masterIP.equals("0.0.0.0") && !masterType.equals("Unknown")){
									// Writes fields in the order the importers expect: Master,
									// ip$type$name, NetSSID, ssid, RemoteIP, ip$port, CloudIP,
									// ip$port$messagePort, Position, lat$lon. Missing values fall
									// back to the defaults given here.
									String masterDetail = "Master##" + masterIP + "$" + masterType + "$" + sharedPreferences.getString("ServerName_0", masterType) + "##NetSSID##" + sharedPreferences.getString("NetSSID", "NONE");
									String masterCloud =  "##RemoteIP##" +sharedPreferences.getString("RemoteIP", "000.000.000.000") + "$" + sharedPreferences.getString("RemotePort", "51001") + "##CloudIP##" + sharedPreferences.getString("CloudIP", "000.000.000.000") + "$" + sharedPreferences.getString("CloudPort", "51100") + "$" + sharedPreferences.getString("CloudMessagePort", "50100") + "##Position##" + sharedPreferences.getString("FiledLatitude", "-1") + "$" + sharedPreferences.getString("FiledLongitude", "-1");
									exportText = masterDetail + masterCloud;
									// server List;
									String serverList = "";
									// The server section header is written only when there is at
									// least one server. With none, serverList stays empty and the
									// importer's search for "Server" fails.
									if(sharedPreferences.getInt("NumberOfServers", 0) > 0){
										serverList = "Server##NumberOfServers$" + sharedPreferences.getInt("NumberOfServers", 0);
									}
									// Servers are read from slot 1 up to NumberOfServers, matching
									// the import's numbering that keeps slot 0 for the master.
									// Missing port and protocol default to 254 and 0.
									for(int i = 1 ; i <= sharedPreferences.getInt("NumberOfServers", 0) ; i++){
										String serverIP = "##" + sharedPreferences.getString("ServerIP_"+(i), null);
										String serverName = sharedPreferences.getString("ServerName_"+(i), sharedPreferences.getString("ServerType_"+(i), null));
										String serverPort = sharedPreferences.getInt("ServerPort_"+(i), 254) + "";
										String serverProtocol = sharedPreferences.getInt("ServerProtocol_"+(i), 0) + "";
										String serverDetail = "$" + sharedPreferences.getString("ServerType_"+(i), null) + "$" + serverName + "$" + serverPort + "$" + serverProtocol;
										String serverCustomName = "$" + sharedPreferences.getString("ServerCustomButtonName_"+(i) + "_1", SystemSetting.this.getResources().getString(R.string.Customize) + " 1") + "$" + sharedPreferences.getString("ServerCustomButtonName_"+(i) + "_2", SystemSetting.this.getResources().getString(R.string.Customize) + " 2") + "$" + sharedPreferences.getString("ServerCustomButtonName_"+(i) + "_3",  SystemSetting.this.getResources().getString(R.string.Customize) + " 3") + "$" + sharedPreferences.getString("ServerCustomButtonName_"+(i) + "_4", SystemSetting.this.getResources().getString(R.string.Customize) + " 4") + "$" + sharedPreferences.getString("ServerCustomButtonName_"+(i) + "_5", SystemSetting.this.getResources().getString(R.string.Customize) + " 5") +  "$" + sharedPreferences.getString("ServerCustomButtonName_"+(i) + "_6",  SystemSetting.this.getResources().getString(R.string.Customize) + " 6");
										serverList = serverList + serverIP + serverDetail + serverCustomName;
									}
									// The "##" join comes before the list even when it is empty,
									// which leaves an empty element between the master and camera
									// sections.
									exportText = exportText + "##" + serverList;
									// camera List;
									String cameraList = "";
									// Camera header only when at least one camera exists. The
									// cameras are then read from slot 0, matching the import.
									if(sharedPreferences.getInt("NumberOfCameras", 0) > 0){
										cameraList = "Camera##NumberOfCameras$" + sharedPreferences.getInt("NumberOfCameras", 0);
									}
									for(int i = 0 ; i < sharedPreferences.getInt("NumberOfCameras", 0) ; i++){
										String cameraName = "##" + sharedPreferences.getString("CameraName_"+(i), SystemSetting.this.getResources().getString(R.string.DefaultCameraName));
										String cameraSourceIP = "$" + sharedPreferences.getString("CameraSource_"+(i), "-1");
										String account = "$" + sharedPreferences.getString("CameraAccount_"+(i), "-1");
										String password = "$" + sharedPreferences.getString("CameraPassword_"+(i), "-1");
										cameraList = cameraList + cameraName + cameraSourceIP + account + password;
									}
									exportText = exportText + "##" + cameraList;
									String toastText;
									// Failing to write the file only shows a toast. The QR
									// encoding below still runs.
									try{
										File f = Environment.getExternalStorageDirectory();
								        String ns = f.getPath() + "/DEFihome";
										File d = new File(ns);
										if (!d.exists()){
											d.mkdir();
										}
										File a = new File(ns, DEFihomeService.prefsName  + ".def");									
										if(!a.exists()) {
											a.createNewFile();
										}
										BufferedWriter output = new BufferedWriter(new FileWriter(a));
										output.write(exportText);
										output.close();
									}catch (Exception e) {
										toastText = SystemSetting.this.getResources().getString(R.string.ExportError);
										Toast.makeText(SystemSetting.this, toastText,Toast.LENGTH_LONG).show();
									}
									// The master QR holds only the master text and not the server
									// or camera lists. Each list gets its own code so a single
									// code stays smaller.
									masterQrTitle.setVisibility(View.VISIBLE);
									Intent encodeIntent = new Intent("la.droid.qr.encode");
									encodeIntent.putExtra("la.droid.qr.code", masterDetail + masterCloud);
									encodeIntent.putExtra("la.droid.qr.image", true);
									try {
										SystemSetting.this
												.startActivityForResult(encodeIntent, 0);
									} catch (ActivityNotFoundException e) {
										// 如果沒有安裝掃瞄程式就會跳到這邊
										// 帶使用者至 Google Play 中下載
										Intent downloadIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id=la.droid.qr"));
										SystemSetting.this
												.startActivity(downloadIntent);
									}
									// The three encode requests are started one after another, and
									// each image comes back through onActivityResult under its own
									// request code.
									if(sharedPreferences.getInt("NumberOfServers", 0) > 0){
										serverQrTitle.setVisibility(View.VISIBLE);
										encodeIntent = new Intent("la.droid.qr.encode");
										encodeIntent.putExtra("la.droid.qr.code", serverList);
										encodeIntent.putExtra("la.droid.qr.image", true);
										try {
											SystemSetting.this
													.startActivityForResult(encodeIntent, 1);
										} catch (ActivityNotFoundException e) {
											// 如果沒有安裝掃瞄程式就會跳到這邊
											// 帶使用者至 Google Play 中下載
											Intent downloadIntent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id=la.droid.qr"));
											SystemSetting.this
													.startActivity(downloadIntent);
										}
									}else{
										// With no servers, the server image slot is removed from
										// the layout rather than left empty.
										serverQrView.setVisibility(View.GONE);
									}
									if(sharedPreferences.getInt("NumberOfCameras", 0) > 0){
										cameraQrTitle.setVisibility(View.VISIBLE);
										encodeIntent = new Intent("la.droid.qr.encode");
										encodeIntent.putExtra("la.droid.qr.code", cameraList);
										encodeIntent.putExtra("la.droid.qr.image", true);
										try {
											SystemSetting.this
													.startActivityForResult(encodeIntent, 2);
										} catch (ActivityNotFoundException e) {
											// 如果沒有安裝掃瞄程式就會跳到這邊
											// 帶使用者至 Google Play 中下載
											Intent downloadIntent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id=la.droid.qr"));
											SystemSetting.this
													.startActivity(downloadIntent);
										}
									}else{
										cameraQrView.setVisibility(View.GONE);
									}									
								}else{
									String toastText = SystemSetting.this.getResources().getString(R.string.ExportError);
									Toast.makeText(SystemSetting.this, toastText, Toast.LENGTH_LONG).show();
								}
						}
					}).setNegativeButton(SystemSetting.this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}) ;
					altdial2.show();
				break;
			// Restores a full preferences map from the serialized .d file that ExportCustomSetting
			// writes. Values are merged into the current preferences, and existing keys not in the
			// file are kept.
			case R.id.ImportCustomSetting:
				SharedPreferences sharedData = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
				try {
					String toastText;
			        File f = Environment.getExternalStorageDirectory();
			        String ns = f.getPath() + "/DEFihome";
					File a = new File(ns, DEFihomeService.prefsName  + ".d");
					// The restricted stream rejects any class outside PREFERENCE_CLASSES during
					// readObject below.
					ObjectInputStream fileIn = openPreferencesStream(a);
					SharedPreferences.Editor SharedDataEditor = sharedData.edit();
					// Expects the top-level object to be a map from preference key to value. Any
					// other object makes the cast throw, and the catch below reports failure.
					Map<String, ?> entries = (Map<String, ?>)fileIn.readObject();
					for (Map.Entry<String, ?> entry : entries.entrySet()){
						Object value = entry.getValue();
						String key = entry.getKey();	
						// Only Boolean, Float, Integer, Long and String values are written back.
						// Entries of any other type are skipped without notice.
						if (value instanceof Boolean)
							SharedDataEditor.putBoolean(key, ((Boolean) value).booleanValue());
						else if (value instanceof Float)
							SharedDataEditor.putFloat(key, ((Float) value).floatValue());
						else if (value instanceof Integer)
							SharedDataEditor.putInt(key, ((Integer) value).intValue());
						else if (value instanceof Long)
							SharedDataEditor.putLong(key, ((Long) value).longValue());
						else if (value instanceof String)
							SharedDataEditor.putString(key, ((String) value));					
					}
					// Whatever AuthorityKey the file held is replaced by a fixed value after the
					// merge, because this put comes last.
					SharedDataEditor.putString("AuthorityKey", "000000000000");
					// commit writes synchronously, so the success toast appears only after the
					// preferences are saved.
					SharedDataEditor.commit();
					toastText = SystemSetting.this.getResources().getString(R.string.SuccessedImportFromCustomFile);
					Toast.makeText(SystemSetting.this, toastText,Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(SystemSetting.this, SystemSetting.this.getResources().getString(R.string.FailedImportFromFile), Toast.LENGTH_LONG).show();
				}				
				break;
			// Serializes the whole preferences map to the .d file. When client entries exist, the
			// user first chooses whether to include them.
			case R.id.ExportCustomSetting:
				SharedPreferences sharedPref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
				// NumberOfClients above 0 adds a dialog that asks whether client data should be
				// exported. Both answers then show the usual export caution dialog.
				if(sharedPref.getInt("NumberOfClients", 0) > 0){
					AlertDialog.Builder altdial = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog)).setMessage(this.getResources().getString(R.string.ExportSettingsHasClientData))
							.setCancelable(false)
							.setIcon(R.drawable.appicon)
							.setPositiveButton(SystemSetting.this.getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
								// "Yes" path: after confirmation the full map, client data
								// included, is written as is.
								AlertDialog.Builder altdial = new AlertDialog.Builder(new ContextThemeWrapper(SystemSetting.this, R.style.Theme_AppCompat_Dialog)).setMessage(SystemSetting.this.getResources().getString(R.string.CautionExport))
										.setCancelable(false)
										.setIcon(R.drawable.appicon)
										.setPositiveButton(SystemSetting.this.getResources().getString(R.string.check), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											SharedPreferences sharedData = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
				                            // getAll returns a map of all entries. It is what gets
				                            // serialized and later read back by
				                            // ImportCustomSetting as a Map.
				                            Map<String, ?> prefsMap = sharedData.getAll();
				            				String toastText;
				                            try {
										        File f = Environment.getExternalStorageDirectory();
										        String ns = f.getPath() + "/DEFihome";
				            					File d = new File(ns);
												if (!d.exists()){
													d.mkdir();
												}
												File a = new File(ns, DEFihomeService.prefsName  + ".d");									
												if(!a.exists()) {
													a.createNewFile();
												}  					
												// FileOutputStream truncates an existing file, so
												// each export replaces the previous .d file
												// completely.
												ObjectOutputStream fileOut= new ObjectOutputStream(new FileOutputStream(a));
												fileOut.writeObject(prefsMap);
												fileOut.flush();
												fileOut.close();
												toastText = SystemSetting.this.getResources().getString(R.string.SuccessedExportCustomSetting);
												Toast.makeText(SystemSetting.this, toastText,Toast.LENGTH_LONG).show();
				                            }catch (Exception e) {
				   								toastText = SystemSetting.this.getResources().getString(R.string.ExportError);
												Toast.makeText(SystemSetting.this, toastText, Toast.LENGTH_LONG).show();
				                            }
										}
									}).setNegativeButton(SystemSetting.this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}) ;
										altdial.show();
				                    }
				                })
				                .setNegativeButton(SystemSetting.this.getResources().getString(R.string.No), 
				                new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				    				// "No" path: the export is built from a scratch copy with
				    				// client fields reset, so the real preferences are never
				    				// changed.
				    				AlertDialog.Builder altdial = new AlertDialog.Builder(new ContextThemeWrapper(SystemSetting.this, R.style.Theme_AppCompat_Dialog)).setMessage(SystemSetting.this.getResources().getString(R.string.CautionExport)) 
				    						.setCancelable(false)
				    						.setIcon(R.drawable.appicon)
				    						.setPositiveButton(SystemSetting.this.getResources().getString(R.string.check), new DialogInterface.OnClickListener() {
				    						@Override
				    						public void onClick(DialogInterface dialog, int which) {
												// export a temporary copy with the client data reset
												SharedPreferences sharedPref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
												// A separate preferences file named "tmp" is used as
												// the scratch copy and is emptied again after the
												// export.
												SharedPreferences sharedData = DEFihomeService.appContext.getSharedPreferences("tmp", Context.MODE_PRIVATE);
												// copyPreferences uses apply, but the copied values
												// are visible at once on this same SharedPreferences
												// object, so getAll below already sees them.
												copyPreferences(sharedPref, sharedData);
												SharedPreferences.Editor SharedDataEditor = sharedData.edit();
												// Resets client slots 0 to 49 to a default name, an
												// empty password and permission "10000". It also
												// clears ControlByMessage and sets the client count
												// to 0.
												for(int i = 0 ; i < 50 ; i++){
													SharedDataEditor.putString("ClientName_" + i, SystemSetting.this.getResources().getString(R.string.DefaultClientName));
													SharedDataEditor.putString("ClientPassword_" + i, "");
													SharedDataEditor.putString("ClientPermission_" + i, "10000");
													SharedDataEditor.putString("ControlByMessage", "");
												}
												SharedDataEditor.putInt("NumberOfClients", 0);
												SharedDataEditor.apply();
				                                String toastText;
					                            try {
											        File f = Environment.getExternalStorageDirectory();
											        String ns = f.getPath() + "/DEFihome";
					            					File d = new File(ns);
													if (!d.exists()){
														d.mkdir();
													}
													File a = new File(ns, DEFihomeService.prefsName  + ".d");									
													if(!a.exists()) {
														a.createNewFile();
													}  					
													ObjectOutputStream fileOut= new ObjectOutputStream(new FileOutputStream(a));
													// Serializes the scratch copy, not the live
													// preferences, so the reset client fields are what
													// end up in the file.
													fileOut.writeObject(sharedData.getAll());
													fileOut.flush();
													fileOut.close();
													toastText = SystemSetting.this.getResources().getString(R.string.SuccessedExportCustomSetting);
													Toast.makeText(SystemSetting.this, toastText,Toast.LENGTH_LONG).show();
					                            }catch (Exception e) {
					   								toastText = SystemSetting.this.getResources().getString(R.string.ExportError);
													Toast.makeText(SystemSetting.this, toastText, Toast.LENGTH_LONG).show();
					                            }
												// Empties the scratch preferences whether or not the
												// write succeeded, so nothing is left behind in
												// "tmp".
												SharedDataEditor.clear();
												SharedDataEditor.commit();
				    						}
				    					}).setNegativeButton(SystemSetting.this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				    						@Override
				    						public void onClick(DialogInterface dialog, int which) {
				    						}
				    					}) ;
				    						altdial.show();
				                    	}
				                	}) ;
				                altdial.show();
				                
				}else{
					// No clients: export the full map after the caution dialog, as in the "Yes"
					// path.
					AlertDialog.Builder altdial = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.Theme_AppCompat_Dialog)).setMessage(SystemSetting.this.getResources().getString(R.string.CautionExport)) 
							.setCancelable(false)
							.setIcon(R.drawable.appicon)
							.setPositiveButton(SystemSetting.this.getResources().getString(R.string.check), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences sharedData = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
	                            Map<String, ?> prefsMap = sharedData.getAll();
	            				String toastText;
	                            try {
	        				        File f = Environment.getExternalStorageDirectory();
	        				        String ns = f.getPath() + "/DEFihome";
		            				File d = new File(ns);
									if (!d.exists()){
										d.mkdir();
									}
									File a = new File(ns, DEFihomeService.prefsName  + ".d");									
									if(!a.exists()) {
										a.createNewFile();
									}  					
									ObjectOutputStream fileOut= new ObjectOutputStream(new FileOutputStream(a));
									fileOut.writeObject(prefsMap);
									fileOut.flush();
									fileOut.close();
									toastText = SystemSetting.this.getResources().getString(R.string.SuccessedExportCustomSetting);
									Toast.makeText(SystemSetting.this, toastText,Toast.LENGTH_LONG).show();
	                            }catch (Exception e) {
	   								toastText = SystemSetting.this.getResources().getString(R.string.ExportError);
									Toast.makeText(SystemSetting.this, toastText, Toast.LENGTH_LONG).show();
	                            }
							}
						}).setNegativeButton(SystemSetting.this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}) ;
					altdial.show();
				}
			// ExportCustomSetting has no break of its own and falls through to here, which ends
			// the switch.
			default:
				break;
		}
	}
	/**
	 * Copies every entry of src into editor, keeping each value's type. The caller must apply or
	 * commit the editor itself.
	 */
	public static void putAllValues(SharedPreferences src, SharedPreferences.Editor editor) {
        Map<String, ?> all = src.getAll();
        for (Map.Entry<String, ?>e : all.entrySet()) {
            String key = e.getKey();
            Object o = e.getValue();
            if (o instanceof String)
                editor.putString(key, (String) o);
            else if (o instanceof Set) {
                // Unlike the import in ImportCustomSetting, string sets are copied too. Set values
                // from SharedPreferences are string sets, which makes the unchecked cast hold.
                editor.putStringSet(key, (Set<String>) o);
            } else if (o instanceof Integer) {
                editor.putInt(key, (Integer) o);
            } else if (o instanceof Long) {
                editor.putLong(key, (Long) o);
            } else if (o instanceof Float) {
                editor.putFloat(key, (Float) o);
            } else if (o instanceof Boolean)
                editor.putBoolean(key, (Boolean) o);
        }
    }

    /**
     * Merges src into dst without clearing it first, so keys found only in dst are kept.
     */
    public static void copyPreferences(SharedPreferences src, SharedPreferences dst) {
        copyPreferences(src, dst, false);
    }

    /**
     * With clear set, dst is emptied before the copy, so afterwards it holds exactly src's
     * entries. apply saves to disk asynchronously.
     */
    public static void copyPreferences(SharedPreferences src, SharedPreferences dst, boolean clear) {
        final SharedPreferences.Editor editor = dst.edit();
        // SharedPreferences.Editor always runs a pending clear before the puts, so the copied
        // values survive it.
        if (clear)
            editor.clear();
        putAllValues(src, editor);
        editor.apply();
    }
}
