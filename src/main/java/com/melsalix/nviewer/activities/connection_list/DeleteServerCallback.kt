package com.melsalix.nviewer.activities.connection_list

import com.melsalix.httpapi.body.ipex.CommonResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback on deleting server for [ConnectionListFragment.deleteServer].
 */
internal class DeleteServerCallback(private val fragment: ConnectionListFragment,
                           private val info: ServerInfo,
                           private val targetServerList: ArrayList<ServerInfo>) : Callback<CommonResponse> {
    /**
     * Handle deleting result. Update UI without server fetching from server.
     * @param call Retrofit2 network call.
     * @param response Response of deleting server.
     */
    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        // Cleared before any status check, so the row stops being marked busy whatever the server
        // answered.
        info.isAsyncTasking = false
        if(response.code() == 200)
        {
            val commonResponse = response.body()
            if(commonResponse?.code == 200)
            {
                fragment.getDbAdapterInstance().let {
                    it.open()
                    it.deleteSequrinetDeviceByIndex(info.idx)
                    it.close()
                }
                // Removal is by idx rather than by object, so every entry with that idx is
                // dropped.
                targetServerList.removeAll { it.idx == info.idx }
            }
            // This runs for any HTTP 200, even when the body code rejected the delete.
            fragment.syncWithItxObjectAndNotifyToAdapter()
        }
        return
    }

    /**
     * Handle network fail.
     * @param call Retrofit2 network call.
     * @param t Throwable that network fail caused.
     */
    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
        return
    }
}
