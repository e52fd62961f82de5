// Stand-in for the ZCS SmartPos SDK's PrnStrFormat (the terminal's device API): how appended text
// is printed.
package com.zcs.sdk.print;

import android.text.Layout;

public class PrnStrFormat {
  private int textSize = 24;
  private Layout.Alignment ali = Layout.Alignment.ALIGN_NORMAL;
  private PrnTextStyle style = PrnTextStyle.NORMAL;

  public int getTextSize() {
    return textSize;
  }

  public void setTextSize(int textSize) {
    this.textSize = textSize;
  }

  public Layout.Alignment getAli() {
    return ali;
  }

  public void setAli(Layout.Alignment ali) {
    this.ali = ali;
  }

  public PrnTextStyle getStyle() {
    return style;
  }

  public void setStyle(PrnTextStyle style) {
    this.style = style;
  }
}
