/*
 * Shows a list of saved scenes, lets the user add, rename, re-status and delete them, and marks
 * scenes as selected for execution. Scene data lives in shared preferences under NumberOfScenes,
 * SceneName_i and SceneStatus_i, mirrored in sceneNames, sceneStatuses and the row maps in
 * sceneItems, which must stay index-aligned. Edits change these lists and set needsRefresh. A
 * background thread rebuilds the rows and posts message 0 to uiHandler, which redraws the list and
 * clears the flag. The static flags screenActive, finished and needsRefresh, together with fields
 * on DEFihomeService, coordinate the lifecycle callbacks with that thread.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SceneScreen extends Activity 
		implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Row maps with keys "Name" and "Status", bound by sceneAdapter to R.id.Name and R.id.Status.
	 * Deleting a row and the updater's rebuild both lock on this list.
	 */
	private ArrayList<HashMap<String, Object>> sceneItems;
	
    ListView sceneListView;
    private ImageButton addButton, searchButton, helpButton;

    private boolean searchVisible;
    
    EditText nameEditText;
    ProgressBar waitingBar;
    
    private SimpleAdapter sceneAdapter;

    /**
     * Static, so the dialog callbacks and the updater share it. onCreate replaces it with a fresh
     * list loaded from preferences.
     */
    static ArrayList<String> sceneNames = new ArrayList<String>();
    /**
     * Status text per scene, kept in step with sceneNames. It is saved to preferences but never
     * shown in a row.
     */
    private ArrayList<String> sceneStatuses = new ArrayList<String>();

    /**
     * Number of rows the updater walks; it must not exceed the sizes of sceneNames and sceneItems.
     */
    int sceneCount;

    /**
     * One inflated edit view, reused by the rename and status dialogs; each dialog button detaches
     * it so the next dialog can attach it again.
     */
    View editDialogView = null;

	/**
	 * True between onStart/onRestart and onPause/onStop; while false the updater only sleeps.
	 */
	static boolean screenActive = false;

	/**
	 * Set by onBackPressed and onDestroy; it ends the updater loop.
	 */
	boolean finished = false;
	
	private CheckBox enableSwitch = null;
	
	private boolean selectionMode = false;
	
	/**
	 * Set by edits and lifecycle callbacks to cut the updater's wait short; uiHandler clears it
	 * after redrawing.
	 */
	static boolean needsRefresh = false;

	/**
	 * Leaving by back resets search, stops the updater and, if the service asks for it, starts the
	 * stand-by screen of another package before finishing.
	 */
	public void onBackPressed(){
		DEFihomeService.sceneScreenOpen = false;
		if(searchVisible == true){
			searchVisible = false;
			this.searchButton.setImageResource(R.drawable.btn_magnifier_n);
		}
		screenActive = false;
		finished = true;
		if(DEFihomeService.returnToStandBy){
			Intent intent = new Intent();
			intent.setClassName("com.welmeza.DEFi_Desktop.android", "com.welmeza.DEFi_Desktop.android.StandByScreen");
	        startActivity(intent);
		}
	    finish();
	}

	/**
	 * Toggles from selectionMode rather than reading checked, so the field and the box stay
	 * matched.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean checked){
		switch(buttonView.getId()){
		case R.id.EnableSwitch:
			// selectionMode follows the switch. Switching it on also sets DEFihomeService.controlScreenActive.
			// setChecked with the value already shown does not call this listener again.
			if(selectionMode){
				selectionMode = false;
				enableSwitch.setChecked(false);
			}
			else{
				selectionMode = true;
				enableSwitch.setChecked(true);
				DEFihomeService.controlScreenActive = true;
			}
			break;
		}
	}

	public void onClick(View v){
        switch (v.getId()){
        case R.id.AddNewScene:
        	
        	// Caps the list at 30 scenes; further taps do nothing.
        	if(sceneCount >= 30) return;
        	
        	searchVisible = false;
			this.searchButton.setImageResource(R.drawable.btn_magnifier_n);
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(sceneListView.getWindowToken(), 0);
			        		
        	// Only the count is written, not SceneName_ for the new index; onCreate uses the
        	// default name for a missing key. Example: with 3 scenes, the count becomes 4 and a
        	// reload reads no SceneName_3, so row 3 gets the default name again.
        	SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
        	SharedPreferences.Editor e = sharedPreferences.edit();
        	
    		sceneNames.add(this.getResources().getString(R.string.DefaultSceneName));
    		sceneStatuses.add("");
    		
        	e.putInt("NumberOfScenes", sceneNames.size());
        	
        	e.apply();
        	
    		HashMap<String, Object> map = new HashMap<String, Object>();
    		map.put("Name", this.getResources().getString(R.string.DefaultSceneName));
    		map.put("Status", "");
    		sceneItems.add(map);
        	// Counted once the row exists, so the updater thread never reads a row that is not there yet.
        	sceneCount ++;
    		
    		// Wakes the updater within about 100 ms instead of its usual one-second wait.
    		needsRefresh = true;
    		
        	break;
        	
        case R.id.SceneNameSearch:
        	// Opening search only shows the keyboard; the list has text filtering turned on.
        	// Closing it also resets the icon and hides the keyboard.
        	if(searchVisible == true){
        		searchVisible = false;
        		this.searchButton.setImageResource(R.drawable.btn_magnifier_n);
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(sceneListView.getWindowToken(), 0);
        	}
        	else{
        		searchVisible = true;
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(sceneListView, InputMethodManager.SHOW_FORCED);
        	}
        	break;
        	
        case R.id.Helper:
        	searchVisible = false;
			this.searchButton.setImageResource(R.drawable.btn_magnifier_n);
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(sceneListView.getWindowToken(), 0);
        	// Opens a help web page in whatever app handles ACTION_VIEW for this address.
        	Uri uri = Uri.parse("http://www.vendor.example/cht/reservation.php?s=10");
        	Intent i = new Intent(Intent.ACTION_VIEW, uri);
        	this.startActivity(i);
        	break;
        }
	}

	public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        // Reapplies the app's locale to the application context after a configuration change.
        LocaleHelper.apply(this.getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scene_screen);

		// Keeps the display on while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		editDialogView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
		
		sceneItems = new ArrayList<HashMap<String, Object>>();

		sceneAdapter = new SimpleAdapter(
				this, 
				sceneItems, 
				R.layout.scene_screen_listview_layout,
				new String[] {"Name", "Status"},
				new int[] {R.id.Name, R.id.Status}
				);

    	// Each loaded row starts with an empty Status; the saved status goes only into
    	// sceneStatuses.
    	SharedPreferences sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
    	
    	sceneCount = sp.getInt("NumberOfScenes", 0);
		// Replaces the static list, so values left from an earlier instance are dropped before
		// loading.
		sceneNames = new ArrayList<String>();
		sceneStatuses = new ArrayList<String>();
    	for (int i = 0; i < sceneCount; i++){
    		sceneNames.add(sp.getString("SceneName_" + i, this.getResources().getString(R.string.DefaultSceneName)));
    		sceneStatuses.add(sp.getString("SceneStatus_" + i, ""));
    		
    		HashMap<String, Object> map = new HashMap<String, Object>();
    		map.put("Name", sp.getString("SceneName_" + i, this.getResources().getString(R.string.DefaultSceneName)));
    		map.put("Status", "");
    		sceneItems.add(map);
    	}

    	sceneListView = (ListView)findViewById(R.id.SceneNameListView);
    	sceneListView.setAdapter(sceneAdapter);
        sceneListView.setTextFilterEnabled(true);
        sceneListView.setOnItemClickListener(this);
        sceneListView.setOnItemLongClickListener(this);
        
    	this.addButton = (ImageButton)this.findViewById(R.id.AddNewScene);
    	this.addButton.setOnClickListener(this);    	

        this.searchButton = (ImageButton)this.findViewById(R.id.SceneNameSearch);
        this.searchButton.setOnClickListener(this);

        this.helpButton = (ImageButton)this.findViewById(R.id.Helper);
        this.helpButton.setOnClickListener(this);
        
        this.waitingBar = (ProgressBar)this.findViewById(R.id.SceneStatusWaiting);
        this.waitingBar.setVisibility(View.GONE);
        
        this.enableSwitch = (CheckBox)this.findViewById(R.id.EnableSwitch);
        this.enableSwitch.setOnCheckedChangeListener(this);
        this.enableSwitch.setChecked(false);
		selectionMode = false;
		
		// The activity's own locale is applied only when the ShowLandscape preference is false.
		if(!sp.getBoolean("ShowLandscape", false)){
			LocaleHelper.apply(this);
		}
		
		// Started last, once sceneItems, sceneCount and the adapter exist, since the thread reads
		// them.
		this.startStatusUpdater();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clears the service flags so nothing treats this screen as still in control after it is
		// gone.
		DEFihomeService.controlScreenActive = false;
		DEFihomeService.returnToStandBy = false;
		screenActive = false;
		finished = true;
	}

    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId){
		// While selection mode is off, a tap does nothing.
		if(this.selectionMode){
			// A tap toggles the row's membership in DEFihomeService.executingScenes, but only while selection
			// mode is on. Adding it also sets w4 and records the row in x4.
			if(!DEFihomeService.executingScenes.contains(position)){
				DEFihomeService.executingScenes.add(position);
				DEFihomeService.sceneRequestPending = true;
				DEFihomeService.requestedScene = position;
			}
			else{
				// Any exception from the removal is swallowed.
				try{
					DEFihomeService.executingScenes.remove(DEFihomeService.executingScenes.indexOf(position));
				}
				catch(Exception e){}
			}
		}
    }

    /**
     * Static so the nested dialog callbacks, which run later, read the row that was long-pressed.
     */
    static int selectedPosition;

	public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long rowId){
		
    	selectedPosition = position;
    	
        // Offers three actions for the row: rename, edit status, or delete. Returning true
        // consumes the long press so no normal click follows.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
		        .setMessage(this.getResources().getString(R.string.To) + 
        				" " + 
        				sceneNames.get(position) +
        				" " +
        				this.getResources().getString(R.string.Do))
        		.setCancelable(true)
        		.setIcon(R.drawable.appicon)
        		.setTitle(R.string.EditScene)
        		.setNeutralButton(R.string.ChangeSceneName, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							
                    		nameEditText = (EditText)editDialogView.findViewById(R.id.NameEditText);
                    		nameEditText.setText(sceneNames.get(selectedPosition));

                    		new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), R.style.Theme_AppCompat_Dialog))
                    				.setCancelable(false)
									.setIcon(R.drawable.appicon)
									.setTitle(R.string.EditSceneName)
					                .setView(editDialogView)
									.setPositiveButton(R.string.SaveSceneNameCheck, new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int id){

												SharedPreferences sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
												SharedPreferences.Editor e = sp.edit();

							    				// The new name goes to the list, to preferences
							    				// under the row's index and into a fresh row map, so
							    				// all three stay aligned.
							    				sceneNames.set(selectedPosition, nameEditText.getText().toString());

												e.putString("SceneName_" + selectedPosition, sceneNames.get(selectedPosition));
												
												e.apply();
												
							            		HashMap<String, Object> map = new HashMap<String, Object>();
							            		map.put("Name", nameEditText.getText().toString());
							            		map.put("Status", "");
							            		
							            		sceneItems.set(selectedPosition, map);
							            		
							            		needsRefresh = true;
							            		
												((ViewGroup)editDialogView.getParent()).removeView(editDialogView);
											}
									})
					                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
												public void onClick(DialogInterface dialog, int id){
				                    				((ViewGroup)editDialogView.getParent()).removeView(editDialogView);
												}
									})
									.show();
                    		}
				    		})
				    			.setPositiveButton(R.string.EditSceneStatus, new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int id){

												SharedPreferences sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
												final SharedPreferences.Editor ee = sp.edit();

		                    					// The status dialog reuses the name field of the
		                    					// shared edit view, filled from the saved status
		                    					// rather than from sceneStatuses.
		                    					final EditText statusEditText = (EditText)editDialogView.findViewById(R.id.NameEditText);
		                    					statusEditText.setText(sp.getString("SceneStatus_" + selectedPosition, ""));

				                    			new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), R.style.Theme_AppCompat_Dialog))
				                    				.setCancelable(false)
													.setIcon(R.drawable.appicon)
									                .setView(editDialogView)
													.setPositiveButton(R.string.check, new DialogInterface.OnClickListener(){
															public void onClick(DialogInterface dialog, int id){
									                			
							                    				sceneStatuses.set(selectedPosition, statusEditText.getText().toString());

																ee.putString("SceneStatus_" + selectedPosition, statusEditText.getText().toString());

													    		ee.apply();
																
																((ViewGroup)editDialogView.getParent()).removeView(editDialogView);
															}
				                    				})
									                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
																public void onClick(DialogInterface dialog, int id){
									                    				((ViewGroup)editDialogView.getParent()).removeView(editDialogView);
																}
								                    })
													.show();
								                }
								    		})
							                .setNegativeButton(R.string.DeleteSceneCheck, new DialogInterface.OnClickListener(){
									                	public void onClick(DialogInterface dialog, int id){

															SharedPreferences sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
															SharedPreferences.Editor e = sp.edit();
															
															// Holds the same lock as the updater so it never
															// walks rows while the count and lists are
															// shrinking.
															synchronized(sceneItems){
                        									sceneCount --;

												    		sceneNames.remove(selectedPosition);
												    		sceneStatuses.remove(selectedPosition);

                                                            e.putInt("NumberOfScenes", sceneCount);
                                                            
                                                            // Keys after the removed index shift down by one and
                                                            // the now-unused last key is removed. Example: 4
                                                            // scenes, delete index 1: count becomes 3, keys 0..2
                                                            // are rewritten from the shifted lists, and
                                                            // SceneName_3 and SceneStatus_3 are removed.
                                                            for (int i = 0; i < sceneCount; i++)
                                                            {
                                                        			e.putString("SceneName_" + i, sceneNames.get(i));
                                                        			e.putString("SceneStatus_" + i, sceneStatuses.get(i));
                                                            }
                                                            
                                                            e.remove("SceneName_" + sceneCount);
                                                            e.remove("SceneStatus_" + sceneCount);
                                                            
                                                            e.apply();

    							            				sceneItems.remove(selectedPosition);
															}

							            			    	needsRefresh = true;
                                                        }
				                    		})
		                    	.show();

                    	return true;
                    }

	@Override
	protected void onPause(){
		super.onPause();
		screenActive = false;
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// Coming back from stopped makes the updater active again and forces an immediate redraw.
		screenActive = true;
		needsRefresh = true;
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onStart(){
		super.onStart();
		screenActive = true;
		// Each start leaves selection mode off; if the box was checked, this fires
		// onCheckedChanged, which also clears the mode.
		enableSwitch.setChecked(false);
		selectionMode = false;
		needsRefresh = true;
	}

	@Override
	protected void onStop(){
		super.onStop();
		screenActive = false;
		DEFihomeService.controlScreenActive = false;
		DEFihomeService.returnToStandBy = false;
		// Stopping ends this activity, so a later visit builds a new instance that reloads from
		// preferences.
		this.finish();
	}

	// Background loop: while the screen is active, refreshes each row's status
	// (marking scenes that are executing) and asks the UI thread to redraw the list.
	public void startStatusUpdater(){

		// A plain thread that only touches the row data, then hands the redraw to uiHandler on the
		// UI thread.
		new Thread(new Runnable(){
	    		public void run(){
				// Loop until the activity is finished. While the screen is inactive or
				// DEFihomeService.serviceReady is false, it only sleeps for 2 s. Otherwise it rebuilds every
				// row and posts a redraw.
				while(finished != true){
				    	if(!(screenActive && DEFihomeService.serviceReady)){
						try{
							Thread.sleep(2000);
						}
						catch(Exception e){}
						continue;
				    	}
						
				    	// Waits up to 10 x 100 ms, about one second, or less if needsRefresh is
				    	// set or the activity finishes.
				    	int count = 0;
				    	
				    	while((finished != true) && (needsRefresh != true)){
						try{
							Thread.sleep(100);
						}
				    	catch(Exception e){}
						if(++count >= 10) break;
				    	}
						
					// Rows listed in DEFihomeService.executingScenes show the Executing text. Every other row
					// shows an empty status. Each map is replaced rather than edited.
					synchronized(sceneItems){
					for(int iii = 0; iii < sceneCount; iii ++){
						
						HashMap<String, Object> map;
						
					    if(DEFihomeService.executingScenes.contains(iii)){
								map = new HashMap<String, Object>();
								map.put("Name", sceneNames.get(iii));
								map.put("Status", SceneScreen.this.getResources().getString(R.string.Executing));
					    }
					    else{
								map = new HashMap<String, Object>();
								map.put("Name", sceneNames.get(iii));
								map.put("Status", "");
					    }
					    sceneItems.set(iii, map);
					}
					}
						
					// Message 0 asks uiHandler to notify the adapter; this thread does not touch
					// views.
					uiHandler.sendMessage(uiHandler.obtainMessage(0));
					
				}

			}
		}).start();
	}
		
	{
		new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	        String Data = (String)msg.obj;
	        int option = msg.what;
	        switch(option){
	        
	        default:
	        	break;
	        }

		}

		};
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where the adapter may be notified.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	        String Data = (String)msg.obj;
	        int option = msg.what;
	        switch(option){
	        case 0:
	        	try{
	        		// Any exception while redrawing is ignored; needsRefresh is cleared either
	        		// way.
	        		sceneAdapter.notifyDataSetChanged();
	        	}
	        	catch(Exception e){}
	        	needsRefresh = false;
	        	break;

	        default:
	        	break;
	        }

		}
		
	};

}
