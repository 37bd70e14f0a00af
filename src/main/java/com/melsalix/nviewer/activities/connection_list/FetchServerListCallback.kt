/*
 * Merges the camera list returned by the Sequrinet service into the fragment's serverList and the
 * local database. Each returned item is matched by camIdx against ServerInfo.idx; a match is
 * updated, and an unmatched item is added to both the list and the database. Sequrinet servers
 * that are no longer returned are then removed from both. The server that matches the stored
 * auto-connection mac or host is flagged, the adapter and empty-state views are refreshed, and
 * auto-connect starts when the list is not empty. A body code of 401 triggers a login whose
 * callback repeats the whole fetch.
 */
package com.melsalix.nviewer.activities.connection_list

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.melsalix.httpapi.body.ipex.PostUcgInfoUserResponse
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.util.DiskLruImageCache
import com.melsalix.nviewer.activities.util.SequrinetLoginModule

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback on fetching server in sequrinet server for fetching server in [ConnectionListFragment.fetchServerListFromSequrinetServer].
 */
internal class FetchServerListCallback(val fragment: ConnectionListFragment,
                              private val authToken: String,
                              private val diskLruImageCache: DiskLruImageCache,
                              private val sequrinetId: String,
                              private val textServerEmpty: TextView?,
                              private val textBalloon: LinearLayout?) : Callback<PostUcgInfoUserResponse>
{
    /**
     * Handle ucg server's fetching result.
     * If authentication error(resultCode==401), do re-login using [SequrinetLoginModule]
     * and as callback [FetchServerListLoginCallback].
     */
    override fun onResponse(call: Call<PostUcgInfoUserResponse>, response: Response<PostUcgInfoUserResponse>)
    {
        // A reply that comes after the fragment has left its activity is dropped.
        if (fragment.activity == null) return
        // Only the body's code is examined; the HTTP status itself is never checked here. No body
        // (an HTTP error) falls to the network error below.
        val resultCode = response.body()?.code
        // The adapter is fetched on every path but opened only in the success branch.
        val db = fragment.getDbAdapterInstance()

        if (resultCode == 200)
        {
            // The token is recorded only after a successful fetch.
            fragment.lastTakenAuthToken = authToken

            // The body is known to be present here, because resultCode 200 was read from it.
            val fetchedResult = response.body()!!.data

            // One open covers every insert, update and delete below, up to the close after the
            // stale-server loop.
            db.open()

            for (item in fetchedResult)
            {
                var serverInfo = fragment.serverList.find { item.camIdx == it.idx }
                if (serverInfo == null)
                {
                    // The preview comes from the image cache under the key "s" plus camIdx, so
                    // camIdx 7 reads "s7". The rowID is taken from camInfoIdx, not camIdx.
                    fragment.serverList.add(ServerInfo(item.camInfoIdx.toLong(),
                            item.camName,
                            diskLruImageCache.getBitmap("s${item.camIdx}"), true,
                            item.camMacAddress, "", "",
                            item.camIdx, item.url, item.httpPort,
                            item.rtspPort, 0, 0,
                            item.advanced,
                            item.contractNo, item.https))
                    // The new database row is stored under the current sequrinetId.
                    db.addSequrinetDevice(item.camMacAddress,
                            "", "", 0, item.camIdx, item.camName,
                            sequrinetId)
                }
                else
                {
                    serverInfo.rowID = item.camInfoIdx.toLong()
                    serverInfo.serverName = item.camName
                    serverInfo.previewImage = diskLruImageCache.getBitmap("s${item.camIdx}")
                    serverInfo.sequrinet = true
                    serverInfo.mac = item.camMacAddress
                    serverInfo.idx = item.camIdx
                    serverInfo.host = item.url
                    serverInfo.httpPort = item.httpPort
                    serverInfo.rtspPort = item.rtspPort
                    serverInfo.inputMode = item.advanced
                    serverInfo.softwareVersion = item.contractNo
                    serverInfo.https = item.https
                    // The stored credentials and autoLogin are kept from the existing ServerInfo;
                    // all other fields come from the response.
                    db.updateSequrinetDevice(
                            item.camName, item.url,
                            item.httpPort, item.rtspPort,
                            serverInfo.userId, serverInfo.userPw,
                            serverInfo.autoLogin, item.camMacAddress,
                            sequrinetId, item.camIdx)
                }
            }

            // A missing stored mac or host reads as an empty string.
            val pref = fragment.activity?.getSharedPreferences("AutoConnection", Context.MODE_PRIVATE)
            val autoConnectionMac = pref?.getString("mac", "")
            val autoConnectionHost = pref?.getString("host", "")

            var autoConnectServer = fragment.serverList.find { serverInfo ->
                var result = false

                // An empty stored value never matches. The mac is tried first and the host only
                // when the mac check fails, so a stored mac of "" with a matching host still
                // selects that server.
                if(serverInfo.mac!=null &&
                        autoConnectionMac!!.isNotEmpty() &&
                        serverInfo.mac == autoConnectionMac)
                    result = true
                else if(serverInfo.host!=null &&
                        autoConnectionHost!!.isNotEmpty() &&
                        serverInfo.host == autoConnectionHost)
                    result = true

                result
            }

            // Only the first matching server is flagged; no flag is cleared here.
            if (autoConnectServer != null)
            {
                autoConnectServer.autoConnect = true
            }

            // Iterate over a copy, since stale servers are removed from the list in the loop.
            for (server in fragment.serverList.toList())
            {
                // A server survives if any fetched item carries its idx. Non-Sequrinet servers are
                // never removed by this loop.
                var isChanged = fetchedResult.any { dao -> dao.camIdx == server.idx }

                if(server.sequrinet && !isChanged)
                {
                    fragment.serverList.remove(server)
                    db.deleteSequrinetDeviceByIndex(server.idx)
                }
            }

            db.close()

            // The adapter is notified only once all list changes are done.
            fragment.serverAdapter?.notifyDataSetChanged()

            // With an empty list only the balloon is shown, and textServerEmpty is left unchanged.
            if(fragment.serverList.isNotEmpty())
            {
                textServerEmpty?.visibility = View.GONE
                textBalloon?.visibility = View.GONE
                fragment.connectToAutoConnectDevice()
            }
            else
            {
                textBalloon?.visibility = View.VISIBLE
            }
        }
        else if (resultCode == 401)
        {
            // The new login callback wraps this object, so a successful login reruns the full
            // fetch.
            SequrinetLoginModule(fragment.activity,
                    FetchServerListLoginCallback(
                            this
                    )).sequrinetLogin()
        }
        else if (resultCode == 400)
        {
            val message = fragment.getString(R.string.parametererror)
            fragment.showShortToastMessage(message)
        }
        else if (resultCode == 500)
        {
            val message = fragment.getString(R.string.servererror)
            fragment.showShortToastMessage(message)
        }
        else if (resultCode == 501)
        {
            val message = fragment.getString(R.string.macaddrerror)
            fragment.showShortToastMessage(message)
        }
        else
        {
            val message = fragment.getString(R.string.networkerror)
            fragment.showShortToastMessage(message)
        }

        // Reached after every result code, so the progress dialog closes on each outcome once the
        // fragment is attached.
        fragment.progress?.dismiss()
    }

    /**
     * Handle network fail.
     * Make notification that network is not available.
     * @param call Retrofit2 network call.
     * @param t Throwable that network fail caused.
     */
    override fun onFailure(call: Call<PostUcgInfoUserResponse>, t: Throwable)
    {
        // A detached fragment returns before the dismiss, so the progress dialog is left
        // untouched.
        if (fragment.activity == null) return
        fragment.progress?.dismiss()
        val message = fragment.getString(R.string.networkerror)
        fragment.showShortToastMessage(message)
    }
}
