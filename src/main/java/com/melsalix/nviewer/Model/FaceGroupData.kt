/*
 * Holds a mutable string key paired with a checked flag.
 */
package com.melsalix.nviewer.Model

class FaceGroupData(key: String, checked: Boolean) {
    var key: String = key
    var checked: Boolean = checked

}
