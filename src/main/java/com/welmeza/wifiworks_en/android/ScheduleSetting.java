/*
 * Activity that lists and edits the on/off schedules for one IO of one device. onCreate reads the
 * device and IO numbers from the intent, loads each schedule from shared preferences into a list
 * of string maps, and binds that list to a ListView through ScheduleAdapter. Every edit changes
 * the row map and the matching preference key together, then redraws the list. This holds both for
 * edits made here and for edits made by the dialog listeners, which reach this activity through
 * the adapter's settings field. Pressing Back, or stopping while the help page is not open,
 * ensures the service is running and then returns to the screen for the device's server type.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleSetting extends Activity
{
	/**
	 * Caches the child views of one row, so a recycled row view does not have to search its layout
	 * again. getView stores the holder as the view's tag and reads it back from there.
	 */
	public final class ScheduleViewHolder
	{
		public TextView name;
		public TextView onResult;
		public TextView offResult;
		public Button onButton;
		public Button offButton;
		public CheckBox switchBox;
		public CheckBox everydayCheck;
		public CheckBox mondayCheck;
		public CheckBox tuesdayCheck;
		public CheckBox wendesdayCheck;
		public CheckBox thursdayCheck;
		public CheckBox fridayCheck;
		public CheckBox saturdayCheck;
		public CheckBox sundayCheck;
	}
	
	/**
	 * Adapter over schedules. getView builds or reuses a row view, fills it from that row's map,
	 * and attaches listeners that carry the row position.
	 */
	public class ScheduleAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		// 外部活動的參考，供各對話框監聽器使用
		final ScheduleSetting settings = ScheduleSetting.this;

		// 建構式
		public ScheduleAdapter(Context context)
		{
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// The row count follows schedules directly, so added and deleted rows appear once
			// notifyDataSetChanged runs.
			return schedules.size();// 返回資料集合的筆數
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the live map held in schedules. Callers that put values into it change the
			// row itself, and the listeners rely on this.
			return schedules.get(position); // 返回指定索引的資料物件
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ScheduleViewHolder holder;
			// Preferences are read here only to choose the off button's label for gate-type
			// servers.
			SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
			if (convertView == null)// 如果沒有暫存view才重新建立
			{
				holder = new ScheduleViewHolder();
				convertView = inflater.inflate(R.layout.schedule_list_layout, null); // 根據自訂的行佈局來填充view
				holder.name = (TextView) convertView.findViewById(R.id.ScheduleName);
				holder.onResult = (TextView) convertView.findViewById(R.id.ScheduleOnResult);
				holder.offResult = (TextView) convertView.findViewById(R.id.ScheduleOffResult);
				holder.onButton = (Button) convertView.findViewById(R.id.ScheduleOnButton);
				holder.offButton = (Button) convertView.findViewById(R.id.ScheduleOffButton);
				// For the two gate server types, the off button gets the GateLock label. The label
				// is set only when a row view is inflated. Recycled views keep it, because every
				// row on this screen belongs to the same device.
				if (settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate") 
						|| settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F"))
				{
					holder.offButton.setText(R.string.GateLock);
				}
				holder.switchBox = (CheckBox) convertView.findViewById(R.id.ScheduleSwitch);
				
				holder.everydayCheck = (CheckBox) convertView.findViewById(R.id.EverydayCheck);
				holder.mondayCheck = (CheckBox) convertView.findViewById(R.id.MondayCheck);
				holder.tuesdayCheck = (CheckBox) convertView.findViewById(R.id.TuesdayCheck);
				holder.wendesdayCheck = (CheckBox) convertView.findViewById(R.id.WendesdayCheck);
				holder.thursdayCheck = (CheckBox) convertView.findViewById(R.id.ThursdayCheck);
				holder.fridayCheck = (CheckBox) convertView.findViewById(R.id.FridayCheck);
				holder.saturdayCheck = (CheckBox) convertView.findViewById(R.id.SaturdayCheck);
				holder.sundayCheck = (CheckBox) convertView.findViewById(R.id.SundayCheck);
				
				convertView.setTag(holder);// 綁定ViewHolder物件
			}
			else holder = (ScheduleViewHolder) convertView.getTag();// 取出ViewHolder物件
			// Everything from here on runs for both new and recycled rows, so each value and each
			// listener is set again on every call.
			holder.name.setText(schedules.get(position).get("ScheduleName"));
			// A new listener is created on each bind with the current position. After a delete,
			// the redraw rebinds rows with their shifted positions.
			holder.name.setOnLongClickListener(new ScheduleLongClickListener(this, position));
			// "-1" marks an unset time. Any other value is a four-character HHmm string, split
			// after its first two characters; for example, "1330" shows as "13:30".
			if (schedules.get(position).get("ScheduleOnTime").equals("-1"))
			{
				holder.onResult.setText(getResources().getString(R.string.NoSchedule));
			}
			else
			{
				holder.onResult.setText(schedules.get(position).get("ScheduleOnTime").substring(0, 2).toString() + ":" + schedules.get(position).get("ScheduleOnTime").substring(2).toString());
			}
			if (schedules.get(position).get("ScheduleOffTime").equals("-1"))
			{
				holder.offResult.setText(getResources().getString(R.string.NoSchedule));
			}
			else
			{
				holder.offResult.setText(schedules.get(position).get("ScheduleOffTime").substring(0, 2).toString() + ":" + schedules.get(position).get("ScheduleOffTime").substring(2).toString());
			}
			
			// The listeners are removed before the setChecked calls below. A recycled row still
			// carries a listener bound to its old position. Left in place, the programmatic
			// setChecked calls would fire it and write this row's flags into the old row's map and
			// preference keys.
			holder.mondayCheck.setOnCheckedChangeListener(null);
			holder.tuesdayCheck.setOnCheckedChangeListener(null);
			holder.wendesdayCheck.setOnCheckedChangeListener(null);
			holder.thursdayCheck.setOnCheckedChangeListener(null);
			holder.fridayCheck.setOnCheckedChangeListener(null);
			holder.saturdayCheck.setOnCheckedChangeListener(null);
			holder.sundayCheck.setOnCheckedChangeListener(null);
			holder.everydayCheck.setOnCheckedChangeListener(null);
			holder.switchBox.setOnCheckedChangeListener(null);
			
			// Only the value "1" ticks a day box; any other value leaves it unticked.
			if (schedules.get(position).get("Schedule_Monday").equals("1"))
				holder.mondayCheck.setChecked(true);
			else holder.mondayCheck.setChecked(false);
			if (schedules.get(position).get("Schedule_Tuesday").equals("1"))
				holder.tuesdayCheck.setChecked(true);
			else holder.tuesdayCheck.setChecked(false);
			if (schedules.get(position).get("Schedule_Wendesday").equals("1"))
				holder.wendesdayCheck.setChecked(true);
			else holder.wendesdayCheck.setChecked(false);
			if (schedules.get(position).get("Schedule_Thursday").equals("1"))
				holder.thursdayCheck.setChecked(true);
			else holder.thursdayCheck.setChecked(false);
			if (schedules.get(position).get("Schedule_Friday").equals("1"))
				holder.fridayCheck.setChecked(true);
			else holder.fridayCheck.setChecked(false);
			if (schedules.get(position).get("Schedule_Saturday").equals("1"))
				holder.saturdayCheck.setChecked(true);
			else holder.saturdayCheck.setChecked(false);
			if (schedules.get(position).get("Schedule_Sunday").equals("1"))
				holder.sundayCheck.setChecked(true);
			else holder.sundayCheck.setChecked(false);
			// Everyday is not stored; it is derived from the day flags. It shows checked only when
			// all seven flags are "1". With Monday to Friday at "1" and Saturday at "0", it stays
			// unchecked.
			if (schedules.get(position).get("Schedule_Monday").equals("1") && schedules.get(position).get("Schedule_Tuesday").equals("1") && 
				schedules.get(position).get("Schedule_Wendesday").equals("1") && schedules.get(position).get("Schedule_Thursday").equals("1") && 
				schedules.get(position).get("Schedule_Friday").equals("1") && schedules.get(position).get("Schedule_Saturday").equals("1") && 
				schedules.get(position).get("Schedule_Sunday").equals("1"))
				holder.everydayCheck.setChecked(true);
			else holder.everydayCheck.setChecked(false);
			// The switch defaults to "1" both on load and on add, so schedules start switched on.
			if (schedules.get(position).get("ScheduleSwitch").equals("1"))
			{
				holder.switchBox.setChecked(true);
			}
			else
			{
				holder.switchBox.setChecked(false);
			}
			// Each button opens a time dialog. That dialog's listeners reach this adapter and this
			// position through the listener created here.
			holder.onButton.setOnClickListener(new OnTimeClickListener(this, position));
			holder.offButton.setOnClickListener(new OffTimeClickListener(this, position));
			// One listener serves all nine boxes of this row and tells them apart by view id. It
			// captures the position for this bind. Each branch updates the row map through
			// getItem, writes the same value under prefix, device, "_", IO, "_", position,
			// applies, and redraws.
			CompoundButton.OnCheckedChangeListener oStateCheckedChange = new CompoundButton.OnCheckedChangeListener()
	        {
	            @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1)
	            {
                    SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                    SharedPreferences.Editor PE = settings.edit();
	                switch(arg0.getId())
	                {
	                    case R.id.ScheduleSwitch:
	                    	// For example, position 2 on device 3, IO 1 writes
	                    	// "ScheduleSwitch3_1_2".
	                    	if (arg1 == true)
	                    	{
                                ((HashMap<String, String>) adapter.getItem(position)).put("ScheduleSwitch", "1");
                                PE.putString("ScheduleSwitch" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
                                PE.apply();
                                // The redraw rebinds every visible row. This is why the listeners
                                // are detached before setChecked in the binding code above.
                                adapter.notifyDataSetChanged();
	                    	}
	                    	else
	                    	{
                                ((HashMap<String, String>) adapter.getItem(position)).put("ScheduleSwitch", "0");
                                PE.putString("ScheduleSwitch" + deviceNumber + "_" + deviceIoNumber + "_" + position, "0");
                                PE.apply();
                                adapter.notifyDataSetChanged();
	                    	}
	                    	break;
	                    case R.id.EverydayCheck:
	                    	// Only a tick is acted on here. It sets all seven day flags to "1",
	                    	// and the redraw then ticks each day box from those flags.
	                    	if (arg1 == true)
	                    	{
                                HashMap<String, String> enableTemp = (HashMap<String, String>) adapter.getItem(position);
		                        enableTemp.put("Schedule_Monday", "1");
		                        enableTemp.put("Schedule_Tuesday", "1");
		                        enableTemp.put("Schedule_Wendesday", "1");
		                        enableTemp.put("Schedule_Thursday", "1");
		                        enableTemp.put("Schedule_Friday", "1");
		                        enableTemp.put("Schedule_Saturday", "1");
		                        enableTemp.put("Schedule_Sunday", "1");
                                PE.putString("Schedule_Monday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
                                PE.putString("Schedule_Tuesday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
                                PE.putString("Schedule_Wendesday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
                                PE.putString("Schedule_Thursday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
                                PE.putString("Schedule_Friday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
                                PE.putString("Schedule_Saturday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
                                PE.putString("Schedule_Sunday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
                                PE.apply();
                                adapter.notifyDataSetChanged();
	                    	}
	                    	break;
	                    // Each single-day case writes "1" or "0" for its own day only. Unticking a
	                    // day makes Everyday show unchecked after the redraw, because not all
	                    // seven flags are "1" any more.
	                    case R.id.MondayCheck:
		                    if (arg1 == true)
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Monday", "1");
		                        PE.putString("Schedule_Monday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    else
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Monday", "0");
		                        PE.putString("Schedule_Monday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "0");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    break;
	                    case R.id.TuesdayCheck:
		                    if (arg1 == true)
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Tuesday", "1");
		                        PE.putString("Schedule_Tuesday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    else
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Tuesday", "0");
		                        PE.putString("Schedule_Tuesday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "0");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    break;
	                    case R.id.WendesdayCheck:
	                    	if (arg1 == true)
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Wendesday", "1");
		                        PE.putString("Schedule_Wendesday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    else
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Wendesday", "0");
		                        PE.putString("Schedule_Wendesday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "0");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    break;
	                    case R.id.ThursdayCheck:
	                    	if (arg1 == true)
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Thursday", "1");
		                        PE.putString("Schedule_Thursday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    else
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Thursday", "0");
		                        PE.putString("Schedule_Thursday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "0");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    break;
	                    case R.id.FridayCheck:
	                    	if (arg1 == true)
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Friday", "1");
		                        PE.putString("Schedule_Friday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    else
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Friday", "0");
		                        PE.putString("Schedule_Friday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "0");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    break;
	                    case R.id.SaturdayCheck:
	                    	if (arg1 == true)
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Saturday", "1");
		                        PE.putString("Schedule_Saturday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    else
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Saturday", "0");
		                        PE.putString("Schedule_Saturday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "0");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    break;
	                    case R.id.SundayCheck:
	                    	if (arg1 == true)
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Sunday", "1");
		                        PE.putString("Schedule_Sunday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "1");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    else
		                    {
		                        ((HashMap<String, String>) adapter.getItem(position)).put("Schedule_Sunday", "0");
		                        PE.putString("Schedule_Sunday" + deviceNumber + "_" + deviceIoNumber + "_" + position, "0");
		                        PE.apply();
		                        adapter.notifyDataSetChanged();
		                    }
		                    break;
	                    // Any other id writes nothing, and the editor is left without an apply.
	                    default:
                    }
	            }
	        };
	        // The listener is attached only after every box has its checked state, so none of the
	        // setChecked calls above fires it.
	        holder.everydayCheck.setOnCheckedChangeListener(oStateCheckedChange);
	        holder.mondayCheck.setOnCheckedChangeListener(oStateCheckedChange);
	        holder.tuesdayCheck.setOnCheckedChangeListener(oStateCheckedChange);
	        holder.wendesdayCheck.setOnCheckedChangeListener(oStateCheckedChange);
	        holder.thursdayCheck.setOnCheckedChangeListener(oStateCheckedChange);
	        holder.fridayCheck.setOnCheckedChangeListener(oStateCheckedChange);
	        holder.saturdayCheck.setOnCheckedChangeListener(oStateCheckedChange);
	        holder.sundayCheck.setOnCheckedChangeListener(oStateCheckedChange);
	        holder.switchBox.setOnCheckedChangeListener(oStateCheckedChange);
			return convertView;// 將view傳回給系統加入至ListView
		}
	}
	
	/**
	 * Finds the given service by comparing its class name with the class name of each running
	 * service. The Integer.MAX_VALUE limit asks for the whole list.
	 */
	private boolean isServiceRunning(Class<?> serviceClass)
	{
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

	@Override
	public void onBackPressed()
	{
		// If the service is not running, it is started again. From API 26 it is started with
		// startForegroundService, which requires the service to call startForeground soon after.
		// Older versions use startService.
		if (!isServiceRunning(DEFihomeService.class))
		{
			Intent startServiceIntent = new Intent(this, DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				startForegroundService(startServiceIntent);
			}
			else
			{
				startService(startServiceIntent);
			}
		}
		// The return screen is chosen from the server type stored for this device; each type in
		// the chain maps to one screen class.
		SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		Intent returnIntent = null;
		if (settings.getString("ServerType_" + deviceNumber, null).equals("ComboCube") || 
			settings.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2P") ||
			settings.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2W"))
		{
			returnIntent = new Intent(ScheduleSetting.this, ComboScreen.class);
		}
		else if (settings.getString("ServerType_" + deviceNumber, null).equals("ControlUni") || 
				 settings.getString("ServerType_" + deviceNumber, null).equals("RelayUni") ||
				 settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni"))
		{
			returnIntent = new Intent(ScheduleSetting.this, ControlUniScreen.class);
		}
		else if (settings.getString("ServerType_" + deviceNumber, null).equals("ControlCube") || 
				 settings.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4P") ||
				 settings.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4W") ||
				 settings.getString("ServerType_" + deviceNumber, null).equals("RelayCube"))
		{
			returnIntent = new Intent(ScheduleSetting.this, ControllerScreen.class);
		}
		else if (settings.getString("ServerType_" + deviceNumber, null).equals("SensorUni"))
		{
			returnIntent = new Intent(ScheduleSetting.this, SensorUniScreen.class);
		}
		else if (settings.getString("ServerType_" + deviceNumber, null).equals("SensorCube"))
		{
			returnIntent = new Intent(ScheduleSetting.this, SensorScreen.class);
		}
		else if (settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate"))
		{
			returnIntent = new Intent(ScheduleSetting.this, PowerUniGateScreen.class);
		}
		else if (settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F"))
		{
			returnIntent = new Intent(ScheduleSetting.this, PowerUniGateFloodProof.class);
		}
		else if (settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni Dimmer"))
		{
			returnIntent = new Intent(ScheduleSetting.this, PowerUniDimmer.class);
		}
		else if (settings.getString("ServerType_" + deviceNumber, null).equals("UniversalControl"))
		{
			returnIntent = new Intent(ScheduleSetting.this, UniversalControl.class);
		}
		// The device number goes back under the extra key "Server NO.", while this screen reads it
		// under "DeviceNumber".
		returnIntent.putExtra("Server NO.", deviceNumber);
		startActivity(returnIntent);
		// After finish(), isFinishing() is true, so the onStop that follows does not navigate a
		// second time.
		finish();
	}
	
	private ImageButton addButton = null;
	/**
	 * One map per schedule, with string values under ScheduleName, ScheduleOnTime,
	 * ScheduleOffTime, the seven day keys, and ScheduleSwitch. A row's list index equals the index
	 * suffix of its preference keys, and the add and delete code rewrites the keys to keep this
	 * so.
	 */
	ArrayList<HashMap<String, String>> schedules = new ArrayList<>();
	/**
	 * A scratch map rebuilt for each row loaded or added. The same map is then also held in
	 * schedules.
	 */
	HashMap<String, String> currentSchedule = new HashMap<>();
	static ArrayList<HashMap<String, String>> listOfIP = new ArrayList<>();
	static ArrayList<HashMap<String, String>> listOfMac = new ArrayList<>();
	/**
	 * The rename editor layout is inflated once in onCreate and shown by every rename dialog. Each
	 * dialog must therefore detach it before another dialog can show it.
	 */
	View editNameView = null;
	/**
	 * The adapter for scheduleListView. The dialog listeners redraw the list through this field.
	 */
	ScheduleAdapter adapter = null;
	/**
	 * The time picker layout of the time dialog that is open. It is replaced on each click of an
	 * on or off button.
	 */
	View timePickerView = null;
	private ImageButton helperButton = null;
	/**
	 * Set while the help page launched from here is in front, so onStop does not leave this
	 * screen. onStart and onRestart clear it.
	 */
	private boolean helperOpened = false;
	private TextView titleView;
	/**
	 * Read from preferences only while loading. Later adds and deletes store the count from
	 * schedules.size() instead.
	 */
	int scheduleCount;
	/**
	 * Both the device number and the IO number are part of every schedule preference key.
	 */
	int deviceNumber;
	int deviceIoNumber;
	private String serverType;
	private String ioName;
	private String serverName;
	/**
	 * The text field inside editNameView. It is set when a rename dialog opens and read when Save
	 * is pressed.
	 */
	EditText nameEditText;
	ListView scheduleListView;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The locale helper is applied again to the application context after every configuration
		// change.
		LocaleHelper.apply(getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a preferences file name, no schedule can be loaded, so the screen opens
		// MainScreen and finishes instead.
		if(DEFihomeService.prefsName == null)
		{
			Intent returnIntent = new Intent(ScheduleSetting.this, MainScreen.class);
			startActivity(returnIntent);
			finish();
		}
		else
		{
			setContentView(R.layout.schedule_setting);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
			// Inflated once without a parent. Rename dialogs attach it and detach it again.
			editNameView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
			Intent intent = this.getIntent();
			// Both numbers default to 0 when the extra is missing.
			deviceNumber = intent.getIntExtra("DeviceNumber", 0);
			deviceIoNumber = intent.getIntExtra("DeviceIONumber", 0);
			serverType = settings.getString("ServerType_" + deviceNumber, null);
			// The server name falls back to the server type when it is not stored.
			serverName = settings.getString("ServerName_" + deviceNumber, serverType);
			// IO name keys are one-based, while schedule keys use deviceIoNumber as it is. On
			// device 3 with IO 0, this reads "ServerIOName3_1".
			ioName = settings.getString("ServerIOName" + deviceNumber + "_" + (deviceIoNumber + 1), getResources().getString(R.string.UnNamed));
			// Schedules are stored as a count plus keys for each index. A missing count gives an
			// empty list.
			scheduleCount = settings.getInt("NumberOfSchedules" + deviceNumber + "_" + deviceIoNumber, 0);
			// Missing keys for a row take the defaults below: the default name, "-1" for both
			// times, "0" for every day, and "1" for the switch. For example, device 3, IO 1, row 0
			// reads "ScheduleName3_1_0".
			for (int i = 0; i < scheduleCount; i++)
			{
				currentSchedule = new HashMap<>();
                currentSchedule.put("ScheduleName", settings.getString("ScheduleName" + deviceNumber + "_" + deviceIoNumber + "_" + i, getResources().getString(R.string.DefaultScheduleName)));
				currentSchedule.put("ScheduleOnTime", settings.getString("ScheduleOnTime" + deviceNumber + "_" + deviceIoNumber + "_" + i, "-1"));
				currentSchedule.put("ScheduleOffTime", settings.getString("ScheduleOffTime" + deviceNumber + "_" + deviceIoNumber + "_" + i, "-1"));
				currentSchedule.put("Schedule_Monday", settings.getString("Schedule_Monday" + deviceNumber + "_" + deviceIoNumber + "_" + i, "0"));
				currentSchedule.put("Schedule_Tuesday", settings.getString("Schedule_Tuesday" + deviceNumber + "_" + deviceIoNumber + "_" + i, "0"));
				currentSchedule.put("Schedule_Wendesday", settings.getString("Schedule_Wendesday" + deviceNumber + "_" + deviceIoNumber + "_" + i, "0"));
				currentSchedule.put("Schedule_Thursday", settings.getString("Schedule_Thursday" + deviceNumber + "_" + deviceIoNumber + "_" + i, "0"));
				currentSchedule.put("Schedule_Friday", settings.getString("Schedule_Friday" + deviceNumber + "_" + deviceIoNumber + "_" + i, "0"));
				currentSchedule.put("Schedule_Saturday", settings.getString("Schedule_Saturday" + deviceNumber + "_" + deviceIoNumber + "_" + i, "0"));
				currentSchedule.put("Schedule_Sunday", settings.getString("Schedule_Sunday" + deviceNumber + "_" + deviceIoNumber + "_" + i, "0"));
				currentSchedule.put("ScheduleSwitch", settings.getString("ScheduleSwitch" + deviceNumber + "_" + deviceIoNumber + "_" + i, "1"));
				schedules.add(currentSchedule);
			}
			// Created after schedules is loaded. getCount reads the list each time the list view
			// binds.
			adapter = new ScheduleAdapter(this);
			addButton = (ImageButton) findViewById(R.id.AddSchedule);
			// A new row starts with the default name, no times, no days and the switch on. After
			// the row is appended, the count and every row are written back, not only the new one.
			// With two stored rows, the new row gets index 2 and the count becomes 3.
			addButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
                    SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                    SharedPreferences.Editor PE = settings.edit();
                    currentSchedule = new HashMap<>();
                    currentSchedule.put("ScheduleName", getResources().getString(R.string.DefaultScheduleName));
                    currentSchedule.put("ScheduleOnTime", "-1");
                    currentSchedule.put("ScheduleOffTime", "-1");
                    currentSchedule.put("Schedule_Monday", "0");
                    currentSchedule.put("Schedule_Tuesday", "0");
                    currentSchedule.put("Schedule_Wendesday", "0");
                    currentSchedule.put("Schedule_Thursday", "0");
                    currentSchedule.put("Schedule_Friday", "0");
                    currentSchedule.put("Schedule_Saturday", "0");
                    currentSchedule.put("Schedule_Sunday", "0");
                    currentSchedule.put("ScheduleSwitch", "1");
					schedules.add(currentSchedule);
                    PE.putInt("NumberOfSchedules" + deviceNumber + "_" + deviceIoNumber, schedules.size());
                    for (int i = 0; i < schedules.size(); i++)
                    {
                        PE.putString("ScheduleName" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("ScheduleName"));
                        PE.putString("ScheduleOnTime" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("ScheduleOnTime"));
                        PE.putString("ScheduleOffTime" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("ScheduleOffTime"));
                        PE.putString("Schedule_Monday" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("Schedule_Monday"));
                        PE.putString("Schedule_Tuesday" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("Schedule_Tuesday"));
                        PE.putString("Schedule_Wendesday" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("Schedule_Wendesday"));
                        PE.putString("Schedule_Thursday" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("Schedule_Thursday"));
                        PE.putString("Schedule_Friday" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("Schedule_Friday"));
                        PE.putString("Schedule_Saturday" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("Schedule_Saturday"));
                        PE.putString("Schedule_Sunday" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("Schedule_Sunday"));
                        PE.putString("ScheduleSwitch" + deviceNumber + "_" + deviceIoNumber + "_" + i, schedules.get(i).get("ScheduleSwitch"));
                    }
                    PE.apply();
                    // The redraw shows the new row at the end of the list.
                    adapter.notifyDataSetChanged();
				}
			});
			helperButton = (ImageButton) findViewById(R.id.Helper);
			helperButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Set before the browser opens, so the onStop that follows keeps this screen
					// in place. onStart or onRestart clears the flag on return.
					helperOpened = true;
					Uri uri = Uri.parse("http://www.vendor.example/cht/reservation.php?s=9");
					// The page opens in whichever app handles ACTION_VIEW for this URI.
					Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(myIntent);
				}
			});
			titleView = (TextView) findViewById(R.id.ScheduleSettingTitle);
			scheduleListView = (ListView) findViewById(R.id.ScheduleNameListView); // 取得ListView物件
			scheduleListView.setTextFilterEnabled(true);
			scheduleListView.setAdapter(adapter); // 與ScheduleAdapter建立關聯性
			// For the server types listed, the title shows only the server name above the
			// ScheduleSetting string. Every other type shows the server name, "_", and the IO name
			// on the first line.
			if (serverType.equals("ControlUni") || serverType.equals("RelayUni") || serverType.equals("PowerUni") || serverType.equals("SensorUni") ||
				serverType.equals("PowerUni Gate") || serverType.equals("PowerUni Gate_F") || serverType.equals("PowerUni Dimmer") || serverType.equals("UniversalControl"))
			{
				titleView.setText(serverName + "\n" + getResources().getString(R.string.ScheduleSetting));
			}
			else
			{
				titleView.setText(serverName + "_" + ioName + "\n" + getResources().getString(R.string.ScheduleSetting));
			}
			// LocaleHelper.apply runs on this activity only when ShowLandscape is false or unset.
			if (!settings.getBoolean("ShowLandscape", false))
			{
				LocaleHelper.apply(this);
			}
		}
	}

	@Override
	protected void onDestroy() // 活動摧毀
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() // 活動暫停
	{
		super.onPause();
	}

	@Override
	protected void onRestart() // 活動重啟
	{
		super.onRestart();
		// Returning to this screen, including from the help page, clears the flag.
		helperOpened = false;
	}

	@Override
	protected void onResume() // 活動重新開始
	{
		super.onResume();
	}

	@Override
	protected void onStart() // 活動開始
	{
		super.onStart();
		// Clearing the flag on every start means that after the help page is closed, a later stop
		// leaves this screen again.
		helperOpened = false;
	}

	/**
	 * Leaving the screen by any route other than Back (which does this itself) or the help button
	 * returns to the device screen and finishes this one. The service is restarted first if it has stopped.
	 */
	@Override
	protected void onStop() // 活動停止
	{
		super.onStop();
		// The service is checked and restarted here in the same way as in onBackPressed.
		if (!isServiceRunning(DEFihomeService.class))
		{
			Intent startServiceIntent = new Intent(this, DEFihomeService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				startForegroundService(startServiceIntent);
			}
			else
			{
				startService(startServiceIntent);
			}
		}
		// Navigation runs only when the help page is not the reason for stopping and the activity
		// is not already finishing. After Back, finish() has already run, so this branch is
		// skipped.
		if (!helperOpened && !isFinishing())
		{
			SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
			Intent returnIntent = null;
			if (settings.getString("ServerType_" + deviceNumber, null).equals("ComboCube") || 
				settings.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2P") ||
				settings.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2W"))
			{
				returnIntent = new Intent(ScheduleSetting.this, ComboScreen.class);
			}
			else if (settings.getString("ServerType_" + deviceNumber, null).equals("ControlUni") || 
					 settings.getString("ServerType_" + deviceNumber, null).equals("RelayUni") ||
					 settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni"))
			{
				returnIntent = new Intent(ScheduleSetting.this, ControlUniScreen.class);
			}
			else if (settings.getString("ServerType_" + deviceNumber, null).equals("ControlCube") || 
					 settings.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4P") ||
					 settings.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4W") ||
                     settings.getString("ServerType_" + deviceNumber, null).equals("RelayCube"))
			{
				returnIntent = new Intent(ScheduleSetting.this, ControllerScreen.class);
			}
			else if (settings.getString("ServerType_" + deviceNumber, null).equals("SensorUni"))
			{
				returnIntent = new Intent(ScheduleSetting.this, SensorUniScreen.class);
			}
			else if (settings.getString("ServerType_" + deviceNumber, null).equals("SensorCube"))
			{
				returnIntent = new Intent(ScheduleSetting.this, SensorScreen.class);
			}
			else if (settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate"))
			{
				returnIntent = new Intent(ScheduleSetting.this, PowerUniGateScreen.class);
			}
			else if (settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F"))
			{
				returnIntent = new Intent(ScheduleSetting.this, PowerUniGateFloodProof.class);
			}
			else if (settings.getString("ServerType_" + deviceNumber, null).equals("PowerUni Dimmer"))
			{
				returnIntent = new Intent(ScheduleSetting.this, PowerUniDimmer.class);
			}
			else if (settings.getString("ServerType_" + deviceNumber, null).equals("UniversalControl"))
			{
				returnIntent = new Intent(ScheduleSetting.this, UniversalControl.class);
			}
			// The device number is passed back under the same "Server NO." key that onBackPressed
			// uses.
			returnIntent.putExtra("Server NO.", deviceNumber);
			startActivity(returnIntent);
			finish();
		}
	}
}
