// Stand-in for the ZCS SmartPos SDK's DriverManager (the terminal's device API, which only runs on
// the terminal): a present terminal with a 58 mm printer and a 480x320 customer LCD.
// terminalPresent is the one switch that takes the device away, so the no-printer paths can run.
package com.zcs.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DriverManager {
  /** False takes the terminal away: init, printing and the LCD then fail as on a plain phone. */
  public static volatile boolean terminalPresent = true;

  private static final DriverManager INSTANCE = new DriverManager();

  private final Sys sys = new Sys();
  private final Printer printer = new Printer();
  private final ExecutorService executor =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "zcs-sdk");
            t.setDaemon(true);
            return t;
          });

  public static DriverManager getInstance() {
    return INSTANCE;
  }

  public Sys getBaseSysDevice() {
    return sys;
  }

  public Printer getPrinter() {
    return printer;
  }

  public ExecutorService getSingleThreadExecutor() {
    return executor;
  }
}
