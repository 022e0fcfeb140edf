/*
 * Listens for battery-change broadcasts and converts the reported level and temperature into a
 * whole percentage and degrees Celsius. It stores both in static fields of Const.Prefs for other
 * code to read, and logs the raw values.
 */
package com.snail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.snail.util.Const;

public class BatteryBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);// 获得当前电量
            // The temperature extra is in tenths of a degree, so a reported 312 becomes 31.2; a
            // missing extra gives 0.0.
            double temp = (double) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;// 获得电池温度
            Log.d("TAG", "当前电池温度=== " + temp + "℃");
            Log.d("TAG", "当前电量   is " + current);
            int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);// 获得总电量
            Const.Prefs.battery = temp;
            Log.d("TAG", "总电量   is " + total);
            // Integer percentage of the reported scale: level 37 with scale 200 gives 3700 / 200 =
            // 18. The scale defaults to 100 when the extra is absent.
            int percent = current * 100 / total;
            // Quarter bucket from 0 to 4 that is only logged: 18 / 25 = 0 and 100 / 25 = 4.
            int curPower = percent / 25;
            Const.Prefs.curPower = percent;
            Log.d("TAG", "电量的百分比为：  " + Const.Prefs.curPower + "%");
            Log.d("TAG", "curPower is " + curPower);
 
        }

    }
}
