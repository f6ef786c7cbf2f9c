package net.lorvito.guide.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.lorvito.guide.models.LoginModel;

/**
 * Receives the restart alarm that NotificationService arms in onDestroy and starts the service
 * again for the stored login, whose topic RecApp.topic no longer holds after the app restarts.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("RestartReceiver.restart".equals(intent.getAction())) {
            LoginModel model = (LoginModel) RecApp.preference.get(Constents.LOGIN_INFO);
            if (model != null) {
                RecApp.topic = model.getTopic();
                context.startService(new Intent(context, NotificationService.class));
            }
        }
    }
}
