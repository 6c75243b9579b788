/*
 * Edits one client, chosen by the slot index passed in "Client NO.": its name, login password and
 * the servers it may use. onCreate loads that slot from the shared preferences together with the
 * server list, indexed 0 to "NumberOfServers", where slot 0 comes from the master keys. The
 * permission is kept in clientPermission as comma-terminated server indices, and the confirming
 * buttons of the permission dialogs write it to "ClientPermission_i" at once, while the password
 * is written only on Save. Long-pressing the title renames the client, and long-pressing the
 * permission button grants all or no servers in one step.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.util.ArrayList;

public class ClientSetting extends Activity implements View.OnLongClickListener,View.OnClickListener
{	
	TextView       titleView;
	EditText       passwordEdit = null;
	Button         permissionButton = null;
	Button         saveButton = null;
	View           editNameView = null;
	EditText       nameEditText;

	/**
	 * Permission string for this client: indices each followed by a comma, such as "0,2,", or
	 * "10000" meaning no server.
	 */
	String         clientPermission = "10000";
	/**
	 * Display names for servers 0 to "NumberOfServers", so its length is one more than the count;
	 * permissionChecked has the same length and index meaning.
	 */
	String[]       serverNames = null;
	ArrayList<String> serverTypes = new ArrayList<String>();
	int            clientIndex = 0;
	boolean[]      permissionChecked;
	/**
	 * Rebuilt on every permission click from clientPermission.
	 */
	ArrayList<Integer>    permittedServers = new ArrayList<Integer>();
	
	
  	@Override 
  	protected void onCreate(Bundle savedInstanceState)
  	{
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.client_setting);
    	this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	editNameView = LayoutInflater.from(this).inflate(R.layout.edit_name,null);
 
    	SharedPreferences sh =DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,MODE_PRIVATE);
    	
    	// A missing extra selects slot 0.
    	clientIndex=getIntent().getIntExtra("Client NO.", 0);
    	
    	sh.getInt("NumberOfClients", 0);

    	titleView =  (TextView)findViewById(R.id.ClientSettingTitle);
    	titleView.setOnLongClickListener(this);
    	
    	
    	passwordEdit = (EditText)findViewById(R.id.ClientLoginPassword);
    	
    	permissionButton =  (Button)findViewById(R.id.ClientPermission);
    	permissionButton.setOnClickListener(this);
    	permissionButton.setOnLongClickListener(this);
    	
    	saveButton =  (Button)findViewById(R.id.SaveClientSetting);
    	saveButton.setOnClickListener(this);
    	
    	titleView.setText(sh.getString("ClientName_"+clientIndex,getResources().getString(R.string.DefaultClientName)));
    	
    	// The password field keeps its layout text when the slot has no stored password.
    	if(sh.getString("ClientPassword_"+clientIndex, null)!=null){
    		passwordEdit.setText(sh.getString("ClientPassword_"+clientIndex, null));}
	    
    	clientPermission =sh.getString("ClientPermission_"+clientIndex, "10000") ;

    	// Both arrays are sized from the count read now; the loops that later index them reread
    	// the count, so it must not grow while this screen is open.
    	serverNames=new String[sh.getInt("NumberOfServers", 0)+1];
    	permissionChecked=new boolean[sh.getInt("NumberOfServers", 0)+1];
    	
   		serverTypes.add(sh.getString("MasterType", "Unknown"));
   		
		// Server 0 is named from "ServerName_0" or else the "MasterType" value; servers 1 to N
		// fall back to their own "ServerType_i", and absent types read "Unknown".
		serverNames[0]=sh.getString("ServerName_0",serverTypes.get(0));
		for(int i=1;i<= sh.getInt("NumberOfServers", 0);i++){
		 serverTypes.add(sh.getString("ServerType_"+i,"Unknown"));
		 serverNames[i]=sh.getString("ServerName_"+i,serverTypes.get(i));
		}

		if(!sh.getBoolean("ShowLandscape",false))
  		{
  			LocaleHelper.apply(this);
  		}
		
	} 
 
  	@Override
    public void onBackPressed()
    {
    	Intent intent = new Intent();
        intent.setClass(ClientSetting.this, ClientList.class);
        this.startActivity(intent);
    	ClientSetting.this.finish();
    } 
	   
    @Override
  	public boolean onLongClick(View arg0)
  	{
  		int clickId = arg0.getId();
  		AlertDialog.Builder builder;
  		SharedPreferences sh =DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,MODE_PRIVATE);
  		    		
  		if(clickId == R.id.ClientSettingTitle){

  			// Prefills the reused edit view from the stored name; both dialog buttons detach it so
  			// a later long press can add it to a new dialog.
  			nameEditText = (EditText) editNameView.findViewById(R.id.NameEditText);
  			nameEditText.setText(sh.getString("ClientName_"+clientIndex,getResources().getString(R.string.DefaultClientName)));
  		   	
  		   	AlertDialog.Builder myBuilderCommand = new AlertDialog.Builder(new ContextThemeWrapper(ClientSetting.this,R.style.Theme_AppCompat_Dialog));
  	
  			builder = myBuilderCommand.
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
					editor.putString("ClientName_"+clientIndex,nameEditText.getText().toString());
  		       			
  	      	    	editor.apply();
  		       			
					// The title is reread from preferences right after apply, which updates the
					// in-memory values at once.
					titleView.setText(sh.getString("ClientName_"+clientIndex,getResources().getString(R.string.DefaultClientName)));
  		       			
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
  		 }else if(clickId == R.id.ClientPermission){
  		   	
  		 	builder = new AlertDialog.Builder(new ContextThemeWrapper(ClientSetting.this,R.style.Theme_AppCompat_Dialog)) 
  			 .setCancelable(true)
  			 .setIcon(R.drawable.appicon)
  			 .setTitle(R.string.ClientPermission)
  			 .setPositiveButton(R.string.ChoseAll, new DialogInterface.OnClickListener() 
  			 {  

  			 	public void onClick(DialogInterface arg0, int arg1)
  			 	{
  		   	    
  		 			SharedPreferences sh =DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,MODE_PRIVATE);
  			 		SharedPreferences.Editor editor = sh.edit();
					    
					// Grants every server: with "NumberOfServers" 2 this builds "0,1,2,", which is
					// saved immediately and becomes the current clientPermission.
					StringBuffer sb = new StringBuffer(); 
					for(int i=0;i<=sh.getInt("NumberOfServers", 0);i++)
					{             
					    sb.append(Integer.toString(i)+",");
					}   
				       
					clientPermission=sb.toString();	
					editor.putString("ClientPermission_"+clientIndex, clientPermission);
  			 			 
  			 		editor.apply();
  		   		 				    	   	
  			        Toast.makeText(ClientSetting.this, sh.getString("ClientName_"+clientIndex,getResources().getString
  			        (R.string.DefaultClientName))+" "+getResources().getString(R.string.AllAllowed), Toast.LENGTH_SHORT).show();
  		            
  		        }
  		 
  		    }).setNegativeButton(R.string.ChoseNo, new DialogInterface.OnClickListener() 
  		 	{  
  			 
  		        public void onClick(DialogInterface arg0, int arg1)
  		        {
  		   
  		   		 	SharedPreferences sh =DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,MODE_PRIVATE);  			 
  		   		    SharedPreferences.Editor editor = sh.edit();
  		   		     
  		  
  			        // "10000" marks no server, the same default used when the slot has nothing
  			        // stored.
  			        clientPermission="10000";
  			        editor.putString("ClientPermission_"+clientIndex, "10000");
  			     
  			        editor.apply();
  			 
  			        Toast.makeText(ClientSetting.this,sh.getString("ClientName_"+clientIndex,getResources().getString(
  			        R.string.DefaultClientName))+" "+getResources().getString(R.string.AllDisallowed), Toast.LENGTH_SHORT).show();
  		    }
  		    });
  	    }else{
  	    	// Any other view consumes the long press without showing a dialog.
  	    	return true;
  	    }
  			 
  	
  		AlertDialog alertDialogCommand = builder.create();    
  		alertDialogCommand.show();

  		return true;
  	}

  	public void onClick(View arg0)
  	{
  		SharedPreferences sh =DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,MODE_PRIVATE);
  		SharedPreferences.Editor editor = sh.edit();
  		
  		//了解按键的Id号
  		int clickId = arg0.getId();
  	
  		if(clickId == R.id.ClientPermission)
  		{ 	
  			permittedServers =new ArrayList<Integer>();
  			
  			// "10000" and "" both mean nothing is checked; splitting "" would give one empty
  			// piece, which Integer.parseInt rejects.
  			if(clientPermission.equals("10000")||clientPermission.equals("")){
  				for(int i=0;i<=sh.getInt("NumberOfServers", 0);i++){           	
  					permissionChecked[i] = false;
  				}
  	  
  			}else{
  	   	  	
  				// split drops the trailing empty piece, so "0,2," yields "0" and "2";
  				// permittedServers becomes [0, 2], and entries 0 and 2 of permissionChecked start
  				// checked.
  				String[] ids=clientPermission.split(",");   
  				for(int i=0;i< ids.length;i++)
  				{
  					permittedServers.add(Integer.parseInt(ids[i]));
  				}
  	  		
  				for(int i=0;i<=sh.getInt("NumberOfServers", 0);i++){
  					// contains boxes i, so it matches the Integer values parsed above.
  					if(permittedServers.contains(i)){
  						permissionChecked[i] = true;
  					}else{
  						permissionChecked[i] = false;
  					}
  				}
  	 	 	
  			} 
  		   	
  			AlertDialog alertDialog;
  			AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ClientSetting.this,R.style.Theme_AppCompat_Dialog));
  			AlertDialog.Builder builder;
  	  		
  			builder = myBuilder
  	     			.setCancelable(false)
  	     			.setTitle(R.string.ChoosePermissionDevice)

  	     			.setMultiChoiceItems(serverNames, permissionChecked,new DialogInterface.OnMultiChoiceClickListener() 
  	     			{
  	     				// Toggles change only permissionChecked; since the next open rebuilds that
  	     				// array from clientPermission, Cancel discards them.
  	     				public void onClick(DialogInterface dialog, int which, boolean isChecked)
  	     				{
  	     					if(isChecked){
  	     						permissionChecked[which] = true;
  	     					}else{
  	     						permissionChecked[which] = false;
  	     					}
  	 
  	     				}
  	     			})
  	     			
  	     			.setPositiveButton(R.string.check, new DialogInterface.OnClickListener()
  	     			{
  	     				public void onClick(DialogInterface dialog, int whichButton)
  	     				{
    	     	     	
  	     					// Example: with servers 0 to 2 and only 1 checked this gives "1,";
  	     					// with nothing checked the empty buffer is replaced by "10000".
  	     					StringBuffer sb = new StringBuffer(); 
  	     					for(int i=0;i<=sh.getInt("NumberOfServers", 0);i++)
  	     					{              
  	     						if(permissionChecked[i]){
  	     						    sb.append(Integer.toString(i)+",");
  	     						}}
  	     	       
  	     					if(sb.length()>0){
  	     						clientPermission=sb.toString();
  	     					}else{
  	     						clientPermission="10000";
  	     					}
  	     	       

  	     					// Uses the editor created when the permission button was clicked; the
  	     					// new string is stored now, not only on Save.
  	     					editor.putString("ClientPermission_"+clientIndex, clientPermission);
  	     					editor.apply(); 
  	     				}
  	     			})
  	 			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
  		     	{
  	     			public void onClick(DialogInterface dialog, int id){ 	
  		     		} 	
  	     		}); 
  	     	 
  	     	alertDialog = builder.create();  
  	     	alertDialog.show();
  		 
  		}else if(clickId == R.id.SaveClientSetting){
  		  	
  		  	// Save writes the password exactly as typed, even when empty, and stores the current
  		  	// permission string again.
  		  	editor.putString("ClientPassword_"+clientIndex, passwordEdit.getText().toString());
  		  	editor.putString("ClientPermission_"+clientIndex, clientPermission);
  		  	editor.apply();
  		  	
  		  	Toast.makeText(ClientSetting.this,getResources().getString(R.string.HaveSaved), Toast.LENGTH_SHORT).show();
  		}
  	
  	}
  	
  	
    @Override
  	protected void onStart(){
		super.onStart();   	
	}
	   
	@Override
	protected void onResume(){
		super.onResume();
	}
	  
	@Override
	protected void onPause(){
		super.onPause();
	}
	   
	@Override
	protected void onStop(){
	 	super.onStop();	
	}
	 
	@Override
	protected void onDestroy(){
		super.onDestroy();   
	}

	@Override
	protected void onRestart(){
		super.onRestart();
	}
}
