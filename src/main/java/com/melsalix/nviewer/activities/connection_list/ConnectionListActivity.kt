package com.melsalix.nviewer.activities.connection_list

import android.content.Intent
import android.os.Bundle
import android.view.Window

import androidx.fragment.app.FragmentActivity

import com.melsalix.nviewer.R

/**
 * The device list screen: hosts [ConnectionListFragment] under the custom title, whose
 * custom_title_map_button the fragment looks up on resume. A VIEW intent's data URI (a QR link
 * with id, ddns, p1 and p2) is read by the fragment from this activity's intent.
 */
class ConnectionListActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        // There is no layout of its own: the fragment's view goes into the window's content frame.
        // Reading decorView builds the decor, which the custom title has to be set into.
        window.decorView
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title)

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ConnectionListFragment())
                .commit()
        }
    }

    /**
     * Brought back to the top (CLEAR_TOP, SINGLE_TOP) or by another link: the new intent's data is
     * the one the fragment reads on resume.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }
}
