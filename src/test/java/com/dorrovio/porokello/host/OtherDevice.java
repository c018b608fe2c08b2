/*
 * Acts as a second phone that reports a sighting. It registers and confirms a fresh account, signs
 * in with an XML body to get a session cookie, and posts one notice at the given point. Every
 * request goes through call, which throws on any status of 300 or above, so a failed step stops
 * the chain.
 */
package com.dorrovio.porokello.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Another registered driver's phone, reporting a sighting to the backend stand-in over its own
 * HTTPS calls (register, confirm with the mailed code, sign in, post the notice).
 */
public final class OtherDevice {
    private OtherDevice() {
    }

    /** Its own phone: the app's cookie store is not used. */
    public static void report(double latitude, double longitude) throws IOException {
        // The default CookieHandler is shared by the whole JVM, so the app under test and these
        // calls would otherwise share sessions. With null, HttpURLConnection does no cookie
        // handling, and finally restores the app's handler even when a call throws.
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            reportWithoutCookies(latitude, longitude);
        } finally {
            CookieHandler.setDefault(appCookies);
        }
    }

    private static void reportWithoutCookies(double latitude, double longitude) throws IOException {
        String email = confirmedUser("Poro2026!");
        HttpURLConnection signIn = call("POST", "https://notices.example/users/sign_in",
                "<user><email>" + email + "</email><password>Poro2026!</password></user>", null);
        // Only the name=value part before the first semicolon is sent back. getHeaderField gives
        // null when the answer has no Set-Cookie, and this line then throws.
        String cookie = signIn.getHeaderField("Set-Cookie").split(";")[0];
        // Locale.US keeps a decimal point in %.6f whatever the default locale is. The timestamp is
        // the current time in whole epoch seconds.
        call("POST", "https://notices.example/notices", String.format(Locale.US,
                "<reindeer_notices><notice><unix_time>%d</unix_time><duration_flag>0</duration_flag>"
                        + "<location lat=\"%.6f\" lon=\"%.6f\"/></notice></reindeer_notices>",
                System.currentTimeMillis() / 1000, latitude, longitude), cookie);
    }

    /** A user registered and confirmed on the backend; returns the e-mail. */
    public static String confirmedUser(String password) throws IOException {
        String email = Host.newEmail();
        call("POST", "https://service.example/users", "{\"user\":{\"email\":\"" + email
                + "\",\"phone\":\"0501234567\",\"password\":\"" + password
                + "\",\"password_confirmation\":\"" + password + "\"}}", null);
        // The token comes from Host.mailedCode for the new address, so registration must come
        // first. The e-mail is URL-encoded because it goes in the query string.
        call("GET", "https://backend.example/users/confirmation?email=" + URLEncoder.encode(email, "UTF-8")
                + "&confirmation_token=" + Host.mailedCode(email), null, null);
        return email;
    }

    private static HttpURLConnection call(String method, String url, String body, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; from 300 up, the status becomes an IOException naming
        // the method, URL and code.
        int code = connection.getResponseCode();
        if (code >= 300) {
            throw new IOException(method + " " + url + " answered " + code);
        }
        // The open connection is returned so the caller can read response headers, as the sign-in
        // step does.
        return connection;
    }
}
