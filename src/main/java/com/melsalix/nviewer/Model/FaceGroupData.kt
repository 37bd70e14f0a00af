package com.melsalix.nviewer.Model

/**
 * Holds a key with its checked state; both can change after construction.
 */
class FaceGroupData(paramKey: String, paramChecked: Boolean) {
    var key: String = paramKey
    var checked: Boolean = paramChecked

}
