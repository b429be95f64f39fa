/*
 * Reads a random 2400-byte file through TransferFilesV2.ReadFileOperation from a MockScribeDevice
 * whose test case drops packets or corrupts CRCs. The recovering cases must yield a byte-identical
 * file, while a repeated loss or a bad file CRC must end in ReadFileException. setUp writes the
 * source file before each test, and download returns whichever callback fired.
 */
package com.fendador.scribesdk.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendador.scribesdk.mock.MockScribeDevice;
import com.fendador.scribesdk.mock.MockScribeDevice.ReadDataTestCase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Block reads of one run file against the mock pod's loss and CRC cases. Under Robolectric: the SDK
 * logs through logback-android, an Android library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferFilesV2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] content;
    private File source;

    @Before
    public void setUp() throws IOException {
        // 150 packets of 16 bytes: blocks of 64, 64 and 22 packets
        content = new byte[150 * 16];
        // The fixed seed keeps the content the same on every run, so a failing case repeats
        // exactly.
        new Random(7).nextBytes(content);
        source = tmp.newFile("run.fit");
        Files.write(source.toPath(), content);
    }

    /**
     * Returns the File from onFileReady or the Throwable from onError. It reads result right after
     * downloadFile returns, so it relies on the callback having fired by then, and returns null
     * otherwise.
     */
    private Object download(ReadDataTestCase testCase) throws IOException {
        final Object[] result = new Object[1];
        new TransferFilesV2.ReadFileOperation(new MockScribeDevice(testCase, source), 1, content.length, true,
                tmp.newFile(), 16).downloadFile(new ReadFileSubscriberAdapter<Integer>() {
            @Override
            public void onFileReady(File file) {
                result[0] = file;
            }

            @Override
            public void onError(Throwable e) {
                result[0] = e;
            }
        });
        return result[0];
    }

    @Test
    public void recoversLostPacketsAndFailedBlockCrcs() throws IOException {
        for (ReadDataTestCase testCase : new ReadDataTestCase[]{ReadDataTestCase.MOCK_READ_DATA_CASE_OK_MISS_PACKETS,
                ReadDataTestCase.MOCK_READ_DATA_CASE_OK_FAIL_BLOCK_CRC_CHECK,
                ReadDataTestCase.MOCK_READ_DATA_CASE_OK_MISS_PACKETS_FAIL_BLOCK_CRC_CHECK}) {
            Object result = download(testCase);
            assertTrue(testCase + " gave " + result, result instanceof File);
            // Recovery must reproduce the source's exact bytes, not just produce a file; the case
            // name labels any mismatch.
            assertArrayEquals(testCase.name(), content, Files.readAllBytes(((File) result).toPath()));
        }
    }

    @Test
    public void failsOnASecondLossAndOnABadFileCrc() throws IOException {
        assertTrue(download(ReadDataTestCase.MOCK_READ_DATA_CASE_FAILURE_MISS_PACKETS_TWICE) instanceof ReadFileException);
        assertTrue(download(ReadDataTestCase.MOCK_READ_DATA_CASE_FAILURE_FAIL_FILE_INTEGRITY_CHECK) instanceof ReadFileException);
    }
}
