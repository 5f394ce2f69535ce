package com.vallerex.utils

/**
 * Nation codes of the ID card (GB 3304) to the name printed on the card, e.g. 1 is "汉".
 */
object NationDeal {

    private val nations = mapOf(
        1 to "汉", 2 to "蒙古", 3 to "回", 4 to "藏", 5 to "维吾尔", 6 to "苗", 7 to "彝", 8 to "壮",
        9 to "布依", 10 to "朝鲜", 11 to "满", 12 to "侗", 13 to "瑶", 14 to "白", 15 to "土家",
        16 to "哈尼", 17 to "哈萨克", 18 to "傣", 19 to "黎", 20 to "傈僳", 21 to "佤", 22 to "畲",
        23 to "高山", 24 to "拉祜", 25 to "水", 26 to "东乡", 27 to "纳西", 28 to "景颇",
        29 to "柯尔克孜", 30 to "土", 31 to "达斡尔", 32 to "仫佬", 33 to "羌", 34 to "布朗",
        35 to "撒拉", 36 to "毛南", 37 to "仡佬", 38 to "锡伯", 39 to "阿昌", 40 to "普米",
        41 to "塔吉克", 42 to "怒", 43 to "乌孜别克", 44 to "俄罗斯", 45 to "鄂温克", 46 to "德昂",
        47 to "保安", 48 to "裕固", 49 to "京", 50 to "塔塔尔", 51 to "独龙", 52 to "鄂伦春",
        53 to "赫哲", 54 to "门巴", 55 to "珞巴", 56 to "基诺", 97 to "其他", 98 to "外国血统中国籍人士",
    )

    /**
     * An unknown code gives "".
     */
    fun decodeNation(code: Int): String = nations[code] ?: ""
}
