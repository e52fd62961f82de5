// Stand-in for the ZCS SmartPos SDK's Sys (the terminal's device API): SDK init, power and the
// 480x320 customer LCD, which keeps the last bitmap shown.
package com.zcs.sdk;

import android.graphics.Bitmap;
import android.util.Log;

public class Sys {
  private static final String TAG = "ZcsStandIn";
  /** What the SDK answers when the terminal is not there. */
  static final int NO_DEVICE = -1;
  static final int LCD_WIDTH = 480;
  static final int LCD_HEIGHT = 320;

  private volatile Bitmap lcdBitmap;

  public int sdkInit() {
    return DriverManager.terminalPresent ? 0 : NO_DEVICE;
  }

  public int sysPowerOn() {
    return DriverManager.terminalPresent ? 0 : NO_DEVICE;
  }

  public void showDetailLog(boolean show) {}

  /** Writes the LCD's width and height as two big-endian 16-bit values. */
  public int getLcdInfo(byte[] info) {
    if (!DriverManager.terminalPresent) return NO_DEVICE;
    info[0] = (byte) (LCD_WIDTH >> 8);
    info[1] = (byte) LCD_WIDTH;
    info[2] = (byte) (LCD_HEIGHT >> 8);
    info[3] = (byte) LCD_HEIGHT;
    return 0;
  }

  public boolean isLargeSecondScreenSupport() {
    return DriverManager.terminalPresent;
  }

  public int showLcdBitmap(Bitmap bitmap) {
    if (!DriverManager.terminalPresent) return NO_DEVICE;
    lcdBitmap = bitmap;
    Log.i(TAG, "LCD shows " + bitmap.getWidth() + "x" + bitmap.getHeight());
    return 0;
  }

  public int clearLcd() {
    if (!DriverManager.terminalPresent) return NO_DEVICE;
    lcdBitmap = null;
    Log.i(TAG, "LCD cleared");
    return 0;
  }

  /** The bitmap on the customer LCD, or null when it is blank. */
  public Bitmap getLcdBitmap() {
    return lcdBitmap;
  }
}
