/*
 * Holds the settings for reaching one device: a display name, host, HTTP and RTSP ports,
 * credentials, flags and a contract number. It passes them through an Android Parcel with
 * writeToParcel and the private Parcel constructor, which must write and read the same fields in
 * the same order and types. Adding a field means updating both of them and the copy constructor.
 * The useSSL flag picks the scheme that getUseSSLString and getFullURL put in front of the host
 * and HTTP port, and switchSSL flips it.
 */
package com.melsalix.nviewer.connection;

import android.os.Parcel;
import android.os.Parcelable;

public class Connection implements Parcelable {
	/**
	 * These are possible deviceType values, but nothing in this class checks that deviceType holds
	 * one of them.
	 */
	public static final int CONNECT_DEVICE_NVR = 1;
	public static final int CONNECT_DEVICE_CAMERA = 2;
	
	private long rowId;
	private String dvrServerName;
	private String host;
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;
	private int autoLogin;
	private int deviceType;
	private boolean isSequrinet = false;
	private String mac;
	private int sequrinetCamIdx = -1;
	private String inputMode = "m";
	private boolean useSSL = false;
	/**
	 * These initial values only last where a constructor does not assign the field. The urlScheme
	 * constructor never sets contractNo, so it stays "" there.
	 */
	private String contractNo = "";
	
	public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel in) {
            return new Connection(in);
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeLong(rowId);
    	dest.writeString(dvrServerName);
    	dest.writeString(host);
    	dest.writeInt(httpPort);
    	dest.writeInt(rtspPort);
    	dest.writeString(userId);
    	dest.writeString(userPw);
    	dest.writeInt(autoLogin);
    	dest.writeInt(deviceType);
    	// Parcel has no boolean writer, so the flag is written as one byte, 1 or 0. The Parcel
    	// constructor turns any nonzero byte back into true.
    	dest.writeByte((byte)(isSequrinet ? 1: 0));
    	dest.writeString(mac);
    	dest.writeInt(sequrinetCamIdx);
    	dest.writeString(inputMode);
    	dest.writeByte((byte)(useSSL ? 1: 0));
    	dest.writeString(contractNo);
    }
	
	/**
	 * useSSL comes from an exact, case-sensitive match against "https", so "HTTPS" gives plain
	 * http. A null urlScheme throws NullPointerException.
	 */
	public Connection(long rowId, String dvrServerName, String host, int httpPort, int rtspPort, String userId, String userPw, int autoLogin, int deviceType, boolean isSequrinet, String mac, int sequrinetCamIdx,
			String inputMode, String urlScheme) {
		this.rowId = rowId;
		this.dvrServerName = dvrServerName;
		this.host = host;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.userId = userId;
		this.userPw = userPw;
		this.autoLogin = autoLogin;
		this.deviceType = deviceType;
		this.isSequrinet = isSequrinet;
		this.mac = mac;
		this.sequrinetCamIdx = sequrinetCamIdx;
		this.inputMode = inputMode;
		this.useSSL = urlScheme.equals("https");
	}
	
	public Connection(long rowId, String dvrServerName, String host, int httpPort, int rtspPort, String userId, String userPw, int autoLogin, int deviceType, boolean isSequrinet, String mac, int sequrinetCamIdx,
			String inputMode, boolean useSSL, String contractNo) {
		this.rowId = rowId;
		this.dvrServerName = dvrServerName;
		this.host = host;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.userId = userId;
		this.userPw = userPw;
		this.autoLogin = autoLogin;
		this.deviceType = deviceType;
		this.isSequrinet = isSequrinet;
		this.mac = mac;
		this.sequrinetCamIdx = sequrinetCamIdx;
		this.inputMode = inputMode;
		this.useSSL = useSSL;
		this.contractNo = contractNo;
	}
	
    /**
     * Each read must match writeToParcel's order and type. If one read is skipped or reordered,
     * every later field is read from the wrong bytes.
     */
    private Connection (Parcel in) {
    	rowId = in.readLong();
    	dvrServerName = in.readString();
    	host = in.readString();
    	httpPort = in.readInt();
    	rtspPort = in.readInt();
    	userId = in.readString();
    	userPw = in.readString();
    	autoLogin = in.readInt();
    	deviceType = in.readInt();
    	isSequrinet = in.readByte() != 0;
    	mac = in.readString();
    	sequrinetCamIdx = in.readInt();
    	inputMode = in.readString();
    	useSSL = in.readByte() != 0;
    	contractNo = in.readString();
    }
	
	/**
	 * Copies every field one by one. String fields share the same immutable instances, so changing
	 * the copy through its setters leaves the source unchanged.
	 */
	public Connection (Connection conn) {
		rowId = conn.getRowId();
		dvrServerName = conn.getDvrServerName();
		host = conn.getHost();
		httpPort = conn.getHttpPort();
		rtspPort = conn.getRtspPort();
		userId = conn.userId;
		userPw = conn.userPw;
		autoLogin = conn.getAutoLogin();
		deviceType = conn.getDeviceType();
		isSequrinet = conn.getIsSequrinet();
		mac = conn.getMac();
		sequrinetCamIdx = conn.getSequrinetCamIdx();
		inputMode = conn.getInputMode();
		useSSL = conn.getUseSSL();
		contractNo = conn.getContractNo();
	}
	
	
	public long getRowId() {
		return this.rowId;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	public String getDvrServerName() {
		return this.dvrServerName;
	}

	public void setDvrServerName(String dvrServerName) {
		this.dvrServerName = dvrServerName;
	}

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getHttpPort() {
		return this.httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public int getRtspPort() {
		return this.rtspPort;
	}

	public void setRtspPort(int rtspPort) {
		this.rtspPort = rtspPort;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserPw() {
		return this.userPw;
	}

	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}

	public int getAutoLogin() {
		return this.autoLogin;
	}

	public void setAutoLogin(int autoLogin) {
		this.autoLogin = autoLogin;
	}

	public int getDeviceType() {
		return this.deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	
	public boolean getIsSequrinet() {
		return this.isSequrinet;
	}
	
	public void setIsSequrinet(boolean isSequrinet) {
		this.isSequrinet = isSequrinet;
	}
	
	public String getMac() {
		return this.mac;
	}
	
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	public int getSequrinetCamIdx() {
		return this.sequrinetCamIdx;
	}
	
	public void setSequrinetCamIdx(int sequrinetCamIdx) {
		this.sequrinetCamIdx = sequrinetCamIdx;
	}
	
	public String getInputMode() {
		return this.inputMode;
	}
	
	public void setInputMode(String inputMode) {
		this.inputMode = inputMode;
	}
	
	public boolean getUseSSL() {
		return this.useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}
	
	public String getContractNo() { return this.contractNo; }

	public void setContractNo(String contractNo) { this.contractNo = contractNo; }
	
	/**
	 * Only the scheme word is returned. getFullURL adds the "://" separator.
	 */
	public String getUseSSLString() {
		if(this.useSSL) return "https";
		else return "http";
	}
	
	/**
	 * Requires a non-null, non-empty server name, host, user id and password, and an HTTP port of
	 * zero or more. The RTSP port, MAC, device type and contract number are not checked. For
	 * example, a port of 0 passes, while a port of -1 makes it return false even if everything
	 * else is filled in.
	 */
	public boolean isValid() {
		return this.getDvrServerName() != null && !this.getDvrServerName().equals("") && this.getHost() != null && !this.getHost().equals("") && this.getHttpPort() >= 0 && this.getUserId() != null && !this.getUserId().equals("") && this.getUserPw() != null && !this.getUserPw().equals("");
	}
	
	/**
	 * Returns the flag after flipping it. If it was false it returns true, and from then on
	 * getFullURL builds an https address.
	 */
	public boolean switchSSL() {
		this.useSSL = !this.useSSL;
		return this.useSSL;
	}
	
	public String getFullURL() {
		String m_url = this.getUseSSLString() + "://";
		m_url += this.host;
		m_url += ":";
		m_url += this.httpPort;
		return m_url;
	}
}
