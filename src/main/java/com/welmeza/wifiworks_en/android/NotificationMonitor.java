package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@SuppressLint("NewApi")
public class NotificationMonitor extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String posttext="";
        // load the shared settings from the main app's package
        try {
            DEFihomeService.appContext=createPackageContext("com.welmeza.wifiworks.android",Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            Log.e("TAG","find package error!");
            DEFihomeService.appContext=getApplicationContext();
        }
        DEFihomeService.prefsName=DEFihomeService.appContext.getSharedPreferences("PHE_Config",Context.MODE_PRIVATE).getString("PHE","NoDefaultField");

        try {
                posttext=posttext+sbn.getNotification().extras.get("android.text");
                if (sbn.getNotification().tickerText!=null)
                    posttext=posttext+" "+sbn.getNotification().tickerText.toString();
                if (sbn.getNotification().extras.get("android.bigText")!=null)
                    posttext=posttext+" "+sbn.getNotification().extras.get("android.bigText");
                Log.d("N",posttext);
        } catch (Exception e) {
            Log.e("NLS","Notification posted error");
        }


        final SharedPreferences pref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,Context.MODE_PRIVATE);

        if(pref.getBoolean("ControlByMessageActivated" ,false) && !posttext.equals("")) {
            handleNotificationText(posttext);
        }

            if(!isServiceRunning(Superviser.class)) {
                Intent serviceIntent = new Intent(this, Superviser.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    this.startForegroundService(serviceIntent);
                else
                    this.startService(serviceIntent);
            }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("SevenNLS", "Notification removed");
    }

    private void handleNotificationText(String notificationText) {
        // match the notification text against the control-by-message rules
        new Thread(new Runnable(){
            public void run() {
                final SharedPreferences pref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,Context.MODE_PRIVATE);
                try{
                    String[] messWithComm = pref.getString("ControlByMessage", "").split("\\r?\\n");
                    boolean shouldquit=false;

                    for (int i = 0; i < messWithComm.length; i++)
                    {
                        // if control by message string match
                        if (notificationText.contains(messWithComm[i].split(":")[0])) {

                            //if the rule targets the current profile
                            if(messWithComm[i].split(":")[1].equals(DEFihomeService.prefsName)) {
                                //if the action is turn on
                                if (messWithComm[i].split(":")[2].equals(getResources().getString(R.string.TurnOn)) || messWithComm[i].split(":")[2].equals(getResources().getString(R.string.trig)) ||
                                        messWithComm[i].split(":")[2].equals(getResources().getString(R.string.execute))) {

                                    //start the service if it is not running
                                    if (!isServiceRunning(DEFihomeService.class)) {
                                        Intent i0 = new Intent(NotificationMonitor.this, DEFihomeService.class);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                            startForegroundService(i0);
                                        else
                                            startService(i0);
                                        Intent i1 = new Intent(NotificationMonitor.this, MainScreen.class);
                                        i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i1);
                                    }

                                    SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences("PHE_Config",Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("HaveManualStarted_PHE", true);
                                    editor.apply();
                                }


                                //activate if the action is quit
                                if (messWithComm[i].split(":")[2].equals(getResources().getString(R.string.TurnOff))) {

                                    DEFihomeService.connectionEnabled = false;
                                    DEFihomeService.stopRequested = true;

                                    //quit the actitivy
                                    MainScreen.appFinished = true;
                                    FirstScreen.stopRequested = true;
                                    try {
                                        if (!MainScreen.mainActivity.isFinishing()) {
                                            MainScreen.mainActivity.finish();
                                        }
                                    }catch (Exception e){}

                                    try {
                                        if (!FirstScreen.activity.isFinishing()) {
                                            FirstScreen.activity.finish();
                                        }
                                    }catch (Exception e){}

                                    SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences("PHE_Config",Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("HaveManualStarted_PHE", false);
                                    editor.apply();

                                    int i2=0;
                                    while (DEFihomeService.sendBusy||DEFihomeService.receiveBusy) {
                                        DEFihomeService.connectionEnabled = false;
                                        DEFihomeService.stopRequested = true;
                                        DEFihomeService.connectionEnabled=false;
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception ex) {
                                        }

                                        i2++;
                                        if(i2>5) break;
                                    }

                                    //stop service
                                    Intent i3 = new Intent(NotificationMonitor.this, DEFihomeService.class);
                                    stopService(i3);

                                    shouldquit=true;
                                }
                            }

                                if (!shouldquit) {

                                    if (!isServiceRunning(DEFihomeService.class)) {
                                        Intent i0 = new Intent(NotificationMonitor.this, DEFihomeService.class);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                            startForegroundService(i0);
                                        else
                                            startService(i0);

                                        Intent i1 = new Intent(NotificationMonitor.this, MainScreen.class);
                                        i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i1);

                                        // wait until the service has loaded its devices
                                        Thread.sleep(1500);
                                        while(DEFihomeService.deviceNames.size()==0)
                                        {
                                            Thread.sleep(1500);
                                        }
                                    }

                                    SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences("PHE_Config",Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("HaveManualStarted_PHE", true);
                                    editor.apply();
                                }

                                //device name
                                if (DEFihomeService.deviceNames.contains(messWithComm[i].split(":")[1])) {

                                    Intent intent = new Intent("ControlByMessageTrigger");
                                    intent.setPackage(getPackageName());
                                    intent.putExtra("ControlByMessage", messWithComm[i].split(":")[0] + "##" + DEFihomeService.prefsName+":"+messWithComm[i].split(":")[1] + ":" + messWithComm[i].split(":")[2]);
                                    sendBroadcast(intent);
                                }

                            //camera name
                            for (int j = 0; j < pref.getInt("NumberOfCameras", 0); j++) {

                                if (messWithComm[i].split(":")[1].equals(pref.getString("CameraName_" + j, ""))) {

                                    Intent intent = new Intent("ControlByMessageTrigger");
                                    intent.setPackage(getPackageName());
                                    intent.putExtra("ControlByMessage", messWithComm[i].split(":")[0] + "##" + DEFihomeService.prefsName+":" +messWithComm[i].split(":")[1] + ":" + messWithComm[i].split(":")[2]);
                                    sendBroadcast(intent);
                                }
                            }

                            //scene name
                            for (int j = 0; j < pref.getInt("NumberOfScenes", 0); j++) {

                                if (messWithComm[i].split(":")[1].equals(pref.getString("SceneName_" + j, ""))) {

                                    Intent intent = new Intent("ControlByMessageTrigger");
                                    intent.setPackage(getPackageName());
                                    intent.putExtra("ControlByMessage", messWithComm[i].split(":")[0] + "##" + DEFihomeService.prefsName+":" +messWithComm[i].split(":")[1] + ":" + messWithComm[i].split(":")[2]);
                                    sendBroadcast(intent);
                                }
                            }


                            //open another app while action is APP
                            if (messWithComm[i].split(":")[2].equals(getResources().getString(R.string.APP))) {

                                try {
                                    PackageManager manager = getPackageManager();
                                    if (isAppCode(messWithComm[i].split(":")[1])) {
                                        launchAppByCode(messWithComm[i].split(":")[1], manager);
                                    } else {
                                        Intent intent = manager.getLaunchIntentForPackage(messWithComm[i].split(":")[1]);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                }
                            }

                            //AutoResponse
                            if (messWithComm[i].split(":")[1].equals(getResources().getString(R.string.AutoResponse))) {
                                Intent i2 = new Intent("ControlByMessageTrigger");
                                i2.setPackage(getPackageName());
                                i2.putExtra("ControlByMessage", messWithComm[i].split(":")[0] + "##" +DEFihomeService.prefsName+":" + messWithComm[i].split(":")[1] + ":" + messWithComm[i].split(":")[2]);
                                sendBroadcast(i2);
                            }

                            //Notification
                            if (messWithComm[i].split(":")[1].equals(getResources().getString(R.string.Notification))) {
                                if (messWithComm[i].split(":")[2].equals(getResources().getString(R.string.TTS))) {
                                    Intent i3 = new Intent("ControlByMessageTrigger");
                                    i3.setPackage(getPackageName());
                                    i3.putExtra("ControlByMessage", messWithComm[i].split(":")[0] + "##" + DEFihomeService.prefsName+"#!" + notificationText + "#!" + getResources().getString(R.string.TTS));
                                    sendBroadcast(i3);
                                }
                            }

                            //Call the phone
                            if (messWithComm[i].split(":")[2].equals(getResources().getString(R.string.VoiceCall))) {

                                Intent intent = new Intent("ControlByMessageTrigger");
                                intent.setPackage(getPackageName());
                                intent.putExtra("ControlByMessage", messWithComm[i].split(":")[0] + "##" + DEFihomeService.prefsName+":" +messWithComm[i].split(":")[1] + ":" + messWithComm[i].split(":")[2]);
                                sendBroadcast(intent);
                            }

                        }//match
                    }

                }catch (Exception e){
                    Log.e("NLS","parse notification error");
                }
            }
        }).start();
    }

    private void launchAppByCode(String code, PackageManager manager) {
        String packageName = null;
        String className = null;

        // 根據 App 代碼選擇對應的 packageName 和 className
        if (code.equals("DM")) {
            packageName = "com.welmeza.dm.android";
            className = "com.welmeza.dm.android.MainScreen";
        } else if (code.equals("EM")) {
            packageName = "com.welmeza.dm_emcharge.android";
            className = "com.welmeza.dm_emcharge.android.MainScreen";
        } else if (code.equals("CT")) {
            packageName = "com.welmeza.ct_demo.android";
            className = "com.welmeza.ct_demo.android.MainScreen";
        } else if (code.equals("PH")) {
            packageName = "com.welmeza.wifiworks_PH.android";
            className = "com.welmeza.wifiworks_PH.android.MainScreen";
        } else if (code.equals("PH1")) {
            packageName = "com.welmeza.wifiworks_PH1.android";
            className = "com.welmeza.wifiworks_PH1.android.MainScreen";
        } else if (code.equals("PH2")) {
            packageName = "com.welmeza.wifiworks_PH2.android";
            className = "com.welmeza.wifiworks_PH2.android.MainScreen";
        } else if (code.equals("PH3")) {
            packageName = "com.welmeza.wifiworks_PH3.android";
            className = "com.welmeza.wifiworks_PH3.android.MainScreen";
        } else if (code.equals("en")) {
            packageName = "com.welmeza.wifiworks_en.android";
            className = "com.welmeza.wifiworks_en.android.MainScreen";
        } else if (code.equals("DEFihome")) {
            packageName = "com.welmeza.wifiworks.android";
            className = "com.welmeza.wifiworks.android.MainScreen";
        }

        // 如果沒有找到對應的 App，則直接返回
        if (packageName == null || className == null) {
            return;
        }

        if (isPackageInstalled(packageName)){
            // 啟動目標 App
            Intent intent = new Intent();
            intent.setClassName(packageName, className);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();

        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isAppCode(String str) {
        return str.equals("DM") || str.equals("EM") || str.equals("CT") ||
                str.equals("PH") || str.equals("PH1") || str.equals("PH2") ||
                str.equals("PH3") || str.equals("en") || str.equals("DEFihome");
    }


    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            PackageManager packageManager = getPackageManager();
            packageManager.setComponentEnabledSetting(new ComponentName(this, NotificationMonitor.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(this, NotificationMonitor.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            try {
                requestRebind(new ComponentName(getPackageName(), getClass().getCanonicalName()));
            }catch (Exception e){}
        }
    }
}
