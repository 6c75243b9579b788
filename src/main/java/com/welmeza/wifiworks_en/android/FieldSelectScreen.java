package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class FieldSelectScreen extends Activity implements View.OnClickListener,
		View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		CompoundButton.OnCheckedChangeListener {

	ListView fieldListView;

	EditText nameEditText;

	ArrayAdapter<String> fieldAdapter;

	private ImageButton addFieldButton = null;

	private ImageButton helperButton = null;

	View editNameView = null;

	private ImageButton searchButton = null;

	private boolean searchShown = false;

	static ArrayList<String> fieldNames = new ArrayList<String>();

	int fieldCount;

	static int selectedIndex;

	private CheckBox privateCloudSwitch = null;

	TextView clientSettingView = null;

	private CheckBox autoStartCheckBox = null;

	private TextView privateCloudText = null;

	/**
	 * Copies every entry of src into dst. Only String, string Set, Integer, Long, Float and
	 * Boolean values are written; a value of any other type is skipped without notice.
	 */
	public static void writePreferences(SharedPreferences src, Editor dst) {
		for (Map.Entry<String, ?> entry : src.getAll().entrySet()) {
			Object obj = entry.getValue();
			String key = entry.getKey();
			if (obj instanceof String)
				dst.putString(key, (String) obj);
			else if (obj instanceof Set<?>)
				dst.putStringSet(key, (Set<String>) obj);
			else if (obj instanceof Integer)
				dst.putInt(key, (Integer) obj);
			else if (obj instanceof Long)
				dst.putLong(key, (Long) obj);
			else if (obj instanceof Float)
				dst.putFloat(key, (Float) obj);
			else if (obj instanceof Boolean)
				dst.putBoolean(key, (Boolean) obj);
		}
	}

	/**
	 * Merge copy: dst is not cleared first.
	 */
	public static void copyPreferences(SharedPreferences src, SharedPreferences dst) {
		copyPreferences(src, dst, false);
	}

	/**
	 * With eraseBeforeCopy false, keys already in dst that src lacks are kept, so dst ends up as a
	 * merge of both. All writes go through one editor and are committed together by apply().
	 */
	public static void copyPreferences(SharedPreferences src, SharedPreferences dst, boolean eraseBeforeCopy) {
		Editor edit = dst.edit();
		if (eraseBeforeCopy)
			edit.clear();
		writePreferences(src, edit);
		edit.apply();
	}

	@Override
	public void onBackPressed() {
		if (searchShown) {
			// Reset search button image
			searchShown = false;
			searchButton.setImageResource(R.drawable.btn_magnifier_n);
		}
		// Back always goes to StandByScreen and closes this screen rather than returning to
		// whatever was below it in the task.
		Intent intent = new Intent(this, StandByScreen.class);

		startActivity(intent);
		finish();
		// The transition override comes after finish() so that it applies to this screen's exit
		// animation.
		overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
	}

	/**
	 * Both switches write to "PHE_Config" in the main application's context, the same file
	 * onCreate reads at startup.
	 */
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		SharedPreferences mPreferences = null;
		Editor mEditor = null;

		// Configuration preferences
		mPreferences = DEFihomeService.appContext.getSharedPreferences("PHE_Config",
				Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		
		switch (arg0.getId()) {
		case R.id.AutoStart:
			// Auto Start Switch
			if (arg1 == true) {
				// Set Auto Start Flag
				mEditor.putBoolean("BootStart_PHE", true);

			} else {
				// Clear Auto Start Flag
				mEditor.putBoolean("BootStart_PHE", false);
			}

			// Write Auto Start Flag into system
			mEditor.apply();
			break;
		// Turning private cloud off hides the switch itself, so it cannot be turned back on from
		// this screen; onCreate hides it again on later launches for the same reason.
		case R.id.PrivateCloudSwitch:
			// Private Cloud Switch
			if (arg1 == true) {
				// Set Private Cloud Flag
				mEditor.putBoolean("UsePrivateCloud_PHE", true);
				
				// Write Private Cloud Flag into system
				mEditor.apply();

				// Open Client Setting button
				clientSettingView.setVisibility(View.VISIBLE);

			} else {
				// Clear Private Cloud Flag
				mEditor.putBoolean("UsePrivateCloud_PHE", false);
				
				// Write Private Cloud Flag into system
				mEditor.apply();

				// Close Client Setting button
				clientSettingView.setVisibility(View.GONE);

				// Close Editor text
				privateCloudText.setVisibility(View.INVISIBLE);

				// Close Private Cloud switch
				privateCloudSwitch.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}

	public void onClick(View arg0) {
		InputMethodManager imm;

		switch (arg0.getId()) {
		case R.id.FieldNameSearch:
			// Enable Search function
			if (searchShown) {
				searchShown = false;
				// Change button image
				searchButton.setImageResource(R.drawable.btn_magnifier_n);
				showFields();

				// Close soft input keyboard
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(fieldListView.getWindowToken(), 0);
			} else {
				searchShown = true;

				// Open soft input keyboard
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(fieldListView, InputMethodManager.SHOW_FORCED);
			}
			break;
		// fieldCount and the list grow together. Only the count is stored; no "FieldName_n" key is
		// written for the new entry, so onCreate gives it DefaultFieldName because that key is
		// missing.
		case R.id.AddNewField:
			// Disable Search function & soft keyboard
			searchShown = false;
			searchButton.setImageResource(R.drawable.btn_magnifier_n);
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fieldListView.getWindowToken(), 0);

			// Add a new field
			fieldCount++;
			fieldNames.add(getResources().getString(R.string.DefaultFieldName));

			// Save the new field
			SharedPreferences mPreferences = DEFihomeService.appContext.getSharedPreferences("FieldList",
					Context.MODE_PRIVATE);
			Editor mEdit = mPreferences.edit();
			// The stored count comes from the list size, not fieldCount, so it matches the entries
			// the adapter shows.
			mEdit.putInt("NumberOfFields", fieldNames.size());
			mEdit.apply();

			// Sync field list view
			showFields();

			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			break;
		case R.id.Helper:
			// Disable Search function & soft keyboard
			searchShown = false;
			searchButton.setImageResource(R.drawable.btn_magnifier_n);
			showFields();
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fieldListView.getWindowToken(), 0);

			// Show Helper Page
			Uri uri = Uri.parse("http://www.support.example/cht/reservation.php?s=4");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case R.id.ClientSetting:
			// Show Client Setting Page
			Intent intent = new Intent(this, ClientList.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows fieldNames itself again: a search filter leaves the adapter on a copy of the list, which
	 * later add, set and remove calls on fieldNames do not reach.
	 */
	private void showFields() {
		fieldListView.clearTextFilter();
		fieldAdapter = new ArrayAdapter<String>(this, R.layout.my_list_view, fieldNames);
		fieldListView.setAdapter(fieldAdapter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleHelper.apply(getApplicationContext());
	}

	/**
	 * The field list and config are read from the preference files of the main package, not this
	 * one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Context of main application
		try {
			// If the main package cannot be opened, a toast is shown and loading goes on with this
			// app's own context.
			DEFihomeService.appContext = createPackageContext("com.welmeza.wifiworks.android",
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception err) {
			Log.e("TAG", "find package error!");
			// Show connection message
			Toast toastToShow = Toast.makeText(this, getResources().getString(R.string.ConnectionCheck),
					Toast.LENGTH_LONG);
			toastToShow.show();
			DEFihomeService.appContext = getApplicationContext();
		}

		// Load Field list
		SharedPreferences mPreferences = DEFihomeService.appContext.getSharedPreferences("FieldList",
				MODE_PRIVATE);
		SharedPreferences mCloudPreferences = DEFihomeService.appContext.getSharedPreferences(
				"PHE_Config", MODE_PRIVATE);

		setContentView(R.layout.field_select_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Load name edit view
		editNameView = LayoutInflater.from(this).inflate(R.layout.edit_name,
				null);

		File path = getDatabasePath("FieldList.xml");
		if (path != null) {
			Log.i("TAG", path.getAbsolutePath());
		}

		// Read field count
		fieldCount = mPreferences.getInt("NumberOfFields", 0);
		// The static list is replaced on every create. The adapter below wraps this same instance,
		// so later add, set and remove calls on fieldNames show up after showFields().
		fieldNames = new ArrayList<String>();

		// Read all field names
		for (int i = 0; i < fieldCount; i++) {
			String strBuf = "FieldName_" + i;
			fieldNames.add(mPreferences.getString(strBuf, getResources().getString(R.string.DefaultFieldName)));
		}

		// Setup field adapter
		fieldAdapter = new ArrayAdapter<String>(this, R.layout.my_list_view, fieldNames);

		// Find and set the field list view
		fieldListView = (ListView) findViewById(R.id.FieldNameListView);
		fieldListView.setAdapter(fieldAdapter);
		fieldListView.setTextFilterEnabled(true);
		fieldListView.setOnItemClickListener(this);
		fieldListView.setOnItemLongClickListener(this);

		// Find and set the add field button
		addFieldButton = (ImageButton) findViewById(R.id.AddNewField);
		addFieldButton.setOnClickListener(this);

		// Find search button
		searchButton = (ImageButton) findViewById(R.id.FieldNameSearch);
		searchButton.setOnClickListener(this);

		// Find and set the helper button
		helperButton = (ImageButton) findViewById(R.id.Helper);
		helperButton.setOnClickListener(this);

		// Find private cloud switch button
		privateCloudSwitch = (CheckBox) findViewById(R.id.PrivateCloudSwitch);

		// Find private cloud client setting Button
		clientSettingView = (TextView) findViewById(R.id.ClientSetting);
		clientSettingView.setOnClickListener(this);

		// Find auto start switch button
		autoStartCheckBox = (CheckBox) findViewById(R.id.AutoStart);
		autoStartCheckBox.setOnCheckedChangeListener(this);

		// Register on long click for cloud switch
		privateCloudSwitch.setOnLongClickListener(this);
		privateCloudSwitch.setOnCheckedChangeListener(this);

		// Find private cloud text
		privateCloudText = (TextView) findViewById(R.id.PrivateCloudText);

		// Check if Private Cloud is enabled
		if (mCloudPreferences.getBoolean("UsePrivateCloud_PHE", false)) {
			// Show private cloud switch
			privateCloudSwitch.setChecked(true);

			// Open Clien Setting
			clientSettingView.setVisibility(View.VISIBLE);
		} else {
			// Close private cloud switch
			privateCloudSwitch.setChecked(false);

			// Close Client Setting button
			clientSettingView.setVisibility(View.GONE);

			// Close Editor text
			privateCloudText.setVisibility(View.INVISIBLE);

			// Close Private Cloud switch
			privateCloudSwitch.setVisibility(View.INVISIBLE);
		}

		// Check if Auto Start is enabled
		if (mCloudPreferences.getBoolean("BootStart_PHE", false)) {
			autoStartCheckBox.setChecked(true);
		} else {
			autoStartCheckBox.setChecked(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Call onDestroy from super class
		super.onDestroy();
	}

	/**
	 * A field that still has the default name opens the rename dialog instead of being selected.
	 * Any other field becomes the current field.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AlertDialog.Builder builder;
		// With the search filter on, the position is in the filtered list: find the field itself
		position = fieldNames.indexOf(parent.getItemAtPosition(position));
		if (
			fieldNames.get(position).equals(
				getResources().getString(R.string.DefaultFieldName))) {
			// Set selected index
			selectedIndex = position;

			// The old name is captured before the rename. It names the source preference file that
			// holds this field's settings.
			final String fieldName = fieldNames.get(selectedIndex);

			// Alert user to modify the field.
			builder = new AlertDialog.Builder(new ContextThemeWrapper(
				this, R.style.Theme_AppCompat_Dialog
			))
				.setMessage(
					getResources().getString(R.string.To) +
					" " +
					fieldNames.get(position) +
					" " +
					getResources().getString(R.string.Do)
				)
				.setCancelable(true)
				.setIcon(R.drawable.appicon)
				.setTitle(R.string.EditField)
				.setPositiveButton(
					R.string.ChangeFieldName,
					new DialogInterface.OnClickListener() {
						public void onClick(
							DialogInterface amDialog,
							int id
						) {
							// Find name edit text
							nameEditText = (EditText) editNameView
								.findViewById(R.id.NameEditText);

							// Set selected string
							nameEditText
								.setText(fieldNames.get(selectedIndex));

							// Change name dialog
							AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
								FieldSelectScreen.this,
								R.style.Theme_AppCompat_Dialog
							))
								.setCancelable(false)
								.setIcon(R.drawable.appicon)
								.setTitle(R.string.EditFieldName)
								.setView(editNameView)
								.setPositiveButton(
									R.string.SaveFieldNameCheck,
									new DialogInterface.OnClickListener() {
										public void onClick(
											DialogInterface dialog,
											int id
										) {
											SharedPreferences mPreferences =
												DEFihomeService.appContext.getSharedPreferences(
													"FieldList",
													Context.MODE_PRIVATE
												);
											Editor mEdit =
												mPreferences.edit();

											// Update name to local name space
											fieldNames.set(
												selectedIndex,
												nameEditText.getText().toString()
											);

											// Update name to system setup
											mEdit.putString(
												"FieldName_" + selectedIndex,
												fieldNames.get(selectedIndex)
											);

											// Write changed name to system
											mEdit.apply();

											// Settings follow the renamed field by merging the
											// file named after the old name into the file named
											// after the new one. The old file is not cleared here.
											SharedPreferences srcSP =
												DEFihomeService.appContext.getSharedPreferences(
													fieldName,
													Context.MODE_PRIVATE
												);
											SharedPreferences dstSP =
												DEFihomeService.appContext.getSharedPreferences(
													nameEditText.getText().toString(),
													Context.MODE_PRIVATE
												);

											copyPreferences(srcSP, dstSP);

											// Updata name to menu list
											showFields();

											// Remove name edit view
											((ViewGroup) editNameView
												.getParent())
												.removeView(editNameView);
										}
									}
								)
								.setNegativeButton(
									R.string.Cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
											DialogInterface dialog,
											int id
										) {
											((ViewGroup) editNameView
												.getParent())
												.removeView(editNameView);
										}
									}
								);
							builder.show();
						}
					}
				);
		} else {
			// The name of the chosen field is stored under "PHE" in the main config, together with
			// the in-memory current field.
			DEFihomeService.prefsName = fieldNames.get(position);

			SharedPreferences mPreferences = DEFihomeService.appContext.getSharedPreferences(
					"PHE_Config", Context.MODE_PRIVATE);
			Editor mEdit = mPreferences.edit();
			mEdit.putString("PHE", DEFihomeService.prefsName);
			mEdit.apply();

			mPreferences = DEFihomeService.appContext.getSharedPreferences(
					DEFihomeService.prefsName, Context.MODE_PRIVATE);

			// Check if there exists a saved configuration
			if ((mPreferences.getInt("MasterIP_0", 0) == 0) &&
				(mPreferences.getInt("MasterIP_1", 0) == 0) &&
				(mPreferences.getInt("NumberOfServers", 0) == 0)) {
				builder = new AlertDialog.Builder(new ContextThemeWrapper(
					this, R.style.Theme_AppCompat_Dialog
				))
					.setMessage(
						getResources().getString(
							R.string.ChooseNextStep
						)
					)
					.setCancelable(true)
					.setIcon(R.drawable.appicon)
					.setTitle(
						getResources().getString(R.string.EmptyFieldRemind)
					)
					.setPositiveButton(
						getResources().getString(R.string.ImportFromSystemSetting),
						new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int id
							) {
								Intent intent = new Intent(
									FieldSelectScreen.this,
									SystemSetting.class
								);
								startActivity(intent);
								finish();
							}
						}
					)
					.setNeutralButton(
						getResources().getString(R.string.EnterConfig),
						new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int id
							) {
								Intent intent = new Intent(
									FieldSelectScreen.this,
									Configration.class
								);
								startActivity(intent);
								finish();
							}
						}
					)
					.setNegativeButton(
						getResources().getString(R.string.EnterMainScreen),
						new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int id
							) {
								Intent intent = new Intent(
									FieldSelectScreen.this,
									MainScreen.class
								);
								startActivity(intent);
								finish();
							}
						}
					);
			} else {
				// Show main menu
				Intent intent = new Intent(
					FieldSelectScreen.this,
					MainScreen.class
				);
				startActivity(intent);
				finish();
				// Returns early because this branch builds no dialog, so the builder.show() below
				// is never reached with an unassigned builder.
				return;
			}
		}
		builder.show();
	}

	/**
	 * Returns true to consume the long press, so onItemClick does not also fire for the same
	 * touch.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int row, long id) {
		// With the search filter on, the row is in the filtered list: find the field itself
		final int position = fieldNames.indexOf(parent.getItemAtPosition(row));
		// Set selected index
		selectedIndex = position;

		final String fieldName = fieldNames.get(selectedIndex);

		// Alert user to modify the field.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
			this, R.style.Theme_AppCompat_Dialog
		))
			.setMessage(
				getResources().getString(R.string.To) +
				" " +
				fieldNames.get(position) +
				" " +
				getResources().getString(R.string.Do)
			)
			.setCancelable(true)
			.setIcon(R.drawable.appicon)
			.setTitle(R.string.EditField)
			.setPositiveButton(
				R.string.ChangeFieldName,
				new DialogInterface.OnClickListener() {
					public void onClick(
						DialogInterface amDialog,
						int id
					) {
						// Find name edit text
						nameEditText = (EditText) editNameView.findViewById(
							R.id.NameEditText
						);

						// Set selected string
						nameEditText.setText(fieldNames.get(selectedIndex));

						// Change name dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
							FieldSelectScreen.this,
							R.style.Theme_AppCompat_Dialog
						))
							.setCancelable(false)
							.setIcon(R.drawable.appicon)
							.setTitle(R.string.EditFieldName)
							.setView(editNameView)
							.setPositiveButton(
								R.string.SaveFieldNameCheck,
								new DialogInterface.OnClickListener() {
									public void onClick(
										DialogInterface dialog,
										int id
									) {
										SharedPreferences mPreferences =
											DEFihomeService.appContext.getSharedPreferences(
												"FieldList",
												Context.MODE_PRIVATE
											);
										Editor mEdit = mPreferences.edit();

										// Update name to local name space
										fieldNames.set(
											selectedIndex,
											nameEditText.getText().toString()
										);

										// Update name to system setup
										mEdit
											.putString(
												"FieldName_" + selectedIndex,
												fieldNames.get(selectedIndex)
											);

										// Write changed name to system
										mEdit.apply();

										SharedPreferences srcSP = DEFihomeService.appContext.getSharedPreferences(
												fieldName,
												Context.MODE_PRIVATE
												);
										SharedPreferences dstSP = DEFihomeService.appContext.getSharedPreferences(
												nameEditText.getText().toString(),
												Context.MODE_PRIVATE);

										copyPreferences(srcSP, dstSP);

										// Updata name to menu list
										showFields();

										// Remove name edit view
										((ViewGroup) editNameView
											.getParent())
											.removeView(editNameView);
									}
								}
							)
							.setNegativeButton(
								R.string.Cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
										DialogInterface dialog,
										int id
									) {
										((ViewGroup) editNameView
											.getParent())
											.removeView(editNameView);
									}
								}
							);
						builder.show();
					}
				}
			)
			.setNeutralButton(
				R.string.DeleteFieldCheck,
				new DialogInterface.OnClickListener() {
					// Deletion clears the field's own settings file, then rewrites the whole name
					// list shifted down. Example: with 3 fields, deleting index 1 leaves 2 names.
					// These are written as FieldName_0 and FieldName_1, and the now-stale
					// FieldName_2 is removed.
					public void onClick(
						DialogInterface dialog,
						int id
					) {
						// Clear the field's own preferences
						SharedPreferences mPreferences =
							DEFihomeService.appContext
								.getSharedPreferences(
									fieldNames.get(selectedIndex),
									Context.MODE_PRIVATE
								);
						Editor mEdit = mPreferences.edit();
						mEdit.clear();
						mEdit.apply();

						// Rewrite the stored field list
						mPreferences =
							DEFihomeService.appContext.getSharedPreferences(
								"FieldList",
								Context.MODE_PRIVATE
							);
						mEdit = mPreferences.edit();

						fieldCount--;
						fieldNames.remove(selectedIndex);
						mEdit.putInt("NumberOfFields", fieldCount);
						for (int i = 0; i < fieldCount; i++) {
							String strBuf = "FieldName_" + i;
							mEdit.putString(strBuf, fieldNames.get(i));
						}
						// After the decrement, fieldCount equals the old last index, so this drops
						// the one key that is left over after the shift.
						mEdit.remove("FieldName_" + fieldCount);
						mEdit.apply();
						showFields();
					}
				}
			)
			.setNegativeButton(
				R.string.ExportInOut,
				new DialogInterface.OnClickListener() {
					public void onClick(
						DialogInterface dialog,
						int id
					) {
						// Uses the long-pressed position directly rather than selectedIndex. Like
						// a normal selection, it stores the field as current before opening
						// SystemSetting.
						DEFihomeService.prefsName = fieldNames.get(position);

						SharedPreferences mPreferences =
							DEFihomeService.appContext.getSharedPreferences(
								"PHE_Config",
								Context.MODE_PRIVATE
							);
						Editor mEdit = mPreferences.edit();
						mEdit.putString("PHE", DEFihomeService.prefsName);
						mEdit.apply();

						// Show system setting
						Intent intent = new Intent(
							FieldSelectScreen.this,
							SystemSetting.class
						);
						startActivity(intent);
						finish();
					}
				}
			);
		builder.show();
		return true;
	}

	/**
	 * Returns true so a long press on the switch is consumed and nothing else acts on it.
	 */
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.PrivateCloudSwitch:

			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Call onPause from super class
		super.onPause();
	}

	@Override
	protected void onRestart() {
		// Call onRestart from super class
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Call onResume from super class
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Call onStart from super class
		super.onStart();

	}

	@Override
	protected void onStop() {
		// Call onStop from super class
		super.onStop();
	}
}
