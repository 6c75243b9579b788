/*
 * Lists the stored clients by name and lets the user add, rename, delete or open one. Clients live
 * in the shared preferences file as a count under "NumberOfClients" plus indexed keys
 * "ClientName_i", "ClientPassword_i" and "ClientPermission_i". onCreate copies them into three
 * parallel lists whose positions must stay aligned with those indices. Tapping a row hands its
 * position to ClientSetting, and a long press opens a dialog that renames or deletes. Each change
 * is written back to preferences before the adapter is told to redraw.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.util.ArrayList;

public class ClientList extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
	EditText     nameEditText;
	/**
	 * Inflated once in onCreate and reused by every rename dialog; a view can belong to only one
	 * parent, so the dialog buttons detach it after each use.
	 */
	View         editNameView = null;
	ListView     clientListView;
	private ImageButton  addButton = null;
	/**
	 * Parallel lists: index i of names, passwords and permissions describes the same client and
	 * matches preference slot i.
	 */
	ArrayList<String> clientNames = new ArrayList<String>();
	int          clientCount;
	ArrayList<String> clientPasswords = new ArrayList<String>();
	ArrayList<String>  clientPermissions = new ArrayList<String>();
	/**
	 * Holds the long-pressed row for the dialog callbacks, which run after onItemLongClick has
	 * already returned.
	 */
	static int   selectedPosition;
	ArrayAdapter<String> adapter;
	
    @SuppressWarnings("synthetic-access")
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
    	setContentView(R.layout.client_list);
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		editNameView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
		
		SharedPreferences sh =DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,MODE_PRIVATE);
		
		clientCount=sh.getInt("NumberOfClients", 0);
		clientNames=new ArrayList<String>();
		
		for(int i=0;i < clientCount;i++)
	   		{ 
	   			// Slots with no stored name show the default client name; missing password and
	   			// permission fall back to no password and ClientSetting's "10000" (no device).
	   			clientNames.add(sh.getString("ClientName_"+Integer.toString(i),getResources().getString(R.string.DefaultClientName)));
       			clientPasswords.add(sh.getString("ClientPassword_"+i, ""));
	    		clientPermissions.add(sh.getString("ClientPermission_"+i, "10000"));
	   		}
	   	
    	// The adapter wraps clientNames itself, so edits to that list appear only after
    	// notifyDataSetChanged.
    	adapter = new ArrayAdapter<String>(this, R.layout.my_list_view, clientNames);
    	clientListView =  (ListView)findViewById(R.id.ClientListView);
    	clientListView.setAdapter(adapter);  
    	clientListView.setOnItemClickListener(this);
    	clientListView.setOnItemLongClickListener(this);
    	
    	addButton =(ImageButton)findViewById(R.id.AddNewClient);
    	addButton.setOnClickListener(this);
    	
    	// The locale is applied only when "ShowLandscape" is false or absent.
    	if(!sh.getBoolean("ShowLandscape",false))
  		{
  			LocaleHelper.apply(this);	
  		}
    }
    
    @Override
    public void onBackPressed()
    {
    	// Back starts FieldSelectScreen explicitly and finishes this screen.
    	Intent intent = new Intent();
        intent.setClass(ClientList.this, FieldSelectScreen.class);
        this.startActivity(intent);
    	ClientList.this.finish();
    } 
    
	@Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig); 
    	// Reapplies the locale after any configuration change, using the application context.
    	LocaleHelper.apply(getApplicationContext());
    }

    @Override
	protected void onDestroy()
	{
	    super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
	    super.onRestart();
	}	
	 
	public void onClick(View arg0) 
	{
		int clickId = arg0.getId();
		SharedPreferences sh;
			
		if(clickId==R.id.AddNewClient){
			sh =DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,MODE_PRIVATE);
			
			// Only the count is persisted; the new slot has no stored name, password or
			// permission, so on the next load it falls back to the same defaults added here until
			// edited.
			clientCount ++;
			clientNames.add(getResources().getString(R.string.DefaultClientName));
			clientPasswords.add("");
			clientPermissions.add("10000");
			SharedPreferences.Editor editor = sh.edit();
			editor.putInt("NumberOfClients", clientNames.size());
			editor.apply();
			adapter.notifyDataSetChanged();
			try {Thread.sleep(500);} catch (Exception e) { }		
		}
	}
	
   
	@SuppressWarnings("synthetic-access")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent();
		intent.setClass(ClientList.this, ClientSetting.class);
		// The row position is the client's slot index, read back under the same "Client NO." key.
		// This screen finishes, and ClientSetting's back handler starts a fresh ClientList that
		// reloads from preferences.
		intent.putExtra("Client NO.",position); 
		
		startActivity(intent);
		
		finish();
	}
	  

	@SuppressWarnings("synthetic-access")
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{	
		selectedPosition=position;
		 
		// Positive button renames, neutral deletes, negative does nothing.
		AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ClientList.this, R.style.Theme_AppCompat_Dialog));
		
	    myBuilder
	    .setMessage(getResources().getString(R.string.To)+ clientNames.get(position)+ getResources().getString(R.string.Do))
	    .setCancelable(false)
	    .setIcon(R.drawable.appicon)
	    .setTitle(R.string.ClientSetting)
	    .setPositiveButton(R.string.EditClientName, new DialogInterface.OnClickListener() {
           @SuppressWarnings("synthetic-access")
		public void onClick(DialogInterface dialog, int id) 
           {  
        	   	
        	   // Prefills the shared edit view with the pressed row's current name before it is
        	   // placed in a second dialog.
        	   nameEditText = (EditText) editNameView.findViewById(R.id.NameEditText); 
           	   nameEditText.setText(clientNames.get(selectedPosition));
           	   
           	   AlertDialog.Builder myBuilderCommand = new AlertDialog.Builder(new ContextThemeWrapper(ClientList.this,R.style.Theme_AppCompat_Dialog));
           	   AlertDialog.Builder builderCommand;
           	   AlertDialog alertDialogCommand;
           	      
           	   builderCommand = myBuilderCommand.
                 setCancelable(false)
                 .setIcon(R.drawable.appicon)
                 .setTitle(R.string.EditClientName)
                 .setView(editNameView)
                 .setPositiveButton(R.string.SaveFieldNameCheck, new DialogInterface.OnClickListener()
                 {
               		public void onClick(DialogInterface dialog, int id) 
               		{
				    	SharedPreferences sh = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,MODE_PRIVATE);
				    	SharedPreferences.Editor editor = sh.edit();
				    	clientNames.set(selectedPosition, nameEditText.getText().toString());
		       			// Only this slot's name key changes; its password and permission stay as
		       			// stored.
		       			editor.putString("ClientName_"+selectedPosition, clientNames.get(selectedPosition));
				    	editor.apply();
				    	adapter.notifyDataSetChanged();
               			
               			// detach the reused edit view so it can be shown again
               			((ViewGroup)editNameView.getParent()).removeView(editNameView);
               		}
                 })
                 .setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
                 {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						((ViewGroup)editNameView.getParent()).removeView(editNameView);
					}
                 });
           	   
     	   
    	   alertDialogCommand = builderCommand.create();
    	   alertDialogCommand.show();
           	   
           } 
       })    
       .setNeutralButton(R.string.DeleteClient, new DialogInterface.OnClickListener() {
           @SuppressWarnings("synthetic-access")
		public void onClick(DialogInterface dialog, int id) { 
      	 
        	SharedPreferences sh = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,MODE_PRIVATE);
    		SharedPreferences.Editor editor = sh.edit();
    	   	  
			// Deletion compacts the slots: every remaining client is rewritten at its new index,
			// then the old last slot's keys are removed. Example: with 3 clients, deleting index 1
			// leaves count 2, writes former clients 0 and 2 into slots 0 and 1, and removes the
			// "_2" keys.
			clientCount --;

			clientNames.remove(selectedPosition);
			clientPasswords.remove(selectedPosition);
	    	clientPermissions.remove(selectedPosition);
			editor.putInt("NumberOfClients", clientCount);

			for(int i=0;i<clientCount;i++){
				editor.putString("ClientName_"+i,clientNames.get(i));	
				editor.putString("ClientPassword_"+i,clientPasswords.get(i));
		    	editor.putString("ClientPermission_"+i,clientPermissions.get(i));
	    	}

			editor.remove("ClientName_"+clientCount);
			editor.remove("ClientPassword_"+clientCount);
	    	editor.remove("ClientPermission_"+clientCount);
	    	 
			editor.apply();
    		
			adapter.notifyDataSetChanged();
      	 
       } 
   })
   .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {         
           }
       })
        .show();
 
	    
	    // Returning true consumes the long press so onItemClick does not also fire.
	    return true;
	}
}
