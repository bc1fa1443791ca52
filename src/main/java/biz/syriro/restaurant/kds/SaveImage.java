/*
 * Writes a bitmap as a PNG named name plus ".png" into the shared pictures directory, creating it
 * when absent; false for a null bitmap, a directory that can't be made, or any I/O error.
 */
package biz.syriro.restaurant.kds;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves a bitmap as a PNG file, under the given name, in the device's pictures folder. */
public class SaveImage {
    public boolean storeImage(Bitmap bitmap, String name) {
        if (bitmap == null) {
            return false;
        }
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            // PNG is lossless, so the quality of 100 is ignored; the result is compress's own
            // success flag.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
