/*
 * Shows the live on/off state of four inputs and an averaged temperature for one device. It also
 * edits that device's alarm bits, names, alarm messages and temperature limits, kept in
 * SharedPreferences under keys that end in the device number. onCreate loads those values, stops
 * DEFihomeService and calls startSession. startSession's background thread polls the device with
 * 8-byte frames over TCP and posts numbered Messages to uiHandler, which repaints views, starts a
 * new session on code 11, or on code 10 restarts the service and returns to MainScreen. Static
 * flags such as running, dialogOpen, idleCount and retryCount tie the thread to the click and
 * lifecycle callbacks.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Acts as the click and long-click listener for its own views, so onClick and onLongClick each
 * choose their action by view id. Clicks toggle alarm bits or open another screen. Long clicks
 * open an edit dialog that pauses polling until one of its buttons is pressed.
 */
public class SensorScreen extends Activity implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * The four sensor labels show names and turn red or black with the polled state, and the two
     * limit fields show the stored temperature limits. All six are changed through an edit dialog
     * opened by a long click.
     */
    private EditText sensor1Label, sensor2Label, sensor3Label, sensor4Label, upperLimitField, lowerLimitField;
    /**
     * Shows the running temperature average with a Celsius sign; a long click opens the dialog
     * that sends a temperature offset to the device.
     */
    private TextView adDataText;
    /**
     * Each alarm button is painted red while its sensor's bit is set in alarmOnMask or
     * alarmOffMask, and uses the selection drawable while the bit is clear. A long click edits the
     * alarm message text for that sensor and state.
     */
    private Button sensor1AlarmOnButton, sensor1AlarmOffButton, sensor2AlarmOnButton, sensor2AlarmOffButton;
    private Button sensor3AlarmOnButton, sensor3AlarmOffButton, sensor4AlarmOnButton, sensor4AlarmOffButton;
    /**
     * Response buttons open SensorRelatedResponse for sensor indexes 0 to 3; tempResponseButton
     * below uses index 4.
     */
    private Button sensor1ResponseButton, sensor2ResponseButton, sensor3ResponseButton, sensor4ResponseButton;
    private Button tempResponseButton;

    /**
     * Holds the device name, read from ServerName_<serverNo>, falling back to serverType when no
     * name was saved.
     */
    private EditText sensorNameField;
    /**
     * serverIp is a decimal string that is parsed for every request frame and every reply check,
     * and sent as a single byte. A null or non-numeric value makes parseInt throw inside the
     * session thread, which then lands in the outer catch and counts as a failed attempt.
     */
    String sensor1Name, sensor2Name, sensor3Name, sensor4Name, serverName, serverIp, serverType;
    /**
     * Device number from the "Server NO." intent extra, 0 when absent; appended to every
     * per-device preference key and passed on to SensorRelatedResponse.
     */
    int serverNo;
    /**
     * Assigned once in onCreate to fill the limit fields; the limit dialogs write preferences and
     * the fields directly and leave these two values unchanged.
     */
    private int lowerLimit, upperLimit;

    /**
     * Clicking the footer opens AboutMe.
     */
    private RelativeLayout footerView = null;
    /**
     * Made visible by message 1 just before each request is written and hidden by message 2 at the
     * end of every completed loop cycle.
     */
    private ProgressBar connectProgress = null;

    /**
     * Bit masks of sensors that raise an alarm when they turn on or off, with bit values 1, 2, 4
     * and 8 for sensors 1 to 4. Each click writes the whole mask back to preferences, so the
     * stored value and this field move together.
     */
    private int alarmOnMask = 0;
    private int alarmOffMask = 0;
    /**
     * Offset typed in the offset dialog. It is cast to byte for frame byte 7, so only its low 8
     * bits reach the device: 200 goes out as -56, while -3 stays -3.
     */
    private int tempOffset = 0;
    /**
     * Count and sum of temperature bytes since the current session connected. Both are reset when
     * a session starts, so after a reconnect the shown average starts over. Integer division
     * truncates toward zero, e.g. readings 21 and 22 give 43 / 2 = 21.
     */
    private int sampleCount = 0;
    private int sampleSum = 0;

    /**
     * Per-sensor flags that mirror the mask bits. onCreate sets them from the stored masks and
     * onClick flips them, reading them to decide whether a click sets or clears a bit.
     */
    boolean sensor1AlarmOnEnabled = false, sensor1AlarmOffEnabled = false;
    boolean sensor2AlarmOnEnabled = false, sensor2AlarmOffEnabled = false;
    boolean sensor3AlarmOnEnabled = false, sensor3AlarmOffEnabled = false;
    boolean sensor4AlarmOnEnabled = false, sensor4AlarmOffEnabled = false;

    /**
     * Set before leaving for another screen and in onDestroy. While true, the session thread posts
     * neither message 10 nor 11, so a closing screen neither reconnects nor jumps to MainScreen.
     */
    private boolean navigatingAway = false;
    /**
     * When true, the next request is a 'T' frame carrying tempOffset instead of a plain 'R' poll.
     * The thread clears it on the next cycle that has a positive byte count.
     */
    private boolean offsetMode = false;
    /**
     * One inflated edit layout shared by every dialog. A view can have only one parent, so each
     * dialog button detaches it from its current parent; otherwise setting it on the next dialog
     * would fail.
     */
    View dialogView = null;

    /**
     * Remote address and port strings are used in Remote Mode. In any other mode masterIp, built
     * from masterIpParts, is used with the fixed port 51001.
     */
    String remoteIp, remotePort, masterIp;
    int[] masterIpParts = new int[4];
    /**
     * Key text from preferences, split in onCreate into four 3-digit numbers that fill bytes 3 to
     * 6 of every outgoing frame. Each number is cast to byte, so a group such as 255 is sent as
     * the byte 0xFF.
     */
    String authorityKey;
    int authorityFirst, authoritySecond, authorityThird, authorityFourth;

    /**
     * Replaced by a new Socket at the start of each session; the thread that created it closes it
     * when its loop ends.
     */
    Socket socket = null;
    /**
     * Loop flag of the session thread. It is cleared by the thread itself, by onDestroy and by the
     * response-screen clicks. Being static, these flags are shared by every instance of this
     * screen.
     */
    static boolean running = true;
    /**
     * True while an edit dialog is open. The thread then skips writing and reading, and an empty
     * reply no longer ends the loop; each dialog button sets it back to false.
     */
    static boolean dialogOpen = false;
    /**
     * Cleared before each request and set to true at the end of each completed cycle.
     */
    static boolean requestSent = false;
    /**
     * Set to true on every path that ends or abandons a session's socket; message 10 sleeps until
     * it is true before leaving the screen.
     */
    static boolean connectionClosed = false;
    /**
     * Loop cycles since the last user touch. onClick, onLongClick and onCreate reset it to 0, and
     * the thread adds 1 per cycle and ends the session once it passes 90. onBackPressed sets it to
     * 200 to force that end.
     */
    static int idleCount = 0;
    /**
     * Counts 50 ms sleeps between polls, and the wait loop ends once it passes 20. Starting a
     * session sets it to 30, so the first request goes out without waiting.
     */
    static int pauseTicks = 0;
    Toast pendingToast;

    /**
     * Consecutive failed connection attempts, reset to 0 only after a connect succeeds. Once it is
     * above 5, the outer catch ends the session instead of retrying.
     */
    static int retryCount = 0;

    /**
     * Runs one connection on a new thread: connect, poll once per cycle until the loop stops, then
     * either close the session or ask uiHandler to call this method again. It is called from
     * onCreate and from message 11. Message 11 is posted only as a thread finishes, so each retry
     * starts after the previous thread has stopped polling.
     */
    private void startSession() {
        // The thread is not kept in a field, so the screen can stop it only through running,
        // idleCount and navigatingAway.
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                // Both buffers match the 8-byte frame size, and sendBuffer is fully rewritten
                // before every write.
                byte[] sendBuffer = new byte[8];
                byte[] recvBuffer = new byte[8];
                // Declared outside the loop, so it keeps the last reply's count on cycles that
                // skip the read while a dialog is open.
                int bytesRead = 0;

                try {
                    socket = new Socket();
                    // Remote Mode uses the stored remote address with a 5 s connect timeout; any
                    // other mode uses masterIp on port 51001 with a 2 s timeout.
                    if (DEFihomeService.connectionMode.equals("Remote Mode")) {
                        // parseInt of remotePort throws on non-numeric text. Like a connect
                        // failure or timeout, that goes to the outer catch and counts as a failed
                        // attempt.
                        socket.connect(new InetSocketAddress(remoteIp, Integer.parseInt(remotePort)), 5000);
                    } else {
                        socket.connect(new InetSocketAddress(masterIp, 51001), 2000);
                    }
                    // Reset only after connect returns, so the count keeps growing across attempts
                    // that fail before this point.
                    retryCount = 0;
                    // A read that waits more than 2 s throws SocketTimeoutException, which the
                    // inner catch turns into a break and so a reconnect.
                    socket.setSoTimeout(2000);
                    // Streams are taken once per session and reused for every frame.
                    OutputStream socketOutputStream = socket.getOutputStream();
                    InputStream socketInputStream = socket.getInputStream();
                    // Above 20, so the wait loop is skipped and the first request is sent at once.
                    pauseTicks = 30;
                    // Set again here because this static flag may have been left false by an
                    // earlier session or an earlier instance of the screen.
                    running = true;
                    // The average is per session and restarts on every reconnect.
                    sampleSum = 0;
                    sampleCount = 0;

                    // Monitoring loop - continues until stopped or idle timeout
                    while (running) {
                        // Cleared at the top of every cycle; only the end-of-session paths set it
                        // again.
                        connectionClosed = false;

                        // Wait between polls
                        while (dialogOpen && pauseTicks <= 20 || pauseTicks <= 20) {
                            // Sleeps in 50 ms steps until pauseTicks passes 20. After a send
                            // resets it to 0, this takes 21 sleeps, so polls are about 1050 ms
                            // apart plus the round trip.
                            Thread.sleep(50);
                            pauseTicks++;
                        }

                        // Check idle timeout
                        idleCount++;
                        // At roughly one cycle per second, 91 cycles without a user touch (about a
                        // minute and a half) end the session. onBackPressed reaches this at once
                        // by setting the counter to 200.
                        if (idleCount > 90) {
                            // Breaking with idleCount above 90 sends control to the close branch
                            // after the loop, which sends the closing frame.
                            running = false;
                            pauseTicks = 0;
                            break;
                        }

                        // Send request
                        if (!dialogOpen) {
                            // Resetting the tick counter here starts the roughly 1 s wait before
                            // the next poll.
                            pauseTicks = 0;
                            // Cleared before the send and set again once the cycle completes.
                            requestSent = false;
                            if (!offsetMode) {
                                // Poll frame: byte 1 is a fixed value, byte 2 is the device number
                                // from serverIp, bytes 3 to 6 are the four key groups and byte 7
                                // is 1.
                                sendBuffer[0] = 82; // 'R'
                                sendBuffer[1] = 67;
                                sendBuffer[2] = (byte) Integer.parseInt(serverIp);
                                sendBuffer[3] = (byte) authorityFirst;
                                sendBuffer[4] = (byte) authoritySecond;
                                sendBuffer[5] = (byte) authorityThird;
                                sendBuffer[6] = (byte) authorityFourth;
                                sendBuffer[7] = 1;
                            } else {
                                // Same layout as the poll frame, but byte 7 carries tempOffset as
                                // a signed byte.
                                sendBuffer[0] = 84; // 'T', carries the temperature offset
                                sendBuffer[1] = 67;
                                sendBuffer[2] = (byte) Integer.parseInt(serverIp);
                                sendBuffer[3] = (byte) authorityFirst;
                                sendBuffer[4] = (byte) authoritySecond;
                                sendBuffer[5] = (byte) authorityThird;
                                sendBuffer[6] = (byte) authorityFourth;
                                sendBuffer[7] = (byte) tempOffset;
                            }

                            try {
                                // Shows the progress bar before the write; message 2 at the end of
                                // the cycle hides it.
                                uiHandler.sendMessage(uiHandler.obtainMessage(1));
                                // Writes all 8 bytes of the frame in one call.
                                socketOutputStream.write(sendBuffer);
                                // Returns as soon as at least one byte arrives, up to 8, or -1 at
                                // end of stream. A shorter reply leaves the remaining buffer bytes
                                // from the earlier reply in place.
                                bytesRead = socketInputStream.read(recvBuffer);
                            } catch (Exception e) {
                                // Any write or read failure, including the 2 s timeout, leaves the
                                // loop; with idleCount at or below 90 that leads to the reconnect
                                // branch.
                                break;
                            }
                        } else if (dialogOpen) {
                            // While a dialog is open nothing is sent and the tick counter is
                            // reset, so a full wait follows each paused cycle.
                            pauseTicks = 0;
                        }

                        // Process response
                        if (bytesRead > 0) {
                            // Cleared on any cycle with bytes, so the 'T' frame goes out once and
                            // later cycles send plain polls again.
                            offsetMode = false;
                            // Bytes are masked with 0xFF so they compare as 0 to 255 instead of
                            // signed -128 to 127.
                            int firstByte = recvBuffer[0] & 0xFF;
                            int secondByte = recvBuffer[1] & 0xFF;
                            int sourceIp = recvBuffer[2] & 0xFF;
                            // A reply is treated as status only when bytes 0 and 1 hold the
                            // expected values, byte 2 equals this device's number and byte 6 is 0.
                            // Other replies are ignored but still keep the loop running. In byte 7
                            // each of the low four bits is one sensor: 0x05 posts ON for sensors 1
                            // and 3 and OFF for sensors 2 and 4, as messages 3 to 6.
                            int destIp = recvBuffer[6] & 0xFF;

                            // Check if this is a device status message
                            if (firstByte == 67 && secondByte == 77 &&
                                    sourceIp == Integer.parseInt(serverIp) &&
                                    destIp == 0) {

                                // Sensor 1 (bit 0)
                                if ((recvBuffer[7] & 0x01) == 0)
                                    uiHandler.sendMessage(uiHandler.obtainMessage(3, "OFF"));
                                else
                                    uiHandler.sendMessage(uiHandler.obtainMessage(3, "ON"));

                                // Sensor 2 (bit 1)
                                if ((recvBuffer[7] & 0x02) == 0)
                                    uiHandler.sendMessage(uiHandler.obtainMessage(4, "OFF"));
                                else
                                    uiHandler.sendMessage(uiHandler.obtainMessage(4, "ON"));

                                // Sensor 3 (bit 2)
                                if ((recvBuffer[7] & 0x04) == 0)
                                    uiHandler.sendMessage(uiHandler.obtainMessage(5, "OFF"));
                                else
                                    uiHandler.sendMessage(uiHandler.obtainMessage(5, "ON"));

                                // Sensor 4 (bit 3)
                                if ((recvBuffer[7] & 0x08) == 0)
                                    uiHandler.sendMessage(uiHandler.obtainMessage(6, "OFF"));
                                else
                                    uiHandler.sendMessage(uiHandler.obtainMessage(6, "ON"));

                                // Temperature readings
                                sampleCount = sampleCount + 1;
                                // Byte 4 is added as a signed byte, so readings span -128 to 127.
                                // For example, readings 20, 21 and 23 give sum 64, count 3 and a
                                // shown value of 64 / 3 = 21.
                                sampleSum = sampleSum + recvBuffer[4];
                                // Posts the average as text; message 7 adds the unit.
                                uiHandler.sendMessage(uiHandler.obtainMessage(7, Integer.toString(sampleSum / sampleCount)));
                            }
                        } else if (bytesRead <= 0 && !dialogOpen) {
                            // An end-of-stream read with no dialog open stops the loop. With
                            // idleCount at or below 90, the thread then takes the reconnect
                            // branch.
                            running = false;
                            break;
                        }

                        // Sent on every completed cycle, including dialog-paused ones, so the
                        // progress bar is hidden again.
                        uiHandler.sendMessage(uiHandler.obtainMessage(2));
                        requestSent = true;
                    }

                    // Loop ended: reconnect, or close the session once a limit is reached
                    if (retryCount > 5 || idleCount > 90) {
                        // Close connection and handle cleanup
                        retryCount = 0;
                        // Reached when retryCount or idleCount is over its limit. Since this
                        // thread set retryCount to 0 after connecting, an idle timeout or a back
                        // press is what usually leads here.
                        running = false;

                        // Send close message
                        sendBuffer[0] = 79; // 'O'
                        // Closing frame: byte 2 is 0 instead of the device number, the key fills
                        // bytes 3 to 6 and byte 7 is -1, which is 0xFF on the wire.
                        sendBuffer[1] = 67;
                        sendBuffer[2] = 0;
                        sendBuffer[3] = (byte) authorityFirst;
                        sendBuffer[4] = (byte) authoritySecond;
                        sendBuffer[5] = (byte) authorityThird;
                        sendBuffer[6] = (byte) authorityFourth;
                        sendBuffer[7] = (byte) -1;

                        // Both the success and the failure path set connectionClosed and post
                        // message 10, so the screen leaves even when the closing frame cannot be
                        // sent.
                        try {
                            socketOutputStream.write(sendBuffer);
                            socket.close();
                            socketInputStream.close();
                            socketOutputStream.flush();
                            socketOutputStream.close();
                            connectionClosed = true;
                            // Skipped when the user has already left, so a finished screen does
                            // not start MainScreen again.
                            if (!navigatingAway)
                                uiHandler.sendMessage(uiHandler.obtainMessage(10));
                        } catch (Exception e) {
                            connectionClosed = true;
                            if (!navigatingAway)
                                uiHandler.sendMessage(uiHandler.obtainMessage(10));
                        }
                    } else {
                        // Reconnect
                        try {
                            // Taken after a failed read, an end of stream, or running cleared
                            // elsewhere. The close failure is ignored because the socket is
                            // abandoned either way.
                            socket.close();
                        } catch (Exception e) {}
                        // Counts toward the limit checked in the outer catch; the count is reset
                        // again once the next connect succeeds.
                        retryCount++;
                        // Message 11 makes uiHandler call startSession on the main thread, with no
                        // delay beyond the next connect timeout.
                        if (!navigatingAway)
                            uiHandler.sendMessage(uiHandler.obtainMessage(11));
                    }
                } catch (Exception e2) {
                    // Reached when connecting fails or a number cannot be parsed; here the idle
                    // limit is 100, not 90.
                    connectionClosed = true;
                    // Trace with retryCount starting at 0: failures one to six raise it to 6 and
                    // retry, and the seventh sees 6 > 5 and posts message 10. A device that never
                    // answers therefore gets seven attempts. The 200 set by onBackPressed also
                    // ends the retries.
                    if (retryCount > 5 || idleCount > 100) {
                        if (!navigatingAway)
                            uiHandler.sendMessage(uiHandler.obtainMessage(10));
                    } else {
                        // Below both limits: count the failure and ask for another attempt through
                        // message 11.
                        retryCount++;
                        if (!navigatingAway)
                            uiHandler.sendMessage(uiHandler.obtainMessage(11));
                    }
                }
            }
        }).start();
    }

    /**
     * Polling keeps running while AboutMe is in front, since running is left unchanged.
     */
    private void showAboutMe()
    {
        startActivity(new Intent(this, AboutMe.class));
    }

    /**
     * Does not call super, so back does not finish the screen directly. Zeroing pauseTicks makes
     * the thread wait one more pause of about 1 s. The next idle check then sees 201, sends the
     * closing frame and posts message 10, which returns to MainScreen. During a failed connect,
     * the outer catch sees 200 > 100 and does the same.
     */
    @Override
    public void onBackPressed()
    {
        pauseTicks = 0;
        idleCount = 200;
    }

    @Override
    public void onClick(View v)
    {
        // Any click counts as activity and restarts the idle count.
        idleCount = 0;
        // An editor is created for every click, including ones that only navigate.
        SharedPreferences.Editor prefEditor = DEFihomeService.appContext
                .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();

        // Each case returns after its work; only the footer case falls off the end of the switch.
        switch (v.getId())
        {
            // Alarm-on toggle for sensor 1, bit value 1. The flag decides set or clear, the whole
            // mask is written back, and the button turns red when set. For example, mask 4 becomes
            // 5 when set, and 5 becomes 4 again when cleared.
            case R.id.SensorSensor1_AlarmWhenON:
                if (!sensor1AlarmOnEnabled) {
                    sensor1AlarmOnEnabled = true;
                    alarmOnMask = alarmOnMask | 1;
                    prefEditor.putInt("AllDeviceAlarmWhenOnMask_" + serverNo, alarmOnMask);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background.
                    prefEditor.apply();
                    sensor1AlarmOnButton.setBackgroundColor(Color.RED);
                } else {
                    sensor1AlarmOnEnabled = false;
                    // & ~1 clears only bit 0 and leaves the other three sensors' bits as they are.
                    alarmOnMask = alarmOnMask & ~ 1;
                    prefEditor.putInt("AllDeviceAlarmWhenOnMask_" + serverNo, alarmOnMask);
                    prefEditor.apply();
                    // Clearing restores the selection drawable rather than a plain colour.
                    sensor1AlarmOnButton.setBackgroundResource(R.drawable.selection);
                }
                return;

            // Same toggle for sensor 1's alarm-off bit, stored under the AlarmWhenOff key.
            case R.id.SensorSensor1_AlarmWhenOFF:
                if (!sensor1AlarmOffEnabled) {
                    sensor1AlarmOffEnabled = true;
                    alarmOffMask = alarmOffMask | 1;
                    prefEditor.putInt("AllDeviceAlarmWhenOffMask_" + serverNo, alarmOffMask);
                    prefEditor.apply();
                    sensor1AlarmOffButton.setBackgroundColor(Color.RED);
                } else {
                    sensor1AlarmOffEnabled = false;
                    alarmOffMask = alarmOffMask & ~ 1;
                    prefEditor.putInt("AllDeviceAlarmWhenOffMask_" + serverNo, alarmOffMask);
                    prefEditor.apply();
                    sensor1AlarmOffButton.setBackgroundResource(R.drawable.selection);
                }
                return;

            // Leaving for the response screen. running stops the loop after the current cycle, and
            // navigatingAway keeps the thread from posting message 10 or 11. The thread then
            // normally takes the reconnect branch, which only closes its socket.
            case R.id.SensorSensor1_RelatedResponseSetting:
                running = false;
                navigatingAway = true;
                Intent sensor1ResponseIntent = new Intent(SensorScreen.this, SensorRelatedResponse.class);
                sensor1ResponseIntent.putExtra("DeviceNumber", serverNo);
                // Index 0 is sensor 1; the other response buttons pass 1 to 3 for sensors 2 to 4
                // and 4 for temperature.
                sensor1ResponseIntent.putExtra("DeviceIONumber", 0);
                SensorScreen.this.startActivity(sensor1ResponseIntent);
                // Finishing this screen leads to onDestroy, which sets the same two flags again.
                SensorScreen.this.finish();
                return;

            // Sensor 2 uses bit value 2, so mask 1 becomes 3 when set.
            case R.id.SensorSensor2_AlarmWhenON:
                if (!sensor2AlarmOnEnabled) {
                    sensor2AlarmOnEnabled = true;
                    alarmOnMask = alarmOnMask | 2;
                    prefEditor.putInt("AllDeviceAlarmWhenOnMask_" + serverNo, alarmOnMask);
                    prefEditor.apply();
                    sensor2AlarmOnButton.setBackgroundColor(Color.RED);
                } else {
                    sensor2AlarmOnEnabled = false;
                    alarmOnMask = alarmOnMask & ~ 2;
                    prefEditor.putInt("AllDeviceAlarmWhenOnMask_" + serverNo, alarmOnMask);
                    prefEditor.apply();
                    sensor2AlarmOnButton.setBackgroundResource(R.drawable.selection);
                }
                return;

            // Sensor 2's alarm-off bit, value 2, kept in alarmOffMask.
            case R.id.SensorSensor2_AlarmWhenOFF:
                if (!sensor2AlarmOffEnabled) {
                    sensor2AlarmOffEnabled = true;
                    alarmOffMask = alarmOffMask | 2;
                    prefEditor.putInt("AllDeviceAlarmWhenOffMask_" + serverNo, alarmOffMask);
                    prefEditor.apply();
                    sensor2AlarmOffButton.setBackgroundColor(Color.RED);
                } else {
                    sensor2AlarmOffEnabled = false;
                    alarmOffMask = alarmOffMask & ~ 2;
                    prefEditor.putInt("AllDeviceAlarmWhenOffMask_" + serverNo, alarmOffMask);
                    prefEditor.apply();
                    sensor2AlarmOffButton.setBackgroundResource(R.drawable.selection);
                }
                return;

            // Opens the response screen for index 1 after stopping polling as for sensor 1.
            case R.id.SensorSensor2_RelatedResponseSetting:
                running = false;
                navigatingAway = true;
                Intent sensor2ResponseIntent = new Intent(SensorScreen.this, SensorRelatedResponse.class);
                sensor2ResponseIntent.putExtra("DeviceNumber", serverNo);
                sensor2ResponseIntent.putExtra("DeviceIONumber", 1);
                SensorScreen.this.startActivity(sensor2ResponseIntent);
                SensorScreen.this.finish();
                return;

            // Sensor 3 uses bit value 4, so mask 3 becomes 7 when set and 7 becomes 3 when
            // cleared.
            case R.id.SensorSensor3_AlarmWhenON:
                if (!sensor3AlarmOnEnabled) {
                    sensor3AlarmOnEnabled = true;
                    alarmOnMask = alarmOnMask | 4;
                    prefEditor.putInt("AllDeviceAlarmWhenOnMask_" + serverNo, alarmOnMask);
                    prefEditor.apply();
                    sensor3AlarmOnButton.setBackgroundColor(Color.RED);
                } else {
                    sensor3AlarmOnEnabled = false;
                    alarmOnMask = alarmOnMask & ~ 4;
                    prefEditor.putInt("AllDeviceAlarmWhenOnMask_" + serverNo, alarmOnMask);
                    prefEditor.apply();
                    sensor3AlarmOnButton.setBackgroundResource(R.drawable.selection);
                }
                return;

            // Sensor 3's alarm-off bit, value 4.
            case R.id.SensorSensor3_AlarmWhenOFF:
                if (!sensor3AlarmOffEnabled) {
                    sensor3AlarmOffEnabled = true;
                    alarmOffMask = alarmOffMask | 4;
                    prefEditor.putInt("AllDeviceAlarmWhenOffMask_" + serverNo, alarmOffMask);
                    prefEditor.apply();
                    sensor3AlarmOffButton.setBackgroundColor(Color.RED);
                } else {
                    sensor3AlarmOffEnabled = false;
                    alarmOffMask = alarmOffMask & ~ 4;
                    prefEditor.putInt("AllDeviceAlarmWhenOffMask_" + serverNo, alarmOffMask);
                    prefEditor.apply();
                    sensor3AlarmOffButton.setBackgroundResource(R.drawable.selection);
                }
                return;

            // Response screen for index 2.
            case R.id.SensorSensor3_RelatedResponseSetting:
                running = false;
                navigatingAway = true;
                Intent sensor3ResponseIntent = new Intent(SensorScreen.this, SensorRelatedResponse.class);
                sensor3ResponseIntent.putExtra("DeviceNumber", serverNo);
                sensor3ResponseIntent.putExtra("DeviceIONumber", 2);
                SensorScreen.this.startActivity(sensor3ResponseIntent);
                SensorScreen.this.finish();
                return;

            // Sensor 4 uses bit value 8, the highest of the four; mask 7 becomes 15 when set.
            case R.id.SensorSensor4_AlarmWhenON:
                if (!sensor4AlarmOnEnabled) {
                    sensor4AlarmOnEnabled = true;
                    alarmOnMask = alarmOnMask | 8;
                    prefEditor.putInt("AllDeviceAlarmWhenOnMask_" + serverNo, alarmOnMask);
                    prefEditor.apply();
                    sensor4AlarmOnButton.setBackgroundColor(Color.RED);
                } else {
                    sensor4AlarmOnEnabled = false;
                    alarmOnMask = alarmOnMask & ~ 8;
                    prefEditor.putInt("AllDeviceAlarmWhenOnMask_" + serverNo, alarmOnMask);
                    prefEditor.apply();
                    sensor4AlarmOnButton.setBackgroundResource(R.drawable.selection);
                }
                return;

            // Temperature response setting, index 4. It sits between the sensor 4 cases but is
            // dispatched by id like the rest.
            case R.id.Temp_RelatedResponseSetting:
                running = false;
                navigatingAway = true;
                Intent tempResponseIntent = new Intent(SensorScreen.this, SensorRelatedResponse.class);
                tempResponseIntent.putExtra("DeviceNumber", serverNo);
                tempResponseIntent.putExtra("DeviceIONumber", 4);
                SensorScreen.this.startActivity(tempResponseIntent);
                SensorScreen.this.finish();
                return;

            // Sensor 4's alarm-off bit, value 8.
            case R.id.SensorSensor4_AlarmWhenOFF:
                if (!sensor4AlarmOffEnabled) {
                    sensor4AlarmOffEnabled = true;
                    alarmOffMask = alarmOffMask | 8;
                    prefEditor.putInt("AllDeviceAlarmWhenOffMask_" + serverNo, alarmOffMask);
                    prefEditor.apply();
                    sensor4AlarmOffButton.setBackgroundColor(Color.RED);
                } else {
                    sensor4AlarmOffEnabled = false;
                    alarmOffMask = alarmOffMask & ~ 8;
                    prefEditor.putInt("AllDeviceAlarmWhenOffMask_" + serverNo, alarmOffMask);
                    prefEditor.apply();
                    sensor4AlarmOffButton.setBackgroundResource(R.drawable.selection);
                }
                return;

            // Response screen for index 3.
            case R.id.SensorSensor4_RelatedResponseSetting:
                running = false;
                navigatingAway = true;
                Intent sensor4ResponseIntent = new Intent(SensorScreen.this, SensorRelatedResponse.class);
                sensor4ResponseIntent.putExtra("DeviceNumber", serverNo);
                sensor4ResponseIntent.putExtra("DeviceIONumber", 3);
                SensorScreen.this.startActivity(sensor4ResponseIntent);
                SensorScreen.this.finish();
                return;

            // Opens AboutMe without stopping the poll. There is no return, but the switch ends
            // here.
            case R.id.config_footerview:
                showAboutMe();
        }
    }

    /**
     * Calls LocaleHelper.apply on the application context after each configuration change, as
     * onCreate does for this activity.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        LocaleHelper.apply(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_screen);

        // Keeps the display from sleeping while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocaleHelper.apply(this);
        // Stops DEFihomeService while this screen talks to the device; message 10 starts it again
        // before returning to MainScreen.
        stopService(new Intent(this, DEFihomeService.class));
        // Inflated once with no parent; every edit dialog reuses this view.
        dialogView = LayoutInflater.from(this)
                .inflate(R.layout.edit_name, null);

        // All reads go through the preferences file named by DEFihomeService.prefsName on its
        // application context.
        SharedPreferences sharedPrefs = DEFihomeService.appContext
                .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);

        // Load authority key
        authorityKey = sharedPrefs.getString("AuthorityKey", "000000000000");
        // Splits the key into groups of three characters, e.g. "123045067089" gives 123, 45, 67
        // and 89. Text shorter than ten characters, or a group with non-digits, throws here before
        // any listener is set.
        authorityFirst = Integer.parseInt(authorityKey.substring(0, 3));
        authoritySecond = Integer.parseInt(authorityKey.substring(3, 6));
        authorityThird = Integer.parseInt(authorityKey.substring(6, 9));
        // The last group takes the rest of the string from index 9, so a longer key gives a longer
        // fourth group.
        authorityFourth = Integer.parseInt(authorityKey.substring(9));

        // Load master IP
        masterIpParts[0] = sharedPrefs.getInt("MasterIP_0", 0);
        // The four stored ints are joined with dots; missing parts read as 0.
        masterIpParts[1] = sharedPrefs.getInt("MasterIP_1", 0);
        masterIpParts[2] = sharedPrefs.getInt("MasterIP_2", 0);
        masterIpParts[3] = sharedPrefs.getInt("MasterIP_3", 0);
        masterIp = Integer.toString(masterIpParts[0]) + "." + Integer.toString(masterIpParts[1]) +
                "." + Integer.toString(masterIpParts[2]) + "." + Integer.toString(masterIpParts[3]);

        // Load remote IP and port
        remoteIp = sharedPrefs.getString("RemoteIP", "000.000.000.000");
        // The port is kept as text and parsed only when a remote session connects.
        remotePort = sharedPrefs.getString("RemotePort", "51001");

        // Server name field
        sensorNameField = (EditText) findViewById(R.id.SensorNameEditText);
        // A long click on the name field opens the device-name dialog.
        sensorNameField.setOnLongClickListener(this);

        // Footer
        footerView = (RelativeLayout) findViewById(R.id.config_footerview);
        // Clicks on the footer go to onClick, which opens AboutMe.
        footerView.setOnClickListener(this);

        // Progress bar
        connectProgress = (ProgressBar) findViewById(R.id.ConnectProgressBar);

        // Sensor labels
        sensor1Label = (EditText) findViewById(R.id.SensorSensor1Lable);
        // Sensor labels open a rename dialog on long click; their background shows each sensor's
        // state.
        sensor1Label.setOnLongClickListener(this);
        sensor2Label = (EditText) findViewById(R.id.SensorSensor2Lable);
        sensor2Label.setOnLongClickListener(this);
        sensor3Label = (EditText) findViewById(R.id.SensorSensor3Lable);
        sensor3Label.setOnLongClickListener(this);
        sensor4Label = (EditText) findViewById(R.id.SensorSensor4Lable);
        sensor4Label.setOnLongClickListener(this);

        // AD data display
        adDataText = (TextView) findViewById(R.id.SensorADDataText);
        // A long click opens the temperature offset dialog.
        adDataText.setOnLongClickListener(this);

        // Sensor 1 buttons
        sensor1AlarmOnButton = (Button) findViewById(R.id.SensorSensor1_AlarmWhenON);
        // Alarm buttons take both listeners: a click toggles the mask bit, a long click edits that
        // sensor's message.
        sensor1AlarmOnButton.setOnClickListener(this);
        sensor1AlarmOnButton.setOnLongClickListener(this);
        sensor1AlarmOffButton = (Button) findViewById(R.id.SensorSensor1_AlarmWhenOFF);
        sensor1AlarmOffButton.setOnClickListener(this);
        sensor1AlarmOffButton.setOnLongClickListener(this);

        // Sensor 2 buttons
        sensor2AlarmOnButton = (Button) findViewById(R.id.SensorSensor2_AlarmWhenON);
        sensor2AlarmOnButton.setOnClickListener(this);
        sensor2AlarmOnButton.setOnLongClickListener(this);
        sensor2AlarmOffButton = (Button) findViewById(R.id.SensorSensor2_AlarmWhenOFF);
        sensor2AlarmOffButton.setOnClickListener(this);
        sensor2AlarmOffButton.setOnLongClickListener(this);

        // Sensor 3 buttons
        sensor3AlarmOnButton = (Button) findViewById(R.id.SensorSensor3_AlarmWhenON);
        sensor3AlarmOnButton.setOnClickListener(this);
        sensor3AlarmOnButton.setOnLongClickListener(this);
        sensor3AlarmOffButton = (Button) findViewById(R.id.SensorSensor3_AlarmWhenOFF);
        sensor3AlarmOffButton.setOnClickListener(this);
        sensor3AlarmOffButton.setOnLongClickListener(this);

        // Sensor 4 buttons
        sensor4AlarmOnButton = (Button) findViewById(R.id.SensorSensor4_AlarmWhenON);
        sensor4AlarmOnButton.setOnClickListener(this);
        sensor4AlarmOnButton.setOnLongClickListener(this);
        sensor4AlarmOffButton = (Button) findViewById(R.id.SensorSensor4_AlarmWhenOFF);
        sensor4AlarmOffButton.setOnClickListener(this);
        sensor4AlarmOffButton.setOnLongClickListener(this);

        // Response buttons
        sensor1ResponseButton = (Button) findViewById(R.id.SensorSensor1_RelatedResponseSetting);
        // Response buttons take clicks only.
        sensor1ResponseButton.setOnClickListener(this);
        sensor2ResponseButton = (Button) findViewById(R.id.SensorSensor2_RelatedResponseSetting);
        sensor2ResponseButton.setOnClickListener(this);
        sensor3ResponseButton = (Button) findViewById(R.id.SensorSensor3_RelatedResponseSetting);
        sensor3ResponseButton.setOnClickListener(this);
        sensor4ResponseButton = (Button) findViewById(R.id.SensorSensor4_RelatedResponseSetting);
        sensor4ResponseButton.setOnClickListener(this);
        tempResponseButton = (Button) findViewById(R.id.Temp_RelatedResponseSetting);
        tempResponseButton.setOnClickListener(this);

        // Temperature limit fields
        upperLimitField = (EditText) findViewById(R.id.TempUpperLimit);
        // Limit fields open the limit dialogs on long click.
        upperLimitField.setOnLongClickListener(this);
        lowerLimitField = (EditText) findViewById(R.id.TempLowerLimit);
        lowerLimitField.setOnLongClickListener(this);

        // Load server/device info
        serverNo = getIntent().getIntExtra("Server NO.", 0);
        // Type, name and device number come from per-device keys. The name falls back to the type,
        // and the number stays null when nothing was stored.
        serverType = sharedPrefs.getString("ServerType_" + serverNo, null);
        serverName = sharedPrefs.getString("ServerName_" + serverNo, serverType);
        serverIp = sharedPrefs.getString("ServerIP_" + serverNo, null);

        // Load sensor names
        sensor1Name = sharedPrefs.getString("ServerIOName" + serverNo + "_1",
                getResources().getString(R.string.DefaultSensorName_1));
        // Sensor names use keys ServerIOName<n>_1 to _4, numbered from 1, while the alarm message
        // keys number sensors from 0.
        sensor2Name = sharedPrefs.getString("ServerIOName" + serverNo + "_2",
                getResources().getString(R.string.DefaultSensorName_2));
        sensor3Name = sharedPrefs.getString("ServerIOName" + serverNo + "_3",
                getResources().getString(R.string.DefaultSensorName_3));
        sensor4Name = sharedPrefs.getString("ServerIOName" + serverNo + "_4",
                getResources().getString(R.string.DefaultSensorName_4));

        // Update UI with loaded values
        sensorNameField.setText(serverName);
        sensor1Label.setText(sensor1Name);
        sensor2Label.setText(sensor2Name);
        sensor3Label.setText(sensor3Name);
        sensor4Label.setText(sensor4Name);

        // Load alarm masks
        alarmOnMask = sharedPrefs.getInt("AllDeviceAlarmWhenOnMask_" + serverNo, 0);
        // Both masks default to 0, so a device with no saved settings starts with every alarm
        // button cleared.
        alarmOffMask = sharedPrefs.getInt("AllDeviceAlarmWhenOffMask_" + serverNo, 0);

        // Set alarm ON button states based on mask
        if ((alarmOnMask & 1) == 0) {
            // Each block below paints one button and sets its flag from one mask bit, so the first
            // click in onClick flips the right way.
            sensor1AlarmOnButton.setBackgroundResource(R.drawable.selection);
            sensor1AlarmOnEnabled = false;
        } else {
            sensor1AlarmOnButton.setBackgroundColor(Color.RED);
            sensor1AlarmOnEnabled = true;
        }

        if ((alarmOnMask & 2) == 0) {
            sensor2AlarmOnButton.setBackgroundResource(R.drawable.selection);
            sensor2AlarmOnEnabled = false;
        } else {
            sensor2AlarmOnButton.setBackgroundColor(Color.RED);
            sensor2AlarmOnEnabled = true;
        }

        if ((alarmOnMask & 4) == 0) {
            sensor3AlarmOnButton.setBackgroundResource(R.drawable.selection);
            sensor3AlarmOnEnabled = false;
        } else {
            sensor3AlarmOnButton.setBackgroundColor(Color.RED);
            sensor3AlarmOnEnabled = true;
        }

        if ((alarmOnMask & 8) == 0) {
            sensor4AlarmOnButton.setBackgroundResource(R.drawable.selection);
            sensor4AlarmOnEnabled = false;
        } else {
            sensor4AlarmOnButton.setBackgroundColor(Color.RED);
            sensor4AlarmOnEnabled = true;
        }

        // Set alarm OFF button states based on mask
        if ((alarmOffMask & 1) == 0) {
            // Same for the alarm-off mask.
            sensor1AlarmOffButton.setBackgroundResource(R.drawable.selection);
            sensor1AlarmOffEnabled = false;
        } else {
            sensor1AlarmOffButton.setBackgroundColor(Color.RED);
            sensor1AlarmOffEnabled = true;
        }

        if ((alarmOffMask & 2) == 0) {
            sensor2AlarmOffButton.setBackgroundResource(R.drawable.selection);
            sensor2AlarmOffEnabled = false;
        } else {
            sensor2AlarmOffButton.setBackgroundColor(Color.RED);
            sensor2AlarmOffEnabled = true;
        }

        if ((alarmOffMask & 4) == 0) {
            sensor3AlarmOffButton.setBackgroundResource(R.drawable.selection);
            sensor3AlarmOffEnabled = false;
        } else {
            sensor3AlarmOffButton.setBackgroundColor(Color.RED);
            sensor3AlarmOffEnabled = true;
        }

        if ((alarmOffMask & 8) == 0) {
            sensor4AlarmOffButton.setBackgroundResource(R.drawable.selection);
            sensor4AlarmOffEnabled = false;
        } else {
            sensor4AlarmOffButton.setBackgroundColor(Color.RED);
            sensor4AlarmOffEnabled = true;
        }

        // Load temperature limits
        upperLimit = sharedPrefs.getInt("AllDeviceTempAlarm_" + serverNo + "_0", 120);
        // The upper limit defaults to 120 here, while its dialog prefills 100 when no value is
        // stored.
        upperLimitField.setText(Integer.toString(upperLimit));
        lowerLimit = sharedPrefs.getInt("AllDeviceTempAlarm_" + serverNo + "_1", -40);
        // The lower limit defaults to -40 here, while its dialog prefills 0 when no value is
        // stored.
        lowerLimitField.setText(Integer.toString(lowerLimit));

        // Start connection
        idleCount = 0;
        // idleCount is static and may still hold a value from an earlier screen, such as the 200
        // from a back press. Without this reset, the first cycle would end the new session.
        startSession();
    }

    /**
     * Stops the loop after its current cycle and suppresses messages 10 and 11, so the thread ends
     * without reconnecting or navigating.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        running = false;
        navigatingAway = true;
        SensorScreen.this.finish();
    }

    /**
     * Builds one edit dialog for the long-pressed view and shows it at the end. dialogOpen is set
     * first so the poll thread stops sending while the dialog is up, and every button resets it.
     * Returning true consumes the long click, so no click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        SharedPreferences sharedPrefs = DEFihomeService.appContext
                .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
        idleCount = 0;
        dialogOpen = true;
        AlertDialog.Builder alertBuilder;

        switch (v.getId())
        {
            // ============ SERVER NAME EDIT ============
            case R.id.SensorNameEditText:
            {
                // Every case fetches the same EditText from the shared dialogView and prefills it
                // with the stored value.
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("ServerName_" + serverNo, serverType));

                // Not cancelable, so the dialog closes only through its buttons, each of which
                // detaches dialogView and clears dialogOpen; a back-button dismiss would skip
                // both.
                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditDeviceName)
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                // Saves the typed name and shows it in the field; AlertDialog
                                // dismisses itself after the handler returns.
                                editor.putString("ServerName_" + serverNo, nameEdit.getText().toString());
                                editor.apply();
                                sensorNameField.setText(nameEdit.getText());
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                // Clearing the flag lets polling resume on the next pass of the
                                // wait loop.
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                // Cancel stores nothing but still detaches the shared view and
                                // resumes polling.
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // ============ SENSOR LABELS EDIT ============
            case R.id.SensorSensor1Lable:
            {
                // Sensor names use 1-based keys, so sensor 1 is ServerIOName<n>_1.
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("ServerIOName" + serverNo + "_1",
                        getResources().getString(R.string.DefaultSensorName_1)));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorName)
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("ServerIOName" + serverNo + "_1", nameEdit.getText().toString());
                                editor.apply();
                                // Updates the label at once; the sensor1Name field itself is left
                                // unchanged.
                                sensor1Label.setText(nameEdit.getText());
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Edits sensor 1's alarm-on message. The prompt joins the Customize text, device name,
            // "_", sensor name and the abnormal-state text.
            case R.id.SensorSensor1_AlarmWhenON:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                // Message keys use 0-based sensor numbers, so sensor 1 is _0, and an unsaved
                // message starts empty.
                nameEdit.setText(sharedPrefs.getString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_0", ""));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorAlarmMessage)
                        .setMessage(
                                getResources().getString(R.string.Customize) +
                                        sharedPrefs.getString("ServerName_" + serverNo, serverType) + "_" +
                                        sharedPrefs.getString("ServerIOName" + serverNo + "_1",
                                                getResources().getString(R.string.DefaultSensorName_1)) +
                                        getResources().getString(R.string.MessageForAbnormal))
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_0",
                                        nameEdit.getText().toString());
                                // The message is only stored; nothing on this screen displays it.
                                editor.apply();
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Sensor 1's alarm-off message, same key scheme, with a prompt ending in the
            // normal-state text.
            case R.id.SensorSensor1_AlarmWhenOFF:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_0", ""));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorAlarmMessage)
                        .setMessage(
                                getResources().getString(R.string.Customize) +
                                        sharedPrefs.getString("ServerName_" + serverNo, serverType) + "_" +
                                        sharedPrefs.getString("ServerIOName" + serverNo + "_1",
                                                getResources().getString(R.string.DefaultSensorName_1)) +
                                        getResources().getString(R.string.MessageForNormal))
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_0",
                                        nameEdit.getText().toString());
                                editor.apply();
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // ============ SENSOR 2 ============
            case R.id.SensorSensor2Lable:
            {
                // Sensor 2's name under key _2.
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("ServerIOName" + serverNo + "_2",
                        getResources().getString(R.string.DefaultSensorName_2)));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorName)
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("ServerIOName" + serverNo + "_2", nameEdit.getText().toString());
                                editor.apply();
                                sensor2Label.setText(nameEdit.getText());
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Sensor 2's alarm-on message, key index _1.
            case R.id.SensorSensor2_AlarmWhenON:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_1", ""));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorAlarmMessage)
                        .setMessage(
                                getResources().getString(R.string.Customize) +
                                        sharedPrefs.getString("ServerName_" + serverNo, serverType) + "_" +
                                        sharedPrefs.getString("ServerIOName" + serverNo + "_2",
                                                getResources().getString(R.string.DefaultSensorName_2)) +
                                        getResources().getString(R.string.MessageForAbnormal))
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_1",
                                        nameEdit.getText().toString());
                                editor.apply();
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Sensor 2's alarm-off message, key index _1.
            case R.id.SensorSensor2_AlarmWhenOFF:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_1", ""));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorAlarmMessage)
                        .setMessage(
                                getResources().getString(R.string.Customize) +
                                        sharedPrefs.getString("ServerName_" + serverNo, serverType) + "_" +
                                        sharedPrefs.getString("ServerIOName" + serverNo + "_2",
                                                getResources().getString(R.string.DefaultSensorName_2)) +
                                        getResources().getString(R.string.MessageForNormal))
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_1",
                                        nameEdit.getText().toString());
                                editor.apply();
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // ============ SENSOR 3 ============
            case R.id.SensorSensor3Lable:
            {
                // Sensor 3's name under key _3.
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("ServerIOName" + serverNo + "_3",
                        getResources().getString(R.string.DefaultSensorName_3)));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorName)
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("ServerIOName" + serverNo + "_3", nameEdit.getText().toString());
                                editor.apply();
                                sensor3Label.setText(nameEdit.getText());
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Sensor 3's alarm-on message, key index _2.
            case R.id.SensorSensor3_AlarmWhenON:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_2", ""));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorAlarmMessage)
                        .setMessage(
                                getResources().getString(R.string.Customize) +
                                        sharedPrefs.getString("ServerName_" + serverNo, serverType) + "_" +
                                        sharedPrefs.getString("ServerIOName" + serverNo + "_3",
                                                getResources().getString(R.string.DefaultSensorName_3)) +
                                        getResources().getString(R.string.MessageForAbnormal))
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_2",
                                        nameEdit.getText().toString());
                                editor.apply();
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Sensor 3's alarm-off message, key index _2.
            case R.id.SensorSensor3_AlarmWhenOFF:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_2", ""));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorAlarmMessage)
                        .setMessage(
                                getResources().getString(R.string.Customize) +
                                        sharedPrefs.getString("ServerName_" + serverNo, serverType) + "_" +
                                        sharedPrefs.getString("ServerIOName" + serverNo + "_3",
                                                getResources().getString(R.string.DefaultSensorName_3)) +
                                        getResources().getString(R.string.MessageForNormal))
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_2",
                                        nameEdit.getText().toString());
                                editor.apply();
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // ============ SENSOR 4 ============
            case R.id.SensorSensor4Lable:
            {
                // Sensor 4's name under key _4.
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("ServerIOName" + serverNo + "_4",
                        getResources().getString(R.string.DefaultSensorName_4)));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorName)
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("ServerIOName" + serverNo + "_4", nameEdit.getText().toString());
                                editor.apply();
                                sensor4Label.setText(nameEdit.getText());
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Sensor 4's alarm-on message, key index _3. Index _4 of the same key holds the
            // over-limit temperature message.
            case R.id.SensorSensor4_AlarmWhenON:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_3", ""));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorAlarmMessage)
                        .setMessage(
                                getResources().getString(R.string.Customize) +
                                        sharedPrefs.getString("ServerName_" + serverNo, serverType) + "_" +
                                        sharedPrefs.getString("ServerIOName" + serverNo + "_4",
                                                getResources().getString(R.string.DefaultSensorName_4)) +
                                        getResources().getString(R.string.MessageForAbnormal))
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_3",
                                        nameEdit.getText().toString());
                                editor.apply();
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Sensor 4's alarm-off message, key index _3. Index _4 holds the under-limit
            // temperature message.
            case R.id.SensorSensor4_AlarmWhenOFF:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(sharedPrefs.getString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_3", ""));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditSensorAlarmMessage)
                        .setMessage(
                                getResources().getString(R.string.Customize) +
                                        sharedPrefs.getString("ServerName_" + serverNo, serverType) + "_" +
                                        sharedPrefs.getString("ServerIOName" + serverNo + "_4",
                                                getResources().getString(R.string.DefaultSensorName_4)) +
                                        getResources().getString(R.string.MessageForNormal))
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                editor.putString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_3",
                                        nameEdit.getText().toString());
                                editor.apply();
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Temperature offset dialog. It starts at 0 each time rather than at the last offset
            // sent.
            case R.id.SensorADDataText:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(Integer.toString(0));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.SetTemperatureOffSetValue)
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Non-numeric text shows a centered toast and keeps the old offset.
                                try {
                                    // offsetMode is set only after a successful parse, so the next
                                    // poll becomes a 'T' frame carrying this value. The offset is
                                    // not saved in preferences.
                                    tempOffset = Integer.parseInt(nameEdit.getText().toString());
                                    offsetMode = true;
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(SensorScreen.this,
                                            getResources().getString(R.string.InvalidTemperatureInput),
                                            Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                // Clearing dialogOpen after detaching lets the thread send the 'T'
                                // frame on its next cycle.
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // ============ TEMPERATURE LIMITS ============
            case R.id.TempUpperLimit:
            {
                // Upper limit dialog: Save stores the number, the negative button chains to the
                // over-limit message dialog, and the neutral button cancels.
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(Integer.toString(sharedPrefs.getInt("AllDeviceTempAlarm_" + serverNo + "_0", 100)));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditTemperatureUpperLimit)
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                // parseInt is evaluated as the argument before putInt runs, so
                                // non-numeric or out-of-range text stores nothing and leaves the
                                // field as it was.
                                try {
                                    // Invalid input shows a centered toast and keeps
                                    // the old limit. The view is detached and polling resumes
                                    // either way.
                                    editor.putInt("AllDeviceTempAlarm_" + serverNo + "_0",
                                            Integer.parseInt(nameEdit.getText().toString()));
                                    editor.apply();
                                    upperLimitField.setText(nameEdit.getText());
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(SensorScreen.this,
                                            getResources().getString(R.string.InvalidTemperatureInput),
                                            Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.EditSensorAlarmMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);

                                // dialogView was just detached from the first dialog so it can be
                                // set on this second one. dialogOpen stays true because the first
                                // dialog's handler leaves it set; only this dialog's buttons clear
                                // it.
                                final SharedPreferences dialogPrefs = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
                                final EditText inputEdit = dialogView.findViewById(R.id.NameEditText);
                                // The over-limit message lives at index _4 of the alarm-on message
                                // key.
                                inputEdit.setText(dialogPrefs.getString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_4", ""));

                                // Shown at once from inside the first dialog's handler; its prompt
                                // has the device name but no sensor name.
                                new AlertDialog.Builder(new ContextThemeWrapper(SensorScreen.this, R.style.Theme_AppCompat_Dialog))
                                        .setCancelable(false)
                                        .setIcon(R.drawable.appicon)
                                        .setTitle(R.string.EditSensorAlarmMessage)
                                        .setMessage(
                                                getResources().getString(R.string.Customize) +
                                                        dialogPrefs.getString("ServerName_" + serverNo, serverType) +
                                                        getResources().getString(R.string.MessageForTemperatureOverLimit))
                                        .setView(dialogView)
                                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                                editor.putString("AllDeviceSensorAlarmWhenOnMessage_" + serverNo + "_4",
                                                        inputEdit.getText().toString());
                                                editor.apply();
                                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                                // Polling resumes only here or through the Cancel
                                                // button below, once the chained dialog closes.
                                                dialogOpen = false;
                                            }
                                        })
                                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                                dialogOpen = false;
                                            }
                                        })
                                        .show();
                            }
                        })
                        .setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                // Neutral Cancel closes without saving and resumes polling.
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Lower limit dialog, mirroring the upper one with key suffix _1 and the alarm-off
            // message key.
            case R.id.TempLowerLimit:
            {
                final EditText nameEdit = dialogView.findViewById(R.id.NameEditText);
                nameEdit.setText(Integer.toString(sharedPrefs.getInt("AllDeviceTempAlarm_" + serverNo + "_1", 0)));

                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon)
                        .setTitle(R.string.EditTemperatureLowerLimit)
                        .setView(dialogView)
                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                try {
                                    // As for the upper limit, the parse happens before the put, so
                                    // invalid text changes nothing.
                                    editor.putInt("AllDeviceTempAlarm_" + serverNo + "_1",
                                            Integer.parseInt(nameEdit.getText().toString()));
                                    editor.apply();
                                    lowerLimitField.setText(nameEdit.getText());
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(SensorScreen.this,
                                            getResources().getString(R.string.InvalidTemperatureInput),
                                            Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        })
                        .setNegativeButton(R.string.EditSensorAlarmMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);

                                // Same chaining as the upper limit, here for the under-limit
                                // message.
                                final SharedPreferences dialogPrefs = DEFihomeService.appContext
                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE);
                                final EditText inputEdit = dialogView.findViewById(R.id.NameEditText);
                                // Stored at index _4 of the alarm-off message key.
                                inputEdit.setText(dialogPrefs.getString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_4", ""));

                                new AlertDialog.Builder(new ContextThemeWrapper(SensorScreen.this, R.style.Theme_AppCompat_Dialog))
                                        .setCancelable(false)
                                        .setIcon(R.drawable.appicon)
                                        .setTitle(R.string.EditSensorAlarmMessage)
                                        .setMessage(
                                                getResources().getString(R.string.Customize) +
                                                        dialogPrefs.getString("ServerName_" + serverNo, serverType) +
                                                        getResources().getString(R.string.MessageForTemperatureUnderLimit))
                                        .setView(dialogView)
                                        .setPositiveButton(R.string.SaveNameCheck, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SharedPreferences.Editor editor = DEFihomeService.appContext
                                                        .getSharedPreferences(DEFihomeService.prefsName, MODE_PRIVATE).edit();
                                                editor.putString("AllDeviceSensorAlarmWhenOffMessage_" + serverNo + "_4",
                                                        inputEdit.getText().toString());
                                                editor.apply();
                                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                                dialogOpen = false;
                                            }
                                        })
                                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                                dialogOpen = false;
                                            }
                                        })
                                        .show();
                            }
                        })
                        .setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                                dialogOpen = false;
                            }
                        });
            }
            break;

            // Each of the sixteen views given this listener in onCreate has its own case above, so
            // only other views reach this.
            default:
                return true;
        }

        // The builder from the matching case is shown here; the chained message dialogs are shown
        // from their own handlers.
        alertBuilder.show();
        return true;
    }

    // UI Handler for updating UI from background thread
    Handler uiHandler = new Handler()
    {
        // The Handler is created during activity construction, so handleMessage runs on the main
        // thread, where views may be changed. Codes 1 and 2 show and hide progress, 3 to 6 paint
        // sensor states, 7 shows the temperature, 10 ends the session and 11 retries.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // obj is a String for codes 3 to 7 and null for the others, which never read it.
            String data = (String) msg.obj;

            switch (msg.what)
            {
                case 1:
                    // Codes 1 and 2 bracket each request: visible during the write and read,
                    // invisible after the cycle.
                    connectProgress.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    connectProgress.setVisibility(View.INVISIBLE);
                    break;

                case 3: // Sensor 1 status (bit 0)
                    // Compared with ==, which matches the "ON" literal sent by the session thread
                    // because equal string literals are the same interned object; any other value
                    // paints the label black.
                    if (data == "ON")
                        sensor1Label.setBackgroundColor(Color.RED);
                    else
                        sensor1Label.setBackgroundColor(Color.BLACK);
                    break;

                case 4: // Sensor 2 status (bit 1)
                    if (data == "ON")
                        sensor2Label.setBackgroundColor(Color.RED);
                    else
                        sensor2Label.setBackgroundColor(Color.BLACK);
                    break;

                case 5: // Sensor 3 status (bit 2)
                    if (data == "ON")
                        sensor3Label.setBackgroundColor(Color.RED);
                    else
                        sensor3Label.setBackgroundColor(Color.BLACK);
                    break;

                case 6: // Sensor 4 status (bit 3)
                    if (data == "ON")
                        sensor4Label.setBackgroundColor(Color.RED);
                    else
                        sensor4Label.setBackgroundColor(Color.BLACK);
                    break;

                case 7: // Temperature display
                    // Appends the Celsius sign to the truncated average, e.g. "21" shows as 21℃.
                    adDataText.setText(data + "\u2103"); // ℃
                    break;

                // Runs once the session is over for good, after the closing frame or after too
                // many failed attempts.
                case 10: // Session ended - show toast and return to main screen
                    {
                        if (pendingToast != null)
                            pendingToast.show();
                        // Both posters of code 10 set connectionClosed before posting, so this
                        // loop normally ends at once; while waiting it sleeps on the main thread
                        // in 500 ms steps.
                        while (!connectionClosed) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception exc) {}
                        }
                        // Restarts the service that onCreate stopped.
                        Intent serviceIntent = new Intent(SensorScreen.this, DEFihomeService.class);
                        // API level 26 and later use startForegroundService; older versions use
                        // startService.
                        if (Build.VERSION.SDK_INT >= 26)
                            startForegroundService(serviceIntent);
                        else
                            startService(serviceIntent);
                        Intent mainIntent = new Intent(SensorScreen.this, MainScreen.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MainScreen in the task and
                        // removes the activities above it.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        SensorScreen.this.startActivity(mainIntent);
                        // Finishing after starting MainScreen removes this screen from the back
                        // stack.
                        SensorScreen.this.finish();
                    }
                    // Nothing follows in handleMessage, so return here acts like break.
                    return;

                case 11: // Retry connection
                    // Starts the next attempt from the main thread after a failed connect or a
                    // lost connection.
                    startSession();
                    break;
            }
        }
    };
}
