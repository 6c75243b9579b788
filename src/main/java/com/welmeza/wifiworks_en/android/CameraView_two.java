/*
 * Shows two network cameras side by side by polling each camera's HTTP source for one image at a
 * time and decoding it into a bitmap on a background thread. onCreate loads each camera's name,
 * source and credentials from shared preferences and starts streamImage1/streamImage2; onStart
 * starts a watchdog per camera that restarts a stream once it has gone about three seconds without
 * a frame. The change buttons open a chooser that stops one camera's threads, switches it to
 * another stored camera and starts fresh threads, and the save buttons write the displayed frame
 * as a PNG. UI callbacks and worker threads coordinate only through plain fields (running, stop,
 * loading, fetching, failCount), so every loop polls these flags rather than being interrupted.
 * Back, pause and stop all clear running, shut down both HTTP clients, wait briefly for the
 * loaders and finish the activity.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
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

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CameraView_two extends Activity implements View.OnClickListener {
    /**
     * Master run flag read by every worker loop; the loops exit at their next check once it is
     * false. It is static, so every instance of this activity shares it.
     */
    static Boolean running=false;
    /**
     * Index of the camera shown in slot 1, used to build preference keys such as "CameraName_"
     * plus the index; onCreate overwrites it from the intent and the chooser overwrites it from
     * preferences.
     */
    static int cameraNo1=0;
    static int cameraNo2=1;
    TextView cameraNameView1;
    TextView cameraNameView2;
    ImageView imageView1=null;
    ImageView imageView2=null;
    /**
     * Latest decoded frame for slot 1. The stream loop nulls it before each request, so the
     * watchdog sees null while a request is hanging or has failed.
     */
    private Bitmap bitmap1=null;
    private Bitmap bitmap2=null;
    ProgressBar progress1=null;
    ProgressBar progress2=null;
    String source1=null;
    String source2=null;
    String account1=null;
    String account2=null;
    String password1=null;
    String password2=null;
    Button saveButton1=null;
    Button saveButton2=null;
    Button changeButton1=null;
    Button changeButton2=null;
    /**
     * Labels for the single-choice dialog, filled in onCreate from the stored camera names in
     * index order.
     */
    String[] cameraNames;
    /**
     * Pending choice in the camera dialog; both dialogs share it and reset it to their slot's
     * current camera when they open.
     */
    int selectedIndex=0;
    /**
     * Per-slot stop request. Both the stream loop and the watchdog for slot 1 exit when it is
     * true, which is how a restart or the camera dialog halts them without touching running.
     */
    boolean stop1=false;
    boolean stop2=false;
    /**
     * True from the first pass of a stream loop until that loop has ended and closed its stream;
     * the stop and restart paths poll it to know when the old loader is gone.
     */
    boolean loading1=false;
    boolean loading2=false;
    /**
     * Number of consecutive watchdog ticks that found no frame; the stream loop resets it whenever
     * a frame reaches the screen.
     */
    int failCount1=0;
    int failCount2=0;
    /**
     * True while the slot 1 watchdog is alive; the dialog handlers stop waiting on loading1 as
     * soon as it is false.
     */
    boolean fetching1=false;
    boolean fetching2=false;

    /**
     * Client used by the current slot 1 stream thread; each streamImage1 call replaces it.
     * Shutting down its connection manager makes a request in flight fail, so the loop reaches its
     * stop check.
     */
    HttpClient client1=null;
    HttpClient client2=null;

    // Restarts the stream of camera 1 when no image arrives for a while
    private void startWatchdog1() {
        (new Thread(new Runnable() {
            // Runs on its own thread and ticks every 500 ms until running or stop1 ends it.
            public void run() {
                for(;;){
                    // The watchdog is leaving, so it clears fetching1 first; the dialog handlers
                    // use that to stop waiting.
                    if(!running||stop1) {
                        fetching1=false;
                        return;
                    }
                    fetching1=true;

                    // A null frame counts as a miss. Any frame, or a stopped stream, resets the
                    // count and hides the spinner; the post hands the view change to the UI
                    // thread.
                    if(bitmap1==null && running&& !stop1){
                        failCount1=failCount1+1;
                    }else{
                        failCount1=0;

                        progress1.post(new Runnable() {

                            public void run() {
                                progress1.setVisibility(View.INVISIBLE);
                            }
                        });


                    }


                    // With 500 ms ticks, the count exceeds 5 on the sixth straight miss, so a
                    // stalled feed is restarted after roughly three seconds. The spinner is shown
                    // while it reconnects.
                    if(failCount1>5&&running&&!stop1) {
                        progress1.post(new Runnable() {

                            public void run() {
                                progress1.setVisibility(View.VISIBLE);
                            }
                        });

                        failCount1=0;
                        // stop1 makes the old stream loop exit, and shutting down its client
                        // breaks any request that is blocked.
                        stop1=true;


                        if (client1!=null) {
                            client1.getConnectionManager().shutdown();
                        }
                        // Waits for the old loader to clear loading1, checking every 100 ms and
                        // giving up after 101 checks, about ten seconds.
                        int count=0;
                        while (loading1) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                            }
                            count=count+1;
                            if(count>100){
                                break;
                            }
                        }
                        // Clears stop1 before starting the new stream, because the new loop would
                        // otherwise exit at once. This watchdog keeps running and goes on watching
                        // the new stream.
                        stop1 = false;
                        streamImage1();
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        })).start();
    }

    // Restarts the stream of camera 2 when no image arrives for a while
    private void startWatchdog2() {
        (new Thread(new Runnable() {
            // Same watchdog as startWatchdog2's slot 1 counterpart, driven by stop2, bitmap2,
            // failCount2 and loading2.
            public void run() {
                for(;;){
                    if(!running||stop2) {
                        fetching2=false;
                        return;
                    }
                    fetching2=true;

                    // A null bitmap2 counts as a miss; a frame or a stop resets the count and
                    // hides the spinner.
                    if(bitmap2==null && running&& !stop2){
                        failCount2=failCount2+1;
                    }else{
                        failCount2=0;

                        progress2.post(new Runnable() {

                            public void run() {
                                progress2.setVisibility(View.INVISIBLE);
                            }
                        });
                    }


                    // Restarts slot 2 after more than five consecutive misses, about three seconds
                    // at 500 ms per tick.
                    if(failCount2>5&&running&&!stop2) {
                        progress2.post(new Runnable() {

                            public void run() {
                                progress2.setVisibility(View.VISIBLE);
                            }
                        });
                        failCount2=0;
                        stop2=true;

                        if (client2!=null) {
                            client2.getConnectionManager().shutdown();
                        }
                        // Waits up to about ten seconds, in 100 ms steps, for the old slot 2
                        // loader to finish before starting a new one.
                        int count=0;
                        while (loading2) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                            }
                            count=count+1;
                            if(count>100){
                                break;
                            }
                        }
                        // stop2 must be cleared before streamImage2, or the new loop would exit on
                        // its first check.
                        stop2 = false;
                        streamImage2();
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        })).start();
    }

    /**
     * Starts a loader thread for slot 1 that fetches one image per request, repeating until
     * running or stop1 ends it.
     */
    private void streamImage1() {
        (new Thread(new Runnable() {
            public void run() {

                // Each start makes a new client and keeps it in client1, so the stop paths shut
                // down the client that is actually in use.
                client1 =new DefaultHttpClient();
                HttpGet request ;
                // If the source does not form a valid URI, the thread ends here without ever
                // setting loading1.
                try {
                    request = new HttpGet("http://" + source1);
                } catch (Exception e1) {
                    return;
                }
                // Builds a Basic Authorization header from account and password joined by a colon.
                // String concatenation turns a null value into the text "null". NO_WRAP keeps the
                // encoded value on one line.
                String authValue =account1+":"+password1;
                request.setHeader("Authorization", "Basic "+ Base64.encodeToString(authValue.getBytes(), Base64.NO_WRAP));

                InputStream instr = null;

                // The same request object is sent again on every pass, and each response supplies
                // one frame.
                for(;;){

                    if(!running||stop1){

                        break;
                    }
                    // Set on every pass, so a waiter sees true for as long as this loop is alive.
                    loading1=true;

                    try {
                        // Cleared before the request, so the watchdog counts a miss while the
                        // request is blocked or fails.
                        bitmap1=null;
                        final HttpEntity entity =client1.execute(request).getEntity();

                        instr = entity.getContent();



                        // decodeStream returns null when the body is not a decodable image, and
                        // that also counts as a miss.
                        bitmap1 = BitmapFactory.decodeStream(instr);

                        // The runnable reads bitmap1 when the UI thread runs it, not when it is
                        // posted, so it shows whatever frame is current then and skips a null.
                        imageView1.post(new Runnable() {

                            public void run() {
                                if(bitmap1!=null) {
                                    progress1.setVisibility(View.INVISIBLE);
                                    imageView1.setImageBitmap(bitmap1);
                                    failCount1=0;
                                }
                            }
                        });
                        try {
                            // Pauses 500 ms after each successful fetch, so each camera is polled
                            // about twice a second at most.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                    }catch (Exception e){
                        // Any failure, including one caused by shutting down the client, shows the
                        // spinner. The loop then goes straight back to its stop check without
                        // pausing.
                        progress1.post(new Runnable() {

                            public void run() {
                                progress1.setVisibility(View.VISIBLE);
                            }
                        });

                    }




                }
                // Closes the stream of the last response. If no response ever arrived, instr is
                // null and the exception is swallowed.
                try {
                    instr.close();
                } catch (Exception e) {

                }
                // Cleared only after the loop has ended, which tells the waiting stop paths that
                // this loader is gone.
                loading1=false;

            }
        })).start();
    }

    /**
     * Loader for slot 2; it works like streamImage1 but uses source2, the slot 2 credentials,
     * client2, bitmap2 and stop2.
     */
    private void streamImage2() {
        (new Thread(new Runnable() {


            public void run() {

                // Replaces client2 so the stop paths shut down the client of the current loader.
                client2 =new DefaultHttpClient();
                HttpGet request ;
                try {
                    request = new HttpGet("http://" + source2);
                } catch (Exception e1) {
                    return;
                }
                String authValue =account2+":"+password2;
                // Basic credentials built the same way as for slot 1; a null account or password
                // becomes the text "null".
                request.setHeader("Authorization", "Basic "+ Base64.encodeToString(authValue.getBytes(), Base64.NO_WRAP));

                InputStream instr = null;
                for(;;){


                    if(!running||stop2){

                        break;
                    }
                    loading2=true;

                    try {
                        // Nulled before each request so the slot 2 watchdog sees a miss while the
                        // fetch is pending or fails.
                        bitmap2=null;
                        final HttpEntity entity =client2.execute(request).getEntity();

                        instr = entity.getContent();

                        bitmap2=BitmapFactory.decodeStream(instr);

                        // Shows bitmap2 on the UI thread if it is still non-null there, and resets
                        // the miss count.
                        imageView2.post(new Runnable() {

                            public void run() {
                                if(bitmap2!=null) {
                                    progress2.setVisibility(View.INVISIBLE);
                                    imageView2.setImageBitmap(bitmap2);
                                    failCount2=0;
                                }
                            }
                        });
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                    }catch (Exception e){
                        // On failure the spinner is shown and the loop retries at once, unless
                        // running or stop2 has ended it.
                        progress2.post(new Runnable() {

                            public void run() {
                                progress2.setVisibility(View.VISIBLE);
                            }
                        });

                    }


                }
                try {
                    instr.close();
                } catch (Exception e) {

                }
                // Clearing loading2 releases the stop paths that are waiting on it.
                loading2=false;

            }
        })).start();
    }


    /**
     * Tears down both streams and finishes the activity. If the service flag asks for it, the
     * stand-by screen of another package is first opened by explicit class name.
     */
    @Override
    public void onBackPressed() {
        int count=0;
        running=false;
        if(DEFihomeService.returnToStandBy){
            Intent i = new Intent();
            i.setClassName("com.welmeza.DEFi_Desktop.android","com.welmeza.DEFi_Desktop.android.StandByScreen");
            startActivity(i);
        }

        if (client1!=null) {
            client1.getConnectionManager().shutdown();
        }
        if (client2!=null) {
            client2.getConnectionManager().shutdown();
        }

        // Waits for both loaders, checking every 100 ms; the break after the count passes 15 caps
        // the wait at 16 sleeps, about 1.6 seconds.
        while (loading1 || loading2) {

            try {
                Thread.sleep(100);
            } catch (Exception e1) {

            }
            count=count+1;

            if(count>15){
                break;
            }
        }

        finish();
    }

    @Override
    public void onClick(View v) {

        Toast toast = null;
        // Saved pictures go under a folder in the external storage root, in one subfolder per
        // camera name.
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        String savedir = sdcard + "/DEFihome_Picture";

        AlertDialog.Builder builder;
        switch (v.getId()) {
            case R.id.SaveImage_1:



                // mkdir creates a single level, so the base folder has to exist before the
                // per-camera subfolder is made.
                File file = new File(savedir );
                if (!file.exists()) {
                    file.mkdir();
                }



                savedir=savedir+"/"+cameraNameView1.getText().toString();
                file = new File(savedir );
                if (!file.exists()) {
                    file.mkdir();
                }

                // The file name is the camera name, an underscore, then a timestamp in the pattern
                // "yyyy-MMdd kk_mm_ss" (kk is the 1-24 hour) and ".png".
                File filename = new File(savedir, cameraNameView1.getText().toString() + "_" + DateFormat.format("yyyy-MMdd kk_mm_ss", (new Date()).getTime()) + ".png");

                try{
                    FileOutputStream fos =new FileOutputStream(filename);
                    // Saves the bitmap currently shown in the view, not bitmap1, which the loader
                    // may have nulled in the meantime.
                    Bitmap bitmap = ((BitmapDrawable) imageView1.getDrawable()).getBitmap();
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    toast = Toast.makeText(this, getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT);
                    toast.show();
                }catch(FileNotFoundException e){
                    Log.d("FileNotFoundException", " ");
                }catch(IOException e){
                    Log.d("IO2Exception", " ");
                }
                break;
            // Same save steps as slot 1, using the slot 2 camera name and image view.
            case R.id.SaveImage_2:

                File file2 = new File(savedir );
                if (!file2.exists()) {
                    file2.mkdir();
                }


                savedir=savedir+"/"+cameraNameView2.getText().toString();

                file2 = new File(savedir );
                if (!file2.exists()) {
                    file2.mkdir();
                }


                File filename2 = new File(savedir, cameraNameView2.getText().toString() + "_" + DateFormat.format("yyyy-MMdd kk_mm_ss", (new Date()).getTime()) + ".png");

                try{
                    FileOutputStream fos =new FileOutputStream(filename2);
                    Bitmap bitmap = ((BitmapDrawable) imageView2.getDrawable()).getBitmap();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    toast = Toast.makeText(this, getResources().getString(R.string.TakePicture), Toast.LENGTH_SHORT);
                    toast.show();
                }catch(FileNotFoundException e){
                    Log.d("FileNotFoundException", " ");
                }catch(IOException e){
                    Log.d("IO2Exception", " ");
                }
                break;



            // Setting stop1 makes both the slot 1 stream loop and its watchdog exit while the
            // dialog is open; the dialog starts them again whichever button is pressed.
            case R.id.ChangeCamera_1:
                stop1=true;
                selectedIndex=cameraNo1;

                // The dialog cannot be cancelled, so only its two buttons close it, and both
                // restart slot 1.
                builder= new AlertDialog.Builder(new ContextThemeWrapper(CameraView_two.this,R.style.Theme_AppCompat_Dialog));
                builder

                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraNames, cameraNo1, new DialogInterface.OnClickListener() {
                            // Only records the highlighted row; nothing changes until the positive
                            // button is pressed.
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }

                        })



                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is saved to preferences and then read back below, so
                                // the stored slot index and cameraNo1 always match after a switch.
                                final SharedPreferences pref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putInt("CameraView_two_No_1", selectedIndex);
                                editor.apply();
                                failCount1=0;

                                // Breaks any request that is blocked, then waits for the loader to
                                // finish. The wait ends early once the watchdog has exited
                                // (fetching1 false), or after about ten seconds.
                                if (client1!=null) {
                                    client1.getConnectionManager().shutdown();
                                }
                                int count=0;
                                while (loading1) {
                                    if(fetching1) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e1) {
                                        }
                                        count = count + 1;
                                        if (count > 100) {
                                            break;
                                        }
                                    }else{
                                        break;
                                    }
                                }
                                cameraNo1 = pref.getInt("CameraView_two_No_1", 0);
                                cameraNameView1.setText(pref.getString("CameraName_"+CameraView_two.cameraNo1, getResources().getString(R.string.DefaultCameraName)));
                                source1 = pref.getString("CameraSource_"+CameraView_two.cameraNo1, null);
                                account1 = pref.getString("CameraAccount_"+CameraView_two.cameraNo1, null);
                                password1 = pref.getString("CameraPassword_"+CameraView_two.cameraNo1, null);
                                // Both threads exited while stop1 was set, so the stream and the
                                // watchdog are both started again here.
                                stop1 = false;
                                streamImage1();
                                startWatchdog1();



                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            // Cancel keeps the current camera and simply restarts its loader and
                            // watchdog after the same shutdown and wait.
                            public void onClick(DialogInterface dialog, int which) {
                                failCount1=0;
                                if (client1!=null) {
                                    client1.getConnectionManager().shutdown();
                                }
                                int count=0;
                                while (loading1) {
                                    if(fetching1) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e1) {
                                        }
                                        count = count + 1;
                                        if (count > 100) {
                                            break;
                                        }
                                    }else{
                                        break;
                                    }
                                }
                                stop1 = false;
                                streamImage1();
                                startWatchdog1();

                            }
                        })


                        .show();
                break;


            // Camera chooser for slot 2; it follows the same steps as slot 1, using stop2, the
            // "CameraView_two_No_2" key and the slot 2 fields.
            case R.id.ChangeCamera_2:
                stop2=true;
                selectedIndex=cameraNo2;
                builder= new AlertDialog.Builder(new ContextThemeWrapper(CameraView_two.this,R.style.Theme_AppCompat_Dialog));
                builder

                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SelectCameraViewTitle)
                        .setSingleChoiceItems(cameraNames, cameraNo2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }

                        })



                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final SharedPreferences pref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                // Saved under the slot 2 key and read back into cameraNo2 after
                                // the old loader has been waited out.
                                editor.putInt("CameraView_two_No_2", selectedIndex);
                                editor.apply();
                                failCount2=0;

                                if (client2!=null) {
                                    client2.getConnectionManager().shutdown();
                                }
                                int count=0;
                                // Waits while loading2 is set, but only as long as the slot 2
                                // watchdog is alive, with a limit of about ten seconds.
                                while (loading2) {
                                    if(fetching2) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e1) {
                                        }
                                        count = count + 1;
                                        if (count > 100) {
                                            break;
                                        }
                                    }else{
                                        break;
                                    }
                                }
                                cameraNo2 = pref.getInt("CameraView_two_No_2", 0);
                                cameraNameView2.setText(pref.getString("CameraName_"+CameraView_two.cameraNo2, getResources().getString(R.string.DefaultCameraName)));
                                source2 = pref.getString("CameraSource_"+CameraView_two.cameraNo2, null);
                                account2 = pref.getString("CameraAccount_"+CameraView_two.cameraNo2, null);
                                password2 = pref.getString("CameraPassword_"+CameraView_two.cameraNo2, null);
                                // Clears stop2, then restarts both slot 2 threads because both
                                // ended while the dialog was open.
                                stop2 = false;
                                streamImage2();
                                startWatchdog2();


                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            // Cancel restarts the same slot 2 camera after shutting down its
                            // client.
                            public void onClick(DialogInterface dialog, int which) {
                                failCount2=0;
                                if (client2!=null) {
                                    client2.getConnectionManager().shutdown();
                                }
                                int count=0;
                                while (loading2) {
                                    if(fetching2) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e1) {
                                        }
                                        count = count + 1;
                                        if (count > 100) {
                                            break;
                                        }
                                    }else{
                                        break;
                                    }
                                }
                                stop2 = false;
                                streamImage2();
                                startWatchdog2();

                            }
                        })


                        .show();
                break;





            default:
                break;


        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the stored locale to the application context again after the configuration
        // change.
        super.onConfigurationChanged(newConfig);
        LocaleHelper.apply(getApplicationContext());

    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before the loaders start, because their loops exit at once while running is false.
        running=true;
        setContentView(R.layout.camera_view_two);
        final SharedPreferences pref = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
        pref.getInt("NumberOfCameras", 0);



        cameraNameView1 = (TextView)findViewById(R.id.CameraName_1);
        cameraNameView2 = (TextView)findViewById(R.id.CameraName_2);



        imageView1=((ImageView)CameraView_two.this.findViewById(R.id.CameraImage_1));
        // The image views share this listener, but onClick has no case for their ids, so a click
        // on an image falls through to the default branch.
        imageView1.setOnClickListener(this);
        imageView2=((ImageView)CameraView_two.this.findViewById(R.id.CameraImage_2));
        imageView2.setOnClickListener(this);

        progress1 = (ProgressBar) findViewById(R.id.ProgressBar1);
        progress2 = (ProgressBar) findViewById(R.id.ProgressBar2);

        saveButton1 = (Button) findViewById(R.id.SaveImage_1);
        saveButton1.setOnClickListener(this);
        saveButton2 = (Button) findViewById(R.id.SaveImage_2);
        saveButton2.setOnClickListener(this);

        changeButton1 = (Button) findViewById(R.id.ChangeCamera_1);
        changeButton1.setOnClickListener(this);

        changeButton2 = (Button) findViewById(R.id.ChangeCamera_2);
        changeButton2.setOnClickListener(this);




        final Intent intent1 = getIntent();
        // The launching intent picks the two cameras, which default to indexes 0 and 1.
        cameraNo1 = intent1.getIntExtra("CameraViewNo_1", 0);
        cameraNo2 = intent1.getIntExtra("CameraViewNo_2", 1);

        cameraNameView1.setText(pref.getString("CameraName_"+cameraNo1, getResources().getString(R.string.DefaultCameraName)));
        cameraNameView2.setText(pref.getString("CameraName_"+cameraNo2, getResources().getString(R.string.DefaultCameraName)));
        source1 = pref.getString("CameraSource_"+cameraNo1, null);
        source2 = pref.getString("CameraSource_"+cameraNo2, null);
        account1 = pref.getString("CameraAccount_"+cameraNo1, null);
        account2 = pref.getString("CameraAccount_"+cameraNo2, null);
        password1 = pref.getString("CameraPassword_"+cameraNo1, null);
        password2 = pref.getString("CameraPassword_"+cameraNo2, null);


        // The dialog list has one entry per stored camera count; if the count is 0 the chooser
        // shows no choices.
        cameraNames=new String[pref.getInt("NumberOfCameras", 0)];


        for (int i = 0; i < pref.getInt("NumberOfCameras", 0); i++){
            cameraNames[i]= pref.getString("CameraName_"+i, getResources().getString(R.string.DefaultCameraName));
        }
        boolean showLandscape = pref.getBoolean("ShowLandscape", false);




        // The locale is applied to the activity only when the landscape preference is off.
        if(!showLandscape){
            LocaleHelper.apply(CameraView_two.this);

        }
        // Only the loaders start here; the watchdogs start in onStart, which the framework calls
        // after onCreate.
        streamImage1();
        streamImage2();
    }

    @Override
    protected void onDestroy() {

        // Clearing running ends any worker loop that is still alive, and the stand-by flag is
        // reset so a later back press does not open that screen.
        super.onDestroy();
        running=false;
        DEFihomeService.returnToStandBy=false;
        // recycle frees the pixel memory of the last frames; the fields are nulled so nothing
        // refers to recycled bitmaps.
        if (bitmap1!=null) {
            bitmap1.recycle();
            bitmap1=null;
        }
        if (bitmap2!=null) {
            bitmap2.recycle();
            bitmap2=null;
        }System.gc();

    }

    /**
     * Pausing runs the same teardown as the back button, minus the stand-by launch, and finishes
     * the activity instead of keeping it for a resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        int count=0;

        running=false;
        if (client1!=null) {
            client1.getConnectionManager().shutdown();
        }
        if (client2!=null) {
            client2.getConnectionManager().shutdown();
        }

        // Waits at most 16 sleeps of 100 ms, about 1.6 seconds, for both loaders to end.
        while (loading1 || loading2) {

            try {
                Thread.sleep(100);
            } catch (Exception e1) {

            }
            count=count+1;

            if(count>15){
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
        // Sets running again before the watchdogs start; their loop exits at once when it is
        // false.
        running=true;
        startWatchdog1();
        startWatchdog2();
    }

    @Override
    protected void onStop() {
        // Stopping tears down both streams, clears the stand-by flag, waits up to about 1.6
        // seconds for the loaders and finishes the activity.
        super.onStop();
        int count=0;
        running=false;
        DEFihomeService.returnToStandBy=false;
        if (client1!=null) {
            client1.getConnectionManager().shutdown();
        }
        if (client2!=null) {
            client2.getConnectionManager().shutdown();
        }

        while (loading1 || loading2) {

            try {
                Thread.sleep(100);
            } catch (Exception e1) {

            }
            count=count+1;

            if(count>15){
                break;
            }
        }

        finish();
    }




}
