package com.dorvero.bigbrother.common;

import android.os.Build;

import com.melsalix.httpapi.body.webra2.Session;
import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.nviewer.activities.connection_list.ServerInfo;
import com.melsalix.utils.ITX_SEED;
import com.melsalix.utils.MyTimeZoneManager;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The app's global state: the connected device, its login, the stream being played and the screens'
 * shared settings. Channel arrays are 0-based and hold 16 channels until a device reports its count.
 */
public class ITX {
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
	public static final String DEFAULT_SSL = "http";

	/** Credential store key (SEED, 128 bits). */
	private static final byte[] GSEED_KEY = {
			0x3a, 0x71, -0x6e, 0x05, 0x5c, -0x21, 0x18, 0x4f, -0x4b, 0x27, 0x63, -0x0a, 0x09, 0x7e, -0x35, 0x52 };

	/** Zone ids indexed by INFO_TIMEZONE of info.js. */
	public static final String[] GMT_TIME = {
			"GMT-12:00", "GMT-11:00", "GMT-10:00", "GMT-09:30", "GMT-09:00", "GMT-08:00", "GMT-07:00",
			"GMT-06:00", "GMT-05:00", "GMT-04:00", "GMT-03:30", "GMT-03:00", "GMT-02:00", "GMT-01:00",
			"GMT+00:00", "GMT+01:00", "GMT+02:00", "GMT+03:00", "GMT+03:30", "GMT+04:00", "GMT+04:30",
			"GMT+05:00", "GMT+05:30", "GMT+05:45", "GMT+06:00", "GMT+06:30", "GMT+07:00", "GMT+08:00",
			"GMT+08:45", "GMT+09:00", "GMT+09:30", "GMT+10:00", "GMT+10:30", "GMT+11:00", "GMT+12:00",
			"GMT+12:45", "GMT+13:00", "GMT+14:00" };

	// info.js
	public static String infoModel = "";
	public static String modelName = "";
	public static int modelType = 3;
	public static boolean pRef = true;
	public static boolean isSupportAdaptiveStream;
	public static String infoVendor;
	public static int infoDVRReady;
	public static int infoDVRStatus;
	public static int infoDVRChannel = 16;
	public static int infoDisconnectReson;
	public static String infoLanguage;
	public static int infoTimeZone = Integer.MIN_VALUE;
	public static int infoDateFormat;
	public static int infoTimeFormat;
	public static int infoDst;
	public static String infoCamType;
	public static int infoRTSPPort;
	public static int[] infoCovertCh = new int[16];
	public static String[] infoCamTitle = new String[16];
	public static int infoCamTitleOn;
	public static int infoEventIconOn;
	public static int infoExistDisk;
	public static boolean infoSupportWebra2;
	public static int infoAlarmAoutCam;
	public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public static String[] CAMERA_MODEL = new String[16];

	// live status
	public static String[] actVloss = new String[16];
	public static String infoActAlarmOutDVR;
	public static int infoAlarmAoutDVR;
	public static String[] actAlarmOutDVR;
	public static String loginUser;
	public static String loginGroup;
	public static int archMan, archUsr, ptzMan, ptzUsr, remoteMan, remoteUsr, setupMan, setupUsr;
	public static int searchMan, searchUsr, eventMan, eventUsr, micMan, micUsr;
	public static long sysdbCamTitle = -1, sysdbCovert = -1, sysdbTzone = -1;
	public static long curr_gmttime;
	public static MyTimeZoneManager timeZoneManager = new MyTimeZoneManager(new int[10]);

	// system and network
	public static String swver;
	public static String macaddr;
	public static ITX_SEED seed;
	public static int deviceType;
	public static int encodeMode = -1;
	public static boolean usableHD = true;
	public static int aiSupportType;
	public static double supportAiVersion;
	public static int eNT_Network_Connection;
	public static boolean isEnableSequrinet;
	public static String regId = "";
	public static boolean pushSSL;
	public static boolean isFirst;
	public static final ArrayList<ServerInfo> serverList = new ArrayList<>();

	// RTSP
	public static String command = "";
	public static int RTSPSeqNb;
	public static String RTSPid = "";
	public static boolean isRtspAuth;
	public static String userName = "";
	public static String userPass = "";
	public static String realm = "";
	public static String nonce = "";
	public static int play_mode = 1;
	public static long startTime;
	public static boolean direction = true;
	public static int speed = 1;
	public static boolean doBuffering;
	public static boolean Receiver_run = true;
	public static boolean View_run = true;

	// view
	public static int current_view_cnt = 1;
	public static int currentViewChannel = 1;
	public static int current_audio_channel = 1;
	public static int current_alarm_channel;
	public static int current_ptz_preset_num;
	public static boolean ptz_list;
	public static int newWidth;
	public static int newHeight;
	public static boolean isIframeOnly;
	public static int maxFrame = 15;
	public static long lastVideoTimestamp;
	public static boolean checkDisplayNosignal = true;

	static {
		Arrays.fill(infoCamTitle, "");
		Arrays.fill(CAMERA_MODEL, "");
		Arrays.fill(actVloss, "0");
	}

	/**
	 * Fields present in the parsed info.js reply (INFO_MODEL, INFO_DVRCHANNEL, INFO_CAMTITLE[i], ...)
	 * replace the stored ones; missing fields keep theirs. A recorder answers info.js: the webra2 mark
	 * a camera's login left is cleared.
	 */
	public static void setDeviceInformationByInfoJS(Map<String, String> map) {
		infoSupportWebra2 = false;
		infoModel = text(map, "INFO_MODEL", infoModel);
		modelName = infoModel == null ? "" : infoModel.toUpperCase();
		infoVendor = text(map, "INFO_VENDOR", infoVendor);
		infoDVRReady = number(map, "INFO_DVRREADY", infoDVRReady);
		infoDVRStatus = number(map, "INFO_DVRSTATUS", infoDVRStatus);
		infoDVRChannel = number(map, "INFO_DVRCHANNEL", infoDVRChannel);
		infoDisconnectReson = number(map, "INFO_DISCONNECTRESON", infoDisconnectReson);
		infoLanguage = text(map, "INFO_LANGUAGE", infoLanguage);
		infoTimeZone = number(map, "INFO_TIMEZONE", infoTimeZone);
		infoDateFormat = number(map, "INFO_DATEFORMAT", infoDateFormat);
		infoTimeFormat = number(map, "INFO_TIMEFORMAT", infoTimeFormat);
		simpleDateFormat = new SimpleDateFormat((infoDateFormat == 1 ? "MM/dd/yyyy" : infoDateFormat == 2 ? "dd/MM/yyyy" : "yyyy/MM/dd")
				+ (infoTimeFormat == 0 ? " HH:mm:ss" : " hh:mm:ss a"));
		infoDst = number(map, "INFO_DST", infoDst);
		infoCamType = text(map, "INFO_CAMTYPE", infoCamType);
		infoRTSPPort = number(map, "INFO_RTSPPORT", infoRTSPPort);
		fitChannels();
		for (int i = 0; i < infoDVRChannel; i++) {
			infoCovertCh[i] = number(map, "INFO_COVERTCH[" + i + "]", infoCovertCh[i]);
			infoCamTitle[i] = text(map, "INFO_CAMTITLE[" + i + "]", infoCamTitle[i]);
		}
		infoCamTitleOn = number(map, "INFO_CAMTITLE_ON", infoCamTitleOn);
		infoEventIconOn = number(map, "INFO_EVENTICON_ON", infoEventIconOn);
		infoExistDisk = number(map, "INFO_EXISTDISK", infoExistDisk);
	}

	/**
	 * Stores a parsed get_live.live.status reply whose return_code is success: channel and alarm-out
	 * states (one character each), the login and its rights (missing remote rights allow, as in
	 * ConnectController), the setup counters and the recorder's clock. Other replies change nothing.
	 */
	public static void setLiveStatusData(Map<String, String> map, String returnCode) {
		if (!"0x00000000".equals(returnCode)) return;
		if (map.get("act_vloss") != null) {
			actVloss = characters(map.get("act_vloss"));
			infoDVRChannel = actVloss.length;
			fitChannels();
		}
		if (map.get("act_alarm_out_dvr") != null) {
			infoActAlarmOutDVR = map.get("act_alarm_out_dvr");
			actAlarmOutDVR = characters(infoActAlarmOutDVR);
			infoAlarmAoutDVR = actAlarmOutDVR.length;
		}
		loginUser = text(map, "login_usr", loginUser);
		loginGroup = text(map, "login_group", loginGroup);
		archMan = number(map, "archman", archMan);
		archUsr = number(map, "archusr", archUsr);
		ptzMan = number(map, "ptzman", ptzMan);
		ptzUsr = number(map, "ptzusr", ptzUsr);
		remoteMan = number(map, "remoteman", 1);
		remoteUsr = number(map, "remoteusr", 1);
		setupMan = number(map, "setupman", setupMan);
		setupUsr = number(map, "setupusr", setupUsr);
		searchMan = number(map, "searchman", searchMan);
		searchUsr = number(map, "searchusr", searchUsr);
		eventMan = number(map, "eventman", eventMan);
		eventUsr = number(map, "eventusr", eventUsr);
		micMan = number(map, "micman", micMan);
		micUsr = number(map, "micusr", micUsr);
		sysdbCamTitle = longNumber(map, "sysdb_cam_title", sysdbCamTitle);
		sysdbCovert = longNumber(map, "sysdb_covert", sysdbCovert);
		sysdbTzone = longNumber(map, "sysdb_tzone", sysdbTzone);
		curr_gmttime = longNumber(map, "curr_gmttime", curr_gmttime);
	}

	/** A camera's webra2 login session: its user and group, and that the camera speaks webra2. */
	public static void setSessionInformation(Session session) {
		loginUser = session.getUserid();
		loginGroup = session.getGrpid();
		infoSupportWebra2 = true;
	}

	/**
	 * Camera models per channel from the get_setup.camera.compatibility_copy_setting_info reply:
	 * keys cam_model0 to cam_model15. A null body changes nothing.
	 */
	public static void setCameraName(String body) {
		Map<String, String> map = StringResponseParser.Companion.parseStringBodyToMap(body);
		for (int i = 0; i < CAMERA_MODEL.length; i++) {
			CAMERA_MODEL[i] = text(map, "cam_model" + i, CAMERA_MODEL[i]);
		}
	}

	/**
	 * The recorder's zone from the get_setup.system.datetime_tzinfo reply. Keys (missing ones read 0):
	 * tz_offset (minutes east of GMT), dst_use (1 = DST), dst_bias (DST savings in minutes),
	 * dst_start_month / dst_end_month (1-12), dst_start_week / dst_end_week (1-4, 5 = last),
	 * dst_start_wday / dst_end_wday (0 = Sunday .. 6), dst_start_time / dst_end_time (minutes after
	 * local midnight, local clock).
	 */
	public static MyTimeZoneManager procTimeZone(Map<String, String> map) {
		int[] rule = new int[10];
		String[] keys = { "tz_offset", "dst_bias", "dst_start_month", "dst_start_week", "dst_start_wday", "dst_start_time",
				"dst_end_month", "dst_end_week", "dst_end_wday", "dst_end_time" };
		for (int i = 0; i < keys.length; i++) {
			rule[i] = Validator.stringToInt(map.get(keys[i]));
		}
		if (Validator.stringToInt(map.get("dst_use")) != 1) rule[1] = 0;
		return new MyTimeZoneManager(rule);
	}

	/**
	 * AI capabilities from swver, "model.hw.fw.cp[.ai[.api]]": the fifth field is aiSupportType
	 * (0 = none), the sixth the AI search API version in hundredths (1 = 0.01). Missing fields give 0.
	 */
	public static void getCpFromFirmwareVersion() {
		String[] fields = swver == null ? new String[0] : swver.split("\\.");
		aiSupportType = fields.length > 4 ? Validator.stringToInt(fields[4]) : 0;
		supportAiVersion = fields.length > 5 ? Validator.stringToInt(fields[5]) / 100.0 : 0;
	}

	/** The connected recorder's id: its MAC address, "" before it is known. */
	public static String getSystemID() {
		return macaddr == null ? "" : macaddr;
	}

	/**
	 * SEED-encrypts the whole byte array (ECB, PKCS#7 padding, so "" too gives a full 16-byte block).
	 * Callers pass the text's character count as length; it is not used, since UTF-8 text can have
	 * more bytes than characters. Callers store Arrays.toString of the result, 48 characters or more.
	 */
	public static byte[] GseedEncrypte(byte[] data, int length) {
		try {
			return gseed(true, data);
		} catch (InvalidCipherTextException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads back the Arrays.toString text of GseedEncrypte's bytes as UTF-8 text. "" (or text that
	 * is not such a list) gives "".
	 */
	public static String DecryptBynaryToString(String text) {
		try {
			String[] items = text.substring(1, text.length() - 1).split(", ");
			byte[] data = new byte[items.length];
			for (int i = 0; i < items.length; i++) {
				data[i] = Byte.parseByte(items[i]);
			}
			return new String(gseed(false, data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] gseed(boolean encrypt, byte[] data) throws InvalidCipherTextException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SEEDEngine());
		cipher.init(encrypt, new KeyParameter(GSEED_KEY));
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int length = cipher.processBytes(data, 0, data.length, out, 0);
		length += cipher.doFinal(out, length);
		return Arrays.copyOf(out, length);
	}

	/** Grows the title and covert arrays to hold infoDVRChannel channels. */
	private static void fitChannels() {
		if (infoCamTitle.length < infoDVRChannel) infoCamTitle = Arrays.copyOf(infoCamTitle, infoDVRChannel);
		if (infoCovertCh.length < infoDVRChannel) infoCovertCh = Arrays.copyOf(infoCovertCh, infoDVRChannel);
	}

	private static String[] characters(String s) {
		String[] result = new String[s.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = String.valueOf(s.charAt(i));
		}
		return result;
	}

	private static String text(Map<String, String> map, String key, String old) {
		String value = map.get(key);
		return value == null ? old : value.trim();
	}

	private static int number(Map<String, String> map, String key, int old) {
		String value = map.get(key);
		return value == null ? old : Validator.stringToInt(value);
	}

	private static long longNumber(Map<String, String> map, String key, long old) {
		String value = map.get(key);
		return value == null ? old : Long.parseLong(value.trim());
	}
}
