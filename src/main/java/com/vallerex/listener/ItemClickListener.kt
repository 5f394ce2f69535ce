/*
 * Reports a click on a list item with its view and position.
 */
package com.vallerex.listener

import android.view.View

/*
* @Description: 列表条目点击监听
*/
interface ItemClickListener {
    fun onClickItem(v: View, position: Int)
}
