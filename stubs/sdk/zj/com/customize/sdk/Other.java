// Stand-in for the printer vendor's SDK (not available): draws a line of print text into a bitmap.
package zj.com.customize.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class Other {

    /**
     * The text drawn in black on white, textSize high, into a bitmap as wide as the paper (384
     * dots for 58 mm, else 576). Each line of text takes lineHeight dots; text wider than the
     * paper wraps onto further lines (at a space when there is one), and '\n' starts a new line.
     * base (the caller's picture, may be null) is not drawn: only the text is printed.
     */
    public static Bitmap createAppIconText(Bitmap base, String text, int textSize, boolean is58mm,
            int lineHeight) {
        int width = is58mm ? 384 : 576;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);

        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            do {
                int count = Math.max(1, paint.breakText(rest, true, width, null));
                if (count < rest.length()) {
                    int space = rest.lastIndexOf(' ', count);
                    if (space > 0) {
                        count = space + 1;
                    }
                }
                count = Math.min(count, rest.length());
                lines.add(rest.substring(0, count));
                rest = rest.substring(count);
            } while (!rest.isEmpty());
        }

        int height = Math.max(1, lineHeight);
        Bitmap bitmap = Bitmap.createBitmap(width, height * lines.size(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int offset = (height - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), 0, i * height + offset, paint);
        }
        return bitmap;
    }
}
