/*
 * Keeps an MQTT subscription alive in the background and turns incoming messages into stored
 * service data. Each start takes a wake lock, closes any old connection, and opens a new one that
 * subscribes to RecApp.topic. onPublish parses each JSON body, skips repeats of the id last
 * stored, and for mode "2" stores the model, vibrates and updates an open count screen. onCreate
 * cancels the restart alarm and onDestroy sets it again, so the alarm fires every ten seconds once
 * the service has been destroyed.
 */
package net.lorvito.guide.apps;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import converter.JsonUtils;

import java.net.URISyntaxException;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.activities.contents.CountCompleteActivity;
import net.lorvito.guide.activities.contents.MenuCatActivity;
import net.lorvito.guide.models.ServiceModel;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class NotificationService extends Service implements Listener {

    private final static String TAG = NotificationService.class.getSimpleName();

    /**
     * Built once in onCreate and given host and credentials again on every connect.
     */
    private MQTT mqtt;
    private NotificationManager notif_mng;
    private Notification notif;
    private PowerManager.WakeLock wakeLock;
    private Vibrator vibrator;
    private CountCompleteActivity count_act;
    /**
     * The current connection. connect replaces it and disconnect closes it.
     */
    private CallbackConnection connection;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        Log.e("Service", "onCreate");

        this.mqtt = new MQTT();
        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Cancels any repeating restart alarm left over from an earlier onDestroy, since the
        // service is running again.
        registerRestartAlarm(false);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("Service", "onStartCommand");
        connect();

        // Asks the system to recreate the service after it is killed and to redeliver the last
        // intent, which runs connect again.
        return Service.START_REDELIVER_INTENT;
    }

    public void connect() {

        try {

            // Both branches end holding one newly acquired partial wake lock, which keeps the CPU
            // running for the connection. On a repeated start the old lock is released first, so
            // at most one lock is held at a time.
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
                wakeLock.acquire();
                Log.e("powerManager", "on");
            } else {
                wakeLock.release();
                wakeLock = null;
                Log.e("powerManager", "off");
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
                wakeLock.acquire();
                Log.e("powerManager", "on");
            }

            mqtt.setHost(Constents.mq_server, Constents.MQTT_PORT);
            mqtt.setUserName(Constents.mq_user);
            mqtt.setPassword(Constents.mq_pass);

            // A start while connected closes the old connection first, so messages are handled once.
            // The listener is attached before connect, so onPublish is already wired when messages
            // start arriving.
            disconnect();
            final CallbackConnection connection = this.connection = mqtt.callbackConnection();
            connection.listener(this);
            connection.connect(new Callback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    // The subscription is made only after connect succeeds, and uses exactly-once
                    // delivery for this topic.
                    Topic[] topics = {new Topic(RecApp.topic, QoS.EXACTLY_ONCE)};
                    connection.subscribe(topics, new Callback<byte[]>() {
                        @Override
                        public void onSuccess(byte[] value) {
                            Log.e("onSuccess", "onSuccess");
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            Log.e("onFailure", "onFailure");
                            value.printStackTrace();
                            // A failed subscribe, like a failed connect below, ends the whole
                            // process with exit code -2.
                            System.exit(-2);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable value) {
                    value.printStackTrace();
                    System.exit(-2);
                }
            });

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {

        if (connection != null) {
            // Closing is asynchronous, and the field still refers to the old connection until
            // connect overwrites it.
            connection.disconnect(new Callback<Void>() {
                public void onSuccess(Void value) {
                    Log.e("disconnect", "disconnect success!!!!");
                }

                public void onFailure(Throwable value) {
                    Log.e("disconnect", "disconnect failure!!!!");
                }
            });
        }

    }

    @Override
    public void onConnected() {
        Log.e("onConnected", "onConnected");
    }

    @Override
    public void onDisconnected() {
        Log.e("onDisconnected", "onDisconnected");
    }

    @Override
    public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
        String msg = body.utf8().toString();
        if (msg != null) {
            Log.e("onPublish", msg);
            boolean is_msg = false;
            // Expects a JSON object whose id, mode, data and msg fields are read by key and cast
            // to String.
            Map msg_map = JsonUtils.stringObject(msg, Map.class);
            ServiceModel model = new ServiceModel(
                    (String) msg_map.get("id"),
                    (String) msg_map.get("mode"),
                    (String) msg_map.get("data"),
                    (String) msg_map.get("msg")
            );

            // Skip messages whose id matches the last one handled
            String pref_msgid = (String) RecApp.instance.preference.get(Constents.MSG_ID);
            // For example, a stored id of 5 and an incoming id of 5 mark the message as a repeat.
            // An incoming 6 replaces the stored id and is processed. When no id is stored yet, the
            // incoming id is saved and the message is processed.
            if (pref_msgid == null || pref_msgid.isEmpty()) {
                is_msg = false;
                RecApp.instance.preference.put(Constents.MSG_ID, model.getId());
            } else if (pref_msgid.equals(model.getId())) {
                is_msg = true;
            } else {
                is_msg = false;
                RecApp.instance.preference.put(Constents.MSG_ID, model.getId());
            }

            // Only new mode "2" messages take action. Other modes just update the stored id.
            if (!is_msg && model.getMode().equals("2")) {
                RecApp.instance.preference.put(Constents.SERVICE_INFO, model);
                vibrator.vibrate(500);
                // With no count screen open, the message is only stored.
                count_act = (CountCompleteActivity) CountCompleteActivity.count_act;
                if (count_act != null)
                    count_act.setTextNum(model.getMsg());
            }
            // Every parsed message is acknowledged, whether it was a repeat or not, so the broker
            // treats it as delivered.
            ack.run();
        }
    }

    /**
     * Builds and posts a notification that opens MenuCatActivity, with the count added to the
     * title; for example, title "Order" and count 3 give "Order(3)". The fixed NOTFICATION_ID
     * makes each post replace the previous one.
     */
    private void createNotification(String cont, String title, String ticker, int count) {

        notif_mng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent in = new Intent(this, MenuCatActivity.class);
        // FLAG_UPDATE_CURRENT reuses the pending intent with request code 0 and updates its extras
        // instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setContentText(cont)
                .setContentTitle(title + "(" + count + ")")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setLargeIcon(largeIcon)
                .setNumber(count)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        notif = notificationBuilder.build();

        notif_mng.notify(Constents.NOTFICATION_ID, notif);
    }

    @Override
    public void onFailure(Throwable value) {

        Log.e("onFailure", "onFailure");
    }

    /**
     * true schedules a broadcast to RestartReceiver with action "RestartReceiver.restart", first
     * after one second and then every ten seconds, waking the device. false cancels that alarm.
     * Both paths build the same intent and request code 0, so cancel matches the pending intent
     * that was set.
     */
    public void registerRestartAlarm(boolean isOn) {
        Intent intent = new Intent(this, RestartReceiver.class);
        intent.setAction("RestartReceiver.restart");

        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (isOn) {
            Log.e("Service", "registerRestartAlarm()");
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, 1000 * 10, sender);
        } else if (!isOn) {
            Log.e("Service", "registerRestartAlarm_cancel");
            am.cancel(sender);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("Service", "onDestroy()");
        // Closes the connection and releases the wake lock that connect() took.
        disconnect();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // The alarm is set only after the connection and wake lock have been released.
        registerRestartAlarm(true);
    }

}
