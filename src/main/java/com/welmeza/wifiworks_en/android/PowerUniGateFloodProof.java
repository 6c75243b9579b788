/*
 * Drives one remote device's control screen and, when one is assigned, shows a camera feed beside
 * it. The Up, Down, Stop, Press and Release buttons add the device index to command queues in
 * DEFihomeService. A receive thread reads that service's per-device state and flag arrays about
 * every two seconds and posts messages to `handler`, which redraws the buttons and keeps `locked`
 * in step with the device. A camera thread repeats one authenticated HTTP GET and decodes each
 * reply into a bitmap, and a watchdog thread restarts it when frames stop arriving. The threads
 * share plain fields (`navigatingAway`, `stopRequested`, `selectingCamera`, `fetchingFrame`,
 * `commandPending`, `dialogOpen`) as loop conditions, and each settings button stops the service
 * before starting its target screen.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One object serves as both click and long-click listener for every button, and `onClick` and
 * `onLongClick` choose their action by the view id.
 */
public class PowerUniGateFloodProof extends Activity implements View.OnClickListener, View.OnLongClickListener {
    private Button fieldResponseButton;
    private ImageButton helperButton;
    private EditText nameEdit;
    /**
     * Assigned by the camera thread; it is used only to log the display size.
     */
    Display d;

    /**
     * The four authority fields come from the 12-character AuthorityKey in three-digit groups;
     * `substring(9)` takes whatever remains. For example "001002003004" gives 1, 2, 3 and 4.
     */
    private int authorityFirst;
    int authoritySecond;
    int authorityThird;
    int authorityFourth;
    private String authorityKey;
    /**
     * Filled at the end of `onCreate`: two fixed header bytes, one byte from `serverIp`, the four
     * authority values, then a trailing zero.
     */
    private byte[] packetBuffer = new byte[8];

    private Button upButton = null;
    private Button downButton = null;
    private Button stopButton = null;

    private Button pressButton = null;
    private Button releaseButton = null;

    private ProgressBar connectProgress = null;
    /**
     * Taken from the "Server NO." extra. It indexes both the per-device preference keys and the
     * DEFihomeService arrays and queues.
     */
    private int deviceIndex;
    /**
     * Read from preferences as a string and later parsed as a decimal integer for packet byte 2,
     * so it holds a number rather than a dotted address.
     */
    private String serverIp;

    private String serverName;

    private String serverType;

    /**
     * Set by every button action that queues a command. The receive loop clears it and pushes its
     * wait counter back, so the next status refresh does not overwrite the buttons straight away.
     */
    private boolean commandPending = false;

    /**
     * While true, the receive loop's inner wait keeps resetting its counter, so status polling
     * pauses for as long as a dialog is up.
     */
    private boolean dialogOpen = false;
    /**
     * Ends the receive, camera and watchdog loops. When it is set without `navigatingAway`, the
     * receive loop finishes by posting message 10, which leaves this screen.
     */
    private boolean stopRequested = false;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Set before this screen starts another activity. It ends all three background loops and stops
     * the receive loop from posting message 10.
     */
    private boolean navigatingAway = false;
    private Button scheduleButton = null;
    private Button listenedResponseButton = null;
    private View nameDialogView = null;
    /**
     * The buttons' own view of movement. The button handlers never set `upActive` and `downActive`
     * together, and either one makes the next Up, Down, Press or Release press send a stop.
     */
    private boolean upActive = false;
    private boolean downActive = false;
    /**
     * Kept in step with bit 0 of the device flags through handler message 3, and toggled directly
     * by a long press on Stop.
     */
    private boolean locked = false;
    /**
     * True while the help page is open in a browser, so `onStop` leaves `stopRequested` alone and
     * the background loops keep running.
     */
    private boolean helpOpened = false;

    ImageView cameraView = null;
    /**
     * Reset to null before each camera request and replaced by the decoded frame; the watchdog
     * counts rounds in which it is still null.
     */
    private Bitmap cameraBitmap = null;
    ProgressBar cameraProgress = null;

    String cameraSource = null;
    String cameraAccount = null;
    String cameraPassword = null;
    /**
     * When set, the fetch loop and the watchdog loop each exit at their next check. This lets the
     * camera be switched or restarted without two fetch threads overlapping.
     */
    boolean selectingCamera = false;
    /**
     * True while the fetch thread is inside its loop and cleared after it leaves. Code that is
     * about to start a new fetch waits on it.
     */
    boolean fetchingFrame = false;
    Button cameraChangeButton = null;
    /**
     * Holds -1 when no camera is assigned to this device. In that case `onCreate` and `onStart`
     * start neither the fetch thread nor the watchdog.
     */
    int cameraIndex = 0;
    int selectedCamera = 0;
    /**
     * Counts consecutive 500 ms watchdog rounds without a frame. The fetch thread's UI post also
     * resets it whenever a frame is shown.
     */
    int failCount = 0;
    String[] cameraNames;
    /**
     * True while a watchdog loop is running. The camera dialog's wait loops only wait while both
     * this and `fetchingFrame` are true.
     */
    boolean pollingActive = false;
    /**
     * Polls every 500 ms until a stop flag is set. After more than five rounds in a row without a
     * bitmap (about three seconds), it shuts down the HTTP client to break a blocked request,
     * waits for the fetch thread to leave its loop, then starts a new fetch.
     */
    private void startFrameWatchdog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!navigatingAway && !stopRequested && !selectingCamera) {
                    pollingActive = true;
                    // A single slow request also counts as a miss here, because `cameraBitmap` is
                    // null from the start of each request until its decode finishes.
                    if (cameraBitmap == null && !stopRequested && !selectingCamera) {
                        failCount++;
                    } else {
                        failCount = 0;
                        // Spinner changes are posted to the progress bar's thread, because only
                        // the UI thread may touch views.
                        cameraProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                cameraProgress.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    // No frame for several rounds: restart the camera fetch
                    if (failCount > 5 && !stopRequested && !selectingCamera) {
                        cameraProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                cameraProgress.setVisibility(View.VISIBLE);
                            }
                        });
                        failCount = 0;
                        // Setting this makes the fetch loop exit. It is cleared again before the
                        // watchdog's own loop test runs, so this watchdog keeps going.
                        selectingCamera = true;
                        if (httpClient != null) {
                            // Shutting down the connection manager makes a pending `execute`
                            // throw. The fetch thread's catch then runs and it reaches its loop
                            // check, which now sees `selectingCamera`.
                            httpClient.getConnectionManager().shutdown();
                        }
                        int count = 0;
                        while (fetchingFrame) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            // Caps the wait at 100 sleeps of 100 ms, about ten seconds, and then
                            // restarts the fetch even if the old thread has not finished.
                            if (++count > 100) break;
                        }
                        selectingCamera = false;
                        startCameraFetch();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                pollingActive = false;
            }
        }).start();
    }

    /**
     * Compares the class name with every service that `getRunningServices` reports. Callers use it
     * so the service is started only when it is not found.
     */
    private boolean isServiceRunning(Class<?> cls) {
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo svc : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(svc.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startCameraFetch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                d = getWindowManager().getDefaultDisplay();
                Point p = new Point();
                d.getSize(p);
                Log.d("Display WXH", p.x + "  " + p.y);
                InputStream istream = null;
                httpClient = new DefaultHttpClient();
                HttpGet httPost;
                try {
                    // The HttpGet constructor throws on a malformed URI. The thread then returns
                    // before setting `fetchingFrame`, so no waiter blocks on it.
                    httPost = new HttpGet("http://" + cameraSource);
                } catch (Exception e) {
                    return;
                }
                String userpass = cameraAccount + ":" + cameraPassword;
                // Sends Basic authentication built from "account:password" in Base64. NO_WRAP
                // keeps the encoded value on one header line.
                httPost.setHeader("Authorization", "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP));
                while (!navigatingAway && !stopRequested && !selectingCamera) {
                    fetchingFrame = true;
                    try {
                        // Cleared before each request so the watchdog sees null while a request is
                        // still running or has failed.
                        cameraBitmap = null;
                        HttpResponse httpResponse = httpClient.execute(httPost);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        istream = httpEntity.getContent();
                        cameraBitmap = BitmapFactory.decodeStream(istream);
                        // The bitmap is checked again inside the posted runnable, because the next
                        // round may already have reset the field before the UI thread runs it.
                        cameraView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cameraBitmap != null) {
                                    cameraProgress.setVisibility(View.INVISIBLE);
                                    cameraView.setImageBitmap(cameraBitmap);
                                    failCount = 0;
                                }
                            }
                        });
                        // The 500 ms pause sits inside the try, so it only follows a request that
                        // did not throw.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    } catch (Exception e) {
                        // Any failure, including the one caused by a connection-manager shutdown,
                        // shows the camera spinner.
                        cameraProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                cameraProgress.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                // Only the last opened stream is closed here, and any exception from closing it is
                // ignored.
                try {
                    istream.close();
                } catch (Exception e) {
                }
                // Cleared after the loop so the watchdog and the dialog handlers can stop waiting
                // and start a new fetch.
                fetchingFrame = false;
            }
        }).start();
    }

    /**
     * Posts message 1 (spinner visible) once, then in each round reads the device's state and
     * flags. It sends message 2 to hide the spinner, message 3 with a state word and message 7
     * with the state number, and after the round it waits before the next one.
     */
    private void startReceiveLoop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int disconnectCount = 0;
                handler.sendMessage(handler.obtainMessage(1));
                while (!navigatingAway && !stopRequested) {
                    // 254 marks a device that is not answering
                    if (DEFihomeService.serverStates[deviceIndex] != 254) {
                        handler.sendMessage(handler.obtainMessage(2));
                        disconnectCount = 0;
                        // Local movement takes precedence and is shown as "Working" while the
                        // device is not locked. Otherwise bit 0 of the device flags picks "Unlock"
                        // when it is 0 and "Lock" when it is 1.
                        if ((upActive || downActive) && !locked) {
                            handler.sendMessage(handler.obtainMessage(3, "Working"));
                        } else if ((DEFihomeService.deviceFlags[deviceIndex] & (byte)1) == 0) {
                            handler.sendMessage(handler.obtainMessage(3, "Unlock"));
                        } else if ((DEFihomeService.deviceFlags[deviceIndex] & (byte)1) == 1) {
                            handler.sendMessage(handler.obtainMessage(3, "Lock"));
                        }
                        handler.sendMessage(handler.obtainMessage(7, Integer.toString(DEFihomeService.serverStates[deviceIndex])));
                    } else {
                        handler.sendMessage(handler.obtainMessage(1));
                        // "Unwork" and the "----" placeholder are sent only from the third
                        // unanswered round in a row onward, so a single missed round only shows
                        // the spinner.
                        if (++disconnectCount > 2) {
                            handler.sendMessage(handler.obtainMessage(3, "Unwork"));
                            handler.sendMessage(handler.obtainMessage(7, "----"));
                        }
                    }
                    // Counts 100 ms ticks from 0 until the counter passes 20, about 2.1 seconds. A
                    // pending command sets it to -50, which needs 71 more ticks (about 7.1
                    // seconds) and gives the device time to act before the next refresh. While a
                    // dialog is open the counter is reset to 0 on every tick.
                    int elapsed = 0;
                    while (elapsed <= 20) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        ++elapsed;
                        if (commandPending) {
                            elapsed = -50;
                            commandPending = false;
                        }
                        if (dialogOpen) {
                            elapsed = 0;
                        }
                        if (stopRequested || navigatingAway) break;
                    }
                    Log.d("ReceiveThread", "ReceiveThread is running");
                }
                // Message 10 leaves the screen, but only when the loop ended because of a stop
                // request and not because another screen was already started.
                if (stopRequested && !navigatingAway) {
                    handler.sendMessage(handler.obtainMessage(10));
                }
            }
        }).start();
    }

    /**
     * `super` is not called, so the back key does not finish the activity directly. It stops the
     * loops, the receive loop then posts message 10, and that handler starts the previous screen
     * and finishes this one.
     */
    @Override
    public void onBackPressed() {
        stopRequested = true;
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * The movement buttons share one pattern. If the device is answering and not locked, the first
     * press queues the action, and while a move is active a press on Up, Down, Press or Release
     * queues a stop instead. Every queued command sets both the service's and this screen's
     * `commandPending`.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences myInfo = null;
        SharedPreferences phePrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        myInfo = DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE);
        SharedPreferences.Editor myEdits = myInfo.edit();
        int i;
        switch (v.getId()) {
            case R.id.FieldResponseSettingButton:
                i = 0;
                // Every path that stops the service writes this flag as false to "PHE_Config"
                // first.
                myEdits.putBoolean("HaveManualStarted_PHE", false);
                myEdits.apply();
                navigatingAway = true;
                fieldResponseButton.setTextColor(getResources().getColor(R.color.red));
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                // Busy-waits on the UI thread until the service reports neither sending nor
                // receiving. There is no timeout, so the screen stays blocked until both flags are
                // false.
                do {
                    if (!DEFihomeService.sendBusy && !DEFihomeService.receiveBusy) break;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                } while (true);
                // The service is stopped only after its connection has been disabled and its busy
                // flags are clear.
                Intent intentStopService = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
                stopService(intentStopService);
                Intent intent = new Intent(PowerUniGateFloodProof.this, UniFieldResponse.class);
                intent.putExtra("Server NO.", deviceIndex);
                startActivity(intent);
                i = 0;
                navigatingAway = true;
                // Waits at most 16 rounds of 100 ms (i from 0 to 15) for the camera thread to
                // leave its loop, which `navigatingAway` has already told it to do.
                while (fetchingFrame && i++ <= 15) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                finish();
                break;
            case R.id.ControlUni_ScheduleSetting:
                i = 0;
                myEdits.putBoolean("HaveManualStarted_PHE", false);
                myEdits.apply();
                navigatingAway = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                do {
                    if (!DEFihomeService.sendBusy && !DEFihomeService.receiveBusy) break;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                } while (true);
                Intent intentStopService2 = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
                stopService(intentStopService2);
                Intent intent2 = new Intent(PowerUniGateFloodProof.this, ScheduleSetting.class);
                intent2.putExtra("DeviceNumber", deviceIndex);
                // IO number 0 is passed to the schedule, listened-response and speech screens; the
                // sensor screen gets 4.
                intent2.putExtra("DeviceIONumber", 0);
                startActivity(intent2);
                i = 0;

                navigatingAway = true;
                while (fetchingFrame && i++ <= 15) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                finish();
                break;
            case R.id.ControlUni_ListenedResponseSetting: {
                i = 0;
                myEdits.putBoolean("HaveManualStarted_PHE", false);
                myEdits.apply();
                navigatingAway = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                do {
                    if (!DEFihomeService.sendBusy && !DEFihomeService.receiveBusy) break;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                } while (true);
                Intent intentStopService3 = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
                stopService(intentStopService3);
                Intent intent3 = new Intent(PowerUniGateFloodProof.this, ControlListenedResponse.class);
                intent3.putExtra("DeviceNumber", deviceIndex);
                intent3.putExtra("DeviceIONumber", 0);
                startActivity(intent3);
                i = 0;

                navigatingAway = true;
                while (fetchingFrame && i++ <= 15) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                finish();
                break;
            }
            case R.id.Helper:
                // Setting `helpOpened` keeps `onStop` from stopping the loops while the browser
                // covers this screen.
                helpOpened = true;
                Uri uri = Uri.parse("http://www.device-maker.example/cht/product_produce.php?s=4");
                Intent intent4 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent4);
                break;
            case R.id.UpButton:
                // Nothing is queued while the device is unanswered (state 254).
                if (DEFihomeService.serverStates[deviceIndex] != 254) {
                    if (!upActive && !downActive && !locked) {
                        DEFihomeService.upCommands.add(deviceIndex);
                        upActive = true;
                        downActive = false;
                        // While a move is under way both arrows show the "unknown" image until a
                        // stop restores the selectors.
                        upButton.setBackgroundResource(R.drawable.up_unknown);
                        downButton.setBackgroundResource(R.drawable.down_unknown);
                        DEFihomeService.commandPending = true;
                        commandPending = true;
                    } else if ((upActive || downActive) && !locked) {
                        DEFihomeService.stopCommands.add(deviceIndex);
                        upActive = false;
                        downActive = false;
                        upButton.setBackgroundResource(R.drawable.up_btn_selector);
                        downButton.setBackgroundResource(R.drawable.down_btn_selector);
                        DEFihomeService.commandPending = true;
                        commandPending = true;
                    }
                }
                break;
            case R.id.DownButton:
                if (DEFihomeService.serverStates[deviceIndex] != 254) {
                    if (!upActive && !downActive && !locked) {
                        DEFihomeService.downCommands.add(deviceIndex);
                        downActive = true;
                        upActive = false;
                        upButton.setBackgroundResource(R.drawable.up_unknown);
                        downButton.setBackgroundResource(R.drawable.down_unknown);
                        DEFihomeService.commandPending = true;
                        commandPending = true;
                    } else if ((upActive || downActive) && !locked) {
                        DEFihomeService.stopCommands.add(deviceIndex);
                        upActive = false;
                        downActive = false;
                        upButton.setBackgroundResource(R.drawable.up_btn_selector);
                        downButton.setBackgroundResource(R.drawable.down_btn_selector);
                        DEFihomeService.commandPending = true;
                        commandPending = true;
                    }
                }
                break;
            case R.id.StopButton:
                // Stop does not depend on the movement flags: whenever the device answers and is
                // not locked it queues a stop and resets both arrows.
                if ((DEFihomeService.serverStates[deviceIndex] != 254) && !locked) {
                    DEFihomeService.stopCommands.add(deviceIndex);
                    upActive = false;
                    downActive = false;
                    upButton.setBackgroundResource(R.drawable.up_btn_selector);
                    downButton.setBackgroundResource(R.drawable.down_btn_selector);
                    DEFihomeService.commandPending = true;
                    commandPending = true;
                }
                break;
            case R.id.PressButton:
                if (DEFihomeService.serverStates[deviceIndex] != 254) {
                    if (!upActive && !downActive && !locked) {
                        // Press and Release queue their command without changing `upActive` or
                        // `downActive`, so they do not count as an active move.
                        DEFihomeService.pressCommands.add(deviceIndex);
                        DEFihomeService.commandPending = true;
                        commandPending = true;
                    } else if ((upActive || downActive) && !locked) {
                        DEFihomeService.stopCommands.add(deviceIndex);
                        upActive = false;
                        downActive = false;
                        upButton.setBackgroundResource(R.drawable.up_btn_selector);
                        downButton.setBackgroundResource(R.drawable.down_btn_selector);
                        DEFihomeService.commandPending = true;
                        commandPending = true;
                    }
                }
                break;
            case R.id.ReleaseButton:
                if (DEFihomeService.serverStates[deviceIndex] != 254) {
                    if (!upActive && !downActive && !locked) {
                        DEFihomeService.releaseCommands.add(deviceIndex);
                        DEFihomeService.commandPending = true;
                        commandPending = true;
                    } else if ((upActive || downActive) && !locked) {
                        DEFihomeService.stopCommands.add(deviceIndex);
                        upActive = false;
                        downActive = false;
                        upButton.setBackgroundResource(R.drawable.up_btn_selector);
                        downButton.setBackgroundResource(R.drawable.down_btn_selector);
                        DEFihomeService.commandPending = true;
                        commandPending = true;
                    }
                }
                break;
            case R.id.CameraChange:
                // Set right away so the fetch and watchdog threads leave their loops while the
                // choice dialog is open.
                selectingCamera = true;
                // `Math.max` turns -1 (no camera) into a default choice of 0. The dialog's checked
                // item still uses `cameraIndex`, so -1 shows nothing checked.
                selectedCamera = Math.max(cameraIndex, 0);
                new AlertDialog.Builder(new ContextThemeWrapper(PowerUniGateFloodProof.this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraNames, cameraIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PowerUniGateFloodProof.this.selectedCamera = which;
                            }
                        })
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saves the choice, shuts down the client and waits up to about
                                // ten seconds for the old fetch thread. It then reloads source,
                                // account and password for the new index and starts a fresh fetch
                                // and watchdog.
                                SharedPreferences phePrefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
                                SharedPreferences.Editor myEdits = phePrefs.edit();
                                myEdits.putInt("CameraOnDevice_" + deviceIndex, selectedCamera);
                                myEdits.apply();
                                failCount = 0;
                                if (httpClient != null) {
                                    httpClient.getConnectionManager().shutdown();
                                }
                                int ticks = 0;
                                // The wait only lasts while both a fetch loop and a watchdog loop
                                // report running, and it blocks the UI thread in 100 ms steps.
                                while (fetchingFrame && pollingActive) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }
                                    if (++ticks > 100) break;
                                }
                                // Read back from preferences, so `cameraIndex` now equals the
                                // `selectedCamera` just saved.
                                cameraIndex = phePrefs.getInt("CameraOnDevice_" + deviceIndex, 0);
                                cameraSource = phePrefs.getString("CameraSource_" + cameraIndex, null);
                                cameraAccount = phePrefs.getString("CameraAccount_" + cameraIndex, null);
                                cameraPassword = phePrefs.getString("CameraPassword_" + cameraIndex, null);
                                selectingCamera = false;
                                startCameraFetch();
                                startFrameWatchdog();
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel restarts the same camera with the same wait and restart
                                // sequence as the positive button.
                                failCount = 0;
                                if (httpClient != null) {
                                    httpClient.getConnectionManager().shutdown();
                                }
                                int retries = 0;
                                while (fetchingFrame && pollingActive) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }
                                    if (++retries > 100) break;
                                }
                                selectingCamera = false;
                                startCameraFetch();
                                startFrameWatchdog();
                            }
                        })
                        .show();
                break;
            case R.id.SpeechSetting:
                i = 0;
                myEdits.putBoolean("HaveManualStarted_PHE", false);
                myEdits.apply();
                navigatingAway = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                do {
                    if (!DEFihomeService.sendBusy && !DEFihomeService.receiveBusy) break;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                } while (true);
                Intent intentStopService5 = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
                stopService(intentStopService5);
                Intent intent5 = new Intent(PowerUniGateFloodProof.this, SpeechSetting.class);
                intent5.putExtra("DeviceNumber", deviceIndex);
                intent5.putExtra("DeviceIONumber", 0);
                startActivity(intent5);
                i = 0;

                navigatingAway = true;
                while (fetchingFrame && i++ <= 15) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                finish();
                break;
            case R.id.Temp_RelatedResponseSetting:
                i = 0;
                myEdits.putBoolean("HaveManualStarted_PHE", false);
                myEdits.apply();
                navigatingAway = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;
                do {
                    if (!DEFihomeService.sendBusy && !DEFihomeService.receiveBusy) break;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                } while (true);
                Intent intentStopService6 = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
                stopService(intentStopService6);
                // Same leaving sequence as the other settings buttons, except the sensor screen
                // receives IO number 4.
                Intent intent6 = new Intent(PowerUniGateFloodProof.this, SensorRelatedResponse.class);
                intent6.putExtra("DeviceNumber", deviceIndex);
                intent6.putExtra("DeviceIONumber", 4);
                startActivity(intent6);
                i = 0;

                navigatingAway = true;
                while (fetchingFrame && i++ <= 15) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the locale again to the application context after a configuration change.
        LocaleHelper.apply(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a preferences name the screen cannot read its settings, so it sends the user to
        // MainScreen and finishes without building its views.
        if (DEFihomeService.prefsName == null) {
            Intent intent = new Intent(PowerUniGateFloodProof.this, MainScreen.class);
            startActivity(intent);
            finish();
        } else {
        setContentView(R.layout.power_uni_gate_flood_proof);
        // Keeps the screen on and holds a partial wake lock and a high-performance Wi-Fi lock
        // until `onDestroy`. Both locks are not reference-counted, so the single release there
        // frees each one.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DEFi:PowerUniGateFloodProof");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();

            //檢查通訊服務是否已運作
            if (!isServiceRunning(DEFihomeService.class)) {
                Intent startServiceIntent = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(startServiceIntent);
                } else {
                    startService(startServiceIntent);
                }
            }
            // Inflated once and reused by the rename dialog, which detaches it from its parent
            // each time the dialog closes.
            nameDialogView = LayoutInflater.from(PowerUniGateFloodProof.this).inflate(R.layout.edit_name, null);
            dialogOpen = false;
            SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
            // The default key parses to four zeros. The key needs at least ten digit characters,
            // or `substring` or `parseInt` throws.
            authorityKey = prefs.getString("AuthorityKey", "000000000000");
            authorityFirst = Integer.parseInt(authorityKey.substring(0, 3));
            authoritySecond = Integer.parseInt(authorityKey.substring(3, 6));
            authorityThird = Integer.parseInt(authorityKey.substring(6, 9));
            authorityFourth = Integer.parseInt(authorityKey.substring(9));
            masterIp[0] = prefs.getInt("MasterIP_0", 0);
            masterIp[1] = prefs.getInt("MasterIP_1", 0);
            masterIp[2] = prefs.getInt("MasterIP_2", 0);
            masterIp[3] = prefs.getInt("MasterIP_3", 0);
            int k = 0;
            String ip = Integer.toString(masterIp[k]) + "." + Integer.toString(masterIp[k + 1]) + "." + Integer.toString(masterIp[k + 2]) + "." + Integer.toString(masterIp[k + 3]);
            String netSSID = prefs.getString("NetSSID", "NONE");
            String remoteIP = prefs.getString("RemoteIP", "000.000.000.000");
            String remotePort = prefs.getString("RemotePort", "51001");
            nameEdit = (EditText) findViewById(R.id.ControlUniNameEditText);
            nameEdit.setOnLongClickListener(this);
            fieldResponseButton = (Button) findViewById(R.id.FieldResponseSettingButton);
            fieldResponseButton.setOnClickListener(this);
            helperButton = (ImageButton) findViewById(R.id.Helper);
            helperButton.setOnClickListener(this);
            connectProgress = (ProgressBar) findViewById(R.id.ConnectProgressBar);
            upButton = (Button) findViewById(R.id.UpButton);
            upButton.setOnClickListener(this);
            downButton = (Button) findViewById(R.id.DownButton);
            downButton.setOnClickListener(this);
            stopButton = (Button) findViewById(R.id.StopButton);
            stopButton.setOnClickListener(this);
            stopButton.setOnLongClickListener(this);
            pressButton = (Button) findViewById(R.id.PressButton);
            pressButton.setOnClickListener(this);
            releaseButton = (Button) findViewById(R.id.ReleaseButton);
            releaseButton.setOnClickListener(this);
            cameraChangeButton = (Button) findViewById(R.id.CameraChange);
            cameraChangeButton.setOnClickListener(this);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout1);
            cameraView = (ImageView) findViewById(R.id.CameraScreen);
            cameraProgress = (ProgressBar) findViewById(R.id.CameraProgress);
            scheduleButton = (Button) findViewById(R.id.ControlUni_ScheduleSetting);
            scheduleButton.setOnClickListener(this);
            listenedResponseButton = (Button) findViewById(R.id.ControlUni_ListenedResponseSetting);
            listenedResponseButton.setOnClickListener(this);
            speechButton = (Button) findViewById(R.id.SpeechSetting);
            speechButton.setOnClickListener(this);
            Intent intentNumberReceiver = getIntent();
            // The default of 100 means this screen came from MainScreen. Message 10 returns there,
            // and any other value returns to LayoutScreen with that number.
            layoutNumber = intentNumberReceiver.getIntExtra("LayoutNumber", 100);
            deviceIndex = intentNumberReceiver.getIntExtra("Server NO.", 0);
            serverType = prefs.getString("ServerType_" + deviceIndex, null);
            // When no name is stored, the device type is used as the name.
            serverName = prefs.getString("ServerName_" + deviceIndex, serverType);
            serverIp = prefs.getString("ServerIP_" + deviceIndex, null);
            // Holds -1 when no camera is assigned; the camera preference keys are still read with
            // that index.
            cameraIndex = prefs.getInt("CameraOnDevice_" + deviceIndex, -1);
            cameraSource = prefs.getString("CameraSource_" + cameraIndex, null);
            cameraAccount = prefs.getString("CameraAccount_" + cameraIndex, null);
            cameraPassword = prefs.getString("CameraPassword_" + cameraIndex, null);
            // Holds one name per configured camera for the selection dialog, using the default
            // name where none is stored.
            cameraNames = new String[prefs.getInt("NumberOfCameras", 0)];
            for (int j = 0; j < prefs.getInt("NumberOfCameras", 0); ++j)
                cameraNames[j] = prefs.getString("CameraName_" + j, getResources().getString(R.string.DefaultCameraName));
            nameEdit.setText(serverName);
            stopRequested = false;
            // All three buttons start with the "unknown" image until the first status round
            // redraws them.
            stopButton.setBackgroundResource(R.drawable.stop_unknown);
            upButton.setBackgroundResource(R.drawable.up_unknown);
            downButton.setBackgroundResource(R.drawable.down_unknown);

            if (cameraIndex != -1) startCameraFetch();

        // The locale is applied to this activity only when ShowLandscape is false.
        if (!prefs.getBoolean("ShowLandscape", false)) {
            LocaleHelper.apply(this);
        }

        // A new receive loop is started on every `onCreate`.
        startReceiveLoop();

        packetBuffer[0] = 0x45;
        packetBuffer[1] = 0x43;
        // The integer cast keeps the low eight bits, so values above 127 become negative bytes;
        // for example 200 gives -56. The authority values below are truncated the same way.
        packetBuffer[2] = (byte) Integer.parseInt(serverIp);
        packetBuffer[3] = (byte) authorityFirst;
        packetBuffer[4] = (byte) authoritySecond;
        packetBuffer[5] = (byte) authorityThird;
        packetBuffer[6] = (byte) authorityFourth;
        packetBuffer[7] = 0;
    }}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        DEFihomeService.controlScreenActive = false;
        dialogOpen = false;
        if (cameraBitmap != null) cameraBitmap.recycle();
        if (httpClient != null) httpClient.getConnectionManager().shutdown();
        System.gc();
    }

    @Override
    public boolean onLongClick(View v) {
        SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        SharedPreferences.Editor myEdits = DEFihomeService.appContext.getSharedPreferences("PHE_Config", MODE_PRIVATE).edit();

        int id = v.getId();
        switch (id) {
            case R.id.ControlUniNameEditText: {
                myEdits.putBoolean("HaveManualStarted_PHE", false);
                myEdits.apply();
                dialogOpen = true;
                DEFihomeService.connectionEnabled = false;
                DEFihomeService.stopRequested = true;

                while (true) {
                    if (DEFihomeService.sendBusy || DEFihomeService.receiveBusy) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    } else {
                        break;
                    }
                }
                Intent intentStopService7 = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
                stopService(intentStopService7);
                final EditText nameField = (EditText) nameDialogView.findViewById(R.id.NameEditText);
                String existingName = prefs.getString("ServerName_" + deviceIndex, serverType);
                nameField.setText(existingName);
                new AlertDialog.Builder(new ContextThemeWrapper(PowerUniGateFloodProof.this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditDeviceName)
                        .setView(nameDialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor myEdits2 = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                myEdits2.putString("ServerName_" + deviceIndex, nameField.getText().toString());
                                // The same text is also stored under "ServerIOName" plus the index
                                // and "_1".
                                myEdits2.putString("ServerIOName" + deviceIndex + "_1", nameField.getText().toString());
                                myEdits2.apply();
                                nameEdit.setText(nameField.getText());
                                ((ViewGroup) nameDialogView.getParent()).removeView(nameDialogView);
                                dialogOpen = false;
                                if (!isServiceRunning(DEFihomeService.class)) {
                                    Intent startServiceIntent = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        startForegroundService(startServiceIntent);
                                    } else {
                                        startService(startServiceIntent);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) nameDialogView.getParent()).removeView(nameDialogView);
                                dialogOpen = false;
                                if (!isServiceRunning(DEFihomeService.class)) {
                                    Intent startServiceIntent = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        startForegroundService(startServiceIntent);
                                    } else {
                                        startService(startServiceIntent);
                                    }
                                }
                            }
                        })
                        .show();
                return true;
            }
            case R.id.StopButton: {
                // A long press does nothing while the device is unanswered, but it still consumes
                // the event.
                if (DEFihomeService.serverStates[deviceIndex] == 254) return true;
                // Device numbers offset by 100 toggle the lock instead of moving
                if (locked) {
                    // An unlock goes through the down queue and a lock through the up queue, both
                    // with the offset index. Message 3 is sent at once so the buttons change
                    // before the next poll.
                    DEFihomeService.downCommands.add(deviceIndex + 100);
                    locked = false;
                    upActive = false;
                    downActive = false;
                    upButton.setBackgroundResource(R.drawable.up_btn_selector);
                    downButton.setBackgroundResource(R.drawable.down_btn_selector);
                    handler.sendMessage(handler.obtainMessage(3, "Unlock"));
                } else {
                    DEFihomeService.upCommands.add(deviceIndex + 100);
                    locked = true;
                    upActive = false;
                    downActive = false;
                    upButton.setBackgroundResource(R.drawable.up_unknown);
                    downButton.setBackgroundResource(R.drawable.down_unknown);
                    handler.sendMessage(handler.obtainMessage(3, "Lock"));
                }
                DEFihomeService.commandPending = true;
                commandPending = true;
                return true;
            }
            default:
                return true;
        }
    }

    @Override
    protected void onRestart() {
        // On return to this screen it starts the service if it is not running, clears `helpOpened`
        // and marks the control screen active again.
        super.onRestart();
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent startServiceIntent = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(startServiceIntent);
            } else {
                startService(startServiceIntent);
            }
        }
        helpOpened = false;
        DEFihomeService.controlScreenActive = true;
        dialogOpen = false;
    }

    @Override
    protected void onStart() {
        // Shows the camera spinner and, when a camera is assigned, starts a watchdog. The fetch
        // thread itself is started in `onCreate` or by the watchdog after it sees repeated misses.
        super.onStart();
        if (!isServiceRunning(DEFihomeService.class)) {
            Intent startServiceIntent = new Intent(PowerUniGateFloodProof.this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(startServiceIntent);
            } else {
                startService(startServiceIntent);
            }
        }
        DEFihomeService.controlScreenActive = true;
        dialogOpen = false;
        cameraProgress.setVisibility(View.VISIBLE);
        if (cameraIndex != -1) startFrameWatchdog();
    }

    @Override
    protected void onStop() {
        // Unless the help page was opened, it sets `stopRequested`. That ends the loops, and the
        // receive loop's message 10 then leaves this screen.
        super.onStop();
        DEFihomeService.controlScreenActive = false;
        dialogOpen = false;
        if (!helpOpened) stopRequested = true;
        if (httpClient != null) httpClient.getConnectionManager().shutdown();
        System.gc();
    }

    /**
     * Replaced by each `startCameraFetch` and shut down from several places to interrupt a blocked
     * request.
     */
    HttpClient httpClient = null;
    /**
     * Created with no Looper argument during construction on the UI thread, so its messages run
     * there and may touch views. Messages: 1 and 2 show and hide the connection spinner, 3 applies
     * a state word, 7 is ignored, 10 leaves the screen, and 11 waits for a dialog to close and
     * then starts a new receive loop.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages 3 and 7 carry a string; for the other messages this is null and not
            // used.
            String s = (String) msg.obj;
            switch (msg.what) {
                case 1:
                    connectProgress.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    connectProgress.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    // "Lock" also makes both arrows unclickable, and "Unlock" makes them clickable
                    // again.
                    if (s.equals("Lock")) {
                        stopButton.setBackgroundResource(R.drawable.btn_lock);
                        locked = true;
                        upButton.setClickable(false);
                        downButton.setClickable(false);
                        upButton.setBackgroundResource(R.drawable.up_unknown);
                        downButton.setBackgroundResource(R.drawable.down_unknown);
                    } else if (s.equals("Unlock")) {
                        stopButton.setBackgroundResource(R.drawable.stop_btn_selector);
                        upButton.setBackgroundResource(R.drawable.up_btn_selector);
                        downButton.setBackgroundResource(R.drawable.down_btn_selector);
                        locked = false;
                        upButton.setClickable(true);
                        downButton.setClickable(true);
                    } else if (s.equals("Working")) {
                        stopButton.setBackgroundResource(R.drawable.stop_btn_selector);
                        upButton.setBackgroundResource(R.drawable.up_unknown);
                        downButton.setBackgroundResource(R.drawable.down_unknown);
                    } else if (s.equals("Unwork")) {
                        upActive = false;
                        downActive = false;
                        stopButton.setBackgroundResource(R.drawable.stop_unknown);
                        upButton.setBackgroundResource(R.drawable.up_unknown);
                        downButton.setBackgroundResource(R.drawable.down_unknown);
                    }
                    break;
                case 7:
                    break;
                case 10:
                    // Waits on the UI thread up to 16 rounds of 100 ms for the camera thread after
                    // starting the next screen, then finishes this one.
                    if (layoutNumber == 100) {
                        int tries = 0;
                        Intent intentNumberReceiver = new Intent(PowerUniGateFloodProof.this, MainScreen.class);
                        startActivity(intentNumberReceiver);
                        navigatingAway = true;
                        while (fetchingFrame) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ignored) {
                            }
                            if (++tries > 15) break;
                        }
                    } else {
                        int tries = 0;
                        Intent intent = new Intent(PowerUniGateFloodProof.this, LayoutScreen.class);
                        intent.putExtra("LayoutNumber", layoutNumber);
                        startActivity(intent);
                        navigatingAway = true;
                        while (fetchingFrame) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            if (++tries > 15) break;
                        }
                    }
                    finish();
                    break;
                case 11:
                    // Polls `dialogOpen` every 500 ms on the UI thread before starting another
                    // receive loop.
                    while (dialogOpen) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                    startReceiveLoop();
                    break;
            }
        }
    };
    Button speechButton = null;
    /**
     * 100 is both the default and the value that sends message 10 back to MainScreen.
     */
    int layoutNumber = 100;
    /**
     * Holds the four octets read from MasterIP_0 to MasterIP_3 in `onCreate`.
     */
    private int[] masterIp = new int[4];
}
