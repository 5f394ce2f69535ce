/*
 * Runs a background Android service that keeps one MQTT client connected to a broker whose host
 * and port come from stored preferences, subscribes to per-device topics, and routes incoming
 * messages to upgrade, log-upload, reader-configuration or online-log handling. onStartCommand and
 * connectMqtt build and connect the client, three listener objects report connect, subscribe and
 * message events, and a main-looper Handler turns failures into delayed retries and periodic
 * heartbeats. Outgoing publishes run on a thread pool rather than on the caller's thread. The
 * client, its options and the handler queue are shared by all paths, and onDestroy clears the
 * queue, stops the pool and closes the client.
 */
package com.vallerex.autograde;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vallerex.bean.SDKConfigBean;
import com.vallerex.cache.MmkvManager;
import com.vallerex.cache.SpManager;
import com.vallerex.constants.Constant;
import com.vallerex.enums.DecodeImageType;
import com.vallerex.listener.LogcatListener;
import com.vallerex.net.HttpManager;
import com.vallerex.readcard.ReadCardManager;
import com.vallerex.readcard.ReadSettingBuilder;
import com.vallerex.utils.JsonUtils;
import com.vallerex.utils.LogUtils;

import app.holder.AppHolder;
import upgrade.AutoUpgrader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 推送
 */
public class CshtMqttService extends Service implements LogcatListener {

    /**
     * The SynchronousQueue holds no tasks, so each publish runs on an idle thread or a new one,
     * and idle threads end after 60 seconds; it is recreated in onCreate and onStartCommand
     * whenever missing or shut down.
     */
    public ExecutorService executor;

    /**
     * Filled lazily by the first onLog call while empty, then reused as the online-log topic
     * suffix.
     */
    public String logDeviceId = "";

    /**
     * Mqtt 服务器地址
     */
    public String mqttIp;
    public int mqttPort;
    /**
     * Mqtt 推送 client
     */
    public volatile MqttAndroidClient mqttClient;
    /**
     * Built once per new client and reused by checkConnection's reconnect, so a reconnect keeps
     * the same credentials and timeouts.
     */
    public MqttConnectOptions connectOptions;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Drops any pending reconnect, resubscribe, heartbeat or log-stop message so a repeated
        // start does not leave old retries running beside the fresh logic below.
        handler.removeCallbacksAndMessages(null);
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                    new SynchronousQueue<>());
        }
        // 启动mqtt
        if (Constant.INSTANCE.isMqtt()) {
            MmkvManager.INSTANCE.init(getApplicationContext(), false);
            // A live client is kept and only resubscribed, which keeps the topics in step with the
            // ids currently stored.
            if (mqttClient != null && mqttClient.isConnected()) {
                subscribeTopics();
            } else {
                // Otherwise the old client is closed and nulled first, so connectMqtt builds a new
                // one from the address read just below.
                closeClient();
                mqttIp = SpManager.INSTANCE.getMqttIp();
                mqttPort = SpManager.INSTANCE.getMqttPort();
                // With no stored IP, nothing connects and no retry is queued; a later start must
                // supply it.
                if (!TextUtils.isEmpty(mqttIp)) {
                    connectMqtt();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 检查连接：已连接则订阅主题，否则重新连接
     *
     * @param service
     */
    public static void checkConnection(CshtMqttService service) {
        // Handles message 10 in three cases: connected means subscribe only, an existing but
        // disconnected client is reconnected with the saved options and connectListener (whose
        // failure queues another try in 30 s), and a null client is built by connectMqtt. An
        // exception here is only printed and queues no further retry.
        try {
            if (service.mqttClient != null && service.mqttClient.isConnected()) {
                service.subscribeTopics();
            } else {
                if (service.mqttClient != null && !service.mqttClient.isConnected()) {
                    service.mqttClient.connect(service.connectOptions, null, service.connectListener);
                } else if (service.mqttClient == null) {
                    // 创建mqtt client
                    service.connectMqtt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新订阅主题
     *
     * @param service
     */
    public static void resubscribe(CshtMqttService service) {
        // Target of message 11, which subscribe failures schedule 5 s ahead.
        service.subscribeTopics();
    }

    /**
     * 发布心跳信息，（mqtt client 心跳检测）
     *
     * @param service
     */
    public static void sendHeartbeat(CshtMqttService service) {
        // Runs only while connected; each run re-arms message 12 for 180000 ms (3 minutes), so the
        // chain started by a successful connect repeats until a run finds the client disconnected
        // or the queue is cleared.
        if (service.mqttClient != null && service.mqttClient.isConnected()) {
            service.handler.removeMessages(12);
            service.handler.sendEmptyMessageDelayed(12, 180000);
            String deviceId = SpManager.INSTANCE.getDeviceId();
            // Payload is the device id itself, QoS 0, not retained.
            service.publishMessage("mqtt/android/sdk/heartbeat/" + deviceId, deviceId, 0, false);
        }
    }

    /**
     * 退出管道连接
     */
    public final void closeClient() {
        // Disconnects only a connected client, then closes it; the finally block nulls the field
        // even if either call throws, so connectMqtt will always create a fresh client afterwards.
        if (mqttClient != null) {
            try {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mqttClient = null;
                LogUtils.INSTANCE.i("MqttService", "===mqtt disconnect and close");
            }

        }
    }

    /**
     * 订阅管道
     */
    public final void subscribeTopics() {
        try {
            // The topic set depends on which id is stored: a hardware number gets autograde,
            // uploadLogFile and config, while a device id gets uploadLogFile, onlineLogConfig and
            // config, all at QoS 2. With both ids empty nothing is subscribed.
            String hardwareNumber = SpManager.INSTANCE.getHardwareNumber();
            String deviceId = SpManager.INSTANCE.getDeviceId();
            if (!TextUtils.isEmpty(hardwareNumber)) {
                mqttClient.subscribe("csht/readcard/autograde/" + hardwareNumber, 2, null, subscribeListener);
                mqttClient.subscribe("csht/device/uploadLogFile/" + hardwareNumber, 2, null, subscribeListener);
                mqttClient.subscribe("csht/android/readcard/config/" + hardwareNumber, 2, null, subscribeListener);
            } else {
                if (TextUtils.isEmpty(deviceId)) {
                    return;
                }
                mqttClient.subscribe("csht/device/uploadLogFile/" + deviceId, 2, null, subscribeListener);
                mqttClient.subscribe("csht/android/readcard/onlineLogConfig/" + deviceId, 2, null, subscribeListener);
                mqttClient.subscribe("csht/android/readcard/config/" + deviceId, 2, null, subscribeListener);
            }
        } catch (Exception e) {
            // A throwing subscribe is retried after 5 s only while still connected; when
            // disconnected, the reconnect path subscribes again on success.
            if (mqttClient != null && mqttClient.isConnected()) {
                handler.removeMessages(11);
                handler.sendEmptyMessageDelayed(11, 5000);
            }
            LogUtils.INSTANCE.e("MqttService", "订阅异常：" + e.getMessage());
        }
    }

    /**
     * Runs every timer and retry on the main thread. Codes shared with the listeners: 10
     * reconnect, 11 resubscribe, 12 heartbeat, 13 stop online-log forwarding.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 10) {
                checkConnection(CshtMqttService.this);
            } else if (what == 11) {
                resubscribe(CshtMqttService.this);
            } else if (what == 12) {
                sendHeartbeat(CshtMqttService.this);
            } else if (what == 13) {
                // 关闭在线日志推送
                LogUtils.INSTANCE.removeOnLogListener(CshtMqttService.this);
            }
        }
    };

    public final IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Cancels any queued reconnect so it does not run against the now-live client.
            handler.removeMessages(10);

            LogUtils.INSTANCE.i("MqttService", "===mqtt onConnectionSuccessful  推送服务已连接 ");

            // 发送心跳并订阅
            sendHeartbeat(CshtMqttService.this);
            // Needed on every connect because cleanSession is true, so the broker keeps no
            // subscriptions from an earlier session.
            subscribeTopics();
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            LogUtils.INSTANCE.i("MqttService", "===mqtt推送服务连接失败 " + exception.getMessage());
            // Removing before posting keeps at most one pending reconnect, giving one attempt
            // every 30 s.
            handler.removeMessages(10);
            handler.sendEmptyMessageDelayed(10, 30000);
        }
    };
    public final IMqttActionListener subscribeListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Logs only the first topic of the token.
            LogUtils.INSTANCE.i("MqttService", "订阅成功：" + asyncActionToken.getTopics()[0].toString());
            handler.removeMessages(11);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            // Retries after 5 s only while connected; otherwise the reconnect path covers
            // resubscription.
            if (mqttClient != null && mqttClient.isConnected()) {
                String string = "";
                handler.removeMessages(11);
                if (exception != null) {
                    string = exception.getMessage();
                }
                LogUtils.INSTANCE.e("MqttService", "asyncActionToken," + string);
                handler.sendEmptyMessageDelayed(11, 5000);
            }
        }
    };


    public final MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            LogUtils.INSTANCE.e("MqttService", "connectionLost：");
            // The existing client is reconnected with its saved options 30 s later through
            // checkConnection.
            handler.removeMessages(10);
            handler.sendEmptyMessageDelayed(10, 30000);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // Decoded with the platform default charset; empty payloads are dropped before
                // dispatch.
                String messageStr = new String(message.getPayload());
                if (!TextUtils.isEmpty(messageStr)) {
                    dispatchTopicMessage(topic, messageStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * 主体方法，收到推送主体后进行处理
     *
     * @param topic
     * @param messageStr 返回数据
     */
    public void dispatchTopicMessage(String topic, String messageStr) {
        // 信息推送
        LogUtils.INSTANCE.d("MqttService", "topic:" + topic + (topic.startsWith("csht/android/readcard/config/") ? "" : "," + messageStr));

        // Routing is by topic prefix only, so the id suffix is ignored here. The config payload is
        // left out of the debug line above because it carries app credentials. The uploadLogFile
        // payload is unused: it just triggers an upload to the stored URL with a callback that
        // does nothing.
        try {
            if (!TextUtils.isEmpty(messageStr)) {
                if (topic.startsWith("csht/readcard/autograde/")) {
                    // 收到自动推送升级
                    AutoUpgrader.getInstance().onUpgradeMessage(getBaseContext(), messageStr);
                } else if (topic.startsWith("csht/device/uploadLogFile/")) {
                    //上传日志文件
                    HttpManager.Companion.getInit().uploadLogFile(SpManager.INSTANCE.getUploadLogUrl(),
                            (isSuc, message) -> null);
                } else if (topic.startsWith("csht/android/readcard/config/")) {
                    //阅卡配置
                    applyReadCardConfig(messageStr);
                } else if (topic.startsWith("csht/android/readcard/onlineLogConfig/")) {
                    //在线日志配置
                    if (messageStr.contains("true")) {
                        // Any payload containing "true" enables forwarding for 180000 ms, and each
                        // further enable re-arms message 13, extending the window; any other
                        // payload stops forwarding at once.
                        handler.removeMessages(13);
                        handler.sendEmptyMessageDelayed(13, 180000);
                        LogUtils.INSTANCE.setOnLogListener(this);
                    } else {
                        LogUtils.INSTANCE.removeOnLogListener(this);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e("MqttService", "MQTT_WHOA_Arrive异常：" + e.getMessage());
        }
    }

    /**
     * 应用阅卡配置
     *
     * @param configJson
     */
    public final void applyReadCardConfig(String configJson) {
        try {
            // 配置中含有 appkey/appsecret，不输出原文
            LogUtils.INSTANCE.i("MqttService", "收到阅卡配置");
            // Parsed with Gson; a null bean or an empty appid returns before any setting is
            // applied.
            SDKConfigBean configBean = JsonUtils.INSTANCE.getGson().fromJson(configJson, SDKConfigBean.class);
            if (configBean == null || TextUtils.isEmpty(configBean.getAppid())) {
                return;
            }
            // All other fields are passed through the builder chain exactly as parsed.
            ReadSettingBuilder readSettingBuild = ReadCardManager.builder(getBaseContext())
                    .buildOpenSound(configBean.getOpenSound())
                    .buildOpenLog(configBean.getOpenLog(), configBean.getPath())
                    .buildAppId(configBean.getAppid(), configBean.getAppkey(), configBean.getAppsecret())
                    .buildIpAndPort(configBean.getIp(), configBean.getPort())
                    .buildStandbyIpAndPort(configBean.getStandbyIp(), configBean.getStandbyPort())
                    .buildSerialPort(configBean.getDeviceFilePath(),configBean.getBaudrate())
                    .buildOpenLocalCache(configBean.getOpenLocalCache())
                    .buildNeedIdCardPhoto(configBean.isNeedIdCardPhoto())
                    .buildNeedPassportPhoto(configBean.isPassportPhoto())
                    .buildIsNeedMoveCard(configBean.isNeedMoveCard())
                    .buildIsAsynApiResult(configBean.isAsynApiResult())
                    .buildIsOpenAllSector(configBean.isOneReadAllCardData())
                    .buildDelIdCardPhotoWhiteBg(configBean.isDelPhotoWhiteBg())
                    .buildReBootGatTime(configBean.getGatTime());

            // The first enum constant whose code equals the configured value is applied; if none
            // matches, buildDecodeImageType is not called.
            int decodeImageType = configBean.getDecodeImageType();
            DecodeImageType[] types = DecodeImageType.values();
            for (DecodeImageType cardType : types) {
                if (cardType.getCodeType() == decodeImageType) {
                    readSettingBuild.buildDecodeImageType(cardType);
                    break;
                }
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e("MqttService", "解析异常：" + e.getMessage());
        }

    }

    /**
     * 发送消息到管道中去
     */
    public final void publishMessage(String topic, String body, int qos, boolean retained) {
        try {
            // Does nothing while disconnected. The publish runs on the executor, and its
            // exceptions and listener callbacks are ignored, so delivery is best-effort.
            if (mqttClient != null && mqttClient.isConnected()) {
                executor.execute(() -> {
                    try {
                        mqttClient.publish(topic, body.getBytes(), qos, retained, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            }
                        });
                    } catch (Exception e) {

                    }
                });
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e("MQTT发布消息异常：" + topic + "-->" + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.INSTANCE.i("MqttService", "run-> ===mqtt onCreate");
        // Same pool setup as onStartCommand, so whichever runs first creates it.
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                    new SynchronousQueue<>());
        }

    }

    @Override
    public void onLog(String tag, String msg) {

        //推送在线日志到服务器
        if (mqttClient != null && mqttClient.isConnected() && !TextUtils.isEmpty(msg)) {
            // Called only while this service is registered as the log listener through the
            // onlineLogConfig topic; the device id is fetched once and cached.
            if (TextUtils.isEmpty(this.logDeviceId)) {
                this.logDeviceId = SpManager.INSTANCE.getDeviceId();
            }
            // Each log line becomes one QoS 0 message on the device's onlineLogPush topic.
            publishMessage("csht/android/readcard/onlineLogPush/" + this.logDeviceId, msg, 0, false);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Order matters: stop log forwarding so onLog stops publishing, clear the queue so no
            // queued retry rebuilds the client, stop the pool, then close the client.
            LogUtils.INSTANCE.removeOnLogListener(this);
            handler.removeCallbacksAndMessages(null);
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
            closeClient();
            LogUtils.INSTANCE.i("MqttService", "===mqtt onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Also stops and releases the card reader held by AppHolder; its exceptions are
            // swallowed so super.onDestroy still runs.
            if (AppHolder.currentReader != null) {
                AppHolder.currentReader.readCardStop();
                AppHolder.currentReader.readCardReleaseDestory();
            }
        } catch (Exception e) {

        }
        super.onDestroy();

    }

    /**
     * 连接消息管道通信
     */
    public final synchronized void connectMqtt() {
        // A client is built only when none exists, with the stored device id as client id, a clean
        // session, a 10 s connect timeout and a 20 s keep-alive; an existing client is reconnected
        // with its original options. The method is synchronized so two concurrent calls cannot
        // both create a client.
        if (mqttClient == null) {
            // clientId 使用设备ID，即连接MQTT的客户端唯一标识
            String serverUri = "tcp://" + mqttIp + ":" + mqttPort;
            LogUtils.INSTANCE.i("MqttService", "===开始连接mqtt :" + serverUri);
            mqttClient = new MqttAndroidClient(getApplicationContext(), serverUri, SpManager.INSTANCE.getDeviceId());
            mqttClient.setCallback(mqttCallback);
            connectOptions = new MqttConnectOptions();
            connectOptions.setCleanSession(true);
            connectOptions.setConnectionTimeout(10);
            connectOptions.setKeepAliveInterval(20);
            connectOptions.setUserName(SpManager.INSTANCE.getMqttUserName());
            connectOptions.setPassword(SpManager.INSTANCE.getMqttPassword().toCharArray());
        }

        try {
            mqttClient.connect(connectOptions, null, connectListener);
        } catch (Exception e) {
            LogUtils.INSTANCE.e("MqttService", "连接mqtt异常：" + e.getMessage());
            // A throwing connect schedules checkConnection 30 s later.
            handler.sendEmptyMessageDelayed(10, 30000);
        }
    }


}
