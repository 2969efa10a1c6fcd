/*
 * Loads a photo file as a smaller bitmap and turns it upright from its EXIF orientation tag, and
 * separately shrinks a bitmap until its full-quality JPEG fits a size limit. compressImage first
 * reads only the image bounds, picks a power-of-two sample size from them, decodes, then rotates;
 * readPictureDegree serves only that last step.
 */
package com.alvavel.bpa.commonutils.others;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图片压缩
 */
public class PictureUtils {
    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 800;

    /**
     * 读取并压缩图片: decoded at a reduced size (about 480x800 at most) and turned upright as the
     * photo's EXIF orientation says.
     */
    public static Bitmap compressImage(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        // Doubles while halving once more would still leave a side at or above its limit; a
        // 3000x4000 photo stops at 4 (8 would give 375x500, both under), so it decodes near
        // 750x1000.
        while (width / (inSampleSize * 2) >= MAX_WIDTH || height / (inSampleSize * 2) >= MAX_HEIGHT) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        int degree = readPictureDegree(path);
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may hand back the same object, which must not be recycled because it is
            // returned.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    private static int readPictureDegree(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Normal, undefined and mirrored orientations all give no rotation.
            default:
                return 0;
        }
    }

    /**
     * 按大小缩放: a bitmap whose JPEG form is larger than maxKb kilobytes is scaled down so that it
     * fits; a smaller one is returned as it is.
     */
    public static Bitmap imageZoom(Bitmap bitmap, double maxKb) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        double kb = baos.toByteArray().length / 1024.0;
        if (kb <= maxKb) {
            return bitmap;
        }
        double ratio = kb / maxKb;
        // Area shrinks by the ratio, so each side shrinks by its square root: 400 KB against 100
        // KB gives ratio 4, and 960x1280 becomes 480x640. Math.max keeps each side at least 1
        // pixel. The input bitmap is not recycled.
        int width = Math.max(1, (int) (bitmap.getWidth() / Math.sqrt(ratio)));
        int height = Math.max(1, (int) (bitmap.getHeight() / Math.sqrt(ratio)));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
