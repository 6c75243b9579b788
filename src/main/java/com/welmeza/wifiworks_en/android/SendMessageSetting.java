/*
 * Settings screen for two notification channels, email through the Gmail API and messages through
 * Line Notify, with all choices kept in shared preferences. onCreate first points
 * DEFihomeService.appContext and DEFihomeService.prefsName at the preference store, then binds the
 * views and restores their state. Checkbox, click and long-click callbacks save settings and build
 * the Gmail client or the Volley queue. Test sends and the device authorization handshake run on
 * background threads and report back through handler: what 0 carries toast text and what 1 marks
 * Line Notify as authorized. Line Notify replies arrive asynchronously in lineResponse, which the
 * test loop polls.
 */
package com.welmeza.wifiworks_en.android;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own click, long-click and checked-change listener, so each callback picks
 * its action from the view id.
 */
public class SendMessageSetting extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener {
	private CheckBox sendMessageCheckBox=null;		// 是否激活傳送訊息勾選框。
	private EditText senderAccountEdit=null;		// 傳送郵件帳號編輯框。
	private EditText senderPasswordEdit=null;		// 傳送郵件密碼編輯框。
	private EditText recieverListEdit=null;			// 接收郵件清單編輯框。
	private Button recieverSaveButton=null;			// 接收郵件儲存按鈕。
	private RelativeLayout settingLayout=null;		// 設定區域容器。
	TextView passwordText = null;									// 密碼是否顯示。
	/**
	 * Starts false to match the password masking that onCreate applies; onClick flips it on each
	 * tap of the password label.
	 */
	Boolean passwordVisible =false;									// 密碼是否顯示布林值。
	private Button testButton=null;									// 測試按鈕。

	// Gmail 服務物件。
	GoogleAccountCredential googleCredential;
	/**
	 * Null until the send-message checkbox turns on in onCheckedChanged; sendTestMail sends
	 * through it.
	 */
	private Gmail gmailService;

    // Gmail 請求碼。
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    /**
     * These request codes tag startActivityForResult and the account-permission request;
     * onActivityResult branches on the first three.
     */
    private static final int REQUEST_GMAIL_PERMISSIONS = 1001;
    private static final int REQUEST_GMAIL_ACCOUNT = 1000;
    private static final int REQUEST_AUTHORIZE_GMAIL = 1003;

	// Httptransport 物件。
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	// Json 運算元物件。
	final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

	// 開通權限。
    private static final String[] GMAIL_SCOPES = {GmailScopes.GMAIL_SEND};

    // Line 訊息元件。
	private CheckBox lineNotifyCheckBox=null;			// Line 訊息激活核取方塊。
	private RelativeLayout lineNotifySettingLayout=null;// Line 訊息權限設定區域容器。
	private EditText lineRecieverListEdit=null;			// Line 訊息接收者清單編輯框。
	private Button lineRecieverSaveButton=null;			// Line 訊息儲存按鈕。
	private Button lineTestButton=null;					// Line 訊息測試按鈕。
	/**
	 * Created only when the Line Notify checkbox turns on; sendLineNotify queues its POST requests
	 * here.
	 */
	RequestQueue requestQueue;									// Volley 佇列執行物件。
	/**
	 * Final and set in the constructor; every request made by sendLineNotify shares these two
	 * listeners, so replies from several requests all land in the single lineResponse field.
	 */
	private final Response.Listener<String> lineResponseListener;	// Volley 請求回應物件。
	private final Response.ErrorListener lineErrorListener;			// Volley 請求異常物件。
	/**
	 * The empty string means no reply yet. sendLineTestMessages resets it before waiting, and
	 * either listener fills it.
	 */
	String lineResponse = "";							// Volley 伺服器回應訊息。
		private Button lineNotifyAuthButton=null;		// Line 訊息授權按鈕。
		private RelativeLayout lineNotifyActivateLayout=null;// Line 訊息容器。
		private RelativeLayout lineNotifyAuthLayout=null;	// Line 訊息授權執行容器。

    // 建構子。
	public SendMessageSetting() {
		// Volley 請求回應。
		lineResponseListener = new Response.Listener<String>() {
			// Stores the reply body, which ends the polling loop in sendLineTestMessages; that
			// loop counts the send as successful if the text contains 200.
			@Override
			public void onResponse(String response) {
				// Log 記錄。
				Log.i("PostActivity", response);
				// lineResponse。
				lineResponse = response;
			}
		};

		// Volley 請求發生錯誤時。
        lineErrorListener = new Response.ErrorListener() {
			// Stores the error text, which ends the polling loop, and the text is then shown after
			// the server error message.
			@Override
			public void onErrorResponse(VolleyError error) {
				// Log 記錄。
				Log.e("PostActivity", error.toString());
				// lineResponse。
				lineResponse = error.toString();
			}
		};
	}

	// 處理子執行緒傳來的訊息。
	Handler handler = new Handler() {
		// Runs on the thread that created the activity, so background threads use it to reach the
		// UI.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	       	// Only what 0 messages carry text; what 1 is sent without an object, and this value is
	       	// not used for it.
	       	String Message=(String) msg.obj;
	    	switch(msg.what) {
	        	case 0:
	           		// Duration 1 is Toast.LENGTH_LONG.
	           		Toast.makeText(SendMessageSetting.this, Message, 1).show();
	        	break;

	        	// Sent by requestLineAuthId once the server has echoed the device key and the key
	        	// has been stored.
	        	case 1:
	        		// 顯示 Line Notify 已成功授權。
	        		lineNotifyActivateLayout.setVisibility(View.VISIBLE);
	        		// 隱藏 Line Notify 授權區域。
	        		lineNotifyAuthLayout.setVisibility(View.GONE);
	        	break;
	    	}
		}
	};


	// 使用信件類別物件，將訊息編寫為 Gmail 訊息儲存格式。
	public static com.google.api.services.gmail.model.Message createGmailMessage(MimeMessage email)
			throws MessagingException, IOException {
		// 宣告 ByteArrayOutputStream。
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 將 MimeMessage 物件輸出到 ByteArrayOutputStream。
		email.writeTo(baos);
		// 將 baos 的內容以 URL 安全的 Base64 編碼成字串。
		String encodedEmail = Base64.encodeBase64URLSafeString(baos.toByteArray());

		// 回傳已經編碼過位元組字串的 Gmail 訊息格式。
		com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
		// The raw field takes the whole RFC 822 message as URL-safe Base64, which the Gmail send
		// call requires.
		message.setRaw(encodedEmail);
		return message;
	}

	// 建立 sender 寄給 to 的信件物件。
	public static MimeMessage createMimeMessage(String to, String sender, String subject, String bodyText) throws MessagingException {
		// 取得一個 MimeMessage 連線。
		Properties props = new Properties();
		// The message is only built here and serialized later, so an empty property set is enough;
		// getDefaultInstance returns the shared default session.
		Session session = Session.getDefaultInstance(props, null);
		// 建立一封信的實例（instance）。
		MimeMessage email = new MimeMessage(session);
		// 寄信人。
		email.setFrom(new InternetAddress(sender));
		// 收信人。
		email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
		// 信件主旨。
		email.setSubject(subject);
		// 信件內文。
		email.setText(bodyText);

		// 回傳建構完成的信。
		return email;
	}

	/**
	 * userId is the Gmail account name saved in preferences. execute() throws
	 * UserRecoverableAuthIOException when the user has not yet granted consent, and sendTestMail
	 * catches it.
	 */
	private String sendGmailMessage(Gmail service, String userId, MimeMessage email)
			throws MessagingException, IOException {
		// 編碼成 Gmail 訊息的格式。
		com.google.api.services.gmail.model.Message message = createGmailMessage(email);
		// 發送郵件。
		message = service.users().messages().send(userId, message).execute();
		// Logs the id and full JSON that the send returns; the id is also the return value.
		System.out.println("Message id: " + message.getId());
		System.out.println(message.toPrettyString());
		return message.getId();
	}

	// 執行緒傳送 LineNotify 授權要求至伺服器取得授權碼。
	private void requestLineAuthId() {
		// Handshake on a worker thread: send eight bytes, two fixed header bytes followed by the
		// six device-key bytes. Success means the reply starts with two expected bytes and echoes
		// the same six key bytes. The key is then saved in the form that isLineNotifyAuthorized
		// checks. errortimes counts failures from every stage; once it passes 5, that is on the
		// sixth failure, the failure toast is shown and the thread stops.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 本機識別碼取出，將本機識別碼轉換為伺服器使用之認證碼。
				byte[] AuthId=getDeviceKey();
				// Handler 待機執行緒發送顯示訊息，正在執行抓取授權碼。
				handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.RequestingAuth)));


				// 宣告插座。
				Socket socket=null;
				// 宣告輸出串流。
				OutputStream output = null;
				// 宣告輸入串流。
				InputStream ins=null;
				// 初始化錯誤次數。
				int times=0,errortimes=0;

				// 在 5 次以內嘗試第一步驟。
				while(times<=5) {
					// Each pass of the outer loop opens a fresh socket, so a failed connect or
					// exchange retries from scratch.
					try {
						// 插座建構。
						socket=new Socket();
					}catch(Exception e) {
						// Handler 待機執行緒發送顯示訊息，正在執行抓取授權碼。
						handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.RequestingAuth)));
						// 錯誤次數增加1。
						errortimes++;
						// 錯誤次數超過 5 次。
						if(errortimes>5) {
							// 使用 Handler 顯示抓取授權碼失敗。
							handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.FailRequestingAuth)));
							// 結束迴圈。
							break;
						}else {
							// Cleanup is best effort: streams that were never opened, and any
							// other close error, throw into the empty catch.
							try {
								// 關閉插座連線。
								socket.close();
								// 關閉輸入串流。
								ins.close();
								// 清除輸出串流緩存。
								output.flush();
								// 關閉輸出串流。
								output.close();
							}catch(Exception eb) {

							}
							// 重新嘗試。
							continue;
						}
					}

					// Both the connect and every later read give up after 5000 ms, so one dead
					// attempt costs about five seconds before it counts as an error.
					try {
						// 建構連線位址與連接埠。
						InetSocketAddress socAddress = new InetSocketAddress("auth.device-license.example",50000);
						// 連線逾時5秒。
						socket.connect(socAddress, 5000);
						// 讀取逾時。
						socket.setSoTimeout(5000);
						// 取得輸出串流。
						output=socket.getOutputStream();
					}catch(Exception e) {
						// Handler 待機執行緒發送顯示訊息，正在執行抓取授權碼。
						handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.RequestingAuth)));
						// 錯誤次數增加1。
						errortimes++;
						// 錯誤次數超過 5 次。
						if(errortimes>5) {
							// 使用 Handler 顯示抓取授權碼失敗。
							handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.FailRequestingAuth)));
							// 結束迴圈。
							break;
						}else {
							// Same best-effort cleanup as above before the next connection
							// attempt.
							try {
								// 關閉插座連線。
								socket.close();
								// 關閉輸入串流。
								ins.close();
								// 清除輸出串流緩存。
								output.flush();
								// 關閉輸出串流。
								output.close();
							}catch(Exception eb) {

							}
							// 重新嘗試。
							continue;
						}
					}

					// The inner loop reuses one connection for repeated requests and ends only on
					// success, on too many errors, or on an exception that sends control to the
					// catch below.
					try {
						// 取得輸入串流。
						ins=socket.getInputStream();
						// 嘗試授權動作。
						while(times<=5) {
							// 宣告請求位元組陣列。
							byte[] readByte=new byte[8];
							// 宣告返回用的位元組陣列。
							byte[] TcpIn=new byte[8];
							// 設定請求訊息。
							readByte[0]=(byte)0x43;
							// Bytes 2 to 7 of the request are the six bytes from getDeviceKey, in
							// order.
							readByte[1]=(byte)0x58;
							readByte[2]=AuthId[0];
							readByte[3]=AuthId[1];
							readByte[4]=AuthId[2];
							readByte[5]=AuthId[3];
							readByte[6]=AuthId[4];
							readByte[7]=AuthId[5];
							// 送出請求。
							output.write(readByte);
							// 讀取伺服器回應。
							ins.read(TcpIn);
							// A reply whose first byte is 0 raises times as well as errortimes,
							// because control falls through to the errortimes increment and the
							// 1.5 s sleep below.
							if(TcpIn[0]==0) {
								// 錯誤次數增加一。
								times++;
								// Handler 待機執行緒發送顯示訊息，正在執行抓取授權碼。
								handler.sendMessage(handler.obtainMessage(0, getResources().getString(R.string.RequestingAuth)));
							}else if(TcpIn[0]==82&TcpIn[1]==88&TcpIn[2]==AuthId[0]&TcpIn[3]==AuthId[1]&TcpIn[4]==AuthId[2]&TcpIn[5]==AuthId[3]&TcpIn[6]==AuthId[4]&TcpIn[7]==AuthId[5]) {
								// Byte.toString gives signed decimal values, so the fixed first
								// key byte 0xCC is stored as -52 and the string looks like
								// -52:x:x:x:x:x.
								String newKey = Byte.toString(AuthId[0]) + ":"
												+ Byte.toString(AuthId[1]) + ":"
												+ Byte.toString(AuthId[2]) + ":"
												+ Byte.toString(AuthId[3]) + ":"
												+ Byte.toString(AuthId[4]) + ":"
												+ Byte.toString(AuthId[5]);
								// The key goes into its own PHE_Auth file, mode 0 (private), not
								// into the prefsName file that holds the other settings.
								SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences("PHE_Auth", 0).edit();
								editor.putString("LineNotifyAuthID", newKey);
								editor.apply();
								// 更新狀態。
								handler.sendMessage(handler.obtainMessage(1));
								// 執行功能完畢。
								break;
							}
							// 重試次數增加一。
							errortimes++;
							// 休眠。
							Thread.sleep(1500);
							// Handler 待機執行緒發送顯示訊息，正在執行抓取授權碼。
							handler.sendMessage(handler.obtainMessage(0, getResources().getString(R.string.RequestingAuth)));

							// 確認是否超過 5 次。
							if(errortimes>5) {
								// Handler 待機執行緒發送顯示訊息，執行抓取授權碼失敗。
								handler.sendMessage(handler.obtainMessage(0, getResources().getString(R.string.FailRequestingAuth)));
								// 結束連線。
								break;
							}

						}
						// 關閉插座連線。
						socket.close();
						// 關閉輸入串流。
						ins.close();
						// 清除輸出串流緩存。
						output.flush();
						// 關閉輸出串流。
						output.close();
						// 關閉執行緒。
						return;
					}catch(Exception e) {
						// Handler 待機執行緒發送顯示訊息，正在執行抓取授權碼。
						handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.RequestingAuth)));
						// 錯誤次數增加1。
						errortimes++;
						// 錯誤次數超過 5 次。
						if(errortimes>5) {
							// 使用 Handler 顯示抓取授權碼失敗。
							handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.FailRequestingAuth)));
							// 關閉執行緒。
							break;
						}else {
							// Unlike the other two catches, this one has no continue; the outer
							// loop simply starts over while times is 5 or less.
							try {
								// 關閉插座連線。
								socket.close();
								// 關閉輸入串流。
								ins.close();
								// 清除輸出串流緩存。
								output.flush();
								// 關閉輸出串流。
								output.close();
							}catch(Exception eb) {

							}
						}
					}
				}
			}
		}).start();
	}

	// 執行緒寄出測試郵件。
	private void sendTestMail(int mode,String content) {
		// Sends one test email per line of the receiver text box as it currently stands, saved or
		// not. The sender and the Gmail user id both come from the saved GmailAccount, not from
		// the SenderAccount field.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 取出 Gmail 寄件來源。
				String senderAccount = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).getString("GmailAccount", null);
				// 取出收件者清單。
				String[] Reciever=recieverListEdit.getText().toString().split("\\r?\\n");
				// 初始化錯誤次數。
				int ErrorTimes=0;
				// 確認收件者清單長度。
				for(int i=0;i<Reciever.length;i++) {
					// 設定訊息內容。
					try {
						if(Reciever[i].contains(":")) {
							MimeMessage newMail=createMimeMessage(
									Reciever[i].split(":")[1],
									senderAccount,
									getResources().getString(R.string.TestMailSubject)+ (new Date()).getTime(),
									content);
							// The test subject gets the current epoch milliseconds appended, so
							// each test mail has a different subject.
							sendGmailMessage(gmailService, senderAccount, newMail);
							handler.sendMessage(handler.obtainMessage(0,Reciever[i]+" "+getResources().getString(R.string.TestMailSendSuccessful)));
						}else {
							MimeMessage newMail=createMimeMessage(
									Reciever[i],
									senderAccount,
									getResources().getString(R.string.TestMailSubject)+ (new Date()).getTime(),
									content);
							sendGmailMessage(gmailService, senderAccount, newMail);
							handler.sendMessage(handler.obtainMessage(0,Reciever[i]+" "+getResources().getString(R.string.TestMailSendSuccessful)));
						}
						// The retry counter is reset only after a successful send; the one-second
						// pause spaces out consecutive sends.
						ErrorTimes=0;
						Thread.sleep(1000);
					} catch (UserRecoverableAuthIOException e) {
						// Opens the Google consent screen; onActivityResult gets the outcome as
						// REQUEST_GMAIL_PERMISSIONS. This recipient is not retried.
						startActivityForResult(e.getIntent(), REQUEST_GMAIL_PERMISSIONS);
					} catch(Exception e) {
						// For a server 500, i-- repeats the same line. Since ErrorTimes is not
						// reset on failure, a line that keeps failing is tried four times in
						// total: the first try plus three retries as ErrorTimes goes 1, 2, 3. The
						// fourth failure moves on without a toast.
						if(e.toString().contains("Internal Server Error")) {
							if(ErrorTimes<3) {
								ErrorTimes++;
								i--;
							}
						}else {
							// Any other error shows a toast with the recipient and the exception
							// text, then moves to the next line.
							handler.sendMessage(handler.obtainMessage(0,
									Reciever[i] + " "
											+ getResources().getString(R.string.TestMailSendFail)
											+ e.toString()));
						}
						// Pauses one second after any failure, before the retry or the next
						// recipient.
						try {
							Thread.sleep(1000);
						}catch(Exception eb) {
						}
					}
				}
			}
		}).start();
	}

	// 執行緒傳送 LineNotify 訊息至接收者。
	private void sendLineTestMessages(String LineTestMessage) {
		// Each line of the list is "adm:label:token" or "label:token". The token is sent as the
		// bearer credential, and the label appears in the result toast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 再次確認。
				try {
					// Text that is empty or has no colon at all is skipped without any message.
					if(LineTestMessage.length()>0&LineTestMessage.contains(":")) {
						// 分割接收者。
						String[] Recievers=LineTestMessage.split("\\r?\\n");
						// 根據接收者清單數量發送訊息。
						for(int i=0;i<Recievers.length;i++) {
							// 傳送訊息模式，adm:xxx:xxx 模式。
							if(Recievers[i].split(":")[0].equals("adm")&&Recievers[i].split(":").length==3) {
								// 發送訊息。
								sendLineNotify(Recievers[i].split(":")[2],getResources().getString(R.string.LineTestMessage));
								// After queuing the send, this waits for a listener to fill
								// lineResponse: up to 21 sleeps of 300 ms, about 6.3 s, before it
								// gives up and reports the empty response as an error.
								lineResponse="";
								int testtimes=0;
								while(lineResponse.equals("")) {
									// 休眠300ms。
									try{Thread.sleep(300);}catch(Exception e) {}
									// 等待超過20次。
									testtimes++;
									if(testtimes>20) {
										// 跳出循環。
										break;
									}
								}
								// Success is judged only by the reply text containing "200".
								if(lineResponse.contains("200")) {
									// 通過。
									handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.LineMessageSent)+":"+Recievers[i].split(":")[1]));
								}else {
									// 伺服器回應異常，位置。
									handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.LineServerResponseError)+":"+Recievers[i].split(":")[1]+"\n"+lineResponse));
								}
							}else {
								// 傳送訊息模式，xxx:xxx 模式。
								if(Recievers[i].split(":").length==2) {
									// 發送訊息。
									sendLineNotify(Recievers[i].split(":")[1],getResources().getString(R.string.LineTestMessage));
									// Same wait as for the adm form: at most 21 polls of 300 ms.
									lineResponse="";
									int testtimes=0;
									while(lineResponse.equals("")) {
										// 休眠300ms。
										try{Thread.sleep(300);}catch(Exception e) {}
										// 等待超過20次。
										testtimes++;
										if(testtimes>20) {
											// 跳出循環。
											break;
										}
									}
									// In the two-part form the label is field 0 and the token is
									// field 1.
									if(lineResponse.contains("200")) {
										// 通過。
										handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.LineMessageSent)+":"+Recievers[i].split(":")[0]));
									}else {
										// 伺服器回應異常，位置。
										handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.LineServerResponseError)+":"+Recievers[i].split(":")[0]+"\n"+lineResponse));
									}
								}else {
									// 非adm模式也不是xxx:xxx模式。
									handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.LineAccountSettingError)));
									// 跳過此次執行。
									continue;
								}
							}
							// 休眠1秒。
							try{Thread.sleep(1000);}catch(Exception e) {}
						}
					}
				}catch(Exception e) {
					// An exception anywhere in the loop stops all remaining recipients and shows
					// one settings-error toast.
					handler.sendMessage(handler.obtainMessage(0,getResources().getString(R.string.LineAccountSettingError)));
				}
			}
		}).start();
	}
    // 發送 Line 通知至 Line Api Server(https://notify-api.line.me/api/notify) 伺服器。
    private void sendLineNotify(String Account,String Message) {
        // Builds the Volley request on a new thread and adds it to requestQueue; Volley then sends
        // it and delivers the reply to the shared listeners. If requestQueue was never created,
        // the exception is only logged and lineResponse stays empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Method code 1 is Volley's POST.
                try {
                    // 先建立 postData 處理，使用 POST 方法。
                    StringRequest postData = new StringRequest(
                            1,
                            "https://notify-api.line.me/api/notify",
                            lineResponseListener,
                            lineErrorListener) {
                        @Override
                        public Map<String, String> getHeaders() {
                            // 建立標頭，標頭建立Authorization用於登入權證資料。當中token是要向Line取得的權證資料。
                            Map<String, String> params = new HashMap<>();
                            // The Account argument is the Line Notify token taken from the
                            // receiver line.
                            params.put("Authorization", "Bearer " +Account);
                            return params;
                        }

                        @Override
                        protected Map<String, String> getParams() {
                            // 建立實體物件，此處可填寫想要發送的 text 至指定房間。
                            Map<String, String> params = new HashMap<>();
                            // Sent as the form field "message", the text that Line Notify
                            // delivers.
                            params.put("message", Message);
                            return params;
                        }
                    };
                    // 正式將 postData 加入佇列物件。
                    requestQueue.add(postData);
                } catch (Exception e) {
                    Log.e("Volley Error", e.toString());
                }
            }
        }).start();
    }

	// Line Notify 是否已經認證：PHE_Auth 的授權碼與本機識別碼相符(服務傳送 LINE 前也以此確認)。
	static boolean isLineNotifyAuthorized() {
		// line 授權碼取出。
		SharedPreferences PHE_AUTH_File = DEFihomeService.appContext.getSharedPreferences("PHE_Auth",0);
		// 本機識別碼取出，將本機識別碼轉換為伺服器使用之認證碼。
		byte[] AuthId=getDeviceKey();
		// With no stored key the default "" makes the check false. Otherwise each of the six
		// colon-separated fields must equal the signed decimal text of the matching device-key
		// byte.
		String oldKey= PHE_AUTH_File.getString("LineNotifyAuthID","");
		return !oldKey.equals("") &&
				oldKey.split(":")[0].equals(Byte.toString(AuthId[0]))&&
				oldKey.split(":")[1].equals(Byte.toString(AuthId[1]))&&
				oldKey.split(":")[2].equals(Byte.toString(AuthId[2]))&&
				oldKey.split(":")[3].equals(Byte.toString(AuthId[3]))&&
				oldKey.split(":")[4].equals(Byte.toString(AuthId[4]))&&
				oldKey.split(":")[5].equals(Byte.toString(AuthId[5]));
	}

	// 本機識別碼讀取。
	private static byte[] getDeviceKey() {
		// 定義本機識別碼運算元物件。
		byte[] AuthKey = new byte[6];
		// 定義特徵字串。
		String Name="19730403"
				+ android.os.Build.CPU_ABI.length()%10
				+ android.os.Build.BRAND.length()%10
				+ android.os.Build.BOARD.length()%10
				+ android.os.Build.DEVICE.length()%10
				+ android.os.Build.DISPLAY.length()%10
				+ android.os.Build.ID.length()%10
				+ android.os.Build.HOST.length()%10
				+ android.os.Build.MANUFACTURER.length()%10
				+ android.os.Build.MODEL.length()%10
				+ android.os.Build.PRODUCT.length()%10
				+ android.os.Build.USER.length()%10
				+ android.os.Build.TYPE.length()%10
				+ android.os.Build.TAGS.length()%10;
		// 進入錯誤處理。
		try {
			// 取得序列號特徵碼。
			String serial = android.os.Build.class.getField("SERIAL").get(null).toString();
			// 序列號碼與特徵訊息混合呼出識別碼。
			String crrid= new UUID(Name.hashCode(), serial.hashCode()).toString();
			// 重新產生新的識別碼。
			{
				// Takes six characters from the UUID text: the first two of its second group, the
				// third and fourth of its third group, and the sixth and seventh of its last
				// group. Each value is the ASCII code of a lowercase hex digit.
				AuthKey[0] = crrid.split("-")[1].getBytes()[0];
				AuthKey[1] = crrid.split("-")[1].getBytes()[1];
				AuthKey[2] = crrid.split("-")[2].getBytes()[2];
				AuthKey[3] = crrid.split("-")[2].getBytes()[3];
				AuthKey[4] = crrid.split("-")[4].getBytes()[5];
				AuthKey[5] = crrid.split("-")[4].getBytes()[6];
				// Byte 0 is then overwritten with 0xCC, so the character picked for it above has
				// no effect on the key.
				AuthKey[0]=(byte)0xCC;
			}
		}catch (Exception exp){
			// 取不到序列號時，以固定字串與特徵訊息混合呼出識別碼。
			String crrid= new UUID(Name.hashCode(), "serial".hashCode()).toString();
			// 重新產生新的識別碼。
			{
				// When the SERIAL field cannot be read, the hash of the literal "serial" replaces
				// the serial hash, so the key depends only on the Build field lengths.
				AuthKey[0] = crrid.split("-")[1].getBytes()[0];
				AuthKey[1] = crrid.split("-")[1].getBytes()[1];
				AuthKey[2] = crrid.split("-")[2].getBytes()[2];
				AuthKey[3] = crrid.split("-")[2].getBytes()[3];
				AuthKey[4] = crrid.split("-")[4].getBytes()[5];
				AuthKey[5] = crrid.split("-")[4].getBytes()[6];
				AuthKey[0]=(byte)0xCC;
			}
		}
		// Six bytes: the first is always 0xCC, and the other five are hex-digit characters. For
		// one device the result is the same on every call, which lets a stored key be compared
		// with a fresh one.
		return AuthKey;
	}

    // 進行GooglePlay確認。
    private boolean checkGooglePlayServices() {
        // Returns true only when Play services report SUCCESS.
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A problem the user can resolve shows the Play services dialog and still returns false.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesError(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    // Google 發生錯誤顯示。
    void showGooglePlayServicesError(final int connectionStatusCode) {
        // 更新 Play 服務。
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Must run on the UI thread; the dialog's outcome returns through onActivityResult
                // as REQUEST_GOOGLE_PLAY_SERVICES.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, SendMessageSetting.this, REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    // 處理各請求之回傳結果。
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on which launch this result answers; unknown codes fall to default.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
            // 使用者選取想要使用之 Google 帳號時。
			case REQUEST_GMAIL_ACCOUNT:
				// 選取帳號完成時。
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					// 取得被選取之帳號。
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // 取得帳號成功，儲存帳號。
                    if (accountName != null) {
                    	// 選擇 Google 帳號。
                        googleCredential.setSelectedAccountName(accountName);
                        // 開啟設定檔。
                        SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        // 儲存 gmail 帳號。
                        editor.putString("GmailAccount", accountName);
                        // The saved GmailAccount is what sendTestMail later reads as both sender
                        // and user id.
                        editor.apply();
                    }
                // 假如使用者按退出鍵。
                }else if (resultCode == RESULT_CANCELED) {
					// Backing out of the chooser leaves no account selected and only asks the user
					// to pick again.
					Toast.makeText(this,getResources().getString(R.string.AccountNeedRepick),Toast.LENGTH_LONG).show();

                }
				break;

            // Gmail 授權請求結果。
			case REQUEST_GMAIL_PERMISSIONS:
                // 未授權時，重新選取帳號。
                if(resultCode != RESULT_OK) {
                    // 選擇 Google 帳號。
                    startActivityForResult(googleCredential.newChooseAccountIntent(), REQUEST_GMAIL_ACCOUNT);
                }
            	// A refused consent sends the user back to the account chooser.
            	break;

            // 進行GooglePlay確認。
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // Another failure runs the check again, which may show the dialog again.
                if (resultCode != RESULT_OK) {
                    checkGooglePlayServices();
                }
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	// 使用者按下螢幕旁邊的返回鍵。
	@Override
	public void onBackPressed(){
		// 回到設定頁。
		Intent res = new Intent();
		// Back opens the Configration screen explicitly and finishes this one, so it does not stay
		// on the back stack.
		res.setClass(this, Configration.class);
		startActivity(res);
		this.finish();
	}

	// 當核取方塊狀態變更。
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// 取得設定資料儲存區實體物件。
		SharedPreferences DEFihomeFile = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
		// 設定資料編輯物件。
		SharedPreferences.Editor editor = DEFihomeFile.edit();

		// Also fires during onCreate when a restored checked state differs from the default, so
		// the Gmail client or Volley queue is rebuilt on every open.
		switch(arg0.getId()) {
			// 傳送郵件功能勾選。
			case R.id.SendMessageActivate:
				// 勾選時。
				if(arg1) {
					// 將此功能開通儲存。
					editor.putBoolean("SendMessageActivated", true);
					// The flag is saved before the credential is built, so the choice is stored
					// even if the user never picks an account.
					editor.apply();
					// 顯示設定區域。
					settingLayout.setVisibility(View.VISIBLE);
					// 建立新的GoogleAccountCredential物件。
					googleCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(GMAIL_SCOPES))
											.setBackOff(new ExponentialBackOff())
											.setSelectedAccountName(DEFihomeFile.getString("GmailAccount", null));
					// 設定 Gmail 物件。
					gmailService = new Gmail.Builder(httpTransport, jsonFactory, googleCredential)
							.setApplicationName("GMail")
							.build();

					// 授權取得 Google 帳號。
					if (googleCredential.getSelectedAccountName() == null) {
						// 檢查 Google Play 是否安裝。
						if (checkGooglePlayServices()) {
							// 請求帳號相關資料。
							if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
								// Has permission to read accounts, so the chooser opens directly;
								// the pick returns as REQUEST_GMAIL_ACCOUNT.
								startActivityForResult(googleCredential.newChooseAccountIntent(), REQUEST_GMAIL_ACCOUNT);
							}else {
								// Without permission to read accounts, this asks for it with
								// REQUEST_AUTHORIZE_GMAIL.
								EasyPermissions.requestPermissions(this,
										"This app needs to access your Google account (via Contacts).",
										REQUEST_AUTHORIZE_GMAIL,
										Manifest.permission.GET_ACCOUNTS);
							}
						} else {
							// Play services are missing or unusable and the user cannot resolve
							// it, so only a toast is shown.
							Toast.makeText(this,getResources().getString(R.string.AcquireGooglePlayService),Toast.LENGTH_LONG).show();
						}
					}
				}else {
					// 將此功能關閉儲存。
					editor.putBoolean("SendMessageActivated", false);
					editor.apply();
					// INVISIBLE keeps the area's space in the layout, while the Line area below
					// uses GONE.
					settingLayout.setVisibility(View.INVISIBLE);
				}
			break;

			// Line Notify 訊息。
            case R.id.LineNotifyActivate:
                // The static DEFihomeService flag is set alongside the saved preference so both
                // agree.
                if(arg1){
                    // 同步更新服務中的 Line Notify 啟用狀態。
                    DEFihomeService.lineNotifyActivated = true;
                    // 將此功能開通儲存。
                    editor.putBoolean("LineNotifyActivated", true);
                    // requestQueue is created right after this, so test sends only work once this
                    // branch has run.
                    editor.apply();
                    // 顯示可設定選項列。
                    lineNotifySettingLayout.setVisibility(View.VISIBLE);
					// 實體化 Volley 執行物件。
					requestQueue = Volley.newRequestQueue(this);
                }else {
                    // 同步更新服務中的 Line Notify 啟用狀態。
                    DEFihomeService.lineNotifyActivated = false;
                    // 將此功能關閉儲存。
                    editor.putBoolean("LineNotifyActivated", false);
                    editor.apply();
                    // 不顯示可設定選項列。
                    lineNotifySettingLayout.setVisibility(View.GONE);
                }
            // Turning the feature off leaves requestQueue as it is.
            break;
		}
	}

	// 按鈕點選時。
	@Override
	public void onClick(View arg0) {
		// A fresh editor for this preference file; only the save buttons commit anything through
		// it.
		SharedPreferences.Editor editor = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
		Toast StopToast;
		switch(arg0.getId()) {
		// Saves the three email fields. The test button does not read them; it uses the receiver
		// box directly and the saved GmailAccount.
		case R.id.RecieverSave:
			// 儲存入設定檔。
			editor.putString("SenderAccount", senderAccountEdit.getText().toString());
			editor.putString("SenderPassword", senderPasswordEdit.getText().toString());
			editor.putString("RecieverList", recieverListEdit.getText().toString());
			editor.apply();
			// 告知已儲存。
			StopToast=Toast.makeText(this, getResources().getString(R.string.HaveSaved), Toast.LENGTH_SHORT);
			StopToast.show();
			break;
			
		// The test runs in the background; this toast only confirms that it has started.
		case R.id.TestButton:
			// 傳送測試郵件至接收者清單。
			sendTestMail(1,getResources().getString(R.string.TestMailContent));
			StopToast=Toast.makeText(this, getResources().getString(R.string.TestMailSend), Toast.LENGTH_LONG);
			StopToast.show();
		break;
			
		case R.id.PasswordText:
			// Switches the field between masked and plain text; the boolean records which is
			// showing.
			if(passwordVisible) {
				passwordVisible=false;
				senderPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}else {
				passwordVisible=true;
				senderPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}
		break;

        case R.id.LineRecieverSave:
            // 儲存入設定檔。
            editor.putString("LineRecieverList",lineRecieverListEdit.getText().toString());
            editor.apply();
            // 告知已儲存。
            StopToast=Toast.makeText(this, getResources().getString(R.string.HaveSaved), Toast.LENGTH_SHORT);
            StopToast.show();
            break;

		// Sends to the receiver text as it currently stands, saved or not.
		case R.id.LineTestButton:
			// 傳送測試訊息至接收者清單。
			sendLineTestMessages(lineRecieverListEdit.getText().toString());
			break;

		// The button and its surrounding layout both start the same handshake.
		case R.id.LineNotifyAuth:
		case R.id.LineNotifyAuthLayout:
			// 請求 Line Notify 授權碼。
			requestLineAuthId();
		break;
		}
	}
	
	// 產生建立。
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preference setup below must come before anything reads DEFihomeService.prefsName.
		super.onCreate(savedInstanceState);
		// 進入 Context 環境。
		try {
			// Reads the settings from the context of another package, so both apps share the same
			// preference files. If that package is missing, this app's own context is used and a
			// toast is shown.
			DEFihomeService.appContext = createPackageContext("com.welmeza.wifiworks.android", Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception exception) {
			Log.e("TAG", "find package error!");
			Toast.makeText(this, getResources().getString(R.string.ConnectionCheck), Toast.LENGTH_LONG).show();
			DEFihomeService.appContext = getApplicationContext();
		}
		// 取得 PHE_Config。
		DEFihomeService.prefsName = DEFihomeService.appContext.getSharedPreferences("PHE_Config", android.content.Context.MODE_PRIVATE).getString("PHE", "NoDefaultField");

        // 設定View。
		setContentView(R.layout.send_message_setting);
		// Listeners are registered before the checked state is restored below, so restoring a
		// checked box runs onCheckedChanged.
		sendMessageCheckBox = (CheckBox)findViewById(R.id.SendMessageActivate);
		sendMessageCheckBox.setOnCheckedChangeListener(this);
		senderAccountEdit = (EditText)findViewById(R.id.SenderAccount);
		senderPasswordEdit = (EditText)findViewById(R.id.SenderPassword);
		// A long press on the send-message checkbox offers to clear the saved Gmail account.
		sendMessageCheckBox.setOnLongClickListener(this);
		testButton = (Button)findViewById(R.id.TestButton);
		testButton.setOnClickListener(this);
		recieverListEdit = (EditText)findViewById(R.id.RecieverList);
		recieverSaveButton = (Button)findViewById(R.id.RecieverSave);
		recieverSaveButton.setOnClickListener(this);
		settingLayout = (RelativeLayout) findViewById(R.id.SettingLayout);
		// Starts hidden until the saved state is known.
		settingLayout.setVisibility(View.INVISIBLE);
		passwordText = (TextView) findViewById(R.id.PasswordText);
		passwordText.setOnClickListener(this);

        // line 訊息。
        lineNotifyCheckBox=(CheckBox)findViewById(R.id.LineNotifyActivate);
        // Registered before setChecked below for the same reason as the email checkbox.
        lineNotifyCheckBox.setOnCheckedChangeListener(this);
        lineNotifySettingLayout=(RelativeLayout)findViewById(R.id.LineNotifySettingLayout);
        lineRecieverListEdit=(EditText)findViewById(R.id.LineRecieverList);
        lineRecieverSaveButton=(Button)findViewById(R.id.LineRecieverSave);
        lineRecieverSaveButton.setOnClickListener(this);
        lineTestButton=(Button)findViewById(R.id.LineTestButton);
        lineTestButton.setOnClickListener(this);
        lineNotifyActivateLayout=(RelativeLayout)findViewById(R.id.LineNotifyActivateLayout);
        lineNotifyAuthLayout=(RelativeLayout)findViewById(R.id.LineNotifyAuthLayout);
        // The authorization layout itself is clickable, as well as the button inside it.
        lineNotifyAuthLayout.setOnClickListener(this);
        lineNotifyAuthButton=(Button)findViewById(R.id.LineNotifyAuth);
        lineNotifyAuthButton.setOnClickListener(this);
		
		// 取得設定資料儲存區實體物件。
		SharedPreferences DEFihomeFile = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);


		// setChecked(true) runs onCheckedChanged, which builds the Gmail client and may open the
		// account chooser. setChecked(false) on a box that is already unchecked fires nothing.
		if(DEFihomeFile.getBoolean("SendMessageActivated", false)) {
			sendMessageCheckBox.setChecked(true);
			settingLayout.setVisibility(View.VISIBLE);			
		}else {
			sendMessageCheckBox.setChecked(false);
			settingLayout.setVisibility(View.INVISIBLE);			
		}
		senderAccountEdit.setText(DEFihomeFile.getString("SenderAccount", ""));
		senderPasswordEdit.setText(DEFihomeFile.getString("SenderPassword", ""));
		recieverListEdit.setText(DEFihomeFile.getString("RecieverList", ""));
		// Masked to match passwordVisible starting as false.
		senderPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // line 相關設定。
        if(DEFihomeFile.getBoolean("LineNotifyActivated", false)) {
            // As with email, a restored check creates requestQueue through onCheckedChanged.
            lineNotifyCheckBox.setChecked(true);
            lineNotifySettingLayout.setVisibility(View.VISIBLE);
        }else {
            lineNotifyCheckBox.setChecked(false);
            lineNotifySettingLayout.setVisibility(View.GONE);
        }
		// The Line receiver list restores as saved text; nothing parses it until a test send.
		lineRecieverListEdit.setText(DEFihomeFile.getString("LineRecieverList", ""));

		// 確認 Line Notify 是否已經認證。
		if(isLineNotifyAuthorized()) {
			// 顯示 Line Notify 已成功授權。
			lineNotifyActivateLayout.setVisibility(View.VISIBLE);
			// 隱藏 Line Notify 授權區域。
			lineNotifyAuthLayout.setVisibility(View.GONE);
		}else {
			// 同步更新服務中的 Line Notify 啟用狀態。
			DEFihomeService.lineNotifyActivated = false;
			// 將此功能關閉儲存。
			SharedPreferences.Editor editorLN = DEFihomeFile.edit();
			// Without a matching stored key, Line Notify is switched off in both the preferences
			// and the service flag. The checkbox state set above is left as it is.
			editorLN.putBoolean("LineNotifyActivated", false);
			editorLN.apply();
			// 隱藏 Line Notify 已授權區域。
			lineNotifyActivateLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Only the send-message checkbox is handled; every other long press is also consumed without
	 * an action.
	 */
	@Override
	public boolean onLongClick(View arg0) {
		switch(arg0.getId()) {
			// A confirm dialog guards removal of the saved Gmail account.
			case R.id.SendMessageActivate:

				// 建立對話框。
				new AlertDialog.Builder(
						// 建立包括擁有 AppCompat 主題的對話框。
						new ContextThemeWrapper(SendMessageSetting.this, R.style.Theme_AppCompat_Dialog)
				)
						.setCancelable(true)
						.setIcon(R.drawable.appicon)							// 套用應用程式圖標。
						.setMessage(R.string.DeleteAccount)			// 設定對話框上顯示值。
						.setPositiveButton(									// 執行動作。
								R.string.check,
								new DialogInterface.OnClickListener() {
									// Once the key is removed, getString returns null, so the
									// credential is left with no selected account.
									public void onClick(
											DialogInterface dialog,
											int which) {
										// 取出 Gmail 帳號記錄資料。
										SharedPreferences DEFihomeFile = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
										// 開啟設定檔。
										SharedPreferences.Editor editor = DEFihomeFile.edit();
										// 移除 gmail 帳號。
										editor.remove("GmailAccount");
										editor.apply();
										// 重新設定 Gmail 帳號。
										if (googleCredential != null) googleCredential.setSelectedAccountName(DEFihomeFile.getString("GmailAccount", null));
									}
								}
						)
						.setNegativeButton(									// 執行動作。
								R.string.Cancel,
								new DialogInterface.OnClickListener() {
									// Cancel only closes the dialog.
									public void onClick(
											DialogInterface dialog,
											int which) {
										// 不進行任何動作。
									}
								}
						)
						.show();

				break;

		}
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}
}
