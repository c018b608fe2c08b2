/*
 * Three states of a registration lookup: not yet checked, not registered, or registered.
 */
package com.dorrovio.porokello.user;

public enum UserRegistrationCheck {
    USER_REGISTRATION_NOT_CHECKED,
    USER_REGISTRATION_NOT_REGISTERED,
    USER_REGISTRATION_REGISTERED,
}
