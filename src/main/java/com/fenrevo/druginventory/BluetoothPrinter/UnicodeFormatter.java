package com.fenrevo.druginventory.BluetoothPrinter;

/**
 * Hex text of the bytes sent to the printer, for its debug output.
 */
public class UnicodeFormatter {

    /**
     * Two lower-case hex digits, e.g. 0x2C gives "2c" and -1 gives "ff".
     */
    public static String byteToHex(byte b) {
        char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
        return new String(array);
    }
}
