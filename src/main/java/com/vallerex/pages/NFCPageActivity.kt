/*
 * Runs a screen that reads an ID card over NFC. It checks for an NFC adapter, asks for the NFC
 * permission, and initializes the reader. After that, each NFC intent the system delivers through
 * onNewIntent starts a read. The activity is itself the ReadCardListener: reader callbacks drive
 * its progress dialog and toasts, and are also passed on to the listener that startActivity stores
 * in the companion object. Order matters: onCreate builds the reader and requests permission, the
 * permission result calls initData, and only after the init callback reports success will
 * onNewIntent start reading. Results leave through the Intent result ("respond"/"isOk" or "bean")
 * and through the listener.
 */
package com.vallerex.pages

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.vallerex.R
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.readcard.ReadSettingBuilder
import com.vallerex.utils.HHTipUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.NfcUtils

class NFCPageActivity : Activity(), ReadCardListener {
    @Volatile
    private var isInitOk = false
    /**
     * This stays null when onCreate returns early (no adapter, or NFC is off), so the onStart,
     * onResume and onPause hooks skip it.
     */
    private var nfcUtils: NfcUtils? = null
    private lateinit var readCardManager: ReadCardOutMethod
    private lateinit var readSettingBuilder: ReadSettingBuilder

    val mHandler = Handler(Looper.getMainLooper())

    /**
     * A result Intent is set only when isOK is true. Otherwise the activity just finishes and json
     * is ignored, so finishAndResult(false, "") leaves the caller with no "respond" extra.
     */
    private fun finishAndResult(isOK:Boolean,json:String?){
        if(isOK){
            val intent = Intent()
            intent.putExtra("respond", json)
            intent.putExtra("isOk",true)
            setResult(RESULT_OK, intent)
        }
        finish()
    }


    private fun initData() {

        // onCreate sets the type to NFC before asking for permission. If the manager still reports
        // another type, the screen closes with no result.
        if (readCardManager.readCardType() == ReadCardType.NFC) {
            readCardManager.readCardInit(object : InitListener {
                override fun onResponse(code: Int, msg: String) {
                    // ININ_ING progress reports are ignored. Any other code that is not ININ_OK
                    // counts as a failed init and keeps onNewIntent from reading.
                    if (code != StatusCode.ININ_ING.code) {
                        if (code == StatusCode.ININ_OK.code) {
                            isInitOk = true
                            runOnUiThread {
                                HHTipUtils.getInstance().showToast(this@NFCPageActivity, "初始化成功")
                            }

                        } else {
                            isInitOk = false
                            runOnUiThread {
                                HHTipUtils.getInstance().showToast(this@NFCPageActivity, "初始化失败")
                            }

                        }
                    }
                }

            })
        } else {
            HHTipUtils.getInstance().showToast(getBaseContext(), "请配置NFC读卡类型")
            finishAndResult(false,"")
        }


    }


    /**
     * The stored listener is notified first. On success the requestId goes back as "respond". On
     * failure the screen stays open so another card can be tried.
     */
    override fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {
        super.onAsynResult(isSuccess, msg, requestId)
        mReadCardListener?.onAsynResult(isSuccess, msg, requestId)
        if (isSuccess) {
            HHTipUtils.getInstance().showToast(getBaseContext(), "读取成功 requestId: " + requestId)
            finishAndResult(true,requestId)
        } else {
            HHTipUtils.getInstance().showToast(getBaseContext(), "读取失败")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_nfc_page)
        val iv_card = findViewById<ImageView>(R.id.iv_card)!!
        iv_card.visibility = View.INVISIBLE

        val iv_back = findViewById<ImageView>(R.id.iv_back)!!
        iv_back.setOnClickListener {
            finishAndResult(false,"")
        }

        // The manager is built before the adapter checks, so the lateinit field is assigned even
        // when onCreate exits early.
        readSettingBuilder = ReadCardManager.builder(this)
        readCardManager = readSettingBuilder.buildCreate()
        val adapter = NfcAdapter.getDefaultAdapter(this)
        if (adapter == null) {
            HHTipUtils.getInstance().showToast(baseContext, "请确认是否不支持NFC")
            finishAndResult(false,"")
            return
        }
        if (!adapter.isEnabled) {
            HHTipUtils.getInstance().showToast(baseContext, "请先打开手机NFC功能")
            finishAndResult(false,"")
            return
        }
        readSettingBuilder.buildReadCardType(ReadCardType.NFC)
        // NfcUtils is created only once both adapter checks pass.
        nfcUtils = NfcUtils(this, javaClass)
        // The answer arrives in onRequestPermissionsResult, which calls initData when the
        // permission is granted. Request code 100 is not checked there.
        requestPermissions(
            arrayOf(Manifest.permission.NFC),
            100
        )
    }

    override fun onDestroy() {
        // Clears a progress dialog that onReadCardState may have left showing.
        HHTipUtils.getInstance().dismissProgressDialog();
        super.onDestroy()
    }

    companion object {
        /**
         * This is shared by every instance of the activity and is replaced on each startActivity
         * call.
         */
        private var mReadCardListener: ReadCardListener? = null

        public fun startActivity(
            activity: Activity,
            code: Int,
            mReadCardListener: ReadCardListener?
        ) {
            Companion.mReadCardListener = mReadCardListener
            val intent = Intent(
                activity,
                NFCPageActivity::class.java
            )
            // With -1 the activity is started without requesting a result, so only the listener
            // learns the outcome.
            if (code != -1) {
                activity.startActivityForResult(intent, code)
            } else {
                activity.startActivity(intent)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        LogUtils.i("onNewIntent", "onNewIntent")
        // Card intents that arrive before init succeeds are dropped with a toast, and the card has
        // to be presented again.
        if (!isInitOk) {
            HHTipUtils.getInstance().showToast(getBaseContext(), "初始化未成功")
            return
        }
        readCardManager.readCardStart(intent, this)
    }

    override fun onPause() {
        super.onPause()
        if (nfcUtils != null) {
            nfcUtils!!.onPause(this)
        }
    }

    override fun onReadCardState(type: Int, msg: String?) {
        LogUtils.i("onReadCardState", "type:$type,msg:$msg")
        mReadCardListener?.onReadCardState(type, msg)
        // FIND_CARD_SUCCESS opens the dialog at most once, guarded by the isShowing check. Success
        // or failure dismisses it. Any other type is only logged and forwarded.
        if (type == StatusCode.READCARD_FAILE.code) {
            HHTipUtils.getInstance().dismissProgressDialog()
            HHTipUtils.getInstance().showToast(this, "读取失败，请重新放卡")
        } else if (type == StatusCode.READCARD_SUCCESS.code) {
            HHTipUtils.getInstance().dismissProgressDialog()
        } else if (type == StatusCode.FIND_CARD_SUCCESS.code) {
            if (!HHTipUtils.getInstance().progressDialogIsShowing()) {
                HHTipUtils.getInstance().showProgressDialog(this, "正在读取,请勿移动");
            }
        }
    }

    override fun onReadIDCardSuccess(bean: IdCardData?) {
        super.onReadIDCardSuccess(bean)
        if (bean != null) {
            HHTipUtils.getInstance().showToast(getBaseContext(), "读取成功")
            //            不要直接放入intent中传递
            if (bean.bitmap != null) {
                // The bitmap is compressed at quality 100 into bytes and then cleared, so the bean
                // extra carries only the byte array.
                val bs = ImageUtil.bitmap2Bytes(
                    bean.bitmap,
                    100
                )
                bean.image = bs
                bean.bitmap = null
            }
            val intent = Intent()
            intent.putExtra("bean", bean)
            setResult(RESULT_OK, intent)
            // The listener is told after the result is set and before finish.
            mReadCardListener?.onReadIDCardSuccess(bean)
            finish()
        } else {
            HHTipUtils.getInstance().showToast(getBaseContext(), "读取失败")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry is checked, which matches the single permission requested in
        // onCreate.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initData()
        } else {
            HHTipUtils.getInstance().showToast(getBaseContext(), "没有NFC读卡权限")
            finishAndResult(false,"")
        }
    }

    override fun onResume() {
        super.onResume()
        if (nfcUtils != null) {
            nfcUtils!!.onResume(this)
        }
    }

    override fun onStart() {
        super.onStart()
        if (nfcUtils != null) {
            // nfcInit runs on every start; onResume and onPause then make the matching calls on
            // the same NfcUtils.
            nfcUtils!!.nfcInit(this, javaClass)
        }
    }
}
