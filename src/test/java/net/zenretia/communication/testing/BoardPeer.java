/*
 * Plays a board on the device end of a pty. A daemon thread reads bytes, joins them onto a pending
 * buffer and cuts fixed-length frames from it. Each frame is stored with SystemClock.uptimeMillis
 * in two parallel lists and handed to the responder; any non-null reply is written back. Tests
 * query the frames by predicate, wait for them through Rig.await, and build or read Modbus-CRC
 * frames with the static helpers.
 */
package net.zenretia.communication.testing;

import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A test playing a board on the device end of a pty: it cuts what the library writes into frames
 * of a fixed length, keeps them with the main looper's time, and writes the responder's reply
 * (none when it answers null).
 */
public class BoardPeer {

    /**
     * Parallel to times: the entry at index i of times is when frame i arrived. Both are added
     * while holding the frames lock, so readers never see them out of step.
     */
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());

    public final List<Long> times = Collections.synchronizedList(new ArrayList<>());

    /**
     * Volatile, so a test can swap the responder while the reader runs; the next frame cut uses
     * the new one.
     */
    public volatile Function<byte[], byte[]> responder;

    private final FileOutputStream out;

    public BoardPeer(Rig.Pty pty, int frameLength, Function<byte[], byte[]> responder) throws IOException {
        this.responder = responder;
        FileInputStream in = new FileInputStream(pty.deviceEnd);
        out = new FileOutputStream(pty.deviceEnd);
        Thread reader = new Thread(() -> {
            byte[] pending = new byte[0];
            byte[] buffer = new byte[4096];
            try {
                // The loop ends when read returns 0 or -1. Bytes still pending that do not fill a
                // frame are then dropped.
                for (int size; (size = in.read(buffer)) > 0; ) {
                    // Example: with frameLength 8, a pending 5 bytes plus a read of 6 makes 11;
                    // one 8-byte frame is cut and 3 bytes wait for the next read.
                    byte[] joined = Arrays.copyOf(pending, pending.length + size);
                    System.arraycopy(buffer, 0, joined, pending.length, size);
                    pending = joined;
                    while (pending.length >= frameLength) {
                        byte[] frame = Arrays.copyOf(pending, frameLength);
                        pending = Arrays.copyOfRange(pending, frameLength, pending.length);
                        synchronized (frames) {
                            times.add(SystemClock.uptimeMillis());
                            frames.add(frame);
                        }
                        // The responder runs on the reader thread, not the main looper; its reply
                        // goes through the synchronized write, so it cannot interleave with a
                        // test's own write.
                        byte[] reply = this.responder.apply(frame);
                        if (reply != null) {
                            write(reply);
                        }
                    }
                }
            } catch (IOException e) {
                // the pty went away
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Synchronized on this peer, which keeps reader replies and test writes whole; flushing pushes
     * each write to the pty at once.
     */
    public synchronized void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /**
     * Iterating a synchronized list needs its lock held. The copy lets the caller use the result
     * while the reader keeps adding. The order is the order of arrival.
     */
    public List<byte[]> matching(Predicate<byte[]> filter) {
        List<byte[]> result = new ArrayList<>();
        synchronized (frames) {
            for (byte[] frame : frames) {
                if (filter.test(frame)) {
                    result.add(frame);
                }
            }
        }
        return result;
    }

    public long timeOf(byte[] frame) {
        synchronized (frames) {
            // indexOf compares arrays by identity, so the frame must be the very array returned by
            // matching, not an equal copy.
            return times.get(frames.indexOf(frame));
        }
    }

    public void await(String what, Predicate<byte[]> filter) {
        // Waits up to 15 s for any matching frame, moving the main looper while it waits.
        Rig.await(what, 15000, () -> !matching(filter).isEmpty());
    }

    /** CRC-16 as Modbus defines it (initial 0xFFFF, reflected polynomial 0xA001) over the first len bytes. */
    public static int crc16(byte[] data, int len) {
        // Each byte is XORed into the low byte, then shifted right eight times. The polynomial is
        // XORed in whenever the bit shifted out is 1.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /** The bytes given, then their CRC-16, low byte first. */
    public static byte[] withCrc(int... values) {
        // Two extra bytes at the end hold the CRC; they are still zero when the CRC is computed,
        // and only the first values.length bytes are summed.
        byte[] frame = new byte[values.length + 2];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        int crc = crc16(frame, values.length);
        // The cast keeps the low 8 bits, so the CRC goes in low byte first, then high byte.
        frame[values.length] = (byte) crc;
        frame[values.length + 1] = (byte) (crc >> 8);
        return frame;
    }

    public static int[] unsigned(byte[] frame) {
        int[] values = new int[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // The mask reads bytes above 0x7F as 128 to 255 instead of negative; for example,
            // (byte) 0xA0 gives 160.
            values[i] = frame[i] & 0xFF;
        }
        return values;
    }
}
