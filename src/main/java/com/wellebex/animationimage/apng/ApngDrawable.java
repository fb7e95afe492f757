/*
 * Turns an APNG or plain PNG file into a self-animating Drawable. decode splits the file into
 * FrameControl records, rebuilds each frame as a standalone PNG through buildFramePng, and
 * composites it onto one full-size canvas whose snapshot becomes an output frame. At runtime draw
 * starts playback, and run advances mCurrentFrame and reposts itself with that frame's delay until
 * the play limit is reached.
 */
package com.wellebex.animationimage.apng;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.wellebex.gmubase.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * APNG 动画Drawable。解码时按 acTL/fcTL/fdAT 块把每一帧拼成独立的PNG解码，
 * 再按帧的偏移、blend_op、dispose_op 合成为整幅画面；绘制时按帧延时逐帧播放，
 * 播放次数到达上限(acTL 的 num_plays，或 setLoopLimit)后停在最后一帧。
 */
public class ApngDrawable extends Drawable implements Animatable, Runnable {

    private static final String TAG = "ApngDrawable";
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /**
     * fcTL dispose_op values: 0 leaves the canvas as drawn, 1 clears the frame region afterwards,
     * and 2 restores the canvas from before the frame.
     */
    private static final int DISPOSE_OP_NONE = 0;
    private static final int DISPOSE_OP_BACKGROUND = 1;
    private static final int DISPOSE_OP_PREVIOUS = 2;
    /**
     * Blend op 0 replaces the frame region, so that region is cleared first; other values draw
     * over what is there.
     */
    private static final int BLEND_OP_SOURCE = 0;

    /**
     * Composited full-size snapshots; mDelays gives each one's milliseconds at the same index.
     */
    private final Bitmap[] mFrames;
    private final int[] mDelays;
    private final int mWidth;
    private final int mHeight;
    /**
     * Play count from acTL, where 0 means endless; a plain PNG gets 1.
     */
    private final int mNumPlays;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * -1 defers to mNumPlays; any value of 0 or more overrides it.
     */
    private int mLoopLimit = -1;
    private int mCurrentFrame = 0;
    /**
     * Neither start nor stop resets this count of wraps.
     */
    private int mPlayedLoops = 0;
    private boolean mRunning = false;
    private boolean mFinished = false;

    private ApngDrawable(Bitmap[] frames, int[] delays, int width, int height, int numPlays) {
        mFrames = frames;
        mDelays = delays;
        mWidth = width;
        mHeight = height;
        mNumPlays = numPlays;
    }

    /**
     * 解码APNG文件；失败时返回没有帧的Drawable(不绘制任何内容，getLastFrameDrawable 为 null)
     */
    public static ApngDrawable fromFile(String path) {
        // Any exception, including an index error from a short acTL or fcTL body, yields a 0x0
        // drawable that draws nothing.
        try {
            return decode(readFile(path));
        } catch (Exception e) {
            LogUtils.e(TAG, "decode apng fail: " + path + " " + e.getMessage());
            return new ApngDrawable(new Bitmap[0], new int[0], 0, 0, 0);
        }
    }

    /**
     * 最后一帧的静态图
     */
    public Drawable getLastFrameDrawable() {
        if (mFrames.length == 0) {
            return null;
        }
        return new BitmapDrawable(Resources.getSystem(), mFrames[mFrames.length - 1]);
    }

    /**
     * 播放次数上限，0 为无限循环
     */
    public void setLoopLimit(int loopLimit) {
        // Read at the next wrap in run; a negative value defers to the file's play count.
        mLoopLimit = loopLimit;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mFrames.length == 0) {
            return;
        }
        // mFinished keeps a drawable that reached its limit from restarting here.
        if (!mRunning && !mFinished) {
            start();
        }
        canvas.drawBitmap(mFrames[mCurrentFrame], null, getBounds(), mPaint);
    }

    @Override
    public void start() {
        // A single frame has nothing to animate, so nothing is scheduled.
        if (mRunning || mFrames.length < 2) {
            return;
        }
        mRunning = true;
        mFinished = false;
        // scheduleSelf goes through the Drawable callback, so ticks arrive only while a host is
        // attached.
        scheduleSelf(this, SystemClock.uptimeMillis() + mDelays[mCurrentFrame]);
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void run() {
        if (!mRunning) {
            return;
        }
        int next = mCurrentFrame + 1;
        // With 3 frames and a limit of 2, the first wrap counts 1 and restarts at frame 0; the
        // second counts 2 and stops with frame 2 shown.
        if (next >= mFrames.length) {
            mPlayedLoops++;
            int limit = mLoopLimit >= 0 ? mLoopLimit : mNumPlays;
            // A limit of 0 never matches, so such an animation loops until stop.
            if (limit > 0 && mPlayedLoops >= limit) {
                // 停在最后一帧
                mRunning = false;
                mFinished = true;
                return;
            }
            next = 0;
        }
        mCurrentFrame = next;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + mDelays[mCurrentFrame]);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        // readFully throws EOFException if fewer bytes than File.length() arrive; fromFile catches
        // it.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * 一帧的 fcTL 信息和图像数据(IDAT 或去掉序号的 fdAT 数据)
     */
    private static class FrameControl {
        int width, height, xOffset, yOffset, delayMs, disposeOp, blendOp;
        final List<byte[]> data = new ArrayList<>();
    }

    private static ApngDrawable decode(byte[] png) throws IOException {
        if (png.length < 8 || !Arrays.equals(Arrays.copyOf(png, 8), PNG_SIGNATURE)) {
            throw new IOException("not a png");
        }
        byte[] ihdr = null;
        int numPlays = 0;
        boolean idatSeen = false;
        List<String> sharedTypes = new ArrayList<>();
        List<byte[]> sharedData = new ArrayList<>();
        List<FrameControl> frames = new ArrayList<>();
        FrameControl current = null;

        // A chunk is a 4-byte length, a 4-byte type, the body and a 4-byte CRC, 12 + length bytes
        // in all; the CRC is not checked.
        int pos = 8;
        while (pos + 8 <= png.length) {
            int length = readInt(png, pos);
            String type = new String(png, pos + 4, 4, "US-ASCII");
            // A length with its top bit set reads as negative; the bound check keeps copyOfRange
            // inside the array.
            if (length < 0 || pos + 12 + length > png.length) {
                throw new IOException("bad chunk " + type);
            }
            byte[] data = Arrays.copyOfRange(png, pos + 8, pos + 8 + length);
            pos += 12 + length;
            if ("IHDR".equals(type)) {
                ihdr = data;
            } else if ("acTL".equals(type)) {
                numPlays = readInt(data, 4);
            } else if ("fcTL".equals(type)) {
                current = new FrameControl();
                // fcTL body: width at 4, height 8, x 12, y 16, 16-bit delay numerator 20 and
                // denominator 22, dispose op 24, blend op 25.
                current.width = readInt(data, 4);
                current.height = readInt(data, 8);
                current.xOffset = readInt(data, 12);
                current.yOffset = readInt(data, 16);
                int delayNum = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
                int delayDen = ((data[22] & 0xff) << 8) | (data[23] & 0xff);
                // A zero denominator means hundredths: numerator 5 gives 5 * 1000 / 100 = 50 ms,
                // while numerator 1 over 30 gives 33 ms; results under 10 ms are raised to 10.
                if (delayDen == 0) {
                    delayDen = 100;
                }
                current.delayMs = Math.max(10, delayNum * 1000 / delayDen);
                current.disposeOp = data[24];
                current.blendOp = data[25];
                frames.add(current);
            } else if ("IDAT".equals(type)) {
                idatSeen = true;
                // 只有 fcTL 在 IDAT 之前时，默认图像才是动画的第一帧
                if (current != null && frames.size() == 1) {
                    current.data.add(data);
                }
            } else if ("fdAT".equals(type)) {
                if (current != null) {
                    // The first 4 bytes of fdAT are a sequence number; the rest has the form of an
                    // IDAT body.
                    current.data.add(Arrays.copyOfRange(data, 4, data.length));
                }
            } else if ("IEND".equals(type)) {
                break;
            } else if (!idatSeen) {
                // PLTE、tRNS 等在图像数据之前的块，每一帧都要带上
                sharedTypes.add(type);
                // Unknown chunks after the first IDAT are not copied into frame PNGs.
                sharedData.add(data);
            }
        }
        if (ihdr == null) {
            throw new IOException("no IHDR");
        }
        int width = readInt(ihdr, 0);
        int height = readInt(ihdr, 4);

        if (frames.isEmpty()) {
            // 普通PNG：只有一帧
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (bitmap == null) {
                throw new IOException("decode png fail");
            }
            return new ApngDrawable(new Bitmap[]{bitmap}, new int[]{0}, width, height, 1);
        }

        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        List<Bitmap> outFrames = new ArrayList<>();
        List<Integer> outDelays = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            FrameControl frame = frames.get(i);
            // An fcTL with no image data adds no output frame.
            if (frame.data.isEmpty()) {
                continue;
            }
            byte[] framePng = buildFramePng(ihdr, frame, sharedTypes, sharedData);
            Bitmap frameBitmap = BitmapFactory.decodeByteArray(framePng, 0, framePng.length);
            int disposeOp = frame.disposeOp;
            // Before the first output frame there is no earlier state, so restore-previous acts as
            // clear-region.
            if (outFrames.isEmpty() && disposeOp == DISPOSE_OP_PREVIOUS) {
                disposeOp = DISPOSE_OP_BACKGROUND;
            }
            Bitmap previous = disposeOp == DISPOSE_OP_PREVIOUS ? canvasBitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
            // A frame that fails to decode still gets a snapshot and a delay below, keeping frames
            // and delays aligned.
            if (frameBitmap != null) {
                if (frame.blendOp == BLEND_OP_SOURCE) {
                    clearRegion(canvas, frame);
                }
                canvas.drawBitmap(frameBitmap, frame.xOffset, frame.yOffset, null);
                frameBitmap.recycle();
            }
            // Disposal touches only the canvas, never this copy.
            outFrames.add(canvasBitmap.copy(Bitmap.Config.ARGB_8888, false));
            outDelays.add(frame.delayMs);
            if (disposeOp == DISPOSE_OP_BACKGROUND) {
                clearRegion(canvas, frame);
            } else if (disposeOp == DISPOSE_OP_PREVIOUS && previous != null) {
                // Clearing first matters because drawing the saved copy blends over frame pixels
                // where the copy is transparent.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(previous, 0, 0, null);
                previous.recycle();
            }
        }
        canvasBitmap.recycle();
        if (outFrames.isEmpty()) {
            throw new IOException("no frame data");
        }
        int[] delays = new int[outDelays.size()];
        for (int i = 0; i < delays.length; i++) {
            delays[i] = outDelays.get(i);
        }
        return new ApngDrawable(outFrames.toArray(new Bitmap[0]), delays, width, height, numPlays);
    }

    /**
     * save and restore keep the clip from sticking to later drawing.
     */
    private static void clearRegion(Canvas canvas, FrameControl frame) {
        canvas.save();
        canvas.clipRect(frame.xOffset, frame.yOffset, frame.xOffset + frame.width, frame.yOffset + frame.height);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.restore();
    }

    /**
     * 一帧拼成独立PNG：IHDR(宽高换成帧的宽高) + 共享块 + IDAT + IEND
     */
    private static byte[] buildFramePng(byte[] ihdr, FrameControl frame, List<String> sharedTypes, List<byte[]> sharedData) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PNG_SIGNATURE);
        // Only the size fields change; the other IHDR fields are kept from the file.
        byte[] frameHeader = ihdr.clone();
        writeInt(frameHeader, 0, frame.width);
        writeInt(frameHeader, 4, frame.height);
        writeChunk(out, "IHDR", frameHeader);
        for (int i = 0; i < sharedTypes.size(); i++) {
            writeChunk(out, sharedTypes.get(i), sharedData.get(i));
        }
        // PNG allows image data split over several IDAT chunks.
        for (byte[] data : frame.data) {
            writeChunk(out, "IDAT", data);
        }
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] length = new byte[4];
        writeInt(length, 0, data.length);
        out.write(length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.write(typeBytes);
        out.write(data);
        // The CRC covers type and body but not the length.
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        // The int cast keeps the 32 bits of the unsigned value held in the long.
        writeInt(crcBytes, 0, (int) crc.getValue());
        out.write(crcBytes);
    }

    /**
     * Big-endian; masking with 0xff stops sign extension, so bytes 00 00 01 2C give 300.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
