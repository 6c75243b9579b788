/*
 * Shows the event history kept in DEFihomeService.historyList and saves it to shared preferences
 * in batches. A background thread polls once a second and, when historySavePending is set, posts
 * message 0 to updateHandler; the handler runs on the UI thread, copies the service list into
 * historyEntries, saves it, and refreshes the adapter that reads that same list. Touching or
 * scrolling the list sets scrollLocked, which holds the poller back until the lock is released.
 * Lifecycle callbacks keep the shared static flags pollingStopped, engineeringMode and
 * DEFihomeService.activityVisible in step with what is on screen.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class History extends Activity implements View.OnClickListener, View.OnTouchListener,
		AbsListView.OnScrollListener, View.OnLongClickListener {

	private ListView historyListView;
	private SimpleAdapter historyAdapter;
	/**
	 * The SimpleAdapter keeps this list object, so it is only ever cleared and refilled in place,
	 * never replaced.
	 */
	private ArrayList<HashMap<String, String>> historyEntries = new ArrayList<HashMap<String, String>>();
	/**
	 * Static, so both flags outlive this instance; the poller waits for historySavePending, and
	 * message 0 clears it.
	 */
	static boolean historySavePending ,engineeringMode;
	private TextView responseTimeText;
	private ImageButton clearHistoryButton, searchButton = null, helpButton = null;
	private boolean scrollLocked;
	private TextView titleText = null;
	private Toast engineeringToast = null;
    /**
     * Volatile because the polling thread reads it while UI callbacks write it.
     */
    private volatile boolean pollingStopped = false;

	@Override
	public void onBackPressed() {

		// Cancels every notification the service's manager has posted before the screen closes,
		// and stops the poller.
		if (DEFihomeService.notificationManager != null) {					//clear unless nullpointer exception
			DEFihomeService.notificationManager.cancelAll();
		}
		pollingStopped = true;
		engineeringMode = false;
		finish();

	}

	@Override
	public void onClick(View arg0) {

		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		SharedPreferences.Editor preferenceEditor = settings.edit();

		switch (arg0.getId()) {

			case R.id.ClearHistory:
				// Unlocks the list so the poller's refresh is no longer held back by an earlier
				// touch or scroll.
				scrollLocked = false;
				AlertDialog clearHistoryDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))

					.setMessage((getResources().getString(R.string.ClearHistoryMessage)))
					.setCancelable(false)
					.setIcon(R.drawable.appicon)
					.setTitle(this.getResources().getString(R.string.ClearHistory))
					.setPositiveButton(getResources().getString(R.string.check), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							historyEntries.clear();
							DEFihomeService.historyList.clear();
							// Message 0 skips the save when the list is empty, so the cleared
							// list is saved here; message 0 copies it into historyEntries.
							preferenceEditor.putInt("HistorySize", 0).apply();
							updateHandler.sendMessage(updateHandler.obtainMessage(0));

						}
					})
					.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

						}
					})
					.create();
				clearHistoryDialog.show();
				break;

			case R.id.HistorySearch:

			    InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    // setTextFilterEnabled in onCreate makes keys typed while the list has focus
			    // filter its rows, so this just brings up the keyboard.
			    keyboard.showSoftInput(historyListView, InputMethodManager.SHOW_FORCED);
				break;

			case R.id.Helper:

				Uri uri = Uri.parse("http://www.support.example/cht/reservation.php?s=5");
				// Opens the help page in whatever app handles ACTION_VIEW for a web address.
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);

				break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration theConfiguration) {
        super.onConfigurationChanged(theConfiguration);
        LocaleHelper.apply(getApplicationContext());
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.history);

        // Keeps the display awake only while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		responseTimeText = (TextView) findViewById(R.id.soTimeOut);
		historyListView = (ListView) findViewById(R.id.HistoryListView);
		historyListView.setTextFilterEnabled(true);
		historyListView.setOnScrollListener(this);
		historyListView.setOnTouchListener(this);
		clearHistoryButton = (ImageButton)findViewById(R.id.ClearHistory);
		clearHistoryButton.setOnClickListener(this);
		searchButton = (ImageButton)findViewById(R.id.HistorySearch);
		searchButton.setOnClickListener(this);
		helpButton = (ImageButton)findViewById(R.id.Helper);
		helpButton.setOnClickListener(this);
		titleText = (TextView)findViewById(R.id.HistoryTitle);
		titleText.setOnLongClickListener(this);


		// Each row binds the map's "time" value to HistoryTime and its "event" value to
		// HistoryEvent, matched by position in these two arrays.
		String[] adapterKeys = {"time", "event"};
		int[] resources = {R.id.HistoryTime, R.id.HistoryEvent};
		historyAdapter = new SimpleAdapter(
			this,											//context
			historyEntries,									//source of data
			R.layout.history_listview_layout,				//structure in a row
			adapterKeys,									//key for text in the order represented in the resource
			resources);										//assign the resource to each key

		historyListView.setAdapter(historyAdapter);
		// Started last so the adapter and views used by updateHandler already exist.
		startPolling();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		historyEntries.clear();
		// Ends the polling thread's loops at its next check, at most about a second later.
		pollingStopped = true;
		engineeringMode = false;
		DEFihomeService.activityVisible = false;

	}

	@Override
	public boolean onLongClick(View view) {

		switch (view.getId()) {

			case R.id.HistoryTitle:

				// Returning true below consumes the long press, so no ordinary click follows it.
				engineeringMode = true;
				engineeringToast = Toast.makeText(
					History.this,
					getResources().getString(R.string.EngineeringMode),
					Toast.LENGTH_SHORT);

				engineeringToast.setGravity(Gravity.CENTER, 0, 0);
				engineeringToast.show();
				break;
		}

		return true;
	}

	@Override
	protected void onRestart() {
        super.onRestart();
        DEFihomeService.activityVisible = true;
    }

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch (scrollState) {

			case SCROLL_STATE_IDLE:

				break;

			case SCROLL_STATE_TOUCH_SCROLL:

				// Any drag or fling locks the list, so a refresh cannot redraw rows under the
				// user's finger.
				this.scrollLocked = true;
				break;

			case SCROLL_STATE_FLING:

				this.scrollLocked = true;
				break;
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
			if (DEFihomeService.notificationManager != null) {					//clear unless nullpointer exception
				DEFihomeService.notificationManager.cancelAll();
			}
			pollingStopped = false;
			engineeringMode = false;
			DEFihomeService.activityVisible = true;
	}

	@Override
	protected void onStop() {

		super.onStop();
		DEFihomeService.activityVisible = false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Each press vibrates for 300 ms and flips the lock: a press on an unlocked list locks
			// it, and the next press unlocks it. Returning false lets the list still scroll and
			// click.
			vibrator.vibrate(300);
			if (this.scrollLocked) {
				this.scrollLocked = false;
			}
			else {
				this.scrollLocked = true;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {

			vibrator.cancel();
		}
		return false;

	}

	/**
	 * Created on the UI thread, so handleMessage runs there and can touch views and historyEntries
	 * without racing the poller.
	 */
	Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			String state = (String) msg.obj;
			if (msg.what == 0) {

				historyEntries.clear();
				historyEntries.addAll(DEFihomeService.historyList);
				// Writes one pair of keys per entry, e.g. three entries give History_0_time to
				// History_2_event and HistorySize 3. Keys left from a longer earlier list are not
				// removed; only HistorySize changes.
				if (historySavePending && historyEntries.size() != 0) {

					SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
					SharedPreferences.Editor preferenceEditor = settings.edit();
					for (int i = 0; i < historyEntries.size(); i++) {
						preferenceEditor.putString("History_" + i + "_time", (String)historyEntries.get(i).get("time"));
						preferenceEditor.putString("History_" + i + "_event", (String)historyEntries.get(i).get("event"));
					}
					preferenceEditor.putInt("HistorySize", historyEntries.size());
					preferenceEditor.apply();
				}

				historySavePending = false;
				historyAdapter.notifyDataSetChanged();
				// Shows the service's current socket timeout with an "ms" suffix on each refresh.
				responseTimeText.setText("" + DEFihomeService.socketTimeout + "ms");
			}

		}

	};

	public void startPolling() {

		(new Thread(new Runnable() {

			public void run() {

				while (!pollingStopped) {

					int counter = 0;
					// Waits until a save is pending, at least two one-second sleeps have passed
					// and the list is unlocked. E.g. with historySavePending set and no lock,
					// counter reaches 2 and the loop exits after about two seconds; a lock keeps
					// it waiting.
					while (!pollingStopped && (!historySavePending || counter <= 1 || scrollLocked)) {
						try {
							Thread.sleep(1000);				//wait several seconds(max. depend on scrollLocked), save and show it
						}
						catch (Exception err) {

						}
						counter ++;
					}

					// Also sent once when pollingStopped ends the wait, before the outer loop
					// exits.
					updateHandler.sendMessage(updateHandler.obtainMessage(0));

					try {
						// The half-second pause gives the UI thread time to handle the message and
						// clear historySavePending before the next wait starts.
						Thread.sleep(500);
					}
					catch (Exception e) {

					}
				}
			}
		})).start();
	}

}
