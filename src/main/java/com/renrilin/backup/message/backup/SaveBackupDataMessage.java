/*
 * Source-side block message that can travel two ways. With a plain BackupData it serializes
 * through ABackupDataMessage into a fresh array. With a SharedMemoryBackupData, the shared buffer
 * already holds the block after a header-sized gap. The constructor writes the header into that
 * gap, so the buffer then holds the whole message in place and can be read back with fromBytes.
 * main times both paths over repeated round trips.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.nio.ByteBuffer;
import java.util.Random;

public final class SaveBackupDataMessage extends ABackupDataMessage implements IBackupSourceMessage, ISharedMemoryMessage {

    private static final long serialVersionUID = 8482720860715484748L;

    public SaveBackupDataMessage() {
    }

    public SaveBackupDataMessage(final BackupData backupData) {
        super(backupData);
        if (backupData instanceof SharedMemoryBackupData) {
            final SharedMemoryBuffer sharedMemoryBuffer = ((SharedMemoryBackupData) backupData).getSharedMemoryBuffer();
            final ByteBuffer buffer = sharedMemoryBuffer.getBuffer();

            // Checked only with assertions enabled: the caller must leave the buffer exactly
            // DATA_HEADER_SIZE (54) bytes past its original position, the gap putHeader fills once
            // reset() moves back to the start.
            assert buffer.position() - sharedMemoryBuffer.getOriginalPosition() == ABackupDataMessage.DATA_HEADER_SIZE;
            sharedMemoryBuffer.reset();

            this.putHeader(buffer);

            // Mark the start of the data, right after the header.
            buffer.mark();
        }
    }

    /**
     * Valid only for messages built from a SharedMemoryBackupData; otherwise the cast throws
     * ClassCastException.
     */
    public SharedMemoryBuffer getSharedMemoryBuffer() {
        return ((SharedMemoryBackupData) this.backupData).getSharedMemoryBuffer();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public static void main(final String[] args) throws Exception {

        // Arbitrary header values; the benchmark only needs them to round-trip.
        final long blockNumber = 1;
        final int sourceLength = 2;
        final int sourceWeakChecksum = 3;
        final MD5Value sourceStrongChecksum = new MD5Value(MD5Value.NULL);
        final byte state = 4;
        final byte type = 5;
        final MD5Value backupChecksum = new MD5Value(MD5Value.NULL);

        final int dataSize = 128 * 1024;
        final byte[] originalBytes = new byte[dataSize];
        final Random r = new Random();
        r.nextBytes(originalBytes);
        final ByteBuffer dataBuffer = ByteBuffer.wrap(originalBytes);

        final int num = 100000;

        // The long cast keeps the product from overflowing: 100000 * 131072 = 13,107,200,000,
        // which is beyond the int range.
        System.out.println("Total #bytes transferred: " + (long) num * dataSize);

        // Untimed warm-up pass over the heap path, so the timed loop below runs compiled code.
        for (int i = 0; i < num; i++) {
            final BackupData data = new BackupData(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, backupChecksum, dataBuffer);
            final SaveBackupDataMessage test = new SaveBackupDataMessage(data);
            final byte[] bytes = test.toBytes();
            // toBytes drained dataBuffer; flip sets the limit to the old position (131072) and the
            // position to 0, restoring the full block for the next iteration.
            dataBuffer.flip();
            test.fromBytes(bytes);
        }

        System.out.println("DONE SEEDING JIT");
        long start = System.currentTimeMillis();
        for (int i = 0; i < num; i++) {
            final BackupData data = new BackupData(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, backupChecksum, dataBuffer);
            final SaveBackupDataMessage test = new SaveBackupDataMessage(data);
            final byte[] bytes = test.toBytes();
            dataBuffer.flip();
            test.fromBytes(bytes);
        }
        long duration = System.currentTimeMillis() - start;

        System.out.println("NEW MEMORY: duration(ms)=" + duration + ", avg(ms)=" + (double) duration / num + ", num=" + num);

        final boolean confirm = false;

        // Room for three messages of header plus block each; every iteration frees its allocation
        // at the end.
        final SharedMemory sm = new SharedMemory(3 * (ABackupDataMessage.DATA_HEADER_SIZE + dataSize));
        SharedMemoryBuffer sharedMemoryBuffer;
        start = System.currentTimeMillis();
        for (int i = 0; i < num; i++) {
            sharedMemoryBuffer = sm.allocate(ABackupDataMessage.DATA_HEADER_SIZE + dataSize);

            final ByteBuffer shared = sharedMemoryBuffer.getBuffer();

            // Skips the header gap and marks the data start, so after the copy, reset() returns
            // there and the constructor's assert sees exactly 54 bytes of gap.
            shared.position(shared.position() + ABackupDataMessage.DATA_HEADER_SIZE);
            shared.mark();

            shared.put(dataBuffer);
            shared.reset();

            final SharedMemoryBackupData data = new SharedMemoryBackupData(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, backupChecksum,
                    sharedMemoryBuffer);
            final SaveBackupDataMessage test = new SaveBackupDataMessage(data);
            // The copy into shared memory also drained dataBuffer, so it is flipped here as in the
            // heap loops.
            dataBuffer.flip();

            sharedMemoryBuffer = test.getSharedMemoryBuffer();
            // confirm is false, so both checks are skipped. Setting it to true compares the shared
            // bytes with the toBytes output and the decoded block with the original.
            if (confirm) {
                final ByteBuffer toBytes = ByteBuffer.wrap(test.toBytes());

                sharedMemoryBuffer.reset();

                final boolean matches = toBytes.equals(sharedMemoryBuffer.getBuffer());
                if (!matches) {
                    throw new RuntimeException("FAILED TO MATCH MESSAGE BYTES");
                }
            }

            // Rewinds to the allocation start so that fromBytes reads the header the constructor
            // wrote in place.
            sharedMemoryBuffer.reset();
            test.fromBytes(sharedMemoryBuffer.getBuffer());

            if (confirm) {
                final boolean matches = dataBuffer.equals(test.getBackupData().getDataBuffer());
                if (!matches) {
                    throw new RuntimeException("FAILED TO MATCH DATA BYTES");
                }
            }

            sharedMemoryBuffer.free();
        }
        duration = System.currentTimeMillis() - start;
        System.out.println("SHARED MEM: duration(ms)=" + duration + ", avg(ms)=" + (double) duration / num + ", num=" + num);
    }
}
