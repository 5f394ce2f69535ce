package com.vallerex.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import com.vallerex.bean.IdCardData
import com.vallerex.cache.MmkvManager
import com.vallerex.listener.ReadCardListener

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 身份证正反面绘图
 */
suspend fun drawIdCardPhoto(card: IdCardData,listener: ReadCardListener,photoData: IdCardData) {
    // These names do not match their use: the portrait side is drawn on the file named
    // "id_bef_bg.9.png" (held in backTemplate), and the side with the issuing authority is drawn
    // on "id_back_bg.9.png" (held in frontTemplate).
    val frontName = "id_back_bg.9.png"
    val backName = "id_bef_bg.9.png"

    // MmkvManager.context must still hold a context with external storage available, or the !!
    // throws before any drawing starts.
    val frontTemplate = File(
        MmkvManager.context.get()?.getExternalFilesDir("images")!!.absolutePath +
                File.separator + frontName
    )
    // If either template file is absent, the function returns without calling the listener, so the
    // caller gets no result at all.
    if (!frontTemplate.exists()) {
        return
    }
    val backTemplate = File(
        MmkvManager.context.get()?.getExternalFilesDir("images")!!.absolutePath +
                File.separator + backName
    )
    if (!backTemplate.exists()) {
        return
    }

    // This one Paint is shared by both sides. Anything set while drawing one side stays set until
    // it is changed or reset.
    val paint = Paint().apply {
        isAntiAlias = true
        typeface = Typeface.DEFAULT
    }
    val colorName = Color.parseColor("#3a9cff")
    val colorBlack = Color.parseColor("#000000")

    //身份证正面***************************************************************************
    val frontResultDeferred = withContext(Dispatchers.IO) {
        // 1. S9.png 写成android图片格式
        var bitmap = BitmapFactory.decodeFile(backTemplate.absolutePath)
        // Canvas needs a mutable bitmap. createScaledBitmap may return its source unchanged when
        // the size already matches, so the mutable copy is made first.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val width = 396
        val height = 252
        // Both sides are forced to 396x252 without filtering, so all positions below assume that
        // size.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
        val resultCanvas = Canvas(bitmap)

        // 2. 设置照片
        if (photoData.bitmap != null) {
            // The photo is drawn at its own pixel size, not scaled to fit.
            val scaledresult = ReadCardUtils.scaleConversion(58f, 8f)
            resultCanvas.drawBitmap(
                photoData.bitmap!!,
                scaledresult.first.toFloat(),
                scaledresult.second.toFloat(),
                null
            )
        }

        // 3. 设置姓名
        if (null != bitmap) {
            val scaledresult = ReadCardUtils.scaleConversion(7f, 8f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "姓  名",
                scaledresult.first.toFloat(),
                scaledresult.second.toFloat(),
                paint
            )

            val scaledresult1 = ReadCardUtils.scaleConversion(17f, 8f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.name,
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )
        }

        // 4. 设置性别
        if (null != bitmap) {
            val scaledresult = ReadCardUtils.scaleConversion(7f, 14.5f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "性  别",
                scaledresult.first.toFloat(),
                scaledresult.second.toFloat(),
                paint
            )

            val scaledresult1 = ReadCardUtils.scaleConversion(17f, 14.5f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.sex,
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )
        }

        // 5. 设置民族
        if (null != bitmap) {
            val scaledresult = ReadCardUtils.scaleConversion(26f, 14.5f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "民  族",
                scaledresult.first.toFloat(),
                scaledresult.second.toFloat(),
                paint
            )

            val scaledresult1 = ReadCardUtils.scaleConversion(34f, 14.5f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.nation,
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )
        }

        // 6. 设置出生日期
        if (null != bitmap) {
            val scaledresult = ReadCardUtils.scaleConversion(7f, 21f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "出  生",
                scaledresult.first.toFloat(),
                scaledresult.second.toFloat(),
                paint
            )

            // birthday must be at least 8 characters, laid out year, month, day; a shorter value
            // makes substring throw.
            var scaledresult1 = ReadCardUtils.scaleConversion(17f, 21f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.birthday.substring(0, 4),
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(26f, 21f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "年",
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(30f, 21f)
            paint.textSize = 14f
            paint.color = colorBlack
            // toInt drops a leading zero, so "05" is drawn as "5". A non-digit value throws here.
            resultCanvas.drawText(
                card.birthday.substring(4, 6).toInt().toString(),
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(34f, 21f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "月",
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(38f, 21f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.birthday.substring(6, 8).toInt().toString(),
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(42f, 21f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "日",
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )
        }

        // 7. 设置住址
        if (null != bitmap) {
            val scaledresult = ReadCardUtils.scaleConversion(7f, 27.5f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "住  址",
                scaledresult.first.toFloat(),
                scaledresult.second.toFloat(),
                paint
            )

            var scaledresultTemp =
                ReadCardUtils.scaleConversion(17f, 27.5f)
            paint.textSize = 14f
            paint.color = colorBlack
            // The address wraps every 11 characters, so the line count rounds up. For example, 25
            // characters give 3 lines: 0–11, 11–22 and 22–25. An empty address draws no lines.
            val MAX_CHAR = 11
            val length = card.address.length
            val nums = length / MAX_CHAR + (if (length % MAX_CHAR > 0) 1 else 0)
            var TempY = scaledresultTemp.second.toFloat()
            for (i in 0 until nums) {
                var count = (i + 1) * MAX_CHAR
                if (count > card.address.length) {
                    count = card.address.length
                }
                val remain: String = card.address.substring(i * MAX_CHAR, count)
                resultCanvas.drawText(
                    remain,
                    scaledresultTemp.first.toFloat(),
                    TempY,
                    paint
                )
                // Each wrapped line is drawn 20 pixels below the one before.
                TempY += 20
            }
        }

        // 8. 设置号码
        if (null != bitmap) {
            val scaledresult = ReadCardUtils.scaleConversion(7f, 45f)
            paint.textSize = 14f
            paint.color = colorName
            resultCanvas.drawText(
                "公民身份号码",
                scaledresult.first.toFloat(),
                scaledresult.second.toFloat(),
                paint
            )

            val scaledresult1 = ReadCardUtils.scaleConversion(30f, 45f)
            paint.textSize = 14f
            paint.color = colorBlack
            // The letter spacing and fake bold set here stay on the shared paint after the front
            // side is done.
            paint.letterSpacing = 0.3f
            paint.isFakeBoldText = true
            resultCanvas.drawText(
                card.id,
                scaledresult1.first.toFloat(),
                scaledresult1.second.toFloat(),
                paint
            )
        }

        bitmap
    }


    //身份证反面***************************************************************************
    val backResultDeferred = withContext(Dispatchers.IO) {
        // 1. S9.png 写成android图片格式
        var bitmap = BitmapFactory.decodeFile(frontTemplate.absolutePath)
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val width = 396
        val height = 252
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
        // This reset must stay before any drawing on this side. Without it, the 0.3 letter spacing
        // from the ID number would carry over.
        paint.reset() // 首先重置画笔
        paint.letterSpacing = 0f
        paint.typeface = Typeface.DEFAULT
        val resultCanvas: Canvas = Canvas(bitmap)
        // 2. 设置签发机关
        val scaledresult =
            ReadCardUtils.scaleConversion(20f, 39f)
        paint.textSize = 14f
        paint.color = colorBlack
        paint.isFakeBoldText = true
        resultCanvas.drawText(
            "签发机关",
            scaledresult.first.toFloat(),
            scaledresult.second.toFloat(),
            paint
        )
        val scaledresult2 =
            ReadCardUtils.scaleConversion(20f, 46f)
        paint.textSize = 14f
        paint.color = colorBlack
        paint.isFakeBoldText = true
        resultCanvas.drawText(
            "有效期限",
            scaledresult2.first.toFloat(),
            scaledresult2.second.toFloat(),
            paint
        )
        val scaledresult1 =
            ReadCardUtils.scaleConversion(36f, 39f)
        paint.textSize = 14f
        paint.color = colorBlack
        paint.isFakeBoldText = false
        resultCanvas.drawText(
            card.issue,
            scaledresult1.first.toFloat(),
            scaledresult1.second.toFloat(),
            paint
        )

        // 3. 设置有效期限
        if (null != bitmap) {
            val scaledresult = ReadCardUtils.scaleConversion(36f, 46f)
            paint.textSize = 14f
            paint.color = colorBlack
            paint.isFakeBoldText = false
            var start = ""
            // A date of 8 or more characters is shown with dots, so "20200101" becomes
            // "2020.01.01". A shorter value is shown unchanged.
            if (card.startDate.length >= 8) {
                start =
                    card.startDate.substring(0, 4) + "." + card.startDate.substring(
                        4,
                        6
                    ) + "." + card.startDate.substring(
                        6,
                        8
                    )
            } else
                start = card.startDate

            var end = ""
            if (card.endDate.length >= 8) {
                end =
                    card.endDate.substring(0, 4) + "." + card.endDate.substring(
                        4,
                        6
                    ) + "." + card.endDate.substring(
                        6,
                        8
                    )
            } else
                end = card.endDate

            resultCanvas.drawText(
                start + "-" + end,
                scaledresult.first.toFloat(),
                scaledresult.second.toFloat(),
                paint
            )
        }
        bitmap
    }

    // The listener is only called when both templates exist and both sides have been drawn.
    listener.onReadIDCardPhoto(frontResultDeferred, backResultDeferred)
}
