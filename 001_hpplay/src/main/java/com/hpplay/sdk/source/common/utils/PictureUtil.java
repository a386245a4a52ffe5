/*
 * Reads pictures for pushing at a reduced size. Each decode first reads only the bounds, then
 * sampleSize picks a power-of-two reduction, and the picture is decoded again at that size.
 * compressBitmap also reads the EXIF orientation and rotates the result upright. savePicture
 * writes raw bytes to a path and replaces any file already there. Read and write errors are
 * logged.
 */
package com.hpplay.sdk.source.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.hpplay.sdk.source.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pictures for pushing: read scaled down to a size, turned upright, saved.
 */
public class PictureUtil {
    private static final String TAG = "PictureUtil";

    public static void savePicture(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * The picture at uri, decoded at the largest power-of-two reduction that still covers
     * width x height.
     */
    public static Bitmap zoomBitmap(Uri uri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only decode uses up the stream, so the full decode opens the uri a second
            // time.
            try (InputStream in = HapplayUtils.getApplication().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // When the bounds decode fails, outWidth and outHeight stay at -1, so the sample stays
            // 1.
            options.inSampleSize = sampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            try (InputStream in = HapplayUtils.getApplication().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * The picture at path, reduced as zoomBitmap does and turned upright.
     */
    public static Bitmap compressBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Fills only outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int degree = readPictureDegree(path);
        // Rotation is skipped when decoding failed (null) or the EXIF data asks for none.
        return bitmap == null || degree == 0 ? bitmap : rotaingImageView(degree, bitmap);
    }

    private static int sampleSize(BitmapFactory.Options options, int width, int height) {
        int sample = 1;
        // Doubles while halving again still covers the target. Example: a 4000x3000 picture with a
        // 1000x750 target goes to sample 2 (2000x1500), then 4 (1000x750), and stops before 8 (500
        // < 1000), so it returns 4.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * The rotation the picture's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int readPictureDegree(String path) {
        try {
            // A missing tag reads as normal and gives 0; flipped and transposed orientations also
            // fall to the default 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
            return 0;
        }
    }

    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The rotation is applied while a new bitmap is copied, with filtering on. For 90 or 270
        // the result has width and height swapped, and the input bitmap is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
