/*
 * Holds one server entry: its connection settings, login details and preview image, plus two flags
 * the server list sets while it is shown. Every field is public and mutable. The two constructors
 * copy each argument in and differ only in whether autoConnect is passed in or left false. Both
 * start the entry unmarked for deletion and with no task running.
 */
package com.melsalix.nviewer.activities.connection_list;

import android.graphics.Bitmap;

public class ServerInfo {

	public long rowID;
	public String serverName;
	public Bitmap previewImage;
	/**
	 * These field defaults never survive construction. Both constructors assign sequrinet, mac,
	 * userId, userPw and inputMode, so a null argument leaves the field null rather than at its
	 * default.
	 */
	public boolean sequrinet = false;
	public String mac = null;
	public String userId = "";
	public String userPw = "";
	public int idx;
	public String host;
	public int httpPort;
	public int rtspPort;
	public int autoLogin;
	public int deviceType;
	public String inputMode = "m";
	public String softwareVersion;
	public boolean https;
	
	public boolean autoConnect;
	
	// marked for deletion in the server list
	public boolean isCheckedForDelete;
	
	// an async task is running for this server
	public boolean isAsyncTasking;

	/**
	 * Leaves autoConnect false; use the other constructor to set it.
	 */
	public ServerInfo ( long rowID, String serverName, Bitmap previewImage, boolean sequrinet, String mac,
			   String userId, String userPw, int idx,  String host, int httpPort, int rtspPort, int autoLogin,
			   int deviceType, String inputMode, String softwareVersion, boolean https ) {
		this.rowID = rowID;
		this.serverName = serverName;
		this.previewImage = previewImage;
		this.sequrinet = sequrinet;
		this.mac = mac;
	    this.userId = userId;
        this.userPw = userPw;
		this.idx = idx;
		this.host = host;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.autoLogin = autoLogin;
		this.deviceType = deviceType;
		this.inputMode = inputMode;
		this.softwareVersion = softwareVersion;
		this.https = https;
		this.autoConnect = false;
		
		this.isCheckedForDelete = false;
		this.isAsyncTasking = false;
	}
	
	/**
	 * Copies the fields the same way as the constructor above, but takes autoConnect from the
	 * caller.
	 */
	public ServerInfo ( long rowID, String serverName, Bitmap previewImage, boolean sequrinet, String mac,
			   String userId, String userPw, int idx,  String host, int httpPort, int rtspPort, int autoLogin,
			   int deviceType, String inputMode, String softwareVersion, boolean https, boolean autoConnect ) {
		this.rowID = rowID;
		this.serverName = serverName;
		this.previewImage = previewImage;
		this.sequrinet = sequrinet;
		this.mac = mac;
	    this.userId = userId;
        this.userPw = userPw;
		this.idx = idx;
		this.host = host;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.autoLogin = autoLogin;
		this.deviceType = deviceType;
		this.inputMode = inputMode;
		this.softwareVersion = softwareVersion;
		this.https = https;
		this.autoConnect = autoConnect;
		
		this.isCheckedForDelete = false;
		
		this.isAsyncTasking = false;
	}

}
