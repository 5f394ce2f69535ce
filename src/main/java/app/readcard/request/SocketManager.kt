/*
 * Keeps the single connection to the decoding server and turns its text replies into SDK objects.
 * connect chooses the transport from the prefix of SpManager.serviceIp and opens a TCP socket when
 * no known prefix matches. sendMsg writes one request; readLine, or one of the read helpers built
 * on it, then takes the reply, so callers pair each send with one read. Replies are parsed with
 * Gson into ResultSocketData, and from there into RepSocketData or IdCardData. An expired token
 * clears SpManager.token. A server pool, ipPool, with per-entry priorities decides which address
 * connect uses when no address has been chosen.
 */
package app.readcard.request

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import app.talvadex.readcard.TalvaDexReadCard
import card.reader.sam.usb.CardProtocol
import com.vallerex.bean.IdCardData
import com.vallerex.bean.IpPoolBean
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.ResultSocketData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.NetType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.SocketDataListener
import com.vallerex.net.HttpManager
import com.vallerex.net.okhttp.NetworkManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.GzipUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

/**
 * All state lives in this one object, so every reader shares one socket, one listener and one
 * cached HTTP reply.
 */
object SocketManager {

    /**
     * writer, reader and socket are set only for the TCP transport. close sets socket and writer
     * back to null.
     */
    private var writer: PrintWriter? = null
    private var reader: BufferedReader? = null
    private var socket: Socket? = null

    /**
     * The priority of each entry is the pool size when it was added, so switchServer favours the
     * most recently added address of a type.
     */
    val ipPool = mutableListOf<IpPoolBean>()
    /**
     * close calls removeCallbacksAndMessages on this main-thread handler to clear any callbacks
     * still queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var listener: SocketDataListener? = null
    private val executor = Executors.newSingleThreadExecutor()

    private val pendingCallbacks = ConcurrentHashMap<String, MutableList<(RepSocketData?) -> Unit?>?>()

    /**
     * connect sets this field and readLine and sendMsg read it. It is volatile because those calls
     * may run on threads other than the one that connected.
     */
    @Volatile
    var netType = NetType.TCP_SOCKET

    /**
     * For HTTP_S, sendMsg stores the whole reply here and readLine hands it back, so one post is
     * followed by one read. connect clears it.
     */
    @Volatile
    private var httpResponse = ""

    fun connect(socketDataListener: SocketDataListener) {
        // Each connect replaces the listener, so callbacks from later read and write errors go to
        // the most recent caller.
        listener = socketDataListener
        val startTime = SystemClock.elapsedRealtime()
        try {
            if (socket != null) {
                close()
            }
            // When the pool is empty, the stored address is added at priority 0 and
            // switchServer(0) selects it. Because it already matches SpManager, the token is kept.
            if (ipPool.isEmpty()) {
                addServer(SpManager.serviceIp, SpManager.servicePort)
                switchServer()
            }

            val serviceIp = SpManager.serviceIp
            val servicePort = SpManager.servicePort
            LogUtils.d("SocketManager", "服务器ip: $serviceIp  服务器port$servicePort")
            netType = if (serviceIp.startsWith("http")) NetType.HTTP_S
            else if (serviceIp.startsWith("ws")) NetType.WEB_SOCKET
            else if (serviceIp.startsWith("mqtt")) NetType.MQTT
            else NetType.TCP_SOCKET
            when (netType) {
                NetType.HTTP_S -> {
                    httpResponse = ""
                }

                NetType.WEB_SOCKET -> {
                }

                NetType.MQTT -> {}
                else -> {
                    socket = Socket()
                    // Connecting times out after 5 s. The 3 s read timeout makes readLine return
                    // "" when the server stays silent that long.
                    socket?.connect(InetSocketAddress(serviceIp, servicePort), 5000)
                    socket?.soTimeout = 3000 // 设置读取超时时间为3秒
                    reader = BufferedReader(
                        InputStreamReader(
                            socket!!.getInputStream(),
                            "UTF-8"
                        )
                    )
                    // autoflush true makes println push each request out immediately.
                    writer = PrintWriter(BufferedWriter(OutputStreamWriter(socket?.outputStream)), true)
                    val cost = SystemClock.elapsedRealtime() - startTime
                    "socket连接耗时:${cost}ms"
                }

            }

            LogUtils.i("SocketManager", "socket连接成功")

            // onSocketOK fires for every transport, including those that open no socket. Any
            // exception, such as a refused or timed-out connect, reports SOCKET_SYS_CODE through
            // onSocketError instead.
            listener?.onSocketOK()
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "socket创建失败：" + e.message)
            listener?.onSocketError(StatusCode.SOCKET_SYS_CODE.code)
        }
    }

    // 护照：连接、登录后由 reader.startReading() 转发芯片的APDU
    fun readPassportViaSocket(reader: TalvaDexReadCard) = connect(reader)

    // 护照：连接、登录后直接转发 reader 的APDU（其 startReading 是寻卡）
    fun <R> bindReader(reader: R) where R : TalvaDexReadCard, R : TalvaDexReadCard.ApduTransceiver =
        connect(object : SocketDataListener by reader {
            // The wrapper hands every listener callback to reader except onSocketOK, which runs
            // reader.loginThen with reader.readPassportViaSocket(reader) as the follow-up step.
            override fun onSocketOK() = reader.loginThen { reader.readPassportViaSocket(reader) }
        })

    // 读卡请求
    fun readSocketData(): RepSocketData? {
        try {
            // A reply that does not parse as JSON is taken as gzip-compressed card data and
            // wrapped with success true and code "00". A JSON reply goes through parseResponse.
            // Only IOException is caught here; other exceptions rethrown by readLine reach the
            // caller.
            val response = readResponse(0)
            LogUtils.i("SocketManager", "socket读取DN信息-->: $response")
            var jsonObject: JSONObject? = null
            try {
                jsonObject = JSONObject(JSONTokener(response))
            } catch (ignored: Exception) {
            }
            val isGzip = jsonObject == null
            if (isGzip) {
                val idCardData = parseGzipIdCard(response) ?: return null
                return RepSocketData(null, idCardData, "", true, "", "00")
            }else{
                return parseResponse(response)
            }
        } catch (e: IOException) {
            LogUtils.e("SocketManager", "socket读取DN信息异常：" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }

    fun readIdCard(): IdCardData? {
        try {
            var response = readResponse(1)
            // In async mode with NativeUtils.isKey() true, a JSON reply is parsed directly and its
            // idCard returned. A non-JSON reply falls through to the decompression paths below.
            if (Constant.isAsyn) {
                if (NativeUtils.isKey()) {
                    var jsonObject: JSONObject? = null
                    try {
                        jsonObject = JSONObject(JSONTokener(response))
                    } catch (ignored: Exception) {
                    }
                    if (jsonObject != null) {
                        LogUtils.i("SocketManager", "socket接收完异步信息：$response")
                        return parseResponse(response)?.idCard
                    }
                }
            }
            // With LOCAL_DECODE_4 the reply is decompressed and must be a successful result of
            // type "IDEN" with data. That data goes to CardProtocol.parseCardResponse, and any
            // other result gives null. All other image modes use parseGzipIdCard.
            if (Constant.decodeImageType === DecodeImageType.LOCAL_DECODE_4) {
                response = GzipUtils.uncompress(response)
                val resultSocketData: ResultSocketData? = try {
                    JsonUtils.gson.fromJson(response, ResultSocketData::class.java)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： "+e.message)
                    null
                }
                if (resultSocketData != null && resultSocketData.isSuccess && "IDEN" == resultSocketData.type) {
                    if (resultSocketData.data != null) {
                        return CardProtocol.parseCardResponse(resultSocketData.data!!, SystemClock.elapsedRealtime())
                    }
                }
            } else {
                return parseGzipIdCard(response)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "socket最后数据读取异常：" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }

    fun readResponse(type: Int = 0, startTime: Long = SystemClock.elapsedRealtime()): String {
        return readLine()
    }

    /**
     * The string argument only labels the log line. Any exception reports onSocketReadError and
     * gives null, so a null result covers both a failed read and unparseable JSON.
     */
    fun readMsg(string: String): RepSocketData? {
        try {
            val response = readResponse(0)
            LogUtils.i("SocketManager", "$string 读取信息结束: $response")
            return parseResponse(response)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "fun socketReadMsg(string: String)读取信息异常：，" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }


    /**
     * login sends nothing; it reads one line, which must already be on its way from the server.
     * Success needs isSuccess and a non-null token, which is saved together with the current time.
     */
    fun login(): Pair<Boolean, String> {
        val startTime = SystemClock.elapsedRealtime()
        try {
            // 读取注册登录的返回信息
            val loginResponse = readLine()
            LogUtils.i("SocketManager", "注册登录返回:$loginResponse")
            if (loginResponse.isNotEmpty()) {
                val resultSocketData: ResultSocketData? = try {
                    JsonUtils.gson.fromJson(loginResponse, ResultSocketData::class.java)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： "+e.message)
                    null
                }
                if (resultSocketData != null && resultSocketData.isSuccess && resultSocketData.token != null) {
                    // 保存token到SP
                    SpManager.token = resultSocketData.token!!
                    SpManager.lastTokenTime = System.currentTimeMillis()
                    return Pair(true, resultSocketData.token!!)
                } else {
                    // Outside async mode, a failed login posts a report through
                    // HttpManager.init.sendMsgToQyWxGroup. The report carries the app id, server
                    // address, device and hardware numbers and the raw reply, and its callback
                    // ignores the result.
                    if (!Constant.isAsyn){
                        HttpManager.init.sendMsgToQyWxGroup(
                            "Android读卡SDK",
                            "\n>APPID:  <font color=\"warning\">${SpManager.appid}</font>\n"+
                                    ">serviceIp:  <font color=\"warning\">${SpManager.serviceIp}</font>\n"+
                                    ">servicePort:  <font color=\"warning\">${SpManager.servicePort}</font>\n"+
                                    ">sdkVersion:  <font color=\"warning\">4.2.7</font>\n"+
                                    ">deviceNumber:  <font color=\"warning\">${SpManager.deviceId}</font>\n"+
                                    ">hardwareNumber:  <font color=\"warning\">${Constant.hardwareNumber}</font>\n"+
                                    ">hardwareVersion:  <font color=\"warning\">${Constant.firmwareVersion}</font>\n"+
                                    ">sdkCode:  <font color=\"warning\">${ReadCardRequestBuilder.getCardTypeCode()}</font>\n"+
                                    "> 注册登录返回:  \n $loginResponse \n "
                        ){ _, _ ->
                        }
                    }
                    // The server's msg is returned when the reply parsed, and "凭证获取失败" when it did
                    // not.
                    return Pair(false, resultSocketData?.msg ?: "凭证获取失败")
                }
            } else {
                // An empty reply, for example after the 3 s TCP read timeout, gets the same report
                // and then falls through to the default failure pair.
                if (!Constant.isAsyn) {
                    HttpManager.init.sendMsgToQyWxGroup(
                        "Android读卡SDK",
                        "\n>APPID:  <font color=\"warning\">${SpManager.appid}</font>\n" +
                                ">serviceIp:  <font color=\"warning\">${SpManager.serviceIp}</font>\n" +
                                ">servicePort:  <font color=\"warning\">${SpManager.servicePort}</font>\n" +
                                ">sdkVersion:  <font color=\"warning\">4.2.7</font>\n" +
                                ">deviceNumber:  <font color=\"warning\">${SpManager.deviceId}</font>\n" +
                                ">hardwareNumber:  <font color=\"warning\">${Constant.hardwareNumber}</font>\n" +
                                ">hardwareVersion:  <font color=\"warning\">${Constant.firmwareVersion}</font>\n" +
                                ">sdkCode:  <font color=\"warning\">${ReadCardRequestBuilder.getCardTypeCode()}</font>\n" +
                                "> 注册登录返回:  \n $loginResponse \n "
                    ) { _, _ ->
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "读取解析失败:" + e.message)
        } finally {
            "读取注册登录信息耗时:${SystemClock.elapsedRealtime() - startTime}ms"
        }
        return Pair(false, "凭证获取失败")
    }

    /**
     * The card kinds are tried in the order idCard, gatCard, yjzNewCard, yjzOldCard, and the first
     * non-null one is used. Each text field has all spaces removed, so "A B" becomes "AB", and a
     * missing field becomes "". The image is kept unless decodeImageType is NO_IMAGE, and any
     * exception gives null.
     */
    private fun parseIdCard(mResultSocketData: ResultSocketData): IdCardData? {
        try {
            var bufferCardImg = ByteArray(0)
            if (mResultSocketData.idCard != null) {
                if (Constant.decodeImageType !== DecodeImageType.NO_IMAGE) {
                    bufferCardImg = if (mResultSocketData.idCard?.image != null) {
                        mResultSocketData.idCard?.image ?: ByteArray(0)
                    } else {
                        ByteArray(0)
                    }
                }
                if (mResultSocketData.idCard != null) {
                    LogUtils.i("SocketManager", "socket最终返回身份证信息解析成功： ")
                    val address = mResultSocketData.idCard?.address?.replace(" ", "") ?: ""
                    val birthday = mResultSocketData.idCard?.birthday?.replace(" ", "") ?: ""
                    val endDate = mResultSocketData.idCard?.endDate?.replace(" ", "") ?: ""
                    val id = mResultSocketData.idCard?.id?.replace(" ", "") ?: ""
                    val issue = mResultSocketData.idCard?.issue?.replace(" ", "") ?: ""
                    val name = mResultSocketData.idCard?.name?.replace(" ", "") ?: ""
                    val nation = mResultSocketData.idCard?.nation?.replace(" ", "") ?: ""
                    val sex = mResultSocketData.idCard?.sex?.replace(" ", "") ?: ""
                    val startDate = mResultSocketData.idCard?.startDate?.replace(" ", "") ?: ""
                    // 身份证
                    val idCardData = IdCardData(
                        address, birthday, "", endDate, id, bufferCardImg,
                        issue, "", name, nation, sex, startDate,
                        StatusCode.CARD_IDCARD.code,""
                    )
                    idCardData.fingerPrint = mResultSocketData.idCard?.fingerPrint ?:ByteArray(0)
                    return idCardData
                }
            } else if (mResultSocketData.gatCard != null) {
                if (Constant.decodeImageType !== DecodeImageType.NO_IMAGE) {
                    bufferCardImg = if (mResultSocketData.gatCard?.image != null) {
                        mResultSocketData.gatCard?.image ?: ByteArray(0)
                    } else {
                        ByteArray(0)
                    }
                }
                if (mResultSocketData.gatCard != null) {
                    LogUtils.i("SocketManager", "socket最终返回港澳台居住证信息解析成功： ")
                    val address = mResultSocketData.gatCard?.address?.replace(" ", "") ?: ""
                    val birthday = mResultSocketData.gatCard?.birthday?.replace(" ", "") ?: ""
                    val endDate = mResultSocketData.gatCard?.endDate?.replace(" ", "") ?: ""
                    val id = mResultSocketData.gatCard?.id?.replace(" ", "") ?: ""
                    val issue = mResultSocketData.gatCard?.issue?.replace(" ", "") ?: ""
                    val name = mResultSocketData.gatCard?.name?.replace(" ", "") ?: ""
                    // An empty or null nation gives "" before the space removal runs.
                    val nation = if (TextUtils.isEmpty(mResultSocketData.gatCard?.nation)) ""
                    else mResultSocketData.gatCard?.nation?.replace(" ", "") ?: ""
                    val sex = mResultSocketData.gatCard?.sex?.replace(" ", "") ?: ""
                    val startDate = mResultSocketData.gatCard?.startDate?.replace(" ", "") ?: ""
                    val passCheckId = mResultSocketData.gatCard?.passCheckId?.replace(" ", "") ?: ""
                    val issuesNumber = mResultSocketData.gatCard?.issuesNumber?.replace(" ", "") ?: ""
                    val cardType = mResultSocketData.gatCard?.cardType?.replace(" ", "") ?: ""
                    // 港澳台居住证信息
                    val idCardData = IdCardData(
                        address, birthday, "", endDate, id, bufferCardImg,
                        issue, "", name, nation, sex, startDate,
                        StatusCode.CARD_IDCARD_GAT.code, "", cardType,"","","","","","","",passCheckId ,issuesNumber
                    )
                    idCardData.fingerPrint = mResultSocketData.gatCard?.fingerPrint ?:ByteArray(0)
                    return idCardData
                }
            } else if (mResultSocketData.yjzNewCard != null) {
                if (Constant.decodeImageType !== DecodeImageType.NO_IMAGE) {
                    bufferCardImg = if (mResultSocketData.yjzNewCard?.image != null) {
                        mResultSocketData.yjzNewCard?.image ?: ByteArray(0)
                    } else {
                        ByteArray(0)
                    }
                }
                if (mResultSocketData.yjzNewCard != null) {
                    LogUtils.i("SocketManager", "socket最终返回现版永居证信息解析成功： ")
                    val validTimeBegin = mResultSocketData.yjzNewCard?.startDate?.replace(" ", "") ?: ""
                    val birthday = mResultSocketData.yjzNewCard?.birthday?.replace(" ", "") ?: ""
                    val genderCoded = mResultSocketData.yjzNewCard?.sex?.replace(" ", "") ?: ""
                    val nationalityCoded = mResultSocketData.yjzNewCard?.nationlity?.replace(" ", "") ?: ""
                    val validTimeEnd = mResultSocketData.yjzNewCard?.endDate?.replace(" ", "") ?: ""
                    val versionNumber = mResultSocketData.yjzNewCard?.cardType?.replace(" ", "") ?: ""
                    val idNumber = mResultSocketData.yjzNewCard?.renewalNumber?.replace(" ", "") ?: ""
                    val nameEn = mResultSocketData.yjzNewCard?.nameEnglish?.replace(" ", "") ?: ""
                    val nameInChinese = mResultSocketData.yjzNewCard?.nameChinese?.replace(" ", "") ?: ""
                    val engName = mResultSocketData.yjzNewCard?.nameEnglishAdd?.replace(" ", "")  ?: ""
                    val posId = mResultSocketData.yjzNewCard?.id?.replace(" ", "") ?: ""
                    val enDate = mResultSocketData.yjzNewCard?.historicalNumber?.replace(" ", "") ?: ""
                    // 现版永久居留证信息
                    val idCardData = IdCardData(
                        "", birthday, "", validTimeEnd, posId, bufferCardImg,
                        "", "", "", "", genderCoded, validTimeBegin,
                        StatusCode.CARD_IDCARD_FOREIGN.code, "", versionNumber,enDate,nameInChinese,nameEn,engName,nationalityCoded,idNumber
                    )
                    idCardData.fingerPrint =mResultSocketData.yjzNewCard?.fingerPrint ?:ByteArray(0)
                    return idCardData
                }
            } else if (mResultSocketData.yjzOldCard != null) {
                if (Constant.decodeImageType !== DecodeImageType.NO_IMAGE) {
                    bufferCardImg = if (mResultSocketData.yjzOldCard?.image != null) {
                        mResultSocketData.yjzOldCard?.image ?: ByteArray(0)
                    } else {
                        ByteArray(0)
                    }
                }
                if (mResultSocketData.yjzOldCard != null) {
                    LogUtils.i("SocketManager", "socket最终返回2017版永居证信息解析成功： ")
                    val validTimeBegin = mResultSocketData.yjzOldCard?.startDate?.replace(" ", "") ?: ""
                    val birthday = mResultSocketData.yjzOldCard?.birthday?.replace(" ", "") ?: ""
                    val genderCoded = mResultSocketData.yjzOldCard?.sex?.replace(" ", "") ?: ""
                    val nationalityCoded = mResultSocketData.yjzOldCard?.nationlity?.replace(" ", "") ?: ""
                    val validTimeEnd = mResultSocketData.yjzOldCard?.endDate?.replace(" ", "") ?: ""
                    val versionNumber = mResultSocketData.yjzOldCard?.cardType?.replace(" ", "") ?: ""
                    val nameEn = mResultSocketData.yjzOldCard?.nameEnglish?.replace(" ", "") ?: ""
                    val nameInChinese = mResultSocketData.yjzOldCard?.nameChinese?.replace(" ", "") ?: ""
                    val posId = mResultSocketData.yjzOldCard?.id?.replace(" ", "") ?: ""
                    val enDate = mResultSocketData.yjzOldCard?.cardVersion?.replace(" ", "") ?: ""
                    val types = mResultSocketData.yjzOldCard?.issue?.replace(" ", "") ?: ""
                    // 2017版永居证信息
                    val idCardData = IdCardData(
                        "", birthday, "", validTimeEnd, posId, bufferCardImg,
                        types, "", "", "", genderCoded, validTimeBegin,
                        StatusCode.CARD_IDCARD_FOREIGN_OLD.code, "", versionNumber, "", nameInChinese, nameEn,
                        "", nationalityCoded, "", enDate
                    )
                    idCardData.fingerPrint =mResultSocketData.yjzOldCard?.fingerPrint ?:ByteArray(0)
                    return idCardData
                }
            }
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "身份证数据解码失败：" + e.message)
        }
        return null
    }

    /**
     * The reply is decompressed, then read as JSON, and only a successful result reaches
     * parseIdCard. An unsuccessful or unparseable result gives null quietly. A decompression
     * exception also calls onSocketReadError.
     */
    fun parseGzipIdCard(response: String): IdCardData? {
        val start = SystemClock.elapsedRealtime()
        var resultSocketData: ResultSocketData?
        try {
            val uncompress = GzipUtils.uncompress(response)
            val cost = "GZIP解压缩耗时：${SystemClock.elapsedRealtime() - start}ms"
            resultSocketData = try {
                JsonUtils.gson.fromJson(uncompress, ResultSocketData::class.java)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： "+e.message)
                null
            }

            LogUtils.i(
                "SocketManager",
                "socket最终返回信息解析 resultSocketData != null  :" + (resultSocketData != null)
            )
            if (resultSocketData != null && resultSocketData.isSuccess) {
                return parseIdCard(resultSocketData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "socket最后数据读取异常：" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }


    private fun parseResponse(response: String): RepSocketData? {
        val resultSocketData: ResultSocketData? = try {
            JsonUtils.gson.fromJson(response, ResultSocketData::class.java)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： "+e.message)
            null
        }
        // 判断 token 是否已过期，如果过期，清空缓存的 token
        if (resultSocketData != null && resultSocketData.isTokenExpired) {
            SpManager.token = ""
            LogUtils.i("SocketManager", "token已过期，已清空缓存token")
        }
        if (resultSocketData != null) {
            if (resultSocketData.isSuccess) {
                // 异步返回
                if (!resultSocketData.requestId.isNullOrEmpty()) {
                    val idCardData = IdCardData()
                    idCardData.requestId = resultSocketData.requestId
                    return RepSocketData(
                        null, idCardData, resultSocketData.msg,
                        resultSocketData.isSuccess, resultSocketData.type ?: "",resultSocketData.code
                    )
                } else {
                    // 本地返回
                    if ((resultSocketData.idCard != null
                                || resultSocketData.gatCard != null
                                || resultSocketData.yjzNewCard != null
                                || resultSocketData.yjzOldCard != null)
                    ) {
                        return RepSocketData(
                            null, parseIdCard(resultSocketData),
                            resultSocketData.msg, resultSocketData.isSuccess, resultSocketData.type ?: "",resultSocketData.code
                        )
                    } else if (resultSocketData.data != null) {
                        val time = SystemClock.elapsedRealtime()
                        // A reply holding only data is passed through NativeUtils.DecodeTea. The
                        // result becomes RepSocketData's first field, which
                        // SerialReadCard.cardApdu reads and sends to the card.
                        val b = NativeUtils.DecodeTea(resultSocketData.data)
                        val sb =
                            resultSocketData.type + ",解密耗时：" + (SystemClock.elapsedRealtime() - time) + "ms, 解密数据：" + BytesUtils.bytesToHexString(
                                b
                            )
                        return RepSocketData(
                            b, null, resultSocketData.msg,
                            resultSocketData.isSuccess, resultSocketData.type ?: "",resultSocketData.code
                        )
                    }
                }
            }
            // An unsuccessful reply, or a successful one with no payload, keeps only msg, success,
            // type and code. Unparseable JSON gives null instead.
            return RepSocketData(
                null, null, resultSocketData.msg,
                resultSocketData.isSuccess, resultSocketData.type ?: "",resultSocketData.code
            )
        }
        return null
    }

    /**
     * HTTP_S returns the cached reply, TCP returns one line from the socket, and other transports
     * return "". A TCP read timeout is logged and gives "". Any other exception is logged and
     * rethrown to the caller.
     */
    fun readLine(): String {
        try {
            when (netType) {
                NetType.WEB_SOCKET -> {
                return ""
                }

                NetType.HTTP_S -> {
                return httpResponse
                }

                NetType.MQTT ->{
                return ""
                }

                else -> {
                return reader?.readLine() ?: ""
                }
            }

        } catch (e: SocketTimeoutException) {
            LogUtils.i("SocketManager", "SocketTimeoutException：" + e.message)
        } catch (e: Exception) {
            if(e.message.toString().lowercase().contains("close")){
            }
            LogUtils.i("SocketManager", "readByBufferedReader：" + e.message)
            throw e
        }
        return ""
    }


    //return receiptId
    @Synchronized
    fun sendMsg(string: String): String {
        "socket发送信息：$string"
        // The returned id is a fresh random UUID on every call and is not part of what is sent.
        // @Synchronized keeps a send from interleaving with close.
        val requestId = UUID.randomUUID().toString()
        try {
            when (netType) {
                NetType.WEB_SOCKET -> {

                }
                NetType.HTTP_S -> {
                    // The HTTP post is synchronous to serviceIp:servicePort/yjm, and its reply
                    // replaces httpResponse for the next readLine.
                    httpResponse = NetworkManager.init.postSync(SpManager.serviceIp +":"+SpManager.servicePort+ "/yjm", string)
                }
                NetType.MQTT -> {
                }
                else -> {
                    // println adds a line separator, so each request is one line, matching the
                    // line-based readLine. checkError reports a failed write as an IOException,
                    // which becomes onSocketWriteError.
                    writer?.println(string)
                    writer?.flush()
                    if (writer?.checkError() == true) throw IOException("socket写入失败")
                }
            }
        } catch (e: IOException) {
            listener?.onSocketWriteError()
            LogUtils.e("SocketManager", "fun SocketWriteMsg(string: String)发信息异常：" + e.message)
        }
        return requestId
    }


    /**
     * Like readMsg, but it returns only success and msg. An empty reply or any exception gives
     * (false, "socket读取数据失败"), and an unsuccessful reply gives the server's msg when it parsed.
     */
    fun readResult(): Pair<Boolean, String> {
        try {
            val response = readResponse(0)
            LogUtils.i("SocketManager", "socket读取信息结束: $response")
            if(response.isNotEmpty()){
                val resultSocketData: ResultSocketData? = try {
                    JsonUtils.gson.fromJson(
                        response,
                        ResultSocketData::class.java
                    )
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： "+e.message)
                    null
                }
                // 判断 token 是否已过期，如果过期，清空缓存的 token
                if (resultSocketData != null) {
                    if (resultSocketData.isTokenExpired) {
                        SpManager.token = ""
                        LogUtils.i("SocketManager", "token已过期，已清空缓存token")
                    }
                }
                if (resultSocketData != null && resultSocketData.isSuccess) {
                    return Pair(true,resultSocketData.msg)
                }else{
                    return Pair(false, resultSocketData?.msg ?: "socket读取数据失败")
                }
            }
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "读取解析失败:" + e.message)
        }
        return Pair(false, "socket读取数据失败")
    }

    @Synchronized
    fun close() {
        // With nothing open, the ?. calls skip their targets, so close can be called repeatedly.
        // connect calls it before opening a new socket.
        handler.removeCallbacksAndMessages(null)
        writer?.close()
        reader?.close()
        socket?.close()
        socket = null
        writer = null
        LogUtils.i("SocketManager", "socket关闭成功")
    }

    // 切换服务器
    fun switchServer(type:Int = 0){
        // Only entries of the given type count, and the highest priority wins. For A at priority 0
        // and B at 1, B is chosen. If it is already the stored address, nothing changes and the
        // token is kept; otherwise the address is stored and the token cleared. An empty match
        // changes nothing.
        try {
            LogUtils.d("SocketManager","--------------开始切换服务器----type:$type----------")
            val findList =ipPool.filter {
                it.type == type
            }
            val findServer = findList.maxByOrNull { it.priority }
            if (findServer != null) {
                if(findServer.ip == SpManager.serviceIp && findServer.port == SpManager.servicePort){
                    LogUtils.d("SocketManager","当前服务器地址，不需要切换")
                    return
                }
                SpManager.serviceIp = findServer.ip
                SpManager.servicePort = findServer.port
                LogUtils.d("SocketManager","切换服务器ip: ${findServer.ip}  服务器port${findServer.port}   " +
                        "token = ${SpManager.token}")
                // 切换服务器，清空缓存的 token
                 SpManager.token = ""
            }
        }catch (e:Exception){
            LogUtils.d("SocketManager","--------------切换服务器异常："+e.message)
        }
    }

    // 添加服务器地址
    fun addServer(ip: String,port: Int,type:Int = 0){
        // An empty ip or a port of 0 or less is ignored. Re-adding an existing entry removes it
        // first, so its new priority is the pool size after removal. With [A0, B1], re-adding A
        // gives A priority 1; B also has 1 and comes first in the list, so maxByOrNull still picks
        // B.
        try {
            if(ip.isNotEmpty() && port > 0){
                val findServer = ipPool.find {
                    it.ip == ip && it.port == port && it.type == type
                }
                if(findServer != null){
                    ipPool.remove(findServer)
                }
                var ipPoolBean = IpPoolBean(ip,port,ipPool.size)
                ipPoolBean.type = type
                ipPool.add(ipPoolBean)
                LogUtils.d("SocketManager","添加服务器地址：  服务器ip: $ip  服务器port$port")
            }
        }catch (ignored: Exception){}
    }

}
