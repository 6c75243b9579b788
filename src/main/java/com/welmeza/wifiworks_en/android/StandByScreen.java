/*
 * Shows a standby screen that gathers runtime permissions and system settings, keeps the
 * Superviser service running, and sends the user on to field selection or the main screen.
 * onCreate binds the buttons, picks the context whose PHE_Config preferences are shared through
 * DEFihomeService, shows any saved default field and starts Superviser if it is not running.
 * onStart starts a background thread that requests missing permissions one group at a time, then
 * opens settings screens for battery optimization, writing system settings and drawing overlays.
 * The backgroundLocationInformed flag links the Start button's notice dialog to that thread, which
 * waits on it before asking for background location.
 */
package com.welmeza.wifiworks_en.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * The activity is its own click and long-click listener, so onClick and onLongClick tell the views
 * apart by id.
 */
public class StandByScreen extends Activity implements View.OnClickListener, View.OnLongClickListener {
    // 0.宣告----------------------------------------
    private Button                      startButton = null, productManualButton = null, webButton = null;
    TextView                            versionText = null, defaultFieldNameText = null;
    /**
     * Set inside the permission thread while it runs; onStart reads it before starting a thread
     * for background location alone.
     */
    boolean                             permissionRequestRunning = false;
    EditText                            nameEditText;
    /**
     * Inflated once in onCreate and reused by every password dialog, so each dialog button
     * detaches it from its parent before the next dialog can attach it again.
     */
    View                                nameEditView;
    /**
     * Becomes true once the user confirms the background location notice, in this session or
     * earlier through the ReadBackgroundLocationInform preference. The Start button and the
     * permission thread both depend on it.
     */
    boolean                             backgroundLocationInformed = false;

    // 1.自訂功能程式-------------------------------------
    private void requestPermissionsInBackground() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                permissionRequestRunning = true;
                int k;

                // Runs at most six rounds (k from 0 to 5), each 2 seconds apart, so the user has
                // time to answer one system dialog before the next request.
                for (k = 0; k <= 5; ++k) {
                    // The if has an empty body, so when any of the four permissions is still
                    // missing, control falls through to the requests below; when all are granted,
                    // the loop ends early. A check result of 0 is PERMISSION_GRANTED.
                    if (ContextCompat.checkSelfPermission(StandByScreen.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != 0 ||
                            ContextCompat.checkSelfPermission(StandByScreen.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0 ||
                            ContextCompat.checkSelfPermission(StandByScreen.this,
                                    Manifest.permission.RECORD_AUDIO) != 0 ||
                            ContextCompat.checkSelfPermission(StandByScreen.this,
                                    Manifest.permission.READ_PHONE_STATE) != 0) ;
                    else break;
                    // Only the first missing group is requested each round, in the order location,
                    // storage, audio, phone state, with request codes 1, 2, 3 and 5. Storage asks
                    // for read access together with write access.
                    if (ContextCompat.checkSelfPermission(StandByScreen.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != 0)
                        androidx.core.app.ActivityCompat.requestPermissions(StandByScreen.this,
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                }, 1);
                    else if (ContextCompat.checkSelfPermission(StandByScreen.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
                        androidx.core.app.ActivityCompat.requestPermissions(StandByScreen.this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                }, 2);
                    else if (ContextCompat.checkSelfPermission(StandByScreen.this,
                            Manifest.permission.RECORD_AUDIO) != 0)
                        androidx.core.app.ActivityCompat.requestPermissions(StandByScreen.this,
                                new String[]{
                                        Manifest.permission.RECORD_AUDIO
                                }, 3);
                    else if (ContextCompat.checkSelfPermission(StandByScreen.this,
                            Manifest.permission.READ_PHONE_STATE) != 0)
                        androidx.core.app.ActivityCompat.requestPermissions(StandByScreen.this,
                                new String[]{
                                        Manifest.permission.READ_PHONE_STATE
                                }, 5);
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                }

                // 等待使用者確認背景定位說明
                for (k = 0; k <= 30; ++k) {
                    // Polls once a second for up to 31 seconds until the Start button's notice
                    // dialog sets the flag; after that the thread goes on even if the flag is
                    // still false.
                    if (backgroundLocationInformed) break;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }

                // Background location is a separate permission from API 29 on and is requested
                // only after the foreground ones.
                if (Build.VERSION.SDK_INT >= 29) {
                    for (k = 0; k <= 5; ++k) {
                        if (ContextCompat.checkSelfPermission(StandByScreen.this,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == 0) break;
                        // If the notice was never confirmed, background location is not requested
                        // at all. Otherwise up to six requests are made, 3 seconds apart, until it
                        // is granted.
                        if (!backgroundLocationInformed) break;
                        androidx.core.app.ActivityCompat.requestPermissions(StandByScreen.this,
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                6);
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {
                        }
                    }
                }
                permissionRequestRunning = false;
            }
        })).start();
    }

    /**
     * Matches the running services by fully qualified class name, so a service of the same simple
     * name in another package does not count.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        return false;
    }

    // 2.覆寫的標準功能----------------------------------------
    @Override
    public void onBackPressed() {
        // "快速回前頁鍵"執行的動作 (一般設定為 "關閉APP" 的功能)
        android.os.Process.killProcess(android.os.Process.myPid()); // 關閉APP
        finish();             // 關閉現前 Activity
    }

    @Override
    public void onClick(View view) {
        Uri uri;
        Intent intent;

        int i = view.getId();
        // A short press on Start moves on only after the background location notice has been
        // confirmed; before that it just shows the notice.
        if (i == R.id.StartButton) {
            if (backgroundLocationInformed) {
                SharedPreferences.Editor SSEditor;
                SSEditor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();

                SharedPreferences mSharedPreferences = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0);
                // "NoDefaultField" is the fallback when no field is saved under PHE. Then
                // HaveManualStarted_PHE is stored as false and field selection opens; otherwise it
                // is stored as true, the saved name goes into DEFihomeService.prefsName and the
                // main screen opens.
                if (mSharedPreferences.getString("PHE", "NoDefaultField").equals("NoDefaultField")) {
                    SSEditor.putBoolean("HaveManualStarted_PHE", false);
                    SSEditor.apply();
                    intent = new Intent(this, FieldSelectScreen.class);
                } else {
                    SSEditor.putBoolean("HaveManualStarted_PHE", true);
                    SSEditor.apply();
                    DEFihomeService.prefsName = mSharedPreferences.getString("PHE", "NoDefaultField");
                    intent = new Intent(this, MainScreen.class);
                }
                startActivity(intent);
                finish();
            } else {
                // The dialog cannot be cancelled, so its single button is the only way to close
                // it, and pressing it both sets the flag the permission thread waits on and stores
                // ReadBackgroundLocationInform so the notice is skipped next launch.
                AlertDialog.Builder builder = new AlertDialog.Builder
                        (new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
                builder.setMessage(getResources().getString(R.string.BackgroundLocationInform
                        )).setCancelable(false).setPositiveButton(getResources().getString(R.string.check
                        ), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor SSEditor;
                        backgroundLocationInformed = true;
                        SSEditor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();
                        SSEditor.putBoolean("ReadBackgroundLocationInform", true);
                        SSEditor.apply();
                    }
                }).show();
            }
        } else if (i == R.id.WebButton) {
            uri = Uri.parse("http://www.vendor.example");
            intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (i == R.id.ProductManualButton) {
            uri = Uri.parse("http://www.vendor.example/cht/product_list.php");
            intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stand_by_screen);
        nameEditView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);

        startButton = this.findViewById(R.id.StartButton);
        startButton.setOnClickListener(this);
        startButton.setOnLongClickListener(this);

        webButton = this.findViewById(R.id.WebButton);
        webButton.setOnClickListener(this);

        productManualButton = this.findViewById(R.id.ProductManualButton);
        productManualButton.setOnClickListener(this);

        versionText = this.findViewById(R.id.Version);
        versionText.setOnLongClickListener(this);

        defaultFieldNameText = this.findViewById(R.id.DefaultFieldName);

        try {
            // Tries to use another package's context, so PHE_Config is shared with that package;
            // every later preference access here goes through DEFihomeService.appContext.
            DEFihomeService.appContext = createPackageContext("com.welmeza.wifiworks.android",
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            Log.e("TAG", "find package error!");
            {
                // Tells the user the shared context could not be opened before falling back to
                // this application's own context.
                Toast.makeText(StandByScreen.this, getResources().getString(
                        R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
            }
            DEFihomeService.appContext = getApplicationContext();
        }

        // If createPackageContext failed, this app's own preferences are read instead.
        SharedPreferences mSharedPreferences = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0);
        // Shows and applies the saved default field only when one exists; if not, the field name
        // view keeps its layout text and prefsName is left unchanged.
        if (!mSharedPreferences.getString("PHE", "NoDefaultField")
                .equals("NoDefaultField")) {
            defaultFieldNameText.setText(mSharedPreferences.getString("PHE", "NoDefaultField"));
            DEFihomeService.prefsName = mSharedPreferences.getString("PHE", "NoDefaultField");
        }
        backgroundLocationInformed = mSharedPreferences.getBoolean("ReadBackgroundLocationInform", false);

        // From Android O on, a service started from here has to be started as a foreground
        // service.
        if (!isServiceRunning(Superviser.class)) {
            Intent SuperviserService = new Intent(StandByScreen.this, Superviser.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(SuperviserService);
            else startService(SuperviserService);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int i = v.getId();
        if (i == R.id.StartButton) {
            // A long press on Start always opens field selection, without the background location
            // notice check the short press has.
            startActivity(new Intent(this, FieldSelectScreen.class));
            finish();
        } else if (i == R.id.Version) {
            // Looks up the text box inside the reused view, which belongs to the edit_name layout
            // and not to this screen.
            nameEditText = nameEditView.findViewById(R.id.NameEditText);

            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle("Happy Password?").setView(
                    nameEditView).setPositiveButton(R.string.SaveFieldNameCheck, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor SSEditor;
                    SSEditor = DEFihomeService.appContext.getSharedPreferences("PHE_Config", 0).edit();
                    // Stores whatever text was typed, empty text included, under HappyPassword in
                    // the same PHE_Config preferences.
                    SSEditor.putString("HappyPassword", nameEditText.getText().toString());
                    SSEditor.apply();
                    ((ViewGroup) nameEditView.getParent()).removeView(nameEditView);
                }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((ViewGroup) nameEditView.getParent()).removeView(nameEditView);
                }
            }).show();
        }
        // Returning true consumes the long press, so no click is also delivered to the view.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onStart() {
        super.onStart();

        // Starts the permission thread when any of the four foreground permissions is missing.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != 0 ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0 ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != 0 ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != 0)
            requestPermissionsInBackground();

        // When DEFihomeService is already running, the standby screen is skipped for the main
        // screen. The method does not return here, so the checks below still run.
        if (isServiceRunning(DEFihomeService.class)) {
            startActivity(new Intent(StandByScreen.this, MainScreen.class));
            finish();
        }

        if (Build.VERSION.SDK_INT >= 29) {
            // Covers the case where all foreground permissions are granted but background location
            // is not; the thread then skips its first loop and goes to the notice wait and
            // background request.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != 0 && (!permissionRequestRunning))
                requestPermissionsInBackground();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            Intent BatteryOptimization_intent = new Intent();
            // Each of the three settings screens below is opened only when its permission is
            // missing, so on a new install all three may be started one after another.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                BatteryOptimization_intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                BatteryOptimization_intent.setData(Uri.parse("package:" + packageName));
                startActivity(BatteryOptimization_intent);
            }
            if (!Settings.System.canWrite(this)) {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            }
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        }
    }
}
