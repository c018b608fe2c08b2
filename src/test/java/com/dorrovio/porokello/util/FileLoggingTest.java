/*
 * Tests the file logger. Lines get a millisecond timestamp, and the debug file moves to an old
 * copy once it grows past its size limit. With debug mode off, no error file, debug file or tagged
 * log output appears, even with the file-log setting on.
 */
package com.dorrovio.porokello.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLoggingTest {
    private File m_dir;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        m_dir = new File(Environment.getExternalStorageDirectory(), "paikkatieto/log");
    }

    @Test
    public void linesAreTimestampedAndTheFileRotatesPast1000Kb() throws Exception {
        FileLogging.writeToFile("first");
        File debug = new File(m_dir, "porokello_debug.txt");
        List<String> lines = Files.readAllLines(debug.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} first"));

        // The file starts one byte under 1001 KB. The next write leaves it in place; the one
        // after, with the file now past that size, moves it to the old name.
        Files.write(debug.toPath(), new byte[1001 * 1024 - 1]);
        FileLogging.writeToFile("not yet");
        assertFalse(new File(m_dir, "porokello_debug_old.txt").exists());
        FileLogging.writeToFile("rotated");
        // The old copy keeps the padding, over 1000 KB, and the new debug file ends with the
        // latest line.
        assertTrue(new File(m_dir, "porokello_debug_old.txt").length() > 1000 * 1024);
        assertTrue(Files.readString(debug.toPath()).endsWith(" rotated\n"));
    }

    @Test
    public void releaseBuildWritesNoStackTracesAndNoLog() {
        ServiceSettings.setFileLog(true);
        FileLogging.writeStackTraceToFile(new IllegalStateException("boom"));
        Logger.log("quiet");
        Logger.warn("quiet");
        // The assertions below hold with debug mode off.
        assertFalse(Switches.debugMode());
        assertFalse(new File(m_dir, "porokello_error.txt").exists());
        assertFalse(new File(m_dir, "porokello_debug.txt").exists());
        assertTrue(ShadowLog.getLogsForTag("POROKELLO-").isEmpty());
    }
}
