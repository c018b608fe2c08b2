/*
 * Appends timestamped debug messages and stack traces to two text files in a log folder on
 * external storage, keeping one older copy of each. Both public entry points go through write,
 * which creates the folder, rotates the target file once it passes the size limit and then appends
 * one entry. I/O failures are caught and reported to the Android log instead of being thrown.
 * Stack traces are written only when Switches.debugMode is on; writeToFile has no such check of
 * its own.
 */
package com.dorrovio.porokello.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogging {
    private final static String TAG = "Paikkatieto-FileLogging";

    private final static String PATH = "/paikkatieto/log";
    private final static String DEBUG_FILENAME = "porokello_debug.txt";
    private final static String DEBUG_OLD_FILENAME = "porokello_debug_old.txt";
    private final static String ERROR_FILENAME = "porokello_error.txt";
    private final static String ERROR_OLD_FILENAME = "porokello_error_old.txt";

    /**
     * The limit is in whole KiB, because renameIfTooBig divides the size by 1024 with integer
     * division. A file of 1,025,023 bytes counts as 1000 KiB and is kept; at 1,025,024 bytes it
     * counts as 1001 KiB and is rotated.
     */
    private final static long MAX_FILE_SIZE_KB = 1000L;

    private FileLogging(){}

    public static void writeToFile( String msg )
    {
        try {
            write( FileLogging.DEBUG_FILENAME, msg );
        }
        catch( IOException ie ) {
            Log.w( TAG, "writeToFile() IOException: " + ie.getMessage() );
        }
    }

    public static void writeStackTraceToFile( Throwable cause )  {
        if (Switches.debugMode()) {
            if ( cause != null ) {
                // open StringWriter, fill it with cause and write it to file:
                final StringWriter sw = new StringWriter();
                // The trace is captured as a string so it goes through the same timestamped append
                // path as ordinary messages.
                final PrintWriter pw = new PrintWriter(sw);
                cause.printStackTrace(pw);
                String msg = sw.toString();
                pw.close();

                try {
                    write(FileLogging.ERROR_FILENAME, msg);
                } catch (IOException ie) {
                    Log.w(TAG, "writeStackTraceToFile() IOException: " + ie.getMessage());
                }
            }

        }
    }

    // open and append message to wanted file:
    private static void write( String filename, String msg ) throws IOException {
        // The folder sits directly under the external storage root. If mkdirs fails, the
        // FileWriter below throws, and the caller logs the IOException.
        File dir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + FileLogging.PATH );
        if (!dir.exists()) {
            dir.mkdirs();
        }

        final String path = dir.toString();

        // check filesize, rename files when too big etc.:
        renameIfTooBig( path +"/", filename );

        // The writer opens only after rotation, so a message written just after the limit was
        // passed starts the fresh file. The true argument selects append mode, and the finally
        // block closes the writer even if a write throws.
        BufferedWriter out = new BufferedWriter( new FileWriter( path + "/" + filename, true ) );
        try {
            // The timestamp ends with a space, so the message follows it directly on the same
            // line.
            out.write( getDateAndTime() );
            out.write( msg );
            out.newLine();
        } finally {
            out.close();
        }
    }

    private static String getDateAndTime()
    {
        // Locale.US keeps the digits in ASCII on every device. A new formatter is made on each
        // call, so no instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS ", Locale.US );
        return sdf.format( new Date() );
    }

    // rename file if too big, actual file rename:
    private static void renameIfTooBig( String path, String filename )
    {
        // getFileSize returns -1 for a missing file, and -1 / 1024 is 0, so a missing file is
        // never rotated.
        final long fileSizeKb = getFileSize( path+filename ) / 1024;

        if (fileSizeKb > MAX_FILE_SIZE_KB ) {
            // Only the two known log names are rotated; any other filename keeps growing.
            if ( filename.equals( FileLogging.DEBUG_FILENAME ) ) {
                FileLogging.renameFromTo( path+FileLogging.DEBUG_FILENAME, path+FileLogging.DEBUG_OLD_FILENAME );
            }
            else if ( filename.equals( FileLogging.ERROR_FILENAME ) ) {
                FileLogging.renameFromTo( path+FileLogging.ERROR_FILENAME, path+FileLogging.ERROR_OLD_FILENAME );
            }
        }
    }

    private static void renameFromTo( String oldFilename, String newFilename )
    {
        File oldFile = new File ( oldFilename );
        File newFile = new File ( newFilename );

        // Only one old copy is kept: the previous old file is deleted before the current file
        // takes its name. If the rename fails, writes keep appending to the large file.
        if ( newFile.exists() ) {
            newFile.delete();
        }

        oldFile.renameTo( newFile );
    }

    // gets file size (in bytes):
    private static long getFileSize( String path )
    {
        File file = new File( path );
        if ( !file.exists() )
            return -1;
        return file.length();
    }

}
