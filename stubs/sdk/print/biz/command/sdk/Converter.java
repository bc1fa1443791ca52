// Stand-in for the printer vendor's SDK (not available): draws text into bitmaps for printing.
package print.biz.command.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Each bitmap is white with the text drawn in the given color; lines are split at '\n'.
 * padding is the blank space, in dots, kept around the text.
 */
public class Converter {

    /** The text as wide as its longest line. */
    public Bitmap textAsBitmap(String text, int textSize, int padding, int color,
            Typeface typeface) {
        Paint paint = paint(textSize, color, typeface);
        String[] lines = text.split("\n", -1);
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        Bitmap bitmap = blank((int) Math.ceil(width) + 2 * padding,
                lines.length * lineHeight(paint) + 2 * padding);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], padding, baseline(paint, padding, i), paint);
        }
        return bitmap;
    }

    /** The text centred across paperWidth dots. */
    public Bitmap textCenterAsBitmap(String text, int paperWidth, int textSize, int padding,
            int color, Typeface typeface) {
        Paint paint = paint(textSize, color, typeface);
        String[] lines = text.split("\n", -1);
        Bitmap bitmap = blank(paperWidth, lines.length * lineHeight(paint) + 2 * padding);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            float x = (paperWidth - paint.measureText(lines[i])) / 2;
            canvas.drawText(lines[i], x, baseline(paint, padding, i), paint);
        }
        return bitmap;
    }

    /** One line: left at the left edge, right at the right edge, one text size apart. */
    public Bitmap textColAsBitmap(String left, String right, int textSize, int padding,
            int color, Typeface typeface) {
        Paint paint = paint(textSize, color, typeface);
        float leftWidth = paint.measureText(left);
        float rightWidth = paint.measureText(right);
        int width = (int) Math.ceil(leftWidth + textSize + rightWidth) + 2 * padding;
        Bitmap bitmap = blank(width, lineHeight(paint) + 2 * padding);
        Canvas canvas = new Canvas(bitmap);
        float y = baseline(paint, padding, 0);
        canvas.drawText(left, padding, y, paint);
        canvas.drawText(right, width - padding - rightWidth, y, paint);
        return bitmap;
    }

    private static Paint paint(int textSize, int color, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTypeface(typeface);
        return paint;
    }

    private static int lineHeight(Paint paint) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        return Math.max(1, metrics.descent - metrics.ascent);
    }

    private static float baseline(Paint paint, int padding, int line) {
        return padding + line * lineHeight(paint) - paint.getFontMetricsInt().ascent;
    }

    private static Bitmap blank(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }
}
