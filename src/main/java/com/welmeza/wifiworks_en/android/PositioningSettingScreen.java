/*
 * Android screen for turning positioning on or off, storing the current fix as the observation
 * point, and setting a near and an away distance from that point, each with a linked camera; all
 * settings are read from and written to the SharedPreferences file named by
 * DEFihomeService.prefsName. Separate GPS and network PositionListener instances keep the better
 * fix in currentLocation and refresh the position text and the haversine distance to the stored
 * point. The four plus/minus buttons are driven by onTouch: ACTION_DOWN sets one volatile flag and
 * starts a worker thread that steps a distance every 300 ms and posts message 1 to messageHandler,
 * which redraws on the UI thread; ACTION_UP clears the flags, applies the 50 m minimum and 50 m
 * gap rules, and saves. Location listeners are registered from onCheckedChanged and onRestart and
 * removed in onPause, onStop, onBackPressed and onDestroy. The value -1 marks an unset distance,
 * camera or current distance.
 */
package com.welmeza.wifiworks_en.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.welmeza.wifiworks_en.android.util.LocaleHelper;

import java.text.DecimalFormat;
import java.util.Locale;

public class PositioningSettingScreen extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {
  
  CheckBox positioningCheckBox = null;
  RelativeLayout positioningLayout = null;
  LocationManager locationManager = null;
  /**
   * Latest accepted fix. PositionListener replaces it only when isBetterLocation agrees, and
   * onStatusChanged sets it back to null; while it is null, the save and map actions show a
   * warning instead of acting.
   */
  Location currentLocation = null;
  TextView positionValueText = null;
  /**
   * Each listener field is non-null only between registerLocationUpdates and one of the removal
   * paths. Every removal path nulls both fields, so later lifecycle callbacks skip removeUpdates.
   */
  private LocationListener gpsListener = null;
  private LocationListener networkListener = null;
  Button saveFieldPositionButton = null;
  Button checkMapButton = null;
  Button checkFieldPositionMapButton = null;
  TextView fieldPositionSavedText = null;
  double fieldLatitude = 0; // 野鳥観測地点の緯度情報を保持するための変数
  double fieldLongitude = 0; // 野鳥観測地点の経度情報を保持するための変数
  TextView currentDistanceView = null; // 現在地の野鳥観測地点からの距離の表示用テキストのオブジェクトを参照する変数
  TextView currentDistanceView2 = null; // 距離設定画面に表示するのに使用する現在地の野鳥観測地点からの距離の表示用テキストのオブジェクトを参照する変数
  TextView nearFieldDistanceValue = null; // 鳥近接距離の表示用テキストのオブジェクトを参照する変数
  TextView awayFieldDistanceValue = null; // 鳥離隔距離の表示用テキストのオブジェクトを参照する変数
  Button saveNearFieldDistanceButton = null; // 鳥近接距離保存ボタンのオブジェクトを参照する変数
  Button saveAwayFieldDistanceButton = null; // 鳥離隔距離保存ボタンのオブジェクトを参照する変数
  /**
   * Whole meters from the observation point, computed by updateDistance. It is -1 when no point is
   * stored and stays 0 until the first fix arrives. The save buttons check it against the 50 m
   * rules.
   */
  double currentDistance = 0; // 現在地の野鳥観測地点からの距離の情報を保持するための変数
  /**
   * Held as a double but persisted as a string under NearFieldDistance. -1 means the near setting
   * is off: its checkbox is unchecked and the preference key is removed. Worker threads and the UI
   * thread both write it.
   */
  double nearFieldDistance = 0; // 鳥近接距離を保持するための変数
  /**
   * Same storage rules as nearFieldDistance, under the AwayFieldDistance key; -1 means off.
   */
  double awayFieldDistance = 0; // 鳥離隔距離を保持するための変数
  Button increaseNearFieldButton = null; // 鳥近接距離を増やすためのボタンのオブジェクトを参照する変数
  Button decreaseNearFieldButton = null; // 鳥近接距離を減らすためのボタンのオブジェクトを参照する変数
  Button increaseAwayFieldButton = null; // 鳥離隔距離を増やすためのボタンのオブジェクトを参照する変数
  Button decreaseAwayFieldButton = null; // 鳥離隔距離を減らすためのボタンのオブジェクトを参照する変数
  volatile boolean increasingNearField = false; // 鳥近接距離を増やしているかを示すフラグ
  volatile int adjustSession = 0; // Identifies the newest thread that changes a distance
  volatile boolean decreasingNearField = false; // 鳥近接距離を減らしているかを示すフラグ
  volatile boolean increasingAwayField = false; // 鳥離隔距離を増やしているかを示すフラグ
  volatile boolean decreasingAwayField = false; // 鳥離隔距離を減らしているかを示すフラグ
  /**
   * Index 0 holds the "none" label and index i+1 holds camera i, so a dialog list position is the
   * camera index plus one.
   */
  String[] cameraNames = null; // カメラ名一覧を示す変数
  /**
   * Camera index stored under CameraWhenNearField; -1 means no camera is linked.
   */
  int nearFieldCameraIndex = -1; // 鳥近接距離到達時の連動動作カメラインデックスの値
  int awayFieldCameraIndex = -1; // 鳥離隔距離到達時の連動動作カメラインデックスの値
  TextView nearFieldCameraNameText = null; // 鳥近接距離到達時の連動動作カメラ名表示用のテキスト参照変数
  TextView awayFieldCameraNameText = null; // 鳥離隔距離到達時の連動動作カメラ名表示用のテキスト参照変数
  Button relatedCameraNearButton = null; // 鳥近接距離到達時の連動動作カメラ名のボタン参照変数
  Button relatedCameraAwayButton = null; // 鳥離隔距離到達時の連動動作カメラ名のボタン参照変数
  /**
   * Scratch value shared by both camera dialogs. It briefly holds a list position while the dialog
   * is built and then holds a camera index (-1 for none) until the dialog is confirmed.
   */
  int selectedCameraIndex = 0; // 選択されたカメラのインデックス値
  /**
   * Created on the first warning and reused afterwards. Later warnings call setText and show on
   * the same Toast, and a valid release cancels it.
   */
  Toast feedbackToast = null; // 条件不適合時の警告表示用Toast用の参照変数
  CheckBox nearFieldSettingCheckBox = null; // 鳥近接距離設定選択チェックボックスの参照変数
  CheckBox awayFieldSettingCheckBox = null; // 鳥離隔距離設定選択チェックボックスの参照変数
  RelativeLayout nearFieldLayout = null; // 鳥近接距離設定のLayoutの参照変数
  RelativeLayout awayFieldLayout = null; // 鳥離隔距離設定のLayoutの参照変数

  // メッセージ処理ハンドラーのオブジェクトを保持する変数（距離設定値の表示更新用）
  Handler messageHandler = new Handler() {

    // メッセージを受け取った場合の処理関数
    @Override
    public void handleMessage(Message msg) {
      // The Handler was created on the UI thread, so this runs there; worker threads post message
      // 1 here instead of touching views themselves.
      super.handleMessage(msg);

      // メッセージの情報を読み込み
      String alertMessage = ((String) msg.obj);

      // メッセージの内容に従って処理動作を実行
      if (msg.what == 1) { // 距離表示と距離設定値表示を更新する場合の処理

        // 距離の表示を更新
        if (nearFieldDistance < 1000) { // 1Km未満の場合
          // Below 1000 m the value is cast to int, e.g. 347.9 gives "347" plus the meter label.
          // From 1000 m up it is shown in km with "#.000", e.g. 1250 gives "1.250" plus the
          // kilometer label.
          nearFieldDistanceValue.setText(String.valueOf((int) nearFieldDistance) + getResources().getString(R.string.meter)); // 距離表示を更新
        } else { // 1Km以上の場合
          DecimalFormat distanceFormat = new DecimalFormat("#.000"); // 距離の表示のための数値の書式設定インスタンスを設定
          nearFieldDistanceValue.setText(distanceFormat.format(nearFieldDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離表示を更新
        } // 1Km以上の場合の処理終了

        // 距離の表示を更新
        if (awayFieldDistance < 1000) { // 1Km未満の場合
          awayFieldDistanceValue.setText(String.valueOf((int) awayFieldDistance) + getResources().getString(R.string.meter)); // 距離表示を更新
        } else { // 1Km以上の場合
          DecimalFormat distanceFormat = new DecimalFormat("#.000"); // 距離の表示のための数値の書式設定インスタンスを設定
          awayFieldDistanceValue.setText(distanceFormat.format(awayFieldDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離表示を更新
        } // 1Km以上の場合の処理終了

      } // 距離表示と距離設定値表示を更新する場合の処理終了

    }
  };

  // 鳥近接距離を減らすスレッドの動作定義
  private void startDecreasingNearField() {

    // スレッドを動作させ、鳥近接距離を減らす
    final int session = ++adjustSession;
    // Taking a fresh session number makes any older adjuster thread leave its loop at its next
    // check, so only the thread started by the newest press changes a distance.
    new Thread(new Runnable() {
      public void run() {
        // The step size grows with hold time at one tick per 300 ms: ticks 1 to 19 (about 5.7 s)
        // step 5 m, ticks 20 to 39 step 100 m, and tick 40 onward steps 500 m.
        int timeCounter = 0; // タイムカウンター変数

        // 鳥近接距離を減らしている場合は繰り返す
        while (decreasingNearField && session == adjustSession) {

          timeCounter++; // タイムカウンターの値を1加算する

          // 鳥近接距離を5m、100m、500m単位で減らしていく
          if (nearFieldDistance >= 5) {
            // Example: starting from 1000 m, after 19 ticks the value is 905 m and after tick 20
            // it is 805 m.
            if (timeCounter < 20) { // タイムカウンター値が20未満の時の処理
              nearFieldDistance = nearFieldDistance - 5;
            } else if (timeCounter < 40) { // タイムカウンター値が20以上40未満の時の処理
              nearFieldDistance = nearFieldDistance - 100;
            } else { // タイムカウンター値が40以上の時の処理
              nearFieldDistance = nearFieldDistance - 500;
            } // タイムカウンター値が40以上の時の処理終了
          } else { // 5m未満の時の処理
            // A 100 m or 500 m step can overshoot below zero. For example, 20 m minus 500 m gives
            // -480 m. The next tick then sees less than 5 m and stops, and the clamp below
            // restores 50 m.
            break; // 繰り返し操作を終了する
          } // 5m未満の時処理終了

          // 距離の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));

          // The sleep sets the 300 ms step rate. An interrupt only cuts the sleep short, and the
          // loop then re-checks its flag and session.
          try {
            Thread.sleep(300); // 0.3秒処理を停止する
          } catch (InterruptedException e) {
          }

        } // 鳥近接距離を減らしている場合の繰り返し終了

        // 繰り返し終了後に、鳥近接距離が50m未満の場合は50mに設定
        if (nearFieldDistance < 50) {
          // The loop can end at any value after a release, so this clamp keeps the near distance
          // at 50 m or more. onTouch ACTION_UP applies the same floor.
          nearFieldDistance = 50;
          // 距離の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));
        }

      }
    }).start(); // スレッドの動作開始

  }

  // 鳥離隔距離を減らすスレッドの動作定義
  private void startDecreasingAwayField() {

    // スレッドを動作させ、鳥離隔距離を減らす
    final int session = ++adjustSession;
    // Same session scheme as startDecreasingNearField, applied to the away distance and driven by
    // decreasingAwayField.
    new Thread(new Runnable() {
      public void run() {
        int timeCounter = 0; // タイムカウンター変数

        // 鳥離隔距離を減らしている場合は繰り返す
        while (decreasingAwayField && session == adjustSession) {

          // Counts ticks since the press, which selects the 5, 100 or 500 m step below.
          timeCounter++; // タイムカウンターの値を1加算する

          // 鳥離隔距離を5m、100m、500m単位で減らしていく
          if (awayFieldDistance >= 5) {
            // Example: holding for 41 ticks from 3000 m removes 19*5 + 20*100 + 2*500 = 3095 m.
            // The value passes below zero, the next tick breaks, and the clamp gives 50 m.
            if (timeCounter < 20) { // タイムカウンター値が20未満の時の処理
              awayFieldDistance = awayFieldDistance - 5;
            } else if (timeCounter < 40) { // タイムカウンター値が20以上40未満の時の処理
              awayFieldDistance = awayFieldDistance - 100;
            } else { // タイムカウンター値が40以上の時の処理
              awayFieldDistance = awayFieldDistance - 500;
            } // タイムカウンター値が40以上の時の処理終了
          } else { // 5m未満の時の処理
            // Stops once the value is under 5 m, so a further 5 m step cannot make a small value
            // negative.
            break; // 繰り返し操作を終了する
          } // 5m未満の時処理終了

          // 距離の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));

          try {
            Thread.sleep(300); // 0.3秒処理を停止する
          } catch (InterruptedException e) {
          }

        } // 鳥離隔距離を減らしている場合の繰り返し終了

        // 繰り返し終了後に、鳥離隔距離が50m未満の場合は50mに設定
        if (awayFieldDistance < 50) {
          // Floor of 50 m, the same minimum that onTouch ACTION_UP enforces for the away distance.
          awayFieldDistance = 50;
          // 距離の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));
        }

      }
    }).start(); // スレッドの動作開始

  }

  // 鳥近接距離を増やすスレッドの動作定義
  private void startIncreasingNearField() {

    // スレッドを動作させ、鳥近接距離を増やす
    final int session = ++adjustSession;
    // A fresh session number makes any older adjuster thread exit at its next check.
    new Thread(new Runnable() {
      // This loop has no upper limit. It runs until onTouch clears increasingNearField on release,
      // or on a move over the settings layout, or until a later press starts a newer thread.
      public void run() {
        int timeCounter = 0; // タイムカウンター変数

        // 鳥近接距離を増やしている場合は繰り返す
        while (increasingNearField && session == adjustSession) {

          // Tick count since the press: ticks under 20 step 5 m, ticks 20 to 39 step 100 m, and
          // later ticks step 500 m.
          timeCounter++; // タイムカウンターの値を1加算する

          // 鳥近接距離を5m、100m、500m単位で増やしていく
          if (timeCounter < 20) { // タイムカウンター値が20未満の時の処理
            // Example: holding for 60 ticks (18 s) adds 19*5 + 20*100 + 21*500 = 12595 m. The 50 m
            // gap rule is applied only on release.
            nearFieldDistance = nearFieldDistance + 5;
          } else if (timeCounter < 40) { // タイムカウンター値が20以上40未満の時の処理
            nearFieldDistance = nearFieldDistance + 100;
          } else { // タイムカウンター値が40以上の時の処理
            nearFieldDistance = nearFieldDistance + 500;
          } // タイムカウンター値が40以上の時の処理終了

          // 距離の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));

          try {
            Thread.sleep(300); // 0.3秒処理を停止する
          } catch (InterruptedException e) {
          }

        } // 鳥近接距離を増やしている場合の繰り返し終了

      }
    }).start(); // スレッドの動作開始

  }

  // 鳥離隔距離を増やすスレッドの動作定義
  private void startIncreasingAwayField() {

    // スレッドを動作させ、鳥離隔距離を増やす
    final int session = ++adjustSession;
    // Same session scheme as startIncreasingNearField, applied to the away distance.
    new Thread(new Runnable() {
      // This loop has no upper limit. It runs until onTouch clears increasingAwayField, or until a
      // later press starts a newer thread.
      public void run() {
        int timeCounter = 0; // タイムカウンター変数

        // 鳥離隔距離を増やしている場合は繰り返す
        while (increasingAwayField && session == adjustSession) {

          // Same tick schedule as the near-distance increase: 5 m, then 100 m from tick 20, then
          // 500 m from tick 40.
          timeCounter++; // タイムカウンターの値を1加算する

          // 鳥離隔距離を5m、100m、500m単位で増やしていく
          if (timeCounter < 20) { // タイムカウンター値が20未満の時の処理
            awayFieldDistance = awayFieldDistance + 5;
          } else if (timeCounter < 40) { // タイムカウンター値が20以上40未満の時の処理
            awayFieldDistance = awayFieldDistance + 100;
          } else { // タイムカウンター値が40以上の時の処理
            awayFieldDistance = awayFieldDistance + 500;
          } // タイムカウンター値が40以上の時の処理終了

          // 距離の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));

          try {
            Thread.sleep(300); // 0.3秒処理を停止する
          } catch (InterruptedException e) {
          }

        } // 鳥離隔距離を増やしている場合の繰り返し終了

      }
    }).start(); // スレッドの動作開始

  }

  // 位置情報通知の計測開始処理を行う関数
  private void registerLocationUpdates() {

    // Creates a new listener for each provider so that each can later be removed on its own. A
    // missing location permission surfaces as SecurityException and is reported with a Toast.
    try { // 位置情報提供元の使用権限確認の例外を受け取るように指示
      // 位置情報提供元のリスナーを設定
      networkListener = new PositionListener();
      // Network updates at most every 15000 ms, with no minimum movement (0 m).
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0, networkListener);
      gpsListener = new PositionListener();
      // GPS updates at most every 5000 ms with no minimum movement. Fixes from both providers
      // compete through isBetterLocation.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsListener);
    } catch (SecurityException se) { // 位置情報提供元の使用権限がアプリに付与されていない場合
      Toast.makeText(this, getResources().getString(R.string.LocationNeedPermission), Toast.LENGTH_LONG).show(); // エラーを表示
    } // 位置提供元の使用権限確認の例外受け取り準備の終了

  } // 位置情報通知の計測開始処理関数の終了

  // 現在位置の表示を更新する関数
  private void updatePositionText() {
    // A null fix shows the waiting text, which happens before the first fix or after
    // onStatusChanged clears the fix.
    if (currentLocation == null) {
      positionValueText.setText(getResources().getString(R.string.WaitingForPositioning));
    } else {
      positionValueText.setText(formatLocationInfo(currentLocation));
    }

  }

  // 距離の計算を行う関数
  public void updateDistance(Location currentLocation) {

    // 野鳥観測地点の緯度経度情報が設定されていない場合（不明の場合）の処理
    if (fieldLatitude == 0 && fieldLongitude == 0 || fieldLatitude == -1 && fieldLongitude == -1) {
      // Both (0,0) and (-1,-1) count as "no observation point": && binds tighter than ||. The
      // distance becomes -1, which makes the save buttons take their rejection branch.
      currentDistance = -1; // 距離の値を不明の値に設定
      currentDistanceView.setText(R.string.Unknown); // 距離を表示しているテキストの表示を不明に
      currentDistanceView2.setText(R.string.Unknown); // 距離設定画面に表示するのに使用する距離を表示しているテキストの表示を不明に
    } // 野鳥観測地点の緯度経度情報が設定されていない場合（不明の場合）の処理終了
    else { // 野鳥観測地点の緯度経度情報が設定されている場合は
      // haversine formulae を使用して距離を計算する
      double rlat1 = Math.PI * currentLocation.getLatitude() / 180;
      // Converts both latitudes and the longitude difference to radians. The parameter shadows the
      // currentLocation field.
      double rlat2 = Math.PI * fieldLatitude / 180;
      double difflon = Math.PI * currentLocation.getLongitude() / 180 - Math.PI * fieldLongitude / 180;
      // Haversine central angle in radians. Example: two points 0.001 degrees of latitude apart
      // give about 1.745e-5 rad, which multiplied by 6378137 is about 111 m.
      currentDistance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((rlat2 - rlat1) / 2), 2.0) + Math.cos(rlat1) * Math.cos(rlat2) * Math.pow(Math.sin(difflon / 2), 2)));
      currentDistance = currentDistance * 6378137; // WGS-84の赤道半径で計算
      // Math.round returns a long, so dividing by 10000 drops the fraction. Example: 123.45678 m
      // becomes round(1234567.8) = 1234568, then 1234568 / 10000 = 123, stored as 123.0.
      currentDistance = Math.round(currentDistance * 10000) / 10000; // 整数の除算のためメートル単位に切り捨てられる

      // 距離の表示を更新
      if (currentDistance < 1000) { // 1Km未満の場合
        // Both distance views get the same text: whole meters below 1 km and three-decimal km from
        // 1 km up.
        currentDistanceView.setText(String.valueOf((int) currentDistance) + getResources().getString(R.string.meter)); // 距離表示を更新
        currentDistanceView2.setText(String.valueOf((int) currentDistance) + getResources().getString(R.string.meter)); // 距離設定画面の距離表示を更新
      } else { // 1Km以上の場合
        DecimalFormat distanceFormat = new DecimalFormat("#.000"); // 距離の表示のための数値の書式設定インスタンスを設定
        currentDistanceView.setText(distanceFormat.format(currentDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離表示を更新
        currentDistanceView2.setText(distanceFormat.format(currentDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離設定画面の距離表示を更新
      } // 1Km以上の場合の処理終了
    } // 野鳥観測地点の緯度経度情報が設定されている場合の処理終了

  } // 距離の計算を行う関数終了

  /**
   * Determines whether one Location reading is better than the current Location fix.
   *
   * @param location The new Location that you want to evaluate
   * @param currentBestLocation The current Location fix, to which you want to compare the new one
   */
  protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (currentBestLocation == null) {
      // A new location is always better than no location
      return true;
    }

    // Check whether the new location fix is newer or older
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    // The threshold is 10000 ms. A fix more than 10 s newer wins whatever its accuracy, and one
    // more than 10 s older loses whatever its accuracy.
    boolean isSignificantlyNewer = timeDelta > 1000 * 10;
    boolean isSignificantlyOlder = timeDelta < -1000 * 10;
    boolean isNewer = timeDelta > 0;

    // If it's been more than 10 seconds since the current location, use the new location
    if (isSignificantlyNewer) {
      return true;
      // If the new location is more than 10 seconds older, it must be worse
    } else if (isSignificantlyOlder) {
      return false;
    }

    // Check whether the new location fix is more or less accurate
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    // The cast truncates toward zero. For example, accuracies 10.9 and 10.2 give a delta of 0, so
    // neither fix counts as more or less accurate, and the isNewer test decides.
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    // A new fix up to 200 m less accurate can still win, but only through the same-provider rule
    // below.
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Check if the old and new location are from the same provider
    boolean isFromSameProvider = equalsNullSafe(location.getProvider(), currentBestLocation.getProvider());

    // Determine location quality using a combination of timeliness and accuracy
    if (isMoreAccurate) {
      // A more accurate fix wins even if it is up to 10 s older.
      return true;
    } else if (isNewer && !isLessAccurate) {
      // Example: a fix 3 s newer that is equal or better in accuracy wins.
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      // Example: a fix 3 s newer but 150 m less accurate wins if it comes from the same provider
      // and loses if it comes from the other one.
      return true;
    }
    return false;
  }

  /**
   * Treats two null provider names as equal and a single null as different, without throwing.
   */
  private boolean equalsNullSafe(String a, String b) {
    if (a == null) return b == null;
    else return a.equals(b);
  }

  /**
   * 位置情報を表示用の文字情報に変換する処理
   *
   * @param location 変換する位置情報
   * @return 変換された位置情報の文字情報
   */
  public String formatLocationInfo(Location location) {
    // Builds five newline-separated lines: provider, latitude, longitude, altitude in meters, and
    // accuracy. Accuracy is multiplied by 0.68, the same factor the save checks compare against
    // 100; for example, 50 is shown as 34.0.
    return (new StringBuffer())
        .append(getResources().getString(R.string.PositioningProvider) + ":" + location.getProvider() + "\n")
        .append(getResources().getString(R.string.Latitude) + ": " + Double.toString(location.getLatitude()) + "\n")
        .append(getResources().getString(R.string.Longitude) + ": " + Double.toString(location.getLongitude()) + "\n")
        .append(getResources().getString(R.string.Altitude) + ": " + Double.toString(location.getAltitude()) + getResources().getString(R.string.meter) + "\n")
        .append(getResources().getString(R.string.accuracy) + ": " + Float.toString((float) (location.getAccuracy() * 0.68)) + getResources().getString(R.string.meter)).toString();

  } // formatLocationInfo関数の終了

  // バックキー操作時に呼ばれる処理
  @Override
  public void onBackPressed() {

    // 位置情報提供元の無効化処理
    if (gpsListener != null) {
      // Unregisters both providers before leaving, so no fix reaches this activity after it
      // finishes.
      locationManager.removeUpdates(gpsListener);
    }
    if (networkListener != null) {
      locationManager.removeUpdates(networkListener);
    }
    // Nulling the listeners before locationManager is set to null means onPause, onStop and
    // onDestroy, which run after finish, skip removeUpdates and do not touch the null manager.
    gpsListener = null;
    networkListener = null;

    // locationManagerの無効化
    locationManager = null;

    // Config画面に戻る
    startActivity(new Intent(this, Configration.class));
    // 現在の画面を終了
    finish();

  }

  // チェックボックスのチェック状態の変化を受け取る処理
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    // メモリに保存するための準備として設定情報インスタンスを取得
    SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
    // One editor serves the whole switch. apply writes in the background and updates the in-memory
    // preferences at once.
    SharedPreferences.Editor editor = prefs.edit();

    // 処理対象のチェックボックスにより動作を変更
    switch (buttonView.getId()) {

    // 位置測位サービスのボタンが押された時の処理
      case R.id.PositioningActivate:
        // Positioning can be enabled only when both the GPS and network providers are on.
        // Otherwise the setting is forced off and the system location settings are opened.
        if (isChecked) { // チェックされた状態の時の処理
          if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { // 使用可能位置情報提供元の場合
            DEFihomeService.positioningActive = true; // 位置サービスの使用状態を変更
            editor.putBoolean("PositioningActivate", true); // 位置サービスの使用状態を設定情報に保存
            editor.apply(); // 設定情報をメモリに保存
            positioningLayout.setVisibility(View.VISIBLE); // 設定表示範囲を表示
            // Starts both listeners; the first accepted fix then fills the position and distance
            // views.
            registerLocationUpdates(); // 位置測位サービスの開始操作の実施
          } else { // 使用不可能位置情報提供元の場合
            DEFihomeService.positioningActive = false; // 位置サービスの使用状態を変更
            editor.putBoolean("PositioningActivate", false); // 位置サービスの使用状態を設定情報に保存
            editor.apply(); // 設定情報をメモリに保存
            // Unchecking here calls this method again with isChecked false. The nested call
            // repeats the preference write, hides the layout and removes any registered listeners.
            positioningCheckBox.setChecked(false); // 位置測位サービスの使用状態を表示をチェック無しに
            positioningLayout.setVisibility(View.INVISIBLE); // 設定表示範囲を隠す
            // 位置情報提供元設定変更を促すインテント処理を実行
            Toast.makeText(PositioningSettingScreen.this, getResources().getString(R.string.OpenPositioningSetting), Toast.LENGTH_LONG).show(); // 案内を表示
            // After the user returns, onResume runs the same provider check again.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); // 設定画面に移動
          } // 位置情報提供元設定変更ここまで
        } else { // チェックが外れた状態の時の処理
          // Turning positioning off saves false, hides the settings area, and stops both
          // providers.
          DEFihomeService.positioningActive = false; // 位置サービスの使用状態を変更
          editor.putBoolean("PositioningActivate", false); // 位置サービスの使用状態を設定情報に保存
          editor.apply(); // 設定情報をメモリに保存
          positioningLayout.setVisibility(View.INVISIBLE); // 設定表示範囲を隠す
          // 位置情報提供元の無効化処理
          if (gpsListener != null) {
            // The null checks let this run safely when the listeners were never registered or were
            // already removed.
            locationManager.removeUpdates(gpsListener);
          }
          if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
          }
          gpsListener = null;
          networkListener = null;
        } // チェックが外れた状態の処理ここまで
        break; // 位置測位サービスのボタンが押された時の処理ここまで
      // 野鳥観測の鳥離隔距離設定のチェック状態変化を受け取る処理
      case R.id.AwayFieldSettingActivate:
        if (isChecked) { // チェックされた状態の時の処理
          awayFieldLayout.setVisibility(View.VISIBLE); // 野鳥観測鳥離隔距離設定用のLayoutを表示
          if (awayFieldDistance == -1) { // 鳥離隔距離が設定されていない場合の処理
            // -1 means the away distance is unset, so the "none" label is shown instead of a
            // number.
            awayFieldDistanceValue.setText(getResources().getString(R.string.None)); // 鳥離隔距離の表示をなしに設定
          } else { // 鳥離隔距離が設定されている場合の処理
            // 距離の表示を更新
            if (awayFieldDistance < 1000) { // 1Km未満の場合
              awayFieldDistanceValue.setText(String.valueOf((int) awayFieldDistance) + getResources().getString(R.string.meter)); // 距離表示を更新
            } else { // 1Km以上の場合
              DecimalFormat distanceFormat = new DecimalFormat("#.000"); // 距離の表示のための数値の書式設定インスタンスを設定
              awayFieldDistanceValue.setText(distanceFormat.format(awayFieldDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離表示を更新
            } // 1Km以上の場合の処理終了
          } // 鳥離隔距離が設定されている場合の処理終了
        } else { // チェックが外れた状態の時の処理
          // Unchecking resets the value to -1. Putting a null string removes the key, so onCreate
          // later finds no AwayFieldDistance and restores the box unchecked.
          awayFieldLayout.setVisibility(View.INVISIBLE); // 野鳥観測鳥離隔距離設定用のLayoutを隠す
          // 鳥離隔距離を初期値に設定
          awayFieldDistance = -1;
          // 設定情報のメモリ保存操作を実行
          editor.putString("AwayFieldDistance", null);
          editor.apply();
        } // チェックが外れた状態の時の処理
        break; // 野鳥観測の鳥離隔距離設定のチェック状態変化を受け取る処理終了

      // 野鳥観測の鳥近接距離設定のチェック状態変化を受け取る処理
      case R.id.NearFieldSettingActivate:
        // Mirrors the away case for the near distance: checking shows the layout and the current
        // value or "none".
        if (isChecked) { // チェックされた状態の時の処理
          nearFieldLayout.setVisibility(View.VISIBLE); // 野鳥観測鳥近接距離設定用のLayoutを表示
          if (nearFieldDistance == -1) { // 鳥近接距離が設定されていない場合の処理
            nearFieldDistanceValue.setText(getResources().getString(R.string.None)); // 鳥近接距離の表示をなしに設定
          } else { // 鳥近接距離が設定されている場合の処理
            // 距離の表示を更新
            if (nearFieldDistance < 1000) { // 1Km未満の場合
              nearFieldDistanceValue.setText(String.valueOf((int) nearFieldDistance) + getResources().getString(R.string.meter)); // 距離表示を更新
            } else { // 1Km以上の場合
              DecimalFormat distanceFormat = new DecimalFormat("#.000"); // 距離の表示のための数値の書式設定インスタンスを設定
              nearFieldDistanceValue.setText(distanceFormat.format(nearFieldDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離表示を更新
            } // 1Km以上の場合の処理終了
          } // 鳥近接距離が設定されている場合の処理終了
        } else { // チェックが外れた状態の時の処理
          // Unchecking resets the near distance to -1 and removes the NearFieldDistance key
          // through the null put.
          nearFieldLayout.setVisibility(View.INVISIBLE); // 野鳥観測鳥近接距離設定用のLayoutを隠す
          // 鳥近接距離を初期値に設定
          nearFieldDistance = -1;
          // 設定情報のメモリ保存操作を実行
          editor.putString("NearFieldDistance", null);
          editor.apply();
        } // チェックが外れた状態の時の処理
        break; // 野鳥観測の鳥近接距離設定のチェック状態変化を受け取る処理終了

    } // 処理対象のチェックボックスにより動作を変更の終了

  } // チェックボックスのチェック状態の変化を受け取る処理の終了

  // ボタンをクリックした時の動作定義
  @Override
  public void onClick(View v) {

    // The editor and map Uri are shared by the cases below; each case applies only what it
    // changes.
    android.content.SharedPreferences.Editor editor = null; // 個人設定変更のためのインスタンス
    Uri mapUri = null;
    // メモリに保存するための準備として設定情報インスタンスを取得
    SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
    editor = prefs.edit();

    // Save and map actions need a fix; the camera buttons work without one.
    switch (v.getId()) { // 押されたボタンに従って

    // 位置操作のボタンが押された時の処理
    case R.id.SaveFieldPosition: // 野鳥観測地点保存ボタンが押された時
      // 野鳥観測地点を保存する事を利用者に確認する処理
      if (currentLocation != null && currentLocation.getAccuracy() * 0.68 <= 100) {
        // The fix is captured now, so confirming saves the point seen at press time even if
        // currentLocation changes or becomes null while the dialog is open. The guard requires
        // accuracy times 0.68 to be at most 100, i.e. a raw accuracy up to about 147 m.
        final Location confirmedLocation = currentLocation;

        // setCancelable(false) means only the two buttons close the dialog.
        AlertDialog.Builder checkAlert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon)
            .setTitle(getResources().getString(R.string.SaveFieldPosition)).setMessage(getResources().getString(R.string.SaveFieldPositionCheck));

        // YES NO警告アラートの設定
        checkAlert.setPositiveButton(getResources().getString(R.string.check), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            // メモリに保存するための準備として設定情報インスタンスを取得
            SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // 野鳥観測地点の緯度経度情報をメモリに保存
            editor.putString("FiledLatitude", Double.toString(confirmedLocation.getLatitude()));
            // Coordinates are stored as Double.toString strings under the keys FiledLatitude and
            // FiledLongitude; onCreate and CheckFieldPositionMap parse them back with parseDouble.
            editor.putString("FiledLongitude", Double.toString(confirmedLocation.getLongitude()));
            editor.apply();

            // 設定情報の野鳥観測地点の表示を更新
            fieldPositionSavedText.setText(getResources().getString(R.string.FieldPositionSaved) + "\n" + getResources().getString(R.string.Latitude) + ": " + prefs.getString("FiledLatitude", null) + "\n"
                + getResources().getString(R.string.Longitude) + ": " + prefs.getString("FiledLongitude", null));
            // The map button for the stored point is shown only once a point exists, because its
            // handler parses the stored strings.
            checkFieldPositionMapButton.setVisibility(View.VISIBLE); // 設置地点の地図確認ボタンを表示

            // 野鳥観測地点の緯度経度情報を変数に読み込む
            fieldLatitude = Double.parseDouble(prefs.getString("FiledLatitude", null));
            // Values are read back from prefs, which apply has already updated in memory, so the
            // fields match exactly what was stored. updateDistance then recomputes against the
            // confirmed fix.
            fieldLongitude = Double.parseDouble(prefs.getString("FiledLongitude", null));
            // 距離の計算を更新
            updateDistance(confirmedLocation);

          }
        });

        // NOボタンのリスナー定義
        checkAlert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });

        // 保存確認アラートの表示を実行
        checkAlert.show();

      } else {
        // 野鳥観測地点を保存しない場合の処理
        if (currentLocation == null) { // 位置情報が取得できていない場合の処理
          // 警告メッセージ表示
          Toast.makeText(this, getResources().getString(R.string.InvalidPositionData), Toast.LENGTH_SHORT).show();
        } // 位置情報が取得できていない場合の処理終了
        else { // 位置情報の精度が悪い場合の処理
          // 警告メッセージ表示
          Toast.makeText(this, getResources().getString(R.string.InaccuratePositionData), Toast.LENGTH_LONG).show();
        } // 位置情報の精度が悪い場合の処理終了
      } // 野鳥観測地点の保存しない場合の処理終了

      break;

    // Opens the current fix in a map app. Locale.US keeps a '.' decimal separator. For example,
    // 12.5 and -3.25 format as "geo:12.500000,-3.250000?z=18".
    case R.id.CheckMap: // 地図確認ボタンが押された時の処理

      // 現在地の地図アプリを起動する
      if (currentLocation != null) {
        // 地図の緯度経度を指定してインテントを生成する。geo:<緯度>,<経度>?z=<拡大率>
        mapUri = Uri.parse(String.format(Locale.US, "geo:%f,%f?z=18", (float) currentLocation.getLatitude(), (float) currentLocation.getLongitude()));
        // 地図アプリに移動する
        Intent i = new Intent(Intent.ACTION_VIEW, mapUri);
        // Passes the geo Uri to whichever app handles ACTION_VIEW for it.
        startActivity(i);
      } else {
        // 警告メッセージ表示
        Toast.makeText(this, getResources().getString(R.string.InvalidPositionData), Toast.LENGTH_SHORT).show();
      }

      break;

    // Uses the stored strings rather than the fields. This button is GONE until a point is stored,
    // which is what keeps both keys present here. The q= form places a labeled pin at the point
    // and uses prefsName as the label.
    case R.id.CheckFieldPositionMap: // 設定情報の地図確認ボタンが押された時の処理

      // 野鳥観測地点の地図アプリを起動する
      // 地図の緯度経度を指定してインテントを生成する。geo:<緯度>,<経度>?z=<拡大率>
      mapUri = Uri.parse(String.format(Locale.US, "geo:0,0?z=18&q=%f,%f(" + DEFihomeService.prefsName + ")", (float) Double.parseDouble(prefs.getString("FiledLatitude", null)),
          (float) Double.parseDouble(prefs.getString("FiledLongitude", null))));
      // 地図アプリに移動する
      Intent fieldMap = new Intent(Intent.ACTION_VIEW, mapUri);
      // Launches the map app with the pinned stored point.
      startActivity(fieldMap);

      break;

    // 距離設定のボタンが押された時の処理
    case R.id.SaveNearFieldDistance: // 鳥近接距離を保存するボタンが押された時の処理
      // The near distance is saved from the live distance, which is valid only when there is a fix
      // with accuracy times 0.68 at most 100.
      if (currentLocation == null) { // 位置情報が取得できていない場合の処理
        // 警告メッセージ表示
        Toast.makeText(this, getResources().getString(R.string.InvalidPositionData), Toast.LENGTH_SHORT).show();
      } else if (currentLocation.getAccuracy() * 0.68 <= 100) { // 位置測位の精度が価値判断基準内の場合

        // The distance must be at least 50 m and at least 50 m from the away distance. Example:
        // current 120 m with away 150 m fails because the gap is 30 m. When away is -1 (unset),
        // the gap is 121 m and the check passes.
        if (Math.abs(currentDistance - awayFieldDistance) >= 50 && currentDistance >= 50) { // 保存可能な条件を満たす場合の処理

          // 鳥近接距離をメモリに保存
          editor.putString("NearFieldDistance", Double.toString(currentDistance));
          // Stored as a string, e.g. "120.0", matching how onCreate parses it.
          editor.apply();

          // 設定情報の距離も更新
          nearFieldDistance = currentDistance;
          // 設定画面の表示を更新
          if (nearFieldDistance < 1000) { // 1Km未満の場合
            nearFieldDistanceValue.setText(String.valueOf((int) nearFieldDistance) + getResources().getString(R.string.meter)); // 距離表示を更新
          } else { // 1Km以上の場合
            DecimalFormat distanceFormat = new DecimalFormat("#.000"); // 距離の表示のための数値の書式設定インスタンスを設定
            nearFieldDistanceValue.setText(distanceFormat.format(nearFieldDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離表示を更新
          } // 1Km以上の場合の処理終了

        } // 保存可能な条件を満たす場合の処理終了
        else { // 保存不可能な条件を満たす場合の処理

          // メッセージ表示
          Toast.makeText(this, getResources().getString(R.string.WhatIsValidDistanceCondition), Toast.LENGTH_LONG).show();

          // 野鳥観測地点からの距離が50m未満の場合、近接距離を50mに設定する
          if (currentDistance < 50) {

            // メモリに野鳥近接距離の値を保存
            editor.putString("NearFieldDistance", "50");
            // If the observation point is missing, currentDistance is -1, so this branch also runs
            // and the near distance becomes 50.
            editor.apply();

            // 設定情報の近接距離も更新する
            nearFieldDistance = 50;
            // 距離の表示を更新
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
          }

          // 現在の距離が鳥離隔距離に近い場合、鳥離隔距離を50m増やす処理
          if (awayFieldDistance != -1 && Math.abs(currentDistance - awayFieldDistance) < 50) {
            // Example: current 120 m and away 150 m give a 30 m gap, so away moves out to 200 m.
            // Both distances are written, near with its current field value.
            awayFieldDistance = awayFieldDistance + 50; // 鳥離隔距離を50m増やす
            // メモリに保存する値を更新
            editor.putString("NearFieldDistance", Double.toString(nearFieldDistance));
            // Both keys are written together so the stored pair matches the fields after the
            // adjustment.
            editor.putString("AwayFieldDistance", Double.toString(awayFieldDistance));
            editor.apply();
            // 距離の表示を更新
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
          }

        } // 保存不可能な条件を満たす場合の処理終了

      } // 位置測位の精度が価値判断基準内の場合の処理終了
      else { // 位置測位の精度が価値判断基準外の場合の処理

        // 警告メッセージ表示
        Toast.makeText(this, getResources().getString(R.string.InaccuratePositionData), Toast.LENGTH_LONG).show();

      } // 位置測位の精度が価値判断基準外の場合の処理終了
      break; // 鳥近接距離を保存するボタンが押された時の処理終了

    case R.id.SaveAwayFieldDistance: // 鳥離隔距離を保存するボタンが押された時の処理
      // Mirrors SaveNearFieldDistance with the roles swapped: the away distance is saved from the
      // live distance under the same fix and accuracy checks.
      if (currentLocation == null) { // 位置情報が取得できていない場合の処理
        // 警告メッセージ表示
        Toast.makeText(this, getResources().getString(R.string.InvalidPositionData), Toast.LENGTH_SHORT).show();
      } else if (currentLocation.getAccuracy() * 0.68 <= 100) { // 位置測位の精度が価値判断基準内の場合

        // Example: current 300 m with near 280 m fails the 50 m gap; current 40 m fails the 50 m
        // minimum.
        if (Math.abs(currentDistance - nearFieldDistance) >= 50 && currentDistance >= 50) { // 保存可能な条件を満たす場合の処理

          // 鳥離隔距離をメモリに保存
          editor.putString("AwayFieldDistance", Double.toString(currentDistance));
          editor.apply();

          // 設定情報の距離も更新
          awayFieldDistance = currentDistance;
          // 設定画面の表示を更新
          if (awayFieldDistance < 1000) { // 1Km未満の場合
            awayFieldDistanceValue.setText(String.valueOf((int) awayFieldDistance) + getResources().getString(R.string.meter)); // 距離表示を更新
          } else { // 1Km以上の場合
            DecimalFormat distanceFormat = new DecimalFormat("#.000"); // 距離の表示のための数値の書式設定インスタンスを設定
            awayFieldDistanceValue.setText(distanceFormat.format(awayFieldDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離表示を更新
          } // 1Km以上の場合の処理終了

        } // 保存可能な条件を満たす場合の処理終了
        else { // 保存不可能な条件を満たす場合の処理

          // メッセージ表示
          Toast.makeText(this, getResources().getString(R.string.WhatIsValidDistanceCondition), Toast.LENGTH_LONG).show();

          // 野鳥観測地点からの距離が50m未満の場合、離隔距離を50mに設定する
          if (currentDistance < 50) {

            // メモリに野鳥離隔距離の値を保存
            editor.putString("AwayFieldDistance", "50");
            // When the live distance is below 50 m, the away distance is set to the 50 m floor
            // instead.
            editor.apply();

            // 設定情報の離隔距離も更新する
            awayFieldDistance = 50;
            // 距離の表示を更新
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
          }

          // 現在の距離が鳥近接距離に近い場合、鳥近接距離を50m増やす処理
          if (nearFieldDistance != -1 && Math.abs(currentDistance - nearFieldDistance) < 50) {
            // Example: current 300 m and near 280 m give a 20 m gap, so near becomes 330 m. Both
            // keys are then stored.
            nearFieldDistance = nearFieldDistance + 50; // 鳥近接距離を50m増やす
            // メモリに保存する値を更新
            editor.putString("NearFieldDistance", Double.toString(nearFieldDistance));
            editor.putString("AwayFieldDistance", Double.toString(awayFieldDistance));
            editor.apply();
            // 距離の表示を更新
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
          }

        } // 保存不可能な条件を満たす場合の処理終了
      } // 位置測位の精度が価値判断基準内の場合の処理終了
      else { // 位置測位の精度が価値判断基準外の場合の処理
        // 警告メッセージ表示
        Toast.makeText(this, getResources().getString(R.string.InaccuratePositionData), Toast.LENGTH_LONG).show();
      } // 位置測位の精度が価値判断基準外の場合の処理終了
      break; // 鳥離隔距離を保存するボタンが押された時の処理終了

    // Picks the camera linked to the near distance from cameraNames, where position 0 means none.
    case R.id.RelatedCameraWhenNearField: // 鳥近接距離での連動カメラを設定するボタンが押された時の処理

      // 選択リストの表示
      if (nearFieldCameraIndex == -1) {
        // No linked camera preselects position 0, the "none" entry.
        selectedCameraIndex = 0;
      } else {
        // Example: camera index 2 preselects list position 3.
        selectedCameraIndex = nearFieldCameraIndex + 1; // ラジオボタンのインデックス値は1プラスして使用
      }
      // selectedCameraIndex is read as the checked list position while the builder is made and is
      // then reset to the stored camera index. Confirming without tapping an item therefore saves
      // the current choice unchanged.
      AlertDialog.Builder selectCameraAlert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon)
          .setTitle(R.string.SelectCameraViewTitle).setSingleChoiceItems(cameraNames, selectedCameraIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Converts the list position to a camera index: position 0 gives -1 (none) and
              // position 3 gives camera 2.
              selectedCameraIndex = which - 1; // 「無し」を選択した時はインデックス値は-1となり、カメラインデックス値はそれより1少なくなる
            }

      });
      // 選択を変更せずに決定した場合は現在のカメラインデックス値を保存する
      selectedCameraIndex = nearFieldCameraIndex;

      // 選択ボタンのリスナー定義
      selectCameraAlert.setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {

        // Saves the index, updates the field, and shows the name stored under CameraName_<index>,
        // falling back to the default camera name.
        public void onClick(DialogInterface dialog, int which) {

          // メモリに保存するための準備として設定情報インスタンスを取得
          SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();

          // 選択したカメラを記録データに保存
          editor.putInt("CameraWhenNearField", selectedCameraIndex);
          editor.apply();
          // Keeps the field in step with the stored value, so the next dialog preselects this
          // choice.
          nearFieldCameraIndex = selectedCameraIndex;

          // ダイアログボックスの表示を更新
          if (selectedCameraIndex == -1) { // 「無し」を選択した場合
            nearFieldCameraNameText.setText(getResources().getString(R.string.None));
          } else { // カメラ一覧から選択した場合
            // The name is read back through the just-applied CameraWhenNearField value.
            nearFieldCameraNameText.setText(prefs.getString("CameraName_" + prefs.getInt("CameraWhenNearField", -1), getResources().getString(R.string.DefaultCameraName)));
          }

        }

      });

      // ボタンのリスナー定義
      DialogInterface.OnClickListener cancelTeachingMenuListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      };

      // NOボタンのリスナー定義
      selectCameraAlert.setNegativeButton(R.string.Cancel, cancelTeachingMenuListener);
      // Cancel does nothing, so the stored camera and the field stay as they were.
      selectCameraAlert.show();

      break; // 鳥近接距離での連動カメラを設定するボタンが押された時の処理終了

    // Same flow as the near-camera case, but it stores under CameraWhenAwayField and updates
    // awayFieldCameraIndex.
    case R.id.RelatedCameraWhenAwayField: // 鳥離隔距離での連動カメラを設定するボタンが押された時の処理

      // 選択リストの表示
      if (awayFieldCameraIndex == -1) {
        selectedCameraIndex = 0;
      } else {
        selectedCameraIndex = awayFieldCameraIndex + 1; // ラジオボタンのインデックス値は1プラスして使用
      }
      AlertDialog.Builder selectAwayCameraAlert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog)).setCancelable(false).setIcon(R.drawable.appicon)
          .setTitle(R.string.SelectCameraViewTitle).setSingleChoiceItems(cameraNames, selectedCameraIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Position 0 maps to -1 (none); other positions map to camera index position minus
              // one.
              selectedCameraIndex = which - 1; // 「無し」を選択した時はインデックス値は-1となり、カメラインデックス値はそれより1少なくなる
            }

      });
      // 選択を変更せずに決定した場合は現在のカメラインデックス値を保存する
      selectedCameraIndex = awayFieldCameraIndex;

      // 選択ボタンのリスナー定義
      selectAwayCameraAlert.setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {

        // Persists the chosen away camera and refreshes its label the same way as the near case.
        public void onClick(DialogInterface dialog, int which) {

          // メモリに保存するための準備として設定情報インスタンスを取得
          SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();

          // 選択したカメラを記録データに保存
          editor.putInt("CameraWhenAwayField", selectedCameraIndex);
          editor.apply();
          // Syncs the field so the next dialog opens on this choice.
          awayFieldCameraIndex = selectedCameraIndex;

          // ダイアログボックスの表示を更新
          if (selectedCameraIndex == -1) { // 「無し」を選択した場合
            awayFieldCameraNameText.setText(getResources().getString(R.string.None));
          } else { // カメラ一覧から選択した場合
            awayFieldCameraNameText.setText(prefs.getString("CameraName_" + prefs.getInt("CameraWhenAwayField", -1), getResources().getString(R.string.DefaultCameraName)));
          }

        }

      });

      // ボタンのリスナー定義
      DialogInterface.OnClickListener cancelTeachingMenuListener2 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      };

      // NOボタンのリスナー定義
      selectAwayCameraAlert.setNegativeButton(R.string.Cancel, cancelTeachingMenuListener2);
      selectAwayCameraAlert.show();

      break; // 鳥離隔距離での連動カメラを設定するボタンが押された時の処理終了

    } // 押されたボタンに従っての処理終了

  } // ボタンをクリックした時の動作定義の終了

  // 端末操作がされた場合に処理する定義
  @Override
  public boolean onTouch(View phoneScreen, MotionEvent screenSwiped) {

    // 設定変更のためのインスタンス
    android.content.SharedPreferences.Editor editor = null;
    // メモリに保存するための準備として設定情報インスタンスを取得
    SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
    // One editor is shared by the cases; each ACTION_UP branch applies its own writes.
    editor = prefs.edit();

    // 操作のあったビューに従って条件分岐
    switch (phoneScreen.getId()) {

    // Any ACTION_UP or ACTION_MOVE delivered to the background layout itself clears all four
    // flags, which makes every adjuster loop exit at its next check.
    case R.id.PositioningSettingLayout: // 位置情報関係の設定画面の場合の処理

      // タッチの終了または移動を識別した場合の処理
      if (screenSwiped.getAction() == MotionEvent.ACTION_UP || screenSwiped.getAction() == MotionEvent.ACTION_MOVE) {
        // 設定値を変更するボタンの長押しの処理を停止
        increasingNearField = false;
        // The flags are volatile, so the worker threads see the cleared values on their next loop
        // test.
        decreasingNearField = false;
        increasingAwayField = false;
        decreasingAwayField = false;

      } // 画面の移動を識別した場合の処理

      break; // 位置情報関係の設定画面の場合の処理

    // Press-and-hold on the increase-near button: ACTION_DOWN starts the adjuster thread and
    // ACTION_UP stops it and validates the result.
    case R.id.IncreaseNearFieldDistance: // 鳥近接距離を増やすボタンが押された場合の処理

      // タッチされている位置の画面移動開始を識別した場合の処理
      if (screenSwiped.getAction() == MotionEvent.ACTION_DOWN) {
        // 鳥近接距離を変更するボタンの長押し処理を実行
        decreasingNearField = false;
        // The other three flags are cleared before this one is set, so a loop started by another
        // button stops too.
        increasingAwayField = false;
        decreasingAwayField = false;
        // The flag is set before the thread starts, so the thread's first loop test sees it as
        // true.
        increasingNearField = true;
        // スレッドを動作させ、鳥近接距離を増やす
        startIncreasingNearField();
      }

      // タッチされている位置の画面移動終了を識別した場合の処理
      if (screenSwiped.getAction() == MotionEvent.ACTION_UP) {
        // 鳥近接距離を変更するボタンの長押しの処理を停止
        increasingNearField = false;
        decreasingNearField = false;
        increasingAwayField = false;
        decreasingAwayField = false;

        // 鳥近接距離と鳥離隔距離の差が50m未満、または鳥近接距離が50m未満の場合は、鳥離隔距離を鳥近接距離から50m離す
        if (Math.abs(nearFieldDistance - awayFieldDistance) < 50 || nearFieldDistance < 50) {
          // Rule: near must be at least 50 m and at least 50 m from away; otherwise away is moved
          // to near + 50. Example: near 300 m and away 320 m give away 350 m. With away unset (-1)
          // and near 30 m, the gap is 31 m, so away also becomes 80 m.
          if (feedbackToast == null) { // まだ一度もこの警告を表示していない場合
            feedbackToast = Toast.makeText(this, getResources().getString(R.string.WhatIsValidDistanceCondition), Toast.LENGTH_LONG);
            feedbackToast.setGravity(Gravity.CENTER, 0, 0);
            feedbackToast.show();
            // The warning is shown in the center of the screen before the away distance is moved.
            awayFieldDistance = nearFieldDistance + 50; // 鳥離隔距離を鳥近接距離から50m離す
          } else { // 既にこの警告を表示している場合
            feedbackToast.setText(getResources().getString(R.string.WhatIsValidDistanceCondition)); // メッセージを設定
            feedbackToast.setGravity(Gravity.CENTER, 0, 0);
            feedbackToast.show();
            // 鳥離隔距離を鳥近接距離から50m離す
            awayFieldDistance = nearFieldDistance + 50;
          }
          // The away distance is written only when it was moved. The near distance is written
          // below in both branches.
          editor.putString("AwayFieldDistance", Double.toString(awayFieldDistance)); // 鳥離隔距離をメモリに保存
        } else { // 設定可能な場合は

          if (feedbackToast != null) { // 既にこの警告を表示している場合
            feedbackToast.cancel(); // 表示されていたToastを非表示にする
          }
        } // 設定可能な場合の処理終了

        // The near distance is saved in both branches, followed by one apply and one redraw.
        editor.putString("NearFieldDistance", Double.toString(nearFieldDistance)); // 鳥近接距離をメモリに保存
        editor.apply();
        // 距離設定値の表示を更新
        messageHandler.sendMessage(messageHandler.obtainMessage(1));

      } // 画面の移動終了を識別した場合の処理

      break; // 鳥近接距離を増やすボタンが押された場合の処理

    // Press-and-hold on the decrease-near button. Its worker thread already clamps to 50 m when it
    // ends, and release clamps again here.
    case R.id.DecreaseNearFieldDistance: // 鳥近接距離を減らすボタンが押された場合の処理

      // タッチされている位置の画面移動開始を識別した場合の処理
      if (screenSwiped.getAction() == MotionEvent.ACTION_DOWN) {
        // 鳥近接距離を変更するボタンの長押し処理を実行
        increasingNearField = false;
        increasingAwayField = false;
        decreasingAwayField = false;
        // Set after the other three flags are cleared, so only the decreasing-near loop keeps
        // running.
        decreasingNearField = true;
        // スレッドを動作させ、鳥近接距離を減らす
        startDecreasingNearField();
      }

      // タッチされている位置の画面移動終了を識別した場合の処理
      if (screenSwiped.getAction() == MotionEvent.ACTION_UP) {
        // 鳥近接距離を変更するボタンの長押しの処理を停止
        increasingNearField = false;
        decreasingNearField = false;
        increasingAwayField = false;
        decreasingAwayField = false;

        // 鳥近接距離が50m未満の場合は50mに設定
        if (nearFieldDistance < 50) {
          // Release clamps near to at least 50 m before the gap rule is checked. Example: near 50
          // m and away 80 m give a 30 m gap, so away becomes 100 m.
          nearFieldDistance = 50;
        }
        // 鳥近接距離と鳥離隔距離の差が50m未満、または鳥近接距離が50m未満の場合は、鳥離隔距離を鳥近接距離から50m離す
        if (Math.abs(nearFieldDistance - awayFieldDistance) < 50 || nearFieldDistance < 50) {
          if (feedbackToast == null) { // まだ一度もこの警告を表示していない場合
            feedbackToast = Toast.makeText(this, getResources().getString(R.string.WhatIsValidDistanceCondition), Toast.LENGTH_LONG);
            feedbackToast.setGravity(Gravity.CENTER, 0, 0);
            feedbackToast.show();
          } else { // 既にこの警告を表示している場合
            feedbackToast.setText(getResources().getString(R.string.WhatIsValidDistanceCondition)); // メッセージを設定
            feedbackToast.setGravity(Gravity.CENTER, 0, 0);
            feedbackToast.show();
          }
          // 鳥離隔距離を鳥近接距離から50m離す
          awayFieldDistance = nearFieldDistance + 50;
          // 野鳥近接距離と離隔距離をメモリに保存
          editor.putString("NearFieldDistance", Double.toString(nearFieldDistance));
          // Both values are saved together because the away distance was moved.
          editor.putString("AwayFieldDistance", Double.toString(awayFieldDistance));
          editor.apply();
          // 距離設定値の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));
        } else { // 設定可能な場合は

          // A valid value dismisses any warning still on screen, then only the near distance is
          // saved.
          if (feedbackToast != null) { // 既にこの警告を表示している場合
            feedbackToast.cancel(); // 表示されていたToastを非表示にする
          }

          // 野鳥近接距離をメモリに保存
          editor.putString("NearFieldDistance", Double.toString(nearFieldDistance)); // 鳥近接距離をメモリに保存
          editor.apply();
          // 距離設定値の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));
        } // 設定可能な場合の処理終了

      } // 画面の移動終了を識別した場合の処理

      break; // 鳥近接距離を減らすボタンが押された場合の処理

    // Press-and-hold on the increase-away button. On release, a conflict moves the near distance
    // to away + 50.
    case R.id.IncreaseAwayFieldDistance: // 鳥離隔距離を増やすボタンが押された場合の処理

      // タッチされている位置の画面移動開始を識別した場合の処理
      if (screenSwiped.getAction() == MotionEvent.ACTION_DOWN) {
        // 鳥離隔距離を変更するボタンの長押し処理を実行
        increasingAwayField = true;
        // The other flags are cleared to stop any other running adjuster.
        increasingNearField = false;
        decreasingNearField = false;
        decreasingAwayField = false;
        // スレッドを動作させ、鳥離隔距離を増やす
        startIncreasingAwayField();
      }

      // タッチされている位置の画面移動終了を識別した場合の処理
      if (screenSwiped.getAction() == MotionEvent.ACTION_UP) {
        // 鳥離隔距離を変更するボタンの長押しの処理を停止
        increasingNearField = false;
        decreasingNearField = false;
        increasingAwayField = false;
        decreasingAwayField = false;

        // 鳥近接距離と鳥離隔距離の差が50m未満、または鳥離隔距離が50m未満の場合は、鳥近接距離を鳥離隔距離より50m大きくする
        if (Math.abs(nearFieldDistance - awayFieldDistance) < 50 || awayFieldDistance < 50) {
          // Example: away 400 m and near 420 m give a 20 m gap, so near becomes 450 m.
          if (feedbackToast == null) { // まだ一度もこの警告を表示していない場合
            feedbackToast = Toast.makeText(this, getResources().getString(R.string.WhatIsValidDistanceCondition), Toast.LENGTH_LONG);
            feedbackToast.setGravity(Gravity.CENTER, 0, 0);
            feedbackToast.show();
            // The near distance is set to 50 m more than the away distance.
            nearFieldDistance = awayFieldDistance + 50; // 鳥近接距離を鳥離隔距離より50m大きくする
          } else { // 既にこの警告を表示している場合
            feedbackToast.setText(getResources().getString(R.string.WhatIsValidDistanceCondition)); // メッセージを設定
            feedbackToast.setGravity(Gravity.CENTER, 0, 0);
            feedbackToast.show();
            // 鳥近接距離を鳥離隔距離より50m大きくする
            nearFieldDistance = awayFieldDistance + 50;
          }
          // 鳥近接距離と鳥離隔距離をメモリに保存
          editor.putString("NearFieldDistance", Double.toString(nearFieldDistance));
          // Both values are written because the near distance was moved.
          editor.putString("AwayFieldDistance", Double.toString(awayFieldDistance));
          editor.apply();
          // 距離設定値の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));
        } else { // 設定可能な場合の処理

          if (feedbackToast != null) { // 既にこの警告を表示している場合
            feedbackToast.cancel(); // 表示されていたToastを非表示にする
          }

          // A valid away distance is saved alone, and the redraw shows the final value.
          editor.putString("AwayFieldDistance", Double.toString(awayFieldDistance)); // 鳥離隔距離をメモリに保存
          editor.apply();
          // 距離設定値の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));
        } // 設定可能な場合の処理の終了

      } // 画面の移動終了を識別した場合の処理

      break; // 鳥離隔距離を増やすボタンが押された場合の処理

    // Press-and-hold on the decrease-away button. Release clamps away to at least 50 m and then
    // applies the gap rule by moving the near distance.
    case R.id.DecreaseAwayFieldDistance: // 鳥離隔距離を減らすボタンが押された場合の処理

      // タッチされている位置の画面移動開始を識別した場合の処理
      if (screenSwiped.getAction() == MotionEvent.ACTION_DOWN) {
        // 鳥離隔距離を変更するボタンの長押し処理を実行
        increasingNearField = false;
        increasingAwayField = false;
        decreasingNearField = false;
        // Set last, after clearing the others, so only the decreasing-away loop continues.
        decreasingAwayField = true;
        // スレッドを動作させ、鳥離隔距離を減らす
        startDecreasingAwayField();
      }

      // タッチされている位置の画面移動終了を識別した場合の処理
      if (screenSwiped.getAction() == MotionEvent.ACTION_UP) {
        // 鳥離隔距離を変更するボタンの長押しの処理を停止
        increasingNearField = false;
        decreasingNearField = false;
        increasingAwayField = false;
        decreasingAwayField = false;

        // 鳥離隔距離が50m未満の場合は50mに設定
        if (awayFieldDistance < 50) {
          // Example: a value of -480 m left by a 500 m step becomes 50 m here.
          awayFieldDistance = 50;
        }
        // 鳥近接距離と鳥離隔距離の差が50m未満、または鳥離隔距離が50m未満の場合は、鳥近接距離を鳥離隔距離より50m大きくする
        if (Math.abs(nearFieldDistance - awayFieldDistance) < 50 || awayFieldDistance < 50) {
          // Example: away 50 m and near 70 m give a 20 m gap, so near becomes 100 m.
          if (feedbackToast == null) { // まだ一度もこの警告を表示していない場合
            feedbackToast = Toast.makeText(this, getResources().getString(R.string.WhatIsValidDistanceCondition), Toast.LENGTH_LONG);
            feedbackToast.setGravity(Gravity.CENTER, 0, 0);
            feedbackToast.show();
          } else { // 既にこの警告を表示している場合
            feedbackToast.setText(getResources().getString(R.string.WhatIsValidDistanceCondition)); // メッセージを設定
            feedbackToast.setGravity(Gravity.CENTER, 0, 0);
            feedbackToast.show();
          }
          // 鳥近接距離を鳥離隔距離より50m大きくする
          nearFieldDistance = awayFieldDistance + 50;
          // 鳥近接距離と鳥離隔距離をメモリに保存
          editor.putString("NearFieldDistance", Double.toString(nearFieldDistance));
          // Both values are stored, since the near distance changed.
          editor.putString("AwayFieldDistance", Double.toString(awayFieldDistance));
          editor.apply();
          // 距離設定値の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));
        } else {

          if (feedbackToast != null) { // 既にこの警告を表示している場合
            feedbackToast.cancel(); // 表示されていたToastをキャンセル
          }

          // 鳥離隔距離をメモリに保存
          editor.putString("AwayFieldDistance", Double.toString(awayFieldDistance)); // 鳥離隔距離をメモリに保存
          // Only the away distance changed, so only it is stored.
          editor.apply();
          // 距離設定値の表示を更新
          messageHandler.sendMessage(messageHandler.obtainMessage(1));
        }

      } // 画面の移動終了を識別した場合の処理

      break; // 鳥離隔距離を減らすボタンが押された場合の処理

    } // 操作のあったビューに従って条件分岐の終了

    return true; // falseの場合、検出したタッチ動作を処理せず、クリック操作として受け取る（OnTouchListenerでtrueの場合、OnClickListenerは動作しない）

  } // 端末操作がされた場合に処理する定義終了

  /**
   * Activity生成時に呼び出される 各種初期化処理を行う
   *
   * @param savedInstanceState 保存された状態
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the views and listeners first, then restores each setting from the preferences.
    super.onCreate(savedInstanceState);

    // 画面のレイアウトをアクティビティ用に設定
    setContentView(R.layout.positioning_setting_screen);
    // 画面がスリープしない設定を有効に
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // locationManagerのインスタンス取得
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    // 位置情報測位を使用するかのチェックボックスのオブジェクトを取得
    positioningCheckBox = findViewById(R.id.PositioningActivate);
    // チェックボタンのタッチ待ち受けを開始
    positioningCheckBox.setOnCheckedChangeListener(this);

    // 位置情報関係の設定画面のLayoutを取得、タッチの動作待ちを開始する
    positioningLayout = findViewById(R.id.PositioningSettingLayout);
    // The layout gets a touch listener so UP and MOVE on the background can stop the adjuster
    // threads.
    positioningLayout.setOnTouchListener(this);

    // 位置情報の設定表示を変更するテキストビューのオブジェクトを参照する
    positionValueText = findViewById(R.id.PositionValue);

    // 野鳥観測地点保存ボタンの参照用オブジェクトを取得し、クリック待ちを開始する
    saveFieldPositionButton = findViewById(R.id.SaveFieldPosition);
    saveFieldPositionButton.setOnClickListener(this);

    // 現在地地図確認ボタンの参照用オブジェクトを取得し、クリック待ちを開始する
    checkMapButton = findViewById(R.id.CheckMap);
    checkMapButton.setOnClickListener(this);

    // 設定情報の設置場所表示のテキストオブジェクトを取得
    fieldPositionSavedText = findViewById(R.id.FieldPositionSavedText);

    // 設置地点の地図確認ボタンの参照用オブジェクトを取得し、クリック待ちを開始する
    checkFieldPositionMapButton = findViewById(R.id.CheckFieldPositionMap);
    checkFieldPositionMapButton.setOnClickListener(this);

    // 現在地の野鳥観測地点からの距離を表示しているテキストのオブジェクトを参照する
    currentDistanceView = findViewById(R.id.CurrentDistanceFromField);
    // A second copy of the live distance, shown in the distance-setting area; updateDistance keeps
    // both views in step.
    currentDistanceView2 = findViewById(R.id.CurrentDistanceFromField_1);

    // 鳥近接距離の距離を表示しているテキストのオブジェクトを参照する
    nearFieldDistanceValue = findViewById(R.id.NearFieldDistanceDirectValue);
    // 鳥離隔距離の距離を表示しているテキストのオブジェクトを参照する
    awayFieldDistanceValue = findViewById(R.id.AwayFieldDistanceDirectValue);

    // 鳥近接距離保存ボタンの参照用オブジェクトを取得し、クリック待ちを開始する
    saveNearFieldDistanceButton = findViewById(R.id.SaveNearFieldDistance);
    saveNearFieldDistanceButton.setOnClickListener(this);

    // 鳥離隔距離保存ボタンの参照用オブジェクトを取得し、クリック待ちを開始する
    saveAwayFieldDistanceButton = findViewById(R.id.SaveAwayFieldDistance);
    saveAwayFieldDistanceButton.setOnClickListener(this);

    // 鳥近接距離を増やすボタンの参照用オブジェクトを取得し、長押しの動作待ちを開始する
    increaseNearFieldButton = findViewById(R.id.IncreaseNearFieldDistance);
    // The four adjust buttons use touch listeners rather than click listeners, because holding
    // them must start and stop the worker threads.
    increaseNearFieldButton.setOnTouchListener(this);
    // 鳥近接距離を減らすボタンの参照用オブジェクトを取得し、長押しの動作待ちを開始する
    decreaseNearFieldButton = findViewById(R.id.DecreaseNearFieldDistance);
    decreaseNearFieldButton.setOnTouchListener(this);

    // 鳥離隔距離を増やすボタンの参照用オブジェクトを取得し、長押しの動作待ちを開始する
    increaseAwayFieldButton = findViewById(R.id.IncreaseAwayFieldDistance);
    increaseAwayFieldButton.setOnTouchListener(this);
    // 鳥離隔距離を減らすボタンの参照用オブジェクトを取得し、長押しの動作待ちを開始する
    decreaseAwayFieldButton = findViewById(R.id.DecreaseAwayFieldDistance);
    decreaseAwayFieldButton.setOnTouchListener(this);

    // 鳥近接距離到達時の連動動作カメラ名表示用のテキスト参照を取得
    nearFieldCameraNameText = findViewById(R.id.CameraNameWhenNearField);
    // 鳥離隔距離到達時の連動動作カメラ名表示用のテキスト参照を取得
    awayFieldCameraNameText = findViewById(R.id.CameraNameWhenAwayField);

    // 鳥近接距離到達時の連動動作カメラ名のボタン参照を取得し、クリック待ちの動作を実施
    relatedCameraNearButton = findViewById(R.id.RelatedCameraWhenNearField);
    relatedCameraNearButton.setOnClickListener(this);

    // 鳥離隔距離到達時の連動動作カメラ名のボタン参照を取得し、クリック待ちの動作を実施
    relatedCameraAwayButton = findViewById(R.id.RelatedCameraWhenAwayField);
    relatedCameraAwayButton.setOnClickListener(this);

    // 鳥近接距離設定選択チェックボックスの参照を取得しクリック待ちの動作を実施
    nearFieldSettingCheckBox = findViewById(R.id.NearFieldSettingActivate);
    // The checkbox listeners are attached before the restore below, so setChecked calls there also
    // run onCheckedChanged.
    nearFieldSettingCheckBox.setOnCheckedChangeListener(this);

    // 鳥離隔距離設定選択チェックボックスの参照を取得しクリック待ちの動作を実施
    awayFieldSettingCheckBox = findViewById(R.id.AwayFieldSettingActivate);
    // Attached before the restore for the same reason as the near checkbox.
    awayFieldSettingCheckBox.setOnCheckedChangeListener(this);

    // 鳥近接距離設定のLayoutの参照を変数に設定
    nearFieldLayout = findViewById(R.id.NearFieldSettingLayout);
    // 鳥離隔距離設定のLayoutの参照を変数に設定
    awayFieldLayout = findViewById(R.id.AwayFieldSettingLayout);

    // メモリに保存されている設定を参照するための準備として設定情報インスタンスを取得
    SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
    // 位置測位サービスの使用設定を設定情報から取得
    DEFihomeService.positioningActive = prefs.getBoolean("PositioningActivate", false);
    // Restores the saved positioning state into the static flag that onResume and onRestart read.
    if (DEFihomeService.positioningActive) { // メモリに保存されている値を読み込んで位置測位サービスの使用状態に従った画面表示処理
      // This setChecked runs onCheckedChanged, which checks both providers and either registers
      // the listeners or turns positioning off and opens the location settings.
      positioningCheckBox.setChecked(true);

    } else { // 位置測位サービスを使っていない場合の処理
      // The layout is hidden directly here rather than relying on a checkbox callback.
      positioningCheckBox.setChecked(false); // 位置測位サービスの使用状態を表示をチェック無しに
      positioningLayout.setVisibility(View.INVISIBLE); // 設定表示範囲を隠す
    } // 位置測位サービスを使っていない場合の処理終了

    // 野鳥観測地点の情報が設定されている場合の処理
    if (prefs.getString("FiledLatitude", null) != null && prefs.getString("FiledLongitude", null) != null) {

      // 設定情報の設置場所表示を更新
      fieldPositionSavedText.setText(getResources().getString(R.string.FieldPositionSaved) + "\n" + getResources().getString(R.string.Latitude) + ": " + prefs.getString("FiledLatitude", null) + "\n"
          + getResources().getString(R.string.Longitude) + ": " + prefs.getString("FiledLongitude", null));
      // The map button is shown only when both coordinate keys exist.
      checkFieldPositionMapButton.setVisibility(View.VISIBLE); // 設置地点の地図確認ボタンを表示

      // 野鳥観測地点の緯度経度情報を変数に読み込む
      fieldLatitude = Double.parseDouble(prefs.getString("FiledLatitude", null));
      // Loads the stored point into the fields that updateDistance compares against.
      fieldLongitude = Double.parseDouble(prefs.getString("FiledLongitude", null));
    } // 野鳥観測地点の情報が設定されている場合の処理終了
    else { // 野鳥観測地点の情報が設定されていない場合の処理

      // 設定情報の設置場所表示を更新
      fieldPositionSavedText.setText(getResources().getString(R.string.FieldPositionNotSaved));
      // GONE removes the button entirely, so the CheckFieldPositionMap handler cannot run without
      // stored coordinates.
      checkFieldPositionMapButton.setVisibility(View.GONE); // 設置地点の地図確認ボタンを非表示

    } // 野鳥観測地点の情報が設定されていない場合の処理終了

    // 鳥近接距離が設定されている場合の処理
    if (prefs.getString("NearFieldDistance", null) != null) {
      // 鳥近接距離の値を読み込み
      nearFieldDistance = Double.parseDouble(prefs.getString("NearFieldDistance", null));
      // 鳥近接距離設定選択チェックボックスをチェック済みの状態に
      nearFieldSettingCheckBox.setChecked(true);
      // 鳥近接距離設定のLayoutを表示
      nearFieldLayout.setVisibility(View.VISIBLE);
      // 鳥近接距離設定の表示を設定情報を反映した状態に
      if (nearFieldDistance < 1000) { // 1Km未満の場合
        // setChecked(true) above has already run onCheckedChanged, which formatted this text from
        // the parsed value; this writes the same text again.
        nearFieldDistanceValue.setText(String.valueOf((int) nearFieldDistance) + getResources().getString(R.string.meter)); // 距離表示を更新
      } else { // 1Km以上の場合
        DecimalFormat distanceFormat = new DecimalFormat("#.000"); // 距離の表示のための数値の書式設定インスタンスを設定
        nearFieldDistanceValue.setText(distanceFormat.format(nearFieldDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離表示を更新
      } // 1Km以上の場合の処理終了
    } // 鳥近接距離が設定されている場合の処理終了
    else { // 鳥近接距離が設定されていない場合の処理
      // 鳥近接距離設定選択チェックボックスをチェック無しの状態に
      nearFieldSettingCheckBox.setChecked(false);
      // 鳥近接距離設定のLayoutを隠す
      nearFieldLayout.setVisibility(View.INVISIBLE);
      // 鳥近接距離設定の表示を設定情報を反映した状態に
      nearFieldDistanceValue.setText(getResources().getString(R.string.None));
      // 鳥近接距離の値を設定
      nearFieldDistance = -1;
    } // 鳥近接距離が設定されていない場合の処理終了

    // 鳥離隔距離が設定されている場合の処理
    if (prefs.getString("AwayFieldDistance", null) != null) {
      // 鳥離隔距離の値を読み込み
      awayFieldDistance = Double.parseDouble(prefs.getString("AwayFieldDistance", null));
      // 鳥離隔距離設定選択チェックボックスをチェック済みの状態に
      awayFieldSettingCheckBox.setChecked(true);
      // 鳥離隔距離設定のLayoutを表示
      awayFieldLayout.setVisibility(View.VISIBLE);
      // 鳥離隔距離設定の表示を設定情報を反映した状態に
      if (awayFieldDistance < 1000) { // 1Km未満の場合
        // Same meters and km formatting as the near distance, applied to the restored away value.
        awayFieldDistanceValue.setText(String.valueOf((int) awayFieldDistance) + getResources().getString(R.string.meter)); // 距離表示を更新
      } else { // 1Km以上の場合
        DecimalFormat distanceFormat = new DecimalFormat("#.000"); // 距離の表示のための数値の書式設定インスタンスを設定
        awayFieldDistanceValue.setText(distanceFormat.format(awayFieldDistance / 1000) + getResources().getString(R.string.kilometer)); // 距離表示を更新
      } // 1Km以上の場合の処理終了
    } // 鳥離隔距離が設定されている場合の処理終了
    else { // 鳥離隔距離が設定されていない場合の処理
      // 鳥離隔距離設定選択チェックボックスをチェック無しの状態に
      awayFieldSettingCheckBox.setChecked(false);
      // 鳥離隔距離設定のLayoutを隠す
      awayFieldLayout.setVisibility(View.INVISIBLE);
      // 鳥離隔距離設定の表示を設定情報を反映した状態に
      awayFieldDistanceValue.setText(getResources().getString(R.string.None));
      // 鳥離隔距離の値を設定
      awayFieldDistance = -1;
    } // 鳥離隔距離が設定されていない場合の処理終了

    // データリストと表示名
    // 最初に1つ「無し」の選択肢を追加
    cameraNames = new String[prefs.getInt("NumberOfCameras", 0) + 1];
    // The array has NumberOfCameras + 1 entries with the "none" label first. Example: 3 cameras
    // give ["none", name0, name1, name2].
    cameraNames[0] = getResources().getString(R.string.None);
    // Runs from 1 to the stored count inclusive, so each camera i lands at position i + 1.
    for (int listIndex = 1; listIndex <= prefs.getInt("NumberOfCameras", 0); listIndex++) {
      // Camera names are read with the zero-based key CameraName_<listIndex - 1>, with the default
      // name when a key is missing.
      cameraNames[listIndex] = prefs.getString("CameraName_" + (listIndex - 1), getResources().getString(R.string.DefaultCameraName));
    }

    // 鳥近接距離到達時の連動動作カメラインデックスの値を設定情報から取得
    nearFieldCameraIndex = prefs.getInt("CameraWhenNearField", -1);
    // 鳥離隔距離到達時の連動動作カメラインデックスの値を設定情報から取得
    awayFieldCameraIndex = prefs.getInt("CameraWhenAwayField", -1);

    // 鳥近接距離到達時の連動動作カメラ名表示
    if (nearFieldCameraIndex == -1) {
      nearFieldCameraNameText.setText(getResources().getString(R.string.None));
    } else {
      // Shows the stored name of the linked near camera, or the default name if that key is
      // absent.
      nearFieldCameraNameText.setText(prefs.getString("CameraName_" + prefs.getInt("CameraWhenNearField", -1), getResources().getString(R.string.DefaultCameraName)));
    }

    // 鳥離隔距離到達時の連動動作カメラ名表示
    if (awayFieldCameraIndex == -1) {
      awayFieldCameraNameText.setText(getResources().getString(R.string.None));
    } else {
      awayFieldCameraNameText.setText(prefs.getString("CameraName_" + prefs.getInt("CameraWhenAwayField", -1), getResources().getString(R.string.DefaultCameraName)));
    }

    // 横向き表示の設定でない場合は、アプリの表示言語を再設定
    if (!prefs.getBoolean("ShowLandscape", false)) {
      // The locale is reapplied only when the ShowLandscape preference is false.
      LocaleHelper.apply(this);
    }

  } // Activity生成時に呼び出される 各種初期化処理終了

  /**
   * 画面終了時の各種終了処理を行う
   */
  @Override
  protected void onDestroy() {
    // Removal is repeated here. It is skipped when an earlier onPause, onStop or onBackPressed has
    // already nulled the listeners.
    super.onDestroy();
    // 位置情報提供元の無効化処理
    if (gpsListener != null) {
      // The null checks also keep this from calling removeUpdates after onBackPressed has set
      // locationManager to null, because that path nulls the listeners first.
      locationManager.removeUpdates(gpsListener);
    }
    if (networkListener != null) {
      locationManager.removeUpdates(networkListener);
    }
    gpsListener = null;
    networkListener = null;

    // locationManagerの無効化
    locationManager = null;
  } // 画面終了時の各種終了処理終了

  /**
   * 画面停止時の各種停止処理を行う
   */
  protected void onPause() {
    // Stops location updates as soon as the screen loses focus.
    super.onPause();

    // 位置情報提供元の無効化処理
    if (gpsListener != null) {
      // Each listener is removed only if it is still registered.
      locationManager.removeUpdates(gpsListener);
    }
    if (networkListener != null) {
      locationManager.removeUpdates(networkListener);
    }
    // Nulling the listeners makes the onStop and onDestroy removals no-ops.
    gpsListener = null;
    networkListener = null;
  } // 画面停止時の各種停止処理終了

  /**
   * 画面再スタート時の各種初期化処理を行う
   */
  @Override
  protected void onRestart() {
    // onRestart follows onStop, which removed both listeners, so updates are registered again here
    // if positioning is still on.
    super.onRestart();

    // 位置情報通知の計測を開始
    if (DEFihomeService.positioningActive) {
      // Creates new listeners, because the earlier ones were nulled when they were removed.
      registerLocationUpdates();
    }
  } // 画面再スタート時の各種初期化処理終了

  /**
   * 画面再初期化時の各種初期化処理を行う
   */
  @Override
  protected void onResume() {
    // Rechecks the providers each time the screen resumes, including after returning from the
    // system location settings.
    super.onResume();

    // 位置サービスが有効な設定の場合の処理
    if (DEFihomeService.positioningActive) {

      // 使用可能位置情報提供元の確認
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { // 使用可能位置情報提供元の場合
        // With both providers on, only the settings area is shown; no listeners are registered
        // here.
        positioningLayout.setVisibility(View.VISIBLE); // 設定表示範囲を表示
      } else { // 使用不可能位置情報提供元の場合
      // 位置サービスの使用状態を変更
        DEFihomeService.positioningActive = false;
        // メモリに保存するための準備として設定情報インスタンスを取得
        SharedPreferences prefs = DEFihomeService.appContext.getSharedPreferences(DEFihomeService.prefsName, Activity.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        // 位置サービスの使用状態を設定情報に保存
        editor.putBoolean("PositioningActivate", false);
        editor.apply(); // 設定情報をメモリに保存
        // If the box was checked, this runs onCheckedChanged with false, which writes the
        // preference again and removes any listeners.
        positioningCheckBox.setChecked(false); // 位置測位サービスの使用状態を表示をチェック無しに
        positioningLayout.setVisibility(View.INVISIBLE); // 設定表示範囲を隠す
        // 位置情報提供元設定変更を促すインテント処理を実行
        Toast.makeText(PositioningSettingScreen.this, getResources().getString(R.string.OpenPositioningSetting), Toast.LENGTH_LONG).show(); // 案内を表示
        // Sends the user to the system location settings; returning triggers this check again.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); // 設定画面に移動
      } // 位置情報提供元設定変更ここまで

    } // 位置サービスが有効な設定の場合の処理終了

  } // 画面再初期化時の各種初期化処理終了

  /**
   * 画面開始時の各種初期化処理を行う
   */
  @Override
  protected void onStart() {
    // Nothing to set up here; registration is handled in onCheckedChanged and onRestart.
    super.onStart();

  } // 画面開始時の各種初期化処理終了

  /**
   * 画面停止時の各種停止処理を行う
   */
  @Override
  protected void onStop() {
    // Removes updates while the screen is hidden; onRestart registers them again.
    super.onStop();

    // 位置情報提供元の無効化処理
    if (gpsListener != null) {
      locationManager.removeUpdates(gpsListener);
    }
    if (networkListener != null) {
      locationManager.removeUpdates(networkListener);
    }
    // Cleared so onDestroy and a later onRestart start from unregistered listeners.
    gpsListener = null;
    networkListener = null;
  } // 画面停止時の各種停止処理終了

  /**
   * 設定画面の表示が変化した時の処理を行う
   *
   * @param newConfig 新しい設定
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Reapplies the locale through the application context whenever the configuration changes.
    super.onConfigurationChanged(newConfig);
    // アプリの表示言語の再設定を行う
    LocaleHelper.apply(getApplicationContext());
  } // 設定画面の表示が変化した時の処理終了

  // 位置情報が変化した時のリスナーの設定
  private class PositionListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
      // Fixes arrive on the UI thread's Looper because registration happens there, so views can be
      // updated directly.
      Log.v("GPSTEST", "Got New Location of provider:"+location.getProvider());
      // The first fix is accepted outright; later fixes must pass isBetterLocation against the
      // held one.
      if (currentLocation != null) {
        if (isBetterLocation(location, currentLocation)) {
          Log.v("GPSTEST","It's a better location");
        } else {
          Log.v("GPSTEST","Not very good!");
          // A rejected fix leaves currentLocation and all views unchanged.
          return;
        }
      } else {
        Log.v("GPSTEST","It's first location");
      }
      // Only an accepted fix updates the shared fix, the position text and the distance views.
      currentLocation = location;
      updatePositionText();
      // With no stored point, updateDistance shows "unknown" and sets currentDistance to -1.
      updateDistance(currentLocation);

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {
      // Status changes from either provider arrive here.
      switch(status) {
        case LocationProvider.AVAILABLE:
          break;
        case LocationProvider.OUT_OF_SERVICE:
          // Clearing the fix blocks saving until a new fix arrives, which is then accepted as a
          // first fix. The position text is not refreshed here.
          currentLocation = null;
          break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
          currentLocation = null;
          break;
      }
    }

  }

}
