/*
 * Writes a replay as an AVI file of MJPEG frames. The first loop samples the replay at fixed time
 * steps. For each step it asks the replay which stored frame covers it and how long that frame's
 * JPEG is, so every chunk and list size is known before any byte is written. The header, the movi
 * list of frame chunks and a closing idx1 index are then streamed out, and index entries are
 * gathered in memory while frames are written. lengthOf must match the byte count jpeg returns, or
 * the declared sizes and index offsets will not match the data.
 */
package dev.zalvozo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AviWriter {
    private AviWriter() {}

    public interface Progress { void update(int frame, int total); }

    public static int write(ReplayFile replay, Path out, int fps, Progress progress) throws IOException {
        // Rate is clamped to 1..60, and frames is duration times rate, rounded, at least one: 2500
        // ms at 30 fps gives 75 frames.
        int rate = Math.max(1, Math.min(60, fps));
        int frames = Math.max(1, (int) Math.round(replay.durationMs / 1000.0 * rate));
        int[] within = new int[frames];
        long[] sizes = new long[frames];
        long movi = 4;
        long largest = 0;
        for (int i = 0; i < frames; i++) {
            // Frame i sits at i*1000/rate ms, so frame 3 at 30 fps asks for the frame at 100 ms.
            within[i] = replay.frameAt((int) Math.round(i * 1000.0 / rate));
            int size = replay.lengthOf(within[i]);
            sizes[i] = size;
            largest = Math.max(largest, size);
            // Each chunk costs an 8-byte header plus its data padded to an even length; movi
            // starts at 4 to count the list's own type code.
            movi += 8 + size + (size & 1);
        }

        long idx1 = 16L * frames;
        // The RIFF size counts "AVI ", the 192-byte hdrl list, the movi list and the
        // 16-bytes-per-frame index, each list or chunk with its 8-byte header; the total must fit
        // an unsigned 32-bit field.
        long riff = 4 + (8 + 192) + (8 + movi) + (8 + idx1);
        if (riff > 0xFFFFFFFEL) throw new IOException("replay is too long for one AVI file");

        Files.createDirectories(out.getParent());
        try (OutputStream dst = new BufferedOutputStream(Files.newOutputStream(out), 1 << 16)) {
            // Holds the RIFF header, the hdrl list and the movi list header, 12 + 8 + 192 + 8 + 4
            // = 224 bytes; 192 is "hdrl" plus avih (8 + 56) plus the strl list (8 + 116).
            ByteBuffer head = ByteBuffer.allocate(12 + 8 + 192 + 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
            head.put(fcc("RIFF")).putInt((int) riff).put(fcc("AVI "));
            head.put(fcc("LIST")).putInt(192).put(fcc("hdrl"));

            head.put(fcc("avih")).putInt(56);
            // Microseconds per frame, peak data rate, flag 0x10 announcing an index, frame count,
            // one stream and the largest chunk as the suggested buffer size.
            head.putInt(1000000 / rate)
                    .putInt((int) Math.min(Integer.MAX_VALUE, largest * rate))
                    .putInt(0)
                    .putInt(0x10)
                    .putInt(frames)
                    .putInt(0)
                    .putInt(1)
                    .putInt((int) largest)
                    .putInt(replay.width)
                    .putInt(replay.height)
                    .putInt(0).putInt(0).putInt(0).putInt(0);

            head.put(fcc("LIST")).putInt(4 + 8 + 56 + 8 + 40).put(fcc("strl"));
            head.put(fcc("strh")).putInt(56);
            // Scale 1 over rate gives frames per second, and -1 leaves quality at its default.
            head.put(fcc("vids")).put(fcc("MJPG"))
                    .putInt(0).putShort((short) 0).putShort((short) 0)
                    .putInt(0)
                    .putInt(1).putInt(rate)
                    .putInt(0)
                    .putInt(frames)
                    .putInt((int) largest)
                    .putInt(-1)
                    .putInt(0)
                    .putShort((short) 0).putShort((short) 0)
                    .putShort((short) replay.width).putShort((short) replay.height);
            head.put(fcc("strf")).putInt(40);
            head.putInt(40)
                    .putInt(replay.width).putInt(replay.height)
                    .putShort((short) 1).putShort((short) 24)
                    .put(fcc("MJPG"))
                    .putInt(replay.width * replay.height * 3)
                    .putInt(0).putInt(0).putInt(0).putInt(0);

            head.put(fcc("LIST")).putInt((int) movi).put(fcc("movi"));
            dst.write(head.array(), 0, head.position());

            ByteBuffer entries = ByteBuffer.allocate((int) idx1).order(ByteOrder.LITTLE_ENDIAN);
            // Index offsets are measured from the "movi" type code, so the first chunk header sits
            // at 4.
            long offset = 4;
            byte[] fh = new byte[8];
            byte[] pad = new byte[1];
            int cachedIndex = -1;
            byte[] cached = null;
            for (int i = 0; i < frames; i++) {
                // Consecutive output frames that map to the same replay frame reuse the bytes
                // fetched last.
                if (within[i] != cachedIndex) {
                    cached = replay.jpeg(within[i]);
                    cachedIndex = within[i];
                }
                ByteBuffer.wrap(fh).order(ByteOrder.LITTLE_ENDIAN).put(fcc("00dc")).putInt(cached.length);
                dst.write(fh);
                dst.write(cached);
                if ((cached.length & 1) != 0) dst.write(pad);

                // Flag 0x10 marks each chunk as a key frame.
                entries.put(fcc("00dc")).putInt(0x10).putInt((int) offset).putInt(cached.length);
                offset += 8 + cached.length + (cached.length & 1);

                // Progress is reported on every tenth frame and always on the last, with a 1-based
                // count.
                if (progress != null && (i % 10 == 0 || i == frames - 1)) progress.update(i + 1, frames);
            }

            ByteBuffer tail = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            tail.put(fcc("idx1")).putInt((int) idx1);
            dst.write(tail.array());
            dst.write(entries.array());
        }
        return frames;
    }

    private static byte[] fcc(String code) {
        return code.getBytes(StandardCharsets.US_ASCII);
    }
}
