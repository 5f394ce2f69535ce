// Stand-in for cn.mtjsoft.ocr_android's scan settings (see ScanningManager).
package cn.mtjsoft.ocr_android.config

import cn.mtjsoft.ocr_android.enums.ScanTypeEnum
import cn.mtjsoft.ocr_android.interfaces.ScanResultListener

/**
 * ScanningManager reads only scanResultListener; without one, no scan runs.
 */
class Config(
    val isDebug: Boolean,
    val scanType: ScanTypeEnum,
    val cameraId: Int = 0,
    val displayOrientation: Int = 0,
    val isPlayBeep: Boolean = false,
    val scanResultListener: ScanResultListener? = null,
)
