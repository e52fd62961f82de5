// Stand-in for the ZCS SmartPos SDK's PrnTextStyle (the terminal's device API).
package com.zcs.sdk.print;

public enum PrnTextStyle {
  NORMAL,
  BOLD
}
