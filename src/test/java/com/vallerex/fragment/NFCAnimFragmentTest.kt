/*
 * Adds NFCAnimFragment to a bare FragmentActivity and checks the phone view's label and where the
 * card animation ends after the looper has run for a second. It then checks that setMsgText hides
 * the message view for empty text and shows it again with the text otherwise.
 */
package com.vallerex.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.vallerex.R
import com.vallerex.view.CustomImageView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NFCAnimFragmentTest {

    @Test
    fun cardSlidesOntoThePhoneAndAnEmptyMessageIsHidden() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = NFCAnimFragment()
        // commitNow runs the transaction synchronously; with commit, the fragment's view would not
        // exist yet when requireView is called.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        val card = view.findViewById<ImageView>(R.id.iv_card)!!
        assertEquals("NFC", view.findViewById<CustomImageView>(R.id.iv_phone)!!.label)

        // Robolectric plays animations out at once: the card has slid its 200 px onto the phone and faded in
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertEquals(200f, card.translationY, 0.1f)
        assertEquals(1f, card.alpha, 0.01f)

        val msg = view.findViewById<TextView>(R.id.tv_msg)!!
        // Empty text gives GONE rather than INVISIBLE, so the message view takes no layout space.
        fragment.setMsgText("")
        assertEquals(View.GONE, msg.visibility)
        fragment.setMsgText("请贴卡")
        assertEquals(View.VISIBLE, msg.visibility)
        assertEquals("请贴卡", msg.text.toString())
    }
}
