/*
 * Carries the Session of a camera login under the property login.
 */
package com.melsalix.httpapi.body.webra2

class LoginCameraResponseData (
    val login: Session
)
