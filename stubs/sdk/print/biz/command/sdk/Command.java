// Stand-in for the printer vendor's SDK (not available): fixed ESC/POS command bytes.
package print.biz.command.sdk;

public class Command {

    /** ESC @: initialise the printer. */
    public static final byte[] ESC_Init = {0x1B, 0x40};

    /** LF: print the buffer and feed one line. */
    public static final byte[] LF = {0x0A};
}
