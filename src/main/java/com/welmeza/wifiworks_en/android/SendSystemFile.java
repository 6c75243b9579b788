/*
 * Lets the user switch on emailing of a device's settings file through the Gmail API and sends
 * that file to a list of receivers. onCreate picks the context whose shared preferences hold the
 * settings (another package's, or this app's own). It reads the device field name into
 * DEFihomeService.prefsName and restores the checkbox and the receiver list. Checking the box
 * builds the OAuth credential and Gmail client and, with no saved account, starts account
 * selection, which onActivityResult and onRequestPermissionsResult carry on by request code. The
 * test button hands the file to a worker thread that builds, encodes and sends one message per
 * receiver, reporting each outcome through messageHandler.
 */
package com.welmeza.wifiworks_en.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import pub.devrel.easypermissions.EasyPermissions;

public class SendSystemFile extends Activity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener{
    private TextView deviceNameView=null;
    private CheckBox sendActivateCheckBox=null;
    private EditText receiverListEdit=null;
    private Button saveButton=null;
    private RelativeLayout settingLayout=null;
    private Button testButton=null;

    /**
     * Transport and JSON factory are shared by the Gmail client built in onCheckedChanged.
     */
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Only permission to send mail is requested from the account, not to read it.
     */
    private static final String[] SCOPES = { GmailScopes.GMAIL_SEND };
    /**
     * Both gmailService and credential stay null until onCheckedChanged runs with the box checked,
     * either from a user tap or from the restored state in onCreate.
     */
    private Gmail gmailService;
    GoogleAccountCredential credential;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it posts to the main looper and lets the worker thread show toasts; what 0 carries the text
     * in obj, and any other code is ignored.
     */
    Handler messageHandler=new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            String strExecutationRecord=(String)msg.obj;
            switch (msg.what){
                case 0:
                    Toast.makeText(SendSystemFile.this,strExecutationRecord, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Serializes the whole MIME message (headers and all parts) to bytes and encodes them as
     * URL-safe base64 without padding, the form the Gmail API takes in the raw field.
     */
    public static com.google.api.services.gmail.model.Message toGmailMessage(MimeMessage email)
            throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        String encodedEmail = com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(bytes);
        com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
        message.setRaw(encodedEmail);
        return message;
    }

    /**
     * Builds a two-part multipart: the plain text body first, then the file at filePath as an
     * attachment. FileDataSource does not read the file here; its bytes are read when the message
     * is written in toGmailMessage, so a missing or unreadable file fails there. The session has
     * empty properties because it is only used to build the message, not to send it.
     */
    public static MimeMessage createEmail(String toEmailAddress, String fromEmailAddress,
                                          String subject, String bodyText,String filePath,String fileName)
            throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage email = new MimeMessage(session);
        email.setFrom(new InternetAddress(fromEmailAddress));
        email.addRecipient(javax.mail.Message.RecipientType.TO,
                new InternetAddress(toEmailAddress));
        email.setSubject(subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart attachmentMessage = new MimeBodyPart();
        MimeBodyPart wrap = new MimeBodyPart();
        wrap.setText(bodyText);
        multipart.addBodyPart(wrap);
        javax.activation.DataSource source = new FileDataSource(filePath);
        attachmentMessage.setDataHandler(new DataHandler(source));
        // Encodes the attachment name as an RFC 2047 Q-encoded UTF-8 word so non-ASCII names
        // survive; a name made only of ASCII is returned unchanged.
        attachmentMessage.setFileName(MimeUtility.encodeText(fileName,"UTF-8","Q"));
        multipart.addBodyPart(attachmentMessage);
        email.setContent(multipart);
        return email;
    }

    /**
     * userId is the sending account's address; the API returns the stored message, whose id is
     * printed and returned.
     */
    private String sendMessage(Gmail service,
                                     String userId, MimeMessage email)
            throws MessagingException, IOException {
        com.google.api.services.gmail.model.Message message = toGmailMessage(email);
        message = service.users().messages().send(userId, message).execute();
        System.out.println("Message id: " + message.getId());
        System.out.println(message.toPrettyString());
        return message.getId();
    }

    /**
     * Work runs off the main thread because each send is a blocking network call. Receivers are
     * handled one after another, about a second apart.
     */
    private void sendSystemFiles(final int strPath, final String subject, final String bodyText, final String systemFilePath,final String systemFileName){
        Thread SendEmailThread=new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences defaultPreferences=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,0);
                String currentAccountName=defaultPreferences.getString("GmailAccount",null);
                // Splits on "\n" or "\r\n", so each line is one receiver; an empty box yields a
                // single empty entry, which fails as an address and is reported as a failure.
                String[] receiverList=receiverListEdit.getText().toString().split("\\r?\\n");
                int errorTimes=0;
                for (int a = 0; a < receiverList.length; a++) {
                    try {
                        // With more than one colon only the text between the first and second is
                        // used; a line ending in a colon has no second part, so indexing throws
                        // and the generic catch reports it as a failure.
                        if(receiverList[a].contains(":")){
                            // an entry written as name:address is sent to the address part
                            String currentMailbox=receiverList[a].split(":")[1];
                            sendMessage(gmailService, currentAccountName, createEmail(currentMailbox, currentAccountName, subject, bodyText ,systemFilePath ,systemFileName));
                            messageHandler.sendMessage(messageHandler.obtainMessage(0,receiverList[a]+" "+getResources().getString(R.string.SystemFileSendSuccessful)));
                        }else{
                            sendMessage(gmailService, currentAccountName, createEmail(receiverList[a], currentAccountName, subject, bodyText ,systemFilePath ,systemFileName));
                            messageHandler.sendMessage(messageHandler.obtainMessage(0,receiverList[a]+" "+getResources().getString(R.string.SystemFileSendSuccessful)));
                        }
                        // A success resets the retry counter, so the next receiver starts with its
                        // own retries.
                        errorTimes=0;
                        Thread.sleep(1000);
                    }catch (UserRecoverableAuthIOException e) {
                        startActivityForResult(e.getIntent(), 1001);
                    }catch (Exception e){
                        // Server errors are recognized only by the exception text. Decrementing a
                        // makes the loop run the same index again. Trace: errorTimes 0, 1 and 2
                        // each allow a retry, so up to three extra attempts; at 3 the loop moves
                        // on without a failure toast.
                        if(e.toString().contains("Internal Server Error")){
                            // retry the same receiver up to three times
                            if(errorTimes<3){
                                a--;
                                errorTimes++;
                            }
                        }else{
                            Log.e("GmailSendError",e.toString());
                            messageHandler.sendMessage(messageHandler.obtainMessage(0,receiverList[a]+" "+getResources().getString(R.string.SystemFileSendFail)+e.toString()));
                        }
                        try{
                            // Pauses after any failure before the next attempt, whether that is a
                            // retry or the next receiver.
                            Thread.sleep(1000);
                        }catch (Exception e2){

                        }
                    }
                }
            }
        });
        SendEmailThread.start();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; a user-resolvable error also shows the
     * fix-up dialog, and any other status fails silently.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        boolean result=true;
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
            result=false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
            result=false;
        }
        return result;
    }

    /**
     * Posted to the UI thread because the dialog must be shown there; its outcome returns to
     * onActivityResult with code 1002.
     */
    void showPlayServicesErrorDialog(final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode,
                        SendSystemFile.this,
                        1002);
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 1000:
                if(resultCode==RESULT_OK&&data!=null&&data.getExtras()!=null) {
                    // "authAccount" is the extra under which the account picker returns the chosen
                    // name; it is saved so later sessions skip the picker.
                    String authAccountName=data.getStringExtra("authAccount");
                    if(authAccountName!=null) {
                        credential.setSelectedAccountName(authAccountName);
                        SharedPreferences defaultPreferences=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,0);
                        SharedPreferences.Editor defaultEditor=defaultPreferences.edit();
                        defaultEditor.putString("GmailAccount", authAccountName);
                        defaultEditor.apply();
                    }
                }else if(resultCode==RESULT_CANCELED){
                    Toast.makeText(this, getResources().getString(R.string.AccountNeedRepick), Toast.LENGTH_LONG).show();
                }
                break;
            case 1001:
                if(resultCode==RESULT_OK){
                }else {
                    // If consent is refused, the picker opens again so another account can be
                    // chosen.
                    startActivityForResult(credential.newChooseAccountIntent(), 1000);
                }
                break;
            case 1002:
                // Checks again, which shows the dialog once more if the error can still be
                // resolved.
                if(resultCode != RESULT_OK){
                    checkPlayServices();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1003 matches the permission request in onCheckedChanged; the picker opens only if the
        // permission is now held and the credential exists.
        if(requestCode==1003&&credential!=null&&EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)){
            startActivityForResult(credential.newChooseAccountIntent(), 1000);
        }
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Settings live in the preferences file named after the device field, inside the context
        // chosen in onCreate.
        SharedPreferences defaultPreferences=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,0);
        SharedPreferences.Editor defaultEditor=defaultPreferences.edit();
        int id=buttonView.getId();
        switch (id){
            case R.id.SendMessageActivate:
                if(isChecked){
                    DEFihomeService.sendSystemFileEnabled=true;
                    defaultEditor.putBoolean("SendSystemFile",true);
                    defaultEditor.apply();
                    settingLayout.setVisibility(View.VISIBLE);

                    // The account name comes from preferences, where null means none is saved yet;
                    // the back-off spaces out retries of failed HTTP requests.
                    credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                            .setBackOff(new ExponentialBackOff())
                            .setSelectedAccountName(defaultPreferences.getString("GmailAccount",null));
                    gmailService = new Gmail.Builder(httpTransport, jsonFactory, credential)
                            .setApplicationName("GMail")
                            .build();
                    // With no saved account, the account picker needs Play Services and the
                    // GET_ACCOUNTS permission; the permission request uses code 1003, whose
                    // result opens the picker once it is granted.
                    if(credential.getSelectedAccountName() == null){
                        if(checkPlayServices()) {
                            if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
                                startActivityForResult(credential.newChooseAccountIntent(), 1000);
                            } else {
                                EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", 1003, Manifest.permission.GET_ACCOUNTS);
                            }
                        }else{
                            Toast.makeText(this, getResources().getString(R.string.AcquireGooglePlayService), Toast.LENGTH_LONG).show();
                        }
                    }
                }else{
                    // Unchecking clears the shared flag and the saved state and hides the
                    // settings; the credential and client are kept.
                    DEFihomeService.sendSystemFileEnabled=false;
                    defaultEditor.putBoolean("SendSystemFile",false);
                    defaultEditor.apply();
                    settingLayout.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        SharedPreferences defaultPreferences=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,0);
        SharedPreferences.Editor defaultEditor=defaultPreferences.edit();
        int id=v.getId();
        switch (id){
            case R.id.RecieverSave:
                // Saved exactly as typed, blank lines included; sendSystemFiles reads the box
                // itself, not this saved copy.
                defaultEditor.putString("SystemFileReceiverList", receiverListEdit.getText().toString());
                defaultEditor.apply();
                Toast.makeText(this,getResources().getString(R.string.HaveSaved), Toast.LENGTH_SHORT).show();
                break;
            case R.id.TestButton:
                // Without a device field there is no file name to build, so nothing is sent.
                if(DEFihomeService.prefsName.equals("NoDefaultField")||DEFihomeService.prefsName.length()==0){
                    Toast.makeText(this,getResources().getString(R.string.WithoutDefaultField), Toast.LENGTH_LONG).show();
                }else{
                    // The file is expected at external storage/DEFihome/<prefsName>.d; the subject
                    // becomes "<prefsName> <SystemFile text>".
                    String systemFilePath=Environment.getExternalStorageDirectory().getPath()+ "/DEFihome/"+ DEFihomeService.prefsName+".d";
                    File file=new File(systemFilePath);
                    if (!file.exists()){
                        Toast.makeText(this,getResources().getString(R.string.WithoutSystemFile), Toast.LENGTH_LONG).show();
                    }else{
                        sendSystemFiles(1, DEFihomeService.prefsName +" "+getResources().getString(R.string.SystemFile),
                                getResources().getString(R.string.SystemFileMailContent1)+" "+DEFihomeService.prefsName+" "+getResources().getString(R.string.SystemFileMailContent2),
                                systemFilePath,DEFihomeService.prefsName +".d");
                        // Shown at once; per-receiver results arrive later through messageHandler.
                        Toast.makeText(this,getResources().getString(R.string.SystemFileSend), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Preferences are read through the other package's context; if it cannot be created,
            // this app's own context is used.
            DEFihomeService.appContext=createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            Log.e("TAG", "find package error!");
            Toast.makeText(this,getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
            DEFihomeService.appContext = getApplicationContext();
        }
        // Reads the device field name from PHE_Config, with "NoDefaultField" marking that none is
        // set; this name also names the preferences file used everywhere else.
        DEFihomeService.prefsName=DEFihomeService.appContext.getSharedPreferences("PHE_Config",0).getString("PHE","NoDefaultField");
        setContentView(R.layout.send_system_file);
        deviceNameView=(TextView)findViewById(R.id.DeviceName);
        sendActivateCheckBox=(CheckBox)findViewById(R.id.SendMessageActivate);
        // The listener is attached before setChecked below, so restoring a saved true state runs
        // onCheckedChanged and builds the credential, which may open the account picker.
        sendActivateCheckBox.setOnCheckedChangeListener(this);
        sendActivateCheckBox.setOnLongClickListener(this);
        testButton=(Button)findViewById(R.id.TestButton);
        testButton.setOnClickListener(this);
        receiverListEdit=(EditText)findViewById(R.id.RecieverList);
        saveButton=(Button)findViewById(R.id.RecieverSave);
        saveButton.setOnClickListener(this);
        settingLayout=(RelativeLayout)findViewById(R.id.SettingLayout);
        // Kept hidden until the saved state below decides whether to show it.
        settingLayout.setVisibility(View.INVISIBLE);
        if(DEFihomeService.prefsName.equals("NoDefaultField")){
            deviceNameView.setText(getResources().getString(R.string.SendSettingFile)+" "+getResources().getString(R.string.NotFunctional));
            Toast.makeText(this,getResources().getString(R.string.WithoutDefaultField), Toast.LENGTH_LONG).show();
        }else{
            deviceNameView.setText(DEFihomeService.prefsName);
        }
        SharedPreferences defaultPreferences=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,0);
        if(defaultPreferences.getBoolean("SendSystemFile",false)){
            sendActivateCheckBox.setChecked(true);
            settingLayout.setVisibility(View.VISIBLE);
        }else{
            sendActivateCheckBox.setChecked(false);
            settingLayout.setVisibility(View.INVISIBLE);
        }
        // Restores the receiver list saved by the save button, or an empty box.
        receiverListEdit.setText(defaultPreferences.getString("SystemFileReceiverList",""));
    }

    @Override
    public boolean onLongClick(View v) {
        int id=v.getId();
        switch (id){
            case R.id.SendMessageActivate:
                AlertDialog DeleteDialog=new AlertDialog.Builder(new ContextThemeWrapper(SendSystemFile.this,R.style.Theme_AppCompat_Dialog))
                        .setCancelable(true)
                        .setIcon(R.drawable.appicon)
                        .setMessage(R.string.DeleteAccount)
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences defaultPreferences=DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName,0);
                                SharedPreferences.Editor defaultEditor=defaultPreferences.edit();
                                defaultEditor.remove("GmailAccount");
                                defaultEditor.apply();
                                // the credential only exists once sending has been switched on
                                if(credential!=null){
                                    // After the removal getString returns null, so the credential
                                    // drops its account, and the next time sending is switched on
                                    // the picker is shown.
                                    credential.setSelectedAccountName(defaultPreferences.getString("GmailAccount",null));
                                }
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                break;
        }
        return true;
    }
}
