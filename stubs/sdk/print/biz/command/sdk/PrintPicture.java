// Stand-in for the printer vendor's SDK (not available): a Bitmap as an ESC/POS raster image.
package print.biz.command.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PrintPicture {

    /**
     * GS v 0 m xL xH yL yH d...: the bitmap scaled to widthDots wide (height in proportion),
     * each pixel turned to gray and printed black when darker than the middle. Transparent
     * pixels count as white. mode is the raster mode m (0 normal, 1 double width, 2 double
     * height, 3 both).
     */
    public static byte[] POS_PrintBMP(Bitmap bitmap, int widthDots, int mode) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int width = widthDots;
        int height = Math.max(1, Math.round((float) srcHeight * width / srcWidth));
        int[] pixels = new int[srcWidth * srcHeight];
        bitmap.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[8 + rowBytes * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) (mode & 3);
        data[4] = (byte) (rowBytes & 0xFF);
        data[5] = (byte) ((rowBytes >> 8) & 0xFF);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) ((height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            int sy = Math.min(srcHeight - 1, y * srcHeight / height);
            for (int x = 0; x < width; x++) {
                int sx = Math.min(srcWidth - 1, x * srcWidth / width);
                if (isDark(pixels[sy * srcWidth + sx])) {
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    private static boolean isDark(int color) {
        if (Color.alpha(color) < 128) {
            return false;
        }
        int gray = (Color.red(color) * 299 + Color.green(color) * 587
                + Color.blue(color) * 114) / 1000;
        return gray < 128;
    }
}
