/*
 * Reports an outcome as a numeric code; msg defaults to empty text.
 */
package com.vallerex.listener

/*
* @Description: 初始化结果监听
*/
interface InitListener {
    fun onResponse(code: Int, msg: String = "")
}
