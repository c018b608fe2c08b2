package com.dorrovio.porokello.util;

import android.util.Log;

import com.dorrovio.porokello.ServiceSettings;

// Logger gets calling info and logs only in debug mode
//   - if more advanced features are wanted, use plain Log.d and other methods

// USAGE: Logger.log( "WriteToLog" ), Logger.warn( "TEST"  + someStringVar ), Logger.err( "Length: ", String.valueOf( data, 0, len) )

// log -levels d, w, e:
public final class Logger {
    private final static String TAG = "POROKELLO-";

    private Logger(){}

    /**
     * Logs only in debug mode. The parts are joined without separators, and the line is also
     * written to the debug file when ServiceSettings.getFileLog() is true.
     */
    public static void log( String... msgParts ) {
        if (Switches.debugMode()) {
            String msg = makeInfo( msgParts );
            // The index assumes prettyTag is called directly from log, warn or err. Wrapping these
            // in another helper shifts the caller by one frame.
            String pretty = Logger.prettyTag(4); // 4 = caller of this method
            Log.d( TAG + pretty, msg );

            // File lines carry the class and method tag without the "POROKELLO-" prefix.
            if ( ServiceSettings.getFileLog() ) // then log to file:
                FileLogging.writeToFile( pretty + " " + msg );
        }
    }

    public static void warn( String... msgParts ) {
        if (Switches.debugMode() ) {
            String msg = makeInfo( msgParts );
            String pretty = Logger.prettyTag(4); // 4 = caller of this method
            Log.w(TAG + pretty, msg);

            if ( ServiceSettings.getFileLog() ) // then log to file:
                FileLogging.writeToFile( pretty + " " + msg );
        }
    }

    public static void err( String... msgParts ) {
        if (Switches.debugMode()) {
            String msg = makeInfo( msgParts );
            String pretty = Logger.prettyTag(4); // 4 = caller of this method
            Log.e(TAG + pretty, msg);

            if ( ServiceSettings.getFileLog() ) // then log to file:
                FileLogging.writeToFile( pretty + " " + msg );
        }
    }

    // construct msg (and log info):
    public static String makeInfo( String... msgParts ) {
        // start log from msgParts:
        final StringBuilder sb = new StringBuilder();
        for (String part : msgParts) {
            sb.append(part);
        }

        // if message is empty, make at least some sign there is a message (_):
        String emptyMsgCheck = sb.toString();
        // No parts, or only empty ones, log as "_" so the entry stays visible.
        if ( Utils.isEmpty( emptyMsgCheck ) )
            sb.append('_');

        return sb.toString();
    }

    // gets function name (and class name etc.)
    public static String prettyTag( int level )
    {
        // class name without package:
        String fullClassName = Thread.currentThread().getStackTrace()[ level ].getClassName();
        final int lastDot = fullClassName.lastIndexOf( '.' );
        final String className = fullClassName.substring( lastDot + 1 );
        final String methodName = Thread.currentThread().getStackTrace()[ level ].getMethodName();

        // construct starting of log message
        final StringBuilder idBuf = new StringBuilder();
        idBuf.append( className ).append( "." )
             .append( methodName ).append( "()" );

        return idBuf.toString();
    }
}
