package dev.zalvozo;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * One finished recording on disk: compressed pictures in the order they were taken,
 * each with its time in milliseconds since the start.
 *
 * Layout: magic(10) width(4) height(4) fps(4) createdMs(8) titleLen(2)+title,
 * then per frame: len(4) + tsMs(4) + jpeg, then a zero length followed by the
 * frame count and the last frame's time. The frames are indexed by reading them
 * one after another when the file is opened.
 */
public final class ReplayFile {
    public static final String EXTENSION = ".fpsreplay";
    /**
     * Ten bytes, the last being format 1. isReplay and open both compare all ten, so any change
     * stops files written with the old bytes from opening.
     */
    static final byte[] MAGIC = {'F', 'P', 'S', 'R', 'E', 'P', 'L', 'A', 'Y', 1};

    public final Path path;
    public String title = "";
    public int width;
    public int height;
    public int fps;
    public long created;
    public int frames;
    public int durationMs;
    public long size;

    // frame index in capture order; growable because a long recording's count isn't known up front
    private int[] ts = new int[256];
    /**
     * ts, off and len are parallel arrays. Only the first frames entries are valid.
     */
    private long[] off = new long[256];
    private int[] len = new int[256];

    private ReplayFile(Path path) {
        this.path = path;
    }

    public static boolean isReplay(Path path) {
        // Cheap check used while scanning a folder that can hold anything else too.
        try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r")) {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            return Arrays.equals(magic, MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    public static ReplayFile open(Path path) throws IOException {
        ReplayFile f = new ReplayFile(path);
        try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r")) {
            f.size = in.length();
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("not a replay file");
            }
            f.width = in.readInt();
            f.height = in.readInt();
            f.fps = in.readInt();
            f.created = in.readLong();
            // readUTF takes a 2-byte length and then the title, matching writeUTF in Writer.
            f.title = in.readUTF();
            if (f.width <= 0 || f.height <= 0 || f.width > 16384 || f.height > 16384) {
                throw new IOException("bad size");
            }
            // Walk the frames rather than trusting the tail, so a recording the game died
            // in the middle of still opens up to the last complete frame.
            long pos = in.getFilePointer();
            // Each frame needs at least its 8 header bytes: length and time.
            while (pos + 8 <= f.size) {
                in.seek(pos);
                int n = in.readInt();
                // The zero length written by close ends the walk. The trailing count and time are
                // never read.
                if (n <= 0) {
                    break;
                }
                int frameTs = in.readInt();
                // A frame over 32 MiB (33,554,432 bytes) or one running past the file's end ends
                // the index, and everything after it is ignored.
                if (n > 32 << 20 || pos + 8 + n > f.size) {
                    break;
                }
                f.push(frameTs, pos + 8, n);
                pos += 8 + n;
            }
        } catch (EOFException ignored) {
            // Truncated tail - keep whatever frames read fully above.
        }
        // A truncated header also ends here, since no frames were read.
        if (f.frames == 0) {
            throw new IOException("no frames");
        }
        // At least 1 ms, even when the only frame is at time 0.
        f.durationMs = Math.max(f.ts[f.frames - 1], 1);
        return f;
    }

    private void push(int frameTs, long offset, int length) {
        if (frames == ts.length) {
            // Capacity doubles from 256: 512, 1024 and so on.
            ts = Arrays.copyOf(ts, frames * 2);
            off = Arrays.copyOf(off, frames * 2);
            len = Arrays.copyOf(len, frames * 2);
        }
        ts[frames] = frameTs;
        off[frames] = offset;
        len[frames] = length;
        frames++;
    }

    public int timeOf(int i) {
        return ts[i];
    }

    public int lengthOf(int i) {
        return len[i];
    }

    /** Index of the last frame at or before the given time (clamped to the range). */
    public int frameAt(int tMs) {
        int lo = 0;
        int hi = frames - 1;
        while (lo < hi) {
            // Rounding up makes lo = mid always move forward, so the loop ends.
            int mid = (lo + hi + 1) >>> 1;
            if (ts[mid] <= tMs) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    public byte[] jpeg(int i) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r")) {
            in.seek(off[i]);
            byte[] data = new byte[len[i]];
            in.readFully(data);
            return data;
        }
    }

    /** A run of frames read through one open file. */
    public byte[][] jpegs(int from, int toExclusive) throws IOException {
        byte[][] out = new byte[toExclusive - from][];
        try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r")) {
            for (int i = from; i < toExclusive; i++) {
                in.seek(off[i]);
                byte[] data = new byte[len[i]];
                in.readFully(data);
                out[i - from] = data;
            }
        }
        return out;
    }

    /** Streams frames to disk as they arrive so a multi-minute recording never sits in memory. */
    public static final class Writer implements AutoCloseable {
        private final DataOutputStream out;
        private int count;
        private int lastTs;
        private long bytes;
        private boolean closed;

        public Writer(Path path, int width, int height, int fps, String title) throws IOException {
            Files.createDirectories(path.getParent());
            // Opening the file replaces any existing one. Frames sit in a 64 KiB buffer until it
            // fills or close flushes it.
            out = new DataOutputStream(new BufferedOutputStream(
                    Files.newOutputStream(path), 1 << 16));
            out.write(MAGIC);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(fps);
            out.writeLong(System.currentTimeMillis());
            out.writeUTF(title == null ? "" : title);
            // Fixed header of 32 bytes plus the title's bytes.
            bytes = MAGIC.length + 4 + 4 + 4 + 8 + 2 + (title == null ? 0 : title.getBytes(StandardCharsets.UTF_8).length);
        }

        public synchronized void add(int tsMs, byte[] jpeg) throws IOException {
            // Zero-length pictures are skipped, because a zero length marks the end of frames when
            // the file is opened. Calls after close are ignored.
            if (closed || jpeg.length == 0) {
                return;
            }
            out.writeInt(jpeg.length);
            // The time is stored as 4 bytes of milliseconds since the start.
            out.writeInt(tsMs);
            out.write(jpeg);
            count++;
            lastTs = tsMs;
            bytes += 8 + jpeg.length;
        }

        public synchronized int frames() {
            return count;
        }

        public synchronized long bytes() {
            return bytes;
        }

        public synchronized int lastTs() {
            return lastTs;
        }

        @Override
        public synchronized void close() throws IOException {
            // A second close does nothing, so the end marker is written only once.
            if (closed) {
                return;
            }
            closed = true;
            // A zero length ends the frame run, followed by the frame count and last time. The
            // stream is closed even when these cannot be written.
            try {
                out.writeInt(0);
                out.writeInt(count);
                out.writeInt(lastTs);
            } finally {
                out.close();
            }
        }
    }
}
