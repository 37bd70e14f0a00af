package com.melsalix.httpapi.retrofit

import com.melsalix.httpapi.utils.GetChallengeHeaderToken
import com.melsalix.httpapi.utils.InterceptorManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * RetrofitManager
 *
 * Retrofit API 호출 관리 및 관리 클래스
 * 다양한 API 반환 유형을 지원하며, 인증 정보 및 네트워크 환경을 관리합니다.
 *
 * Paths, as the service interfaces define them (stand-ins serve the same):
 * Recorder (http(s)://host:httpPort; text key=value replies unless noted; Basic/Digest on 401):
 *   GET  /info/info.js                                            InfoJS
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=<name>                      SimpleRequest
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=search.timeline             SearchTimelineData
 *          &start_time&resolution&count&split_channel
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=search.event_log            SearchEventLog
 *          &alarm&motion&record&setup&smart&system&vdloss&vdva&start_time&start_msec&end_time&end_msec&sort
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=search.dva                  SearchDva
 *          &search_keyword&ch_mask&start_time&start_msec&end_time&end_msec&logsort&search_mode&type&search_logid&count
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=search.event_va             SearchEventVa
 *          &ch_mask&search_type&search_keyword&search_topic&search_topic_mask&search_logid
 *          &start_time&start_msec&end_time&end_msec&logsort&gender&group&unassigned_grp&unregist_grp
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=search.event_generic_log    SearchEventGenericLog
 *          &ch_mask&start_time&end_time&filter_type&logsort&search_keyword&search_logid&search_type
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=get_setup.ai.group&type     RequestAiGroup
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=set_ptz.ptz.command         PtzCommandRequest
 *          &channel&command&param1=speed,step,x&param2=y
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=set_ptz.ptz.focus&channel&focus   PtzFocusRequest
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=set_live.relay.toggle&index       RelayToggleRequest
 *   POST /cgi-bin/webra_fcgi.fcgi?api=login          JSON LoginRequest -> LoginResponse      RequestLoginToRecorder
 *   POST /cgi-bin/webra_fcgi.fcgi?api=search.ai_detector  Cookie ISESSIONID, JSON -> JSON   RequestSearchAiDetector
 *   POST /cgi-bin/webra.fcgi?login                   JSON (camera) -> LoginCameraResponse  RequestLoginToCamera
 *   GET  /cgi-bin/webra.fcgi?info                    JSON (camera) -> InfoDeviceResponse   RequestInfoDeviceToCamera
 * Cloud server (ipexBaseURL; JSON bodies, reply {"code":...}; header X-AUTH-TOKEN where marked *):
 *   POST   /api/login              SpringSecurityCheck        POST   /api/logout *          SpringSecurityLogout
 *   POST   /api/user               PostUserInfo               POST   /api/user/password     PostUserFindPassword
 *   POST   /api/user/token *       PostUserTokenInfo          GET    /api/user/token *      GetUserInfoList
 *   DELETE /api/user/token/{tokenIdx} *  DeleteUserTokenInfo
 *   POST   /api/ucg/list *         PostUcgInfoUser            POST   /api/ucg *             PostUcgInfoString
 *   PUT    /api/ucg *              PutUcgInfo                 DELETE /api/ucg/{camIdx} *    DeleteUcgInfo
 *   POST   /api/push/list *        PushList
 * Log server (imaBaseURL; Basic/Digest, user = MAC):
 *   POST   /api/log/connection     LogClientConnection
 *
 * Settings (Java system properties, read when a RetrofitManager is made): "nviewer.ipex.url" and
 * "nviewer.ima.url" override the two base URLs below.
 */

class RetrofitManager {
    private var retrofit: Retrofit? = null              // XML 및 일반 텍스트 응답용 Retrofit 인스턴스
    private var retrofitJson: Retrofit? = null          // JSON 응답용 Retrofit 인스턴스
    private var ipexRetrofit: Retrofit? = null          // IPEX 관련 Retrofit 인스턴스
    private var retrofitIma: Retrofit? = null           // IMA Log 관련 Retrofit 인스턴스
    private var imaMacAddr: String? = null              // retrofitIma 인증에 사용한 맥 주소

    private var baseURL: String? = null                 // 현재 사용 중인 baseURL

    private var lastUsedConnectToken: String? = null    // 마지막으로 사용한 인증 토큰

    private val ipexBaseURL = System.getProperty("nviewer.ipex.url", "https://api.service.example:8443")  // IPEX 서버 기본 URL

    private val imaBaseURL = System.getProperty("nviewer.ima.url", "https://logs.service.example:8000")   // IMA Log 서버 기본 URL

    /**
     * XML 및 일반 텍스트 응답을 처리하는 Retrofit 인스턴스 반환
     *
     * @param connectID 사용자 ID
     * @param connectPW 사용자 비밀번호
     * @param reconnect baseURL 변경 시 재연결 여부
     */
    private fun getRetrofit(connectID: String, connectPW: String, reconnect: Boolean): Retrofit {
        if (retrofit == null || reconnect) {
            val authInterceptor = InterceptorManager.getAuthInterceptor(connectID, connectPW)
            val httpClient = RetrofitUnsafeClient.getUnsafeOkHttpClientBuilder()
                .addInterceptor(authInterceptor)
                .build()
            retrofit = Retrofit.Builder()
                .baseUrl(baseURL!!)
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())  // 일반 텍스트 응답 처리
                .build()
        }
        return retrofit!!
    }

    /**
     * JSON 응답을 처리하는 Retrofit 인스턴스 반환
     *
     * @param connectID 사용자 ID
     * @param connectPW 사용자 비밀번호
     * @param reconnect baseURL 변경 시 재연결 여부
     */
    private fun getRetrofitJson(connectID: String, connectPW: String, reconnect: Boolean): Retrofit {
        if (retrofitJson == null || reconnect) {
            val authInterceptor = InterceptorManager.getAuthInterceptor(connectID, connectPW)
            val httpClient = RetrofitUnsafeClient.getUnsafeOkHttpClientBuilder()
                .addInterceptor(authInterceptor)
                .build()
            retrofitJson = Retrofit.Builder()
                .baseUrl(baseURL!!)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())  // JSON 응답 처리
                .build()
        }
        return retrofitJson!!
    }

    /**
     * IPEX 서버와의 통신을 위한 Retrofit 인스턴스 반환
     */
    fun getRetrofitIpex(): Retrofit {
        if (ipexRetrofit == null) {
            ipexRetrofit = Retrofit.Builder()
                .baseUrl(ipexBaseURL)
                .client(RetrofitUnsafeClient.getUnsafeOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())  // JSON 변환기 추가
                .build()
        }
        return ipexRetrofit!!
    }

    /** The same instance as a property, as Kotlin callers read it. */
    @get:JvmName("retrofitIpex")
    val retrofitIpex: Retrofit get() = getRetrofitIpex()

    /**
     * IMA Log 서버와의 통신을 위한 Retrofit 인스턴스 반환
     *
     * @param macAddr 장비의 맥 주소. 인스턴스는 최초 호출 시와 맥 주소가 바뀔 때 생성됨.
     */
    fun getRetrofitIma(macAddr: String): Retrofit {
        if (retrofitIma == null || imaMacAddr != macAddr) {
            imaMacAddr = macAddr
            val authInterceptor = InterceptorManager.getAuthInterceptor(macAddr, getDigestPassword(macAddr))
            val httpClient = RetrofitUnsafeClient.getUnsafeOkHttpClientBuilder()
                .addInterceptor(authInterceptor)
                .build()
            retrofitIma = Retrofit.Builder()
                .baseUrl(imaBaseURL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())  // JSON 변환기 추가
                .build()
        }
        return retrofitIma!!
    }

    /**
     * Digest 인증에 사용할 비밀번호 생성
     *
     * @param mac MAC 주소 문자열 (12자리 hex 문자열)
     * @return 생성된 비밀번호 문자열
     *
     * 알고리즘:
     * byte0 = first_byte + (last_byte / 2)
     * byte1 = second_byte + fourth_byte
     * byte2 = third_byte + (fifth_byte / 3)
     */
    private fun getDigestPassword(mac: String): String {
        val bytes = IntArray(6)
        val hash = IntArray(3)

        // MAC 주소 hex string을 바이트 배열로 변환
        var i = 0
        var j = 0
        while (i < 12) {
            bytes[j++] = mac.substring(i, i + 2).toInt(16)
            i += 2
        }

        // 해시 알고리즘 (&0xFF 적용)
        hash[0] = (bytes[0] + ((bytes[5] and 0xFF) / 2)) and 0xFF
        hash[1] = (bytes[1] + bytes[3]) and 0xFF
        hash[2] = (bytes[2] + ((bytes[4] and 0xFF) / 3)) and 0xFF

        return String.format("%02x%02x%02x", hash[0], hash[1], hash[2])
    }

    /**
     * baseURL 및 인증 정보 변경 감지
     * 변경이 감지되면 새로운 인스턴스 생성을 위한 플래그 반환
     * The text and JSON clients share this check, so a change drops both cached clients: the one
     * not asked for now is built afresh on its next call.
     *
     * @param connectID 사용자 ID
     * @param connectPW 사용자 비밀번호
     * @param url 요청할 baseURL
     */
    private fun isNeedRebuild(connectID : String ,connectPW : String, url : String) : Boolean {
        val connectToken = GetChallengeHeaderToken.basic(connectID, connectPW)
        var isNeedRebuild = false
        if(baseURL == null || baseURL != url) {
            baseURL = url
            isNeedRebuild = true
        }
        if((lastUsedConnectToken == null) || (lastUsedConnectToken != connectToken)) {
            lastUsedConnectToken = connectToken
            isNeedRebuild = true
        }
        if (isNeedRebuild) {
            retrofit = null
            retrofitJson = null
        }
        return isNeedRebuild
    }

    /**
     * 간단한 요청을 위한 SimpleRequest 인스턴스 반환
     *
     * @param baseURL API 요청할 baseURL
     * @param connectID 사용자 ID
     * @param connectPW 사용자 비밀번호
     */
    fun fetch(baseURL : String, connectID : String, connectPW : String) : SimpleRequest {
        val isNeedRebuild = isNeedRebuild(connectID, connectPW, baseURL)
        val retrofit = getRetrofit(connectID, connectPW, isNeedRebuild)
        return retrofit.create(SimpleRequest::class.java)
    }

    /* 각 API별 Retrofit 인스턴스 생성 메서드 */
    fun requestSessionLogin(baseURL : String, connectID : String, connectPW : String) : RequestLoginToRecorder {
        val isNeedRebuild = isNeedRebuild(connectID, connectPW, baseURL)
        val retrofit = getRetrofitJson(connectID, connectPW, isNeedRebuild)
        return retrofit.create(RequestLoginToRecorder::class.java)
    }

    fun requestSessionLoginToCamera(baseURL : String, connectID : String, connectPW : String) : RequestLoginToCamera {
        val isNeedRebuild = isNeedRebuild(connectID, connectPW, baseURL)
        val retrofit = getRetrofitJson(connectID, connectPW, isNeedRebuild)
        return retrofit.create(RequestLoginToCamera::class.java)
    }

    fun requestInfoDeviceToCamera(baseURL : String, connectID : String, connectPW : String) : RequestInfoDeviceToCamera {
        val isNeedRebuild = isNeedRebuild(connectID, connectPW, baseURL)
        val retrofit = getRetrofitJson(connectID, connectPW, isNeedRebuild)
        return retrofit.create(RequestInfoDeviceToCamera::class.java)
    }

    fun requestAiDetectorRequest(baseURL: String, connectID: String, connectPW: String): RequestSearchAiDetector {
        val isNeedRebuild = isNeedRebuild(connectID, connectPW, baseURL)
        val retrofit = getRetrofitJson(connectID, connectPW, isNeedRebuild)
        return retrofit.create(RequestSearchAiDetector::class.java)
    }

    fun enqueueInfoJS(baseURL : String, connectID: String, connectPW: String, callback: retrofit2.Callback<String>) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(InfoJS::class.java)
            .request()
            .enqueue(callback)
    }

    /* 비동기 요청 및 콜백 처리 */
    fun enqueueUserAuthority(baseURL : String,connectID : String, connectPW : String,callback : retrofit2.Callback<String>) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(SimpleRequest::class.java)
            .request("get_setup.usr.usrauthority")
            .enqueue(callback)
    }

    fun enqueueSystemManage(baseURL : String, connectID: String, connectPW: String, callback: retrofit2.Callback<String>) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(SimpleRequest::class.java)
            .request("get_setup.system.manage")
            .enqueue(callback)
    }

    fun enqueuePtzFocus(baseURL: String, connectID: String, connectPW: String, channel: Int, ptzType: String, callback: retrofit2.Callback<String>) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(PtzFocusRequest::class.java)
            .request(channel, ptzType)
            .enqueue(callback)
    }

    fun enqueuePtzCommand(
        baseURL: String, connectID: String, connectPW: String,
        channel: Int, command: Int, param1: String, param2: String,
        callback: retrofit2.Callback<String>
    ) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(PtzCommandRequest::class.java)
            .request(channel, command, param1, param2)
            .enqueue(callback)
    }

    fun enqueueSearchDva(
        baseURL: String,
        connectID: String,
        connectPW: String,
        searchKeyword: String,
        chMask: String,
        startTime: String,
        startMsec: Int,
        endTime: String,
        endMsec: Int,
        logSort: Int,
        searchMode: Int,
        type: Int,
        searchLogId: String,
        count: Int,
        callback: retrofit2.Callback<String>
    ) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(
                SearchDva::class.java
            )
            .request(
                searchKeyword,
                chMask,
                startTime,
                startMsec,
                endTime,
                endMsec,
                logSort,
                searchMode,
                type,
                searchLogId,
                count
            )
            .enqueue(callback)

    }

    fun enqueueSearchEventVa(
        baseURL: String,
        connectID: String,
        connectPW: String,
        chMask: String,
        searchType: String,
        searchKeyword: String,
        searchTopic: String,
        searchTopicMask: String,
        searchLogid: String,
        startTime: String,
        startMsec: String,
        endTime: String,
        endMsec: String,
        logsort: String,
        gender: String,
        group: String,
        unassignedGrp: String,
        unregistGrp: String,
        callback: retrofit2.Callback<String>
    ) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(SearchEventVa::class.java)
            .request(
                chMask,
                searchType,
                searchKeyword,
                searchTopic,
                searchTopicMask,
                searchLogid,
                startTime,
                startMsec,
                endTime,
                endMsec,
                logsort,
                gender,
                group,
                unassignedGrp,
                unregistGrp
            )
            .enqueue(callback)

    }

    fun enqueueSearchTimelineData(
        baseURL: String,
        connectID: String,
        connectPW: String,
        startTime: Long,
        resolution: Int,
        count: Int,
        splitChannel: Int,
        callback: retrofit2.Callback<String>
    ) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(SearchTimelineData::class.java)
            .request(startTime, resolution, count, splitChannel)
            .enqueue(callback)

    }


    fun enqueueSearchEventLog(
        baseURL: String,
        connectID: String,
        connectPW: String,
        startdate: Long,
        starttimemsec: Int,
        enddate: Long,
        endtimemsec: Int,
        alarm: Int,
        motion: Int,
        record: Int,
        setup: Int,
        smart: Int,
        system: Int,
        vdloss: Int,
        vdva: Int,
        sort: Int,
        callback: retrofit2.Callback<String>
    ) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(SearchEventLog::class.java)
            .request(
                alarm, motion, record, setup, smart, system, vdloss, vdva,
                startdate, starttimemsec, enddate, endtimemsec, sort
            )
            .enqueue(callback)
    }

    fun enqueueSearchEventGenericLog(
        baseURL: String,
        connectID: String,
        connectPW: String,
        chMask: String,
        startTime: String,
        endTime: String,
        filterType: String,
        logSort: String,
        searchKeyword: String,
        searchLogId: String,
        searchType: String,
        callback: retrofit2.Callback<String>
    ) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(SearchEventGenericLog::class.java)
            .request(
                chMask, startTime, endTime, filterType, logSort, searchKeyword, searchLogId, searchType
            )
            .enqueue(callback)
    }

    fun enqueueGetAiGroup(baseURL: String,
                          connectID: String,
                          connectPW: String,
                          type: Int,
                          callback: retrofit2.Callback<String>) {
        getRetrofit(connectID, connectPW, isNeedRebuild(connectID, connectPW, baseURL))
            .create(RequestAiGroup::class.java)
            .request(type)
            .enqueue(callback)
    }

    fun setRelayToggle(baseURL : String,connectID: String, connectPW: String): RelayToggleRequest {
        val isNeedRebuild = isNeedRebuild(connectID, connectPW, baseURL)
        val retrofit = getRetrofit(connectID, connectPW, isNeedRebuild)
        return retrofit.create(RelayToggleRequest::class.java)
    }

    fun enqueueIpexLoginCheck(): PostUcgInfoUser {
        return getRetrofitIpex().create(PostUcgInfoUser::class.java)
    }

    fun enqueueIpexDeleteToken(): DeleteUserTokenInfo {
        return getRetrofitIpex().create(DeleteUserTokenInfo::class.java)
    }

    /**
     * IMA Log 클라이언트 연결 API 호출을 위한 인스턴스 생성
     *
     * @param macAddr 장비의 맥 주소
     * @return LogClientConnection 인터페이스 구현체
     */
    fun requestLogClientConnection(macAddr : String) : LogClientConnection {
        val retrofit = getRetrofitIma(macAddr)
        return retrofit.create(LogClientConnection::class.java)
    }

}
