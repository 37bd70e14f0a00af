/*
 * Carries a Session under _session, where LoginCameraResponseData uses login instead.
 */
package com.melsalix.httpapi.body.webra2

class LoginResponseData (
    val _session: Session
)
