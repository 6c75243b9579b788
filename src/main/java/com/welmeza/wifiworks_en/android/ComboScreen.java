/*
 * Shows and controls one device with two switches, two sensors and a temperature reading, over a
 * TCP socket that a background thread opens in connectToDevice. The thread loops: it waits up to
 * about 4.2 s, sends the pending toggle frame, a status request or a one-shot temperature offset,
 * reads an 8-byte reply, and posts the results to uiHandler, which updates the views on the main
 * thread. Clicks and long clicks change shared fields such as commandFrame, commandPending,
 * editing, offsetPending and pollCount, which the thread reads on its next pass. They also store
 * names, alarm masks, alarm messages and temperature limits in shared preferences. When the loop
 * ends, the thread either reconnects through message 11 or sends a disconnect frame and returns to
 * MainScreen through message 10.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Registers itself in onCreate as the click and long-click listener for the controls, so onClick
 * and onLongClick both dispatch on the view id.
 */
public class ComboScreen extends Activity implements View.OnClickListener, View.OnLongClickListener
{
    private EditText nameEditText;
    private Button fieldResponseButton;
    private RelativeLayout footerLayout;
    /**
     * Static, so every instance of this screen shares it. The polling loop runs while it is true;
     * navigation clicks, onDestroy and the loop's own stop checks clear it.
     */
    static boolean running;
    /**
     * A new Socket is created on each connect attempt, and only the polling thread reads from and
     * writes to it.
     */
    Socket socket;
    private ProgressBar progressBar;
    private ToggleButton toggleButton1;
    private ToggleButton toggleButton2;
    private EditText toggle1LabelView;
    private EditText toggle2LabelView;
    private EditText sensor1View;
    private EditText sensor2View;
    private TextView adDataText;
    private Button control1ScheduleButton;
    private Button control2ScheduleButton;
    private Button sensor1AlarmOnButton;
    private Button sensor1AlarmOffButton;
    private Button sensor2AlarmOnButton;
    private Button sensor2AlarmOffButton;
    private Button sensor1ResponseButton;
    private Button sensor2ResponseButton;
    private Button control1ListenedButton;
    private Button control2ListenedButton;
    private Button tempResponseButton;
    private EditText tempUpperLimitView;
    private EditText tempLowerLimitView;
    /**
     * Four octets read from preferences in onCreate and joined into masterIp.
     */
    int[] masterIpParts;
    /**
     * Taken from the "Server NO." extra. It is the suffix of every per-device preference key and
     * is passed on to the settings screens.
     */
    int deviceNumber;
    String serverName;
    String serverType;
    /**
     * Kept as a decimal string. It is parsed to an int and cast to a byte for byte 2 of every
     * frame, and compared with byte 2 of each reply.
     */
    String serverIp;
    String switch1IoName;
    String switch2IoName;
    String sensor1IoName;
    String sensor2IoName;
    String masterIp;
    String remoteIp;
    /**
     * Kept as a string and parsed each time a remote-mode connect is attempted.
     */
    String remotePort;
    /**
     * Eight-byte toggle frame. Bytes 0 to 6 are fixed in onCreate. Byte 7 holds the switch bits
     * (bit 0 switch 1, bit 1 switch 2); onClick sets them and valid replies refresh them.
     */
    byte[] commandFrame;
    /**
     * True while a long-click dialog is open. The polling thread then sends nothing but keeps the
     * connection. Every dialog button clears it again.
     */
    private boolean editing;
    /**
     * Bit 0x4 is sensor 1 and bit 0x8 is sensor 2, the same bit positions the device uses for the
     * sensors in reply byte 7. Both masks are stored per device.
     */
    private int alarmOnMask;
    private int alarmOffMask;
    boolean sensor1AlarmOn;
    boolean sensor1AlarmOff;
    boolean sensor2AlarmOn;
    boolean sensor2AlarmOff;
    /**
     * Counts polling passes since the last user interaction. onCreate, onClick and onLongClick set
     * it to zero, and onBackPressed sets it to 200. A value above 20 ends the loop and leads to
     * the disconnect path.
     */
    private int pollCount;
    /**
     * Released and nulled in onDestroy when set.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Obtained from the application context in onCreate; the polling thread uses it to switch
     * Wi-Fi on before connecting.
     */
    WifiManager wifiManager;
    WifiManager.WifiLock wifiLock;
    /**
     * Set when the screen is left through a settings button or destroyed. The polling thread then
     * posts neither reconnect (11) nor return to the menu (10).
     */
    private boolean leavingScreen;
    private int tempUpperLimit;
    private int tempLowerLimit;
    /**
     * Inflated once in onCreate and reused as the content of every long-click dialog.
     */
    View editDialogView;
    /**
     * Sent in byte 7 of the offset request while offsetPending is true.
     */
    private int tempOffset;
    private boolean offsetPending;
    /**
     * Running count and sum of the reported temperatures since the last connect. The integer
     * quotient of sum and count is what the screen shows.
     */
    private int sampleCount;
    private int sampleSum;
    /**
     * Static handshake between the two threads: onClick sets it after changing commandFrame, and
     * the polling thread clears it once a non-empty reply follows the command.
     */
    static boolean commandPending;
    static boolean pollIdle;
    /**
     * Cleared at the start of each polling pass. The disconnect path and a failed connect set it,
     * and the message-10 handler waits for it.
     */
    static boolean connectionClosed;
    /**
     * Counts 200 ms wait steps, and the wait ends once it passes 20. Each new connection sets it
     * to 30, so the first pass polls at once.
     */
    static int waitTicks;
    /**
     * Reconnect attempts since the last successful connect. It is zeroed on connect; values 0 to 5
     * pass the check, so six attempts follow a failure before the thread gives up.
     */
    static int retryCount;
    /**
     * Bridge from the polling thread to the views; its message codes are listed where it is built
     * in the constructor.
     */
    Handler uiHandler;
    /**
     * Twelve-digit string split in onCreate into four numbers, which go out as bytes 3 to 6 of
     * every frame.
     */
    String authorityKey;
    int authorityPart1;
    int authorityPart2;
    int authorityPart3;
    int authorityPart4;
    
    /**
     * Sets the field defaults and builds uiHandler. The no-argument Handler binds to the looper of
     * the thread that constructs the activity, so handleMessage runs where views may be touched.
     */
    public ComboScreen() {
        this.masterIpParts = new int[4];
        this.footerLayout = null;
        this.socket = null;
        this.progressBar = null;
        this.toggleButton1 = null;
        this.toggleButton2 = null;
        this.commandFrame = new byte[8];
        this.editing = false;
        this.alarmOnMask = 0;
        this.alarmOffMask = 0;
        this.sensor1AlarmOn = false;
        this.sensor1AlarmOff = false;
        this.sensor2AlarmOn = false;
        this.sensor2AlarmOff = false;
        this.pollCount = 0;
        this.wakeLock = null;
        this.wifiManager = null;
        this.wifiLock = null;
        this.leavingScreen = false;
        this.editDialogView = null;
        this.tempOffset = 0;
        this.offsetPending = false;
        this.sampleCount = 0;
        this.sampleSum = 0;
        // Codes from the polling thread: 1 and 2 show and hide the progress bar. 3 to 6 carry "ON"
        // or "OFF" for switch 1, switch 2, sensor 1 and sensor 2. 7 carries the average
        // temperature text, 10 returns to MainScreen and 11 reconnects.
        this.uiHandler = new Handler() {
                    @Override
                    public void handleMessage(final Message msg) {
                        super.handleMessage(msg);
                        // obj is a String for codes 3 to 7 and null for the other codes; casting
                        // null to String does not throw.
                        final String str = (String)msg.obj;
                        switch (msg.what) {
                            case 1: {
                                ComboScreen.this.progressBar.setVisibility(View.VISIBLE);
                                break;
                            }
                            case 2: {
                                ComboScreen.this.progressBar.setVisibility(View.INVISIBLE);
                                break;
                            }
                            case 11: {
                                // Starts a fresh polling thread and socket from the main thread.
                                ComboScreen.this.connectToDevice();
                                break;
                            }
                            case 3: {
                                // The polling thread passes the "ON" and "OFF" literals
                                // themselves, and equal string literals are the same interned
                                // object in Java, so this reference comparison matches them.
                                if (str == "ON") {
                                    // Red marks the ON state, black marks OFF.
                                    ComboScreen.this.toggle1LabelView.setBackgroundColor(Color.RED);
                                    // setChecked does not fire the OnClickListener, so showing the
                                    // device's state here never queues a toggle command.
                                    ComboScreen.this.toggleButton1.setChecked(true);
                                    break;
                                }
                                ComboScreen.this.toggle1LabelView.setBackgroundColor(Color.BLACK);
                                ComboScreen.this.toggleButton1.setChecked(false);
                                break;
                            }
                            case 4: {
                                if (str == "ON") {
                                    ComboScreen.this.toggle2LabelView.setBackgroundColor(Color.RED);
                                    ComboScreen.this.toggleButton2.setChecked(true);
                                    break;
                                }
                                ComboScreen.this.toggle2LabelView.setBackgroundColor(Color.BLACK);
                                ComboScreen.this.toggleButton2.setChecked(false);
                                break;
                            }
                            case 5: {
                                if (str == "ON") {
                                    ComboScreen.this.sensor1View.setBackgroundColor(Color.RED);
                                    break;
                                }
                                ComboScreen.this.sensor1View.setBackgroundColor(Color.BLACK);
                                break;
                            }
                            case 6: {
                                if (str == "ON") {
                                    ComboScreen.this.sensor2View.setBackgroundColor(Color.RED);
                                    break;
                                }
                                ComboScreen.this.sensor2View.setBackgroundColor(Color.BLACK);
                                break;
                            }
                            case 7: {
                                // Appends the degree Celsius sign to the averaged integer, so "25"
                                // is shown as 25℃.
                                ComboScreen.this.adDataText.setText(str + "\u2103");
                                break;
                            }
                            case 10: {
                                // Wait until the polling thread has closed the connection
                                while (!ComboScreen.connectionClosed) {
                                    try {
                                        Thread.sleep(500L);
                                    }
                                    catch (Exception ex) {}
                                }
                                // Every path that posts 10 sets connectionClosed first, so the
                                // wait above normally ends at once without sleeping.
                                final Intent intent = new Intent(ComboScreen.this, MainScreen.class);
                                // An existing MainScreen is reused instead of a new one being
                                // stacked.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                ComboScreen.this.startActivity(intent);
                                // finish removes this screen once MainScreen has been started.
                                ComboScreen.this.finish();
                                break;
                            }
                        }
                    }
                };
    }
    
    /**
     * Starts one background thread. The thread opens the socket with a 2 s connect timeout, polls
     * until the loop stops, then chooses between reconnecting and disconnecting. Exceptions from
     * connect or setup go to the outer catch, which counts a retry or gives up. onCreate calls it
     * first, and message 11 calls it again.
     */
    private void connectToDevice() {
        new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // buffer holds the outgoing status, offset and disconnect frames; buffer2
                        // receives each 8-byte reply.
                        final byte[] buffer = new byte[8];
                        final byte[] buffer2 = new byte[8];
                        // Wi-Fi is switched on before every connect attempt.
                        ComboScreen.this.wifiManager.setWifiEnabled(true);
                        try {
                            ComboScreen.this.socket = new Socket();
                            // connectionMode is checked on each attempt. Remote mode uses the
                            // stored RemoteIP and RemotePort; otherwise the master address on port
                            // 51001 is used. A port string that is not a number throws
                            // NumberFormatException, which is handled like a failed connect.
                            if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                                ComboScreen.this.socket.connect(new InetSocketAddress(ComboScreen.this.remoteIp, Integer.parseInt(ComboScreen.this.remotePort)), 2000);
                            }
                            else {
                                ComboScreen.this.socket.connect(new InetSocketAddress(ComboScreen.this.masterIp, 51001), 2000);
                            }
                            // A successful connect restarts the retry budget.
                            ComboScreen.retryCount = 0;
                            // Each read waits at most 2 s. A timeout throws
                            // SocketTimeoutException, which the read's catch turns into leaving
                            // the loop.
                            ComboScreen.this.socket.setSoTimeout(2000);
                            final OutputStream outputStream = ComboScreen.this.socket.getOutputStream();
                            final InputStream inputStream = ComboScreen.this.socket.getInputStream();
                            int read = 0;
                            boolean sentCommand = false;
                            // 30 is above the wait limit of 20, so the first pass skips the wait
                            // and polls straight away.
                            ComboScreen.waitTicks = 30;
                            ComboScreen.running = true;
                            ComboScreen.this.sampleSum = 0;
                            ComboScreen.this.sampleCount = 0;
                            // Each pass waits, counts itself, sends one request, reads one reply
                            // and updates the UI. With no toggle pressed, every pass after the
                            // first waits 21 steps of 200 ms, about 4.2 s, before polling.
                            while (ComboScreen.running) {
                                ComboScreen.connectionClosed = false;
                                // Wait in 200 ms steps while a dialog is open or no toggle command is pending
                                while ((ComboScreen.this.editing && ComboScreen.waitTicks <= 20) || (!ComboScreen.commandPending && ComboScreen.waitTicks <= 20)) {
                                    Thread.sleep(200L);
                                    ++ComboScreen.waitTicks;
                                }
                                // Incremented whether or not anything is sent. The pass that
                                // brings pollCount to 21 stops the loop, and because pollCount is
                                // then above 20, the code after the loop disconnects instead of
                                // reconnecting.
                                ++ComboScreen.this.pollCount;
                                if (ComboScreen.this.pollCount > 20) {
                                    ComboScreen.running = false;
                                    ComboScreen.waitTicks = 0;
                                    break;
                                }
                                // Command pass: shows the progress bar, pauses 200 ms, sends
                                // commandFrame and reads the reply into buffer2.
                                if (ComboScreen.commandPending) {
                                    ComboScreen.waitTicks = 0;
                                    ComboScreen.pollIdle = false;
                                    ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(1));
                                    Thread.sleep(200L);
                                    try {
                                        // Set before the write, so the reply handling below knows
                                        // that this pass carried the command.
                                        sentCommand = true;
                                        outputStream.write(ComboScreen.this.commandFrame);
                                        read = inputStream.read(buffer2);
                                    }
                                    catch (Exception ex) {
                                        // A write or read failure, including the 2 s read timeout,
                                        // leaves the loop with running still true. If retries
                                        // remain and the idle limit was not reached, the code
                                        // after the loop then reconnects.
                                        break;
                                    }
                                }
                                else if (ComboScreen.this.editing) {
                                    // Nothing is sent while a dialog is open. read keeps its value
                                    // from the previous pass, so the previous reply in buffer2 is
                                    // handled again; if that read was positive, the loop does not
                                    // stop.
                                    ComboScreen.waitTicks = 0;
                                }
                                else {
                                    // Both the status frame and the offset frame carry the device
                                    // number and authority parts in bytes 2 to 6. Byte 0 differs
                                    // between them, and byte 7 carries 1 or the offset.
                                    ComboScreen.waitTicks = 0;
                                    ComboScreen.pollIdle = false;
                                    if (!ComboScreen.this.offsetPending) {
                                        // status request
                                        buffer[0] = 82;
                                        buffer[1] = 67;
                                        // serverIp is parsed on every pass. For example "200"
                                        // gives the byte 0xC8, which the reply check masks back to
                                        // 200.
                                        buffer[2] = (byte)Integer.parseInt(ComboScreen.this.serverIp);
                                        buffer[3] = (byte)ComboScreen.this.authorityPart1;
                                        buffer[4] = (byte)ComboScreen.this.authorityPart2;
                                        buffer[5] = (byte)ComboScreen.this.authorityPart3;
                                        buffer[6] = (byte)ComboScreen.this.authorityPart4;
                                        buffer[7] = 1;
                                    }
                                    else {
                                        // temperature offset request
                                        buffer[0] = 84;
                                        buffer[1] = 67;
                                        buffer[2] = (byte)Integer.parseInt(ComboScreen.this.serverIp);
                                        buffer[3] = (byte)ComboScreen.this.authorityPart1;
                                        buffer[4] = (byte)ComboScreen.this.authorityPart2;
                                        buffer[5] = (byte)ComboScreen.this.authorityPart3;
                                        buffer[6] = (byte)ComboScreen.this.authorityPart4;
                                        // The byte cast keeps the low 8 bits: an offset of -5 goes
                                        // out as 0xFB, and an offset of 300 goes out as 44.
                                        buffer[7] = (byte)ComboScreen.this.tempOffset;
                                    }
                                    try {
                                        ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(1));
                                        // Unlike the command pass, this pass pauses for 200 ms
                                        // after the read rather than before the write.
                                        outputStream.write(buffer);
                                        read = inputStream.read(buffer2);
                                        Thread.sleep(200L);
                                    }
                                    catch (Exception ex2) {
                                        break;
                                    }
                                }
                                // Any non-empty reply clears offsetPending, and commandPending
                                // when this pass sent the command, even when the header check
                                // below fails. A failed offset or command is therefore not resent.
                                if (read > 0) {
                                    ComboScreen.this.offsetPending = false;
                                    if (sentCommand) {
                                        ComboScreen.commandPending = false;
                                        sentCommand = false;
                                    }
                                    // A reply counts only when bytes 0 and 1 match the fixed
                                    // header, byte 2 matches this device's number from serverIp,
                                    // and byte 6 is 0. Masking with 0xFF makes bytes above 127
                                    // compare as unsigned values.
                                    if ((buffer2[0] & 0xFF) == 67 && (buffer2[1] & 0xFF) == 77
                                            && (buffer2[2] & 0xFF) == Integer.parseInt(ComboScreen.this.serverIp) && (buffer2[6] & 0xFF) == 0) {
                                        // The device's reported state is copied into the command
                                        // frame unless a toggle is still waiting to be sent. The
                                        // next toggle then changes only one bit and keeps the
                                        // other switch as the device reported it.
                                        if (!ComboScreen.commandPending) {
                                            ComboScreen.this.commandFrame[7] = buffer2[7];
                                        }
                                        // Reply byte 7 bits: 0x1 is switch 1 (what 3), 0x2 switch
                                        // 2 (what 4), 0x4 sensor 1 (what 5) and 0x8 sensor 2 (what
                                        // 6). For example 0x05 shows switch 1 and sensor 1 ON, and
                                        // switch 2 and sensor 2 OFF.
                                        if ((buffer2[7] & 0x1) == 0x0) {
                                            ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(3, "OFF"));
                                        }
                                        else {
                                            ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(3, "ON"));
                                        }
                                        if ((buffer2[7] & 0x2) == 0x0) {
                                            ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(4, "OFF"));
                                        }
                                        else {
                                            ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(4, "ON"));
                                        }
                                        if ((buffer2[7] & 0x4) == 0x0) {
                                            ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(5, "OFF"));
                                        }
                                        else {
                                            ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(5, "ON"));
                                        }
                                        if ((buffer2[7] & 0x8) == 0x0) {
                                            ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(6, "OFF"));
                                        }
                                        else {
                                            ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(6, "ON"));
                                        }
                                        // running average of the reported temperature
                                        ++ComboScreen.this.sampleCount;
                                        // buffer2[4] is a signed byte, so readings range from -128
                                        // to 127. The average uses integer division, which
                                        // truncates: readings 25, 26 and 26 give 77 / 3 = 25.
                                        ComboScreen.this.sampleSum += buffer2[4];
                                        ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(7, Integer.toString(ComboScreen.this.sampleSum / ComboScreen.this.sampleCount)));
                                    }
                                }
                                else if (!ComboScreen.this.editing) {
                                    // A read of -1, meaning the device closed the stream, stops
                                    // polling unless a dialog is open. The code after the loop
                                    // then reconnects or disconnects.
                                    ComboScreen.running = false;
                                    break;
                                }
                                // Hides the progress bar that the send step showed and marks the
                                // thread idle until the next pass.
                                ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(2));
                                ComboScreen.pollIdle = true;
                            }
                            // Reconnect branch. It is taken after a socket failure, a closed
                            // stream, or running being cleared by navigation or onDestroy,
                            // provided retries remain and the idle limit was not reached. With
                            // leavingScreen set, the socket is only closed. Example: a read
                            // timeout with pollCount 3 and retryCount 0 closes the socket, sets
                            // retryCount to 1 and posts 11.
                            if (ComboScreen.retryCount <= 5 && ComboScreen.this.pollCount <= 20) {
                                try {
                                    ComboScreen.this.socket.close();
                                }
                                catch (Exception ex5) {}
                                ++ComboScreen.retryCount;
                                if (!ComboScreen.this.leavingScreen) {
                                    ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(11));
                                }
                            }
                            else {
                                // Give-up branch, reached after more than 20 idle passes,
                                // including the 200 set by onBackPressed. It sends the disconnect
                                // frame, closes the socket and always ends with connectionClosed
                                // set and, unless the screen is being left, message 10.
                                ComboScreen.retryCount = 0;
                                ComboScreen.running = false;
                                // disconnect request
                                buffer[0] = 79;
                                buffer[1] = 67;
                                // In this frame byte 2 is 0 instead of the device number, and byte
                                // 7 is -1, which is sent as 0xFF.
                                buffer[2] = 0;
                                buffer[3] = (byte)ComboScreen.this.authorityPart1;
                                buffer[4] = (byte)ComboScreen.this.authorityPart2;
                                buffer[5] = (byte)ComboScreen.this.authorityPart3;
                                buffer[6] = (byte)ComboScreen.this.authorityPart4;
                                buffer[7] = -1;
                                try {
                                    outputStream.write(buffer);
                                    // Any exception in this close sequence goes to the catch
                                    // below, which sets the same flag and posts the same message.
                                    ComboScreen.this.socket.close();
                                    inputStream.close();
                                    outputStream.flush();
                                    outputStream.close();
                                    ComboScreen.connectionClosed = true;
                                    if (!ComboScreen.this.leavingScreen) {
                                        ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(10));
                                    }
                                }
                                catch (Exception ex3) {
                                    ComboScreen.connectionClosed = true;
                                    if (!ComboScreen.this.leavingScreen) {
                                        ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(10));
                                    }
                                }
                            }
                        }
                        catch (Exception ex4) {
                            // Handles a failed connect or setup, such as a bad port string. The
                            // retry budget is the same: starting from 0, six attempts are posted
                            // as 11 and the next failure posts 10. With pollCount above 20, for
                            // example after a back press, it goes to 10 at once.
                            ComboScreen.connectionClosed = true;
                            if (ComboScreen.retryCount <= 5 && ComboScreen.this.pollCount <= 20) {
                                ++ComboScreen.retryCount;
                                if (!ComboScreen.this.leavingScreen) {
                                    ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(11));
                                }
                            }
                            else if (!ComboScreen.this.leavingScreen) {
                                ComboScreen.this.uiHandler.sendMessage(ComboScreen.this.uiHandler.obtainMessage(10));
                            }
                        }
                    }
                }).start();
    }
    
    /**
     * Opens AboutMe without clearing running or finishing this screen, so polling goes on
     * underneath.
     */
    private void openAboutScreen() {
        this.startActivity(new Intent(this, AboutMe.class));
    }
    
    /**
     * Does not call super, so the screen is not popped directly. pollCount 200 makes the next pass
     * exceed the idle limit and take the disconnect path, which posts 10 and returns to
     * MainScreen. Setting waitTicks to 0 restarts any wait in progress, so the return can take
     * about 4.2 s unless a command is pending.
     */
    @Override
    public void onBackPressed() {
        ComboScreen.waitTicks = 0;
        this.pollCount = 200;
    }
    
    /**
     * Any click restarts the idle count. Navigation buttons clear running and set leavingScreen,
     * so the polling thread closes its socket without posting anything; this screen then starts
     * the target and finishes. Toggle, alarm and footer clicks leave intent2 null.
     */
    @Override
    public void onClick(final View view) {
        this.pollCount = 0;
        final Intent intent = null;
        int intExtra = 0;
        // Opened on every click, though only the alarm cases write through it. apply stores the
        // change asynchronously.
        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
        Intent intent2;
        switch (view.getId()) {
            case R.id.FieldResponseSettingButton: {
                // ComboFieldResponse receives the device number under "Server NO.", while the
                // other settings screens receive it under "DeviceNumber".
                ComboScreen.running = false;
                this.leavingScreen = true;
                intent2 = new Intent(this, ComboFieldResponse.class);
                intent2.putExtra("Server NO.", this.deviceNumber);
                break;
            }
            case R.id.ComboToggleButton1: {
                // ToggleButton flips its checked state before the click listener runs, so
                // isChecked is the state the user asked for. Example: if byte 7 is 6 (switch 2 and
                // sensor 1 bits), turning switch 1 on gives 7.
                if (this.toggleButton1.isChecked()) {
                    this.commandFrame[7] |= 0x1;
                    ComboScreen.commandPending = true;
                    intent2 = intent;
                    break;
                }
                // The mask 0xFFFFFFFE clears bit 0 and keeps the other bits, and the compound
                // assignment narrows the int result back to a byte. Example: 7 becomes 6.
                this.commandFrame[7] &= 0xFFFFFFFE;
                ComboScreen.commandPending = true;
                intent2 = intent;
                break;
            }
            case R.id.ComboToggleButton2: {
                if (this.toggleButton2.isChecked()) {
                    // Switch 2 uses bit 1 in the same way; clearing with 0xFFFFFFFD turns 7 into
                    // 5.
                    this.commandFrame[7] |= 0x2;
                    ComboScreen.commandPending = true;
                    intent2 = intent;
                    break;
                }
                this.commandFrame[7] &= 0xFFFFFFFD;
                ComboScreen.commandPending = true;
                intent2 = intent;
                break;
            }
            // Control 1 passes DeviceIONumber 0 through intExtra, which keeps its initial value.
            // Control 2 passes 1, sensors 1 and 2 pass 2 and 3, and the temperature passes 4.
            case R.id.ComboControl1_ScheduleSetting: {
                ComboScreen.running = false;
                this.leavingScreen = true;
                final Intent intent3 = new Intent(this, ScheduleSetting.class);
                intent3.putExtra("DeviceNumber", this.deviceNumber);
                intent3.putExtra("DeviceIONumber", intExtra);
                intent2 = intent3;
                break;
            }
            case R.id.ComboControl2_ScheduleSetting: {
                ComboScreen.running = false;
                this.leavingScreen = true;
                final Intent intent4 = new Intent(this, ScheduleSetting.class);
                intent4.putExtra("DeviceNumber", this.deviceNumber);
                intent4.putExtra("DeviceIONumber", 1);
                intent2 = intent4;
                break;
            }
            case R.id.ComboSensor1_AlarmWhenON: {
                // Each alarm button flips its flag, sets or clears its mask bit, stores the whole
                // mask under the per-device key, and turns the button red when on. Example:
                // starting from mask 0, sensor 1 on gives 4, then sensor 2 on gives 12, then
                // sensor 1 off gives 8.
                if (!this.sensor1AlarmOn) {
                    this.sensor1AlarmOn = true;
                    this.alarmOnMask |= 4;
                    edit.putInt("AllDeviceAlarmWhenOnMask_" + this.deviceNumber, this.alarmOnMask);
                    edit.apply();
                    this.sensor1AlarmOnButton.setBackgroundColor(Color.RED);
                    intent2 = intent;
                    break;
                }
                this.sensor1AlarmOn = false;
                // 0xFFFFFFFB clears only bit 0x4.
                this.alarmOnMask &= 0xFFFFFFFB;
                edit.putInt("AllDeviceAlarmWhenOnMask_" + this.deviceNumber, this.alarmOnMask);
                edit.apply();
                this.sensor1AlarmOnButton.setBackgroundResource(R.drawable.selection);
                intent2 = intent;
                break;
            }
            case R.id.ComboSensor1_AlarmWhenOFF: {
                // The off-state mask uses the same bit layout but its own preference key.
                if (!this.sensor1AlarmOff) {
                    this.sensor1AlarmOff = true;
                    this.alarmOffMask |= 4;
                    edit.putInt("AllDeviceAlarmWhenOffMask_" + this.deviceNumber, this.alarmOffMask);
                    edit.apply();
                    this.sensor1AlarmOffButton.setBackgroundColor(Color.RED);
                    intent2 = intent;
                    break;
                }
                this.sensor1AlarmOff = false;
                this.alarmOffMask &= 0xFFFFFFFB;
                edit.putInt("AllDeviceAlarmWhenOffMask_" + this.deviceNumber, this.alarmOffMask);
                edit.apply();
                this.sensor1AlarmOffButton.setBackgroundResource(R.drawable.selection);
                intent2 = intent;
                break;
            }
            case R.id.ComboSensor2_AlarmWhenON: {
                if (!this.sensor2AlarmOn) {
                    this.sensor2AlarmOn = true;
                    this.alarmOnMask |= 8;
                    edit.putInt("AllDeviceAlarmWhenOnMask_" + this.deviceNumber, this.alarmOnMask);
                    edit.apply();
                    this.sensor2AlarmOnButton.setBackgroundColor(Color.RED);
                    intent2 = intent;
                    break;
                }
                this.sensor2AlarmOn = false;
                // 0xFFFFFFF7 clears only bit 0x8.
                this.alarmOnMask &= 0xFFFFFFF7;
                edit.putInt("AllDeviceAlarmWhenOnMask_" + this.deviceNumber, this.alarmOnMask);
                edit.apply();
                this.sensor2AlarmOnButton.setBackgroundResource(R.drawable.selection);
                intent2 = intent;
                break;
            }
            case R.id.ComboSensor2_AlarmWhenOFF: {
                if (!this.sensor2AlarmOff) {
                    this.sensor2AlarmOff = true;
                    this.alarmOffMask |= 8;
                    edit.putInt("AllDeviceAlarmWhenOffMask_" + this.deviceNumber, this.alarmOffMask);
                    edit.apply();
                    this.sensor2AlarmOffButton.setBackgroundColor(Color.RED);
                    intent2 = intent;
                    break;
                }
                this.sensor2AlarmOff = false;
                this.alarmOffMask &= 0xFFFFFFF7;
                edit.putInt("AllDeviceAlarmWhenOffMask_" + this.deviceNumber, this.alarmOffMask);
                edit.apply();
                this.sensor2AlarmOffButton.setBackgroundResource(R.drawable.selection);
                intent2 = intent;
                break;
            }
            case R.id.ComboSensor1_RelatedResponseSetting: {
                ComboScreen.running = false;
                this.leavingScreen = true;
                final Intent intent5 = new Intent(this, SensorRelatedResponse.class);
                intent5.putExtra("DeviceNumber", this.deviceNumber);
                intent5.putExtra("DeviceIONumber", 2);
                intent2 = intent5;
                break;
            }
            case R.id.ComboSensor2_RelatedResponseSetting: {
                ComboScreen.running = false;
                this.leavingScreen = true;
                final Intent intent6 = new Intent(this, SensorRelatedResponse.class);
                intent6.putExtra("DeviceNumber", this.deviceNumber);
                intent6.putExtra("DeviceIONumber", 3);
                intent2 = intent6;
                break;
            }
            case R.id.ComboControl1_ListenedResponseSetting: {
                ComboScreen.running = false;
                this.leavingScreen = true;
                final Intent intent7 = new Intent(this, ControlListenedResponse.class);
                intent7.putExtra("DeviceNumber", this.deviceNumber);
                intent7.putExtra("DeviceIONumber", intExtra);
                intent2 = intent7;
                break;
            }
            case R.id.ComboControl2_ListenedResponseSetting: {
                ComboScreen.running = false;
                this.leavingScreen = true;
                final Intent intent8 = new Intent(this, ControlListenedResponse.class);
                intent8.putExtra("DeviceNumber", this.deviceNumber);
                intent8.putExtra("DeviceIONumber", 1);
                intent2 = intent8;
                break;
            }
            // The temperature response settings reuse SensorRelatedResponse with DeviceIONumber 4,
            // the same suffix the temperature alarm messages use.
            case R.id.Temp_RelatedResponseSetting: {
                ComboScreen.running = false;
                this.leavingScreen = true;
                final Intent intent9 = new Intent(this, SensorRelatedResponse.class);
                intent9.putExtra("DeviceNumber", this.deviceNumber);
                intent9.putExtra("DeviceIONumber", 4);
                intent2 = intent9;
                break;
            }
            // The footer opens the About screen and leaves intent2 null, so this screen stays open
            // and polling continues.
            case R.id.config_footerview: {
                this.openAboutScreen();
                intent2 = intent;
                break;
            }
            default: {
                intent2 = intent;
                break;
            }
        }
        // Only the navigation cases reach this point with an intent. Finishing after startActivity
        // removes this screen.
        if (intent2 != null) {
            this.startActivity(intent2);
            this.finish();
        }
    }
    
    /**
     * Called only for configuration changes the activity handles itself. It reapplies LocaleHelper
     * to the application context, whereas onCreate applies it to the activity.
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        LocaleHelper.apply(this.getApplicationContext());
    }
    
    /**
     * Builds the screen from preferences and starts polling. The authority parts and serverIp are
     * read before connectToDevice because the thread's first status frame uses them. commandFrame
     * is filled afterwards and is sent only on passes where commandPending is true.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.combo_screen);
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, which keeps the display on while
        // this screen is shown.
        this.getWindow().addFlags(128);
        LocaleHelper.apply(this);
        // Stops DEFihomeService while this screen talks to the device itself; its static
        // appContext and prefsName are still used below.
        this.stopService(new Intent(this, DEFihomeService.class));
        this.wifiManager = (WifiManager)this.getApplicationContext().getSystemService(WIFI_SERVICE);
        // Each long-click dialog reuses this one view, and onLongClick detaches it from its parent
        // between uses.
        this.editDialogView = LayoutInflater.from(this).inflate(R.layout.edit_name, null);
        this.editing = false;
        final SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        // The key needs at least nine characters and digits in each group, or substring or
        // parseInt throws. substring(9) takes everything after the ninth character. Example:
        // "123045006250" gives 123, 45, 6 and 250, and 250 is sent as the byte 0xFA.
        this.authorityKey = sharedPreferences.getString("AuthorityKey", "000000000000");
        this.authorityPart1 = Integer.parseInt(this.authorityKey.substring(0, 3));
        this.authorityPart2 = Integer.parseInt(this.authorityKey.substring(3, 6));
        this.authorityPart3 = Integer.parseInt(this.authorityKey.substring(6, 9));
        this.authorityPart4 = Integer.parseInt(this.authorityKey.substring(9));
        this.masterIpParts[0] = sharedPreferences.getInt("MasterIP_0", 0);
        this.masterIpParts[1] = sharedPreferences.getInt("MasterIP_1", 0);
        this.masterIpParts[2] = sharedPreferences.getInt("MasterIP_2", 0);
        this.masterIpParts[3] = sharedPreferences.getInt("MasterIP_3", 0);
        this.masterIp = Integer.toString(this.masterIpParts[0]) + "." + Integer.toString(this.masterIpParts[1]) + "." + Integer.toString(this.masterIpParts[2]) + "." + Integer.toString(this.masterIpParts[3]);
        this.remoteIp = sharedPreferences.getString("RemoteIP", "000.000.000.000");
        // RemotePort defaults to 51001, the same port that local mode uses.
        this.remotePort = sharedPreferences.getString("RemotePort", "51001");
        this.nameEditText = (EditText)this.findViewById(R.id.ComboNameEditText);
        this.nameEditText.setOnLongClickListener(this);
        (this.fieldResponseButton = (Button)this.findViewById(R.id.FieldResponseSettingButton)).setOnClickListener(this);
        (this.footerLayout = (RelativeLayout)this.findViewById(R.id.config_footerview)).setOnClickListener(this);
        this.progressBar = (ProgressBar)this.findViewById(R.id.ConnectProgressBar);
        (this.toggleButton1 = (ToggleButton)this.findViewById(R.id.ComboToggleButton1)).setOnClickListener(this);
        (this.toggleButton2 = (ToggleButton)this.findViewById(R.id.ComboToggleButton2)).setOnClickListener(this);
        (this.toggle1LabelView = (EditText)this.findViewById(R.id.ComboToggleButton1Lable)).setOnLongClickListener(this);
        (this.toggle2LabelView = (EditText)this.findViewById(R.id.ComboToggleButton2Lable)).setOnLongClickListener(this);
        (this.sensor1View = (EditText)this.findViewById(R.id.ComboSensor1)).setOnLongClickListener(this);
        (this.sensor2View = (EditText)this.findViewById(R.id.ComboSensor2)).setOnLongClickListener(this);
        (this.adDataText = (TextView)this.findViewById(R.id.ComboADDataText)).setOnLongClickListener(this);
        (this.control1ScheduleButton = (Button)this.findViewById(R.id.ComboControl1_ScheduleSetting)).setOnClickListener(this);
        (this.control2ScheduleButton = (Button)this.findViewById(R.id.ComboControl2_ScheduleSetting)).setOnClickListener(this);
        (this.sensor1AlarmOnButton = (Button)this.findViewById(R.id.ComboSensor1_AlarmWhenON)).setOnClickListener(this);
        this.sensor1AlarmOnButton.setOnLongClickListener(this);
        (this.sensor1AlarmOffButton = (Button)this.findViewById(R.id.ComboSensor1_AlarmWhenOFF)).setOnClickListener(this);
        this.sensor1AlarmOffButton.setOnLongClickListener(this);
        (this.sensor2AlarmOnButton = (Button)this.findViewById(R.id.ComboSensor2_AlarmWhenON)).setOnClickListener(this);
        this.sensor2AlarmOnButton.setOnLongClickListener(this);
        (this.sensor2AlarmOffButton = (Button)this.findViewById(R.id.ComboSensor2_AlarmWhenOFF)).setOnClickListener(this);
        this.sensor2AlarmOffButton.setOnLongClickListener(this);
        (this.sensor1ResponseButton = (Button)this.findViewById(R.id.ComboSensor1_RelatedResponseSetting)).setOnClickListener(this);
        (this.sensor2ResponseButton = (Button)this.findViewById(R.id.ComboSensor2_RelatedResponseSetting)).setOnClickListener(this);
        (this.control1ListenedButton = (Button)this.findViewById(R.id.ComboControl1_ListenedResponseSetting)).setOnClickListener(this);
        (this.control2ListenedButton = (Button)this.findViewById(R.id.ComboControl2_ListenedResponseSetting)).setOnClickListener(this);
        (this.tempResponseButton = (Button)this.findViewById(R.id.Temp_RelatedResponseSetting)).setOnClickListener(this);
        (this.tempUpperLimitView = (EditText)this.findViewById(R.id.TempUpperLimit)).setOnLongClickListener(this);
        (this.tempLowerLimitView = (EditText)this.findViewById(R.id.TempLowerLimit)).setOnLongClickListener(this);
        final Intent intent = this.getIntent();
        // Device number 0 is used when the extra is missing.
        this.deviceNumber = intent.getIntExtra("Server NO.", 0);
        this.serverType = sharedPreferences.getString("ServerType_" + this.deviceNumber, null);
        // When no name has been saved, the display name falls back to the device type.
        this.serverName = sharedPreferences.getString("ServerName_" + this.deviceNumber, this.serverType);
        // serverIp defaults to "0", which still parses, so frames can be built without a stored
        // value.
        this.serverIp = sharedPreferences.getString("ServerIP_" + this.deviceNumber, "0");
        // IO name keys end in _1 to _4 for switch 1, switch 2, sensor 1 and sensor 2. Alarm
        // message keys instead use the DeviceIONumber suffixes 2, 3 and 4.
        this.switch1IoName = sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_1", this.getResources().getString(R.string.DefaultSwitchName_1));
        this.switch2IoName = sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_2", this.getResources().getString(R.string.DefaultSwitchName_2));
        this.sensor1IoName = sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_3", this.getResources().getString(R.string.DefaultSensorName_1));
        this.sensor2IoName = sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_4", this.getResources().getString(R.string.DefaultSensorName_2));
        this.nameEditText.setText(this.serverName);
        this.toggle1LabelView.setText(this.switch1IoName);
        this.toggle2LabelView.setText(this.switch2IoName);
        this.sensor1View.setText(this.sensor1IoName);
        this.sensor2View.setText(this.sensor2IoName);
        this.alarmOnMask = sharedPreferences.getInt("AllDeviceAlarmWhenOnMask_" + this.deviceNumber, 0);
        this.alarmOffMask = sharedPreferences.getInt("AllDeviceAlarmWhenOffMask_" + this.deviceNumber, 0);
        // Restores each alarm button's color and flag from the stored masks, so the first click
        // toggles from the saved state.
        if ((this.alarmOnMask & 0x4) == 0x0) {
            this.sensor1AlarmOnButton.setBackgroundResource(R.drawable.selection);
            this.sensor1AlarmOn = false;
        }
        else {
            this.sensor1AlarmOnButton.setBackgroundColor(Color.RED);
            this.sensor1AlarmOn = true;
        }
        if ((this.alarmOnMask & 0x8) == 0x0) {
            this.sensor2AlarmOnButton.setBackgroundResource(R.drawable.selection);
            this.sensor2AlarmOn = false;
        }
        else {
            this.sensor2AlarmOnButton.setBackgroundColor(Color.RED);
            this.sensor2AlarmOn = true;
        }
        if ((this.alarmOffMask & 0x4) == 0x0) {
            this.sensor1AlarmOffButton.setBackgroundResource(R.drawable.selection);
            this.sensor1AlarmOff = false;
        }
        else {
            this.sensor1AlarmOffButton.setBackgroundColor(Color.RED);
            this.sensor1AlarmOff = true;
        }
        if ((this.alarmOffMask & 0x8) == 0x0) {
            this.sensor2AlarmOffButton.setBackgroundResource(R.drawable.selection);
            this.sensor2AlarmOff = false;
        }
        else {
            this.sensor2AlarmOffButton.setBackgroundColor(Color.RED);
            this.sensor2AlarmOff = true;
        }
        // When no limits are stored, the upper and lower limits show defaults of 120 and -40.
        this.tempUpperLimit = sharedPreferences.getInt("AllDeviceTempAlarm_" + this.deviceNumber + "_0", 120);
        this.tempUpperLimitView.setText(Integer.toString(this.tempUpperLimit));
        this.tempLowerLimit = sharedPreferences.getInt("AllDeviceTempAlarm_" + this.deviceNumber + "_1", -40);
        this.tempLowerLimitView.setText(Integer.toString(this.tempLowerLimit));
        // Restarts the idle count before the polling thread starts.
        this.pollCount = 0;
        this.connectToDevice();
        // toggle command frame
        this.commandFrame[0] = 69;
        this.commandFrame[1] = 67;
        // Must match the byte 2 that the reply check compares against; both come from serverIp.
        this.commandFrame[2] = (byte)Integer.parseInt(this.serverIp);
        this.commandFrame[3] = (byte)this.authorityPart1;
        this.commandFrame[4] = (byte)this.authorityPart2;
        this.commandFrame[5] = (byte)this.authorityPart3;
        this.commandFrame[6] = (byte)this.authorityPart4;
        // Byte 7 starts with all bits clear. The first valid reply overwrites it while no toggle
        // is pending.
        this.commandFrame[7] = 0;
    }
    
    /**
     * Stops polling and sets leavingScreen, so the thread exits without posting 10 or 11. The
     * locks are released only when set and are nulled afterwards, so a second pass does nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ComboScreen.running = false;
        this.leavingScreen = true;
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
        if (this.wifiLock != null) {
            this.wifiLock.release();
            this.wifiLock = null;
        }
        this.finish();
    }
    
    /**
     * Every long click zeroes the idle count and sets editing, which keeps the polling thread from
     * sending, then opens a dialog around the shared editDialogView. Each dialog button removes
     * that view from its parent, because adding a view that already has a parent throws
     * IllegalStateException, and clears editing. Returning true consumes the long click, so no
     * normal click follows.
     */
    @Override
    public boolean onLongClick(View view) {
        final SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
        this.pollCount = 0;
        this.editing = true;
        AlertDialog.Builder builder;
        switch (view.getId()) {
            case R.id.ComboNameEditText: {
                // Prefills the saved name, falling back to the device type as onCreate does.
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                editText.setText(sharedPreferences.getString("ServerName_" + this.deviceNumber, this.serverType));
                // setCancelable(false) means the dialog closes only through its buttons, and those
                // buttons are what clear editing.
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditDeviceName).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        // Saves the text as entered, an empty string included, and updates the
                        // name on screen.
                        edit.putString("ServerName_" + ComboScreen.this.deviceNumber, editText.getText().toString());
                        edit.apply();
                        ComboScreen.this.nameEditText.setText(editText.getText());
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.ComboToggleButton1Lable: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                // The switch 1 label follows the same pattern and is stored under suffix _1.
                editText.setText(sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_1", this.getResources().getString(R.string.DefaultSwitchName_1)));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditButtonName).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        edit.putString("ServerIOName" + ComboScreen.this.deviceNumber + "_1", editText.getText().toString());
                        edit.apply();
                        ComboScreen.this.toggle1LabelView.setText(editText.getText());
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.ComboToggleButton2Lable: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                editText.setText(sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_2", this.getResources().getString(R.string.DefaultSwitchName_2)));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditButtonName).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        edit.putString("ServerIOName" + ComboScreen.this.deviceNumber + "_2", editText.getText().toString());
                        edit.apply();
                        ComboScreen.this.toggle2LabelView.setText(editText.getText());
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.ComboSensor1_AlarmWhenON: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                // Alarm messages start empty when none is stored. The dialog text names the device
                // and sensor 1 and ends with the abnormal-state wording. The result is saved under
                // the WhenOn key with suffix _2.
                editText.setText(sharedPreferences.getString("AllDeviceSensorAlarmWhenOnMessage_" + this.deviceNumber + "_2", ""));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditSensorAlarmMessage).setMessage(this.getResources().getString(R.string.Customize) + sharedPreferences.getString("ServerName_" + this.deviceNumber, this.serverType) + "_" + sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_3", this.getResources().getString(R.string.DefaultSensorName_1)) + this.getResources().getString(R.string.MessageForAbnormal)).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        edit.putString("AllDeviceSensorAlarmWhenOnMessage_" + ComboScreen.this.deviceNumber + "_2", editText.getText().toString());
                        edit.apply();
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.ComboSensor1_AlarmWhenOFF: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                // The sensor 1 message for the WhenOff key, shown with the normal-state wording
                // and also stored with suffix _2.
                editText.setText(sharedPreferences.getString("AllDeviceSensorAlarmWhenOffMessage_" + this.deviceNumber + "_2", ""));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditSensorAlarmMessage).setMessage(this.getResources().getString(R.string.Customize) + sharedPreferences.getString("ServerName_" + this.deviceNumber, this.serverType) + "_" + sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_3", this.getResources().getString(R.string.DefaultSensorName_1)) + this.getResources().getString(R.string.MessageForNormal)).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        edit.putString("AllDeviceSensorAlarmWhenOffMessage_" + ComboScreen.this.deviceNumber + "_2", editText.getText().toString());
                        edit.apply();
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.ComboSensor2_AlarmWhenON: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                // The sensor 2 messages use suffix _3 and the name stored under IO suffix _4.
                editText.setText(sharedPreferences.getString("AllDeviceSensorAlarmWhenOnMessage_" + this.deviceNumber + "_3", ""));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditSensorAlarmMessage).setMessage(this.getResources().getString(R.string.Customize) + sharedPreferences.getString("ServerName_" + this.deviceNumber, this.serverType) + "_" + sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_4", this.getResources().getString(R.string.DefaultSensorName_2)) + this.getResources().getString(R.string.MessageForAbnormal)).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        edit.putString("AllDeviceSensorAlarmWhenOnMessage_" + ComboScreen.this.deviceNumber + "_3", editText.getText().toString());
                        edit.apply();
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.ComboSensor2_AlarmWhenOFF: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                editText.setText(sharedPreferences.getString("AllDeviceSensorAlarmWhenOffMessage_" + this.deviceNumber + "_3", ""));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditSensorAlarmMessage).setMessage(this.getResources().getString(R.string.Customize) + sharedPreferences.getString("ServerName_" + this.deviceNumber, this.serverType) + "_" + sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_4", this.getResources().getString(R.string.DefaultSensorName_2)) + this.getResources().getString(R.string.MessageForNormal)).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        edit.putString("AllDeviceSensorAlarmWhenOffMessage_" + ComboScreen.this.deviceNumber + "_3", editText.getText().toString());
                        edit.apply();
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.ComboSensor1: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                // The sensor 1 name is stored under IO suffix _3, which differs from the _2 used
                // for its alarm messages.
                editText.setText(sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_3", this.getResources().getString(R.string.DefaultSensorName_1)));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditSensorName).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        edit.putString("ServerIOName" + ComboScreen.this.deviceNumber + "_3", editText.getText().toString());
                        edit.apply();
                        ComboScreen.this.sensor1View.setText(editText.getText());
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.ComboSensor2: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                editText.setText(sharedPreferences.getString("ServerIOName" + this.deviceNumber + "_4", this.getResources().getString(R.string.DefaultSensorName_2)));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditSensorName).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        edit.putString("ServerIOName" + ComboScreen.this.deviceNumber + "_4", editText.getText().toString());
                        edit.apply();
                        ComboScreen.this.sensor2View.setText(editText.getText());
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.ComboADDataText: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                // Prefilled with 0 each time, because tempOffset is not stored anywhere.
                editText.setText(Integer.toString(0));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.SetTemperatureOffSetValue).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        try {
                            // A value that does not parse leaves the previous offset and
                            // offsetPending unchanged and shows a centered toast.
                            ComboScreen.this.tempOffset = Integer.parseInt(editText.getText().toString());
                            // offsetPending makes the next pass that is not a command pass send
                            // the offset frame instead of a status request.
                            ComboScreen.this.offsetPending = true;
                        }
                        catch (Exception ex) {
                            final Toast makeText = Toast.makeText(ComboScreen.this, ComboScreen.this.getResources().getString(R.string.InvalidTemperatureInput), 0);
                            makeText.setGravity(Gravity.CENTER, 0, 0);
                            makeText.show();
                        }
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.TempUpperLimit: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                // Prefilled from the stored upper limit, or 100 when none is stored.
                editText.setText(Integer.toString(sharedPreferences.getInt("AllDeviceTempAlarm_" + this.deviceNumber + "_0", 100)));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditTemperatureUpperLimit).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        try {
                            // Only a value that parses as an integer is stored, and the view then
                            // shows the entered text. A bad entry shows a toast and leaves the
                            // stored limit as it was.
                            edit.putInt("AllDeviceTempAlarm_" + ComboScreen.this.deviceNumber + "_0", Integer.parseInt(editText.getText().toString()));
                            edit.apply();
                            ComboScreen.this.tempUpperLimitView.setText(editText.getText());
                        }
                        catch (Exception ex) {
                            final Toast makeText = Toast.makeText(ComboScreen.this, ComboScreen.this.getResources().getString(R.string.InvalidTemperatureInput), 0);
                            makeText.setGravity(Gravity.CENTER, 0, 0);
                            makeText.show();
                        }
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.EditSensorAlarmMessage, new DialogInterface.OnClickListener() {
                    // The negative button, labelled for editing an alarm message, detaches the
                    // view and opens a second dialog on it for the over-limit message. editing
                    // stays true until that second dialog closes.
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        final SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                        final EditText editText = (EditText)ComboScreen.this.editDialogView.findViewById(R.id.NameEditText);
                        // The over-limit message is stored under the WhenOn key with suffix _4;
                        // the under-limit message uses the WhenOff key with suffix _4.
                        editText.setText(sharedPreferences.getString("AllDeviceSensorAlarmWhenOnMessage_" + ComboScreen.this.deviceNumber + "_4", ""));
                        new AlertDialog.Builder(new ContextThemeWrapper(ComboScreen.this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditSensorAlarmMessage).setMessage(ComboScreen.this.getResources().getString(R.string.Customize) + sharedPreferences.getString("ServerName_" + ComboScreen.this.deviceNumber, ComboScreen.this.serverType) + ComboScreen.this.getResources().getString(R.string.MessageForTemperatureOverLimit)).setView(ComboScreen.this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                edit.putString("AllDeviceSensorAlarmWhenOnMessage_" + ComboScreen.this.deviceNumber + "_4", editText.getText().toString());
                                edit.apply();
                                ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                                ComboScreen.this.editing = false;
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                                ComboScreen.this.editing = false;
                            }
                        }).show();
                    }
                }).setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    // Cancel sits in the neutral slot because the negative slot opens the message
                    // dialog.
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            case R.id.TempLowerLimit: {
                final EditText editText = (EditText)this.editDialogView.findViewById(R.id.NameEditText);
                // Prefilled from the stored lower limit, or 0 when none is stored.
                editText.setText(Integer.toString(sharedPreferences.getInt("AllDeviceTempAlarm_" + this.deviceNumber + "_1", 0)));
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditTemperatureLowerLimit).setView(this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                        try {
                            edit.putInt("AllDeviceTempAlarm_" + ComboScreen.this.deviceNumber + "_1", Integer.parseInt(editText.getText().toString()));
                            edit.apply();
                            ComboScreen.this.tempLowerLimitView.setText(editText.getText());
                        }
                        catch (Exception ex) {
                            final Toast makeText = Toast.makeText(ComboScreen.this, ComboScreen.this.getResources().getString(R.string.InvalidTemperatureInput), 0);
                            makeText.setGravity(Gravity.CENTER, 0, 0);
                            makeText.show();
                        }
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                }).setNegativeButton(R.string.EditSensorAlarmMessage, new DialogInterface.OnClickListener() {
                    // Same chaining as for the upper limit, here for the under-limit message.
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        final SharedPreferences sharedPreferences = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0);
                        final EditText editText = (EditText)ComboScreen.this.editDialogView.findViewById(R.id.NameEditText);
                        editText.setText(sharedPreferences.getString("AllDeviceSensorAlarmWhenOffMessage_" + ComboScreen.this.deviceNumber + "_4", ""));
                        new AlertDialog.Builder(new ContextThemeWrapper(ComboScreen.this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon).setTitle(R.string.EditSensorAlarmMessage).setMessage(ComboScreen.this.getResources().getString(R.string.Customize) + sharedPreferences.getString("ServerName_" + ComboScreen.this.deviceNumber, ComboScreen.this.serverType) + ComboScreen.this.getResources().getString(R.string.MessageForTemperatureUnderLimit)).setView(ComboScreen.this.editDialogView).setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                final SharedPreferences.Editor edit = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, 0).edit();
                                edit.putString("AllDeviceSensorAlarmWhenOffMessage_" + ComboScreen.this.deviceNumber + "_4", editText.getText().toString());
                                edit.apply();
                                ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                                ComboScreen.this.editing = false;
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                                ComboScreen.this.editing = false;
                            }
                        }).show();
                    }
                }).setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        ((ViewGroup)ComboScreen.this.editDialogView.getParent()).removeView(ComboScreen.this.editDialogView);
                        ComboScreen.this.editing = false;
                    }
                });
                break;
            }
            // A view with no case gets no dialog, and the long click is still consumed.
            default: {
                return true;
            }
        }
        // Only the first dialog is shown here; the chained message dialogs call show themselves.
        builder.show();
        return true;
    }
    
    static {
        // Class-load defaults. Because these fields are static, they keep their values across
        // instances of this screen until code changes them.
        ComboScreen.running = true;
        ComboScreen.commandPending = false;
        ComboScreen.pollIdle = false;
        ComboScreen.connectionClosed = false;
        ComboScreen.waitTicks = 0;
        ComboScreen.retryCount = 0;
    }
}
