/*
 * Shows the master device information text held in Configration.masterInfoText, along with a
 * free-text note stored in shared preferences. The note is loaded in onCreate, or a hint is shown
 * when none is saved. It is written back in onStop, which also finishes the activity, so leaving
 * the screen always closes it.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class NetData extends Activity {

	private TextView netDataText = null;
	EditText noteInput = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_data);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		netDataText = (TextView)findViewById(R.id.ShowNetData);
		netDataText.setText(Configration.masterInfoText);

		noteInput = (EditText)findViewById(R.id.NetDataNote);
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		// Sets a hint instead of text when the note is empty, so the prompt disappears as soon as
		// the user types.
		if (settings.getString("NetDataNote", "").length() != 0) {

			noteInput.setText(settings.getString("NetDataNote", ""));
		}
		else {

			noteInput.setHint(getResources().getString(R.string.NetDataNote));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.net_data, menu);
		return true;
	}

	@Override
	protected void onStop() {

		super.onStop();
		DEFihomeService.activityVisible = false;

		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		SharedPreferences.Editor preferenceEditor = settings.edit();

		// Saves the note every time the screen stops, including an empty one that clears any
		// earlier note.
		preferenceEditor.putString("NetDataNote", noteInput.getText().toString());
		preferenceEditor.apply();

		finish();

	}

}
