package com.dorvero.bigbrother.controllers;

import java.util.Map;

/**
 * Setup values read from the device.
 */
public class SetupController extends BaseController {
	// login_usr, login_group and the rights flags
	public Map<String, String> getUserAuthoritySetup(String host, int port, String id, String pw)	{
		return getResponse(host, port, CGI + "get_setup.usr.usrauthority", id, pw);
	}

	// swver and macaddr
	public Map<String, String> getSystemSetup(String host, int port, String id, String pw)	{
		return getResponse(host, port, CGI + "get_setup.system.manage", id, pw);
	}
}
