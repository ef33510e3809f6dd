// Stand-in for printing.PrinterLink, the client of the built-in printer and customer display
// service of the Kozen D1 (vendor SDK, served by no registry). Its only user,
// com.PRIDATIA.SMPos.PrinterSession in display mode 4, takes the shared instance, attaches it to
// the application context and sends it the display text and the startup picture, and implements
// StatusListener. This stand-in keeps the last text and picture it was sent.
package printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Layout;

public class PrinterLink {

    /** Receives the service's state after a job: a text and a code. */
    public interface StatusListener {
        void onStatus(String status, int code);
    }

    private static PrinterLink instance;

    private Context context;
    private String text;
    private Layout.Alignment alignment;
    private int textSize;
    private Bitmap bitmap;

    public static synchronized PrinterLink getInstance() {
        if (instance == null) {
            instance = new PrinterLink();
        }
        return instance;
    }

    /** Binds the link to the application; returns the link to use. */
    public synchronized PrinterLink attach(Context context) {
        this.context = context;
        return this;
    }

    /** Shows text, aligned, at the given text size. */
    public synchronized void printText(String text, Layout.Alignment alignment, int size) {
        this.text = text;
        this.alignment = alignment;
        this.textSize = size;
    }

    /** Shows a picture. */
    public synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
