/*
 * Handles the reply to a request that deletes one server on the Sequrinet service. The local
 * database row is removed and the list is redrawn only when both the HTTP status and the body code
 * are 200. A body code of 401 starts a new login. Its DeleteSequrinetServerLoginCallback holds
 * this object and later reads fragment and serverIndex from it to repeat the delete. Every other
 * outcome shows a toast.
 */
package com.melsalix.nviewer.activities.connection_list

import com.melsalix.httpapi.body.ipex.CommonResponse
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.util.SequrinetLoginModule

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback on deleting server in sequrinet server for [ConnectionListFragment.deleteSequrinetServer].
 */
internal class DeleteSequrinetServerCallback(val fragment: ConnectionListFragment, val serverIndex: Int): Callback<CommonResponse>
{
    /**
     * Handle deleting result.
     * When authentication error(resultCode==401), do re-login using [SequrinetLoginModule]
     * and as callback [DeleteSequrinetServerLoginCallback].
     * @param call Retrofit2 network call.
     * @param response Response of deleting server.
     */
    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>)
    {
        if (response.code() == 200)
        {
            val resultCode = response.body()?.code

            // A missing body gives a null resultCode, which reaches the else branch and shows the
            // network error. A body code of 200 skips the when entirely.
            if (resultCode == null || resultCode != 200)
            {
                when (resultCode)
                {
                    401 -> {
                        // This callback is handed to the login module so that, after a successful
                        // login, the delete is repeated for the same serverIndex.
                        SequrinetLoginModule(
                                fragment.activity,
                                DeleteSequrinetServerLoginCallback(
                                        this
                                )
                        ).sequrinetLogin()
                    }

                    400 -> {
                        val message = fragment.getString(R.string.parametererror)
                        fragment.showShortToastMessage(message)
                    }

                    500 -> {
                        val message = fragment.getString(R.string.servererror)
                        fragment.showShortToastMessage(message)
                    }

                    501 -> {
                        val message = fragment.getString(R.string.macaddrerror)
                        fragment.showShortToastMessage(message)
                    }

                    else -> {
                        val message = fragment.getString(R.string.networkerror)
                        fragment.showShortToastMessage(message)
                    }
                }
            }
            else
            {
                // The database is opened only for this one deletion and closed straight after.
                fragment.getDbAdapterInstance().let {
                    it.open()
                    it.deleteSequrinetDeviceByIndex(serverIndex)
                    it.close()
                }

                // The in-memory list is regenerated only after the row is gone, so the redraw
                // reflects the database.
                fragment.regenerateServerListWithDatabase(fragment.serverList)
                fragment.serverAdapter?.notifyDataSetChanged()
            }
        }
        else
        {
            // A non-200 HTTP status never reads the body code.
            val message = fragment.getString(R.string.networkerror)
            fragment.showShortToastMessage(message)
        }
    }

    /**
     * Handle network fail.
     * @param call Retrofit2 network call.
     * @param t Throwable that network fail caused.
     */
    override fun onFailure(call: Call<CommonResponse>, t: Throwable)
    {
        // On a transport failure the local database and list stay as they were.
        t.printStackTrace()
        val message = fragment.getString(R.string.networkerror)
        fragment.showShortToastMessage(message)
    }
}
