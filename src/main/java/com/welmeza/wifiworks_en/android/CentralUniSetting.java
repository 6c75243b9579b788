/*
 * Lets the user keep a list of serial devices in shared preferences and push each device's
 * protocol to a master unit over TCP. Devices are stored under 1-based keys such as ServerName_1,
 * with NumberOfServers as the count. onCreate loads five parallel in-memory lists from those keys,
 * and every add, rename or delete updates the lists and the keys together, so list index i matches
 * key suffix i+1. Adding goes through chained dialogs that pick a protocol and a numeric address,
 * then create 8 or 16 channel entries. The save button starts a worker thread that authenticates,
 * sends one packet per device and reports progress as toasts through messageHandler.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import com.welmeza.wifiworks_en.android.util.LocaleHelper;

/**
 * The activity is its own listener for the add and save buttons and for clicks and long presses on
 * the device list, so onClick dispatches on the view id.
 */
public class CentralUniSetting extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * names, ips, ports, types and protocols are parallel lists: entry i describes the device
	 * stored under key suffix i+1, so all five must grow and shrink together at the same index.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayAdapter<String> listAdapter;
	ListView deviceListView;
	EditText renameEditText, addNameEditText;
	/**
	 * Set in onItemLongClick and read later by the rename and delete callbacks, which run after
	 * that method has already returned.
	 */
	static int selectedPosition;
    private ImageButton addButton = null;
	/**
	 * renameView and addView are each inflated once and reused by every rename or add dialog.
	 */
	View renameView = null;
	TextView maxAmountText = null;
	Button saveButton = null;
	View addView = null;
	/**
	 * serverCount mirrors NumberOfServers and the list sizes. selectedProtocol holds the row index
	 * picked in the protocol list, so its values line up with protocolNames.
	 */
	int serverCount, selectedProtocol = 254;		//no protocol
	ArrayList<String> ips = new ArrayList<String>();
	ArrayList<Integer> ports = new ArrayList<Integer>();
	ArrayList<String> types = new ArrayList<String>();
	ArrayList<Integer> protocols = new ArrayList<Integer>();	//protocols reference to DeviceProtocolArray
	/**
	 * Filled in onCreate. A stored protocol value is used as an index into this array when a
	 * transfer is reported.
	 */
	String[] protocolNames;

    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Reapplies the locale helper to the application context after each configuration change,
		// such as a rotation.
		LocaleHelper.apply(getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.centraluni_setting);
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    // Each dialog button removes these views from their parent after use, because a view that
	    // still has a parent cannot be set into the next dialog.
	    renameView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
	    addView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);

	    //Load settings
		SharedPreferences settings;
		settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		
		//Get serial device count
		serverCount = settings.getInt("NumberOfServers", 0);
		//get serial device entries
		names = new ArrayList<String>();
		// Keys are 1-based, so device i is read into list slot i-1. Missing keys fall back to
		// defaults instead of failing; for example, a missing port reads as 0xFE.
		for(int i = 1; i <= serverCount; i++) 
		{
			names.add(settings.getString("ServerName_"+i, getResources().getString(R.string.SerialDeviceDefaultName)));
			ips.add(settings.getString("ServerIP_"+i, "000"));
			ports.add(settings.getInt("ServerPort_"+i, 0xFE));
			types.add(settings.getString("ServerType_"+i, "Unknown"));
			protocols.add(settings.getInt("ServerProtocol_"+i, 0));
		}
		// The adapter is backed by the names list itself, so later changes to names appear once
		// notifyDataSetChanged is called.
		listAdapter = new ArrayAdapter<String>(this, R.layout.my_list_view, names);
		
		deviceListView = (ListView)findViewById(R.id.SerialDeviceNameListView);
		deviceListView.setAdapter(listAdapter);
		deviceListView.setOnItemClickListener(this);
		deviceListView.setOnItemLongClickListener(this);
		
		//add new serial device button
		addButton = (ImageButton)findViewById(R.id.AddNewSerialDevice);
		addButton.setOnClickListener(this);
		
		//show maximum amount of serial devices
		maxAmountText = (TextView)findViewById(R.id.MaxAmount);
		// Shows the stored MaxCameraNumber value as plain text.
		maxAmountText.setText(String.valueOf(settings.getInt("MaxCameraNumber", 0)));
		
		//save settings to Master button
		saveButton = (Button)findViewById(R.id.SaveToMaster);
		saveButton.setOnClickListener(this);
		
		// Here the locale is applied to the activity only when ShowLandscape is false.
		// Configuration changes reapply it to the application context.
		if(!settings.getBoolean("ShowLandscape", false))
			LocaleHelper.apply(this);
		
		//Get all the names of the protocols
		protocolNames = getResources().getStringArray(R.array.DeviceProtocolArray);
	}

	@Override
	public void onBackPressed()
	{
		//Back to "MainScreen"
		startActivity(new Intent(this, MainScreen.class));
		// Starts MainScreen explicitly and then finishes, so this screen does not stay on the back
		// stack.
		finish();
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.AddNewSerialDevice:
			
			// The first dialog chooses between adding by address and adding one blank device. The
			// address path then asks for a protocol and then for the address, and only the last
			// dialog's save button writes anything.
			new AlertDialog.Builder(new ContextThemeWrapper(CentralUniSetting.this, R.style.Theme_AppCompat_Dialog))
			.setMessage(getResources().getString(R.string.WayToAdd))
		    .setCancelable(false)
		    .setIcon(R.drawable.appicon)
		    .setTitle(R.string.AddDevice)
		    .setPositiveButton(R.string.AddByIP,
		    		new DialogInterface.OnClickListener()
		    		{   
		            	public void onClick(DialogInterface dialog, int id) 
            	    	{
						new AlertDialog.Builder(new ContextThemeWrapper(CentralUniSetting.this, R.style.Theme_AppCompat_Dialog))
						    .setCancelable(false)
						    .setIcon(R.drawable.appicon)
						    .setTitle(R.string.ChooseDeviceProtocol)
						    .setSingleChoiceItems(protocolNames, -1, new DialogInterface.OnClickListener()
						    {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// which is the zero-based row in protocolNames. It is read
									// only when the address dialog is saved.
									selectedProtocol = which;
								}})
						    .setPositiveButton(R.string.check,
						    		new DialogInterface.OnClickListener()
						    		{   
						            	public void onClick(DialogInterface dialog, int id) 
					                {				            		
				            	        // Clears the shared add view so that a previously typed
				            	        // address does not reappear.
				            	        addNameEditText = (EditText)addView.findViewById(R.id.NameEditText);
				            	        addNameEditText.setText("");
										new AlertDialog.Builder(new ContextThemeWrapper(CentralUniSetting.this, R.style.Theme_AppCompat_Dialog))
									    .setCancelable(false)
									    .setIcon(R.drawable.appicon)
									    .setTitle(R.string.Address)
									    .setView(addView)
									    .setPositiveButton(R.string.SaveFieldNameCheck, 
									    		new DialogInterface.OnClickListener() 
				                	    		{					
									            	public void onClick(DialogInterface dialog, int id) 				
									            	{
														SharedPreferences settings;
														SharedPreferences.Editor editor;
														Toast toast;
														boolean invalidAddress = false, added = false;
														try
														{
														// The address must be a number before any channel
														// is added: non-numeric text throws
														// NumberFormatException, which the catch below turns
														// into the invalid address toast.
														Integer.parseInt(addNameEditText.getText().toString());
														// selectedProtocol is the index picked in the
														// protocol list. It is still 254 if nothing was
														// picked, which matches no case, so nothing is added.
														switch (selectedProtocol)
														{
														// New entries are appended after the current last
														// key. With serverCount 4 and address 7, this writes
														// keys 5 to 20, named 7/0 to 7/15, with ports 0 to
														// 15. The first eight are typed SensorUni and the
														// rest PowerUni, all with protocol 2.
														case 2:	//8 sensor channels and 8 power channels
															settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
															editor = settings.edit();
															for(int i = 1; i <= 16; i++)
															{
																editor.putString("ServerName_"+(serverCount+i), addNameEditText.getText().toString()+"/"+(i-1));
																names.add(addNameEditText.getText().toString()+"/"+(i-1));
																editor.putString("ServerIP_"+(serverCount+i), addNameEditText.getText().toString());
																ips.add(addNameEditText.getText().toString());
																editor.putInt("ServerPort_"+(serverCount+i), (i-1));
																ports.add(i-1);
																if(i-1 < 8)
																{
																	editor.putString("ServerType_"+(serverCount+i), "SensorUni");
																	types.add("SensorUni");
																}
																else
																{
																	editor.putString("ServerType_"+(serverCount+i), "PowerUni");
																	types.add("PowerUni");
																}
																editor.putInt("ServerProtocol_"+(serverCount+i), 0x02);
																protocols.add(0x02);
															}
															serverCount += 16;	//add 16 serial devices
															// NumberOfServers is taken from names.size(), which
															// equals serverCount as long as the parallel lists
															// stay in step.
															editor.putInt("NumberOfServers", names.size());
															// apply() writes the batch asynchronously. The
															// in-memory lists are already updated, so the list
															// view can be refreshed right away.
															editor.apply();
															listAdapter.notifyDataSetChanged();
															added = true;
															break;
														// Same pattern as case 2, but only eight SensorUni
														// channels on ports 0 to 7, each stored with
														// protocol 3.
														case 3:	//8 sensor channels
															settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
															editor = settings.edit();
															for(int i = 1; i <= 8; i++)
															{
																editor.putString("ServerName_"+(serverCount+i), addNameEditText.getText().toString()+"/"+(i-1));
																names.add(addNameEditText.getText().toString()+"/"+(i-1));
																editor.putString("ServerIP_"+(serverCount+i), addNameEditText.getText().toString());
																ips.add(addNameEditText.getText().toString());
																editor.putInt("ServerPort_"+(serverCount+i), (i-1));
																ports.add(i-1);
																editor.putString("ServerType_"+(serverCount+i), "SensorUni");
																types.add("SensorUni");
																editor.putInt("ServerProtocol_"+(serverCount+i), 0x03);
																protocols.add(0x03);
															}
															serverCount += 8;	//add 8 serial device
															editor.putInt("NumberOfServers", names.size());
															editor.apply();
															listAdapter.notifyDataSetChanged();
															added = true;
															break;
														// Eight PowerUni channels on ports 0 to 7, each
														// stored with protocol 4 and the typed address.
														case 4:	//8 power channels
															settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
															editor = settings.edit();
															for(int i = 1; i <= 8; i++)
															{
																editor.putString("ServerName_"+(serverCount+i), addNameEditText.getText().toString()+"/"+(i-1));
																names.add(addNameEditText.getText().toString()+"/"+(i-1));
																editor.putString("ServerIP_"+(serverCount+i), addNameEditText.getText().toString());
																ips.add(addNameEditText.getText().toString());
																editor.putInt("ServerPort_"+(serverCount+i), (i-1));
																ports.add(i-1);
																editor.putString("ServerType_"+(serverCount+i), "PowerUni");
																types.add("PowerUni");
																editor.putInt("ServerProtocol_"+(serverCount+i), 0x04);
																protocols.add(0x04);
															}
															serverCount += 8;	//add 8 serial device
															editor.putInt("NumberOfServers", names.size());
															editor.apply();
															listAdapter.notifyDataSetChanged();
															added = true;
															break;
														// Ports still run from 0 to 15 across both halves,
														// and every entry gets protocol 5. Only the stored
														// IP and type depend on the half.
														case 5:	//8 sensor channels, 8 power channels at address+100
															settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
															editor = settings.edit();
															for(int i = 1; i <= 16; i++)
															{
																editor.putString("ServerName_"+(serverCount+i), addNameEditText.getText().toString()+"/"+(i-1));
																names.add(addNameEditText.getText().toString()+"/"+(i-1));
																editor.putInt("ServerPort_"+(serverCount+i), (i-1));
																ports.add(i-1);
																if(i-1 < 8)
																{	
																	editor.putString("ServerIP_"+(serverCount+i), addNameEditText.getText().toString());
																	ips.add(addNameEditText.getText().toString());
																	editor.putString("ServerType_"+(serverCount+i), "SensorUni");
																	types.add("SensorUni");
																}
																else
																{
																	// Power channels use the typed address plus 100, so
																	// "5" stores "105".
																	editor.putString("ServerIP_"+(serverCount+i), (Integer.parseInt(addNameEditText.getText().toString())+100)+"");
																	ips.add((Integer.parseInt(addNameEditText.getText().toString())+100)+"");
																	editor.putString("ServerType_"+(serverCount+i), "PowerUni");
																	types.add("PowerUni");
																}
																editor.putInt("ServerProtocol_"+(serverCount+i), 0x05);
																protocols.add(0x05);
															}
															serverCount += 16;	//add 16 serial device
															editor.putInt("NumberOfServers", names.size());
															editor.apply();
															listAdapter.notifyDataSetChanged();
															added = true;
															break;
														}
														}
														catch(Exception e)
														{
															//address is not a valid number
															invalidAddress = true;
														}
														
														// An invalid address leaves the lists and
														// preferences untouched, because the parse throws
														// before the switch runs.
														if(invalidAddress)
														{
															toast = Toast.makeText(CentralUniSetting.this, getResources().getString(R.string.InvalidDeviceAddress), Toast.LENGTH_SHORT);
											            	toast.show();
														}
														else if(added)
														{
															try {
															    Thread.sleep(500);
															} catch(Exception e) { }
														}
														//clear all the past childs
														((ViewGroup)addView.getParent()).removeView(addView);
									            	}})
									            .setNegativeButton(R.string.Cancel, 
									            		new DialogInterface.OnClickListener() 
									            {
									            	public void onClick(DialogInterface dialog, int id) 
									            	{
									            		//clear all the past childs
														((ViewGroup)addView.getParent()).removeView(addView);
									            	}
									            })
									           .show();
					                			}})
						                .setNegativeButton(R.string.Cancel, 
						                		new DialogInterface.OnClickListener() 
							            {
							            	public void onClick(DialogInterface dialog, int id) 
							            	{
							            	}
							            })
							           .show();								
            	    	}})
		    .setNeutralButton(R.string.AddByDevice, 
		    		new DialogInterface.OnClickListener() 
            {
            	// Appends one placeholder entry with the default name, address 0, port 0, type
            	// Unknown and protocol 0.
            	public void onClick(DialogInterface dialog, int id) 
            	{
					SharedPreferences settings;
					SharedPreferences.Editor editor;
					
					settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
					editor = settings.edit();

					// serverCount is incremented first because keys are 1-based: with three
					// devices stored, the new one is written under suffix 4.
					serverCount++;	//add 1 serial device
					editor.putString("ServerName_"+serverCount, getResources().getString(R.string.SerialDeviceDefaultName));
					names.add(getResources().getString(R.string.SerialDeviceDefaultName));
					editor.putString("ServerIP_"+serverCount, "0");
					ips.add("0");
					editor.putInt("ServerPort_"+serverCount, 0);
					ports.add(0);
					editor.putString("ServerType_"+serverCount, "Unknown");
					types.add("Unknown");
					editor.putInt("ServerProtocol_"+serverCount, 0);
					protocols.add(0);

					editor.putInt("NumberOfServers", names.size());
					editor.apply();
					listAdapter.notifyDataSetChanged();
					try {
					    Thread.sleep(500);
					} catch(Exception e) { }
													
            	}})
                .setNegativeButton(R.string.Cancel, 
                		new DialogInterface.OnClickListener() 
	            {
	            	public void onClick(DialogInterface dialog, int id) 
	            	{
	            	}
	            })
	           .show();
			
			break;
			
		case R.id.SaveToMaster:
            sendSettingsToMaster();
			break;
		}
	}	

	/**
	 * The whole exchange runs on a new thread because socket connects and reads block. It reports
	 * back only through messageHandler, so no views are touched from the worker.
	 */
	private void sendSettingsToMaster()
	{
		new Thread(new Runnable()
		{					
			@Override
			public void run()
			{ 
				int tries = 0;
				boolean connected = false;
				Socket socket = null;
				// Every request and reply has a fixed 8-byte layout: two letters, a data byte,
				// four key bytes and a trailing byte.
				byte[] sendPack = new byte[8], recvPack = new byte[8];		//maximum size of packet is 8 byte
            	
				//Load settings
				SharedPreferences settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
				
				// AuthorityKey is split into four 3-digit groups. A value shorter than twelve
				// characters, or one with non-digits, throws here outside any try block.
				String akey = settings.getString("AuthorityKey", "000000000000");
				int akey1 = Integer.parseInt(akey.substring(0, 3));		//first 3 digit of password
				int akey2 = Integer.parseInt(akey.substring(3, 6));		//second 3 digit of password
				int akey3 = Integer.parseInt(akey.substring(6, 9));		//third 3 digit of password
				int akey4 = Integer.parseInt(akey.substring(9));		//last 3 digit of password
				int[] masterIP = {settings.getInt("MasterIP_0", 0), settings.getInt("MasterIP_1", 0), 
						  			settings.getInt("MasterIP_2", 0), settings.getInt("MasterIP_3", 0)};
				// NetSSID names the master's own network. When the phone is on that network, the
				// master is reached at the MasterIP_0 to MasterIP_3 octets on port 51001;
				// otherwise RemoteIP and RemotePort are used.
				String mdnsName = settings.getString("NetSSID", "NONE");
				String rip = settings.getString("RemoteIP", "000.000.000.000");
				String rDEF = settings.getString("RemotePort", "51001");    //remote port
                
				WifiManager wifiManager = (WifiManager)CentralUniSetting.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            // getSSID returns the name in double quotes when it decodes as UTF-8, which is why
	            // the comparison below accepts both the quoted and the bare form.
	            String networkSSID = wifiInfo.getSSID();
	            if(networkSSID == null)			//avoid null pointer exception
	            	networkSSID = "0x";
	            
	            //connect to Master; socket connect cannot run in the main thread
	            while(!connected)
	            {
		            //check if connected to the Master's own network
					if(networkSSID.equals("\""+mdnsName+"\"") || networkSSID.equals(mdnsName))
					{
					    try
					    {
					        socket = new Socket();
					        // Joins the four stored octets into dotted form; for example, 192,
					        // 168, 1 and 10 become 192.168.1.10.
					        String maskip = Integer.toString(masterIP[0])+"."+Integer.toString(masterIP[1])+"."+
					        					Integer.toString(masterIP[2])+"."+Integer.toString(masterIP[3]);
					        socket.connect(new InetSocketAddress(maskip, 51001), 3000);	//try for 3s
					    }
					    catch(Exception e)
					    {
			                // Each failed attempt, which waits up to 3 seconds, counts toward a
			                // limit of five. After the fifth failure the loop exits with connected
			                // false and tries equal to 5.
			                tries++;
					        if(tries < 5)
			                    continue;
			                else
			                	break;
					    }
					}
					else
					{
					    try
					    {
					        socket = new Socket();
					        socket.connect(new InetSocketAddress(rip, Integer.parseInt(rDEF)), 3000);	//try for 3s
					    }
					    catch(Exception e)
					    {
			                tries++;
					        if(tries < 5)
			                    continue;
			                else
			                	break;
					    }
					}
					// Reached only after connect succeeds, which ends the loop with tries still
					// below 5.
					connected = true;
	            }
				
				//connected within 5 tries
				if(tries < 5)
				{
					OutputStream os1 = null;
					InputStream is1 = null;
					
					if(connected)
					{
            			try
            			{
            				os1 = socket.getOutputStream();
            				is1 = socket.getInputStream();
                		}
            			catch (Exception e)
            			{
                			//show "fail to connect"
                    		messageHandler.sendMessage(messageHandler.obtainMessage(1));
            				return;
            			}
                		try
            			{
                             // Reads then block for at most 3 seconds before throwing, and each
                             // read's catch turns that into message 2.
                             socket.setSoTimeout(3000);
                		}
            			catch(Exception e)
            			{
            				//show "fail to connect"
            				messageHandler.sendMessage(messageHandler.obtainMessage(1));
            				return;
            			}
                        
	                    ////////////////authentication///////////////////
                        //confirm to Master, send: ""SC", 0xFE, UserID1, UserID2, UserID3, UserID4, 0xFE"
                        sendPack[0] = (byte)'S';
                        sendPack[1] = (byte)'C';
                        // Masking with 0xFF and casting keeps only the low eight bits of each
                        // value; for example, a key group of 300 is sent as 44.
                        sendPack[2] = (byte)(0xFE & 0xFF);
                        sendPack[3] = (byte)(akey1 & 0xFF);
                        sendPack[4] = (byte)(akey2 & 0xFF);
                        sendPack[5] = (byte)(akey3 & 0xFF);
                        sendPack[6] = (byte)(akey4 & 0xFF);
                        sendPack[7] = (byte)(0xFE & 0xFF);
    	            	try
    	            	{
    	            		// A failed write posts message 2 but does not stop the thread. The
    	            		// read that follows decides whether to return.
    	            		os1.write(sendPack);
    	                }
    	            	catch(Exception e)
    	            	{
    	            		//show "connection error"
    	        			messageHandler.sendMessage(messageHandler.obtainMessage(2));
    	            	}
                        //Wait master return data, detect if has any data
                        recvPack[0] = 0;
                        // recvPack[0] is zeroed first so that a read which stores nothing, such as
                        // one at end of stream, is caught by the zero check.
                        try
                        {
                        	is1.read(recvPack);
                        	if(recvPack[0] == 0)
                    	    {
                    			//show "connection error"
                        		messageHandler.sendMessage(messageHandler.obtainMessage(2));
                    	    	return;
                    	    }
                        }
                        catch(Exception e)
                        {
                    		//show "connection error"
                    		messageHandler.sendMessage(messageHandler.obtainMessage(2));
                        	return;
                        }
                        
                        // The master accepts with a reply of C, M, a zero status byte and 0xFE as
                        // its last byte. Any other reply returns without sending the disconnect
                        // packet or closing the socket.
                        if(recvPack[0] == (byte)'C' && recvPack[1] == (byte)'M' && recvPack[2] == 0 && recvPack[7] == (byte)(0xFE & 0xFF))
                        {
                        	// obtainMessage(3, text) carries the string in msg.obj, which case 3
                        	// of the handler shows.
                        	messageHandler.sendMessage(messageHandler.obtainMessage(3, getResources().getString(R.string.SuccessToResetProtocol)));
							try {
	                    	    Thread.sleep(500);
	                    	} catch(Exception e) { }
							String[] protocolNames = getResources().getStringArray(R.array.DeviceProtocolArray);
							
                        	//For every server, send its protocol to the Master
                            for(int j = 0; j < serverCount; j++)
                            {
                            	sendPack[0] = (byte)'S';
	                            sendPack[1] = (byte)'C';
	                            // Per device, byte 2 holds the device address and byte 7 its
	                            // protocol. For example, address 105 with protocol 5 sends S, C,
	                            // 105, the four key bytes, then 5. The address must parse as an
	                            // integer, since this call sits outside any try.
	                            sendPack[2] = (byte)Integer.parseInt(ips.get(j));
	                            sendPack[3] = (byte)(akey1 & 0xFF);
	                            sendPack[4] = (byte)(akey2 & 0xFF);
	                            sendPack[5] = (byte)(akey3 & 0xFF);
	                            sendPack[6] = (byte)(akey4 & 0xFF);
	                            sendPack[7] = (byte)(protocols.get(j) & 0xFF);
	            
	        	            	try
	        	            	{
	        	            		os1.write(sendPack);
	        	                }
	        	            	catch(Exception e)
	        	            	{
	        	            		//show "connection error"
	        	        			messageHandler.sendMessage(messageHandler.obtainMessage(2));
	        	            	}
	                            //Wait master return data, detect if has any data
	                            recvPack = new byte[8];
	                            // Each round uses a fresh zero-filled array, so the same zero
	                            // check applies to every reply.
	                            try
	                            {
	                            	is1.read(recvPack);
	                            	if(recvPack[0] == 0)
	                        	    {
	                        			//show "connection error"
	                            		messageHandler.sendMessage(messageHandler.obtainMessage(2));
	                        	    	break;
	                        	    }
	                            }
	                            catch(Exception e)
	                            {
	                        		//show "connection error"
	                        		messageHandler.sendMessage(messageHandler.obtainMessage(2));
	                            	break;
	                            }
	                            
	                            // Success requires the reply's last byte to echo the address byte
	                            // that was sent. A mismatch or read failure stops the loop, but
	                            // the disconnect packet below is still sent.
	                            if(recvPack[0] == (byte)'C' && recvPack[1] == (byte)'M' && recvPack[2] == 0 && recvPack[7] == (byte)Integer.parseInt(ips.get(j)))
	    	            		{
		                        	// The toast text joins the device name, its address and its
		                        	// protocol name, which is looked up by using the stored
		                        	// protocol as an index into protocolNames.
		                        	messageHandler.sendMessage(messageHandler.obtainMessage(3, 
		                        			names.get(j)+" "+getResources().getString(R.string.Address)+ips.get(j)+" "+
		    								getResources().getString(R.string.Protocol)+protocolNames[protocols.get(j)]+" "+
		                        			getResources().getString(R.string.SuccessToTransfer)));
									try {
			                    	    Thread.sleep(500);
			                    	} catch(Exception e) { }
	    	            		}
	    	            		else
	    	            		{
			            			//show "Error command"
	    	                		messageHandler.sendMessage(messageHandler.obtainMessage(2));
	    	            			break;
			            		}
                            }
                        }
                        else
                		{
                			//show "SC Error command"
                    		messageHandler.sendMessage(messageHandler.obtainMessage(2));
                			return;
                		}
                        
                		////////////////disconnect///////////////////
    	            	//send disconnect message
    	            	sendPack[0] = (byte)'O';
    	            	sendPack[1] = (byte)'C';
    	            	sendPack[2] = 0;
    	            	sendPack[3] = (byte)(akey1 & 0xFF);
    	            	sendPack[4] = (byte)(akey2 & 0xFF);
    	            	sendPack[5] = (byte)(akey3 & 0xFF);
    	            	sendPack[6] = (byte)(akey4 & 0xFF);
    	            	sendPack[7] = (byte)(0xFF & 0xFF);
    	            	try
    	            	{
    	            		os1.write(sendPack);
    	                }
    	            	catch(Exception e){}

                        try
                        {
                            // Close failures are ignored because the exchange has already
                            // finished.
                            socket.close();
                            is1.close();
                            os1.flush();
                            os1.close();
                        }
                        catch(Exception e){}
					}
				}
				else
				{
        			//show "fail to connect"
            		messageHandler.sendMessage(messageHandler.obtainMessage(1));
            		return;
				}
	    	}
	    }).start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> listView, View v, 
			int position, long id) 
	{
		String str = names.get(position);
		//Into "SerialDeviceSetting"
		Intent intent = new Intent(CentralUniSetting.this, SerialDeviceSetting.class);
		// Passes the 1-based device number, which matches the key suffix, and finishes this
		// screen. onCreate reloads the lists from preferences when the screen is started again.
		intent.putExtra("SerialDevice NO.", position+1);
		startActivity(intent);
        finish();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View v, 
			int position, long id) 
	{
				selectedPosition = position;	//for later using
			
				new AlertDialog.Builder(new ContextThemeWrapper(CentralUniSetting.this, R.style.Theme_AppCompat_Dialog))
				.setMessage(getResources().getString(R.string.To)+names.get(position)+
										getResources().getString(R.string.Do))
		    	.setCancelable(false)
		        .setIcon(R.drawable.appicon)
		        .setTitle(R.string.EditSerialDevice)//menu
		        .setPositiveButton(R.string.ChangeSerialDeviceName, 
		            new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int id) 
		            {
						// The shared rename view is prefilled with the current name of the
						// long-pressed device.
						renameEditText = (EditText)renameView.findViewById(R.id.NameEditText);
						renameEditText.setText(names.get(selectedPosition));
						
						new AlertDialog.Builder(new ContextThemeWrapper(CentralUniSetting.this, R.style.Theme_AppCompat_Dialog))
						.setCancelable(false)
						.setIcon(R.drawable.appicon)
						.setTitle(R.string.ChangeSerialDeviceName)
						.setView(renameView)
						.setPositiveButton(R.string.SaveFieldNameCheck, 
								new DialogInterface.OnClickListener() 
						{					
					    	public void onClick(DialogInterface dialog, int id) 
					    	{	
								SharedPreferences settings;
								SharedPreferences.Editor editor;
								
								settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
								editor = settings.edit();
								
								// Only the name changes, so only the ServerName_ key for that
								// position is rewritten; position 0 maps to key suffix 1.
								names.set(selectedPosition, renameEditText.getText().toString());
								//save serial device name to preferences
								editor.putString("ServerName_"+(selectedPosition+1), names.get(selectedPosition));
								editor.apply();
	
								listAdapter.notifyDataSetChanged();

								//clear all the past childs
								((ViewGroup)renameView.getParent()).removeView(renameView);
					    	}}) 
					    .setNegativeButton(R.string.Cancel, 
					    		new DialogInterface.OnClickListener() 
					    {
					    	public void onClick(DialogInterface dialog, int id) 
					    	{	
					    		//clear all the past childs
				            	((ViewGroup)renameView.getParent()).removeView(renameView);
					    	}})
					   .show();
		            }})
		        .setNeutralButton(R.string.DeleteDevice, 
		        		new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int id)
		        	{
						SharedPreferences settings;	
						SharedPreferences.Editor editor;
						
						settings = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
						editor = settings.edit();
						
						//delete serial device 
						serverCount--;
						// Removing at the same index from all five lists keeps them aligned. The
						// keys are then rewritten from suffix 1 so no gap remains. For example,
						// with three devices, deleting position 0 rewrites suffixes 1 and 2 from
						// the old devices 2 and 3.
						names.remove(selectedPosition);	
						ips.remove(selectedPosition);	
						ports.remove(selectedPosition);	
						types.remove(selectedPosition);	
						protocols.remove(selectedPosition);
						editor.putInt("NumberOfServers", serverCount);
						for(int i = 1; i <= serverCount; i++)
						{
							editor.putString("ServerName_"+i, names.get(i-1));
							editor.putString("ServerIP_"+i, ips.get(i-1));
							editor.putInt("ServerPort_"+i, ports.get(i-1));
							editor.putString("ServerType_"+i, types.get(i-1));
							editor.putInt("ServerProtocol_"+i, protocols.get(i-1));
						}
						// After the shift, the old last device's keys sit at suffix serverCount+1,
						// duplicating data already moved down, so they are removed.
						editor.remove("ServerName_"+(serverCount+1));
						editor.remove("ServerIP_"+(serverCount+1));
						editor.remove("ServerPort_"+(serverCount+1));
						editor.remove("ServerType_"+(serverCount+1));
						editor.remove("ServerProtocol_"+(serverCount+1));
						editor.apply();
						
						listAdapter.notifyDataSetChanged();
		        	}})
		        .setNegativeButton(R.string.Cancel, 
		        		new DialogInterface.OnClickListener()
		        {
		        	public void onClick(DialogInterface dialog, int id)
		        	{
		        	}})
		       .show();
			
		// Returning true marks the long press as handled, so onItemClick is not also called for
		// it.
		return true;
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and can
	 * show toasts for the worker thread. Case 3 shows the string carried in obj, while cases 1 and
	 * 2 show fixed strings.
	 */
	Handler messageHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
    		String message = (String)msg.obj;   

    		switch(msg.what) 
    		{
    		case 1:		//can't connect to server
    			message = getResources().getString(R.string.FailToLoginMaster);
    			Toast.makeText(CentralUniSetting.this, message, Toast.LENGTH_SHORT).show();
    			break;
    		case 2:		//connection error
    			message = getResources().getString(R.string.MasterConnectionError);
    			Toast.makeText(CentralUniSetting.this, message, Toast.LENGTH_SHORT).show();
    			break;
    		case 3:		//success to update serial device
        		Toast.makeText(CentralUniSetting.this, message, Toast.LENGTH_SHORT).show();
    			break;
    		}
        }
	};		
	
	/**
	 * This and the following lifecycle overrides only call the superclass and keep no state of
	 * their own.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
}
