/*
 * Wraps a byte stream and paces bulk reads so the total bytes handed out never runs ahead of
 * elapsed wall-clock time at 16 kHz, 16-bit mono, scaled by SPEED. The clock starts on the first
 * bulk read, returnCount adds up what has been delivered, and each read may deliver only the
 * difference.
 */
package com.dorlaria.chat.util.voice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileAudioInputStream extends InputStream {

    private InputStream in;

    /**
     * Millisecond timestamp of the first bulk read; -1 means the clock has not started.
     */
    private long firstRead = -1;

    private long returnCount;

    public FileAudioInputStream(String f) throws FileNotFoundException {
        in = new FileInputStream(f);
    }

    public FileAudioInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        // Only the bulk read is paced; single-byte reads are rejected.
        throw new UnsupportedOperationException();
    }

    /**
     * 16k采样率 16bit 单声道
     */
    private static final int BITS_PER_SAMPLE = 16;

    private static final int SAMPLE_RATE = 16000;

    private static final int CHANNELS = 1;

    // bytes per millisecond: 1 x 16 x 16000 / 8 / 1000 = 32Byte
    private static final int BPS = CHANNELS * BITS_PER_SAMPLE * SAMPLE_RATE / 8 / 1000;

    /**
     * Playback multiplier: at 2, each elapsed millisecond allows 64 bytes instead of 32.
     */
    public static final float SPEED = 2;

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (firstRead == -1) {
            firstRead = System.currentTimeMillis();
        }
        // Allowance so far minus bytes already returned, e.g. 100 ms after the first read: 100 *
        // 32 * 2 = 6400, minus 6000 returned leaves 400, then capped by byteCount.
        long maxReadCount = (long) ((System.currentTimeMillis() - firstRead) * BPS * SPEED) - returnCount;
        maxReadCount = Math.min(maxReadCount, byteCount);
        if (maxReadCount <= 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // When ahead of schedule this returns 0 after a 1 ms pause rather than blocking, so
            // callers must keep looping.
            return 0;
        }
        int readCount = in.read(buffer, byteOffset, (int) maxReadCount);
        if (readCount >= 0) {
            returnCount += readCount;
        }
        return readCount;
    }

    public void close() throws IOException {
        super.close();
        if (in != null) {
            in.close();
        }
    }
}
