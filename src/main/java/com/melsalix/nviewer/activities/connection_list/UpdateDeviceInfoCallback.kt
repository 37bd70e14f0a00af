/*
 * Retrofit callback for a device-info request: when the HTTP status is 200 but the body reports
 * code 401, it logs in to the Sequrinet server again and, on success, repeats the update for the
 * same connection; on login failure it shows the fragment's alert. Other statuses, other body
 * codes and transport failures cause no action.
 */
package com.melsalix.nviewer.activities.connection_list

import com.melsalix.httpapi.body.ipex.UcgInfoResponse
import com.melsalix.nviewer.activities.util.SequrinetLoginModule
import com.melsalix.nviewer.connection.Connection

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateDeviceInfoCallback(
    private val fragment: ConnectionListFragment,
    private val connection: Connection
) : Callback<UcgInfoResponse> {

    override fun onResponse(call: Call<UcgInfoResponse>, response: Response<UcgInfoResponse>) {
        if (response.code() == 200) {
            // The !! throws if a 200 response has no body.
            val ucgInfoResponse = response.body()!!
            if (ucgInfoResponse.code == 401) {
                SequrinetLoginModule(
                    fragment.activity,
                    object: SequrinetLoginModule.AfterLogin {

                        override fun funcAfterLogin() {
                            // Re-sends the update for the stored connection after a fresh login.
                            fragment.requestUpdateDeviceInformationToSequrinetServer(
                                connection
                            )
                        }

                        override fun failToLogin() {
                            fragment.showLoginFailAlertDialog()
                        }
                    }
                ).sequrinetLogin()
            }
        }
    }

    override fun onFailure(call: Call<UcgInfoResponse>, t: Throwable) {

    }
}
