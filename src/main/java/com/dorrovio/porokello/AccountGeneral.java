/*
 * Holds the two auth token type strings and their user-facing labels, which the authenticator
 * compares against and returns as token labels.
 */
package com.dorrovio.porokello;

public class AccountGeneral {

    /**
     * Auth token types
     */
    public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";
    public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an Porokello account";
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an Porokello account";
}
