package com.draritia.garrinix

import android.content.Context
import android.os.Bundle
import com.facebook.login.LoginClient

/**
 * request.a() and request.m() pass straight through to ServiceClient alongside the fixed codes.
 */
class FacebookLoginDialog(context: Context, request: LoginClient.Request) : ServiceClient(
    context,
    // request message code, reply message code, protocol version
    65536, 65537, 20121101,
    request.a(), request.m()
) {
    override fun handleResult(data: Bundle) {}
}
