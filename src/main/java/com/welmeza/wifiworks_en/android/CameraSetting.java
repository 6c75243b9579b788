/*
 * Lets the user edit one camera's image source, login account, password and display name, and
 * preview a still image fetched from that source. onCreate picks the camera from the "Camera NO."
 * intent extra, fills the fields from the shared preferences under keys ending in that number, and
 * starts a first fetch. The Test button repeats the fetch with whatever is currently typed, and
 * the Save button writes the three connection fields back. The fetch runs on a background thread,
 * keeps the decoded picture in a shared field, and hands display work to the UI thread by posting
 * to the image view. A long press on the name opens a dialog that saves only the name.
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
import android.graphics.Point;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CameraSetting extends Activity
	implements View.OnClickListener, View.OnLongClickListener	{
	
	/**
	 * Index of the camera being edited and the suffix of every preference key it uses, so camera 3
	 * reads and writes "CameraSource_3", "CameraAccount_3" and so on.
	 */
	int cameraNo=0;
	TextView cameraNameView;
	EditText sourceEdit=null,accountEdit=null,passwordEdit=null;
	Button testButton=null,saveButton=null;
	/**
	 * Last decoded test picture: written by the fetch thread, read in the posted UI callback,
	 * cleared by the Test button and recycled in onDestroy.
	 */
	private Bitmap b=null;
	ImageView testImage=null;
	ProgressBar TestImageProgressBar=null;
	/**
	 * Name-editing layout, inflated once and handed to every long-press dialog in turn.
	 */
	View mView=null;
	EditText mEdt;
	Display display;
	
	/******************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Inflated without a parent so it can later be placed in a dialog.
		mView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		// Falls back to camera 0 when the starting intent carries no number.
		cameraNo=getIntent().getIntExtra("Camera NO.", 0);

		int numberOfCameras = settings.getInt("NumberOfCameras", 0);
		cameraNameView = (TextView) findViewById(R.id.CameraName);
		cameraNameView.setOnLongClickListener(this);
		sourceEdit=(EditText)findViewById(R.id.ImageSource);
		accountEdit=(EditText)findViewById(R.id.LoginAccount);
		passwordEdit=(EditText)findViewById(R.id.LoginPassword);
		
		testButton=(Button)findViewById(R.id.TestImageButton);
		testButton.setOnClickListener(this);
		
		saveButton=(Button)findViewById(R.id.SaveImageSource);
		saveButton.setOnClickListener(this);
		TestImageProgressBar=(ProgressBar)findViewById(R.id.TestImageprogressBar);

		cameraNameView.setText(settings.getString("CameraName_"+cameraNo, getResources().getString(R.string.DefaultCameraName)));
		// A missing key yields null, which leaves the field empty.
		sourceEdit.setText( settings.getString("CameraSource_"+cameraNo,null) );
		accountEdit.setText( settings.getString("CameraAccount_"+cameraNo,null) );
		passwordEdit.setText( settings.getString("CameraPassword_"+cameraNo,null) );
		
		testImage=(ImageView)findViewById(R.id.TestImage);
		
		if (settings.getBoolean("ShowLandscape",false)==false)
			LocaleHelper.apply(this);
		// The first preview uses the saved values just put into the fields.
		fetchTestImage();
	}   

	/******************************************************************************/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleHelper.apply(getApplicationContext()); 
	}   

	/******************************************************************************/
	private void fetchTestImage() {
		new Thread(new Runnable() {

			public void run() {
				InputStream is;
			    
				// Only the display width is used, as the target width of the preview.
				display =  getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				final int width = size.x;
			   	Log.d("Display WXH", width+"  "+size.y);
						
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet hg;
				try {
					hg = new HttpGet("http://"+sourceEdit.getText().toString());
				} catch (Exception e) {
					return;
				}
				// Credentials go out as HTTP Basic auth: "account:password" is Base64-encoded, and
				// NO_WRAP keeps line breaks out of the header value.
				String userpass = accountEdit.getText().toString() + ":" + passwordEdit.getText().toString();
				String basicAuth = "Basic "
						+ Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
				hg.setHeader("Authorization", basicAuth);
				HttpResponse hr;
				try
				{
					hr=httpclient.execute(hg);
					HttpEntity he=hr.getEntity();
					is=he.getContent();
					b=BitmapFactory.decodeStream(is);
					final int height = b.getHeight();
					final int width_bitmap = b.getWidth();
					Log.d("WXH", width_bitmap+"  "+height);
					// Views may only be changed on the UI thread, so the result is posted to the
					// image view.
					testImage.post(new Runnable() {public void run() 
					{ 
						if(b==null)
							TestImageProgressBar.setVisibility(View.VISIBLE);
						else {
								// scale the image to the display width, keeping its aspect ratio
								TestImageProgressBar.setVisibility(View.INVISIBLE);
								// The height follows the picture's aspect ratio at full display
								// width. For example, a 1080-pixel display and a 640x480 picture
								// give 1080/640*480 = 810, so the view becomes 1080x810. ceil
								// rounds fractional heights up.
								testImage.setLayoutParams(new RelativeLayout.LayoutParams(width, (int)Math.ceil((double)width/width_bitmap*height)));
							    testImage.setImageBitmap(b);
							    Log.d("WXH", width+"  "+(int)Math.ceil((double)width/width_bitmap*height));
						}
					}});
					is.close(); 
				}
				catch (Exception e)
						{
					// A failed request, or a reply that is no picture, ends the wait with a message.
					testImage.post(new Runnable() {public void run() 
					{ 
						TestImageProgressBar.setVisibility(View.INVISIBLE);
						Toast.makeText(CameraSetting.this, getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_SHORT).show();
					}});
					return;
						}
				httpclient.getConnectionManager().shutdown();
			}
		}).start();
		
	}
	
	/******************************************************************************/
	@Override
	public void onBackPressed() {
		// Reopens the camera list explicitly and finishes, so Back always lands on the list.
		startActivity(new Intent(this,CameraListScreen.class));
		finish();
	}

	/******************************************************************************/
	@Override
	public void onClick(View v) {
		
		switch (v.getId())
			{
			case R.id.TestImageButton:
				TestImageProgressBar.setVisibility(View.VISIBLE);
				
				// Drops the old picture before refetching, so only the progress bar shows until
				// the new result arrives.
				b=null;
				testImage.setImageBitmap(b);
				
				// The fetch reads the fields as typed, so a source can be tested before it is
				// saved.
				fetchTestImage();
				break;
				
			case R.id.SaveImageSource:
				SharedPreferences settings=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("CameraSource_"+cameraNo, sourceEdit.getText().toString());
				editor.putString("CameraAccount_"+cameraNo, accountEdit.getText().toString());
				editor.putString("CameraPassword_"+cameraNo, passwordEdit.getText().toString());
				// apply updates the preferences in memory at once and writes them to disk in the
				// background. The name is not part of this save; it is stored from the long-press
				// dialog.
				editor.apply();
				Toast.makeText(this, getResources().getString(R.string.HaveSaved), Toast.LENGTH_SHORT).show();
				break;
				
			}
	}

	/******************************************************************************/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the picture's pixel memory; b is still null when no fetch has produced a picture.
		if (b!=null)
			b.recycle();
		System.gc();
	}
	
	/******************************************************************************/
	@Override
	public boolean onLongClick(View v) {
		SharedPreferences settings=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		switch(v.getId())
			{
			case R.id.CameraName:
				mEdt = (EditText) mView.findViewById(R.id.NameEditText);
				// The dialog is prefilled from the stored name, falling back to the default name
				// resource.
				mEdt.setText(settings.getString("CameraName_"+cameraNo, getResources().getString(R.string.DefaultCameraName)));

				 // Wraps the activity in an AppCompat dialog theme for the builder.
				 ContextThemeWrapper e = new ContextThemeWrapper(CameraSetting.this, R.style.Theme_AppCompat_Dialog);
					new AlertDialog.Builder(e)
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(R.string.EditCameraName)
					.setView(mView)
					.setPositiveButton(R.string.SaveFieldNameCheck, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) 
							{
							SharedPreferences settings=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("CameraName_"+cameraNo,mEdt.getText().toString());
							editor.apply();
							
							// The label is refreshed from the preferences. Afterwards the reused
							// layout is detached from this dialog, because a view can have only
							// one parent and the next long press hands the same view to a new
							// dialog.
							cameraNameView.setText(settings.getString("CameraName_"+cameraNo, getResources().getString(R.string.DefaultCameraName)));
							((ViewGroup)mView.getParent()).removeView(mView);
							}
						})
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						// Cancel saves nothing but still detaches the shared layout for the same
						// reason.
						public void onClick(DialogInterface dialog,int id) 
							{
							((ViewGroup)mView.getParent()).removeView(mView);
							}
						})
					.show();
						
				break;
			}
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	/******************************************************************************/
	@Override
	protected void onPause() {
		// Only defers to the base class, as do the lifecycle methods below.
		super.onPause();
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
   protected void onStart() {
       super.onStart();
   }
/***********************************************************/
   @Override
   protected void onStop() {
       super.onStop();
   }
	/***********************************************************/
}
