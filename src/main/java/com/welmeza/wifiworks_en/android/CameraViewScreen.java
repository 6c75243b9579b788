/*
 * Shows up to four network camera feeds at once. Each slot gets a fetch thread that repeatedly
 * sends an HTTP GET with Basic authentication to its configured address. The thread decodes each
 * response into a bitmap and posts it to that slot's ImageView about twice a second. A separate
 * monitor thread per slot checks every 500 ms whether a frame arrived. After more than five misses
 * in a row it shuts down the slot's HTTP client, waits for the fetch thread to stop and starts a
 * new one. Each slot's settings come from shared preferences keyed by a camera index, and a dialog
 * can swap that index.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CameraViewScreen extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Camera index shown in each slot, used as the suffix of the preference keys that hold that
     * camera's name, address and credentials. These are static, so they are shared across
     * instances. onCreate overwrites these 0 to 3 defaults from intent extras, and the change
     * dialogs overwrite them again.
     */
    static int cameraViewNo1 = 0;
    static int cameraViewNo2 = 1;
    static int cameraViewNo3 = 2;
    static int cameraViewNo4 = 3;
    /**
     * Global stop signal read by all eight background loops, both fetch and monitor. Clearing it
     * makes every loop leave after its current request or sleep. Setting it again does not revive
     * loops that already ended; new threads must be started.
     */
    static Boolean running = false;
    TextView cameraName1;
    TextView cameraName2;
    TextView cameraName3;
    TextView cameraName4;
    ImageView cameraImage1 = null;
    ImageView cameraImage2 = null;
    ImageView cameraImage3 = null;
    ImageView cameraImage4 = null;
    /**
     * Latest decoded frame per slot. The fetch thread sets it to null before each request and
     * assigns the decode result afterwards. The monitor treats null as "no frame this check", and
     * the posted UI runnable shows it only when it is non-null at run time.
     */
    private Bitmap frame1 = null;
    private Bitmap frame2 = null;
    private Bitmap frame3 = null;
    private Bitmap frame4 = null;
    ProgressBar progress1 = null;
    ProgressBar progress2 = null;
    ProgressBar progress3 = null;
    ProgressBar progress4 = null;
    String source1 = null;
    String source2 = null;
    String source3 = null;
    String source4 = null;
    /**
     * Account and password per slot are read only once, when a fetch thread starts and builds its
     * Authorization header. Changing them affects only threads started afterwards.
     */
    String account1 = null;
    String account2 = null;
    String account3 = null;
    String account4 = null;
    String password1 = null;
    String password2 = null;
    String password3 = null;
    String password4 = null;
    /**
     * Display names for the selection dialog. Entry i holds the name stored under the key for
     * camera index i, so a dialog choice maps straight to a camera index.
     */
    String[] cameraNames;
    /**
     * Containers hidden and shown together with one slot's widgets when the user taps an image:
     * panel1 with slots 1 and 2, panel2 with slots 3 and 4.
     */
    View panel1 = null;
    View panel2 = null;
    /**
     * Toggle state per image tap. True means the partner slot's widgets are currently hidden, and
     * the next tap on the same image restores them.
     */
    boolean hidden1 = false;
    boolean hidden2 = false;
    boolean hidden3 = false;
    boolean hidden4 = false;
    Button saveButton1 = null;
    Button saveButton2 = null;
    Button saveButton3 = null;
    Button saveButton4 = null;
    Button changeButton1 = null;
    Button changeButton2 = null;
    Button changeButton3 = null;
    Button changeButton4 = null;
    /**
     * Dialog choice shared by all four change dialogs. It is set to the slot's current index when
     * a dialog opens and updated on each tap in the list, then saved on confirm.
     */
    int selectedIndex = 0;
    /**
     * Per-slot stop signal. While it is true, that slot's fetch and monitor loops exit at their
     * next check. It must be false again before new threads start, or they would exit at once.
     */
    boolean switching1 = false;
    boolean switching2 = false;
    boolean switching3 = false;
    boolean switching4 = false;
    /**
     * True from the first pass of a fetch loop until that thread leaves its loop. Monitor
     * restarts, change dialogs and lifecycle handlers poll it to wait, with a bound, for the old
     * thread to finish.
     */
    boolean fetching1 = false;
    boolean fetching2 = false;
    boolean fetching3 = false;
    boolean fetching4 = false;
    /**
     * Consecutive monitor checks that found no frame. The monitor resets it on a frame, the UI
     * runnable resets it when it displays a frame, and the dialogs reset it on restart.
     */
    int failures1 = 0;
    int failures2 = 0;
    int failures3 = 0;
    int failures4 = 0;
    /**
     * True while that slot's monitor loop is running. The change dialogs wait for the fetch thread
     * only while this is also true.
     */
    boolean loopRunning1 = false;
    boolean loopRunning2 = false;
    boolean loopRunning3 = false;
    boolean loopRunning4 = false;

    /**
     * HTTP client per slot, replaced by each new fetch thread. Shutting down its connection
     * manager from another thread makes a request blocked in execute fail. That is how monitors,
     * dialogs and lifecycle handlers cut a stalled fetch short.
     */
    HttpClient client1 = null;
    HttpClient client2 = null;
    HttpClient client3 = null;
    HttpClient client4 = null;

    // Watches the stream and restarts it when no frame has arrived for several checks.
    private void monitorCamera1 () {
        new Thread (new Runnable() {
            @Override
            public void run() {
                // Counts 100 ms waits while a restart waits for the old fetch thread.
                int count = 0;
                // This thread ends when the activity stops or when the slot is switched from the
                // dialog. The dialog then starts a fresh monitor.
                while (running && !switching1) {
                    loopRunning1 = true;
                    // A check that finds frame1 null counts as a miss. This includes checks that
                    // land while a request is in flight, because the fetch thread clears frame1
                    // before each request. Any non-null frame resets the count.
                    if (frame1 == null && running && !switching1) failures1++;
                    else {
                        failures1 = 0;
                        // The spinner is changed through post because this runs off the main
                        // thread, and views may only be touched on it.
                        progress1.post(new Runnable() {
                            @Override
                            public void run() {
                                progress1.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    // The count must exceed 5, so the restart comes on the sixth consecutive miss.
                    // At 500 ms per check that is roughly three seconds without a frame.
                    if (failures1 > 5 && running && !switching1) {
                        progress1.post(new Runnable() {
                            @Override
                            public void run() {
                                progress1.setVisibility(View.VISIBLE);
                            }
                        });
                        failures1 = 0;
                        // Setting switching1 makes the fetch loop leave. The shutdown aborts a
                        // request blocked in execute, so the loop gets to that check without
                        // waiting for a network timeout.
                        switching1 = true;
                        if (client1 != null) {
                            client1.getConnectionManager().shutdown();
                        }
                        count = 0;
                        // Waits for the old fetch thread to clear fetching1, for at most 100
                        // checks of 100 ms, about ten seconds. After that it restarts anyway.
                        while (fetching1) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {}
                            if (++count > 100) break;
                        }
                        // Cleared before starting the new fetch thread, or the new loop would see
                        // switching1 and exit at once. Because it is cleared before this loop's
                        // own condition is checked again, this monitor keeps running.
                        switching1 = false;
                        streamCamera1 ();
                    }
                    try {
                        // Sets the check rate to twice a second. The miss threshold above counts
                        // in these steps.
                        Thread.sleep (500);
                    } catch (InterruptedException e) {}
                }
                // Tells the change dialog that this monitor has stopped, so its wait for the fetch
                // thread ends.
                loopRunning1 = false;
            }
        }).start();
    }

    /**
     * Monitor for slot 2. It follows monitorCamera1 step by step but touches only the slot 2
     * fields, so a stall or restart here leaves the other slots running.
     */
    private void monitorCamera2 () {
        new Thread (new Runnable() {
            @Override
            public void run() {
                int count = 0;
                while (running && !switching2) {
                    loopRunning2 = true;
                    if (frame2 == null && running && !switching2) failures2++;
                    else {
                        failures2 = 0;
                        progress2.post(new Runnable() {
                            @Override
                            public void run() {
                                progress2.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    if (failures2 > 5 && running && !switching2) {
                        progress2.post(new Runnable() {
                            @Override
                            public void run() {
                                progress2.setVisibility(View.VISIBLE);
                            }
                        });
                        failures2 = 0;
                        switching2 = true;
                        if (client2 != null) {
                            client2.getConnectionManager().shutdown();
                        }
                        count = 0;
                        while (fetching2) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {}
                            if (++count > 100) break;
                        }
                        switching2 = false;
                        streamCamera2 ();
                    }
                    try {
                        Thread.sleep (500);
                    } catch (InterruptedException e) {}
                }
                loopRunning2 = false;
            }
        }).start();
    }

    /**
     * Monitor for slot 3, using only the slot 3 fields. Same miss threshold, 500 ms pacing and
     * bounded wait as the slot 1 monitor.
     */
    private void monitorCamera3 () {
        new Thread (new Runnable() {
            @Override
            public void run() {
                int count = 0;
                while (running && !switching3) {
                    loopRunning3 = true;
                    if (frame3 == null && running && !switching3) failures3++;
                    else {
                        failures3 = 0;
                        progress3.post(new Runnable() {
                            @Override
                            public void run() {
                                progress3.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    if (failures3 > 5 && running && !switching3) {
                        progress3.post(new Runnable() {
                            @Override
                            public void run() {
                                progress3.setVisibility(View.VISIBLE);
                            }
                        });
                        failures3 = 0;
                        switching3 = true;
                        if (client3 != null) {
                            client3.getConnectionManager().shutdown();
                        }
                        count = 0;
                        while (fetching3) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {}
                            if (++count > 100) break;
                        }
                        switching3 = false;
                        streamCamera3 ();
                    }
                    try {
                        Thread.sleep (500);
                    } catch (InterruptedException e) {}
                }
                loopRunning3 = false;
            }
        }).start();
    }

    /**
     * Monitor for slot 4, using only the slot 4 fields. Same miss threshold, 500 ms pacing and
     * bounded wait as the slot 1 monitor.
     */
    private void monitorCamera4 () {
        new Thread (new Runnable() {
            @Override
            public void run() {
                int count = 0;
                while (running && !switching4) {
                    loopRunning4 = true;
                    if (frame4 == null && running && !switching4) failures4++;
                    else {
                        failures4 = 0;
                        progress4.post(new Runnable() {
                            @Override
                            public void run() {
                                progress4.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    if (failures4 > 5 && running && !switching4) {
                        progress4.post(new Runnable() {
                            @Override
                            public void run() {
                                progress4.setVisibility(View.VISIBLE);
                            }
                        });
                        failures4 = 0;
                        switching4 = true;
                        if (client4 != null) {
                            client4.getConnectionManager().shutdown();
                        }
                        count = 0;
                        while (fetching4) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {}
                            if (++count > 100) break;
                        }
                        switching4 = false;
                        streamCamera4 ();
                    }
                    try {
                        Thread.sleep (500);
                    } catch (InterruptedException e) {}
                }
                loopRunning4 = false;
            }
        }).start();
    }

    // Polls the camera URL with basic auth and shows each decoded frame.
    private void streamCamera1 () {

        new Thread (new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                String userName;
                String passWord;
                String loginPassword;

                // A fresh client per thread, stored in the field so other threads can shut it
                // down. Any earlier client for this slot is simply replaced.
                client1 = new DefaultHttpClient();
                HttpGet httpGet;
                // If the address cannot form a valid URI, the thread returns before its loop and
                // fetching1 stays false. The monitor then keeps counting misses and retries after
                // every sixth one.
                try {
                    httpGet = new HttpGet("http://" + source1);
                } catch (Exception e) {
                    return;
                }
                userName = account1;
                passWord = password1;
                // The header value is Base64 of "account:password". For example, account "a" and
                // password "b" give "a:b", which encodes to "YTpi". NO_WRAP keeps the result on
                // one line so no line break ends up inside the header.
                loginPassword = userName + ":" + passWord;
                String encoding = Base64.encodeToString(loginPassword.getBytes(), Base64.NO_WRAP);
                httpGet.setHeader("Authorization", "Basic " + encoding);
                // One GET per pass, reusing the same request object and header until the activity
                // stops or the slot is switched.
                while (running && !switching1) {
                    // Set on each pass and cleared only after the loop, so any waiter sees true
                    // until this thread is really done.
                    fetching1 = true;
                    try {
                        // Cleared first so the monitor counts a miss if this request throws or the
                        // body does not decode.
                        frame1 = null;
                        HttpResponse httpResponse = client1.execute(httpGet);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        in = httpEntity.getContent();
                        // decodeStream returns null for a body that is not an image, such as an
                        // error page. That leaves frame1 null as well.
                        frame1 = BitmapFactory.decodeStream(in);
                        // frame1 is read again when the runnable runs on the main thread. By then
                        // the fetch thread may already have cleared it for the next request, and
                        // in that case nothing is drawn.
                        cameraImage1.post(new Runnable() {
                            @Override
                            public void run() {
                                if (frame1 != null) {
                                    progress1.setVisibility(View.INVISIBLE);
                                    cameraImage1.setImageBitmap(frame1);
                                    // Resetting here as well as in the monitor makes a displayed
                                    // frame restart the miss count at once.
                                    failures1 = 0;
                                }
                            }
                        });
                        try {
                            // Caps the rate at about two frames a second. A failed request skips
                            // this pause, so the loop retries right away.
                            Thread.sleep(500);
                        } catch (InterruptedException e2) {
                        }
                    } catch (Exception e) {
                        // Any failure, including the one caused when another thread shuts down the
                        // client, shows this slot's spinner.
                        progress1.post(new Runnable() {
                            @Override
                            public void run() {
                                progress1.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                // Closes the last response stream after the loop. Any exception here is ignored,
                // including the one thrown when no response was ever read.
                try {
                    in.close ();
                } catch (Exception e) {}
                // Signals every waiter that this fetch thread has finished.
                fetching1 = false;
            }
        }).start();
    }

    /**
     * Fetch thread for slot 2. It follows streamCamera1 but reads source2, account2 and password2
     * and writes frame2, client2 and fetching2.
     */
    private void streamCamera2 () {

        new Thread (new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                String userName;
                String passWord;
                String loginPassword;

                client2 = new DefaultHttpClient();
                HttpGet httpGet;
                try {
                    httpGet = new HttpGet("http://" + source2);
                } catch (Exception e) {
                    return;
                }
                userName = account2;
                passWord = password2;
                loginPassword = userName + ":" + passWord;
                String encoding = Base64.encodeToString(loginPassword.getBytes(), Base64.NO_WRAP);
                httpGet.setHeader("Authorization", "Basic " + encoding);
                while (running && !switching2) {
                    fetching2 = true;
                    try {
                        frame2 = null;
                        HttpResponse httpResponse = client2.execute(httpGet);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        in = httpEntity.getContent();
                        frame2 = BitmapFactory.decodeStream(in);
                        cameraImage2.post(new Runnable() {
                            @Override
                            public void run() {
                                if (frame2 != null) {
                                    progress2.setVisibility(View.INVISIBLE);
                                    cameraImage2.setImageBitmap(frame2);
                                    failures2 = 0;
                                }
                            }
                        });
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e2) {
                        }
                    } catch (Exception e) {
                        progress2.post(new Runnable() {
                            @Override
                            public void run() {
                                progress2.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                try {
                    in.close ();
                } catch (Exception e) {}
                fetching2 = false;
            }
        }).start();
    }

    /**
     * Fetch thread for slot 3, using only the slot 3 fields. Same request, decode, post and 500 ms
     * pacing as streamCamera1.
     */
    private void streamCamera3 () {

        new Thread (new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                String userName;
                String passWord;
                String loginPassword;

                client3 = new DefaultHttpClient();
                HttpGet httpGet;
                try {
                    httpGet = new HttpGet("http://" + source3);
                } catch (Exception e) {
                    return;
                }
                userName = account3;
                passWord = password3;
                loginPassword = userName + ":" + passWord;
                String encoding = Base64.encodeToString(loginPassword.getBytes(), Base64.NO_WRAP);
                httpGet.setHeader("Authorization", "Basic " + encoding);
                while (running && !switching3) {
                    fetching3 = true;
                    try {
                        frame3 = null;
                        HttpResponse httpResponse = client3.execute(httpGet);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        in = httpEntity.getContent();
                        frame3 = BitmapFactory.decodeStream(in);
                        cameraImage3.post(new Runnable() {
                            @Override
                            public void run() {
                                if (frame3 != null) {
                                    progress3.setVisibility(View.INVISIBLE);
                                    cameraImage3.setImageBitmap(frame3);
                                    failures3 = 0;
                                }
                            }
                        });
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e2) {
                        }
                    } catch (Exception e) {
                        progress3.post(new Runnable() {
                            @Override
                            public void run() {
                                progress3.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                try {
                    in.close ();
                } catch (Exception e) {}
                fetching3 = false;
            }
        }).start();
    }

    /**
     * Fetch thread for slot 4, using only the slot 4 fields. Same request, decode, post and 500 ms
     * pacing as streamCamera1.
     */
    private void streamCamera4 () {

        new Thread (new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                String userName;
                String passWord;
                String loginPassword;

                client4 = new DefaultHttpClient();
                HttpGet httpGet;
                try {
                    httpGet = new HttpGet("http://" + source4);
                } catch (Exception e) {
                    return;
                }
                userName = account4;
                passWord = password4;
                loginPassword = userName + ":" + passWord;
                String encoding = Base64.encodeToString(loginPassword.getBytes(), Base64.NO_WRAP);
                httpGet.setHeader("Authorization", "Basic " + encoding);
                while (running && !switching4) {
                    fetching4 = true;
                    try {
                        frame4 = null;
                        HttpResponse httpResponse = client4.execute(httpGet);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        in = httpEntity.getContent();
                        frame4 = BitmapFactory.decodeStream(in);
                        cameraImage4.post(new Runnable() {
                            @Override
                            public void run() {
                                if (frame4 != null) {
                                    progress4.setVisibility(View.INVISIBLE);
                                    cameraImage4.setImageBitmap(frame4);
                                    failures4 = 0;
                                }
                            }
                        });
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e2) {
                        }
                    } catch (Exception e) {
                        progress4.post(new Runnable() {
                            @Override
                            public void run() {
                                progress4.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                try {
                    in.close ();
                } catch (Exception e) {}
                fetching4 = false;
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Stops every loop before the clients are shut down, so threads whose requests fail from
        // the shutdown leave their loops instead of retrying.
        running = false;
        // When the shared standby flag is set, the back key first starts another package's standby
        // activity by its explicit component name.
        if (DEFihomeService.returnToStandBy) {
            Intent intent = new Intent();
            intent.setClassName("com.welmeza.DEFi_Desktop.android", "com.welmeza.DEFi_Desktop.android.StandByScreen");
            startActivity(intent);
        }
        // Shutting down each existing client unblocks any request still waiting on the network.
        if (client1 != null) {
            client1.getConnectionManager().shutdown();
        }
        if (client2 != null) {
            client2.getConnectionManager().shutdown();
        }
        if (client3 != null) {
            client3.getConnectionManager().shutdown();
        }
        if (client4 != null) {
            client4.getConnectionManager().shutdown();
        }
        // Waits for all fetch threads to clear their flags, breaking once the counter passes 15.
        // That is at most 16 sleeps of 100 ms, about 1.6 seconds. This runs on the main thread.
        int count = 0;
        while (fetching1 || fetching2 || fetching3 || fetching4) {
            try {
                Thread.sleep(100);
            } catch (Exception e2) { }
            if (++count > 15) {
                break;
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Root of external storage, used only by the save buttons below.
        File sdcard = Environment.getExternalStorageDirectory();
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener listener;
        String directory;
        File file;
        File file2;
        FileOutputStream outputStream;
        Toast toast;

        // Image taps toggle an enlarged view, change buttons open the camera picker, and save
        // buttons write the shown frame to a PNG file.
        switch (v.getId()) {
            case R.id.CameraImage_1:
                // Tapping image 1 hides its row container and all of slot 2's widgets, leaving
                // slot 1 alone in that area. A second tap restores them.
                if (hidden1) {
                    panel1.setVisibility(View.VISIBLE);
                    cameraImage2.setVisibility(View.VISIBLE);
                    cameraName2.setVisibility(View.VISIBLE);
                    // Restoring makes slot 2's spinner visible. The slot 2 monitor hides it again
                    // at its next check that finds a frame.
                    progress2.setVisibility(View.VISIBLE);
                    saveButton2.setVisibility(View.VISIBLE);
                    changeButton2.setVisibility(View.VISIBLE);
                    hidden1 = false;
                }
                else {
                    panel1.setVisibility(View.GONE);
                    cameraImage2.setVisibility(View.GONE);
                    cameraName2.setVisibility(View.GONE);
                    progress2.setVisibility(View.GONE);
                    saveButton2.setVisibility(View.GONE);
                    changeButton2.setVisibility(View.GONE);
                    hidden1 = true;
                }
                break;
            // Image 2 pairs with slot 1 the same way image 1 pairs with slot 2, using panel1 and
            // hidden2.
            case R.id.CameraImage_2:
                if (hidden2) {
                    panel1.setVisibility(View.VISIBLE);
                    cameraImage1.setVisibility(View.VISIBLE);
                    cameraName1.setVisibility(View.VISIBLE);
                    progress1.setVisibility(View.VISIBLE);
                    saveButton1.setVisibility(View.VISIBLE);
                    changeButton1.setVisibility(View.VISIBLE);
                    hidden2 = false;
                }
                else {
                    panel1.setVisibility(View.GONE);
                    cameraImage1.setVisibility(View.GONE);
                    cameraName1.setVisibility(View.GONE);
                    progress1.setVisibility(View.GONE);
                    saveButton1.setVisibility(View.GONE);
                    changeButton1.setVisibility(View.GONE);
                    hidden2 = true;
                }
                break;
            // Image 3 hides or restores panel2 and slot 4's widgets, tracked by hidden3.
            case R.id.CameraImage_3:
                if (hidden3) {
                    panel2.setVisibility(View.VISIBLE);
                    cameraImage4.setVisibility(View.VISIBLE);
                    cameraName4.setVisibility(View.VISIBLE);
                    progress4.setVisibility(View.VISIBLE);
                    saveButton4.setVisibility(View.VISIBLE);
                    changeButton4.setVisibility(View.VISIBLE);
                    hidden3 = false;
                }
                else {
                    panel2.setVisibility(View.GONE);
                    cameraImage4.setVisibility(View.GONE);
                    cameraName4.setVisibility(View.GONE);
                    progress4.setVisibility(View.GONE);
                    saveButton4.setVisibility(View.GONE);
                    changeButton4.setVisibility(View.GONE);
                    hidden3 = true;
                }
                break;
            // Image 4 hides or restores panel2 and slot 3's widgets, tracked by hidden4.
            case R.id.CameraImage_4:
                if (hidden4) {
                    panel2.setVisibility(View.VISIBLE);
                    cameraImage3.setVisibility(View.VISIBLE);
                    cameraName3.setVisibility(View.VISIBLE);
                    progress3.setVisibility(View.VISIBLE);
                    saveButton3.setVisibility(View.VISIBLE);
                    changeButton3.setVisibility(View.VISIBLE);
                    hidden4 = false;
                }
                else {
                    panel2.setVisibility(View.GONE);
                    cameraImage3.setVisibility(View.GONE);
                    cameraName3.setVisibility(View.GONE);
                    progress3.setVisibility(View.GONE);
                    saveButton3.setVisibility(View.GONE);
                    changeButton3.setVisibility(View.GONE);
                    hidden4 = true;
                }
                break;
            case R.id.ChangeCamera_1:
                // Setting switching1 when the dialog opens makes the slot's fetch and monitor
                // threads exit, so the slot stops updating while the user chooses.
                switching1 = true;
                // Starts from the current camera, so confirming without tapping an entry keeps the
                // same index and just restarts the slot.
                selectedIndex = cameraViewNo1;
                // The dialog cannot be cancelled by back or an outside tap. One of its two buttons
                // therefore always runs, and both restart the slot's threads.
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraNames, cameraViewNo1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }
                        })
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saves the choice under CameraViewNo_1, then reads it back below.
                                // apply updates the in-memory preferences at once, so the getInt a
                                // few lines later sees the new value.
                                SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("CameraViewNo_1", selectedIndex);
                                editor.apply();
                                // Before restarting, the old client is shut down. The handler
                                // waits while both fetching1 and loopRunning1 are true, for at
                                // most 100 checks of 100 ms on the main thread.
                                failures1 = 0;
                                if (client1 != null) {
                                    client1.getConnectionManager().shutdown();
                                }
                                int count = 0;
                                while (fetching1 && loopRunning1) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e2) {}
                                    if (++count > 100) break;
                                }
                                // Reloads the slot from the new camera's keys. For example,
                                // choosing index 2 reads CameraName_2, CameraSource_2,
                                // CameraAccount_2 and CameraPassword_2.
                                cameraViewNo1 = preferences.getInt("CameraViewNo_1", 0);
                                cameraName1.setText(preferences.getString("CameraName_" + cameraViewNo1, getResources().getString(R.string.DefaultCameraName)));
                                source1 = preferences.getString("CameraSource_" + cameraViewNo1, null);
                                account1 = preferences.getString("CameraAccount_" + cameraViewNo1, null);
                                password1 = preferences.getString("CameraPassword_" + cameraViewNo1, null);
                                // Cleared only after the new settings are in place, and before the
                                // threads start, so the new loops do not exit immediately.
                                switching1 = false;
                                // Both threads are started because the old monitor left its loop
                                // when switching1 was set.
                                streamCamera1();
                                monitorCamera1();
                            }
                        });
                // Cancel restarts the same camera with unchanged settings, using the same
                // shutdown, wait and restart order as the confirm button.
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        failures1 = 0;
                        if (client1 != null) {
                            client1.getConnectionManager().shutdown();
                        }
                        int count = 0;
                        while (fetching1 && loopRunning1) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {}
                            if (++count > 100) break;
                        }
                        switching1 = false;
                        streamCamera1();
                        monitorCamera1();
                    }
                };
                builder.setNegativeButton(R.string.Cancel, listener)
                        .show();
                break;
            // Slot 2 picker. Same order as slot 1: mark the slot as switching, save the choice
            // under CameraViewNo_2, reload the settings, clear switching2, then start both
            // threads.
            case R.id.ChangeCamera_2:
                switching2 = true;
                selectedIndex = cameraViewNo2;
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraNames, cameraViewNo2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }
                        })
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("CameraViewNo_2", selectedIndex);
                                editor.apply();
                                failures2 = 0;
                                if (client2 != null) {
                                    client2.getConnectionManager().shutdown();
                                }
                                int count = 0;
                                while (fetching2 && loopRunning2) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e2) {}
                                    if (++count > 100) break;
                                }
                                cameraViewNo2 = preferences.getInt("CameraViewNo_2", 0);
                                cameraName2.setText(preferences.getString("CameraName_" + cameraViewNo2, getResources().getString(R.string.DefaultCameraName)));
                                source2 = preferences.getString("CameraSource_" + cameraViewNo2, null);
                                account2 = preferences.getString("CameraAccount_" + cameraViewNo2, null);
                                password2 = preferences.getString("CameraPassword_" + cameraViewNo2, null);
                                switching2 = false;
                                streamCamera2();
                                monitorCamera2();
                            }
                        });
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        failures2 = 0;
                        if (client2 != null) {
                            client2.getConnectionManager().shutdown();
                        }
                        int count = 0;
                        while (fetching2 && loopRunning2) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {}
                            if (++count > 100) break;
                        }
                        switching2 = false;
                        streamCamera2();
                        monitorCamera2();
                    }
                };
                builder.setNegativeButton(R.string.Cancel, listener)
                        .show();
                break;
            // Slot 3 picker, using CameraViewNo_3 and the slot 3 fields in the same order as slot
            // 1.
            case R.id.ChangeCamera_3:
                switching3 = true;
                selectedIndex = cameraViewNo3;
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraNames, cameraViewNo3, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }
                        })
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("CameraViewNo_3", selectedIndex);
                                editor.apply();
                                failures3 = 0;
                                if (client3 != null) {
                                    client3.getConnectionManager().shutdown();
                                }
                                int count = 0;
                                while (fetching3 && loopRunning3) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e2) {}
                                    if (++count > 100) break;
                                }
                                cameraViewNo3 = preferences.getInt("CameraViewNo_3", 0);
                                cameraName3.setText(preferences.getString("CameraName_" + cameraViewNo3, getResources().getString(R.string.DefaultCameraName)));
                                source3 = preferences.getString("CameraSource_" + cameraViewNo3, null);
                                account3 = preferences.getString("CameraAccount_" + cameraViewNo3, null);
                                password3 = preferences.getString("CameraPassword_" + cameraViewNo3, null);
                                switching3 = false;
                                streamCamera3();
                                monitorCamera3();
                            }
                        });
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        failures3 = 0;
                        if (client3 != null) {
                            client3.getConnectionManager().shutdown();
                        }
                        int count = 0;
                        while (fetching3 && loopRunning3) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {}
                            if (++count > 100) break;
                        }
                        switching3 = false;
                        streamCamera3();
                        monitorCamera3();
                    }
                };
                builder.setNegativeButton(R.string.Cancel, listener)
                        .show();
                break;
            // Slot 4 picker, using CameraViewNo_4 and the slot 4 fields in the same order as slot
            // 1.
            case R.id.ChangeCamera_4:
                switching4 = true;
                selectedIndex = cameraViewNo4;
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraNames, cameraViewNo4, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }
                        })
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("CameraViewNo_4", selectedIndex);
                                editor.apply();
                                failures4 = 0;
                                if (client4 != null) {
                                    client4.getConnectionManager().shutdown();
                                }
                                int count = 0;
                                while (fetching4 && loopRunning4) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e2) {}
                                    if (++count > 100) break;
                                }
                                cameraViewNo4 = preferences.getInt("CameraViewNo_4", 0);
                                cameraName4.setText(preferences.getString("CameraName_" + cameraViewNo4, getResources().getString(R.string.DefaultCameraName)));
                                source4 = preferences.getString("CameraSource_" + cameraViewNo4, null);
                                account4 = preferences.getString("CameraAccount_" + cameraViewNo4, null);
                                password4 = preferences.getString("CameraPassword_" + cameraViewNo4, null);
                                switching4 = false;
                                streamCamera4();
                                monitorCamera4();
                            }
                        });
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        failures4 = 0;
                        if (client4 != null) {
                            client4.getConnectionManager().shutdown();
                        }
                        int count = 0;
                        while (fetching4 && loopRunning4) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {}
                            if (++count > 100) break;
                        }
                        switching4 = false;
                        streamCamera4();
                        monitorCamera4();
                    }
                };
                builder.setNegativeButton(R.string.Cancel, listener)
                        .show();
                break;
            case R.id.SaveImage_1:
                // Files go into a fixed folder under the storage root, then into a subfolder named
                // after the camera as currently shown in the slot's title.
                directory = sdcard.getPath() + "/DEFihome_Picture";
                file = new File(directory);
                // mkdir creates only one level and its result is ignored. The parent is made first
                // so the per-camera subfolder can be created under it.
                if (!file.exists()) {
                    file.mkdir();
                }
                directory = directory + "/" + cameraName1.getText().toString();
                file2 = new File(directory);
                if (!file2.exists()) {
                    file2.mkdir();
                }
                // The file name is the camera name plus a timestamp. The pattern runs month and
                // day together as MMdd, uses kk for hours 1 to 24, and separates time parts with
                // underscores. It ends in .png.
                file2 = new File(directory,
                        cameraName1.getText().toString() + "_" + DateFormat.format("yyyy-MMdd kk_mm_ss", new Date().getTime()) + ".png");
                try {
                    outputStream = new FileOutputStream(file2);
                    ((BitmapDrawable) cameraImage1.getDrawable()).getBitmap().compress (Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    // The toast is reached only after the stream is written and closed without an
                    // exception.
                    toast = Toast.makeText(this, getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT);
                    toast.show();
                } catch (FileNotFoundException e) {
                    Log.d("FileNotFoundException", " ");
                } catch (IOException e1) {
                    Log.d("IO2Exception", " ");
                }
                break;
            // Same save steps for slot 2, using cameraName2 for the folder and file name and
            // cameraImage2 for the bitmap.
            case R.id.SaveImage_2:
                directory = sdcard.getPath() + "/DEFihome_Picture";
                file = new File(directory);
                if (!file.exists()) {
                    file.mkdir();
                }
                directory = directory + "/" + cameraName2.getText().toString();
                file2 = new File(directory);
                if (!file2.exists()) {
                    file2.mkdir();
                }
                file2 = new File(directory,
                        cameraName2.getText().toString() + "_" + DateFormat.format("yyyy-MMdd kk_mm_ss", new Date().getTime()) + ".png");
                try {
                    outputStream = new FileOutputStream(file2);
                    ((BitmapDrawable) cameraImage2.getDrawable()).getBitmap().compress (Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    toast = Toast.makeText(this, getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT);
                    toast.show();
                } catch (FileNotFoundException e) {
                    Log.d("FileNotFoundException", " ");
                } catch (IOException e1) {
                    Log.d("IO2Exception", " ");
                }
                break;
            // Same save steps for slot 3, using cameraName3 and cameraImage3.
            case R.id.SaveImage_3:
                directory = sdcard.getPath() + "/DEFihome_Picture";
                file = new File(directory);
                if (!file.exists()) {
                    file.mkdir();
                }
                directory = directory + "/" + cameraName3.getText().toString();
                file2 = new File(directory);
                if (!file2.exists()) {
                    file2.mkdir();
                }
                file2 = new File(directory,
                        cameraName3.getText().toString() + "_" + DateFormat.format("yyyy-MMdd kk_mm_ss", new Date().getTime()) + ".png");
                try {
                    outputStream = new FileOutputStream(file2);
                    ((BitmapDrawable) cameraImage3.getDrawable()).getBitmap().compress (Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    toast = Toast.makeText(this, getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT);
                    toast.show();
                } catch (FileNotFoundException e) {
                    Log.d("FileNotFoundException", " ");
                } catch (IOException e1) {
                    Log.d("IO2Exception", " ");
                }
                break;
            // Same save steps for slot 4, using cameraName4 and cameraImage4.
            case R.id.SaveImage_4:
                directory = sdcard.getPath() + "/DEFihome_Picture";
                file = new File(directory);
                if (!file.exists()) {
                    file.mkdir();
                }
                directory = directory + "/" + cameraName4.getText().toString();
                file2 = new File(directory);
                if (!file2.exists()) {
                    file2.mkdir();
                }
                file2 = new File(directory,
                        cameraName4.getText().toString() + "_" + DateFormat.format("yyyy-MMdd kk_mm_ss", new Date().getTime()) + ".png");
                try {
                    outputStream = new FileOutputStream(file2);
                    ((BitmapDrawable) cameraImage4.getDrawable()).getBitmap().compress (Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    toast = Toast.makeText(this, getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT);
                    toast.show();
                } catch (FileNotFoundException e) {
                    Log.d("FileNotFoundException", " ");
                } catch (IOException e1) {
                    Log.d("IO2Exception", " ");
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs LocaleHelper.apply on the application context after each configuration change
        // delivered to this activity.
        LocaleHelper.apply(getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any thread starts, so the fetch loops started at the end of this method do
        // not exit at their first check.
        running = true;
        setContentView(R.layout.camera_view_screen);
        SharedPreferences preferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Context.MODE_PRIVATE);
        Intent intent = getIntent();
        intent.getIntExtra("Camera NO.", 0);
        preferences.getInt("NumberOfCameras", 0);
        panel1 = findViewById(R.id.View02);
        panel2 = findViewById(R.id.View03);
        cameraName1 = findViewById(R.id.CameraName_1);
        cameraName2 = findViewById(R.id.CameraName_2);
        cameraName3 = findViewById(R.id.CameraName_3);
        cameraName4 = findViewById(R.id.CameraName_4);
        cameraImage1 = findViewById(R.id.CameraImage_1);
        // Image clicks go to onClick, which toggles the enlarged layout for that slot.
        cameraImage1.setOnClickListener(this);
        cameraImage2 = findViewById(R.id.CameraImage_2);
        cameraImage2.setOnClickListener(this);
        cameraImage3 = findViewById(R.id.CameraImage_3);
        cameraImage3.setOnClickListener(this);
        cameraImage4 = findViewById(R.id.CameraImage_4);
        cameraImage4.setOnClickListener(this);
        progress1 = findViewById(R.id.ProgressBar1);
        progress2 = findViewById(R.id.ProgressBar2);
        progress3 = findViewById(R.id.ProgressBar3);
        progress4 = findViewById(R.id.ProgressBar4);
        saveButton1 = findViewById(R.id.SaveImage_1);
        saveButton1.setOnClickListener(this);
        saveButton2 = findViewById(R.id.SaveImage_2);
        saveButton2.setOnClickListener(this);
        saveButton3 = findViewById(R.id.SaveImage_3);
        saveButton3.setOnClickListener(this);
        saveButton4 = findViewById(R.id.SaveImage_4);
        saveButton4.setOnClickListener(this);
        changeButton1 = findViewById(R.id.ChangeCamera_1);
        changeButton1.setOnClickListener(this);
        changeButton2 = findViewById(R.id.ChangeCamera_2);
        changeButton2.setOnClickListener(this);
        changeButton3 = findViewById(R.id.ChangeCamera_3);
        changeButton3.setOnClickListener(this);
        changeButton4 = findViewById(R.id.ChangeCamera_4);
        changeButton4.setOnClickListener(this);
        intent = getIntent();
        // Slot indexes come from intent extras. Without extras, slots 1 to 4 show cameras 0 to 3.
        cameraViewNo1 = intent.getIntExtra("CameraViewNo_1", 0);
        cameraViewNo2 = intent.getIntExtra("CameraViewNo_2", 1);
        cameraViewNo3 = intent.getIntExtra("CameraViewNo_3", 2);
        cameraViewNo4 = intent.getIntExtra("CameraViewNo_4", 3);
        // A missing name falls back to the default camera name string. Missing address, account or
        // password stay null.
        cameraName1.setText(preferences.getString("CameraName_" + cameraViewNo1, getResources().getString(R.string.DefaultCameraName)));
        cameraName2.setText(preferences.getString("CameraName_" + cameraViewNo2, getResources().getString(R.string.DefaultCameraName)));
        cameraName3.setText(preferences.getString("CameraName_" + cameraViewNo3, getResources().getString(R.string.DefaultCameraName)));
        cameraName4.setText(preferences.getString("CameraName_" + cameraViewNo4, getResources().getString(R.string.DefaultCameraName)));
        source1 = preferences.getString("CameraSource_" + cameraViewNo1, null);
        source2 = preferences.getString("CameraSource_" + cameraViewNo2, null);
        source3 = preferences.getString("CameraSource_" + cameraViewNo3, null);
        source4 = preferences.getString("CameraSource_" + cameraViewNo4, null);
        account1 = preferences.getString("CameraAccount_" + cameraViewNo1, null);
        account2 = preferences.getString("CameraAccount_" + cameraViewNo2, null);
        account3 = preferences.getString("CameraAccount_" + cameraViewNo3, null);
        account4 = preferences.getString("CameraAccount_" + cameraViewNo4, null);
        password1 = preferences.getString("CameraPassword_" + cameraViewNo1, null);
        password2 = preferences.getString("CameraPassword_" + cameraViewNo2, null);
        password3 = preferences.getString("CameraPassword_" + cameraViewNo3, null);
        password4 = preferences.getString("CameraPassword_" + cameraViewNo4, null);
        // The picker list is sized from NumberOfCameras. With a count of 0 the dialogs show an
        // empty list.
        cameraNames = new String[preferences.getInt("NumberOfCameras", 0)];
        for (int i = 0; i < preferences.getInt("NumberOfCameras", 0); i++) {
            cameraNames[i] = preferences.getString("CameraName_" + i, getResources().getString(R.string.DefaultCameraName));
        }
        // LocaleHelper.apply is called on this activity only when the ShowLandscape preference is
        // false.
        if (!preferences.getBoolean("ShowLandscape", false)) {
            LocaleHelper.apply(this);
        }
        // Only fetch threads start here. The monitors start in onStart, which the framework calls
        // after onCreate.
        streamCamera1 ();
        streamCamera2 ();
        streamCamera3 ();
        streamCamera4 ();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops every loop and clears the shared standby flag, so a later back press elsewhere
        // does not jump to the standby screen.
        running = false;
        DEFihomeService.returnToStandBy = false;
        // Recycling frees each bitmap's pixel memory at once instead of waiting for collection.
        if (frame1 != null) {
            frame1.recycle();
            frame1 = null;
        }
        if (frame2 != null) {
            frame2.recycle();
            frame2 = null;
        }
        if (frame3 != null) {
            frame3.recycle();
        }
        if (frame4 != null) {
            frame4.recycle();
        }
        // Requests, but does not force, a garbage collection after the frames are released.
        System.gc();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves a long press unconsumed.
        return false;
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Losing the foreground stops all threads and closes the screen. Showing the cameras again
        // needs a new launch of this activity.
        running = false;
        if (client1 != null) {
            client1.getConnectionManager().shutdown();
        }
        if (client2 != null) {
            client2.getConnectionManager().shutdown();
        }
        if (client3 != null) {
            client3.getConnectionManager().shutdown();
        }
        if (client4 != null) {
            client4.getConnectionManager().shutdown();
        }
        // Same bounded wait as on back press: at most 16 checks of 100 ms for all fetch flags to
        // clear before finish.
        int count = 0;
        while (fetching1 || fetching2 || fetching3 || fetching4) {
            try {
                Thread.sleep(100);
            } catch (Exception e2) { }
            if (++count > 15) {
                break;
            }
        }
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // running is set again before the monitors start, so their loops run. The fetch threads
        // were already started in onCreate.
        running = true;
        monitorCamera1 ();
        monitorCamera2 ();
        monitorCamera3 ();
        monitorCamera4 ();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same shutdown as onPause, plus clearing the shared standby flag.
        running = false;
        DEFihomeService.returnToStandBy = false;
        if (client1 != null) {
            client1.getConnectionManager().shutdown();
        }
        if (client2 != null) {
            client2.getConnectionManager().shutdown();
        }
        if (client3 != null) {
            client3.getConnectionManager().shutdown();
        }
        if (client4 != null) {
            client4.getConnectionManager().shutdown();
        }
        // Waits at most about 1.6 seconds for the fetch threads before finishing the activity.
        int count = 0;
        while (fetching1 || fetching2 || fetching3 || fetching4) {
            try {
                Thread.sleep(100);
            } catch (Exception e2) { }
            if (++count > 15) {
                break;
            }
        }
        finish();
    }
}
