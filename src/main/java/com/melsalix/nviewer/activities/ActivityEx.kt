/*
 * Gives activities helpers that look up a view by id in the current content and read or change it
 * in one call, so subclasses avoid repeating findViewById and casts. The readers return a
 * visibility test, text or checked state. The updaters apply a change and hand the view back. No
 * helper keeps state, but every helper except the toast needs setContentView to have run first.
 */
package com.melsalix.nviewer.activities

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

open class ActivityEx : Activity() {

    fun showShortToastMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // return true if view is visible
    fun <T : View> isVisible(viewId: Int): Boolean {
        val view: T = findViewById<T>(viewId)
        return view.visibility == View.VISIBLE
    }

    // if visibility matches, return true
    fun <T : View> isVisibility(viewId: Int, visibility: Int): Boolean {
        val view: T = findViewById<T>(viewId)
        return view.visibility == visibility
    }

    // return Text string on target view
    fun <T : TextView> getStringFrom(viewId: Int): String {
        val view: T = findViewById<T>(viewId)
        return view.text.toString()
    }

    // return true if target view is checked
    fun <T : CompoundButton> isCheckedFrom(viewId: Int): Boolean {
        val view: T = findViewById<T>(viewId)
        return view.isChecked
    }

    // set user click handler
    fun <T : View> attachClickListenerTo(viewId: Int, listener: (View) -> Unit) {
        findViewById<T>(viewId).setOnClickListener(listener)
    }

    /**
     * Returns the view after setting its visibility, or null when no view has that id, since let
     * runs only on a non-null lookup.
     */
    fun <T : View> updateVisibilityTo(viewId: Int, visibility: Int): T? {
        val view = findViewById<T>(viewId)
        return view?.let {
            it.visibility = visibility
            view
        }
    }

    /**
     * A null message leaves the text untouched and skips the redraw request.
     */
    fun updateTextView(viewId: Int, message: String?): TextView {
        val view = findViewById<TextView>(viewId)
        if (message != null) {
            view.text = message
            view.invalidate()
        }
        return view
    }

    fun updateTextView(viewId: Int, visible: Boolean?, message: String?): TextView {
        val view = findViewById<TextView>(viewId)
        if (visible != null) {
            // false hides with GONE, so the view also gives up its layout space; null leaves
            // visibility as it is.
            view.visibility = if (visible) View.VISIBLE else View.GONE
        }
        if (message != null) {
            view.text = message
            view.invalidate()
        }
        return view
    }

    /**
     * Returns Unit when the image was set and null when the id finds no button.
     */
    fun updateImageButton(viewId: Int, resourceId: Int): Unit? {
        val view = findViewById<ImageButton>(viewId)
        return view?.let {
            it.setImageResource(resourceId)
        }
    }

    fun updateImageButton(viewId: Int, visible: Int, resourceId: Int): ImageButton? {
        val view = findViewById<ImageButton>(viewId)
        view?.let {
            it.visibility = visible
            it.setImageResource(resourceId)
        }
        return view
    }


}
