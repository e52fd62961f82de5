/*
 * Switches peripheral power on Android terminals by writing decimal text to sysfs nodes. The UART
 * and douck switches pick a node and an "on" value from Build.MODEL: the first MODELS entry uses
 * the driver peripheral nodes with 1, the second uses LED brightness nodes with 255, and any other
 * model returns 1 without writing. Every write goes through writeIntValue or writeBoolValue into
 * readOrWriteSysFile, which opens and closes the node on each call and turns any exception into a
 * false result. The tty lookups branch on the model the same way but fill the caller's array
 * instead of writing.
 */
package com.zcs.sdk.util;

import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class PowerHelper {
    public static final String LOG_TAG = "PowerHelper";
    public static final String PRINTER_POWER_PATH = "/sys/devices/platform/printer_pinctrl/printerpd";
    /**
     * Index order matches the uart1, uart2 and douck methods; these nodes are used only for the
     * first MODELS entry, with 1 for on and 0 for off.
     */
    public static final String[] DRIVER_POWER_PATHS
            = {
            "/sys/bus/platform/drivers/peripheral/peripheral/uart1_power",
            "/sys/bus/platform/drivers/peripheral/peripheral/uart2_power",
            "/sys/bus/platform/drivers/peripheral/peripheral/douck_power"
    };
    /**
     * Same index order as DRIVER_POWER_PATHS; used only for the second MODELS entry, where on is
     * written as 255 and off as 0.
     */
    public static final String[] LED_PWREN_PATHS = {
            "/sys/class/leds/UART_PWREN1/brightness",
            "/sys/class/leds/UART_PWREN2/brightness",
            "/sys/class/leds/USB3_PWREN/brightness"
    };
    /**
     * Compared with equals against Build.MODEL, so a match must be exact and case-sensitive; the
     * index chosen decides which path and port sets apply.
     */
    public static final String[] MODELS = {
            "Z71M",
            "Z71R"
    };
    public static final String[] MT_TTY_PORTS = {
            "/dev/ttyMT0",
            "/dev/ttyMT1"
    };
    public static final String[] S_TTY_PORTS = {
            "/dev/ttyS1",
            "/dev/ttyS4"
    };

    /**
     * Used on every model without a model check; writeBoolValue writes "1" or "0".
     */
    public static final String[] USB_PWR_PATHS = {
            "/sys/class/leds/USB_PWR1/brightness",
            "/sys/class/leds/USB_PWR2/brightness",
            "/sys/class/leds/USB_PWR3/brightness",
    };

    /**
     * switch usb2 power on or off
     */
    public static boolean setUsb2Power(boolean enable) {
        return writeBoolValue(USB_PWR_PATHS[1], enable);
    }

    /**
     * switch usb1 power on or off
     */
    public static boolean setUsb1Power(boolean enable) {
        return writeBoolValue(USB_PWR_PATHS[0], enable);
    }

    /**
     * switch usb3 power on or off
     */
    public static boolean setUsb3Power(boolean enable) {
        return writeBoolValue(USB_PWR_PATHS[2], enable);
    }

    /**
     * Returns 0 when the write succeeds, -1 when it fails and 1 for an unlisted model. For
     * example, on the second model it writes "255" to the UART_PWREN1 brightness node.
     */
    public static int enableUart1Power() {
        String model = getDeviceModel();
        String path = null;
        int on = 0;
        if (MODELS[0].equals(model)) {
            path = DRIVER_POWER_PATHS[0];
            on = 1;
        } else if (MODELS[1].equals(model)) {
            path = LED_PWREN_PATHS[0];
            on = 255;
        } else {
            return 1;
        }
        if (writeIntValue(path, on)) {
            return 0;
        }
        return -1;
    }

    /**
     * Writes 0 to the same node that enableUart1Power selects for the model, with the same 0, -1
     * and 1 return codes.
     */
    public static int disableUart1Power() {
        String model = getDeviceModel();
        String path = null;
        if (MODELS[0].equals(model)) {
            path = DRIVER_POWER_PATHS[0];
        } else if (MODELS[1].equals(model)) {
            path = LED_PWREN_PATHS[0];
        } else {
            return 1;
        }
        if (writeIntValue(path, 0)) {
            return 0;
        }
        return -1;
    }

    /**
     * Same as enableUart1Power, but on index 1 of both path arrays.
     */
    public static int enableUart2Power() {
        String model = getDeviceModel();
        String path = null;
        int on = 0;
        if (MODELS[0].equals(model)) {
            path = DRIVER_POWER_PATHS[1];
            on = 1;
        } else if (MODELS[1].equals(model)) {
            path = LED_PWREN_PATHS[1];
            on = 255;
        } else {
            return 1;
        }
        if (writeIntValue(path, on)) {
            return 0;
        }
        return -1;
    }

    public static int disableUart2Power() {
        String model = getDeviceModel();
        String path = null;
        if (MODELS[0].equals(model)) {
            path = DRIVER_POWER_PATHS[1];
        } else if (MODELS[1].equals(model)) {
            path = LED_PWREN_PATHS[1];
        } else {
            return 1;
        }
        if (writeIntValue(path, 0)) {
            return 0;
        }
        return -1;
    }

    /**
     * Same pattern on index 2 of both path arrays.
     */
    public static int enableDouckPower() {
        String model = getDeviceModel();
        String path = null;
        int on = 0;
        if (MODELS[0].equals(model)) {
            path = DRIVER_POWER_PATHS[2];
            on = 1;
        } else if (MODELS[1].equals(model)) {
            path = LED_PWREN_PATHS[2];
            on = 255;
        } else {
            return 1;
        }
        if (writeIntValue(path, on)) {
            return 0;
        }
        return -1;
    }

    public static int disableDouckPower() {
        String model = getDeviceModel();
        String path = null;
        if (MODELS[0].equals(model)) {
            path = DRIVER_POWER_PATHS[2];
        } else if (MODELS[1].equals(model)) {
            path = LED_PWREN_PATHS[2];
        } else {
            return 1;
        }
        if (writeIntValue(path, 0)) {
            return 0;
        }
        return -1;
    }

    /**
     * Reads the property through reflection on android.os.SystemProperties.get; any exception is
     * printed and null is returned.
     */
    public static String getSystemProperty(String propKey) {
        String value = null;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class);
            value = (String) getMethod.invoke(systemProperties, propKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Calling equals on the literal makes a null property give false.
     */
    public static boolean isZ91() {
        String platformTag = getSystemProperty("ro.zcs.platform.tag");
        if ("zcspt002".equals(platformTag)) return true;
        return false;
    }

    /**
     * This node takes four distinct values across the z91m power and volts methods (1, 0, 4, 3).
     */
    public static boolean z91mPowerOn() {
        return writeIntValue(PRINTER_POWER_PATH, 1);
    }

    public static boolean z91mPowerOff() {
        return writeIntValue(PRINTER_POWER_PATH, 0);
    }

    public static boolean z91mVoltsOn() {
        return writeIntValue(PRINTER_POWER_PATH, 4);
    }

    public static boolean z91mVoltsOff() {
        return writeIntValue(PRINTER_POWER_PATH, 3);
    }

    public static boolean z91mLedPowerOn() {
        return writeBoolValue("/sys/bus/platform/drivers/test_led/led_pwr_en", true);
    }

    public static boolean z91mLedPowerOff() {
        return writeBoolValue("/sys/bus/platform/drivers/test_led/led_pwr_en", false);
    }

    /**
     * ledNo is appended as decimal text with no range check, so 2 targets ".../test_led/led2".
     */
    public static boolean z91mLedSwitch(int ledNo, boolean enable) {
        return writeBoolValue("/sys/bus/platform/drivers/test_led/led" + ledNo, enable);
    }

    /**
     * Stores the port path in args[0], so args needs at least one element; an empty array throws,
     * since nothing here catches it. Returns -1 for null args, 1 for an unlisted model and 0 on
     * success.
     */
    public static int getFirstTtyPort(String[] args) {
        if (args == null) return -1;
        String model = getDeviceModel();
        if (MODELS[0].equals(model)) {
            args[0] = MT_TTY_PORTS[0];
        } else if (MODELS[1].equals(model)) {
            args[0] = S_TTY_PORTS[0];
        } else {
            return 1;
        }
        return PowerState.STATE_OFF;
    }

    /**
     * Same as getFirstTtyPort, but takes index 1 of the port arrays.
     */
    public static int getSecondTtyPort(String[] args) {
        if (args == null) return -1;
        String model = getDeviceModel();
        if (MODELS[0].equals(model)) {
            args[0] = MT_TTY_PORTS[1];
        } else if (MODELS[1].equals(model)) {
            args[0] = S_TTY_PORTS[1];
        } else {
            return 1;
        }
        return PowerState.STATE_OFF;
    }

    /**
     * Wraps the value in a one-element array because readOrWriteSysFile passes values through
     * args[0].
     */
    public static boolean writeIntValue(String filePath, int value) {
        return readOrWriteSysFile(filePath, false, new int[]{value});
    }

    public static boolean writeBoolValue(String filePath, boolean value) {
        return readOrWriteSysFile(filePath, false, new int[]{value ? 1 : 0});
    }

    /**
     * Reads the node's integer value into args[0], or writes args[0] to it.
     */
    public static boolean readOrWriteSysFile(String filePath,
                                             boolean isRead,
                                             int[] args) {
        // The conditional binds before the concatenation, so a read logs only "read"; the message
        // still reads args[0], so args must be non-empty even for reads.
        Log.i(LOG_TAG, isRead ? "read" : "write  " + filePath + " = " + args[0]);
        try {
            if (isRead) {

                // Reads at most 8 bytes and drops the last byte read as a terminator, so "255\n"
                // (4 bytes) parses as 255. An empty node gives -1 bytes and a length of -2, which
                // throws; that exception, like a parse failure, ends in false.
                final byte[] data = new byte[8];
                FileInputStream fileInputStream = new FileInputStream(filePath);
                int bytes = fileInputStream.read(data);
                fileInputStream.close();
                args[0] = Integer.valueOf(new String(data, 0, bytes - 1));

            } else {

                // The value is written as decimal text with no newline, so 255 becomes the three
                // bytes "255". The stream is closed when the write or flush fails too.
                try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                    fileOutputStream.write(Integer.toString(args[0]).getBytes());
                    fileOutputStream.flush();
                }
            }
            // Reached only when the read or write finished without an exception.
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "sysClassOperation error: ", e);
        }
        return false;
    }

    /**
     * Every model-based branch in this class reads the model from here.
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Holds only constants; getFirstTtyPort and getSecondTtyPort return STATE_OFF (0) for success.
     */
    public class PowerState {
        public static final int STATE_ON = 1;
        public static final int STATE_OFF = 0;
        public static final int STATE_ERROR = -1;
    }

}
