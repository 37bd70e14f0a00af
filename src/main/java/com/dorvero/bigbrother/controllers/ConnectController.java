/*
 * Checks and sets up connections to a recording device over its HTTP API, and keeps what it learns
 * in static fields of ITX. checkConnection drives the login flow: getLiveStatus reads the live
 * status reply and permissions, hasAuthority tests the requested permission, getMacAddress fetches
 * the MAC used to build ITX.seed, and isSetDVRInfo loads model, channel and format settings. Every
 * HTTP reply passes through checkResponse, which maps it to one of the result constants and leaves
 * a text in responseMsg. setConnection builds a Connection from a stored device row.
 * setConnectionForSequrinet instead starts a Pdc proxy and builds a Connection from the proxy's
 * address, and pdc_finalize later stops that proxy.
 */
package com.dorvero.bigbrother.controllers;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.utils.ITX_SEED;
import com.nomad.pdc.Pdc;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One shared instance comes from getInstance; its fields hold the last connection built and the
 * last response text, so every caller of that instance sees the same state.
 */
public class ConnectController extends BaseController {
	/**
	 * While this is false, DEBUG writes nothing to the log.
	 */
	private static boolean USE_DEBUG = false;
	
	// checkConnection 함수에서 error가 발생하지 않는 경우에 대해 반환.
	public static final int SUCCESS_TO_CONNECT				= 0;	// HTTP Response 200 "HTTP API Request success."
	public static final int DEVICE_RESOURCE_FULL			= 1;	// HTTP Response 200 "Device Resource full."
	public static final int DEVICE_INTERNAL_ERR				= 2;	// HTTP Response 200 "Device internal error."
	public static final int REQ_PARAMETER_ERR				= 3;	// HTTP Response 200 "HTTP API Request Parameter error"
	public static final int AUTHENTICATION_ERR				= 4;	// HTTP Response 200 "HTTP API Request Authetincation error."
	/**
	 * Returned when a reply lacks a status code, has a status other than 200, lacks return_code,
	 * or carries a return_code not listed above.
	 */
	public static final int FAIL_TO_CONNECT					= 5;
	
	
	
	/**
	 * Permission kinds passed to hasAuthority; each one selects a pair of manager and user flags
	 * in ITX.
	 */
	public static final int REMOTE_AUTHORITY				= 0;
	public static final int ARCHIVE_AUTHORITY				= 1;
	public static final int PTZ_AUTHORITY					= 2;
	public static final int SEARCH_AUTHORITY				= 3;
	public static final int SETUP_AUTHORITY					= 4;
	
	/**
	 * Auto-login flag read from the stored device row and passed into the Connection.
	 */
	private int autoLogin = 0;
	
	/**
	 * Singleton held by getInstance; it stays null until the first call.
	 */
	protected static ConnectController connectionController = null;
	
	/**
	 * Host and ports of the last connection built; setConnectionForSequrinet overwrites them with
	 * the proxy's address, so getRtspPort then reports the proxy's RTSP port.
	 */
	private int httpPort;
	private int rtspPort;
	private long rowId;
	private String userId;
	private String userPw;
	private String dvrServerName;
	private String url;
	private int deviceType;
	
	/**
	 * Text set by the last checkResponse call; it is null when the return code was missing or
	 * unknown.
	 */
	private String responseMsg;
	
	/**
	 * Last Connection built by setConnection or setConnectionForSequrinet; da is opened only for
	 * the duration of setConnection's lookup.
	 */
	Connection conn;
	DBAdapter da;
	Context context;
	/**
	 * Handle from Pdc.pdc_proxy_start; pdc_finalize passes it to pdc_proxy_stop, so it must name
	 * the proxy that is running.
	 */
	public int mHandle = 0;
	/**
	 * True from a successful proxy start until pdc_finalize runs.
	 */
	private boolean isPdcRunning = false;
	
	/**
	 * Only stores the context and creates the database adapter; no network or database access
	 * happens here.
	 */
	public ConnectController(Context context)
	{
		super();
		da = new DBAdapter(context);
		this.context = context;
	}
	
	/**
	 * Synchronized so two threads can't create two instances; later calls ignore their context
	 * argument and return the instance built with the first one.
	 */
	public static synchronized ConnectController getInstance(Context context)   {
        if ( connectionController == null )	{
        	connectionController = new ConnectController(context);
        }      
        return connectionController;
    }
	
	
	public int getRtspPort() {
		return rtspPort;
	}
	
	public String getResponseMsg() {
		return responseMsg;
	}
	
	/**
	 * Reads the transport keys first, then return_code, and sets responseMsg on every path.
	 * Example: response_status_code "404" with response_status "Not Found" gives responseMsg
	 * "Response Messages : 404 - Not Found" and FAIL_TO_CONNECT, while status "200" with
	 * return_code "0x00000004" gives AUTHENTICATION_ERR.
	 */
	public int checkResponse(Map<String, String> map)	{
		String responseStatusCode = map.get("response_status_code");
		String responseStatus = map.get("response_status");
		String returnCode = map.get("return_code");
		String returnMsg = map.get("return_msg");
		
		// With no status code the reply counts as failed, and the return_msg text, which may be
		// null, becomes responseMsg.
		if(responseStatusCode == null)	{
			// http reponse status code is missing. exception case.
			responseMsg = returnMsg;
			return FAIL_TO_CONNECT;
		}
		
		if(responseStatusCode.equals("200"))	{

		} else	{
			responseMsg = "Response Messages : " + responseStatusCode +" - " + responseStatus;
			return FAIL_TO_CONNECT;
		} 
		
		// A 200 reply still needs return_code; without it the result is a failure with no message.
		if(returnCode == null)	{
			responseMsg = null;
			return FAIL_TO_CONNECT;
		}
		
		if(returnCode.equals("0x00000000"))	{
			// request success
			responseMsg = "HTTP API Request success.";
			return SUCCESS_TO_CONNECT;
		} else if(returnCode.equals("0x00000001"))	{
			// device resource full
			responseMsg = "Device Resource full.";
			return DEVICE_RESOURCE_FULL;
		} else if(returnCode.equals("0x00000002"))	{
			// device internal error
			responseMsg = "Device internal error.";
			return DEVICE_INTERNAL_ERR;
		} else if(returnCode.equals("0x00000003"))	{
			// request parameter error
			responseMsg = "HTTP API Request Parameter error";
			return REQ_PARAMETER_ERR;
		} else if(returnCode.equals("0x00000004"))	{
			// authentication error
			responseMsg = "HTTP API Request Authetincation error.";
			return AUTHENTICATION_ERR;
		} else {
			responseMsg = null;
			return FAIL_TO_CONNECT;
		}
	}
	
	/**
	 * Order matters: getLiveStatus fills the ITX permissions and sizes the per-channel arrays
	 * before hasAuthority reads them and before isSetDVRInfo writes into those arrays.
	 * Synchronized so concurrent checks don't interleave writes to the shared ITX fields. Returns
	 * SUCCESS_TO_CONNECT only when every step succeeds; a denied permission gives SETUP_AUTHORITY,
	 * and a failed live status is passed on unchanged.
	 */
	public synchronized int checkConnection(Connection connection, int connectionPermission)	{
		int authResult;
		
		authResult = getLiveStatus(connection);
		
		if(authResult == SUCCESS_TO_CONNECT)	{
	  		// 권한 체크
	      	if(hasAuthority(connectionPermission))	{
	      		// The MAC from the system setup reply, together with the connection's user ID and
	      		// password, builds ITX.seed; with no MAC the check fails before the seed is
	      		// replaced.
	      		ITX.macaddr = getMacAddress(connection);
	      		if(ITX.macaddr!=null){
	      			ITX.seed = new ITX_SEED(connection.getUserId(), connection.getUserPw(), ITX.macaddr);
	      			if(isSetDVRInfo(connection))
	      				return SUCCESS_TO_CONNECT;
	      			return FAIL_TO_CONNECT;
	      		}
	      		return FAIL_TO_CONNECT;
	      	} else {
	      		return SETUP_AUTHORITY;
	      	}
		} else {
			return authResult;
		}
	}
	
	/**
	 * Fetches /info/info.js and copies each INFO_ key into ITX. A missing key doesn't stop the
	 * copying; it only turns the result false, so the keys that are present are still stored. The
	 * result is true only when the reply is 200 and every key read here is present, including one
	 * cover entry and one title entry per channel.
	 */
	public boolean isSetDVRInfo(Connection connection){
		Map<String, String> map;
		map = getResponse(connection.getHost(), connection.getHttpPort(), "/info/info.js", connection.getUserId(), connection.getUserPw());

		// A missing status code becomes an empty string, so the equals test below fails instead of
		// dereferencing null.
		String responseStatusCode = map.get("response_status_code") == null ? "" : map.get("response_status_code");

		if(responseStatusCode.equals("200"))	{
		} else{
			return false;
		}
		
		// Reset before classification so that only a matching STM or IPX model turns adaptive
		// streaming on.
		ITX.isSupportAdaptiveStream=false;
		
		boolean isInsertInfo=true;
		// Patterns are tested in order against the upper-cased model, and each must match the
		// whole string, so the specific patterns ending in D come before the broad UTM test.
		// Example: "atm_1234d" becomes "ATM_1234D" and gives modelType 3, "ATM_1234" gives 0,
		// "UTM-X" gives 1, and an unmatched model falls through to 3.
		if(map.get("INFO_MODEL")!=null){
			ITX.infoModel=map.get("INFO_MODEL");
			ITX.modelName=map.get("INFO_MODEL").toUpperCase();
			
			if(Pattern.matches(".*STM.*",map.get("INFO_MODEL").toUpperCase()) || Pattern.matches(".*IPX.*",map.get("INFO_MODEL").toUpperCase())){
				ITX.modelType=3;
				ITX.isSupportAdaptiveStream=true;
			} else if(Pattern.matches(".*HDI.*",map.get("INFO_MODEL").toUpperCase())||Pattern.matches(".*HDS.*",map.get("INFO_MODEL").toUpperCase())||
					Pattern.matches(".*HDY.*",map.get("INFO_MODEL").toUpperCase())){
				ITX.modelType=3;
			} else if(Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]D",map.get("INFO_MODEL").toUpperCase())){//ATM CAM
				ITX.modelType=3;
			} else if(Pattern.matches(".*UTM_[0-9][0-9][0-9][0-9]D",map.get("INFO_MODEL").toUpperCase())){//UTM(D) CAM
				ITX.modelType=3;
			} else if(Pattern.matches(".*UTM[0-9]G_[0-9][0-9][0-9][0-9]D",map.get("INFO_MODEL").toUpperCase())){//UTM(D) CAM
				ITX.modelType=3;
			} else if(Pattern.matches(".*UTM[0-9]HG_[0-9][0-9][0-9][0-9]D",map.get("INFO_MODEL").toUpperCase())){//UTM(D) CAM
				ITX.modelType=3;
			} else if(Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]D",map.get("INFO_MODEL").toUpperCase())){//ANF CAM
				ITX.modelType=3;
			} else if(Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]",map.get("INFO_MODEL").toUpperCase())){//ANF CAM
				ITX.modelType=0;
			} else if(Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]",map.get("INFO_MODEL").toUpperCase())){//ATM CAM
				ITX.modelType=0;
			} else if(Pattern.matches(".*OTM.*",map.get("INFO_MODEL").toUpperCase())||Pattern.matches(".*SNF.*",map.get("INFO_MODEL").toUpperCase())){
				ITX.modelType=2;
			} else if(Pattern.matches(".*UTM.*",map.get("INFO_MODEL").toUpperCase())){
				ITX.modelType=1;
			}else if(Pattern.matches(".*NVS.*",map.get("INFO_MODEL").toUpperCase())){
				ITX.modelType=3;
			} else {
				ITX.modelType=3;
			}
		}else{
			isInsertInfo=false;
		}
		
		//P_Ref.
		if( ITX.modelType == 0 || ITX.modelType == 1 ){
			// Model types 0 and 1 clear pRef and every other type sets it; when INFO_MODEL was
			// missing, the type left from an earlier call decides.
			ITX.pRef = false;
		} else {
			ITX.pRef =true;
		}
		
		
		// Each block below stores the value when present and otherwise marks the info as
		// incomplete; numeric values go through Validator.stringToInt.
		if(map.get("INFO_VENDOR")!=null){
			ITX.infoVendor=map.get("INFO_VENDOR");
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_DVRREADY")!=null){
			ITX.infoDVRReady=Validator.stringToInt(map.get("INFO_DVRREADY"));
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_DVRSTATUS")!=null){
			ITX.infoDVRStatus=Validator.stringToInt(map.get("INFO_DVRSTATUS"));
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_DVRCHANNEL")!=null){
			ITX.infoDVRChannel=Validator.stringToInt(map.get("INFO_DVRCHANNEL"));
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_DISCONNECTRESON")!=null){
			ITX.infoDisconnectReson=Validator.stringToInt(map.get("INFO_DISCONNECTRESON"));
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_LANGUAGE")!=null){
			ITX.infoLanguage=map.get("INFO_LANGUAGE");
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_TIMEZONE")!=null){
			ITX.infoTimeZone=Validator.stringToInt(map.get("INFO_TIMEZONE"));
		}else{
			isInsertInfo=false;
		}

		// Builds the date-time pattern for ITX.simpleDateFormat from the date and time format
		// codes. Example: INFO_DATEFORMAT "1" and INFO_TIMEFORMAT "0" give "MM/dd/yyyy HH:mm:ss";
		// unknown codes fall back to year-first dates and 12-hour time with a marker.
		StringBuffer sbSdf=new StringBuffer();		
		if(map.get("INFO_DATEFORMAT")!=null){
			ITX.infoDateFormat=Validator.stringToInt(map.get("INFO_DATEFORMAT"));
			switch(ITX.infoDateFormat){
				case 0:
						sbSdf.append("yyyy/MM/dd");
					break;
				case 1:
						sbSdf.append("MM/dd/yyyy");
					break;
				case 2:
						sbSdf.append("dd/MM/yyyy");
					break;
				default:
					sbSdf.append("yyyy/MM/dd");
					break;
			}
			
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_TIMEFORMAT")!=null){
			ITX.infoTimeFormat=Validator.stringToInt(map.get("INFO_TIMEFORMAT"));
			switch(ITX.infoTimeFormat){
				case 0:
					sbSdf.append(" HH:mm:ss");
					break;
				case 1:
					sbSdf.append(" hh:mm:ss a");
					break;
				default:
					sbSdf.append(" hh:mm:ss a");
					break;
			}
		}else{
			isInsertInfo=false;
		}
		
		// The formatter is replaced only if every key read so far was present, so a partial
		// pattern, such as a time without a date, never reaches ITX.simpleDateFormat.
		if(isInsertInfo){
			ITX.simpleDateFormat=new SimpleDateFormat(sbSdf.toString());
		}
		
		if(map.get("INFO_DST")!=null){
			ITX.infoDst=Validator.stringToInt(map.get("INFO_DST"));
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_CAMTYPE")!=null){
			ITX.infoCamType=map.get("INFO_CAMTYPE");
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_RTSPPORT")!=null){
			ITX.infoRTSPPort=Validator.stringToInt(map.get("INFO_RTSPPORT"));
		}else{
			isInsertInfo=false;
		}
		// Channel entries are written into arrays that getLiveStatus allocates; if those arrays
		// are absent or shorter than infoDVRChannel, the loop stops and the info counts as
		// incomplete. Keys are indexed per channel, for example INFO_CAMTITLE[0] for the first
		// camera.
		for(int i=0;i<ITX.infoDVRChannel;i++){
			if(ITX.infoCovertCh == null || i >= ITX.infoCovertCh.length
					|| ITX.infoCamTitle == null || i >= ITX.infoCamTitle.length){
				isInsertInfo=false;
				break;
			}
			if(map.get("INFO_COVERTCH["+i+"]")!=null){
				ITX.infoCovertCh[i]=Validator.stringToInt(map.get("INFO_COVERTCH["+i+"]"));
			}else{
				isInsertInfo=false;
			}
			if(map.get("INFO_CAMTITLE["+i+"]")!=null){
				ITX.infoCamTitle[i]=map.get("INFO_CAMTITLE["+i+"]");
			}else{
				isInsertInfo=false;
			}
		}
		if(map.get("INFO_CAMTITLE_ON")!=null){
			ITX.infoCamTitleOn=Validator.stringToInt(map.get("INFO_CAMTITLE_ON"));
		}else{
			isInsertInfo=false;
		}
		if(map.get("INFO_EVENTICON_ON")!=null){
			ITX.infoEventIconOn=Validator.stringToInt(map.get("INFO_EVENTICON_ON"));
		}else{
			isInsertInfo=false;
		}
		
		if(map.get("INFO_EXISTDISK")!=null){
			ITX.infoExistDisk=Validator.stringToInt(map.get("INFO_EXISTDISK"));
		}else{
			isInsertInfo=false;
		}

		return isInsertInfo;
	}

	/**
	 * Used by getLiveStatus when its reply lacks permission keys: asks the user authority setup
	 * page, stores its flags on success, and clears them on any failure, so hasAuthority then
	 * denies every request.
	 */
	public int checkPermission(Connection conn){
		Map<String, String> result;
		
		SetupController sc = new SetupController();
		result = sc.getUserAuthoritySetup(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
		int returnCode = checkResponse(result);
		
		if(returnCode == SUCCESS_TO_CONNECT)	{
			setUserAuthority(result);
		} else {
			initUserAuthority();
		}
		return returnCode;
	}
	
	/**
	 * Returns the macaddr value of the system setup reply, which is itself null when that key is
	 * absent; any failed reply gives null.
	 */
	private String getMacAddress(Connection connection){
		Map<String, String> result;
		SetupController sc = new SetupController();
		result = sc.getSystemSetup(connection.getHost(), connection.getHttpPort(), connection.getUserId(), connection.getUserPw());
		int returnCode = checkResponse(result);
		if(returnCode == SUCCESS_TO_CONNECT)	{
			return result.get("macaddr");
		} else {
			return null;
		}
	}
	
	/**
	 * Queries live status and, on success, updates permissions, channel count, per-channel arrays
	 * and the device clock in ITX. Missing fields don't end processing early; they set
	 * isGetInfoSuccess false, so the method stores whatever arrived and then returns
	 * FAIL_TO_CONNECT. A non-success reply clears all permissions and returns the checkResponse
	 * code.
	 */
	private int getLiveStatus(Connection conn)	{
		Map<String, String> result;
		LiveController lc = new LiveController();
		result = lc.liveStatus(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());

		int returnCode = checkResponse(result);
		if(returnCode == SUCCESS_TO_CONNECT)	{
			int i;
			boolean isGetInfoSuccess = true;

			// The permissions are taken from this reply only when all eleven keys are present;
			// otherwise a separate permission request fills them.
			if(result.get("login_group") != null && result.get("archman") !=null && result.get("archusr")!= null
					&& result.get("ptzman")!=null && result.get("ptzusr")!=null && result.get("remoteman")!=null
					&& result.get("remoteusr")!=null && result.get("setupman")!=null && result.get("setupusr")!=null
					&& result.get("searchman")!=null && result.get("searchusr")!=null){
				setUserAuthority(result);
			} else {
				if(checkPermission(conn) != SUCCESS_TO_CONNECT)	{
					isGetInfoSuccess = false;
				}
			}
			
			// The channel count is the length of act_vloss, one character per channel. Example:
			// "0101" gives 4 channels and actVloss {"0","1","0","1"}. Arrays are reallocated only
			// when the count changes, so cached titles and cover flags survive a repeat call with
			// the same count.
			if(result.get("act_vloss") != null)	{
				ITX.infoDVRChannel = result.get("act_vloss").length();

            	if(ITX.actVloss == null)	{
            		ITX.actVloss = new String[ITX.infoDVRChannel];
            	}	else if(ITX.actVloss.length != ITX.infoDVRChannel)	{
					ITX.actVloss = new String[ITX.infoDVRChannel];
				}
            	
            	if(ITX.infoCamTitle == null)	{
            		ITX.infoCamTitle = new String[ITX.infoDVRChannel];
            	}	else if(ITX.infoCamTitle.length != ITX.infoDVRChannel)	{
            		ITX.infoCamTitle = new String[ITX.infoDVRChannel];
				}
            	
            	if(ITX.infoCovertCh == null)	{
            		ITX.infoCovertCh = new int[ITX.infoDVRChannel];
            	}	else if(ITX.infoCovertCh.length != ITX.infoDVRChannel)	{
            		ITX.infoCovertCh = new int[ITX.infoDVRChannel];
				}
				
				for(i = 0; i < ITX.infoDVRChannel; i++)	{
					ITX.actVloss[i] = Character.toString(result.get("act_vloss").charAt(i));
				}
			} else {
				isGetInfoSuccess = false;
			}
			
			// The sysdb values are compared with the cached ones; any difference means device
			// settings changed and the info must be reloaded.
			boolean dbChanged = false;
			
			if(result.get("sysdb_cam_title") == null)	{
				isGetInfoSuccess = false;
			} else {
				if(ITX.sysdbCamTitle != Long.parseLong(result.get("sysdb_cam_title")))
					dbChanged = true;
			}
			
			if(result.get("sysdb_covert") == null)	{
				isGetInfoSuccess = false;
			} else {
				if(ITX.sysdbCovert != Long.parseLong(result.get("sysdb_covert")))
					dbChanged = true;
			}
			
			if(result.get("sysdb_tzone") == null)	{
				isGetInfoSuccess = false;
			} else {
				if(ITX.sysdbTzone != Long.parseLong(result.get("sysdb_tzone")))
					dbChanged = true;
			}
			
			if(result.get("curr_gmttime") == null)	{
				isGetInfoSuccess = false;
			} else {
				ITX.curr_gmttime = Long.parseLong(result.get("curr_gmttime"));
			}
			
			if(dbChanged)	{
				// Cached counters are updated only after a successful reload, so a failed reload
				// leaves them unchanged and the next call detects the difference again and
				// retries.
				if(isSetDVRInfo(conn)){
					// A counter the reply lacks keeps its cached value.
					if(result.get("sysdb_cam_title") != null)
						ITX.sysdbCamTitle = Long.parseLong(result.get("sysdb_cam_title"));
					if(result.get("sysdb_covert") != null)
						ITX.sysdbCovert = Long.parseLong(result.get("sysdb_covert"));
					if(result.get("sysdb_tzone") != null)
						ITX.sysdbTzone = Long.parseLong(result.get("sysdb_tzone"));
				} else{
					isGetInfoSuccess = false;
				}
			}
			
			if(isGetInfoSuccess)	{
				return SUCCESS_TO_CONNECT;
			} else {
				return FAIL_TO_CONNECT; // 필요한 데이터 미수신
			}
		} else	{
			initUserAuthority();
			return returnCode;
		}
	}
	
	/**
	 * Clearing the login group makes hasAuthority deny every request; all permission flags are
	 * zeroed as well.
	 */
	private void initUserAuthority()	{
		ITX.loginGroup = null;
		ITX.archMan = 0;
		ITX.archUsr = 0;
		ITX.ptzMan = 0;
		ITX.ptzUsr = 0;
		ITX.remoteMan = 0;
		ITX.remoteUsr = 0;
		ITX.setupMan = 0;
		ITX.setupUsr = 0;
		ITX.searchMan = 0;
		ITX.searchUsr = 0;
	}
	
	/**
	 * Copies only the keys present and leaves other fields unchanged. remoteusr and remoteman are
	 * the exception: they default to 1 when absent, which lets that group pass the remote check in
	 * hasAuthority.
	 */
	private void setUserAuthority(Map<String, String> result)	{
		if(result.get("login_usr") != null)
			ITX.loginUser = result.get("login_usr");
		if(result.get("login_group") != null)
			ITX.loginGroup = result.get("login_group");
		if(result.get("archusr") != null)
			ITX.archUsr = Validator.stringToInt(result.get("archusr"));
		if(result.get("archman") != null)
			ITX.archMan = Validator.stringToInt(result.get("archman"));
		if(result.get("ptzusr") != null)
			ITX.ptzUsr = Validator.stringToInt(result.get("ptzusr"));
		if(result.get("ptzman") != null)
			ITX.ptzMan = Validator.stringToInt(result.get("ptzman"));
		if(result.get("remoteusr") != null)
			ITX.remoteUsr = Validator.stringToInt(result.get("remoteusr"));
		else
			ITX.remoteUsr = 1;
		if(result.get("remoteman") != null)
			ITX.remoteMan = Validator.stringToInt(result.get("remoteman"));
		else
			ITX.remoteMan = 1;
		if(result.get("setupusr") != null)
			ITX.setupUsr = Validator.stringToInt(result.get("setupusr"));
		if(result.get("setupman") != null)
			ITX.setupMan = Validator.stringToInt(result.get("setupman"));
		if(result.get("searchusr") != null)
			ITX.searchUsr = Validator.stringToInt(result.get("searchusr"));
		if(result.get("searchman") != null)
			ITX.searchMan = Validator.stringToInt(result.get("searchman"));
	}
	
	/**
	 * Decides from the cached ITX fields only, without network access. The admin group ("ADMIN" or
	 * "2") is always allowed. Manager ("MANAGER" or "1") and user ("USER" or "0") groups first
	 * need their remote flag equal to 1; REMOTE_AUTHORITY then passes, and each other kind needs
	 * its own flag equal to 1. Example: group "1" with remoteMan 1 and ptzMan 0 is denied
	 * PTZ_AUTHORITY. A null or unknown group, or an unknown authority value, gives false.
	 */
	public boolean hasAuthority(int authority)	{
		if(ITX.loginGroup != null)	{
			if(ITX.loginGroup.equals("ADMIN") || ITX.loginGroup.equals("2"))	{
				return true;
			} else {
				if(ITX.loginGroup.equals("MANAGER") || ITX.loginGroup.equals("1"))	{
					if(ITX.remoteMan == 1)	{
						if(authority == REMOTE_AUTHORITY)	{
							//remote player play
							return true;
						} else {
							if(authority == ARCHIVE_AUTHORITY)	{
								//archive player play
								return ITX.archMan == 1;
							} else if(authority == PTZ_AUTHORITY)	{
								//ptz camera control
								return ITX.ptzMan == 1;
							} else if(authority == SEARCH_AUTHORITY)	{
								//search data
								return ITX.searchMan == 1;
							} else if(authority == SETUP_AUTHORITY)	{
								//system setup
								return ITX.setupMan == 1;
							} else	{
								return false;
							}
						}
					} else {
						return false;
					}
				} else if(ITX.loginGroup.equals("USER") || ITX.loginGroup.equals("0"))	{
					if(ITX.remoteUsr == 1)	{
						if(authority == REMOTE_AUTHORITY)	{
							//remote player play
							return true;
						} else {
							if(authority == ARCHIVE_AUTHORITY)	{
								//archive player play
								return ITX.archUsr == 1;
							} else if(authority == PTZ_AUTHORITY)	{
								//ptz camera control
								return ITX.ptzUsr == 1;
							} else if(authority == SEARCH_AUTHORITY)	{
								//search data
								return ITX.searchUsr == 1;
							} else if(authority == SETUP_AUTHORITY)	{
								//system setup
								return ITX.setupUsr == 1;
							} else	{
								return false;
							}
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}
	
	/**
	 * A lighter refresh than getLiveStatus: updates only ITX.curr_gmttime, and returns true when
	 * the reply succeeded and carried that value.
	 */
	public boolean isSetCurrGMTTime(Connection conn)	{
		boolean isGetInfoSuccess = false;
		Map<String, String> result;
		LiveController lc = new LiveController();
		result = lc.liveStatus(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());

		int returnCode = checkResponse(result);
		if(returnCode == SUCCESS_TO_CONNECT)	{

			if(result.get("curr_gmttime") == null)	{
				isGetInfoSuccess = false;
			} else {
				ITX.curr_gmttime = Long.parseLong(result.get("curr_gmttime"));
				isGetInfoSuccess = true;
			}
		}
		
		return isGetInfoSuccess;
		
	}
	
	/**
	 * Reads the stored device row and builds a Connection from it, decoding the stored user ID and
	 * password with ITX.DecryptBynaryToString. The adapter is opened and closed around the lookup.
	 * A rowId of zero or less skips the lookup and returns whatever conn already held; a null
	 * cursor or an empty row sets conn to null.
	 */
	public Connection setConnection(long rowId)	{
		da.open();
		
		if(rowId > 0)	{
			Cursor localDeviceCursor = da.fetchLocalDevice(rowId);
			
			if(localDeviceCursor != null)	{
				if(localDeviceCursor.getCount()>0){
					// set conn
					dvrServerName = localDeviceCursor.getString(localDeviceCursor.getColumnIndexOrThrow("dvr_server_name"));
					url = localDeviceCursor.getString(localDeviceCursor.getColumnIndexOrThrow("url"));
					httpPort = localDeviceCursor.getInt(localDeviceCursor.getColumnIndexOrThrow("http_port"));
					rtspPort = localDeviceCursor.getInt(localDeviceCursor.getColumnIndexOrThrow("rtsp_port"));
					userId = ITX.DecryptBynaryToString(localDeviceCursor.getString(localDeviceCursor.getColumnIndexOrThrow("user_id")));
					userPw = ITX.DecryptBynaryToString(localDeviceCursor.getString(localDeviceCursor.getColumnIndexOrThrow("user_pw")));
					autoLogin = localDeviceCursor.getInt(localDeviceCursor.getColumnIndexOrThrow("auto_login"));
					deviceType = localDeviceCursor.getInt(localDeviceCursor.getColumnIndexOrThrow("device_type"));
					String macAddress = localDeviceCursor.getString(localDeviceCursor.getColumnIndexOrThrow("mac"));
					
					conn = new Connection(rowId, dvrServerName, url, httpPort, rtspPort, userId, userPw, autoLogin, deviceType, false, macAddress, -1, "m", ITX.DEFAULT_SSL);
					
					DEBUG("ConnectController setConnection");
					
					localDeviceCursor.close();
				} else	{
					conn = null;
				}
			} else	{
				conn = null;
			}
		}
		da.close();
		return conn;
	}
	
	/**
	 * Stops any earlier proxy, configures and starts a Pdc proxy for the given MAC, and builds a
	 * Connection to the address and ports the proxy reports. Returns null when macAddr is null,
	 * when no proxy ID is stored, when the handle is negative, or when a proxy call throws.
	 * deviceType is the field left by the last setConnection call, and the url and port fields are
	 * overwritten.
	 */
	public Connection setConnectionForSequrinet(long rowId, String macAddr, String dvrName, String userId, String userPw, int autoLogin, int proxy_mode, String streamtype, int streamServicePort)	{
		String pdcId;
		
		if(macAddr==null) {
			return null;
		}
		else{
			ITX.macaddr = macAddr;
		}
		
		// 기존에 정지되지 않은 pdc 가 있다면 종료 한다.
		pdc_finalize();
		
		// pdc service 서버 설정
		Pdc.pdc_set_int(2, streamServicePort);
		
		// The proxy ID comes from the private preferences entry SequriID and is decoded before
		// use; a null or empty result ends setup before the proxy is initialized.
		pdcId = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE).getString("SequriID", "");
		pdcId = ITX.DecryptBynaryToString(pdcId);
		
		if(pdcId == null || pdcId.equals(""))	return null;
		
		Pdc.pdc_set_string(2, pdcId);

			// 2. 초기화
			Pdc.pdc_initialize();
		
			try {
				// 3. pdc server start
				mHandle = Pdc.pdc_proxy_start(macAddr);
				Log.e("PDC Error", "mHandler:"+mHandle);
				
				// A negative handle means the proxy did not start; mHandle keeps that value and
				// isPdcRunning stays false.
				if(mHandle<0){
					Log.e("mHandle Value", mHandle+" error");
					return null;
				} else {
					// 4. pdc server 시작 후 얻어 온 ip/port 설정
					url 		= Pdc.pdc_proxy_get_ip(mHandle);
					httpPort 	= Pdc.pdc_proxy_get_http_port(mHandle);
					rtspPort 	= Pdc.pdc_proxy_get_rtsp_port(mHandle);
					
					conn = new Connection(rowId, dvrName, url, httpPort, rtspPort, userId, userPw, autoLogin, deviceType, false, macAddr, proxy_mode, streamtype, ITX.DEFAULT_SSL);
					conn.setIsSequrinet(true);
					isPdcRunning = true;
					
					DEBUG("ConnectController setConnection");
					
					return conn;
				}	
			} catch (Exception e) {
				Log.e("PDC Error", "PDC proxy");
			}

		// This is reached only after an exception: the proxy did not give a connection.
		return null;
	}
	
	/**
	 * Clears the running flag first, so it reads false even if stopping throws. Then it stops the
	 * proxy named by mHandle, releases the library, and logs any exception instead of passing it
	 * on.
	 */
	public void pdc_finalize(){
		try{
			// 5. pdc 종료
			isPdcRunning = false;
			Pdc.pdc_proxy_stop(mHandle);
			Pdc.pdc_finalize();

		} catch (Exception e) {
			Log.e("PDC Error", "PDC finalize");
		}
	}
	
	public boolean getIsPdcRunning() {
		return isPdcRunning;
	}
	
	private void DEBUG(String str)	{
		if(USE_DEBUG)
			Log.d("[ConnectController]", str);
	}
	
	/**
	 * Checks only that fields are filled in: a null connection, an empty name, host, user ID or
	 * password, or a negative HTTP port fails. Port 0 passes, and nothing is contacted.
	 */
	public boolean validateConnection(Connection conn)	{
		if(conn == null)
			return false;
		
		if(conn.getDvrServerName() == null || conn.getDvrServerName().equals("") ||
				conn.getHost() == null || conn.getHost().equals("") ||
				conn.getHttpPort() < 0 ||
				conn.getUserId() == null || conn.getUserId().equals("") ||
				conn.getUserPw() == null || conn.getUserPw().equals(""))
			return false;
		
		return true;
	}
}
