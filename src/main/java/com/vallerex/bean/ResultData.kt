/*
 * Mutable, Serializable result that holds a type string and four nullable IdCardData slots, which
 * callers can fill in after creation.
 */
package com.vallerex.bean

import java.io.Serializable

data class ResultData(
    var type: String="",
    var idCard: IdCardData?=null,
    var gatCard: IdCardData?=null,
    var yjzNewCard: IdCardData?=null,
    var yjzOldCard: IdCardData?=null
):Serializable
