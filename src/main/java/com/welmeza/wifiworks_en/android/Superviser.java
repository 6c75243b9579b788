/*
 * Supervises DEFihomeService and a same-named service in a companion package, and can hold its own
 * cloud message connection instead. onStartCommand starts a worker thread that loads settings from
 * another package's shared preferences. That thread then does one of two things. It can poll every
 * five seconds, restarting DEFihomeService when it is missing or its lastActiveTime is over 45
 * seconds old. Or it can arm a wake-up alarm and leave its loop, after which runMessageClient may
 * read newline-framed lines from a TCP socket and turn them into notifications through
 * messageHandler on the main thread. The static running and lastCheckTime fields, and static
 * fields of DEFihomeService, MainScreen and FirstScreen, are the state shared between these
 * threads and other classes.
 */
package com.welmeza.wifiworks_en.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Binding is not offered, so every interaction arrives as a start request handled by
 * onStartCommand, which may run many times on one instance.
 */
public class Superviser extends Service {
    /**
     * Opens MainScreen; built once in onCreate and attached to the cloud-message and
     * connection-status notifications posted by handler cases 2 and 4.
     */
    PendingIntent mainScreenIntent;
    /**
     * Rebuilt for every voice-call message in handler case 3; with request code 0 and
     * FLAG_UPDATE_CURRENT, the newest InitialAction extra replaces the one held by any earlier
     * pending intent.
     */
    Intent voiceCallActivityIntent;
    PendingIntent voiceCallIntent;
    /**
     * Static so it outlives service instances; onStartCommand sets it true before starting a
     * supervision thread, and both the polling loop and the message client keep going only while
     * it stays true.
     */
    static boolean running = true;
    /**
     * Wall-clock millis of the latest pass of either worker thread; onStartCommand starts a new
     * thread only when this is more than 60 seconds old, and onDestroy zeroes it so the next start
     * always launches one.
     */
    static long lastCheckTime;
    /**
     * Set true just before the supervisor forcibly stops DEFihomeService, both for a stale
     * heartbeat and for the periodic full restart; static so other classes can read it.
     */
    static boolean forceRestart;
    /**
     * Taken from the JustBoot extra of the latest start intent; only when true does the worker
     * thread auto-start DEFihomeService and MainScreen under the BootStart_PHE setting.
     */
    boolean bootStarted = false;
    private PowerManager powerManager = null;
    /**
     * The polling loop's current wake lock; a new one is created each pass and released either at
     * the end of the pass or after the loop exits.
     */
    private PowerManager.WakeLock wakeLock = null;
    private android.app.NotificationManager notificationManager = null;
    /**
     * Notification id for cloud messages. The values 1000, 1001 and 1002 mark the disconnected,
     * preparing and ready notices, so each status replaces its own earlier notice.
     * runMessageClient adds 1 per connection and 5 per plain message, so ordinary messages get ids
     * of their own. Example: starting from 1002, one connection and two plain messages give 1003,
     * 1008 and 1013.
     */
    int connectionState = 0;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the four notification channels before anything can post to them and, on Android O
     * and later, enters the foreground at once, which the platform requires after
     * startForegroundService. Channel 1119 carries the foreground and reminder notices, 1118 cloud
     * messages, 0324 voice-call notices and 0902 connection status.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // The channel must exist before startForeground posts a notification on it, so it is
        // created first in this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_ID = "1119";
            String NOTIFICATION_NAME = "DEFi_superviser";
            NotificationChannel dchannel = new NotificationChannel(NOTIFICATION_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_NONE);//IMPORTANCE_NONE keeps the notification hidden
            dchannel.enableLights(false);
            dchannel.setShowBadge(false);
            dchannel.setDescription("DEFi");
            dchannel.setSound(null, null);
            notificationManager.createNotificationChannel(dchannel);
            Notification new_message = new Notification.Builder(this, NOTIFICATION_ID)
                    .setSmallIcon(R.drawable.service_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
                    .setTicker(getResources().getString(R.string.ServiceRunning))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getResources().getString(R.string.ServiceRunning))
                    .setContentText("Superviser")
                    .setShowWhen(true)
                    .build();
            startForeground(1000, new_message);
        }
        Intent intent1 = new Intent(this, MainScreen.class);
        // With flags 0, any matching PendingIntent that already exists is reused unchanged.
        mainScreenIntent = PendingIntent.getActivity(this, 0, intent1, 0);


        // Kept for the worker threads, which create a fresh partial wake lock for each loop pass
        // or each connection attempt.
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Default importance lets the cloud-message notifications of handler case 2 make sound,
        // with a red light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHAT_CHANNEL_ID = "1118";
            String CHAT_CHANNEL_NAME = "DEFi_Message";
            NotificationChannel mChannel = new NotificationChannel(CHAT_CHANNEL_ID, CHAT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);//IMPORTANCE_DEFAULT plays the notification sound
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setDescription("DEFi");
            notificationManager.createNotificationChannel(mChannel);
        }

        // Carries the voice-call notices of handler case 3, with a blue light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_ID = "0324";
            String NOTIFICATION_NAME = "DEFi_OffLineVoiceCall";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            channel.setDescription("DEFi");
            notificationManager.createNotificationChannel(channel);
        }

        // Low importance makes the connection-status notices of handler case 4 silent on O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_ID = "0902";
            String NOTIFICATION_NAME = "DEFi_OffLineStatus";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setShowBadge(true);
            channel.setDescription("DEFi");
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Zeroing lastCheckTime makes the next onStartCommand pass its 60-second test at once, even if
     * a worker thread from this instance is still running; running is left unchanged.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        lastCheckTime = 0;

    }
    /**
     * Records the boot flag, refreshes the other package's context, and starts a supervision
     * thread only when no worker thread has checked in for 60 seconds. This keeps repeated start
     * requests from piling up threads.
     */
    @Override
    public int onStartCommand(Intent startingIntent, int flags, int startId) {
        try {
            // After a sticky restart the intent is null, and with no extras getExtras() returns
            // null; the exception is swallowed and bootStarted keeps its current value, which is
            // false on a fresh instance.
            bootStarted = startingIntent.getExtras().getBoolean("JustBoot");
        } catch (Exception e){
        }


        try{


            // Opens the other package's context so its SharedPreferences can be read; the static
            // field is shared with DEFihomeService and overwritten on every start.
            DEFihomeService.appContext = this.createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);


        }catch (Exception e){
            Log.e("TAG", "find package error!");


            // Toast.makeText allows the toast message to be temporarily displayed on the screen
            Toast.makeText(this, getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();


        }

        // Example: if a loop stamped lastCheckTime 5 seconds ago, 5000 is not over 60000 and no
        // second thread starts. After onDestroy it is 0, the difference is the whole current time,
        // and a thread starts.
        if (new Date().getTime() - lastCheckTime > 60000){
            running = true;



            startSupervisionThread();

        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent, which the boot-flag read above tolerates.
        return START_STICKY;
    }
    /**
     * The supervision runs on its own thread because it sleeps and polls for long periods. The
     * thread ends after one pass when no account was started by hand, or otherwise when running
     * turns false.
     */
    private void startSupervisionThread(){
        Thread thread = new Thread(new Runnable()
        {
            @Override
            @SuppressLint("NewApi")
            public void run()
            {


                try{


                    // The context is refreshed again here in case onStartCommand's attempt failed.
                    // On failure the thread carries on with any context saved earlier and gives up
                    // only if none exists.
                    DEFihomeService.appContext = createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);


                }catch (Exception e){
                    Log.e("TAG", "find package error!");


                    // Toast.makeText allows the toast message to be temporarily displayed on the screen
                    showConnectionCheckToast();
                    if (DEFihomeService.appContext == null) return;


                }
                // PHE_Config names the active profile under key PHE. That name, or NoDefaultField
                // when absent, is the preferences file holding per-profile settings such as
                // ControlByMessageActivated and KeepClientMessage.
                final SharedPreferences defi_sp = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0);
                DEFihomeService.prefsName = defi_sp.getString("PHE", "NoDefaultField");
                final SharedPreferences myProfile_sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                // Auto-start needs both the stored BootStart_PHE setting and a start intent
                // carrying JustBoot.
                if (defi_sp.getBoolean("BootStart_PHE", false)){
                    if (bootStarted){

                        if (!isServiceRunning(DEFihomeService.class)){ //Don't start child service if it is already running.

                            Intent intent2 = new Intent(Superviser.this, DEFihomeService.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                // On O and later a background start must go through
                                // startForegroundService, which obliges the started service to
                                // call startForeground shortly afterwards.
                                startForegroundService(intent2);

                            }
                            else {


                                startService(intent2);
                            }

                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is launched
                            // from a service, which has no task of its own.
                            Intent intent4 = new Intent(Superviser.this, MainScreen.class);
                            intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent4);


                            // Marking the profile as manually started sends the loop below into
                            // its supervising branch instead of its one-pass branch.
                            SharedPreferences.Editor defi_sp_editor = defi_sp.edit();
                            defi_sp_editor.putBoolean("HaveManualStarted_PHE", true);
                            defi_sp_editor.apply();
                            try {

                                // Gives the start request 1.5 seconds before the loop's first
                                // isServiceRunning check.
                                Thread.sleep(1500);
                            } catch (Exception e) {
                            }
                        }
                    }




                }
                // Counts supervising passes. At about 5 seconds per pass, 2160 passes make about
                // 10800 seconds, three hours, after which the full restart below runs and the
                // count goes back to 0.
                int startCount = 0;
                while (running){


                    // A partial wake lock keeps the CPU on while this pass runs; because it is not
                    // reference-counted, one release frees it.
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DEFi:Superviser");
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire();
                    Log.d("Superviser", "Start");
                    // Stamped at the start of each pass so that onStartCommand sees this thread as
                    // alive.
                    lastCheckTime = new Date().getTime();


                    //Ensure DEFi_Super Service is running
                    ensureRemoteServiceRunning();

                    // Re-read on every pass, so clearing HaveManualStarted_PHE elsewhere sends the
                    // loop into the one-pass branch, which ends it.
                    if (defi_sp.getBoolean("HaveManualStarted_PHE", false)){


                        // A missing DEFihomeService is simply started; the heartbeat check in the
                        // else branch applies only to a service that is running.
                        if (!isServiceRunning(DEFihomeService.class)){


                            Intent intent2 = new Intent(Superviser.this, DEFihomeService.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent2);
                            }
                            else {
                                startService(intent2);
                            }
                        }else{
                            try{
                                // Example: lastActiveTime stamped 50 seconds ago gives 50000 >
                                // 45000, so the service counts as stuck and is stopped. The
                                // surrounding try absorbs any failure and leaves the service alone
                                // for this pass.
                                if ((new Date().getTime() - DEFihomeService.lastActiveTime) > 45000){


                                    // The flags are set before the stop so the service's own loops
                                    // can wind down; connectionEnabled is written both before and
                                    // after stopRequested.
                                    DEFihomeService.connectionEnabled = false;
                                    DEFihomeService.stopRequested = true;


                                    DEFihomeService.connectionEnabled = false;


                                    forceRestart = true;

                                    // Waits while DEFihomeService reports a send or receive in
                                    // progress, for at most six one-second sleeps: i reaches 6 on
                                    // the sixth sleep and the loop breaks.
                                    int i = 0;
                                    while ((DEFihomeService.sendBusy) || (DEFihomeService.receiveBusy)){

                                        try{
                                            Thread.sleep(1000);

                                        }catch (Exception e){}
                                        i += 1;
                                        if (i > 5){

                                            break;
                                        }
                                    }
                                    // Arms a broadcast 10 seconds out. Every scheduler here uses
                                    // the same request code and target, so each new alarm replaces
                                    // the one already pending.
                                    Intent intent = new Intent(Superviser.this, AlarmManagerReciever.class);
                                    intent.putExtra("msg", "RegularCheck");
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(Superviser.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT); /*requestCode = 1 is the call code. This call code must be unique. If there are multiple alarms, different call codes must be passed. PendingIntent.FLAG_UPDATE_CURRENT means that if there is a PendingIntent set before, the original Intent content will be updated.*/
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(System.currentTimeMillis());

                                    calendar.add(Calendar.SECOND, 10);

                                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                                    // From KitKat, set() may be deferred and batched, so setExact
                                    // is used to keep the requested time.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                                    }else{
                                        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                                    }



                                    // After this stop, a later pass starts the service again
                                    // through the branch above once isServiceRunning reports it
                                    // gone.
                                    Intent intent3 = new Intent(Superviser.this, DEFihomeService.class);
                                    Superviser.this.stopService(intent3);
                                }
                            }catch (Exception e){

                            }



                        }

                        if (startCount >= 2160){ //This is to do a forced restart of the entire app

                            // Uses the same shutdown flags as the stale case, plus
                            // MainScreen.appFinished and FirstScreen.stopRequested so the
                            // activities wind down too.
                            forceRestart = true;

                            DEFihomeService.connectionEnabled = false;
                            DEFihomeService.stopRequested = true;


                            DEFihomeService.connectionEnabled = false;


                            MainScreen.appFinished = true;

                            FirstScreen.stopRequested = true;

                            int i = 0;
                            while ((DEFihomeService.sendBusy) || (DEFihomeService.receiveBusy)){

                                try{
                                    Thread.sleep(1000);

                                }catch (Exception e){}
                                i += 1;
                                if (i > 5){

                                    break;
                                }
                            }

                            // Each finish call has its own try, so a null activity reference does
                            // not block the other finish or the alarm below.
                            try{
                                if (!MainScreen.mainActivity.isFinishing()){
                                    MainScreen.mainActivity.finish();
                                }
                            }catch (Exception e){}
                            try{
                                if (!FirstScreen.activity.isFinishing()){
                                    FirstScreen.activity.finish();
                                }
                            }catch (Exception e){}


                            Intent intent = new Intent(Superviser.this, AlarmManagerReciever.class);
                            intent.putExtra("msg", "RegularCheck");
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(Superviser.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT); /*requestCode = 1 is the call code. This call code must be unique. If there are multiple alarms, different call codes must be passed. PendingIntent.FLAG_UPDATE_CURRENT means that if there is a PendingIntent set before, the original Intent content will be updated.*/
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());

                            // The alarm here is 5 seconds out, shorter than the 10 seconds used in
                            // the stale case.
                            calendar.add(Calendar.SECOND, 5);

                            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                            }else{
                                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                            }



                            Intent intent1 = new Intent(Superviser.this, DEFihomeService.class);
                            Superviser.this.stopService(intent1);

                            // Restarts the three-hour cycle; because startCount is 0 again, the
                            // notification-access check below runs in this same pass.
                            startCount = 0;



                        }
                        // Six passes with a 5-second sleep each make the 30 seconds; the first
                        // pass, at count 0, checks at once.
                        if (startCount % 6 == 0){//Check whether the notification ability is enabled every 30 seconds.
                            if (myProfile_sp.getBoolean("ControlByMessageActivated", false)){
                                // If notification access for this app is off, a reminder is posted
                                // through handler code 1 and the system page for notification
                                // listeners is opened.
                                if (!isNotificationListenerEnabled()){
                                    messageHandler.sendMessage(messageHandler.obtainMessage(1, "PHE "+ getResources().getString(R.string.NM_been_disable)));
                                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Superviser.this.startActivity(intent);


                                }
                            }
                        }
                        startCount += 1;


                        // Released before the sleep so the device may suspend between passes; the
                        // next pass acquires a new lock.
                        if (wakeLock != null){
                            wakeLock.release();
                            wakeLock = null;
                        }

                        try{
                            Thread.sleep(5000);

                        }catch (Exception e){}


                    }

                    else{ //Currently none of the accounts are manually started by user.

                        // With no manual start, the thread only arms a wake-up 120 seconds ahead
                        // and then leaves the loop.
                        Intent intent = new Intent(Superviser.this, AlarmManagerReciever.class);
                        intent.putExtra("msg", "RegularCheck");
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(Superviser.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT); /*requestCode = 1 is the call code. This call code must be unique. If there are multiple alarms, different call codes must be passed. PendingIntent.FLAG_UPDATE_CURRENT means that if there is a PendingIntent set before, the original Intent content will be updated.*/
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());

                        calendar.add(Calendar.SECOND, 120);

                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        }else{
                            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        }




                        // The same notification-access check as in the supervising branch, done
                        // once here.
                        if(myProfile_sp.getBoolean("ControlByMessageActivated", false)){
                            if (!isNotificationListenerEnabled()){
                                messageHandler.sendMessage(messageHandler.obtainMessage(1, "PHE "+ getResources().getString(R.string.NM_been_disable)));
                                Intent intent2 = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Superviser.this.startActivity(intent2);


                            }
                        }





                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }


                        // Leaves the loop after this single pass; the code after the loop then
                        // chooses between the message client and the companion-service check.
                        break;


                    }

                }

                // Covers the break path, which leaves the loop with the lock still held.
                if (wakeLock != null){
                    wakeLock.release();
                    wakeLock = null;
                }
                // When KeepClientMessage is set, control passes to runMessageClient, which holds a
                // socket to the cloud server until the profile is started by hand or its time
                // limits run out.
                if (myProfile_sp.getBoolean("KeepClientMessage", false)){
                    Log.d("KeepClientMessage", "Start");
                    runMessageClient();
                }else{
                    Log.d("Stop_Superviser", "Check");

                    // Ensure DEFi_Super Service is running
                    ensureRemoteServiceRunning();



                }



            }
        });

        thread.start();
    }

    /**
     * Returns true at the first reported service whose class name equals cls.getName(); an empty
     * list gives false.
     */
    private boolean isServiceRunning(Class<?> cls) {
        ActivityManager manager = (ActivityManager) Superviser.this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> infoList = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : infoList) {
            if (cls.getName().equals(info.service.getClassName())) {

                return true;
            }
        }

        return false;
    }
    /**
     * Constructed with the thread that builds this service, the main thread, so message codes 1 to
     * 4 are all handled there while worker threads only post messages.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            String receivedMessage = (String) msg.obj;
            // Re-reads the active profile name for each message, so titles and the custom sound
            // follow the current profile.
            DEFihomeService.prefsName = (DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0)).getString("PHE", "NoDefaultField");
            SharedPreferences userDetail_sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
            int messageMode = msg.what;
            switch (messageMode){
                // Code 1 is a reminder posted under id 0, so each reminder replaces the previous
                // one.
                case 1:
                    Notification.Builder builder1 = new Notification.Builder(Superviser.this);
                    builder1.setSmallIcon(R.drawable.reminder_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
                            .setTicker(receivedMessage)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setShowWhen(true)
                            .setContentTitle(receivedMessage);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder1.setChannelId("1119");
                    }

                    Notification new_message1 = builder1.build();
                    // The custom sound URI, the vibration pattern and the light defaults are set
                    // through these legacy fields; on O and later the channel's own settings
                    // govern instead.
                    new_message1.sound = Uri.parse(userDetail_sp.getString("CustomNotificationSound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                    // The pattern waits 10 ms, vibrates 200, pauses 100, vibrates 200, pauses 100,
                    // then vibrates 500.
                    new_message1.vibrate = new long[]{10, 200, 100, 200, 100, 500};
                    new_message1.defaults |= Notification.DEFAULT_LIGHTS;
                    notificationManager.notify(0, new_message1);
                    break;
                // Code 2 is a cloud message: it is appended to the log file and shown under the
                // current connectionState id. The three status strings pin that id to 1000, 1001
                // or 1002, so status notices replace one another.
                case 2:

                    // Each log line is the timestamp in yyyy/MMdd/kk:mm:ss form, a comma, the
                    // message and CRLF.
                    writeLogFile(DateFormat.format("yyyy/MMdd/kk:mm:ss", new Date().getTime())+","+receivedMessage+"\r\n");
                    Notification.Builder builder2 = new Notification.Builder(Superviser.this);
                    builder2.setContentIntent(mainScreenIntent)
                            .setSmallIcon(R.drawable.reminder_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
                            .setTicker(DEFihomeService.prefsName+" "+getResources().getString(R.string.CloudMessage))
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setContentTitle(DEFihomeService.prefsName+" "+getResources().getString(R.string.CloudMessage))
                            .setContentText(receivedMessage);


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder2.setChannelId("1118");
                    }
                    Notification new_message2 = builder2.build();
                    new_message2.sound = Uri.parse(userDetail_sp.getString("CustomNotificationSound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                    new_message2.vibrate = new long[]{10, 200, 100, 200, 100, 500};
                    new_message2.defaults |= Notification.DEFAULT_LIGHTS;
                    if (receivedMessage.equals(getResources().getString(R.string.CloudMessageDisconnect))){
                        connectionState = 1000;
                    }
                    if (receivedMessage.equals(getResources().getString(R.string.PrepareCloudMessage))){
                        connectionState = 1001;
                    }
                    if (receivedMessage.equals(getResources().getString(R.string.CloudMessageReady))){
                        connectionState = 1002;
                    }

                    notificationManager.notify(connectionState, new_message2);
                    break;

                // Code 3 is a voice-call request. Tapping it opens VoiceCall with the message as
                // its InitialAction, and the fixed notification id makes a newer request replace
                // an older one.
                case 3:
                    writeLogFile(DateFormat.format("yyyy/MMdd/kk:mm:ss", new Date().getTime())+","+receivedMessage+"\r\n");
                    voiceCallActivityIntent = new Intent(Superviser.this, VoiceCall.class);//Open the call page
                    voiceCallActivityIntent.putExtra("InitialAction", receivedMessage);
                    voiceCallIntent = PendingIntent.getActivity(Superviser.this,
                            0, voiceCallActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT); /*requestCode = 0 is the call code. */

                    Notification.Builder builder3 = new Notification.Builder(Superviser.this);
                    builder3.setContentIntent(voiceCallIntent)
                            .setSmallIcon(R.drawable.reminder_icon) //Status bar icon
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
                            .setTicker(DEFihomeService.prefsName+" "+getResources().getString(R.string.CloudMessage))
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setContentTitle(DEFihomeService.prefsName+" "+getResources().getString(R.string.CloudMessage))
                            .setContentText(receivedMessage);



                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder3.setChannelId("0324");
                    }
                    Notification new_voiceCall = builder3.build();
                    new_voiceCall.sound = Uri.parse(userDetail_sp.getString("CustomNotificationSound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                    new_voiceCall.vibrate = new long[]{10, 200, 100, 200, 100, 500};
                    new_voiceCall.defaults |= Notification.DEFAULT_LIGHTS;


                    notificationManager.notify(20190324, new_voiceCall);


                    break;

                // Code 4 is a connection-status notice on the low-importance channel 0902, logged
                // and keyed the same way as code 2.
                case 4:
                    writeLogFile(DateFormat.format("yyyy/MMdd/kk:mm:ss", new Date().getTime())+","+receivedMessage+"\r\n");

                    Notification.Builder builder4 = new Notification.Builder(Superviser.this);
                    builder4.setContentIntent(mainScreenIntent)
                            .setSmallIcon(R.drawable.reminder_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
                            .setTicker(DEFihomeService.prefsName+" "+getResources().getString(R.string.CloudMessage))
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setContentTitle(DEFihomeService.prefsName+" "+getResources().getString(R.string.CloudMessage))
                            .setContentText(receivedMessage);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder4.setChannelId("0902");
                    }

                    Notification new_message4 = builder4.build();
                    new_message4.sound = Uri.parse(userDetail_sp.getString("CustomNotificationSound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                    new_message4.vibrate = new long[]{10, 200, 100, 200, 100, 500};
                    new_message4.defaults |= Notification.DEFAULT_LIGHTS;
                    if (receivedMessage.equals(getResources().getString(R.string.CloudMessageDisconnect))){
                        connectionState = 1000;
                    }
                    if (receivedMessage.equals(getResources().getString(R.string.PrepareCloudMessage))){
                        connectionState = 1001;
                    }
                    if (receivedMessage.equals(getResources().getString(R.string.CloudMessageReady))){
                        connectionState = 1002;
                    }

                    notificationManager.notify(connectionState, new_message4);
                    break;


            }

        }
    };
    /**
     * Appends one line per call on a short-lived thread of its own, so the caller, usually the
     * main thread, never waits on file I/O. Two calls made close together may append in either
     * order.
     */
    private void writeLogFile(String dataArray) {




        final String writingData = dataArray;


        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                // Files go under DEFihome_Log on external storage, in a folder named after the
                // profile, created one level at a time with mkdir. The mkdir results are not
                // checked; a missing folder surfaces as an exception when the writer opens and is
                // only logged.
                String rootPath = Environment.getExternalStorageDirectory().getPath() + "/DEFihome_Log";
                File fileRoot = new File(rootPath);
                if (!fileRoot.exists()){

                    boolean fshow = fileRoot.mkdir();

                }

                String rootPath1 = rootPath + "/" + DEFihomeService.prefsName;
                File fileRoot1 = new File(rootPath1);
                if (!fileRoot1.exists()){

                    boolean fshow = fileRoot1.mkdir();

                }


                BufferedWriter writer1 = null;
                try {
                    String fileName = rootPath1+ "/Log.txt";
                    File writeFile1 = new File(fileName);
                    // The true argument opens the file in append mode, so earlier lines are kept.
                    FileWriter write1 = new FileWriter(fileName, true);

                    writer1 = new BufferedWriter(write1);


                    writer1.write(writingData);
                    writer1.close();


                } catch (Exception e) {
                    Log.e("writeData", e.toString());




                }





            }
        });

        thread.start();
    }


    /**
     * Called on every pass of the message client, it pushes the single request-code-1 alarm 30
     * seconds ahead. While the client keeps looping the alarm keeps moving, so it fires only once
     * the client has gone 30 seconds without calling this.
     */
    private void scheduleRegularCheck(){
        Intent intent = new Intent(Superviser.this, AlarmManagerReciever.class);
        intent.putExtra("msg", "RegularCheck");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Superviser.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT); /*requestCode = 1 is the call code. This call code must be unique. If there are multiple alarms, different call codes must be passed. PendingIntent.FLAG_UPDATE_CURRENT means that if there is a PendingIntent set before, the original Intent content will be updated.*/
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        calendar.add(Calendar.SECOND, 30);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // From KitKat, set() became inexact, so setExact is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }else{
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

    }
    /**
     * NameNotFoundException leaves packageInfo null, which gives false; a successful lookup means
     * the package is installed.
     */
    private boolean isPackageInstalled(String packagename) {

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }

    }
    /**
     * A Toast must be shown from a thread with a Looper, so worker threads post it to the main
     * looper.
     */
    private void showConnectionCheckToast(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Superviser.this, getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Keeps a TCP connection to the profile's cloud message port while the profile is not started
     * by hand and running holds. It reconnects after drops until three hours have passed since the
     * call or 270 seconds have passed without traffic, then arms a 5-second alarm and stops the
     * service.
     */
    private void runMessageClient(){

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {


                try{


                    DEFihomeService.appContext = createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);


                }catch (Exception e){
                    Log.e("TAG", "find package error!");


                    // Toast.makeText allows the toast message to be temporarily displayed on the screen
                    showConnectionCheckToast();
                    // Same rule as in the supervision thread: carry on with an earlier context and
                    // give up only if none exists.
                    if (DEFihomeService.appContext == null) return;

                }

                SharedPreferences defi_sp = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0);
                DEFihomeService.prefsName = defi_sp.getString("PHE", "NoDefaultField");
                SharedPreferences myProfile_sp = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);

                // Posts the preparing status notice, id 1001, before the first connection.
                messageHandler.sendMessage(messageHandler.obtainMessage(4, getResources().getString(R.string.PrepareCloudMessage)));


                // runningStartTime bounds the whole session to 10800000 ms, three hours;
                // lastIncomingTime moves forward with each heartbeat or message.
                long runningStartTime = new Date().getTime();
                long lastIncomingTime = new Date().getTime();
                // Each pass of the outer loop makes one connection attempt; the label lets the
                // inner code end the whole session at once.
                while_loop_1 : while (!(defi_sp.getBoolean("HaveManualStarted_PHE", false))){

                    if (running){

                        scheduleRegularCheck();
                        lastCheckTime = new Date().getTime();
                        String calcKey = myProfile_sp.getString("AuthorityKey", "000000000000");


                        // The key is cut into four three-digit groups, each parsed and cast to a
                        // signed byte, so values over 127 wrap to negative. Example: key
                        // 100200050025 gives 100, -56, 50 and 25. A key shorter than ten
                        // characters, or one with non-digits, throws here outside any try and ends
                        // the thread.
                        byte[] myAuthorityKey = {(byte) Integer.parseInt(calcKey.substring(0,3)),(byte)Integer.parseInt(calcKey.substring(3,6)),
                                (byte)Integer.parseInt(calcKey.substring(6,9)), (byte) Integer.parseInt(calcKey.substring(9))};

                        // The four byte values are joined as decimal text, so the example key
                        // becomes 100-565025; this string answers every heartbeat.
                        String sendingString = Integer.toString(myAuthorityKey[0]) + Integer.toString(myAuthorityKey[1]) +
                                Integer.toString(myAuthorityKey[2]) + Integer.toString(myAuthorityKey[3]);
                        Socket socket = null;
                        socket = new Socket();
                        PowerManager.WakeLock wakeLockClient = null;
                        // A separate non-reference-counted wake lock keeps the CPU on for this
                        // connection attempt.
                        wakeLockClient = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DEFi:MessageClient");
                        wakeLockClient.setReferenceCounted(false);
                        wakeLockClient.acquire();

                        BufferedWriter bw = null;
                        BufferedReader inputStream = null;
                        // A non-numeric port makes parseInt throw inside the try below, where it
                        // is handled like a failed connection.
                        String customCloudIP = myProfile_sp.getString("CloudIP", "000.000.000.000");
                        String customCloudPort = myProfile_sp.getString("CloudPort", "51100");
                        String customCloudMessagePort = myProfile_sp.getString("CloudMessagePort", "0");


                        try {

                            // The connect waits at most 5 seconds. After that, a read with no data
                            // for 25 seconds throws, and the catch below treats it as a timeout.
                            socket.connect((new InetSocketAddress(customCloudIP, Integer.parseInt(customCloudMessagePort))), 5000);
                            socket.setSoTimeout(25000);
                            // A successful connect clears the notices with ids 1000 and 1001.
                            notificationManager.cancel(1000);
                            notificationManager.cancel(1001);
                            connectionState += 1;



                            bw = new BufferedWriter(
                                    new OutputStreamWriter(socket.getOutputStream()));
                            inputStream = new BufferedReader(
                                    new InputStreamReader(socket.getInputStream()));
                            // Counts the lines read on this connection. The second line posts the
                            // ready status and the third clears the status notices, so the ready
                            // notice appears only after traffic has flowed.
                            int idleCount = 0;
                            // The manual-start flag and running are checked before every read, so
                            // either one ends the session at the next line.
                            while ((!(defi_sp.getBoolean("HaveManualStarted_PHE", false))) && (running)){

                                // Pushes the watchdog alarm and lastCheckTime forward once per
                                // line read.
                                scheduleRegularCheck();

                                lastCheckTime = new Date().getTime();

                                Log.d("KeepClientMessage", "going");

                                String readingMessage = inputStream.readLine();


                                // null means the server closed the stream; the loop ends and the
                                // reconnect test below decides what follows.
                                if (readingMessage == null){

                                    break;

                                }

                                else{

                                    // Both heartbeat forms are answered with the key string and
                                    // count as incoming traffic.
                                    if (readingMessage.equals("ACK Alive")){
                                        bw.write(sendingString+"\n");
                                        bw.flush();
                                        lastIncomingTime = new Date().getTime();
                                    }
                                    else if (readingMessage.equals("ACK Alive VOIP")){
                                        bw.write(sendingString+"\n");
                                        bw.flush();
                                        lastIncomingTime = new Date().getTime();
                                    }

                                    else{
                                        // Other lines carry one or more messages separated by ##.
                                        // split drops trailing empty strings, so a line made only
                                        // of separators gives an empty array and ends this
                                        // connection.
                                        String[] messageContent = readingMessage.split("##");
                                        if (messageContent.length == 0){

                                            break;

                                        }

                                        Log.d("Message", readingMessage);

                                        // Parts containing the RequestToCall text become
                                        // voice-call notices. Every other part becomes a
                                        // cloud-message notice, with connectionState raised by 5
                                        // and a half-second pause between parts. Example: "a##b"
                                        // posts a and b as two notices.
                                        for (int k = 0; k < readingMessage.split("##").length; k++){
                                            if (readingMessage.split("##")[k].contains(getResources().getString(R.string.RequestToCall))){
                                                messageHandler.sendMessage(messageHandler.obtainMessage(3, readingMessage.split("##")[k]));
                                            }else{
                                                connectionState += 5;
                                                messageHandler.sendMessage(messageHandler.obtainMessage(2, readingMessage.split("##")[k]));

                                                try{
                                                    Thread.sleep(500);
                                                }catch (Exception e){}
                                            }

                                        }



                                        // One ACK acknowledges the whole line once all its parts
                                        // are posted.
                                        bw.write("ACK\n");
                                        bw.flush();
                                        lastIncomingTime = new Date().getTime();


                                    }

                                    // Checks the companion service once per line, then sleeps 1
                                    // second.
                                    ensureRemoteServiceRunning();
                                    try{
                                        Thread.sleep(1000);
                                    }catch (Exception e){}
                                    idleCount += 1;
                                    if (idleCount == 2) {
                                        messageHandler.sendMessage(messageHandler.obtainMessage(4, getResources().getString(R.string.CloudMessageReady)));
                                        notificationManager.cancel(1001);
                                    }
                                    if (idleCount == 3){
                                        notificationManager.cancel(1002);
                                        notificationManager.cancel(1001);

                                    }

                                    // The inner loop continues while the session is under three
                                    // hours and the last traffic is at most 90 seconds old;
                                    // otherwise it breaks out to the reconnect logic.
                                    if (((new Date().getTime() - runningStartTime) <= 10800000) && ((new Date().getTime() - lastIncomingTime) <= 90000)){
                                        continue;
                                    }

                                    break;

                                }

                            }

                            // Reconnect unless the overall time limit or the silence limit is reached
                            if (((new Date().getTime() - runningStartTime) <= 10800000) && ((new Date().getTime() - lastIncomingTime) <= 270000)){
                                // Example: 85 seconds of silence gives 85000 % 90000 = 85000 >
                                // 80000, so the disconnected notice is posted. 100 seconds gives
                                // 10000 and posts nothing, and 175 seconds gives 85000 again.
                                if (((new Date().getTime() - lastIncomingTime))%90000 > 80000){
                                    connectionState = 1000;
                                    messageHandler.sendMessage(messageHandler.obtainMessage(4, getResources().getString(R.string.CloudMessageDisconnect)));
                                    notificationManager.cancel(1002);
                                    notificationManager.cancel(1001);
                                }

                                // Closes this connection so the outer loop can open a new one
                                // after the shared 5-second pause.
                                socket.close();
                                inputStream.close();
                                bw.flush();
                                bw.close();
                            }else{
                                // Outside the limits, the lock is released, the socket closed, and
                                // the labelled break ends the session.
                                wakeLockClient.release();
                                socket.close();
                                break while_loop_1;
                            }



                        }catch (Exception e){



                            // A timeout, whose exception text contains Timeout, skips this extra
                            // 5-second wait; other failures, such as a refused connection, wait 5
                            // seconds so that retries are spaced out.
                            if (!e.toString().contains("Timeout")){

                                try{
                                    Thread.sleep(5000);
                                } catch (Exception e1){}


                            }

                            // Applies the same limits as the normal path; within them only a
                            // disconnected notice may be posted before the outer loop retries.
                            if (((new Date().getTime() - runningStartTime) <= 10800000) && ((new Date().getTime() - lastIncomingTime) <= 270000)){
                                if (((new Date().getTime() - lastIncomingTime))%90000 > 80000){
                                    connectionState = 1000;
                                    messageHandler.sendMessage(messageHandler.obtainMessage(4, getResources().getString(R.string.CloudMessageDisconnect)));
                                    notificationManager.cancel(1002);
                                    notificationManager.cancel(1001);
                                }
                            }else{
                                try{
                                    socket.close();
                                } catch (Exception e1){}
                                wakeLockClient.release();
                                break;
                            }

                        }



                        // Every attempt that did not break ends here with a 5-second pause and a
                        // socket close, which repeats any close already done above.
                        try{
                            Thread.sleep(5000);
                            socket.close();
                        } catch (Exception e1){}
                        if (wakeLockClient != null){
                            wakeLockClient.release();
                        }

                        // Retries within three hours of the session start and within 270 seconds
                        // of the last traffic; otherwise the session ends.
                        if (((new Date().getTime() - runningStartTime) <= 10800000) && ((new Date().getTime() - lastIncomingTime) <= 270000)){
                            continue;
                        }else{
                            break;
                        }
                    }else{
                        // running has turned false, so the session ends without another attempt.
                        break;
                    }
                }

                Log.d("KeepClientMessage", "Stop");
                try{
                    Thread.sleep(5000);
                }catch (Exception e){}
                // Arms a 5-second alarm, the same broadcast every scheduler here uses, before the
                // service stops itself.
                Intent intent1 = new Intent(Superviser.this, AlarmManagerReciever.class);
                intent1.putExtra("msg", "RegularCheck");
                PendingIntent pendingIntent1 = PendingIntent.getBroadcast(Superviser.this, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT); /*requestCode = 1 is the special call code. This call code must be unique. If there are multiple alarms, different call codes must be passed. PendingIntent.FLAG_UPDATE_CURRENT means that if there is a PendingIntent set before, the original Intent content will be updated.*/
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTimeInMillis(System.currentTimeMillis());
                calendar1.add(Calendar.SECOND, 5);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(), pendingIntent1);
                }else {
                    am.set(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(), pendingIntent1);
                }



                // stopSelf ends the service; onDestroy then zeroes lastCheckTime so the next start
                // launches a fresh thread.
                stopSelf();
            }
        });

        thread.start();
    }



    /**
     * The same scan as isServiceRunning but on a class-name string, which allows a class from
     * another package.
     */
    private boolean isServiceRunningByName(String className){

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> infoList = manager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo info : infoList){

            if (className.equals(info.service.getClassName().toString())){

                return true;
            }
        }

        return false;
    }
    /**
     * Starts the companion package's service by explicit component, only when that package is
     * installed and the service is not listed as running; if the package is absent, nothing
     * happens.
     */
    private void ensureRemoteServiceRunning(){
        if (isPackageInstalled("com.welmeza.DEFi_Super.android")) { //DEFi_Super is installed
            if (!isServiceRunningByName("com.welmeza.DEFi_Super.android.DEFihomeService")){
                Intent intent1 = new Intent();
                intent1.setComponent(new ComponentName("com.welmeza.DEFi_Super.android", "com.welmeza.DEFi_Super.android.DEFihomeService"));
                startService(intent1);
            }





        }
    }
    /**
     * The secure setting lists enabled listener components as flattened names separated by colons.
     * Any entry from this app's package counts, whatever its component; an empty or missing
     * setting gives false.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // An entry that cannot be parsed gives null and is skipped.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
