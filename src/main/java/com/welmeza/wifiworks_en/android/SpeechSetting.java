/*
 * Lets the user record a spoken phrase for each command of one stored device and keeps those
 * phrases in the app's shared preferences. onCreate reads the device index from the launching
 * intent, binds every row of the layout and shows only the rows that the device type stored under
 * ServerType_<index> supports. A Teach click starts a SpeechRecognizer, and the inner
 * SpeechResultListener writes the first recognized phrase into the active row and then shows that
 * row's Save button. Save writes the row's text to an AllDeviceSpeech... key, and Clear removes
 * that key. The per-row teaching flags are the state shared between the click handler and the
 * listener, and they tell each callback which row to update. Back, or a stop without finishing,
 * makes sure DEFihomeService runs and then opens the device screen chosen from the stored type.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity that is also the one click listener for every Teach, Save and Clear button; onClick
 * tells them apart by view id, so each id bound in onCreate needs a matching switch case there.
 */
public class SpeechSetting extends Activity implements View.OnClickListener {


    /**
     * Index of the device being edited, read from the DeviceNumber extra and 0 when that extra is
     * absent. It is appended to every preference key, so index 3 reads ServerType_3 and
     * ServerName_3 and writes AllDeviceSpeechOn_3. It is handed back to the device screen when
     * leaving.
     */
    private int deviceNumber = 0;
    /**
     * Header text: the saved ServerName_<index>, or the stored type string when no name was saved.
     */
    private TextView deviceNameText = null;
    /**
     * Phrase text views for the ON, OFF and third rows. Each one shows the stored phrase, then the
     * teaching label while listening, then the recognized phrase. Save stores whatever text the
     * view holds at that moment.
     */
    private TextView speechOnText = null;
    private TextView speechOffText = null;
    private TextView speechStopText = null;
    private Button speechOnTeachButton = null;
    private Button speechOffTeachButton = null;
    private Button speechStopTeachButton = null;
    private Button speechOnSaveButton = null;
    private Button speechOffSaveButton = null;
    private Button speechStopSaveButton = null;
    private Button speechOnClearButton = null;
    private Button speechOffClearButton = null;
    private Button speechStopClearButton = null;
    /**
     * Container of the third row. onCreate makes it INVISIBLE unless the type is one of the two
     * gate types, the dimmer type or UniversalControl.
     */
    private RelativeLayout speechStopLayout = null;
    /**
     * Teaching flags, one per row. onClick sets one flag and at the same time disables the other
     * rows' Teach buttons, so normally only one flag is true. Every listener callback tests all
     * twelve flags and acts on each one that is set. onResults and onError clear them, and a
     * second click on a Teach button clears only that row's flag.
     */
    boolean speechOnTeaching = false;
    boolean speechOffTeaching = false;
    boolean speechStopTeaching = false;
    /**
     * Recognizer for the current teach. Each teach start drops the old reference and creates a new
     * one. A manual stop, a result and an error each call stopListening, cancel and destroy on it,
     * and onDestroy does the same when the field is non-null.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * Listener shared by every teach. It is created on the first teach and reused after results
     * and errors. A manual stop sets it to null, so the next teach builds a new
     * SpeechResultListener.
     */
    private RecognitionListener recognitionListener = null;

    /**
     * Label of the third row. onCreate writes it only on the UniversalControl path; for every
     * other type the layout's own text stays.
     */
    private TextView stopText = null;
    /**
     * Down, left and right rows. onCreate shows them only for UniversalControl, and their phrases
     * use the AllDeviceSpeechDownButton_, AllDeviceSpeechLeftButton_ and
     * AllDeviceSpeechRightButton_ keys.
     */
    private RelativeLayout downButtonLayout = null;
    private Button downTeachButton = null;
    private TextView downText = null;
    private Button downSaveButton = null;
    private Button downClearButton = null;
    boolean downTeaching = false;
    private RelativeLayout leftButtonLayout = null;
    private Button leftTeachButton = null;
    private TextView leftText = null;
    private Button leftSaveButton = null;
    private Button leftClearButton = null;
    boolean leftTeaching = false;
    private RelativeLayout rightButtonLayout = null;
    private Button rightTeachButton = null;
    private TextView rightText = null;
    private Button rightSaveButton = null;
    private Button rightClearButton = null;
    boolean rightTeaching = false;
    /**
     * First of six custom rows, which are also shown only for UniversalControl. Each has a name
     * label filled from ServerCustomButtonName_<index>_<n> and a phrase stored under
     * AllDeviceSpeechCustom<n>Button_<index>; for example, custom row 2 of device 5 uses
     * AllDeviceSpeechCustom2Button_5.
     */
    private RelativeLayout custom1Layout = null;
    private TextView custom1NameText = null;
    private Button custom1TeachButton = null;
    private TextView custom1Text = null;
    private Button custom1SaveButton = null;
    private Button custom1ClearButton = null;
    boolean custom1Teaching = false;
    private RelativeLayout custom2Layout = null;
    private TextView custom2NameText = null;
    private Button custom2TeachButton = null;
    private TextView custom2Text = null;
    private Button custom2SaveButton = null;
    private Button custom2ClearButton = null;
    boolean custom2Teaching = false;
    private RelativeLayout custom3Layout = null;
    private TextView custom3NameText = null;
    private Button custom3TeachButton = null;
    private TextView custom3Text = null;
    private Button custom3SaveButton = null;
    private Button custom3ClearButton = null;
    boolean custom3Teaching = false;
    private RelativeLayout custom4Layout = null;
    private TextView custom4NameText = null;
    private Button custom4TeachButton = null;
    private TextView custom4Text = null;
    private Button custom4SaveButton = null;
    private Button custom4ClearButton = null;
    boolean custom4Teaching = false;
    private RelativeLayout custom5Layout = null;
    private TextView custom5NameText = null;
    private Button custom5TeachButton = null;
    private TextView custom5Text = null;
    private Button custom5SaveButton = null;
    private Button custom5ClearButton = null;
    boolean custom5Teaching = false;
    private RelativeLayout custom6Layout = null;
    private Button custom6TeachButton = null;
    private TextView custom6NameText = null;
    private TextView custom6Text = null;
    private Button custom6SaveButton = null;
    private Button custom6ClearButton = null;
    boolean custom6Teaching = false;

    /**
     * Walks the services that ActivityManager reports as running and compares each component class
     * name with the full name of the given class. It returns true on the first match, and false
     * when nothing matches, which includes an empty list. From Android O on, that list covers only
     * the calling app's own services, and those still include DEFihomeService.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every entry, so a cap on the list size cannot hide a match.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo service : runningServices) {
            if(serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back does not go to the previous activity. super.onBackPressed is not called; the method
     * opens the screen of the current device and finishes this one. Because finish runs here,
     * isFinishing is true when onStop follows.
     */
    @Override
    public void onBackPressed() {

        // DEFihomeService is started only when isServiceRunning does not find it; a running
        // instance is left alone, and no second start is sent.
        if (!isServiceRunning(DEFihomeService.class)) {

            Intent DEFihome_Service = new Intent(this, DEFihomeService.class);
            // From Android O on, a start like this goes through startForegroundService, and the
            // service then has to promote itself with startForeground. Older releases take a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                startForegroundService(DEFihome_Service);

            } else {

                startService(DEFihome_Service);

            }
        }

        // All device data is in the preferences file named by DEFihomeService.prefsName, reached
        // through DEFihomeService.appContext. Both static fields are dereferenced here, so they
        // have to be set before Back is pressed.
        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        Intent intent = null;
        // Chooses the target screen from the stored type, testing groups in order with exact,
        // case-sensitive equals. The three strings in this test open ComboScreen, the three in the
        // next ControlUniScreen, and the four after that ControllerScreen. Each later test maps a
        // single string to its own screen, and the first test that matches decides.
        if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("ComboCube") ||
                sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2P") ||
                sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2W"))
        {

            // Screen for the first type group; the Intent is created against this activity so it
            // starts within the same task.
            intent = new Intent(SpeechSetting.this, ComboScreen.class);

        }
        else
        {

            if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("ControlUni") ||
                    sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("RelayUni") ||
                    sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni"))
            {

                // The three types tested here share one screen, ControlUniScreen.
                intent = new Intent(SpeechSetting.this, ControlUniScreen.class);

            }
            else
            {

                if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("ControlCube") ||
                        sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4P") ||
                        sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4W") ||
                        sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("RelayCube"))
                {

                    // The four types tested here share ControllerScreen, so adding a type to this
                    // group needs only one more equals test.
                    intent = new Intent(SpeechSetting.this, ControllerScreen.class);

                }
                else
                {

                    if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("SensorUni"))
                    {

                        // The single-sensor type gets SensorUniScreen, and the next test sends the
                        // cube sensor type to SensorScreen.
                        intent = new Intent(SpeechSetting.this, SensorUniScreen.class);

                    }
                    else
                    {

                        if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("SensorCube"))
                        {

                            intent = new Intent(SpeechSetting.this, SensorScreen.class);

                        }
                        else
                        {

                            // The plain gate string and the one ending in _F are different strings
                            // under equals, so each opens its own screen: PowerUniGateScreen here,
                            // PowerUniGateFloodProof next.
                            if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate"))
                            {

                                intent = new Intent(SpeechSetting.this, PowerUniGateScreen.class);

                            }
                            else
                            {

                                if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F"))
                                {

                                    intent = new Intent(SpeechSetting.this, PowerUniGateFloodProof.class);

                                }
                                else
                                {

                                    if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Dimmer"))
                                    {

                                        // The dimmer type opens PowerUniDimmer. The same type also
                                        // keeps the third row visible in onCreate.
                                        intent = new Intent(SpeechSetting.this, PowerUniDimmer.class);

                                    }
                                    else
                                    {

                                        if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("UniversalControl"))
                                        {

                                            // UniversalControl is tested last. It is also the one
                                            // type for which onCreate shows the direction and
                                            // custom rows.
                                            intent = new Intent(SpeechSetting.this, UniversalControl.class);

                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        // The device screen gets the index under the extra name Server NO., while this screen
        // reads it as DeviceNumber. The two names differ by direction and must stay matched with
        // the receiving screen.
        intent.putExtra("Server NO.", deviceNumber);
        // finish after startActivity takes this screen off the back stack, so leaving the device
        // screen with Back does not come back here.
        startActivity(intent);
        finish();

    }



    /**
     * One handler for all 36 buttons, three cases per row. Teach toggles listening for that row,
     * Save stores the row's text under the row's key, and Clear empties the row and removes its
     * key. Each case ends with break, so a click affects exactly one row.
     */
    @Override
    public void onClick(View v)
    {

        // An editor is opened on every click, including Teach clicks, but only the Save and Clear
        // cases write through it and call apply.
        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Intent intent;

        // Switches on the clicked view's id. Each id registered in onCreate has its case below,
        // and an id with no case leaves the method without effect.
        switch (v.getId())
        {
            // ON row Teach button. The first click starts listening, and a second click while
            // speechOnTeaching is still true stops it without a result.
            case R.id.SpeechOnTeachButton:
                if (!speechOnTeaching)
                {
                    // The orange background, the teaching label and the red text mark the button
                    // as active. A result, an error or a second click turns it green with white
                    // text again.
                    speechOnTeachButton.setBackgroundResource(R.drawable.btn_orange);
                    speechOnTeachButton.setText(R.string.SpeechTeaching);
                    speechOnTeachButton.setTextColor(getResources().getColor(R.color.red));
                    // The flag is set before startListening so that every listener callback finds
                    // this row. The eleven other Teach buttons are then made unclickable, so no
                    // other row can start while this recognizer listens. This row's own button
                    // stays clickable and can stop the teach.
                    speechOnTeaching = true;
                    // Save is hidden for the whole teach and comes back only when onResults puts a
                    // new phrase into this row.
                    speechOnSaveButton.setVisibility(View.INVISIBLE);
                    // Clearing the field makes the null check below true, so every teach works
                    // with a newly created recognizer instead of one a previous teach already
                    // destroyed.
                    speechRecognizer = null;

                    //其它按鈕
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        // createSpeechRecognizer connects to the device's default recognition
                        // service, with this activity as the context.
                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    // The listener survives results and errors, so it is built here only on the
                    // first teach or after a manual stop has set it to null.
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    // The listener has to be attached before startListening, because the
                    // recognizer reports readiness, levels, results and errors only through it.
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    // The free-form language model is for arbitrary short phrases, which is what a
                    // row's command phrase is.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // Asking for one result matches onResults, which reads only index 0 of the
                    // returned list.
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // startListening returns immediately. The outcome comes later through the
                    // listener: onReadyForSpeech, onBeginningOfSpeech and repeated onRmsChanged,
                    // then either onResults or onError.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop. The button returns to its idle look and every Teach button
                    // becomes clickable again.
                    speechOnTeachButton.setBackgroundResource(R.drawable.btn_green);
                    speechOnTeachButton.setText(R.string.SpeechTeach);
                    speechOnTeachButton.setTextColor(getResources().getColor(R.color.white));
                    speechOnTeaching = false;
                    speechOnTeachButton.setClickable(true);


                    //其它按鈕
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    // Setting the listener to null makes the next teach create a new one. The
                    // recognizer is then stopped, cancelled and destroyed in that order. Save
                    // stays hidden, because it was hidden when the teach started and this branch
                    // does not show it.
                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Stores exactly what the ON row shows. With deviceNumber 3 the key is
            // AllDeviceSpeechOn_3. apply updates the in-memory preferences at once and writes to
            // disk in the background, so the toast does not wait for storage.
            case R.id.SpeechOnSave:
                editor.putString("AllDeviceSpeechOn_" + deviceNumber, speechOnText.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Empties the row and puts null under AllDeviceSpeechOn_<index>. SharedPreferences
            // treats a null value as removal of the key, so onCreate later reads null and shows an
            // empty row.
            case R.id.SpeechOnClear:
                speechOnText.setText(null);
                editor.putString("AllDeviceSpeechOn_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // OFF row Teach button, the same toggle as the ON row. Here the ON button joins the
            // set of disabled Teach buttons, and the OFF button stays clickable so it can stop its
            // own teach.
            case R.id.SpeechOffTeachButton:
                if (!speechOffTeaching)
                {
                    // The active look is the same one the ON row uses, so every row shows the same
                    // teaching style.
                    speechOffTeachButton.setBackgroundResource(R.drawable.btn_orange);
                    speechOffTeachButton.setText(R.string.SpeechTeaching);
                    speechOffTeachButton.setTextColor(getResources().getColor(R.color.red));
                    speechOffTeaching = true;
                    speechOffSaveButton.setVisibility(View.INVISIBLE);
                    // A new recognizer is created for the OFF teach, just as for the ON row.
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // The recognized OFF phrase arrives in onResults, which routes it to
                    // speechOffText through speechOffTeaching.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of the OFF teach. The button returns to green and every row's
                    // Teach button can be clicked again.
                    speechOffTeachButton.setBackgroundResource(R.drawable.btn_green);
                    speechOffTeachButton.setText(R.string.SpeechTeach);
                    speechOffTeachButton.setTextColor(getResources().getColor(R.color.white));
                    speechOffTeaching = false;
                    speechOffTeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    // Same release order as the ON row: drop the listener, then stopListening,
                    // cancel and destroy.
                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves the OFF phrase under AllDeviceSpeechOff_<index>. The button is visible only
            // after a result reached this row.
            case R.id.SpeechOffSave:
                editor.putString("AllDeviceSpeechOff_" + deviceNumber, speechOffText.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes AllDeviceSpeechOff_<index> and blanks the row. The stored phrase is gone
            // even if the screen is left without saving anything else.
            case R.id.SpeechOffClear:
                speechOffText.setText(null);
                editor.putString("AllDeviceSpeechOff_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // Teach button of the third row. The row is visible only for the gate, dimmer and
            // UniversalControl types, but the handler itself does not check the type.
            case R.id.SpeechStopTeachButton:
                if (!speechStopTeaching)
                {
                    speechStopTeachButton.setBackgroundResource(R.drawable.btn_orange);
                    speechStopTeachButton.setText(R.string.SpeechTeaching);
                    speechStopTeachButton.setTextColor(getResources().getColor(R.color.red));
                    speechStopTeaching = true;
                    // As in the other rows, Save is hidden until this row gets a new result.
                    speechStopSaveButton.setVisibility(View.INVISIBLE);
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // The third row's phrase comes back through speechStopTeaching in onResults.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of the third row's teach; the green look and clickability of all
                    // Teach buttons are restored.
                    speechStopTeachButton.setBackgroundResource(R.drawable.btn_green);
                    speechStopTeachButton.setText(R.string.SpeechTeach);
                    speechStopTeachButton.setTextColor(getResources().getColor(R.color.white));
                    speechStopTeaching = false;
                    speechStopTeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves the third row's phrase under AllDeviceSpeechStop_<index>. For UniversalControl
            // the row is labelled as the up button, but it keeps this key.
            case R.id.SpeechStopSave:
                editor.putString("AllDeviceSpeechStop_" + deviceNumber, speechStopText.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes AllDeviceSpeechStop_<index> and empties the row.
            case R.id.SpeechStopClear:
                speechStopText.setText(null);
                editor.putString("AllDeviceSpeechStop_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // Down row Teach button, reachable only when onCreate left its layout visible, which
            // happens for UniversalControl.
            case R.id.SpeechDownButtonTeachButton:
                if (!downTeaching)
                {
                    downTeachButton.setBackgroundResource(R.drawable.btn_orange);
                    downTeachButton.setText(R.string.SpeechTeaching);
                    downTeachButton.setTextColor(getResources().getColor(R.color.red));
                    downTeaching = true;
                    downSaveButton.setVisibility(View.INVISIBLE);
                    // Creates a fresh recognizer for the down row in the same way as the rows
                    // above.
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // Listening starts. The listener then colours downText by level and fills it
                    // with the result.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of the down teach, restoring every Teach button.
                    downTeachButton.setBackgroundResource(R.drawable.btn_green);
                    downTeachButton.setText(R.string.SpeechTeach);
                    downTeachButton.setTextColor(getResources().getColor(R.color.white));
                    downTeaching = false;
                    downTeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves under AllDeviceSpeechDownButton_<index>. With index 4 the key is
            // AllDeviceSpeechDownButton_4.
            case R.id.SpeechDownButtonSave:
                editor.putString("AllDeviceSpeechDownButton_" + deviceNumber, downText.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes the down phrase by putting null for its key.
            case R.id.SpeechDownButtonClear:
                downText.setText(null);
                editor.putString("AllDeviceSpeechDownButton_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // Left row Teach button. The down button is now among the ones disabled during the
            // teach.
            case R.id.SpeechLeftButtonTeachButton:
                if (!leftTeaching)
                {
                    leftTeachButton.setBackgroundResource(R.drawable.btn_orange);
                    leftTeachButton.setText(R.string.SpeechTeaching);
                    leftTeachButton.setTextColor(getResources().getColor(R.color.red));
                    leftTeaching = true;
                    leftSaveButton.setVisibility(View.INVISIBLE);
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // The left phrase will be routed by leftTeaching in each listener callback.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of the left teach.
                    leftTeachButton.setBackgroundResource(R.drawable.btn_green);
                    leftTeachButton.setText(R.string.SpeechTeach);
                    leftTeachButton.setTextColor(getResources().getColor(R.color.white));
                    leftTeaching = false;
                    leftTeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves under AllDeviceSpeechLeftButton_<index>.
            case R.id.SpeechLeftButtonSave:
                editor.putString("AllDeviceSpeechLeftButton_" + deviceNumber, leftText.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes the left phrase key and blanks the row.
            case R.id.SpeechLeftButtonClear:
                leftText.setText(null);
                editor.putString("AllDeviceSpeechLeftButton_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // Right row Teach button, the last of the fixed direction rows.
            case R.id.SpeechRightButtonTeachButton:
                if (!rightTeaching)
                {
                    rightTeachButton.setBackgroundResource(R.drawable.btn_orange);
                    rightTeachButton.setText(R.string.SpeechTeaching);
                    rightTeachButton.setTextColor(getResources().getColor(R.color.red));
                    rightTeaching = true;
                    rightSaveButton.setVisibility(View.INVISIBLE);
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // The right phrase is routed by rightTeaching in the listener callbacks.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of the right teach.
                    rightTeachButton.setBackgroundResource(R.drawable.btn_green);
                    rightTeachButton.setText(R.string.SpeechTeach);
                    rightTeachButton.setTextColor(getResources().getColor(R.color.white));
                    rightTeaching = false;
                    rightTeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves under AllDeviceSpeechRightButton_<index>.
            case R.id.SpeechRightButtonSave:
                editor.putString("AllDeviceSpeechRightButton_" + deviceNumber, rightText.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes the right phrase key and blanks the row.
            case R.id.SpeechRightButtonClear:
                rightText.setText(null);
                editor.putString("AllDeviceSpeechRightButton_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // First custom row. Its label comes from ServerCustomButtonName_<index>_1, but its
            // phrase key depends only on the slot number, so renaming the button keeps the taught
            // phrase.
            case R.id.SpeechCustom1ButtonTeachButton:
                if (!custom1Teaching)
                {
                    custom1TeachButton.setBackgroundResource(R.drawable.btn_orange);
                    custom1TeachButton.setText(R.string.SpeechTeaching);
                    custom1TeachButton.setTextColor(getResources().getColor(R.color.red));
                    custom1Teaching = true;
                    custom1SaveButton.setVisibility(View.INVISIBLE);
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // Listening for custom slot 1; custom1Teaching routes the callbacks to
                    // custom1Text.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of custom slot 1.
                    custom1TeachButton.setBackgroundResource(R.drawable.btn_green);
                    custom1TeachButton.setText(R.string.SpeechTeach);
                    custom1TeachButton.setTextColor(getResources().getColor(R.color.white));
                    custom1Teaching = false;
                    custom1TeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves under AllDeviceSpeechCustom1Button_<index>; for device 2 that is
            // AllDeviceSpeechCustom1Button_2.
            case R.id.SpeechCustom1ButtonSave:
                editor.putString("AllDeviceSpeechCustom1Button_" + deviceNumber, custom1Text.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes the slot 1 phrase key and blanks the row.
            case R.id.SpeechCustom1ButtonClear:
                custom1Text.setText(null);
                editor.putString("AllDeviceSpeechCustom1Button_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // Custom slot 2 Teach button. Slot 1 is now disabled along with the others.
            case R.id.SpeechCustom2ButtonTeachButton:
                if (!custom2Teaching)
                {
                    custom2TeachButton.setBackgroundResource(R.drawable.btn_orange);
                    custom2TeachButton.setText(R.string.SpeechTeaching);
                    custom2TeachButton.setTextColor(getResources().getColor(R.color.red));
                    custom2Teaching = true;
                    custom2SaveButton.setVisibility(View.INVISIBLE);
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // Listening for slot 2, with callbacks routed by custom2Teaching.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of slot 2.
                    custom2TeachButton.setBackgroundResource(R.drawable.btn_green);
                    custom2TeachButton.setText(R.string.SpeechTeach);
                    custom2TeachButton.setTextColor(getResources().getColor(R.color.white));
                    custom2Teaching = false;
                    custom2TeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves under AllDeviceSpeechCustom2Button_<index>.
            case R.id.SpeechCustom2ButtonSave:
                editor.putString("AllDeviceSpeechCustom2Button_" + deviceNumber, custom2Text.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes the slot 2 phrase key.
            case R.id.SpeechCustom2ButtonClear:
                custom2Text.setText(null);
                editor.putString("AllDeviceSpeechCustom2Button_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // Custom slot 3 Teach button.
            case R.id.SpeechCustom3ButtonTeachButton:
                if (!custom3Teaching)
                {
                    custom3TeachButton.setBackgroundResource(R.drawable.btn_orange);
                    custom3TeachButton.setText(R.string.SpeechTeaching);
                    custom3TeachButton.setTextColor(getResources().getColor(R.color.red));
                    custom3Teaching = true;
                    custom3SaveButton.setVisibility(View.INVISIBLE);
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // Listening for slot 3.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of slot 3.
                    custom3TeachButton.setBackgroundResource(R.drawable.btn_green);
                    custom3TeachButton.setText(R.string.SpeechTeach);
                    custom3TeachButton.setTextColor(getResources().getColor(R.color.white));
                    custom3Teaching = false;
                    custom3TeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves under AllDeviceSpeechCustom3Button_<index>.
            case R.id.SpeechCustom3ButtonSave:
                editor.putString("AllDeviceSpeechCustom3Button_" + deviceNumber, custom3Text.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes the slot 3 phrase key.
            case R.id.SpeechCustom3ButtonClear:
                custom3Text.setText(null);
                editor.putString("AllDeviceSpeechCustom3Button_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // Custom slot 4 Teach button.
            case R.id.SpeechCustom4ButtonTeachButton:
                if (!custom4Teaching)
                {
                    custom4TeachButton.setBackgroundResource(R.drawable.btn_orange);
                    custom4TeachButton.setText(R.string.SpeechTeaching);
                    custom4TeachButton.setTextColor(getResources().getColor(R.color.red));
                    custom4Teaching = true;
                    custom4SaveButton.setVisibility(View.INVISIBLE);
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // Listening for slot 4.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of slot 4.
                    custom4TeachButton.setBackgroundResource(R.drawable.btn_green);
                    custom4TeachButton.setText(R.string.SpeechTeach);
                    custom4TeachButton.setTextColor(getResources().getColor(R.color.white));
                    custom4Teaching = false;
                    custom4TeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves under AllDeviceSpeechCustom4Button_<index>.
            case R.id.SpeechCustom4ButtonSave:
                editor.putString("AllDeviceSpeechCustom4Button_" + deviceNumber, custom4Text.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes the slot 4 phrase key.
            case R.id.SpeechCustom4ButtonClear:
                custom4Text.setText(null);
                editor.putString("AllDeviceSpeechCustom4Button_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // Custom slot 5 Teach button.
            case R.id.SpeechCustom5ButtonTeachButton:
                if (!custom5Teaching)
                {
                    custom5TeachButton.setBackgroundResource(R.drawable.btn_orange);
                    custom5TeachButton.setText(R.string.SpeechTeaching);
                    custom5TeachButton.setTextColor(getResources().getColor(R.color.red));
                    custom5Teaching = true;
                    custom5SaveButton.setVisibility(View.INVISIBLE);
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom6TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // Listening for slot 5.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of slot 5.
                    custom5TeachButton.setBackgroundResource(R.drawable.btn_green);
                    custom5TeachButton.setText(R.string.SpeechTeach);
                    custom5TeachButton.setTextColor(getResources().getColor(R.color.white));
                    custom5Teaching = false;
                    custom5TeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom6TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves under AllDeviceSpeechCustom5Button_<index>.
            case R.id.SpeechCustom5ButtonSave:
                editor.putString("AllDeviceSpeechCustom5Button_" + deviceNumber, custom5Text.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes the slot 5 phrase key.
            case R.id.SpeechCustom5ButtonClear:
                custom5Text.setText(null);
                editor.putString("AllDeviceSpeechCustom5Button_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;


            // Custom slot 6 Teach button, the last row. Its disable list names the eleven other
            // Teach buttons, with slot 5 last.
            case R.id.SpeechCustom6ButtonTeachButton:
                if (!custom6Teaching)
                {
                    custom6TeachButton.setBackgroundResource(R.drawable.btn_orange);
                    custom6TeachButton.setText(R.string.SpeechTeaching);
                    custom6TeachButton.setTextColor(getResources().getColor(R.color.red));
                    custom6Teaching = true;
                    custom6SaveButton.setVisibility(View.INVISIBLE);
                    speechRecognizer = null;


                    //其它按鈕
                    speechOnTeachButton.setClickable(false);
                    speechOffTeachButton.setClickable(false);
                    speechStopTeachButton.setClickable(false);
                    downTeachButton.setClickable(false);
                    leftTeachButton.setClickable(false);
                    rightTeachButton.setClickable(false);
                    custom1TeachButton.setClickable(false);
                    custom2TeachButton.setClickable(false);
                    custom3TeachButton.setClickable(false);
                    custom4TeachButton.setClickable(false);
                    custom5TeachButton.setClickable(false);



                    /* 開始語音辨識 */
                    if (speechRecognizer == null)
                    {

                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

                    }
                    if (recognitionListener == null)
                    {

                        recognitionListener = new SpeechResultListener();

                    }
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // Listening for slot 6.
                    speechRecognizer.startListening(intent);



                }
                else
                {
                    // Manual stop of slot 6.
                    custom6TeachButton.setBackgroundResource(R.drawable.btn_green);
                    custom6TeachButton.setText(R.string.SpeechTeach);
                    custom6TeachButton.setTextColor(getResources().getColor(R.color.white));
                    custom6Teaching = false;
                    custom6TeachButton.setClickable(true);


                    //其它按鈕
                    speechOnTeachButton.setClickable(true);
                    speechOffTeachButton.setClickable(true);
                    speechStopTeachButton.setClickable(true);
                    downTeachButton.setClickable(true);
                    leftTeachButton.setClickable(true);
                    rightTeachButton.setClickable(true);
                    custom1TeachButton.setClickable(true);
                    custom2TeachButton.setClickable(true);
                    custom3TeachButton.setClickable(true);
                    custom4TeachButton.setClickable(true);
                    custom5TeachButton.setClickable(true);

                    recognitionListener = null;
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    speechRecognizer.destroy();
                }
                break;
            // Saves under AllDeviceSpeechCustom6Button_<index>.
            case R.id.SpeechCustom6ButtonSave:
                editor.putString("AllDeviceSpeechCustom6Button_" + deviceNumber, custom6Text.getText().toString());
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataSaved), Toast.LENGTH_LONG).show();
                break;
            // Removes the slot 6 phrase key and blanks the row.
            case R.id.SpeechCustom6ButtonClear:
                custom6Text.setText(null);
                editor.putString("AllDeviceSpeechCustom6Button_" + deviceNumber, null);
                editor.apply();
                Toast.makeText(this, getResources().getString(R.string.SpeechDataCleared), Toast.LENGTH_LONG).show();
                break;
        }

    }

    /**
     * Builds the screen for one device. It checks that a preferences name exists, binds every view
     * and routes each button to onClick, hides the rows the type does not use, labels the rows,
     * and fills each row with its stored phrase.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // With no preferences name nothing can be read, so the user goes to MainScreen and this
        // activity finishes before any view is bound. Finishing inside onCreate makes Android go
        // straight to onDestroy, so onStart, which needs the views, does not run on this path.
        if ((DEFihomeService.prefsName == null))
        {

            startActivity(new Intent(SpeechSetting.this, MainScreen.class));
            finish();

        }
        else
        {

            setContentView(R.layout.speech_setting);
            // Keeps the display awake while this screen is in front, so it stays visible during a
            // teach.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);

            Intent intent = getIntent();
            // A missing extra gives index 0, and every key then ends in _0.
            deviceNumber = intent.getIntExtra("DeviceNumber", 0);

            // Binding order does not matter, but each Button gets setOnClickListener(this) here. A
            // row whose button is not registered would never reach its case in onClick.
            deviceNameText = (TextView) findViewById(R.id.DeviceNameTextView);
            speechOnText = (TextView) findViewById(R.id.SpeechOnText);
            speechOffText = (TextView) findViewById(R.id.SpeechOffText);
            speechStopText = (TextView) findViewById(R.id.SpeechStopText);
            speechOnTeachButton = (Button) findViewById(R.id.SpeechOnTeachButton);
            speechOnTeachButton.setOnClickListener(this);
            speechOffTeachButton = (Button) findViewById(R.id.SpeechOffTeachButton);
            speechOffTeachButton.setOnClickListener(this);
            speechStopTeachButton = (Button) findViewById(R.id.SpeechStopTeachButton);
            speechStopTeachButton.setOnClickListener(this);
            speechOnSaveButton = (Button) findViewById(R.id.SpeechOnSave);
            speechOnSaveButton.setOnClickListener(this);
            speechOffSaveButton = (Button) findViewById(R.id.SpeechOffSave);
            speechOffSaveButton.setOnClickListener(this);
            speechStopSaveButton = (Button) findViewById(R.id.SpeechStopSave);
            speechStopSaveButton.setOnClickListener(this);
            speechOnClearButton = (Button) findViewById(R.id.SpeechOnClear);
            speechOnClearButton.setOnClickListener(this);
            speechOffClearButton = (Button) findViewById(R.id.SpeechOffClear);
            speechOffClearButton.setOnClickListener(this);
            speechStopClearButton = (Button) findViewById(R.id.SpeechStopClear);
            speechStopClearButton.setOnClickListener(this);
            speechStopLayout = (RelativeLayout) findViewById(R.id.SpeechStopLayout);
            stopText = (TextView) findViewById(R.id.StopText);
            downButtonLayout = (RelativeLayout) findViewById(R.id.SpeechDownButtonLayout);
            downTeachButton = (Button) findViewById(R.id.SpeechDownButtonTeachButton);
            downTeachButton.setOnClickListener(this);
            downText = (TextView) findViewById(R.id.SpeechDownButtonText);
            downSaveButton = (Button) findViewById(R.id.SpeechDownButtonSave);
            downSaveButton.setOnClickListener(this);
            downClearButton = (Button) findViewById(R.id.SpeechDownButtonClear);
            downClearButton.setOnClickListener(this);
            leftButtonLayout = (RelativeLayout) findViewById(R.id.SpeechLeftButtonLayout);
            leftTeachButton = (Button) findViewById(R.id.SpeechLeftButtonTeachButton);
            leftTeachButton.setOnClickListener(this);
            leftText = (TextView) findViewById(R.id.SpeechLeftButtonText);
            leftSaveButton = (Button) findViewById(R.id.SpeechLeftButtonSave);
            leftSaveButton.setOnClickListener(this);
            leftClearButton = (Button) findViewById(R.id.SpeechLeftButtonClear);
            leftClearButton.setOnClickListener(this);
            rightButtonLayout = (RelativeLayout) findViewById(R.id.SpeechRightButtonLayout);
            rightTeachButton = (Button) findViewById(R.id.SpeechRightButtonTeachButton);
            rightTeachButton.setOnClickListener(this);
            rightText = (TextView) findViewById(R.id.SpeechRightButtonText);
            rightSaveButton = (Button) findViewById(R.id.SpeechRightButtonSave);
            rightSaveButton.setOnClickListener(this);
            rightClearButton = (Button) findViewById(R.id.SpeechRightButtonClear);
            rightClearButton.setOnClickListener(this);
            custom1Layout = (RelativeLayout) findViewById(R.id.SpeechCustom1ButtonLayout);
            custom1TeachButton = (Button) findViewById(R.id.SpeechCustom1ButtonTeachButton);
            custom1TeachButton.setOnClickListener(this);
            custom1NameText = (TextView) findViewById(R.id.Custom1Text);
            custom1Text = (TextView) findViewById(R.id.SpeechCustom1ButtonText);
            custom1SaveButton = (Button) findViewById(R.id.SpeechCustom1ButtonSave);
            custom1SaveButton.setOnClickListener(this);
            custom1ClearButton = (Button) findViewById(R.id.SpeechCustom1ButtonClear);
            custom1ClearButton.setOnClickListener(this);
            custom2Layout = (RelativeLayout) findViewById(R.id.SpeechCustom2ButtonLayout);
            custom2TeachButton = (Button) findViewById(R.id.SpeechCustom2ButtonTeachButton);
            custom2TeachButton.setOnClickListener(this);
            custom2NameText = (TextView) findViewById(R.id.Custom2Text);
            custom2Text = (TextView) findViewById(R.id.SpeechCustom2ButtonText);
            custom2SaveButton = (Button) findViewById(R.id.SpeechCustom2ButtonSave);
            custom2SaveButton.setOnClickListener(this);
            custom2ClearButton = (Button) findViewById(R.id.SpeechCustom2ButtonClear);
            custom2ClearButton.setOnClickListener(this);
            custom3Layout = (RelativeLayout) findViewById(R.id.SpeechCustom3ButtonLayout);
            custom3TeachButton = (Button) findViewById(R.id.SpeechCustom3ButtonTeachButton);
            custom3TeachButton.setOnClickListener(this);
            custom3NameText = (TextView) findViewById(R.id.Custom3Text);
            custom3Text = (TextView) findViewById(R.id.SpeechCustom3ButtonText);
            custom3SaveButton = (Button) findViewById(R.id.SpeechCustom3ButtonSave);
            custom3SaveButton.setOnClickListener(this);
            custom3ClearButton = (Button) findViewById(R.id.SpeechCustom3ButtonClear);
            custom3ClearButton.setOnClickListener(this);
            custom4Layout = (RelativeLayout) findViewById(R.id.SpeechCustom4ButtonLayout);
            custom4TeachButton = (Button) findViewById(R.id.SpeechCustom4ButtonTeachButton);
            custom4TeachButton.setOnClickListener(this);
            custom4NameText = (TextView) findViewById(R.id.Custom4Text);
            custom4Text = (TextView) findViewById(R.id.SpeechCustom4ButtonText);
            custom4SaveButton = (Button) findViewById(R.id.SpeechCustom4ButtonSave);
            custom4SaveButton.setOnClickListener(this);
            custom4ClearButton = (Button) findViewById(R.id.SpeechCustom4ButtonClear);
            custom4ClearButton.setOnClickListener(this);
            custom5Layout = (RelativeLayout) findViewById(R.id.SpeechCustom5ButtonLayout);
            custom5TeachButton = (Button) findViewById(R.id.SpeechCustom5ButtonTeachButton);
            custom5TeachButton.setOnClickListener(this);
            custom5NameText = (TextView) findViewById(R.id.Custom5Text);
            custom5Text = (TextView) findViewById(R.id.SpeechCustom5ButtonText);
            custom5SaveButton = (Button) findViewById(R.id.SpeechCustom5ButtonSave);
            custom5SaveButton.setOnClickListener(this);
            custom5ClearButton = (Button) findViewById(R.id.SpeechCustom5ButtonClear);
            custom5ClearButton.setOnClickListener(this);
            custom6Layout = (RelativeLayout) findViewById(R.id.SpeechCustom6ButtonLayout);
            custom6TeachButton = (Button) findViewById(R.id.SpeechCustom6ButtonTeachButton);
            custom6TeachButton.setOnClickListener(this);
            custom6NameText = (TextView) findViewById(R.id.Custom6Text);
            custom6Text = (TextView) findViewById(R.id.SpeechCustom6ButtonText);
            custom6SaveButton = (Button) findViewById(R.id.SpeechCustom6ButtonSave);
            custom6SaveButton.setOnClickListener(this);
            custom6ClearButton = (Button) findViewById(R.id.SpeechCustom6ButtonClear);
            custom6ClearButton.setOnClickListener(this);

            // Keeps the third row only for the two gate types, the dimmer type and
            // UniversalControl. Any other type makes it INVISIBLE, which hides the row but still
            // leaves its space in the layout.
            if (!sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate") &&
                    !sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F") &&
                    !sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Dimmer") &&
                    !sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("UniversalControl"))
            {

                speechStopLayout.setVisibility(View.INVISIBLE);

            }

            // Direction and custom rows belong to UniversalControl. Any other type gets all nine
            // of those layouts hidden.
            if (!sharedPreferences.getString("ServerType_" + deviceNumber, "").equals("UniversalControl"))
            {

                downButtonLayout.setVisibility(View.INVISIBLE);
                leftButtonLayout.setVisibility(View.INVISIBLE);
                rightButtonLayout.setVisibility(View.INVISIBLE);
                custom1Layout.setVisibility(View.INVISIBLE);
                custom2Layout.setVisibility(View.INVISIBLE);
                custom3Layout.setVisibility(View.INVISIBLE);
                custom4Layout.setVisibility(View.INVISIBLE);
                custom5Layout.setVisibility(View.INVISIBLE);
                custom6Layout.setVisibility(View.INVISIBLE);

            }
            else
            {

                if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate") ||
                        sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F"))
                {

                    stopText.setText(getResources().getString(R.string.SpeechStop));

                }
                else
                {

                    if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Dimmer"))
                    {

                        stopText.setText(getResources().getString(R.string.DimmerChange));

                    }
                    else
                    {

                        if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("UniversalControl"))
                        {

                            // On this path the type is UniversalControl, so the third row is
                            // labelled with the UpButton string and acts as the up-direction row.
                            stopText.setText(getResources().getString(R.string.UpButton));

                        }

                    }

                }

            }

            // Names the six custom rows. For example, with index 2 and no saved name, row 4 shows
            // the Customize string followed by a space and 4.
            if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("UniversalControl"))
            {

                custom1NameText.setText(sharedPreferences.getString("ServerCustomButtonName_" + deviceNumber + "_1", getResources().getString(R.string.Customize) + " 1"));
                custom2NameText.setText(sharedPreferences.getString("ServerCustomButtonName_" + deviceNumber + "_2", getResources().getString(R.string.Customize) + " 2"));
                custom3NameText.setText(sharedPreferences.getString("ServerCustomButtonName_" + deviceNumber + "_3", getResources().getString(R.string.Customize) + " 3"));
                custom4NameText.setText(sharedPreferences.getString("ServerCustomButtonName_" + deviceNumber + "_4", getResources().getString(R.string.Customize) + " 4"));
                custom5NameText.setText(sharedPreferences.getString("ServerCustomButtonName_" + deviceNumber + "_5", getResources().getString(R.string.Customize) + " 5"));
                custom6NameText.setText(sharedPreferences.getString("ServerCustomButtonName_" + deviceNumber + "_6", getResources().getString(R.string.Customize) + " 6"));

            }

            // Uses the saved device name, or the stored type when no name exists.
            deviceNameText.setText(
                    sharedPreferences.getString("ServerName_" + deviceNumber, sharedPreferences.getString("ServerType_" + deviceNumber, null)));

            // Rows start with the saved phrases. A missing key gives null, which the TextView
            // shows as empty text.
            speechOnText.setText(sharedPreferences.getString("AllDeviceSpeechOn_" + deviceNumber, null));
            speechOffText.setText(sharedPreferences.getString("AllDeviceSpeechOff_" + deviceNumber, null));
            speechStopText.setText(sharedPreferences.getString("AllDeviceSpeechStop_" + deviceNumber, null));
            downText.setText(sharedPreferences.getString("AllDeviceSpeechDownButton_" + deviceNumber, null));
            leftText.setText(sharedPreferences.getString("AllDeviceSpeechLeftButton_" + deviceNumber, null));
            rightText.setText(sharedPreferences.getString("AllDeviceSpeechRightButton_" + deviceNumber, null));
            custom1Text.setText(sharedPreferences.getString("AllDeviceSpeechCustom1Button_" + deviceNumber, null));
            custom2Text.setText(sharedPreferences.getString("AllDeviceSpeechCustom2Button_" + deviceNumber, null));
            custom3Text.setText(sharedPreferences.getString("AllDeviceSpeechCustom3Button_" + deviceNumber, null));
            custom4Text.setText(sharedPreferences.getString("AllDeviceSpeechCustom4Button_" + deviceNumber, null));
            custom5Text.setText(sharedPreferences.getString("AllDeviceSpeechCustom5Button_" + deviceNumber, null));
            custom6Text.setText(sharedPreferences.getString("AllDeviceSpeechCustom6Button_" + deviceNumber, null));


            // LocaleHelper.apply runs only when the ShowLandscape flag is false or was never
            // stored.
            if (!sharedPreferences.getBoolean("ShowLandscape", false))
            {

                LocaleHelper.apply(this);

            }

        }

    }

    /**
     * Releases the recognizer when the activity is torn down. The field can still point to one
     * whose teach already ended, because the result and error paths destroy it but leave the
     * reference in place.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (speechRecognizer != null)
        {

            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();

        }
        // Drops the listener together with the recognizer.
        recognitionListener = null;
    }

    /**
     * Only defers to the superclass; onStart, which follows a restart, does this screen's visible
     * setup.
     */
    @Override
    protected void onRestart()
    {

        super.onRestart();

    }

    /**
     * Runs each time the screen comes to the front. It warns when speech recognition cannot be
     * used, then hides all twelve Save buttons, so after every start a Save button appears only
     * when onResults delivers a new phrase for its row.
     */
    @Override
    protected void onStart()
    {

        super.onStart();

        PackageManager package_manager = getPackageManager();
        // Two checks: whether any activity handles ACTION_RECOGNIZE_SPEECH, and whether
        // SpeechRecognizer finds a recognition service on the device. If either one fails, a
        // single toast is shown, and the Teach buttons stay enabled.
        List<ResolveInfo> speech_recognizer_activities = package_manager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if ((speech_recognizer_activities.size() == 0) || !SpeechRecognizer.isRecognitionAvailable(this))
        {

            Toast.makeText(this, getResources().getString(R.string.SpeechRecognizerUnavailable), Toast.LENGTH_LONG).show();

        }

        speechOnSaveButton.setVisibility(View.INVISIBLE);
        speechOffSaveButton.setVisibility(View.INVISIBLE);
        speechStopSaveButton.setVisibility(View.INVISIBLE);
        downSaveButton.setVisibility(View.INVISIBLE);
        leftSaveButton.setVisibility(View.INVISIBLE);
        rightSaveButton.setVisibility(View.INVISIBLE);
        custom1SaveButton.setVisibility(View.INVISIBLE);
        custom2SaveButton.setVisibility(View.INVISIBLE);
        custom3SaveButton.setVisibility(View.INVISIBLE);
        custom4SaveButton.setVisibility(View.INVISIBLE);
        custom5SaveButton.setVisibility(View.INVISIBLE);
        custom6SaveButton.setVisibility(View.INVISIBLE);

    }

    /**
     * When the activity stops without finishing, for instance because another app covers it, it
     * acts like Back. It makes sure the service runs, opens the device screen and finishes. After
     * Back, isFinishing is already true, so this path is skipped.
     */
    @Override
    protected void onStop()
    {

        super.onStop();
        // Back has already opened the device screen and finished this one.
        if (isFinishing()) return;

        // Same service check and start as in onBackPressed, including the Android O split.
        if (!isServiceRunning(DEFihomeService.class)) {

            Intent DEFihome_Service = new Intent(this, DEFihomeService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                startForegroundService(DEFihome_Service);

            } else {

                startService(DEFihome_Service);

            }
        }

        SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        Intent intent = null;
        // Same type-to-screen mapping as onBackPressed. A new type or screen has to be added in
        // both places for Back and stop to behave alike.
        if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("ComboCube") ||
                sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2P") ||
                sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-2W"))
        {

            intent = new Intent(SpeechSetting.this, ComboScreen.class);

        }
        else
        {

            if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("ControlUni") ||
                    sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("RelayUni") ||
                    sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni"))
            {

                intent = new Intent(SpeechSetting.this, ControlUniScreen.class);

            }
            else
            {

                if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("ControlCube") ||
                        sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4P") ||
                        sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("Wallembedded-4W") ||
                        sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("RelayCube"))
                {

                    intent = new Intent(SpeechSetting.this, ControllerScreen.class);

                }
                else
                {

                    if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("SensorUni"))
                    {

                        intent = new Intent(SpeechSetting.this, SensorUniScreen.class);

                    }
                    else
                    {

                        if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("SensorCube"))
                        {

                            intent = new Intent(SpeechSetting.this, SensorScreen.class);

                        }
                        else
                        {

                            if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate"))
                            {

                                intent = new Intent(SpeechSetting.this, PowerUniGateScreen.class);

                            }
                            else
                            {

                                if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Gate_F"))
                                {

                                    intent = new Intent(SpeechSetting.this, PowerUniGateFloodProof.class);

                                }
                                else
                                {

                                    if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("PowerUni Dimmer"))
                                    {

                                        intent = new Intent(SpeechSetting.this, PowerUniDimmer.class);

                                    }
                                    else
                                    {

                                        if (sharedPreferences.getString("ServerType_" + deviceNumber, null).equals("UniversalControl"))
                                        {

                                            intent = new Intent(SpeechSetting.this, UniversalControl.class);

                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        // Passes the index under Server NO., as Back does, then finishes this screen.
        intent.putExtra("Server NO.", deviceNumber);
        startActivity(intent);
        finish();

    }


    /**
     * Inner class, so every callback reads the enclosing activity's teaching flags and row views
     * directly. A single instance serves all rows and decides the row from whichever flag is set.
     */
    private class SpeechResultListener implements RecognitionListener {

        /**
         * The recognizer is ready for audio. The active row's text view turns yellow before any
         * speech is heard.
         */
        @Override
        public void onReadyForSpeech(Bundle params) {

            if (speechOnTeaching) {

                speechOnText.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            // Each row is tested separately rather than with else-if, so any flag that is true
            // gets its own update.
            if (speechOffTeaching) {

                speechOffText.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (speechStopTeaching) {

                speechStopText.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (downTeaching) {

                downText.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (leftTeaching) {

                leftText.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (rightTeaching) {

                rightText.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (custom1Teaching) {

                custom1Text.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (custom2Teaching) {

                custom2Text.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (custom3Teaching) {

                custom3Text.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (custom4Teaching) {

                custom4Text.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (custom5Teaching) {

                custom5Text.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

            if (custom6Teaching) {

                custom6Text.setBackgroundColor(getResources().getColor(R.color.yellow));

            }

        }

        /**
         * Once the user starts speaking, the active row shows the teaching label in red. This
         * replaces the stored phrase on screen until a result or an error overwrites it.
         */
        @Override
        public void onBeginningOfSpeech() {

            if (speechOnTeaching) {

                speechOnText.setText(R.string.SpeechTeaching);
                speechOnText.setTextColor(getResources().getColor(R.color.red));

            }

            if (speechOffTeaching) {

                speechOffText.setText(R.string.SpeechTeaching);
                speechOffText.setTextColor(getResources().getColor(R.color.red));

            }

            if (speechStopTeaching) {

                speechStopText.setText(R.string.SpeechTeaching);
                speechStopText.setTextColor(getResources().getColor(R.color.red));

            }

            if (downTeaching) {

                downText.setText(R.string.SpeechTeaching);
                downText.setTextColor(getResources().getColor(R.color.red));

            }

            if (leftTeaching) {

                leftText.setText(R.string.SpeechTeaching);
                leftText.setTextColor(getResources().getColor(R.color.red));

            }

            if (rightTeaching) {

                rightText.setText(R.string.SpeechTeaching);
                rightText.setTextColor(getResources().getColor(R.color.red));

            }

            if (custom1Teaching) {

                custom1Text.setText(R.string.SpeechTeaching);
                custom1Text.setTextColor(getResources().getColor(R.color.red));

            }

            if (custom2Teaching) {

                custom2Text.setText(R.string.SpeechTeaching);
                custom2Text.setTextColor(getResources().getColor(R.color.red));

            }

            if (custom3Teaching) {

                custom3Text.setText(R.string.SpeechTeaching);
                custom3Text.setTextColor(getResources().getColor(R.color.red));

            }

            if (custom4Teaching) {

                custom4Text.setText(R.string.SpeechTeaching);
                custom4Text.setTextColor(getResources().getColor(R.color.red));

            }

            if (custom5Teaching) {

                custom5Text.setText(R.string.SpeechTeaching);
                custom5Text.setTextColor(getResources().getColor(R.color.red));

            }

            if (custom6Teaching) {

                custom6Text.setText(R.string.SpeechTeaching);
                custom6Text.setTextColor(getResources().getColor(R.color.red));

            }

        }

        /**
         * Maps the input level in dB to a background colour for the active row: below 3 is light
         * green, 3 up to below 6 is yellow, and 6 or more is button_blue. For example, 2.5 gives
         * light green, 4.0 yellow and 6.0 blue. The recognizer calls this repeatedly while
         * listening, so the colour follows the voice.
         */
        @Override
        public void onRmsChanged(float rms_db) {

            // Quietest band: the active row turns light green.
            if (rms_db < 3) {

                if (speechOnTeaching) {

                    speechOnText.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (speechOffTeaching) {

                    speechOffText.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (speechStopTeaching) {

                    speechStopText.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (downTeaching) {

                    downText.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (leftTeaching) {

                    leftText.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (rightTeaching) {

                    rightText.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (custom1Teaching) {

                    custom1Text.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (custom2Teaching) {

                    custom2Text.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (custom3Teaching) {

                    custom3Text.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (custom4Teaching) {

                    custom4Text.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (custom5Teaching) {

                    custom5Text.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

                if (custom6Teaching) {

                    custom6Text.setBackgroundColor(getResources().getColor(R.color.LightGreen));

                }

            } else if (rms_db < 6) {

                // Middle band, from 3 up to but not including 6, gives yellow, the same colour
                // onReadyForSpeech uses.
                if (speechOnTeaching) {

                    speechOnText.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (speechOffTeaching) {

                    speechOffText.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (speechStopTeaching) {

                    speechStopText.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (downTeaching) {

                    downText.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (leftTeaching) {

                    leftText.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (rightTeaching) {

                    rightText.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (custom1Teaching) {

                    custom1Text.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (custom2Teaching) {

                    custom2Text.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (custom3Teaching) {

                    custom3Text.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (custom4Teaching) {

                    custom4Text.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (custom5Teaching) {

                    custom5Text.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

                if (custom6Teaching) {

                    custom6Text.setBackgroundColor(getResources().getColor(R.color.yellow));

                }

            } else {

                // Loudest band, 6 dB and above, gives the button_blue colour.
                if (speechOnTeaching) {

                    speechOnText.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (speechOffTeaching) {

                    speechOffText.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (speechStopTeaching) {

                    speechStopText.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (downTeaching) {

                    downText.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (leftTeaching) {

                    leftText.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (rightTeaching) {

                    rightText.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (custom1Teaching) {

                    custom1Text.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (custom2Teaching) {

                    custom2Text.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (custom3Teaching) {

                    custom3Text.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (custom4Teaching) {

                    custom4Text.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (custom5Teaching) {

                    custom5Text.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

                if (custom6Teaching) {

                    custom6Text.setBackgroundColor(getResources().getColor(R.color.button_blue));

                }

            }

        }

        /**
         * Raw audio is not used. Rows are driven only by readiness, levels, results and errors.
         */
        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        /**
         * Nothing happens when speech ends. The row keeps its last level colour until onResults or
         * onError sets its background back to edittext_box.
         */
        @Override
        public void onEndOfSpeech() {
        }

        /**
         * Ends whatever teach was running after a recognizer error. It releases the recognizer,
         * resets all twelve Teach buttons to idle and clickable, puts the no-data text in the
         * active row, and shows a toast for known error codes.
         */
        @Override
        public void onError(int error) {

            // Logs the numeric code under the RECOGNIZER tag, even for codes that get no toast
            // below.
            Log.d("RECOGNIZER", "Error Code: " + error);
            // Unlike a manual stop, the listener field is kept, so the next teach reuses this
            // instance.
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();

            // Every Teach button is reset, not only the active one, which is harmless for rows
            // that were already idle.
            speechOnTeachButton.setBackgroundResource(R.drawable.btn_green);
            speechOnTeachButton.setText(R.string.SpeechTeach);
            speechOnTeachButton.setTextColor(getResources().getColor(R.color.white));
            speechOffTeachButton.setBackgroundResource(R.drawable.btn_green);
            speechOffTeachButton.setText(R.string.SpeechTeach);
            speechOffTeachButton.setTextColor(getResources().getColor(R.color.white));
            speechStopTeachButton.setBackgroundResource(R.drawable.btn_green);
            speechStopTeachButton.setText(R.string.SpeechTeach);
            speechStopTeachButton.setTextColor(getResources().getColor(R.color.white));
            downTeachButton.setBackgroundResource(R.drawable.btn_green);
            downTeachButton.setText(R.string.SpeechTeach);
            downTeachButton.setTextColor(getResources().getColor(R.color.white));
            leftTeachButton.setBackgroundResource(R.drawable.btn_green);
            leftTeachButton.setText(R.string.SpeechTeach);
            leftTeachButton.setTextColor(getResources().getColor(R.color.white));
            rightTeachButton.setBackgroundResource(R.drawable.btn_green);
            rightTeachButton.setText(R.string.SpeechTeach);
            rightTeachButton.setTextColor(getResources().getColor(R.color.white));
            custom1TeachButton.setBackgroundResource(R.drawable.btn_green);
            custom1TeachButton.setText(R.string.SpeechTeach);
            custom1TeachButton.setTextColor(getResources().getColor(R.color.white));
            custom2TeachButton.setBackgroundResource(R.drawable.btn_green);
            custom2TeachButton.setText(R.string.SpeechTeach);
            custom2TeachButton.setTextColor(getResources().getColor(R.color.white));
            custom3TeachButton.setBackgroundResource(R.drawable.btn_green);
            custom3TeachButton.setText(R.string.SpeechTeach);
            custom3TeachButton.setTextColor(getResources().getColor(R.color.white));
            custom4TeachButton.setBackgroundResource(R.drawable.btn_green);
            custom4TeachButton.setText(R.string.SpeechTeach);
            custom4TeachButton.setTextColor(getResources().getColor(R.color.white));
            custom5TeachButton.setBackgroundResource(R.drawable.btn_green);
            custom5TeachButton.setText(R.string.SpeechTeach);
            custom5TeachButton.setTextColor(getResources().getColor(R.color.white));
            custom6TeachButton.setBackgroundResource(R.drawable.btn_green);
            custom6TeachButton.setText(R.string.SpeechTeach);
            custom6TeachButton.setTextColor(getResources().getColor(R.color.white));
            // All Teach buttons become clickable again, including the ones onClick disabled when
            // this teach started.
            speechOnTeachButton.setClickable(true);
            speechOffTeachButton.setClickable(true);
            speechStopTeachButton.setClickable(true);
            downTeachButton.setClickable(true);
            leftTeachButton.setClickable(true);
            rightTeachButton.setClickable(true);
            custom1TeachButton.setClickable(true);
            custom2TeachButton.setClickable(true);
            custom3TeachButton.setClickable(true);
            custom4TeachButton.setClickable(true);
            custom5TeachButton.setClickable(true);
            custom6TeachButton.setClickable(true);

            // The active row shows NoSpeechData in grey instead of a phrase. Only the screen
            // changes and the stored preference is left as it was, so reopening the screen shows
            // the saved phrase again. Save stays hidden for this row.
            if (speechOnTeaching) {

                speechOnText.setTextColor(getResources().getColor(R.color.text_color_grey));
                speechOnText.setBackgroundResource(R.drawable.edittext_box);
                speechOnText.setText(R.string.NoSpeechData);
                speechOnTeaching = false;

            }

            if (speechOffTeaching) {

                speechOffText.setTextColor(getResources().getColor(R.color.text_color_grey));
                speechOffText.setBackgroundResource(R.drawable.edittext_box);
                speechOffText.setText(R.string.NoSpeechData);
                speechOffTeaching = false;

            }

            if (speechStopTeaching) {

                speechStopText.setTextColor(getResources().getColor(R.color.text_color_grey));
                speechStopText.setBackgroundResource(R.drawable.edittext_box);
                speechStopText.setText(R.string.NoSpeechData);
                speechStopTeaching = false;

            }

            if (downTeaching) {

                downText.setTextColor(getResources().getColor(R.color.text_color_grey));
                downText.setBackgroundResource(R.drawable.edittext_box);
                downText.setText(R.string.NoSpeechData);
                downTeaching = false;

            }

            if (leftTeaching) {

                leftText.setTextColor(getResources().getColor(R.color.text_color_grey));
                leftText.setBackgroundResource(R.drawable.edittext_box);
                leftText.setText(R.string.NoSpeechData);
                leftTeaching = false;

            }

            if (rightTeaching) {

                rightText.setTextColor(getResources().getColor(R.color.text_color_grey));
                rightText.setBackgroundResource(R.drawable.edittext_box);
                rightText.setText(R.string.NoSpeechData);
                rightTeaching = false;

            }

            if (custom1Teaching) {

                custom1Text.setTextColor(getResources().getColor(R.color.text_color_grey));
                custom1Text.setBackgroundResource(R.drawable.edittext_box);
                custom1Text.setText(R.string.NoSpeechData);
                custom1Teaching = false;

            }

            if (custom2Teaching) {

                custom2Text.setTextColor(getResources().getColor(R.color.text_color_grey));
                custom2Text.setBackgroundResource(R.drawable.edittext_box);
                custom2Text.setText(R.string.NoSpeechData);
                custom2Teaching = false;

            }

            if (custom3Teaching) {

                custom3Text.setTextColor(getResources().getColor(R.color.text_color_grey));
                custom3Text.setBackgroundResource(R.drawable.edittext_box);
                custom3Text.setText(R.string.NoSpeechData);
                custom3Teaching = false;

            }

            if (custom4Teaching) {

                custom4Text.setTextColor(getResources().getColor(R.color.text_color_grey));
                custom4Text.setBackgroundResource(R.drawable.edittext_box);
                custom4Text.setText(R.string.NoSpeechData);
                custom4Teaching = false;

            }

            if (custom5Teaching) {

                custom5Text.setTextColor(getResources().getColor(R.color.text_color_grey));
                custom5Text.setBackgroundResource(R.drawable.edittext_box);
                custom5Text.setText(R.string.NoSpeechData);
                custom5Teaching = false;

            }

            if (custom6Teaching) {

                custom6Text.setTextColor(getResources().getColor(R.color.text_color_grey));
                custom6Text.setBackgroundResource(R.drawable.edittext_box);
                custom6Text.setText(R.string.NoSpeechData);
                custom6Teaching = false;

            }

            // Each of the nine listed codes has its own message. Any other code gets only the log
            // line, because the switch has no default.
            switch (error) {
                // The recognizer could not record audio.
                case SpeechRecognizer.ERROR_AUDIO:
                    Toast.makeText(SpeechSetting.this, getResources().getString(R.string.RecognizerErrorAudio), Toast.LENGTH_LONG).show();
                    break;
                // An error on the calling side of the recognizer.
                case SpeechRecognizer.ERROR_CLIENT:
                    Toast.makeText(SpeechSetting.this, getResources().getString(R.string.RecognizerErrorClient), Toast.LENGTH_LONG).show();
                    break;
                // The app lacks the permission needed to record audio.
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    Toast.makeText(SpeechSetting.this, getResources().getString(R.string.RecognizerErrorPermissions), Toast.LENGTH_LONG).show();
                    break;
                // Network failure and network timeout get separate messages.
                case SpeechRecognizer.ERROR_NETWORK:
                    Toast.makeText(SpeechSetting.this, getResources().getString(R.string.RecognizerErrorNetwork), Toast.LENGTH_LONG).show();
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    Toast.makeText(SpeechSetting.this, getResources().getString(R.string.RecognizerErrorNetworkTimeout), Toast.LENGTH_LONG).show();
                    break;
                // Audio was heard but no phrase matched, so the row keeps the no-data text.
                case SpeechRecognizer.ERROR_NO_MATCH:
                    Toast.makeText(SpeechSetting.this, getResources().getString(R.string.RecognizerErrorNoMatch), Toast.LENGTH_LONG).show();
                    break;
                // The recognition service is busy with another request.
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    Toast.makeText(SpeechSetting.this, getResources().getString(R.string.RecognizerErrorBusy), Toast.LENGTH_LONG).show();
                    break;
                // The recognition server returned an error.
                case SpeechRecognizer.ERROR_SERVER:
                    Toast.makeText(SpeechSetting.this, getResources().getString(R.string.RecognizerErrorServer), Toast.LENGTH_LONG).show();
                    break;
                // No speech arrived before the recognizer stopped waiting.
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    Toast.makeText(SpeechSetting.this, getResources().getString(R.string.RecognizerErrorSpeechTimeout), Toast.LENGTH_LONG).show();
                    break;
            }
        }

        /**
         * Takes the best phrase, writes it into the active row, releases the recognizer, and shows
         * that row's Save button. Save then writes the phrase under the row's key.
         */
        @Override
        public void onResults(Bundle results) {
            //返回结果
            ArrayList<String> result = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            // Only a set flag selects a row. If no flag is set, no row changes, and only the Teach
            // buttons are made clickable at the end.
            if (speechOnTeaching) {

                speechOnText.setTextColor(getResources().getColor(R.color.black));
                speechOnText.setBackgroundResource(R.drawable.edittext_box);
                // With EXTRA_MAX_RESULTS of 1, the best candidate is at index 0.
                speechOnText.setText(result.get(0));
                // The recognizer is released right after the phrase is taken. The field still
                // points to it until the next teach replaces it or onDestroy runs.
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                speechOnTeachButton.setBackgroundResource(R.drawable.btn_green);
                speechOnTeachButton.setText(R.string.SpeechTeach);
                speechOnTeachButton.setTextColor(getResources().getColor(R.color.white));
                speechOnTeaching = false;
                // Save appears only here, so the Save button writes a phrase that came from a
                // recognizer result.
                speechOnSaveButton.setVisibility(View.VISIBLE);

            }
            if (speechOffTeaching) {

                speechOffText.setTextColor(getResources().getColor(R.color.black));
                speechOffText.setBackgroundResource(R.drawable.edittext_box);
                // The OFF phrase goes into speechOffText in black, the colour used for a finished
                // result.
                speechOffText.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                speechOffTeachButton.setBackgroundResource(R.drawable.btn_green);
                speechOffTeachButton.setText(R.string.SpeechTeach);
                speechOffTeachButton.setTextColor(getResources().getColor(R.color.white));
                speechOffTeaching = false;
                speechOffSaveButton.setVisibility(View.VISIBLE);

            }
            if (speechStopTeaching) {

                speechStopText.setTextColor(getResources().getColor(R.color.black));
                speechStopText.setBackgroundResource(R.drawable.edittext_box);
                // Result for the third row, which Save stores under AllDeviceSpeechStop_<index>.
                speechStopText.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                speechStopTeachButton.setBackgroundResource(R.drawable.btn_green);
                speechStopTeachButton.setText(R.string.SpeechTeach);
                speechStopTeachButton.setTextColor(getResources().getColor(R.color.white));
                speechStopTeaching = false;
                speechStopSaveButton.setVisibility(View.VISIBLE);

            }
            if (downTeaching) {

                downText.setTextColor(getResources().getColor(R.color.black));
                downText.setBackgroundResource(R.drawable.edittext_box);
                // Down row result, later stored under AllDeviceSpeechDownButton_<index>.
                downText.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                downTeachButton.setBackgroundResource(R.drawable.btn_green);
                downTeachButton.setText(R.string.SpeechTeach);
                downTeachButton.setTextColor(getResources().getColor(R.color.white));
                downTeaching = false;
                downSaveButton.setVisibility(View.VISIBLE);

            }
            if (leftTeaching) {

                leftText.setTextColor(getResources().getColor(R.color.black));
                leftText.setBackgroundResource(R.drawable.edittext_box);
                // Left row result, later stored under AllDeviceSpeechLeftButton_<index>.
                leftText.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                leftTeachButton.setBackgroundResource(R.drawable.btn_green);
                leftTeachButton.setText(R.string.SpeechTeach);
                leftTeachButton.setTextColor(getResources().getColor(R.color.white));
                leftTeaching = false;
                leftSaveButton.setVisibility(View.VISIBLE);

            }
            if (rightTeaching) {

                rightText.setTextColor(getResources().getColor(R.color.black));
                rightText.setBackgroundResource(R.drawable.edittext_box);
                // Right row result, later stored under AllDeviceSpeechRightButton_<index>.
                rightText.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                rightTeachButton.setBackgroundResource(R.drawable.btn_green);
                rightTeachButton.setText(R.string.SpeechTeach);
                rightTeachButton.setTextColor(getResources().getColor(R.color.white));
                rightTeaching = false;
                rightSaveButton.setVisibility(View.VISIBLE);

            }
            if (custom1Teaching) {

                custom1Text.setTextColor(getResources().getColor(R.color.black));
                custom1Text.setBackgroundResource(R.drawable.edittext_box);
                // Custom slot 1 result; the button's display name is separate and unchanged.
                custom1Text.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                custom1TeachButton.setBackgroundResource(R.drawable.btn_green);
                custom1TeachButton.setText(R.string.SpeechTeach);
                custom1TeachButton.setTextColor(getResources().getColor(R.color.white));
                custom1Teaching = false;
                custom1SaveButton.setVisibility(View.VISIBLE);

            }
            if (custom2Teaching) {

                custom2Text.setTextColor(getResources().getColor(R.color.black));
                custom2Text.setBackgroundResource(R.drawable.edittext_box);
                // Custom slot 2 result.
                custom2Text.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                custom2TeachButton.setBackgroundResource(R.drawable.btn_green);
                custom2TeachButton.setText(R.string.SpeechTeach);
                custom2TeachButton.setTextColor(getResources().getColor(R.color.white));
                custom2Teaching = false;
                custom2SaveButton.setVisibility(View.VISIBLE);

            }
            if (custom3Teaching) {

                custom3Text.setTextColor(getResources().getColor(R.color.black));
                custom3Text.setBackgroundResource(R.drawable.edittext_box);
                // Custom slot 3 result.
                custom3Text.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                custom3TeachButton.setBackgroundResource(R.drawable.btn_green);
                custom3TeachButton.setText(R.string.SpeechTeach);
                custom3TeachButton.setTextColor(getResources().getColor(R.color.white));
                custom3Teaching = false;
                custom3SaveButton.setVisibility(View.VISIBLE);

            }
            if (custom4Teaching) {

                custom4Text.setTextColor(getResources().getColor(R.color.black));
                custom4Text.setBackgroundResource(R.drawable.edittext_box);
                // Custom slot 4 result.
                custom4Text.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                custom4TeachButton.setBackgroundResource(R.drawable.btn_green);
                custom4TeachButton.setText(R.string.SpeechTeach);
                custom4TeachButton.setTextColor(getResources().getColor(R.color.white));
                custom4Teaching = false;
                custom4SaveButton.setVisibility(View.VISIBLE);

            }
            if (custom5Teaching) {

                custom5Text.setTextColor(getResources().getColor(R.color.black));
                custom5Text.setBackgroundResource(R.drawable.edittext_box);
                // Custom slot 5 result.
                custom5Text.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                custom5TeachButton.setBackgroundResource(R.drawable.btn_green);
                custom5TeachButton.setText(R.string.SpeechTeach);
                custom5TeachButton.setTextColor(getResources().getColor(R.color.white));
                custom5Teaching = false;
                custom5SaveButton.setVisibility(View.VISIBLE);

            }
            if (custom6Teaching) {

                custom6Text.setTextColor(getResources().getColor(R.color.black));
                custom6Text.setBackgroundResource(R.drawable.edittext_box);
                // Custom slot 6 result, the last row checked.
                custom6Text.setText(result.get(0));
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                custom6TeachButton.setBackgroundResource(R.drawable.btn_green);
                custom6TeachButton.setText(R.string.SpeechTeach);
                custom6TeachButton.setTextColor(getResources().getColor(R.color.white));
                custom6Teaching = false;
                custom6SaveButton.setVisibility(View.VISIBLE);

            }
            // Re-enables every Teach button after any result, matching the error path, so another
            // row can be taught next.
            speechOnTeachButton.setClickable(true);
            speechOffTeachButton.setClickable(true);
            speechStopTeachButton.setClickable(true);
            downTeachButton.setClickable(true);
            leftTeachButton.setClickable(true);
            rightTeachButton.setClickable(true);
            custom1TeachButton.setClickable(true);
            custom2TeachButton.setClickable(true);
            custom3TeachButton.setClickable(true);
            custom4TeachButton.setClickable(true);
            custom5TeachButton.setClickable(true);
            custom6TeachButton.setClickable(true);
        }

        /**
         * The intent does not request partial results, so nothing arrives here that needs
         * handling.
         */
        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        /**
         * Recognizer-specific events are ignored.
         */
        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
