package com.dorlaria.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file in the blocks it is uploaded in: {@link #BLOCK_SIZE} bytes each, the last one the rest. An empty
 * file is one (empty) block.
 */
public class BlockReader {
    public static final int BLOCK_SIZE = 512000;

    private final File file;

    public BlockReader(File file) {
        this.file = file;
    }

    public static int getBlockCount(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return 1;
        }
        return (int) ((file.length() + BLOCK_SIZE - 1) / BLOCK_SIZE);
    }

    public int getBlockCount() {
        return getBlockCount(file);
    }

    /** The bytes of block {@code index} (from 0). */
    public byte[] readBlock(int index) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long start = (long) index * BLOCK_SIZE;
            int length = (int) Math.max(0, Math.min(BLOCK_SIZE, in.length() - start));
            byte[] block = new byte[length];
            in.seek(start);
            in.readFully(block);
            return block;
        }
    }
}
