// Stand-in for the ZCS SmartPos SDK's Printer (the terminal's device API): a 58 mm thermal printer.
// It keeps what a job appends (text with size, alignment and style; bitmaps by size; QR contents;
// raw bytes), and setPrintStart hands the finished job to printedJobs and to the log.
package com.zcs.sdk;

import android.graphics.Bitmap;
import android.text.Layout;
import android.util.Log;
import com.zcs.sdk.print.PrnStrFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Printer {
  private static final String TAG = "ZcsStandIn";

  /** Every finished job, oldest first; a job is what was appended to it, one line an entry. */
  public final List<List<String>> printedJobs = new CopyOnWriteArrayList<>();

  private final List<String> job = new ArrayList<>();
  private boolean widthType80mm;

  public void setPrinterWidthType(boolean is80mm) {
    widthType80mm = is80mm;
  }

  /** The print head is 58 mm whatever mode is set. */
  public boolean is80MMPrinter() {
    return false;
  }

  public synchronized int setPrintAppendString(String text, PrnStrFormat format) {
    job.add("text " + format.getTextSize() + " " + format.getAli() + " " + format.getStyle()
        + ": " + text);
    return 0;
  }

  public synchronized int setPrintAppendBitmap(Bitmap bitmap, Layout.Alignment alignment) {
    job.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + alignment);
    return 0;
  }

  public synchronized int setPrintAppendQRCode(
      String contents, int width, int height, Layout.Alignment alignment) {
    job.add("qr " + width + "x" + height + " " + alignment + ": " + contents);
    return 0;
  }

  public synchronized int setPrintStart() {
    if (!DriverManager.terminalPresent) return Sys.NO_DEVICE;
    finish(new ArrayList<>(job));
    job.clear();
    return 0;
  }

  /** Raw ESC/POS bytes print at once, as a job of their own. */
  public synchronized int setPrintString(byte[] data) {
    if (!DriverManager.terminalPresent) return Sys.NO_DEVICE;
    StringBuilder hex = new StringBuilder("raw ");
    for (byte b : data) hex.append(String.format("%02x", b));
    finish(List.of(hex.toString()));
    return 0;
  }

  private void finish(List<String> finished) {
    printedJobs.add(finished);
    Log.i(TAG, "printed " + (widthType80mm ? "80mm" : "58mm") + " job: " + finished);
  }
}
