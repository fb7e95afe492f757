/*
 * Builds small APNG files byte by byte and checks how ApngParser and ApngDrawable read them.
 * apng() assembles the chunks: chunk() frames data with length and CRC, ints() writes big-endian
 * numbers and pixels() compresses frame data. Each test writes the bytes to a temporary file and
 * draws the result into a 4x4 bitmap through pixel() to read colours back.
 */
package com.wellebex.animationimage.apng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.wellebex.animationimage.apng.decode.ApngParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** APNG decoding: acTL/fcTL/fdAT frames composed by offset, blend and dispose; loop limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApngDrawableTest {

    /**
     * Gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An APNG 4x4 canvas; each frame {w, h, x, y, argb, dispose, blend}; the first frame is the IDAT. */
    public static byte[] apng(int numPlays, int[]... frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ints(new int[]{4, 4}, new byte[]{8, 6, 0, 0, 0}));
        // acTL holds the frame count and the play count. In APNG a play count of 0 means play
        // forever, which twoFrameApng uses.
        chunk(out, "acTL", ints(new int[]{frames.length, numPlays}, new byte[0]));
        // fcTL and fdAT share one sequence counter, and IDAT takes none. With two frames the fcTLs
        // get 0 and 1 and the fdAT gets 2.
        int seq = 0;
        for (int i = 0; i < frames.length; i++) {
            int[] f = frames[i];
            chunk(out, "fcTL", fctl(seq++, f[0], f[1], f[2], f[3], f[5], f[6]));
            byte[] data = pixels(f[0], f[1], f[4]);
            // The first frame's data goes in IDAT, which is also the still image a plain PNG
            // reader shows. Each fdAT holds its 4-byte sequence number followed by the compressed
            // pixels.
            if (i == 0) {
                chunk(out, "IDAT", data);
            } else {
                byte[] fdat = new byte[data.length + 4];
                System.arraycopy(ints(new int[]{seq++}, new byte[0]), 0, fdat, 0, 4);
                System.arraycopy(data, 0, fdat, 4, data.length);
                chunk(out, "fdAT", fdat);
            }
        }
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** 4x4 red, then a 2x2 blue at (2,2) blended over it. */
    public static byte[] twoFrameApng() throws Exception {
        return apng(0, new int[]{4, 4, 0, 0, 0xFFFF0000, 0, 0}, new int[]{2, 2, 2, 2, 0xFF0000FF, 0, 1});
    }

    private static byte[] fctl(int seq, int w, int h, int x, int y, int dispose, int blend) {
        byte[] b = ints(new int[]{seq, w, h, x, y}, new byte[]{0, 10, 0, 100, (byte) dispose, (byte) blend});
        return b;
    }

    private static byte[] ints(int[] values, byte[] tail) {
        // Example: values {4, 4} with an empty tail give 00 00 00 04 00 00 00 04, and any tail
        // follows at offset values.length * 4.
        byte[] b = new byte[values.length * 4 + tail.length];
        for (int i = 0; i < values.length; i++) {
            b[i * 4] = (byte) (values[i] >>> 24);
            b[i * 4 + 1] = (byte) (values[i] >>> 16);
            b[i * 4 + 2] = (byte) (values[i] >>> 8);
            b[i * 4 + 3] = (byte) values[i];
        }
        System.arraycopy(tail, 0, b, values.length * 4, tail.length);
        return b;
    }

    private static byte[] pixels(int w, int h, int argb) {
        // Each row is one filter byte left at 0 followed by four bytes per pixel, so a 4x4 frame
        // has 4 * 17 = 68 raw bytes.
        byte[] raw = new byte[h * (1 + w * 4)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * (1 + w * 4) + 1 + x * 4;
                // The ARGB int is written in R, G, B, A order, so 0xFF0000FF becomes 00 00 FF FF.
                raw[p] = (byte) (argb >> 16);
                raw[p + 1] = (byte) (argb >> 8);
                raw[p + 2] = (byte) argb;
                raw[p + 3] = (byte) (argb >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[1024];
        // One deflate call is enough here, because the raw data for these frames is at most 68
        // bytes and finish() was called before it.
        int n = deflater.deflate(buf);
        byte[] result = new byte[n];
        System.arraycopy(buf, 0, result, 0, n);
        return result;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        // The length counts only the data, while the CRC covers the type and the data.
        out.write(ints(new int[]{data.length}, new byte[0]));
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(ints(new int[]{(int) crc.getValue()}, new byte[0]));
    }

    static String write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getAbsolutePath();
    }

    /**
     * Bounds match the 4x4 bitmap. getPixel returns ARGB, so a fully transparent pixel reads 0 and
     * opaque red reads Color.RED.
     */
    private static int pixel(Drawable drawable, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void lastFrameIsComposedFromAllFrames() throws Exception {
        String path = write(tmp.newFile("a.png"), twoFrameApng());
        assertTrue(ApngParser.isApng(path));
        ApngDrawable apng = ApngDrawable.fromFile(path);
        assertEquals(4, apng.getIntrinsicWidth());
        Drawable last = apng.getLastFrameDrawable();
        assertTrue(last instanceof BitmapDrawable);
        // (0,0) keeps frame one's red, because frame two covers only (2,2) to (3,3).
        assertEquals(Color.RED, pixel(last, 0, 0));
        assertEquals(Color.BLUE, pixel(last, 3, 3));
    }

    @Test
    public void plainPngAndBrokenFilesAreNotAnimated() throws Exception {
        byte[] apng = twoFrameApng();
        // drop acTL (12 + 8 bytes after signature and IHDR) to get a plain png
        byte[] plain = new byte[apng.length - 20];
        // The 8-byte signature plus the 25-byte IHDR (length 4, type 4, data 13, CRC 4) put acTL
        // at byte 33. It ends at 53, so the copy skips bytes 33 through 52.
        System.arraycopy(apng, 0, plain, 0, 33);
        System.arraycopy(apng, 53, plain, 33, apng.length - 53);
        assertFalse(ApngParser.isApng(write(tmp.newFile("p.png"), plain)));
        assertFalse(ApngParser.isApng(write(tmp.newFile("x.png"), new byte[]{1, 2, 3})));
        // A missing file is not an APNG, and fromFile still returns a drawable whose last frame is
        // null rather than throwing.
        assertFalse(ApngParser.isApng(tmp.getRoot() + "/missing.png"));
        assertNull(ApngDrawable.fromFile(tmp.getRoot() + "/missing.png").getLastFrameDrawable());
    }

    @Test
    public void disposeAndBlendOpsApplyBetweenFrames() throws Exception {
        // blue at (2,2) disposed to background; green at (0,0) disposed to previous (red again);
        // a transparent pixel at (3,0) with blend source replaces the red there
        ApngDrawable apng = ApngDrawable.fromFile(write(tmp.newFile("d.png"), apng(0,
                new int[]{4, 4, 0, 0, 0xFFFF0000, 0, 0}, new int[]{2, 2, 2, 2, 0xFF0000FF, 1, 1},
                new int[]{1, 1, 0, 0, 0xFF00FF00, 2, 1}, new int[]{1, 1, 3, 0, 0x00000000, 0, 0})));
        Drawable last = apng.getLastFrameDrawable();
        // (3,3) reads 0 because blue's region was cleared to transparent. (1,1) lies outside every
        // later frame and keeps red.
        assertEquals(0, pixel(last, 3, 3));
        assertEquals(Color.RED, pixel(last, 0, 0));
        assertEquals(0, pixel(last, 3, 0));
        assertEquals(Color.RED, pixel(last, 1, 1));
    }

    @Test
    public void loopLimitStopsOnTheLastFrame() throws Exception {
        ApngDrawable apng = ApngDrawable.fromFile(write(tmp.newFile("l.png"), twoFrameApng()));
        apng.setLoopLimit(1);
        final Handler handler = new Handler(Looper.getMainLooper());
        // The callback posts each frame step to the main looper with the drawable as its token, so
        // idling the looper advances the animation.
        apng.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) {
            }

            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                handler.postAtTime(what, who, when);
            }

            public void unscheduleDrawable(Drawable who, Runnable what) {
                handler.removeCallbacks(what, who);
            }
        });
        // The first draw shows frame one, red at (3,3), and starts the animation. One second
        // later, with a loop limit of 1, it has stopped on the composed last frame, with blue
        // there.
        assertEquals(Color.RED, pixel(apng, 3, 3));
        assertTrue(apng.isRunning());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(apng.isRunning());
        assertEquals(Color.BLUE, pixel(apng, 3, 3));
    }
}
