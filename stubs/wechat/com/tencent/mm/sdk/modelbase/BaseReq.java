// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; only what the app uses.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
