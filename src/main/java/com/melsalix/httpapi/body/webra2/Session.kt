/*
 * Holds login session data as the strings ISESSIONID, userid and grpid, plus an integer
 * permission.
 */
package com.melsalix.httpapi.body.webra2

class Session (
    val ISESSIONID: String,
    val userid: String,
    val permission: Int,
    val grpid: String
)
