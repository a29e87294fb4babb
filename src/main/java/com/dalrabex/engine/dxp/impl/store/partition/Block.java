/*
 * Wraps one fixed-size data slice and its 10-byte info slice, both views into a mapped partition
 * file. A slot is written once and read once, with all of its state kept in the info bytes, so it
 * survives remapping. clear returns the slot to FREE.
 */
package com.dalrabex.engine.dxp.impl.store.partition;

import java.nio.ByteBuffer;

public class Block {
    /**
     * Byte 0 holds the writer mark and byte 1 the reader mark. Bytes 2–5 hold the stored length
     * and bytes 6–9 the data offset.
     */
    private final ByteBuffer blockInfo;
    private final ByteBuffer buf;

    //   +0   +1   +2   +3   +4   +5   +6   +7   +8    +9
    //+----+----+----+----+----+----+----+----+----+----+
    //| W  | R  |        Length         |   Offset    |
    //+----+----+----+----+----+----+----+----+----+----+

    public final static byte FREE = (byte) 127;
    public final static byte WRITE = (byte) 1;
    public final static byte WRITE_END = (byte) 2;
    public final static byte READ = (byte) 3;


    public Block(ByteBuffer blockInfo, ByteBuffer buf) {
        this.blockInfo = blockInfo;
        this.buf = buf;
    }

    /**
     * Length is buf.position() after the copy, so 300 bytes put into a cleared buffer records 300.
     * If src does not fit, ByteBuffer.put throws before any mark changes.
     */
    public void put(ByteBuffer src, byte mark) {
        if (blockInfo.get(0) == Block.FREE) {
            buf.put(src);
            blockInfo.put(0, mark);

            //set length
            blockInfo.putInt(2, buf.position());
            buf.flip();
        } else {
            throw new DuplicateWriteException();
        }
    }

    public void get(ByteBuffer dst) {
        if (blockInfo.get(0) == Block.FREE) {
            throw new NotReadyException();
        } else if (blockInfo.get(1) == Block.FREE) {
            //get blockLength
            buf.rewind().limit(blockInfo.getInt(2));
            dst.put(buf);
            blockInfo.put(1,READ);
        } else {
            throw new DuplicateReadException();
        }
    }

    public boolean isWrite() {
        return blockInfo.get(0) != FREE;
    }

    public boolean isRead() {
        return blockInfo.get(1) != FREE;
    }

    public int offset() {
        return blockInfo.getInt(6);
    }


    public boolean isWriteEnd() {
        return blockInfo.get(0) == WRITE_END;
    }

    public int length() {
        return blockInfo.getInt(2);
    }

    /**
     * Offset is kept, since it is fixed when the file is created and checked on reopen. The data
     * buffer gets its whole size back for the next put.
     */
    public void clear() {
        blockInfo.put(0, FREE);
        blockInfo.put(1, FREE);
        blockInfo.putInt(2, 0);
        buf.clear();
    }
}
