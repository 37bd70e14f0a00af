/*
 * Stand-in for com.nomad.pdc.Pdc, another maker's native P2P relay library, which cannot be had.
 * It has the static methods the app calls. Starting a "proxy" for a device MAC looks the device up
 * in the system property nviewer.pdc.<MAC> = "host,httpPort,rtspPort" (e.g. the recorder stand-in
 * on 127.0.0.1) and hands that address back; an unknown MAC gives -1. Nothing is relayed: the app
 * talks to that address directly.
 */
package com.nomad.pdc;

import java.util.HashMap;
import java.util.Map;

public class Pdc {
	private static final Map<Integer, Integer> ints = new HashMap<Integer, Integer>();
	private static final Map<Integer, String[]> proxies = new HashMap<Integer, String[]>();
	private static int nextHandle = 0;

	public static synchronized void pdc_set_int(int key, int value) {
		ints.put(key, value);
	}

	// 2: the account id; the stand-in needs none.
	public static void pdc_set_string(int key, String value) {
	}

	/**
	 * Key 3 is how the last proxy reached its device: 2 (through the relay) once one has started.
	 */
	public static synchronized int pdc_get_int(int key) {
		Integer value = ints.get(key);
		return value == null ? 0 : value;
	}

	public static void pdc_initialize() {
	}

	public static synchronized void pdc_finalize() {
		proxies.clear();
		ints.remove(3);
	}

	/**
	 * Returns a handle (0 or more), or -1 for a MAC with no device set.
	 */
	public static synchronized int pdc_proxy_start(String mac) {
		String device = System.getProperty("nviewer.pdc." + mac);
		if (device == null) return -1;
		proxies.put(nextHandle, device.split(","));
		ints.put(3, 2);
		return nextHandle++;
	}

	public static synchronized String pdc_proxy_get_ip(int handle) {
		return proxies.get(handle)[0].trim();
	}

	public static synchronized int pdc_proxy_get_http_port(int handle) {
		return Integer.parseInt(proxies.get(handle)[1].trim());
	}

	public static synchronized int pdc_proxy_get_rtsp_port(int handle) {
		return Integer.parseInt(proxies.get(handle)[2].trim());
	}

	public static synchronized void pdc_proxy_stop(int handle) {
		proxies.remove(handle);
	}
}
