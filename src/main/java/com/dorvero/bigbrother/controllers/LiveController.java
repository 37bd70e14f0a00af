package com.dorvero.bigbrother.controllers;

import java.util.Map;

/**
 * Live status of the device: channels (act_vloss), login group and rights, sysdb counters and
 * curr_gmttime.
 */
public class LiveController extends BaseController {
	public Map<String, String> liveStatus(String host, int port, String id, String pw)	{
		return getResponse(host, port, CGI + "get_live.live.status", id, pw);
	}
}
