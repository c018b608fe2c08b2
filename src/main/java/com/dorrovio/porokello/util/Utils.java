/*
 * Static helpers used across the app: coordinate range checks, current UTC seconds, lenient
 * string-to-number parsing, null-aware emptiness and equality tests, the installed version name
 * and its numeric form, SHA-256 hex digests, and a debug dump of a notification. The parsers share
 * trimInput and return zero or false on null or unparsable input, logging a warning instead of
 * throwing. The version name is read from the package manager and kept in m_appVersion once a
 * lookup succeeds.
 */
package com.dorrovio.porokello.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.service.request.NotificationData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {
    /**
     * Starts at the default marker; it keeps that value after a failed lookup, so the next
     * getAppVersion call tries again.
     */
    private static String m_appVersion = Defaults.g_defaultAppVersion;

    private Utils() {
    } // only static methods

    public static Boolean checkLon( double d ) {
        // The bounds are inclusive; NaN fails both comparisons and gives false.
        return ( d>=-180.0 && d<=180.0 );
    }

    public static Boolean checkLat( double d ) {
        return ( d>=-90.0 && d<=90.0 );
    }

    // sec since 01.01.1970 (UTC)
    public static String getUnixTime() {
        return String.valueOf(getUtcSeconds());
    }

    // sec since 01.01.1970 (UTC)
    public static long getUtcSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    // convert string containing 'true' (case ignored) to boolean value, anything else is false
    public static boolean toBool( String value ) {
        // Input is trimmed first, so "TRUE" and " true\n" give true, while "yes" or "1" give
        // false.
        boolean ret = false;
        if (value != null) {
            try {
                ret = Boolean.parseBoolean( trimInput( value ) );
            } catch (Exception e) {
                Logger.warn( "Exception: " + e.getMessage() );
            }
        }
        return ret;
    }

    public static int toInt( String value ) {
        int ret = 0;
        if (value != null) {
            try {
                // "42\r\n" gives 42. "4.2" and "3000000000", which overflows int, throw
                // NumberFormatException and give 0 with a warning.
                ret = Integer.parseInt( trimInput( value ) );
            } catch (Exception e) {
                Logger.warn( "Exception: " + e.getMessage() );
            }
        }
        return ret;
    }

    // for helpers changing hex values:
    public static int toHex( String value ) {
        int ret = 0;
        if (value != null) {
            try {
                // Parses base 16: "ff" gives 255. "0x1F" and "FFFFFFFF", which is above the int
                // range, fail and give 0.
                ret = Integer.parseInt( trimInput( value ), 16 );
            } catch (Exception e) {
                Logger.warn( "Exception: " + e.getMessage() );
            }
        }
        return ret;
    }

    public static float toFloat( String value ) {
        float ret = 0f;
        if (value != null) {
            try {
                ret = Float.parseFloat( trimInput( value ) );
            } catch (Exception e) {
                Logger.warn( "Exception: " + e.getMessage() );
            }
        }
        return ret;
    }

    public static double toDouble( String value ) {
        double ret = 0;
        if (value != null) {
            try {
                ret = Double.parseDouble( trimInput( value ) );
            } catch (Exception e) {
                Logger.warn( "Exception: " + e.getMessage() );
            }
        }
        return ret;
    }

    public static long toLong( String value ) {
        long ret = 0;
        if (value != null) {
            try {
                ret = Long.parseLong( trimInput( value ) );
            } catch (Exception e) {
                Logger.warn( "Exception: " + e.getMessage() );
            }
        }
        return ret;
    }

    public static boolean isEmpty( String value ) {
        return (value == null || value.isEmpty() );
    }

    public static boolean isEmpty( CharSequence cs ) {
        return cs == null || cs.length() <= 0;
    }

    public static boolean equal( String a, String b ) {
        // && binds tighter than ||, so two values that are each null or empty count as equal: null
        // and "" give true, while "a" and null give false.
        return( !Utils.isEmpty( a ) && !Utils.isEmpty( b ) && a.equals( b ) ||
                Utils.isEmpty( a ) && Utils.isEmpty( b ) );
    }

    public static String getAppVersion() {

        // Only the default marker triggers a lookup; after a successful lookup the cached name is
        // returned directly.
        if ( m_appVersion.equals( Defaults.g_defaultAppVersion ) ) {
            PackageManager manager = PoroApplication.getContext().getPackageManager();
            PackageInfo info = null;

            try {
                info = manager.getPackageInfo( PoroApplication.getContext().getPackageName(), 0 );
            } catch (final Exception e) {
                Logger.warn( "Exception: " + e.getMessage() );
                // On failure the default is returned and not cached, so a later call retries.
                return m_appVersion;
            }
            Logger.log( "Version: " + info.versionName );
            m_appVersion = info.versionName;
        }
        return m_appVersion;
    }

    // assumes getAppVersion gives numbers as v1.v2.v3 -> v1*10000+v2*100+v3 = v_as_int
    public static int getAppVersionInt() {
        // A version still at the default "00.00.00" gives 0.
        return versionStringToInt( getAppVersion() );
    }

    public static void printNotification( final NotificationData notification ) {
        // Expiry seconds minus now, in milliseconds, then divided by 60,000 for minutes. An expiry
        // 600 s ahead prints 10 min, and a past expiry prints a negative number.
        long offset = 1000L * ( toLong( notification.getExpires() ) - Utils.getUtcSeconds() ); // secs to msecs
        Logger.log( " * -- * -- * -- * -- * -- * -- * -- * -- * -- * -- *" );
        Logger.log( "ID="+notification.getUniqueId()+", TITLE="+notification.getTitle() );
        Logger.log( "BEGINS="+notification.getBegins()+", EXPIRES="+notification.getExpires() + " (in " + ( offset / ( 60*1000 ) ) + " min)" );
        Logger.log( "LAT="+notification.getLatitude()+", LON="+notification.getLongitude()+", RADIUS="+notification.getRadius() );
    }

    // common helpers, move someplace nicer if wanted...

    private static String trimInput( String input ) {
        // CR and LF are removed everywhere, not just at the ends, so "12\n34" becomes "1234". trim
        // then drops other leading and trailing whitespace.
        input = input.replace( "\n", "" ).replace( "\r", "" );
        return input.trim();
    }

    private static String bytesToHexString( byte[] bytes ) {
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < bytes.length; i++ ) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff". Single digits are
            // padded, so byte 10 becomes "0a". Each byte yields two lowercase hex characters, 64
            // for a SHA-256 digest.
            String hex = Integer.toHexString( 0xFF & bytes[ i ] );
            if ( hex.length() == 1 ) {
                sb.append( '0' );
            }
            sb.append( hex );
        }
        return sb.toString();
    }

    public static String sha256( String base ) {
        try {
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" );

            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            digest.update(base.getBytes());

            return bytesToHexString( digest.digest() );
        } catch( NoSuchAlgorithmException ne ) {
            ne.printStackTrace();
            // If SHA-256 is unavailable, the caller gets an empty string instead of an exception.
            return "";
        }
    }

    // assumes version "1.2.3" -> 1*10,000+2*100+3 = 10,203:

    public static int versionStringToInt( String versionName )
    {
        // Anything other than exactly three dot-separated parts gives 0, so "1.2" becomes 0. A
        // non-numeric part such as "3-beta" makes parseInt throw, and that exception is not caught
        // here. "1.10.0" gives 11000.
        final String[] versionArray = versionName.split( "\\." );
        int versionCode = 0;
        if( versionArray.length == 3 ) {
            versionCode = ( Integer.parseInt( versionArray[0] ) * 10000 )
                    + ( Integer.parseInt( versionArray[1] ) * 100 )
                    + ( Integer.parseInt( versionArray[2] ) );
        }
        return versionCode;
    }
}
