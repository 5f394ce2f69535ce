/*
 * Provides formatting and parsing helpers: dates, numbers parsed from strings with fallback
 * defaults, masking of ID numbers, phone numbers and names, and random strings. The start of
 * today, yesterday, this week and this month is computed from the current clock in the default
 * time zone. getShowTimeFormat then picks a display pattern by testing a timestamp against those
 * bounds from newest to oldest. The numeric parsers and decimal formatters catch their exceptions
 * and return a default or the input instead. The two random-string helpers seed java.util.Random
 * with the current millisecond.
 */
package com.vallerex.utils

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

object TurnsUtils {

    /**
     * 转字符串
     * @param date Date
     * @param outFormat String
     * @return String
     */
    fun convertToString(date: Date, outFormat: String): String {
        // Locale.CHINESE governs locale-dependent fields such as the "a" marker and "EEE" weekday
        // names that getShowTimeFormat uses.
        val sdf = SimpleDateFormat(outFormat, Locale.CHINESE)
        return sdf.format(date)
    }
    /**
     * 生成指定长度的数字及字母组合的随机值
     *
     * @param length 字符串长度
     * @return 字符串
     */

    fun generateRandomAlphaNumericString(length: Int): String {
        val allowedChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        // The output depends only on the length and the millisecond of the call, so two calls in
        // the same millisecond with the same length return the same string.
        val rng = Random(System.currentTimeMillis())
        return buildString {
            // The range 1..length is empty when length is below 1, giving "".
            for (i in 1..length) {
                append(allowedChars[rng.nextInt(allowedChars.length)])
            }
        }
    }

    /**
     * 字符串转换Double
     */
    fun getDouble(str: String, defValue: Double): Double {
        return try {
            str.toDouble()
        } catch (e: Exception) {
            defValue
        }
    }

    /**
     * 字符串转换Float
     */
    fun getFloat(str: String, defValue: Float): Float {
        return try {
            str.toFloat()
        } catch (e: Exception) {
            defValue
        }
    }

    /**
     * 对身份证号进行中间脱敏展示
     *
     * @param idCard 证件号码
     * @return 脱敏后内容
     */
    fun getIDCardShort(idCard: String): String {
        // Eighteen characters keep the first 6 and last 4, so "110101199001011234" becomes
        // "110101********1234". Other lengths above 10 replace indices 5 to 9, so "ABCDEFGHIJKL"
        // becomes "ABCDE*****KL".
        return if (idCard.length == 18) {
            //身份证号码(18位)
            idCard.replaceRange(6, 14, "********")
        } else if (idCard.length > 10) {
            //长度超过10位
            idCard.replaceRange(5, 10, "*****")
        } else {
            //10位及以下不脱敏
            idCard
        }
    }

    /**
     * 字符串转换Int
     */
    fun getInt(str: String, defValue: Int): Int {
        return try {
            str.toInt()
        } catch (e: Exception) {
            defValue
        }
    }

    /**
     * 字符串转换Long
     */
    fun getLong(str: String, defValue: Int): Long {
        // defValue is an Int and is widened to Long only on the fallback path.
        return try {
            str.toLong()
        } catch (e: Exception) {
            defValue.toLong()
        }
    }

    /**
     * 对手机号进行中间脱敏展示
     *
     * @param phone 手机号码(11位)
     * @return 脱敏后内容
     */
    fun getPhoneShort(phone: String): String {
        // Only input of exactly 11 characters is masked, keeping the first 3 and last 4:
        // "13812345678" becomes "138****5678".
        return if (phone.length == 11) {
            phone.replaceRange(3, 7, "****")
        } else {
            phone
        }
    }

    /**
     * 时间显示格式
     *
     * @param timeStamp 毫秒数
     *
     */
    fun getShowTimeFormat(timeStamp: Long): String {
        // Branches are tested top to bottom, so a value equal to a shared bound, such as exactly
        // today's start, takes the earlier branch, and future timestamps also match the first.
        // When bounds invert, for example on a Monday where yesterday started before this week,
        // that range is empty and the value falls to a later branch.
        return when (timeStamp) {
            // 今天发表的
            in todayStartTimestamp()..Long.MAX_VALUE -> {
                // "a hh:mm" gives a 12-hour time with the locale's AM/PM marker.
                TurnsUtils.convertToString(Date(timeStamp), "a hh:mm")
            }
            // 昨天发布的
            in yesterdayStartTimestamp()..todayStartTimestamp() -> {
                TurnsUtils.convertToString(Date(timeStamp), "昨天 HH:mm")
            }
            // 本周发表的
            in weekStartTimestamp()..yesterdayStartTimestamp() -> {
                TurnsUtils.convertToString(Date(timeStamp), "EEE HH:mm")
            }
            // 本月发表的
            in monthStartTimestamp()..weekStartTimestamp() -> {
                TurnsUtils.convertToString(Date(timeStamp), "MM月dd日 HH:mm")
            }
            else -> {
                TurnsUtils.convertToString(Date(timeStamp), "yyyy年MM月dd日 HH:mm")
            }
        }
    }

    /**
     * 获取系统当前的年
     */
    fun getSysYear(): Int {
        val cal = Calendar.getInstance()
        // Parsing the string form of an Int cannot fail here, so the result is the current
        // calendar year.
        return getInt(cal.get(Calendar.YEAR).toString(), 2023)
    }

    /**
     * 短用户名(用户名的一半*号)
     * @param name 用户名
     */
    fun getUserNameShort(name: String): String {
        var userName = name
        if (name.length > 1) {
            // Keeps the first half, rounded down, and replaces the rest with the same number of
            // stars: "abcde" becomes "ab***" and "ab" becomes "a*". Empty and one-character names
            // are returned unchanged.
            var len: Int = name.length / 2
            val sb = StringBuffer()
            sb.append(name.subSequence(0, len))
            var i = 0
            len = name.length - len
            if (len >= 0) {
                while (i < len) {
                    i++
                    sb.append("*")
                }
            }
            userName = sb.toString()
        }
        return userName
    }

    /*
    * 今日开始的时间戳
    */
    fun todayStartTimestamp() :Long {
        val nowCalendar = Calendar.getInstance()
        nowCalendar.timeInMillis = System.currentTimeMillis()
        // Setting the zone keeps the same instant; zeroing the time fields afterwards gives local
        // midnight of today.
        nowCalendar.timeZone = TimeZone.getDefault()
        nowCalendar.set(Calendar.HOUR_OF_DAY,
            0
        )
        nowCalendar.set(Calendar.MINUTE,
            0
        )
        nowCalendar.set(Calendar.SECOND,
            0
        )
        nowCalendar.set(Calendar.MILLISECOND, 0)
        return nowCalendar.timeInMillis
    }

    /**
     * 昨日开始
     */
    fun yesterdayStartTimestamp():Long {
        // Subtracts a fixed 86,400,000 ms rather than one calendar day.
        return todayStartTimestamp() - 24 * 60 * 60 * 1000
    }
    /**
     * 本周的开始
     */
    fun weekStartTimestamp():Long {

        val nowCalendar = Calendar.getInstance()
        nowCalendar.timeInMillis = System.currentTimeMillis()
        nowCalendar.timeZone = TimeZone.getDefault()
        /**
         * 国外把一周的第一天当做周日，所以直接以周一为一周中的第一天，则周日就是本周的最后一天
         */
        nowCalendar.firstDayOfWeek = Calendar.MONDAY
        // With Monday as the first day, setting DAY_OF_WEEK to MONDAY moves to this week's Monday,
        // so on a Sunday the result is six days earlier.
        nowCalendar.set(Calendar.DAY_OF_WEEK,
            Calendar.MONDAY
        )
        nowCalendar.set(Calendar.HOUR_OF_DAY,
            0
        )
        nowCalendar.set(Calendar.MINUTE,
            0
        )
        nowCalendar.set(Calendar.SECOND,
            0
        )
        nowCalendar.set(Calendar.MILLISECOND, 0)

        return nowCalendar.timeInMillis
    }
    /**
     * 本月的开始
     */
    fun monthStartTimestamp() :Long {
        val nowCalendar = Calendar.getInstance()
        nowCalendar.timeInMillis = System.currentTimeMillis()
        nowCalendar.timeZone = TimeZone.getDefault()
        nowCalendar.add(Calendar.MONTH, 0)
        // Day 1 with the time fields zeroed gives local midnight on the first of the current
        // month.
        nowCalendar.set(Calendar.DAY_OF_MONTH, 1)
        nowCalendar.set(Calendar.HOUR_OF_DAY,
            0
        )
        nowCalendar.set(Calendar.MINUTE,
            0
        )
        nowCalendar.set(Calendar.SECOND,
            0
        )
        nowCalendar.set(Calendar.MILLISECOND, 0)
        return nowCalendar.timeInMillis
    }

    /**
     * 获取当前时间前后指定月数的日期
     * @param month 月数，负数表示往前
     */
    fun nextMonth(month: Int): Date {
        val cal = Calendar.getInstance()
        // Calendar.add carries across years and clamps the day, so one month after January 31 is
        // the last day of February.
        cal.add(Calendar.MONTH, month)
        return cal.time
    }

    /**
     * 取得月天数
     */
    fun monthMaxDayNum(year: Int, month: Int): Int {
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        // Converts the 1-based month argument to Calendar's 0-based MONTH field.
        cal[Calendar.MONTH] = month - 1
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * 保留两位小数
     */
    fun keepTwoDecimalPlaces(value: String): String {
        return try {
            // "#0.00" always shows at least one integer digit and exactly two decimals, so
            // "3.14159" gives "3.14" and ".5" gives "0.50"; non-numeric text is returned
            // unchanged.
            DecimalFormat("#0.00").format(value.toDouble())
        } catch (e: java.lang.Exception) {
            value
        }
    }

    /**
     * 保留两位小数
     */
    fun keepTwoDecimalPlaces(value: Double): String {
        return try {
            DecimalFormat("#0.00").format(value)
        } catch (e: java.lang.Exception) {
            value.toString()
        }
    }

    /**
     * 保留两位小数
     */
    fun keepTwoDecimalPlaces(value: Long): String {
        // A Long gets two zero decimals, so 5 becomes "5.00".
        return try {
            DecimalFormat("#0.00").format(value)
        } catch (e: java.lang.Exception) {
            value.toString()
        }
    }

    fun strToDate(dateTimeStr: String, formatStr: String,
                  defValue: Long = 0): Date {
        val df: SimpleDateFormat = SimpleDateFormat(formatStr, Locale.CHINESE)
        return try {
            // Both failure routes, a null from parse or a thrown exception, give Date(defValue),
            // which is defValue milliseconds after the epoch.
            df.parse(dateTimeStr) ?: Date(defValue)
        } catch (e: java.lang.Exception) {
            Date(defValue)
        }
    }

    /***
     * 获取日期在一年中的周数
     * @param date
     */
    fun getWeek(date: Date): Int {
        val cal = Calendar.getInstance()
        cal.firstDayOfWeek = Calendar.MONDAY
        cal.set(Calendar.DAY_OF_WEEK,
            Calendar.MONDAY
        )
        // Requiring seven days in the first week means days before the year's first Monday count
        // as the last week of the previous year.
        cal.minimalDaysInFirstWeek = 7
        cal.time = date
        return cal[Calendar.WEEK_OF_YEAR]
    }
    /**
     * 随机生成设备号
     * 生成规则: FF + 随机生成的10位十六进制字符
     */
    fun randomDeviceSn(): String {
        // Produces 12 characters starting with "FF", a prefix that getCardTypeCode maps to "B8" or
        // "B6C" for some reader types.
        return "FF" + randomHexString(10)
    }

    fun randomHexString(length: Int): String {
        val hexChars = "0123456789ABCDEF"
        // Uses the same time seeding as the alphanumeric helper; nextInt(16) picks one of the 16
        // uppercase hex digits.
        val rng = Random(System.currentTimeMillis())
        return buildString {
            for (i in 1..length) {
                append(hexChars[rng.nextInt(16)])
            }
        }
    }
}
