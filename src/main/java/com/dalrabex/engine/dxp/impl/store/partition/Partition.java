/*
 * Keeps a queue of byte records in one memory-mapped file. The file holds a 4-byte block size,
 * then a table of 10-byte block infos, then the data blocks. write splits a record across
 * consecutive blocks and marks the last one WRITE_END. read copies blocks in order into the
 * caller's buffer until it reaches such a block. Opening an existing file checks its size and
 * stored offsets, then restores the reader and writer positions from the block marks. truncate
 * deletes the file or replaces it with a zip.
 */
package com.dalrabex.engine.dxp.impl.store.partition;

import com.dalrabex.engine.util.Environment;

import io.netty.util.internal.PlatformDependent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * .partition
 * +----+----+----+----+
 * | blockSize[0..3]   |
 * +----+----+----+----+
 * |Block0 ～ BlockN   |
 * |     BlockInfo     |
 * +----+----+----+----+
 * |Block0 ～ BlockN   |
 * |       Block       |
 * +----+----+----+----+
 * BlockInfo
 * +----+----+----+----+----+----+----+----+----+----+
 * | W  | R  |        Length         |   Offset    |
 * +----+----+----+----+----+----+----+----+----+----+
 * Block
 * +----+----+----+----+----+----+----+----+
 * |                                       |
 * |                eg:8K                  |
 * |                                       |
 * +----+----+----+----+----+----+----+----+
 */
@SuppressWarnings("SameParameterValue")
public class Partition {
    private static final Logger LOG = LoggerFactory.getLogger(Partition.class);

    private static int MAX_PARTITION_SIZE = Integer.MAX_VALUE;
    /**
     * 409,600 blocks, so the info table takes 4,096,000 bytes and the data area begins at byte
     * 4,096,004.
     */
    private static int BLOCK_COUNT = 400 * 1024;
    private static int BLOCK_INFO_SIZE = 10;

    private final Path mappedFile;

    private final ByteBuffer blockSizeInfo;
    private final ByteBuffer partitionInfo;
    private final ByteBuffer partition;
    private final List<Block> blocks = new ArrayList<>(BLOCK_COUNT);
    /**
     * Index of the next block to fill; readerIndex is the next block to copy out, and read never
     * moves it past writerIndex.
     */
    private int writerIndex;
    private int readerIndex;

    public Partition(Path mappedFile, int blockSize) throws IOException {

        // The product is computed in long so it cannot wrap. With 409,600 blocks, the largest
        // accepted blockSize is 5242, since 409,600 × 5243 exceeds Integer.MAX_VALUE.
        if ((long) BLOCK_COUNT * blockSize > MAX_PARTITION_SIZE) {
            throw new IOException("BlockSize is too large.");
        }
        this.mappedFile = mappedFile;
        writerIndex = 0;

        if (Files.exists(mappedFile)) {
            LOG.info("File[{}] exists, will map it.", mappedFile);

            // The length on disk is taken before any mapping and compared with the layout implied
            // by the stored block size.
            long fileLength = Files.size(mappedFile);

            try (FileChannel channel = FileChannel.open(mappedFile,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.READ)) {

                blockSizeInfo = channel.map(FileChannel.MapMode.READ_ONLY, 0, 4);
                // The block size stored in the header replaces the argument for every offset
                // computed below.
                blockSize = blockSizeInfo.getInt(0);
                LOG.info("File[{}] blockSize: ({})", mappedFile, blockSize);

                partitionInfo = channel.map(FileChannel.MapMode.READ_WRITE,
                        4,
                        BLOCK_COUNT * BLOCK_INFO_SIZE);

                partition = channel.map(FileChannel.MapMode.READ_WRITE,
                        4 + BLOCK_COUNT * BLOCK_INFO_SIZE,
                        BLOCK_COUNT * blockSize);

                try {
                    checkFileSize(blockSize, fileLength);
                } catch (IOException e) {
                    release();
                    LOG.error("checkFileSize failed.", e);
                    throw e;
                }

                for (int i = 0; i < BLOCK_COUNT; i++) {
                    // Moving position and limit on the shared mapping and then slicing gives a
                    // view of just this block's bytes. Writes through it go to the file. The cast
                    // is needed because Buffer.position returns Buffer.
                    ByteBuffer blockInfo = ((ByteBuffer) partitionInfo
                            .position(BLOCK_INFO_SIZE * i)
                            .limit(BLOCK_INFO_SIZE * (i + 1)))
                            .slice();

                    ByteBuffer buf = ((ByteBuffer) partition
                            .position(blockSize * i)
                            .limit(blockSize * (i + 1)))
                            .slice();

                    Block block = new Block(blockInfo, buf);

                    //check block offset; the mappings are freed as after a failed file-size check.
                    try {
                        checkBlockOffset(blockSize, i, block.offset());
                    } catch (IOException e) {
                        release();
                        throw e;
                    }

                    // The positions are rebuilt as the count of blocks whose read and write marks
                    // are set.
                    if (block.isRead()) {
                        readerIndex++;
                    }
                    if (block.isWrite()) {
                        writerIndex++;
                    }
                    blocks.add(block);
                }
            }

        } else {

            try (FileChannel channel = FileChannel.open(mappedFile,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.READ)) {

                blockSizeInfo = channel.map(FileChannel.MapMode.READ_WRITE, 0L, 4);
                blockSizeInfo.putInt(0, blockSize);

                partitionInfo = channel.map(FileChannel.MapMode.READ_WRITE,
                        4,
                        BLOCK_COUNT * BLOCK_INFO_SIZE);

                partition = channel.map(FileChannel.MapMode.READ_WRITE,
                        4 + BLOCK_COUNT * BLOCK_INFO_SIZE,
                        BLOCK_COUNT * blockSize);

                for (int i = 0; i < BLOCK_COUNT; i++) {
                    ByteBuffer blockInfo = ((ByteBuffer) partitionInfo
                            .position(BLOCK_INFO_SIZE * i)
                            .limit(BLOCK_INFO_SIZE * (i + 1)))
                            .slice();
                    // Block i gets offset blockSize × i, for example 12,288 for block 3 with
                    // 4096-byte blocks; reopening compares against this value.
                    blockInfo.putInt(6, blockSize * i);

                    ByteBuffer buf = ((ByteBuffer) partition
                            .position(blockSize * i)
                            .limit(blockSize * (i + 1)))
                            .slice();

                    Block block = new Block(blockInfo, buf);
                    // Sets both marks to FREE and the length to 0 in the new file.
                    block.clear();
                    blocks.add(block);
                }
            }
        }
    }

    private void checkBlockOffset(int blockSize, int i, int offset) throws IOException {
        int expectedOffset = blockSize * i;
        if (expectedOffset != offset) {
            LOG.error("File[{}], Block[{}], Expected block offset({}), read block offset({}). file is corrupted."
                    , mappedFile, i, expectedOffset, offset);
            throw new IOException("File[" + mappedFile + "], Block[" + i + "], Expected block offset(" + expectedOffset
                    + "), read block offset(" + offset + "). file is corrupted.");
        }
    }

    private void checkFileSize(int blockSize, long fileLength) throws IOException {
        // For example, 4096-byte blocks give 4 + 4,096,000 + 1,677,721,600 = 1,681,817,604 bytes.
        long expectedFileLength = 4
                + BLOCK_INFO_SIZE * BLOCK_COUNT
                + BLOCK_COUNT * blockSize;
        if (fileLength != expectedFileLength) {
            LOG.error("File[{}], Expected file size({}), read file size({}). file is corrupted."
                    , mappedFile, expectedFileLength, fileLength);
            throw new IOException("File[" + mappedFile + "], Expected file size(" + expectedFileLength
                    + "), read file size(" + fileLength + "). file is corrupted.");
        }
    }

    /**
     * Returns the number of bytes stored, or 0 for an empty source or a full partition. With
     * 4096-byte blocks, 10,000 bytes fill blocks marked WRITE (4096), WRITE (4096) and WRITE_END
     * (1808), and the call returns 10,000.
     */
    public int write(ByteBuffer src) {
        if (writerIndex < BLOCK_COUNT) {
            int remaining = src.remaining();
            if (remaining == 0) {
                return 0;
            } else {
                int blockSize = blockSizeInfo.getInt(0);
                if (remaining > blockSize) {
                    int limit = src.limit();
                    // Narrowing the limit lets the block copy exactly one block's worth. The
                    // original limit is restored, and src keeps the advanced position for the next
                    // chunk.
                    src.limit(src.position() + blockSize);
                    blocks.get(writerIndex++).put(src, Block.WRITE);
                    src.limit(limit);
                    // Each recursion level stores one block. If the partition fills partway
                    // through, the inner call returns 0, so the total is less than the bytes that
                    // were remaining.
                    return blockSize + write(src);
                }
                blocks.get(writerIndex++).put(src, Block.WRITE_END);
                return remaining;
            }
        }
        return 0;
    }

    /**
     * Returns true once a WRITE_END block has been copied, meaning a whole record is in dst.
     * Returns false if the written blocks run out before one is found. dst must have room for the
     * whole record.
     */
    public boolean read(ByteBuffer dst) {
        if (readerIndex == writerIndex) {
            throw new NotReadyException();
        }
        while (readerIndex < writerIndex) {
            Block block = blocks.get(readerIndex);
            try {
                // If dst lacks room, ByteBuffer.put throws before the block is marked read, so
                // readerIndex stays and the call can be retried.
                block.get(dst);
                readerIndex++;
            } catch (DuplicateReadException e) {
                LOG.error("DuplicateRead on mapped[{}] block[{}].", mappedFile,readerIndex);
                // A block already marked read is logged and skipped, but its WRITE_END mark still
                // ends the record.
                readerIndex++;
            }
            if(block.isWriteEnd()){
                return true;
            }
        }
        return false;
    }


    /**
     * Reports only whether unused block slots remain, not whether unread data is waiting; read
     * throws NotReadyException in that case.
     */
    public boolean readable() {
        return readerIndex < BLOCK_COUNT;
    }

    public boolean writable() {
        return writerIndex < BLOCK_COUNT;
    }

    /**
     * Frees the three direct mappings through Netty. Every Block holds slices of them, so no block
     * may be used afterwards.
     */
    public Partition release() {
        PlatformDependent.freeDirectBuffer(blockSizeInfo);
        PlatformDependent.freeDirectBuffer(partitionInfo);
        PlatformDependent.freeDirectBuffer(partition);
        return this;
    }

    /**
     * When the environment flag is set, the file is deleted. Otherwise it is zipped as the single
     * entry of a sibling named with a ".zip" suffix, so "a.partition" becomes "a.partition.zip".
     * The mappings are not released here.
     */
    public void truncate() {
        if (Environment.ENGINE_RECORD_STORE_FILE_FREE) {

            LOG.info("Deleting mappedFile[{}]", mappedFile);
            try {
                Files.delete(mappedFile);
                LOG.info("Deleted mappedFile[{}]", mappedFile);
            } catch (IOException e) {
                LOG.error("Failed to delete mappedFile[{}]", mappedFile, e);
            }
        } else {
            Path zipFile = mappedFile.getParent().resolve(mappedFile.getFileName().toString() + ".zip");

            LOG.info("Going to zip mappedFile[{}] to [{}].", mappedFile, zipFile);

            // done is set only after the whole file has been copied and the entry closed. The
            // original is deleted only in that case, so a failed zip leaves it in place.
            boolean done = false;
            try (ZipOutputStream zipStream =
                         new ZipOutputStream(new CheckedOutputStream(new FileOutputStream(zipFile.toFile()),
                                 new CRC32()))) {

                try (InputStream fileStream = new FileInputStream(mappedFile.toFile())) {
                    ZipEntry entry = new ZipEntry(mappedFile.getFileName().toString());
                    zipStream.putNextEntry(entry);
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = fileStream.read(buf)) > 0) {
                        zipStream.write(buf, 0, len);
                    }
                    zipStream.closeEntry();
                }
                done = true;
            } catch (IOException e) {
                LOG.error("Failed to zip mappedFile[{}], ", mappedFile, e);
            }
            if (done) {
                LOG.info("Zipped mappedFile, Deleting mappedFile[{}]", mappedFile);
                try {
                    Files.delete(mappedFile);
                    LOG.info("Deleted mappedFile[{}]", mappedFile);
                } catch (IOException e) {
                    LOG.error("Failed to delete mappedFile[{}]. After ZIP.", mappedFile);
                }
            }
        }
    }
}
