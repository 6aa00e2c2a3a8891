/*
 * Reads and writes small pin text files by path for the USB enums. Each access is logged, and any
 * IOException is logged and then rethrown.
 */
package com.ralvivan.iot.support.usb;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;

class PinFile {
    private static final String TAG = "PinIo";

    static final String readPin(String filePath) throws IOException {
        // At most 300 characters come back, from a single read call, so the rest of a longer file
        // is not read.
        final CharBuffer charBuffer = CharBuffer.allocate(300);
        try {
            // 创建 FileReader 对象

            FileReader file = new FileReader(filePath);

            // 将 Unicode 字符数组读取到缓冲区中

            int numRead;
            try {
                numRead = file.read(charBuffer); // numRead=number of characters read
            } finally {
                file.close();
            }

            // expose only the characters that were read
            charBuffer.position(0);
            charBuffer.limit(numRead);
            if (numRead == 0) {
                Log.e(TAG, "pin read:" + filePath + "失败");
            }
        } catch (IOException e) {
            Log.e(TAG, "pin read:" + filePath + "失败：" + e.getMessage());
            throw(e);
        }

        // Returns the raw text, for example "1\n" for a file holding 1 and a newline; callers trim
        // it themselves.
        final String value=charBuffer.toString();
        Log.v(TAG, "pin read:" + filePath +" ="+value);

        return value;
    }


    static final void writePin(String filePath, String value) throws IOException {
        try {

            FileOutputStream fileOutputStream=new FileOutputStream(filePath);

            // The bytes use the platform default charset, and each call opens a fresh stream on
            // the path.
            fileOutputStream.write(value.getBytes());
            fileOutputStream.close();

            Log.v(TAG, "pin write:" + filePath +" :"+value);
        } catch (IOException e) {
            Log.e(TAG, "pin write:" + filePath +" "+value+ "失败：" + e.getMessage());
            throw(e);
        }
    }
}
