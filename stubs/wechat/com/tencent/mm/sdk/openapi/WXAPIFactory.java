// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; only what the app uses.
// sendReq plays the WeChat app: it gets an auth code for the app id from the WeChat stand-in
// (https://api.weixin.qq.com/connect/oauth2/authorize, served by stubs/backend) and starts
// <package>.wxapi.WXEntryActivity with an intent carrying the auth response; handleIntent hands
// such a response to the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class WXAPIFactory {

    private static final String CODE = "wx_auth_code";
    private static final String STATE = "wx_auth_state";
    private static final String ERR_CODE = "wx_auth_err_code";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                final SendAuth.Req auth = (SendAuth.Req) req;
                final String[] code = new String[1];
                // The network call runs off the calling (main) thread, as WeChat runs apart from the app.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL("https://api.weixin.qq.com/connect/oauth2/authorize?appid="
                                    + URLEncoder.encode(appId, "UTF-8") + "&scope=" + URLEncoder.encode(auth.scope, "UTF-8")
                                    + "&state=" + URLEncoder.encode(auth.state, "UTF-8"));
                            try (InputStream in = url.openStream()) {
                                code[0] = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).optString("code", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    return false;
                }
                if (code[0] == null)
                    return false;
                Intent intent = new Intent();
                intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(CODE, code[0]);
                intent.putExtra(STATE, auth.state);
                intent.putExtra(ERR_CODE, 0);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(CODE))
                    return false;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.code = intent.getStringExtra(CODE);
                resp.state = intent.getStringExtra(STATE);
                resp.errCode = intent.getIntExtra(ERR_CODE, 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
