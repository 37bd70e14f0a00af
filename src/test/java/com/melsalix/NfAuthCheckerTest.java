/*
 * Checks how NfAuthChecker turns a recorder's key-value login reply into six yes/no rights. The
 * rights helper builds the reply from alternating key and value strings, passes it to update, then
 * asks hasAuthority for each index from 0 to 5.
 */
package com.melsalix;

import static org.junit.Assert.assertArrayEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class NfAuthCheckerTest {

	/**
	 * Arguments are read as key, value pairs, so an odd count runs past the end of the array. A
	 * repeated key keeps its last value, because HashMap.put overwrites.
	 */
	private static boolean[] rights(String... keyValues) {
		Map<String, String> reply = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			reply.put(keyValues[i], keyValues[i + 1]);
		NfAuthChecker checker = new NfAuthChecker();
		checker.update(reply);
		boolean[] result = new boolean[6];
		for (int authority = 0; authority < 6; authority++)
			result[authority] = checker.hasAuthority(authority);
		return result;
	}

	@Test
	public void grantsRightsByGroupRemoteFlagAndOwnFlag() {
		// authorities: 0 remote, 1 archive, 2 PTZ, 3 search, 4 setup, 5 unknown
		assertArrayEquals(new boolean[]{true, true, true, true, true, true},
				rights("login_group", "ADMIN", "remoteman", "0", "remoteusr", "0"));
		// A numeric group is accepted as well: "2" alone grants all six rights, as ADMIN does.
		assertArrayEquals(new boolean[]{true, true, true, true, true, true}, rights("login_group", "2"));
		assertArrayEquals(new boolean[]{true, true, false, true, false, false},
				rights("login_group", "MANAGER", "remoteman", "1", "archman", "1", "ptzman", "0",
						"searchman", "1", "setupman", "0", "archusr", "0", "searchusr", "0"));
		// With group "1", a remoteman of 0 takes away every right, archive and search included,
		// even though their own flags are 1.
		assertArrayEquals(new boolean[]{false, false, false, false, false, false},
				rights("login_group", "1", "remoteman", "0", "archman", "1", "searchman", "1"));
		// missing remote flag counts as allowed
		assertArrayEquals(new boolean[]{true, false, true, false, false, false},
				rights("login_group", "USER", "ptzusr", "1", "ptzman", "0", "setupman", "1"));
		assertArrayEquals(new boolean[]{false, false, false, false, false, false},
				rights("login_group", "0", "remoteusr", "0", "ptzusr", "1"));
		// With no login_group at all, all six rights are refused even though every flag is 1.
		assertArrayEquals(new boolean[]{false, false, false, false, false, false},
				rights("remoteman", "1", "archman", "1", "remoteusr", "1", "archusr", "1"));
		assertArrayEquals(new boolean[]{false, false, false, false, false, false},
				rights("login_group", "GUEST", "remoteusr", "1", "archusr", "1"));
	}
}
