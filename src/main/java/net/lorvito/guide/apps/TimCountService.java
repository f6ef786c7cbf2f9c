/*
 * Service that counts down from 120 to 0 once a second on a Timer thread and stops itself when the
 * count is used up. Other code reads the remaining value through getCount or the static
 * time_service reference.
 */
package net.lorvito.guide.apps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TimCountService extends Service {
    public static Service time_service;
    public int count;
    private Timer T;
    public int getCount(){ return count; }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        time_service = this;
        count = 120;
        T = new Timer();
        timerCount();
        Log.e("count_create","count_crerate");
    }

    // Counts down once per second and stops the service when the count runs out
    private void timerCount() {
        // Ticks start after one second. After 120 decrements count is 0, and the next tick, about
        // 121 s after creation, calls stopSelf, which leads to onDestroy.
        T.scheduleAtFixedRate( new TimerTask() {
            @Override
            public void run() {
                if(count >= 1) {
                    count--;
                } else {
                    stopSelf();
                }
            }

        }, 1000,1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("count_destroy","count_destroy");
        // Cancelling ends the Timer thread; without it the task would keep ticking after the
        // service is destroyed.
        T.cancel();
    }





}
