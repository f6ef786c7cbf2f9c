// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; only what the app uses.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /** The auth response: code is what the app trades for an access token. */
    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
