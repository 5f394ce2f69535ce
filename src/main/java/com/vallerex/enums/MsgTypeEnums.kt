package com.vallerex.enums

/**
 * Message types of the passport relay; typeName is the "type" text on the wire and repeats the
 * constant name.
 */
enum class MsgTypeEnums(val typeName: String) {
    startTalvadex("startTalvadex"),
    startTalvadexDG("startTalvadexDG"),
    sendApdu("sendApdu"),
    apduResponse("apduResponse"),
    apduResponseMulti("apduResponseMulti"),
    talvaDexKeySeed("talvaDexKeySeed"),
    startTalvaDexImage("startTalvaDexImage"),
    startTalvaDexImage2("startTalvaDexImage2"),
    resultOk("resultOk"),
    resultFail("resultFail"),
}
