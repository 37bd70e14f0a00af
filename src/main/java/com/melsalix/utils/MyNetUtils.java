package com.melsalix.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class MyNetUtils {

	/**
	 * Name of the first interface that is up and has an IPv6 link-local address (e.g. "wlan0"),
	 * the zone a link-local host "fe80::...%zone" needs; "" when there is none.
	 */
	public String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet6Address && address.isLinkLocalAddress()) return ni.getName();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}
}
