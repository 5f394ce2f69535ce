/*
 * Holds one card's text fields and image bytes in a mutable value object; every property defaults
 * to empty or null, so an instance can be built first and filled field by field.
 */
package com.vallerex.bean

/**
 * Generated equals compares the ByteArray properties by reference, not content.
 */
data class YjzCard(
        var birthday : String = "",
        var cardType : String = "",
        var endDate : String = "",
        var historicalNumber : String = "",
        var id : String = "",
        var nameChinese : String = "",
        var nameEnglish : String = "",
        var nameEnglishAdd : String = "",
        var nationlity : String = "",
        var renewalNumber : String = "",
        var sex : String = "",
        var startDate : String = "",
        var cardVersion : String = "",
        var issue : String = "",
        var image : ByteArray = ByteArray(0),
        var fingerPrint : ByteArray? = null,
        var image_a : ByteArray = ByteArray(0),
        var image_b : ByteArray = ByteArray(0))
