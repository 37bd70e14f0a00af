package com.melsalix.utils;

import com.dorvero.bigbrother.common.ITX;

/**
 * Covert channels are hidden from this login by the recorder (INFO_COVERTCH in info.js).
 */
public class CovertConfigure {
	/** "1" labels a covert channel "COVERT"; any other value draws it as "NO SIGNAL". */
	public static String disp = "1";

	/** ch is 0-based. */
	public static boolean getCovert(int ch) {
		return ITX.infoCovertCh[ch] != 0;
	}
}
