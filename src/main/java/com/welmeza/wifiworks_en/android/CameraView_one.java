/*
 * Shows a live feed from one configured camera as a series of still images. Each image comes from
 * an HTTP GET with Basic authentication, repeated about every half second. The user can switch
 * cameras or save the current frame as a PNG. A fetch thread decodes each response into b and
 * posts it to the ImageView. A watchdog thread counts checks that find b null and restarts
 * fetching after more than five in a row. Both loops run while the static running flag is true and
 * stop when switching is set; lifecycle callbacks clear running, shut the connection manager, wait
 * briefly on fetching and then finish.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CameraView_one
	extends Activity
	implements View.OnClickListener
	{
	
	ImageView cameraImage=null;
	TextView cameraNameView;
	/**
	 * Latest decoded frame; the fetch thread nulls it before each request, so the watchdog sees
	 * null while a request is pending or after a failed decode.
	 */
	private Bitmap b=null;
	ProgressBar progress=null;
	String  source=null,
				account=null,
				password=null;
	
	Button saveButton=null,
				changeButton=null;
	/**
	 * Static, so it is shared by both worker threads; clearing it ends both loops at their next
	 * check.
	 */
	static Boolean running=false;
	/**
	 * Suffix for the CameraName_, CameraSource_, CameraAccount_ and CameraPassword_ preference
	 * keys.
	 */
	static int cameraIndex;
	String cameraNames[];
	int selectedCamera=0;
	/**
	 * While true both loops exit at their next pass; it is set during restarts and while the
	 * camera dialog is open.
	 */
	boolean switching=false;
	boolean fetching=false;
	boolean watchDogIsRunning=false;
	/**
	 * Consecutive half-second watchdog checks that found no frame; a frame shown on the UI thread
	 * also resets it.
	 */
	int failFetchCounter=0;
	/**
	 * Replaced by each fetch thread; shutting its connection manager makes a blocking execute
	 * fail, so the fetch loop reaches its catch and ends.
	 */
	HttpClient httpclient=null;
	
	/******************************************************************************/
	private void startWatchdog() {
		// Checks every 500 ms; if every check sees b null, the counter reaches 6 after about three
		// seconds and a restart begins.
		Thread t=new Thread(new Runnable()
			{	
				public void run()
					{
					
					while ( running )
						{
						if (switching)
							break;
						watchDogIsRunning=true;
						if ( (b==null) && (running) && (switching==false) ) {
							failFetchCounter++;
						}
						else {
							failFetchCounter=0;
							progress.post(new Runnable() {public void run() { progress.setVisibility(View.INVISIBLE); } });
						}
						// too many empty frames: drop the connection and restart fetching
						if ( (failFetchCounter>5) && (running) )
							{
							if (switching==false) {
								progress.post(new Runnable() {public void run() { progress.setVisibility(View.VISIBLE); } });
								failFetchCounter=0;
								
								// Setting switching first stops the current fetch loop and keeps
								// other code from restarting while this wait runs.
								switching=true;
								if (httpclient!=null) {
									httpclient.getConnectionManager().shutdown();
								}
								// Waits up to about ten seconds (101 polls of 100 ms) for the old
								// fetch thread to clear fetching.
								int failFetchAbortCounter=0;
								while ( fetching ) {
									try { Thread.sleep(100); } catch (InterruptedException e) {}
									failFetchAbortCounter++;
									if (failFetchAbortCounter>100)
										break;
									}
								// Cleared before startFetching so the new fetch loop does not exit
								// on its first check.
								switching=false;
								startFetching();
								}
							}
						try {
							Thread.sleep(500);
							} catch (InterruptedException ee) {}
						}
					watchDogIsRunning=false;
					}
			} );
		
	t.start();

	}	
	
	/******************************************************************************/
	private void startFetching() {
		Thread t=new Thread(new Runnable()
			{
			
			public void run() {
				InputStream is=null;
				httpclient=new DefaultHttpClient();
				
			    
				HttpGet hg=null;
				// If the source cannot form a request the thread returns without setting fetching.
				try {
					hg=new HttpGet("http://"+source);
				} catch (Exception e1) {
					return;
				}
				// Encoded once per thread; a null account or password is concatenated as the text
				// null.
				String userpass = account + ":" + password;
				String basicAuth = "Basic "
						+ Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
				hg.setHeader("Authorization", basicAuth);
				HttpResponse hr;
				
				while (running) {
					if (switching)
						break;
					fetching=true;
					try
						{
						// Cleared before each request so the watchdog can tell a stalled fetch
						// from a live one.
						b=null;
						hr=httpclient.execute(hg);
						HttpEntity he=hr.getEntity();
						is=he.getContent();
						b=BitmapFactory.decodeStream(is);
						// The runnable reads b when it runs on the UI thread and skips the update
						// if b is null at that moment.
						cameraImage.post(new Runnable() {public void run() 
							{ 
							if (b!=null)
								{
								progress.setVisibility(View.INVISIBLE);
							    cameraImage.setImageBitmap(b); 
							    failFetchCounter=0;
							    }}});
						try { Thread.sleep(500); } catch (InterruptedException ee) {};
						}
					catch (Exception ex)
						{
						// Any failure, including the one caused by a connection-manager shutdown,
						// shows the spinner and ends this thread; the watchdog restarts fetching.
						progress.post(new Runnable() {public void run() { progress.setVisibility(View.VISIBLE); } });
						break;
						}
					}
				// is stays null if the first request failed; the empty catch covers that as well
				// as close errors.
				try {
					is.close();
					} catch (Exception e) {}
				// Cleared last so code waiting on fetching knows this thread is ending.
				fetching=false;
				}
			} );
		
		t.start();
	}

	/******************************************************************************/
	@Override
	public void onCreate(Bundle p_Data)
		{
		super.onCreate(p_Data);
		// Set before fetching starts so the loop's first check passes; the watchdog is started in
		// onStart.
		running=true;
		setContentView( R.layout.camera_view_one );
		
		SharedPreferences settings=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);

		int numberOfCameras=settings.getInt("NumberOfCameras", 0);
		
		cameraNameView=(TextView) findViewById(R.id.CameraName);
		cameraImage=(ImageView)findViewById(R.id.CameraImage);
		progress=(ProgressBar)findViewById(R.id.ProgressBar);
		 
		saveButton=(Button)findViewById(R.id.SaveImage);
		saveButton.setOnClickListener(this);
		changeButton=(Button)findViewById(R.id.ChangeCamera);
		changeButton.setOnClickListener(this);
		
		// The camera to show comes from the launching intent, defaulting to 0.
		cameraIndex=this.getIntent().getIntExtra("CameraViewNo_1", 0);

		cameraNameView.setText(settings.getString("CameraName_"+cameraIndex, getResources().getString(R.string.DefaultCameraName)));
		source=settings.getString("CameraSource_"+cameraIndex,null);
		account=settings.getString("CameraAccount_"+cameraIndex,null);
		password=settings.getString("CameraPassword_"+cameraIndex,null);
		
		// One entry per configured camera for the selection dialog; with zero cameras the list is
		// empty.
		cameraNames=new String[settings.getInt("NumberOfCameras", 0)];
		for (int k=0;k<settings.getInt("NumberOfCameras", 0);k++) {
			cameraNames[k]=settings.getString("CameraName_"+k,getResources().getString(R.string.DefaultCameraName));
		}
		// LocaleHelper.apply is called here only when ShowLandscape is false.
		if (settings.getBoolean("ShowLandscape",false)==false)
			LocaleHelper.apply(this);
		
		startFetching();
		}
	
	/******************************************************************************/
	@Override
	public void onBackPressed() {
		// Clearing running first stops both loops before the connection is shut down.
		running=false;
		
		// When DEFihomeService.returnToStandBy is set, the activity named in the explicit intent
		// is launched before this one closes.
		if (DEFihomeService.returnToStandBy) {
			Intent intent = new Intent();	
       	 intent.setClassName("com.welmeza.DEFi_Desktop.android","com.welmeza.DEFi_Desktop.android.StandByScreen");  
       	 startActivity(intent);
			}
		int killCount1=0;
		if (httpclient!=null)
			httpclient.getConnectionManager().shutdown();
		// Waits at most about 1.6 seconds (16 polls of 100 ms) for the fetch thread before
		// finishing.
		while ((fetching)) {
			try {
				Thread.sleep(100);
			}	catch (Exception es) {}
			killCount1++;
			if (killCount1>15)
				break;
			}
		finish();
	}

	/******************************************************************************/
	public void onClick(View v)
		{
		
		switch (v.getId())
			{
			case R.id.ChangeCamera:
				
				// Stops both loops while the dialog is open; each dialog button restarts them.
				switching=true;
				
				selectedCamera=cameraIndex;
				 ContextThemeWrapper e = new ContextThemeWrapper(CameraView_one.this, R.style.Theme_AppCompat_Dialog);
					new AlertDialog.Builder(e)
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.SelectCameraViewTitle)
					.setSingleChoiceItems(cameraNames, cameraIndex, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int item) 
				       		{
				        		selectedCamera=item;
				       		}
				   		})
						.setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) 
								{
								SharedPreferences settings=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
								SharedPreferences.Editor editor = settings.edit();
								// The choice is saved under CameraView_one and read back below to
								// set cameraIndex.
								editor.putInt("CameraView_one", selectedCamera);
								editor.apply();
								failFetchCounter=0;
								
								if (httpclient!=null)
									httpclient.getConnectionManager().shutdown();
								
								int killCount=0;
								// The wait ends once either flag is false; the watchdog clears
								// watchDogIsRunning after switching makes it leave its loop.
								while ((fetching)&&(watchDogIsRunning)) {
									try { Thread.sleep(100); } catch (InterruptedException ee) {}
									killCount++;
									if (killCount>100)
										break;
								}
								// The new source and credentials are loaded before switching is
								// cleared so the restarted fetch thread uses them.
								cameraIndex=settings.getInt("CameraView_one", 0);
								cameraNameView.setText(settings.getString("CameraName_"+cameraIndex, getResources().getString(R.string.DefaultCameraName)));
								source=settings.getString("CameraSource_"+cameraIndex,null);
								account=settings.getString("CameraAccount_"+cameraIndex,null);
								password=settings.getString("CameraPassword_"+cameraIndex,null);
								
								switching=false;
								startFetching();
								// A new watchdog is needed because the previous one left its loop
								// when switching was set.
								startWatchdog();
								}
							})
						.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							// Keeps the current camera and restarts both threads the same way as
							// the confirm button.
							public void onClick(DialogInterface dialog,int id) 
								{
								failFetchCounter=0;
								
								if (httpclient!=null)
									httpclient.getConnectionManager().shutdown();
								int killCount=0;
								while ((fetching)&&(watchDogIsRunning)) {
									try { Thread.sleep(100); } catch (InterruptedException ee) {};
									killCount++;
									if (killCount>100) {
										break;
										}
									}
								
								switching=false;
								startFetching();
								startWatchdog();
								}
							}).show();
				
				break;
				
			case R.id.SaveImage:
					// Frames go under DEFihome_Picture on external storage, in a subfolder named
					// after the shown camera name; mkdir creates only one level, so the parent is
					// made first.
					String directory = Environment.getExternalStorageDirectory().getPath()
							+ "/DEFihome_Picture";
							File dir = new File(directory);//要保存的目录
									if (!dir.exists())
									{
										dir.mkdir();
									}
							
									String newDirectory;									
									newDirectory = directory + "/" + cameraNameView.getText().toString() ;
									File newDir = new File(newDirectory);//要保存的目录
											if (!newDir.exists())
											{
												newDir.mkdir();
											}
									
									File file;								
									// For a camera named Door saved at 14:05:09, this gives Door_
									// followed by the year and month-day, then 14_05_09.png.
									String fileName = cameraNameView.getText().toString() + "_"
												+ DateFormat.format("yyyy-MMdd kk_mm_ss",new Date().getTime()).toString() + ".png";
									file = new File(newDir, fileName);

									FileOutputStream photoStream = null;
									
									// Compresses the bitmap the ImageView currently holds at
									// quality 100; on success a toast is shown and the method
									// returns, while file errors are only logged.
									try {
										// 将截取的图像储存为档案
										photoStream = new FileOutputStream(file);
										((BitmapDrawable)cameraImage.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, photoStream);
										photoStream.flush();
										photoStream.close();
										Toast.makeText(this, getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT).show();
										return;
									}
									catch (FileNotFoundException ex)
									{
										Log.d("FileNotFoundException"," ");
									} 
									catch (IOException ex) 
									{
										Log.d("IO2Exception"," ");
									} 
							
				break;
			}
		}

	
	/******************************************************************************/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also clears returnToStandBy and recycles the last frame so its pixel memory is released.
		running=false;
		DEFihomeService.returnToStandBy=false;
		if (b!=null) 
			{
			b.recycle();
			b=null;
			}
		System.gc();
	}
	
	/******************************************************************************/
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground ends the activity: loops stop, the connection is shut down, and
		// finish runs after a wait of up to about 1.6 seconds.
		running=false;
		
		int killCount1=0;
		if (httpclient!=null)
			httpclient.getConnectionManager().shutdown();
		while (fetching) {
			try {
				Thread.sleep(100);
			}	catch (Exception es) {}
			killCount1++;
			if (killCount1>15)
				break;
		}
		finish();
	}
	
	/******************************************************************************/
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/******************************************************************************/
	@Override
	protected void onResume() {
		super.onResume();
	}	

	/******************************************************************************/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the locale again on the application context after a configuration change.
		LocaleHelper.apply(getApplicationContext()); 
	}
	
	/******************************************************************************/
	@Override
	protected void onStart() {
		super.onStart();
		// Each time the activity becomes visible, running is set and a new watchdog starts; the
		// fetch thread itself is started in onCreate.
		running=true;
		startWatchdog();
	}
	
	/******************************************************************************/
	@Override
	protected void onStop() {
		super.onStop();
		// Same shutdown as onPause, plus clearing returnToStandBy before finishing.
		running=false;
		DEFihomeService.returnToStandBy=false;
		int killCount1=0;
		if (httpclient!=null)
			httpclient.getConnectionManager().shutdown();
		while (fetching) {
			try {
				Thread.sleep(100);
			}	catch (Exception es) {}
			killCount1++;
			if (killCount1>15)
				break;
			}
		finish();
	}

	/******************************************************************************/
	}
