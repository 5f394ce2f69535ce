/*
 * Holds the fields read from one identity card as a serializable value. Every field has a default
 * except endDate, which must always be given.
 */
package com.vallerex.bean

import java.io.Serializable

/**
 * The generated equals and hashCode compare the ByteArray fields by reference, so two results with
 * the same bytes can still be unequal.
 */
data class IdCardDataResult(
    var id:String="",
    var startDate:String="",
    var birthday:String="",
    var sex:String="",
    var address:String="",  //地址
    var name:String="",

    var issue:String="",  //发放机关
    var image:ByteArray= byteArrayOf(),
    var endDate:String,
    var nation:String="",  //民族
    var passCheckId:String="",
    var issuesNumber:String="",
    var cardType:String="",
    var fingerPrint:ByteArray?=null,
    var image_a:ByteArray= byteArrayOf(),
    var image_b:ByteArray= byteArrayOf()

):Serializable
