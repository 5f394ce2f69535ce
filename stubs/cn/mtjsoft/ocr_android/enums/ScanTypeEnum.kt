// Stand-in for cn.mtjsoft.ocr_android's document kinds (see ScanningManager).
package cn.mtjsoft.ocr_android.enums

enum class ScanTypeEnum {
    PASSPORT_ALL,
}
