// Stand-in for the printer vendor's SDK (not available): builds ESC/POS command bytes.
package print.biz.command.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class PrinterCommand {

    /** ESC @: initialise the printer. */
    public static byte[] POS_Set_PrtInit() {
        return new byte[] {0x1B, 0x40};
    }

    /** ESC 3 n: line spacing of n dots. */
    public static byte[] POS_Set_LineSpace(int dots) {
        return new byte[] {0x1B, 0x33, (byte) clamp(dots, 255)};
    }

    /** ESC J n: print the buffer and feed the paper n dots. */
    public static byte[] POS_Set_PrtAndFeedPaper(int dots) {
        return new byte[] {0x1B, 0x4A, (byte) clamp(dots, 255)};
    }

    /** GS V 66 n: feed to the cutting position plus n dots, then cut. */
    public static byte[] POS_Set_Cut(int dots) {
        return new byte[] {0x1D, 0x56, 0x42, (byte) clamp(dots, 255)};
    }

    /**
     * The text encoded in the charset, preceded by ESC t (code page), GS ! (character size:
     * widthTimes and heightTimes are the extra magnification, 0 = normal .. 7) and ESC M (font),
     * and followed by GS ! 0 and ESC M 0 so that what comes next prints at the normal size and
     * font.
     */
    public static byte[] POS_Print_Text(String text, String charset, int codepage,
            int widthTimes, int heightTimes, int fontType) {
        int size = clamp(widthTimes, 7) << 4 | clamp(heightTimes, 7);
        byte[][] parts = {
            {0x1B, 0x74, (byte) clamp(codepage, 255)},
            {0x1D, 0x21, (byte) size},
            {0x1B, 0x4D, (byte) clamp(fontType, 255)},
            text.getBytes(Charset.forName(charset)),
            {0x1D, 0x21, 0x00},
            {0x1B, 0x4D, 0x00}
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static int clamp(int n, int max) {
        return Math.min(Math.max(n, 0), max);
    }
}
