/*
 * Reads and writes single pin files as text, and every pin enum in this package goes through these
 * two methods. Each access is logged, and any IOException is logged and then rethrown to the
 * caller.
 */
package com.ralvivan.iot.support.radio.usb;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;

public class PinFileIo {
    private static final String TAG = "PinIo";

    /**
     * 读引脚
     */
    public final static String readPin(final String filePath) throws IOException {
        // At most 300 characters are read in one call; longer file contents are cut off.
        CharBuffer charBuffer = CharBuffer.allocate(300);
        try {
            FileReader fileReader = new FileReader(filePath);
            int count = fileReader.read(charBuffer);
            fileReader.close();
            // Rewinding to position 0 and limiting to count makes toString return only the
            // characters that were read.
            charBuffer.position(0);
            charBuffer.limit(count);
            if (count == 0) {
                Log.e(TAG, "pin read:" + filePath + "失败");
            }
        } catch (IOException e) {
            Log.e(TAG, "pin read:" + filePath + "失败：" + e.getMessage());
            throw e;
        }
        String s = charBuffer.toString();
        Log.v(TAG, "pin read:" + filePath + " =" + s);
        return s;
    }

    /**
     * 写引脚
     */
    public final static void writePin(final String filePath,
                               final String content) throws IOException {
        try {
            FileOutputStream fo = new FileOutputStream(filePath);
            // getBytes uses the platform default charset; the callers shown pass short ASCII
            // values such as "0" to "3".
            fo.write(content.getBytes());
            fo.close();
            Log.v(TAG, "pin write:" + filePath + " :" + content);
        } catch (IOException e) {
            Log.e(TAG, "pin write:" + filePath + " " + content + "失败：" + e.getMessage());
            throw e;
        }
    }
}
