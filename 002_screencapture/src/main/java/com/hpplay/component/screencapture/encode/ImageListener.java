/*
 * Turns raw RGBA frames from an ImageReader into tightly packed byte arrays and hands them to a
 * capture callback. processImage takes the newest image and counts frames for a once-a-second log.
 * Unless paused, it copies the pixels with copyImageBytes, wraps them in a direct buffer and
 * reports them with the stored width and height, code 255 and the image timestamp. copyImageBytes
 * drops the padding at the end of each row when the row stride is wider than width times four.
 * Each image that is acquired is closed afterwards, even if the copy or callback throws, so the
 * reader can reuse it.
 */
package com.hpplay.component.screencapture.encode;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ImageListener {
    private static final String LOG_TAG = "MyImageAvailableListener";
    private int width;
    private int height;


    private IScreenCaptureCallbackListener callback;
    private int frameCount = 0;
    private long lastLogTime = 0;
    /**
     * One 8-bit RGBA pixel, the layout copyImageBytes assumes for plane 0.
     */
    private final int BYTES_PER_PIXEL = 4;
    private boolean paused = false;

    public ImageListener(int width, int height,IScreenCaptureCallbackListener callback) {
        this.width = width;
        this.height = height;


        this.callback = callback;

    }


    public void processImage(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        frameCount++;

        // frameCount is reset after each log, so the logged number is the count of frames since
        // the previous log.
        if ((System.currentTimeMillis() - lastLogTime) > 1000) {
            CLog.d(LOG_TAG, " onImageAvailable "+frameCount);
            lastLogTime = System.currentTimeMillis();
            frameCount = 0;
        }
        try {

            if (!paused) {
                CLog.d(LOG_TAG, " onImageAvailable send frame");
                byte[] data = copyImageBytes(image);
                if(callback != null) {
                    ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
                    buffer.put(data);
                    buffer.position(0);

                    callback.onVideoDataCallback(buffer,width,height,255,image.getTimestamp());
                }
            }
        }catch (Exception e){
            CLog.w(LOG_TAG,e);
        }
        image.close();

    }

    /**
     * Logs the new screen size.
     *
     * @param width  New width
     * @param height New height
     */
    public void resetScreenSize(int width, int height) {
        CLog.i(LOG_TAG, "resetScreenSize width" + width + ";height:" + height);

    }



    /**
     * Prevents sending frames to the encoder. The image is still processed.
     *
     * @param pause True to pause.
     */
    public void setPaused(boolean pause) {
        CLog.i(LOG_TAG, "setPause: " + pause);
        paused = pause;
    }

    public boolean isPaused() {
        return paused;
    }

    private byte[] copyImageBytes(Image image) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int rowStride = planes[0].getRowStride();
        // Output has no row padding: a 720x1280 image gives 720 * 1280 * 4 = 3,686,400 bytes.
        byte[] bytes = new byte[imageHeight*imageWidth*BYTES_PER_PIXEL];
        // Rows are already unpadded, so the whole plane is read in one get.
        if(rowStride == imageWidth * BYTES_PER_PIXEL){
            buffer.get(bytes);
        }else {
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            byte[] rowBuffer = new byte[rowStride];
            int length = imageWidth * BYTES_PER_PIXEL;
            // For each row, read one full stride, or what is left for the last row, and keep only
            // the first width * 4 bytes.
            for(int row =0;row<imageHeight;row++){
                // The last row usually has no padding after it.
                buffer.get(rowBuffer, 0, Math.min(rowStride, buffer.remaining()));
                byteBuffer.put(rowBuffer,0,length);
            }
        }
        return bytes;
    }
}
