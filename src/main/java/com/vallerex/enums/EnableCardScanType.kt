/*
 * Names card kinds by a Chinese label only; unlike sibling enums, no integer code.
 */
package com.vallerex.enums

enum class EnableCardScanType(val type: String) {
    CARD_M1("M1卡"),
    CARD_LCT("绿城通"),
    CARD_SB("社保卡"),
    CARD_CMCC_SIM("中国移动超级SIM卡"),
    CARD_CUCC_SIM("中国联通超级SIM卡"),
    CARD_CTCC_SIM("中国电信超级SIM卡"),
    CARD_BANK("银行行卡号")
}
