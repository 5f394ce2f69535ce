package app.nfc

import android.content.Context
import app.holder.NfcReader
import app.readcard.request.SocketManager
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.net.HttpManager
import decodeserver.DecodeServer
import org.junit.Assert.assertEquals

/** A decoding server that knows the app, and the SDK pointed at it as ReadCardManager's init, buildAppId and buildIpAndPort leave it. */
fun startDecodeServer(context: Context, appId: String, appKey: String): DecodeServer {
    val server = DecodeServer(0)
    server.addApp(appId, appKey)
    // No alert webhook from a refused login
    HttpManager.init.setQyWxGroupUrl("")
    MmkvManager.init(context)
    SpManager.appid = appId
    SpManager.appkey = appKey
    SpManager.serviceIp = "127.0.0.1"
    SpManager.servicePort = server.port()
    // A new server knows no token: log in again
    SpManager.token = ""
    SocketManager.addServer("127.0.0.1", server.port(), 0)
    return server
}

/** initReaderNet as ReadCardManager calls it; the init succeeds. */
fun NfcReader.initNet(context: Context) {
    var initCode = -1
    initReaderNet(context, SpManager.appid, SpManager.serviceIp, SpManager.servicePort, object : InitListener {
        override fun onResponse(code: Int, msg: String) {
            initCode = code
        }
    })
    assertEquals(StatusCode.ININ_OK.code, initCode)
}
