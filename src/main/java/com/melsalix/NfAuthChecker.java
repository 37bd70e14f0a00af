package com.melsalix;

import com.dorvero.bigbrother.common.Validator;

import java.util.Map;

/**
 * The recorder's user rights for one screen, fed the parsed get_setup.usr.usrauthority reply. Same
 * rule as ConnectController.setUserAuthority/hasAuthority: 0 remote (live), 1 archive, 2 PTZ,
 * 3 search, 4 setup. ADMIN or "2" has every right; MANAGER/"1" and USER/"0" need their remote flag
 * at 1, which alone grants remote, and each other right needs its own flag at 1. No group (nothing
 * received yet) or another group has none.
 */
public class NfAuthChecker {
	private String loginGroup;
	private int archMan, archUsr, ptzMan, ptzUsr, remoteMan, remoteUsr, setupMan, setupUsr, searchMan, searchUsr;

	/**
	 * Missing remote flags count as 1 (allowed); other missing values keep what they were.
	 */
	public void update(Map<String, String> result)	{
		if(result.get("login_group") != null)
			loginGroup = result.get("login_group");
		if(result.get("archusr") != null)
			archUsr = Validator.stringToInt(result.get("archusr"));
		if(result.get("archman") != null)
			archMan = Validator.stringToInt(result.get("archman"));
		if(result.get("ptzusr") != null)
			ptzUsr = Validator.stringToInt(result.get("ptzusr"));
		if(result.get("ptzman") != null)
			ptzMan = Validator.stringToInt(result.get("ptzman"));
		remoteUsr = result.get("remoteusr") != null ? Validator.stringToInt(result.get("remoteusr")) : 1;
		remoteMan = result.get("remoteman") != null ? Validator.stringToInt(result.get("remoteman")) : 1;
		if(result.get("setupusr") != null)
			setupUsr = Validator.stringToInt(result.get("setupusr"));
		if(result.get("setupman") != null)
			setupMan = Validator.stringToInt(result.get("setupman"));
		if(result.get("searchusr") != null)
			searchUsr = Validator.stringToInt(result.get("searchusr"));
		if(result.get("searchman") != null)
			searchMan = Validator.stringToInt(result.get("searchman"));
	}

	public boolean hasAuthority(int authority)	{
		if("ADMIN".equals(loginGroup) || "2".equals(loginGroup))
			return true;
		int[] flags;	// remote, archive, ptz, search, setup
		if("MANAGER".equals(loginGroup) || "1".equals(loginGroup))
			flags = new int[]{remoteMan, archMan, ptzMan, searchMan, setupMan};
		else if("USER".equals(loginGroup) || "0".equals(loginGroup))
			flags = new int[]{remoteUsr, archUsr, ptzUsr, searchUsr, setupUsr};
		else
			return false;
		return flags[0] == 1 && authority >= 0 && authority < flags.length && flags[authority] == 1;
	}
}
