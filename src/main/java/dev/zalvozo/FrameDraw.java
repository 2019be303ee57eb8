package dev.zalvozo;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import net.minecraft.class_332;

/** Converts a frame image into horizontal color runs on a coarse grid, and paints them. */
public final class FrameDraw {
    private FrameDraw() {}

    // Growable run list; capacity doubles when full.
    public static final class Runs {
        public int[] x = new int[256];
        public int[] y = new int[256];
        public int[] w = new int[256];
        public int[] color = new int[256];   // opaque ARGB
        public int n;
        public int cols;   // grid width the runs were coalesced onto
        public int rows;   // grid height, same coordinate space as y

        /**
         * Forces alpha to 0xFF. Capacity starts at 256, so doubling never gets stuck at zero.
         */
        void add(int rx, int ry, int rw, int c) {
            if (n == x.length) {
                int cap = n * 2;
                x = Arrays.copyOf(x, cap); y = Arrays.copyOf(y, cap);
                w = Arrays.copyOf(w, cap); color = Arrays.copyOf(color, cap);
            }
            x[n] = rx; y[n] = ry; w[n] = rw; color[n] = 0xFF000000 | c; n++;
        }
    }

    /** Downsample {@code img} to a {@code cols x rows} grid and coalesce horizontal runs of
     *  similar (quantized) color into a new {@link Runs}. */
    public static Runs build(BufferedImage img, int cols, int rows) {
        Runs out = new Runs();
        out.cols = cols;
        out.rows = rows;
        int iw = img.getWidth(), ih = img.getHeight();
        int[] px = img.getRGB(0, 0, iw, ih, null, 0, iw);
        for (int gy = 0; gy < rows; gy++) {
            // Each cell covers at least one source row, even when rows exceeds the image height.
            // For example, ih=100, rows=30, gy=0 gives rows 0 to 2.
            int sy0 = gy * ih / rows, sy1 = Math.max(sy0 + 1, (gy + 1) * ih / rows);
            // -1 means no run is open. Quantized colors fit in 24 bits, so they are never
            // negative.
            int runX = 0, runColor = -1;
            // column `cols` is a sentinel that flushes the final run.
            for (int gx = 0; gx <= cols; gx++) {
                // -2 equals neither -1 nor a real color, so the extra column always closes the
                // open run.
                int c = -2; // sentinel: differs from anything
                if (gx < cols) {
                    int sx0 = gx * iw / cols, sx1 = Math.max(sx0 + 1, (gx + 1) * iw / cols);
                    int rr = 0, gg = 0, bb = 0, n = 0;
                    // sample a sub-grid within the cell to bound the cost
                    int stepY = Math.max(1, (sy1 - sy0) / 2), stepX = Math.max(1, (sx1 - sx0) / 2);
                    for (int sy = sy0; sy < sy1; sy += stepY)
                        for (int sx = sx0; sx < sx1; sx += stepX) {
                            int p = px[sy * iw + sx];
                            rr += (p >> 16) & 0xFF; gg += (p >> 8) & 0xFF; bb += p & 0xFF; n++;
                        }
                    // quantize to 16 levels/channel to coalesce near-equal neighbors
                    c = ((((rr / n) >> 4) << 4 | 8) << 16) | ((((gg / n) >> 4) << 4 | 8) << 8) | (((bb / n) >> 4) << 4 | 8);
                }
                if (c != runColor) {
                    if (runColor >= 0) out.add(runX, gy, gx - runX, runColor);
                    runX = gx; runColor = c;
                }
            }
        }
        return out;
    }

    /** Paint the runs: each grid cell is {@code scale} screen px square, with the grid's
     *  top-left at ({@code originX}, {@code originY}). */
    public static void draw(class_332 g, Runs r, int originX, int originY, int scale) {
        for (int i = 0; i < r.n; i++) {
            int x1 = originX + r.x[i] * scale;
            int y1 = originY + r.y[i] * scale;
            // The right edge is computed from grid units, so adjacent runs meet with no gap or
            // overlap.
            g.method_25294(x1, y1, originX + (r.x[i] + r.w[i]) * scale, y1 + scale, r.color[i]);
        }
    }
}
