// Stand-in for the ZCS SmartPos SDK's PrnTextStyle (the terminal's device API).
package com.fentavel.sdk.print;

public enum PrnTextStyle {
  NORMAL,
  BOLD
}
