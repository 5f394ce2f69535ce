/*
 * Fragment that loops a card image sliding and fading in over a phone image. onCreateView binds
 * the views, onResume resets the phone overlay and restarts the shared animator set, and onStop
 * and onDestroyView cancel it. setCardImage and setMsgText touch lateinit views, so they work only
 * after onCreateView has run.
 */
package com.vallerex.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.vallerex.R
import com.vallerex.view.CustomImageView
import java.util.Locale

class NFCAnimFragment : Fragment(){

    private lateinit var cardImage:ImageView
    private lateinit var phoneImage:CustomImageView
    private lateinit var msgView:TextView

    private var animatorSet = AnimatorSet()

    /**
     * Clamps the rect in place to the phone image's measured size. With a width of 300, a rect
     * spanning -10 to 350 becomes 0 to 300. Before layout the measured size is 0, so right and
     * bottom clamp to 0.
     */
    private fun drawNFCRectAndText(rect: Rect?, text: String){
        if (rect != null) {
            if (rect.left < 0) rect.left = 0
            if (rect.right > phoneImage.measuredWidth) rect.right = phoneImage.measuredWidth
            if (rect.top < 0) rect.top = 0
            if (rect.bottom > phoneImage.measuredHeight) rect.bottom = phoneImage.measuredHeight
        }
        phoneImage.highlightRect = rect
        phoneImage.label = text
        phoneImage.invalidate()
    }

    override fun onDestroyView() {
        animatorSet.cancel()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        drawNFCRectAndText(null, "NFC")
        // The same AnimatorSet is reused on every resume, so any loop still running from before is
        // stopped before the set is reconfigured.
        animatorSet.cancel()
        phoneImage.visibility=View.VISIBLE
        // Both children repeat forever, so the set never ends on its own and only cancel stops it.
        val moveAnimator =
            ObjectAnimator.ofFloat(cardImage, "translationY", 0f, 200f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
            }
        val fadeAnimator: ObjectAnimator? =
            ObjectAnimator.ofFloat(cardImage, "alpha", 0f, 1f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
            }
        animatorSet.playTogether(moveAnimator, fadeAnimator)
        // The set's duration and interpolator apply to both children. Halfway through, at 1000 ms,
        // the card sits at 100 px with alpha 0.5.
        animatorSet.duration = 2000
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.start()
    }

    /**
     * Cancelling here means the next onResume starts the loop from its first frame.
     */
    override fun onStop() {
        super.onStop()
        animatorSet.cancel()
    }

    /**
     * Returns the brand's help page about the NFC area of the device, or an empty string for unknown brands.
     */
    private fun getNfcAreaHelpUrl():String{
        val brand = Build.BRAND
        val device = Build.DEVICE
        return when(brand.uppercase(Locale.ROOT)){
            "XIAOMI","REDMI" -> {
                "https://sf.pay.xiaomi.com/views/cmsModelPages/nfcArea.html?deviceModel=${device}"
            }
            "SAMSUNG" -> {
                "https://www.samsung.com.cn/nfc-support/"
            }
            "OPPO" -> {
                "https://support.oppo.com/cn/self-service/#/articleDetail?aid=2119608"
            }
            "VIVO" -> {
                "https://bbs.vivo.com.cn/newbbs/thread/37515212"
            }
            "HUAWEI" -> {
                "https://consumer.huawei.com/cn/search/?keyword="
            }
            "HONOR" -> {
                "https://www.honor.com/cn/support/content/zh-cn15832765/"
            }
            else -> ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflating without a parent means the container's layout params are not applied to the
        // root. Each !! throws if the layout lacks that id.
        val inflate = View.inflate(context, R.layout.layout_nfc_page, null)
        cardImage = inflate.findViewById(R.id.iv_card)!!
        phoneImage = inflate.findViewById(R.id.iv_phone)!!
        msgView = inflate.findViewById(R.id.tv_msg)!!
        return inflate
    }

    /**
     * Calling this before onCreateView throws UninitializedPropertyAccessException.
     */
    fun setCardImage(@DrawableRes id:Int){
        cardImage.setImageResource(id)
    }

    fun setMsgText(text:String){
        // An empty string collapses the message view with GONE, so it takes no space; any other
        // text shows it.
        if(TextUtils.isEmpty(text)){
            msgView.visibility = View.GONE
        }else{
            msgView.visibility = View.VISIBLE
            msgView.text=text
        }
    }

}
