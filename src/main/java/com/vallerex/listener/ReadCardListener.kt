/*
 * Receives the outcomes of different card reads. These are a state code with optional text,
 * identity-card data and photos, passport data, a failure layout id, raw byte results, and
 * asynchronous request results.
 */
package com.vallerex.listener

import android.graphics.Bitmap
import com.vallerex.bean.IdCardData
import com.vallerex.bean.TalvaDexData

/*
* @Description: 读卡结果监听，每个回调都有空实现，只需重写关心的回调
*/
interface ReadCardListener {
    fun onReadCardState(code: Int, msg: String?) {}

    fun onReadIDCardSuccess(bean: IdCardData?) {}

    fun onReadICCardSuccess(msg: String?, code: Int) {}

    fun onReadPassportSuccess(data: TalvaDexData) {}

    /**
     * On failure only a layout resource id arrives, with no error text.
     */
    fun onReadPassportFailure(layoutId: Int) {}

    fun onReadIDCardPhoto(front: Bitmap?, back: Bitmap?) {}

    fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {}

    fun onCheckFP(isSuccess: Boolean, msg: String, data: ByteArray) {}

    fun onAPDUFindCardSuccess(uid: ByteArray) {}

    fun onResultM1Data(data: ByteArray) {}
}
