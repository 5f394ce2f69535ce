/*
 * Renders the two faces of an identity card as bitmaps by painting the read card fields onto
 * template images from the app's external "images" directory, then hands both bitmaps to a
 * ReadCardListener. There are two entry points. The top-level drawIdCardPhoto uses one fixed back
 * template and draws the issuing authority and validity period on it. IdCardPhotoDrawer.draw picks
 * one of two back templates by the photo record's id prefix and also draws a pass number. In each,
 * the front is built first inside withContext(Dispatchers.IO), then the back, and
 * onReadIDCardPhoto is called once, after both blocks return. Within each entry point one Paint is
 * shared by both faces, and every text and photo position starts from a
 * ReadCardUtils.scaleConversion pair used as x and baseline y.
 */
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
    // The back template is checked before the front one, so when the back template is missing the
    // function returns without ever building the front template's path.
    val backName = "id_back_bg.9.png"
    val frontName = "id_bef_bg.9.png"

    // The path is the external "images" directory plus the template name; because of the !! a
    // cleared context reference or a null directory throws NullPointerException here, and the
    // listener is never called.
    val backTemplate = File(
        MmkvManager.context.get()?.getExternalFilesDir("images")!!.absolutePath +
                File.separator + backName
    )
    // If either template file is absent, the listener gets null images.
    if (!backTemplate.exists()) {
        listener.onReadIDCardPhoto(null, null)
        return
    }
    val frontTemplate = File(
        MmkvManager.context.get()?.getExternalFilesDir("images")!!.absolutePath +
                File.separator + frontName
    )
    if (!frontTemplate.exists()) {
        listener.onReadIDCardPhoto(null, null)
        return
    }

    // One Paint serves every label and value on both faces; each draw sets textSize and color just
    // before it, so the order of those assignments, not the initial state, decides how each piece
    // of text looks.
    val paint = Paint().apply {
        isAntiAlias = true
        typeface = Typeface.DEFAULT
    }
    // Field labels use this color and field values use the black one, which is why each
    // label/value pair below switches the paint color back and forth.
    val colorName = Color.parseColor("#3a9cff")
    val colorBlack = Color.parseColor("#000000")

    //身份证正面***************************************************************************
    val frontBitmap = withContext(Dispatchers.IO) {
        // 1. S9.png 写成android图片格式
        var bitmap = BitmapFactory.decodeFile(frontTemplate.absolutePath)
        // A Canvas only accepts a mutable bitmap, so the decoded template is copied as mutable
        // ARGB_8888; this also matters when the template is already 396 by 252, because
        // createScaledBitmap can then return its source unchanged.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val width = 396
        val height = 252
        // Each front template is forced to 396 by 252 without filtering, so the drawing below
        // always works on a canvas of that fixed size, whatever the template file's own size.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
        val resultCanvas = Canvas(bitmap)

        // 2. 设置照片
        if (photoData.bitmap != null) {
            // The photo is drawn at its own pixel size with its top-left at this position, before
            // any text, so text drawn later paints over it where they overlap; with no photo that
            // area keeps the template's pixels.
            val scaledresult = ReadCardUtils.scaleConversion(58f, 8f)
            resultCanvas.drawBitmap(
                photoData.bitmap!!,
                scaledresult.first,
                scaledresult.second,
                null
            )
        }

        // 3. 设置姓名
        if (null != bitmap) {
            // Each field is a label at size 12 in the label color, followed by a value at size 14
            // in black on the same baseline y; the larger x input places the value to the right of
            // its label.
            val scaledresult = ReadCardUtils.scaleConversion(7f, 8f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "姓  名",
                scaledresult.first,
                scaledresult.second,
                paint
            )

            val scaledresult1 = ReadCardUtils.scaleConversion(17f, 8f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.name,
                scaledresult1.first,
                scaledresult1.second,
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
                scaledresult.first,
                scaledresult.second,
                paint
            )

            val scaledresult1 = ReadCardUtils.scaleConversion(17f, 14.5f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.sex,
                scaledresult1.first,
                scaledresult1.second,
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
                scaledresult.first,
                scaledresult.second,
                paint
            )

            val scaledresult1 = ReadCardUtils.scaleConversion(34f, 14.5f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.nation,
                scaledresult1.first,
                scaledresult1.second,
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
                scaledresult.first,
                scaledresult.second,
                paint
            )

            // Birthday needs at least eight characters with digits in positions 4 to 7. For
            // "19900305" it draws 1990, then "03".toInt() gives 3 and "05" gives 5, dropping
            // leading zeros. A shorter string makes substring throw, and non-digits make toInt
            // throw; either one ends the coroutine before the listener is called.
            var scaledresult1 = ReadCardUtils.scaleConversion(17f, 21f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.birthday.substring(0, 4),
                scaledresult1.first,
                scaledresult1.second,
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(26f, 21f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "年",
                scaledresult1.first,
                scaledresult1.second,
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(30f, 21f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.birthday.substring(4, 6).toInt().toString(),
                scaledresult1.first,
                scaledresult1.second,
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(34f, 21f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "月",
                scaledresult1.first,
                scaledresult1.second,
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(38f, 21f)
            paint.textSize = 14f
            paint.color = colorBlack
            resultCanvas.drawText(
                card.birthday.substring(6, 8).toInt().toString(),
                scaledresult1.first,
                scaledresult1.second,
                paint
            )

            scaledresult1 = ReadCardUtils.scaleConversion(42f, 21f)
            paint.textSize = 12f
            paint.color = colorName
            resultCanvas.drawText(
                "日",
                scaledresult1.first,
                scaledresult1.second,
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
                scaledresult.first,
                scaledresult.second,
                paint
            )

            var scaledresultTemp =
                ReadCardUtils.scaleConversion(17f, 27.5f)
            paint.textSize = 14f
            paint.color = colorBlack
            // The address is cut into chunks of 11 characters, one chunk per line. For 25
            // characters nums is 2 + 1 = 3, drawing characters 0–10, 11–21 and 22–24. An empty
            // address gives nums 0 and draws nothing.
            val MAX_CHAR = 11
            val length = card.address.length
            val nums = length / MAX_CHAR + (if (length % MAX_CHAR > 0) 1 else 0)
            var TempY = scaledresultTemp.second
            for (i in 0 until nums) {
                var count = (i + 1) * MAX_CHAR
                // The last chunk's end is clamped to the address length so substring never runs
                // past the string.
                if (count > card.address.length) {
                    count = card.address.length
                }
                val remain: String = card.address.substring(i * MAX_CHAR, count)
                resultCanvas.drawText(
                    remain,
                    scaledresultTemp.first,
                    TempY,
                    paint
                )
                // Each following line sits 20 pixels lower, so a long address keeps growing
                // downward with no limit on the number of lines.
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
                scaledresult.first,
                scaledresult.second,
                paint
            )

            val scaledresult1 = ReadCardUtils.scaleConversion(30f, 45f)
            paint.textSize = 14f
            paint.color = colorBlack
            // Letter spacing and fake bold are set only for the id value, but they stay on the
            // shared Paint, which is why the back face resets the Paint before drawing.
            paint.letterSpacing = 0.3f
            paint.isFakeBoldText = true
            resultCanvas.drawText(
                card.id,
                scaledresult1.first,
                scaledresult1.second,
                paint
            )
        }

        // This scaled, drawn-on bitmap is the block's result and is passed to the listener as the
        // front image.
        bitmap
    }


    //身份证反面***************************************************************************
    val backBitmap = withContext(Dispatchers.IO) {
        // 1. S9.png 写成android图片格式
        var bitmap = BitmapFactory.decodeFile(backTemplate.absolutePath)
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val width = 396
        val height = 252
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
        // reset restores the Paint's defaults, dropping the spacing and bold left over from the
        // front face; spacing and typeface are then set explicitly.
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
            scaledresult.first,
            scaledresult.second,
            paint
        )
        val scaledresult2 =
            ReadCardUtils.scaleConversion(20f, 46f)
        paint.textSize = 14f
        paint.color = colorBlack
        paint.isFakeBoldText = true
        resultCanvas.drawText(
            "有效期限",
            scaledresult2.first,
            scaledresult2.second,
            paint
        )
        // Bold is turned off before the values, so only the two labels above appear bold.
        val scaledresult1 =
            ReadCardUtils.scaleConversion(36f, 39f)
        paint.textSize = 14f
        paint.color = colorBlack
        paint.isFakeBoldText = false
        resultCanvas.drawText(
            card.issue,
            scaledresult1.first,
            scaledresult1.second,
            paint
        )

        // 3. 设置有效期限
        if (null != bitmap) {
            val scaledresult = ReadCardUtils.scaleConversion(36f, 46f)
            paint.textSize = 14f
            paint.color = colorBlack
            paint.isFakeBoldText = false
            var start = ""
            // A date of eight or more characters is shown as its first eight characters split
            // 4.2.2, so "20200101" becomes "2020.01.01" and any characters after the eighth are
            // ignored. A shorter value is printed unchanged.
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

            // Both dates share one baseline, joined by a hyphen, for example
            // "2020.01.01-2030.01.01".
            resultCanvas.drawText(
                start + "-" + end,
                scaledresult.first,
                scaledresult.second,
                paint
            )
        }
        bitmap
    }

    // Runs only after both IO blocks have finished, so the two bitmaps arrive together, on the
    // context the caller resumed on.
    listener.onReadIDCardPhoto(frontBitmap, backBitmap)
}

/**
 * 身份证正反面绘制工具类
 * 位图的解码与绘制在Dispatchers.IO线程执行
 */
class IdCardPhotoDrawer(
    private val cardData: IdCardData,
    private val readCardListener: ReadCardListener,
    private val photoData:IdCardData
) {

    /**
     * Draws the same front face as drawIdCardPhoto, but takes its text from cardData, and takes
     * both the photo bitmap and the id that chooses the back template from photoData. Its back
     * face adds a third row for the pass number.
     */
    suspend fun draw(){
        var id = photoData.id
        // The images directory is resolved once and reused for both templates; a cleared context
        // reference or a null directory throws here, before any listener call.
        val externalFilesImages: File = MmkvManager.context.get()?.getExternalFilesDir("images")!!
        // If photoData's id starts with "830000", tw_back.png is used; any other id selects
        // ga_back.png. Either way the front uses the same template as the top-level function.
        var backBg = if (id.startsWith("830000")) {
            File(externalFilesImages.absolutePath + File.separator + "tw_back.png")
        } else {
            File(externalFilesImages.absolutePath + File.separator + "ga_back.png")
        }
        // If either template file is missing, the listener gets null images.
        if (!backBg.exists()){
            readCardListener.onReadIDCardPhoto(null, null)
            return
        }
        val befBg = File(externalFilesImages.absolutePath + File.separator + "id_bef_bg.9.png")
        if (!befBg.exists()){
            readCardListener.onReadIDCardPhoto(null, null)
            return
        }
        val paint = Paint().apply {
            isAntiAlias = true
            typeface = Typeface.DEFAULT
        }
        val blueColor = Color.parseColor("#3a9cff")
        val blackColor = Color.parseColor("#000000")
        // 在Dispatchers.IO中生成正面位图

        val befChangeBit = withContext(Dispatchers.IO) {

            val b = BitmapFactory.decodeFile(befBg.absolutePath)
            val mutableBitmap = b.copy(Bitmap.Config.ARGB_8888, true)
            // The front is scaled to 396 by 252 without filtering, the same as in drawIdCardPhoto;
            // copying to a mutable bitmap first keeps the Canvas usable even when scaling returns
            // its source.
            val changeBit = Bitmap.createScaledBitmap(mutableBitmap, 396, 252, false)


            val canvas = Canvas(changeBit)

            val idCardPhotoBit = photoData.bitmap
            // The photo is drawn first at its own size, so the text fields drawn after it paint
            // over any overlap.
            if (idCardPhotoBit != null){
                val position = ReadCardUtils.scaleConversion(58f,8f)
                canvas.drawBitmap(idCardPhotoBit,position.first,position.second,null)
            }
            var position = ReadCardUtils.scaleConversion(7f,8f)
            paint.textSize = 12f
            paint.color = blueColor
            canvas.drawText("姓  名",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(17f,8f)
            paint.textSize = 14f
            paint.color = blackColor
            canvas.drawText(cardData.name,position.first,position.second, paint)

            position = ReadCardUtils.scaleConversion(7f,14.5f)
            paint.textSize = 12f
            paint.color = blueColor
            canvas.drawText("性  别",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(17f,14.5f)
            paint.textSize = 14f
            paint.color = blackColor
            canvas.drawText(cardData.sex,position.first,position.second,paint)

            position = ReadCardUtils.scaleConversion(26f,14.5f)
            paint.textSize = 12f
            paint.color = blueColor
            canvas.drawText("民  族",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(34f,14.5f)
            paint.textSize = 14f
            paint.color = blackColor
            canvas.drawText(cardData.nation,position.first,position.second,paint)

            // As in the top-level function, the birthday must have at least eight characters with
            // digits in positions 4 to 7, or substring or toInt throws.
            var birthdaySplit = cardData.birthday
            position = ReadCardUtils.scaleConversion(7f,21f)
            paint.textSize = 12f
            paint.color = blueColor
            canvas.drawText("出  生",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(17f,21f)
            paint.textSize = 14f
            paint.color = blackColor
            canvas.drawText(birthdaySplit.substring(0,4),position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(26f,21f)
            paint.textSize = 12f
            paint.color = blueColor
            canvas.drawText("年",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(30f,21f)
            paint.textSize = 14f
            paint.color = blackColor
            canvas.drawText(birthdaySplit.substring(4,6).toInt().toString(),position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(34f,21f)
            paint.textSize = 12f
            paint.color = blueColor
            canvas.drawText("月",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(38f,21f)
            paint.textSize = 14f
            paint.color = blackColor
            canvas.drawText(birthdaySplit.substring(6,8).toInt().toString(),position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(42f,21f)
            paint.textSize = 12f
            paint.color = blueColor
            canvas.drawText("日",position.first,position.second,paint)

            position = ReadCardUtils.scaleConversion(7f,27.5f)
            paint.textSize = 12f
            paint.color = blueColor
            canvas.drawText("住  址",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(17f,27.5f)
            paint.textSize = 14f
            paint.color = blackColor
            val address = cardData.address
            // This is the same 11-character wrapping, computed as full lines plus one partial
            // line: 23 characters give 2 + 1 = 3 lines, the last holding two characters, with
            // minOf clamping its end.
            val fullLines = address.length / 11
            val partLine = if (address.length % 11 > 0) 1 else 0
            val sumLine = fullLines + partLine
            var drawY = position.second
            for (i in 0 until sumLine) {
                canvas.drawText(
                    address.substring(11 * i,
                        minOf(11 * (i + 1), address.length)),
                    position.first,
                    drawY,
                    paint
                )
                drawY += 20f
            }

            position = ReadCardUtils.scaleConversion(7f,45f)
            paint.textSize = 14f
            paint.color = blueColor
            canvas.drawText("公民身份号码",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(30f,45f)
            paint.textSize = 14f
            paint.color = blackColor
            // Spacing and bold stay set on the shared Paint after the id is drawn, and the back
            // block's reset clears them.
            paint.letterSpacing = 0.3f
            paint.isFakeBoldText = true
            canvas.drawText(cardData.id,position.first,position.second,paint)

            changeBit

        }


        val backChangeBit = withContext(Dispatchers.IO) {
            val b2 = BitmapFactory.decodeFile(backBg.absolutePath)
            val mutableBitmap2 = b2.copy(Bitmap.Config.ARGB_8888, true)
            // Unlike the front, the back template is scaled to 383 by 243.
            val changeBit = Bitmap.createScaledBitmap(mutableBitmap2, 383, 243, false)
            paint.reset()
            paint.letterSpacing = 0f
            paint.typeface = Typeface.DEFAULT

            val canvas = Canvas(changeBit)
            // Three bold labels are stacked at y inputs 39, 43 and 47, and their values are drawn
            // unbolded at x input 36 on the matching rows.
            var position = ReadCardUtils.scaleConversion(20f,39f)
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = true
            canvas.drawText("签发机关",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(20f,43f)
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = true
            canvas.drawText("有效期限",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(20f,47f)
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = true
            canvas.drawText("通行证号码",position.first,position.second,paint)

            position = ReadCardUtils.scaleConversion(36f,39f)
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = false
            canvas.drawText(cardData.issue,position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(36f,43f)
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = false
            var start = cardData.startDate
            // Dates of eight or more characters become yyyy.MM.dd from their first eight
            // characters, such as "20300101" to "2030.01.01"; shorter values pass through
            // unchanged.
            start = if (start.length < 8) start else "${start.substring(0, 4)}.${start.substring(4, 6)}.${start.substring(6,8)}"
            var end = cardData.endDate
            end = if (end.length < 8) end else "${end.substring(0, 4)}.${end.substring(4, 6)}.${end.substring(6,8)}"
            canvas.drawText("$start-$end",position.first,position.second,paint)
            position = ReadCardUtils.scaleConversion(36f,47f)
            paint.textSize = 14f
            paint.color = blackColor
            paint.isFakeBoldText = false
            // The pass number is drawn as given, with no formatting, on the third row.
            canvas.drawText(cardData.passCheckId,position.first,position.second,paint)


            changeBit

        }
        // Called only after both bitmaps are built, so a throw in either IO block means the
        // listener gets neither image.
        readCardListener.onReadIDCardPhoto(befChangeBit,backChangeBit)


    }
}
