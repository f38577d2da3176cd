/*
 * Reads an input stream fully into a byte array through a 1024-byte buffer and a growing
 * ByteArrayOutputStream, and always closes the stream.
 */
package com.crystal.util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

    /** Reads the stream to its end, closes it and returns its bytes. A null stream throws. */
    public static byte[] InputStreamToBytes(InputStream inStream) throws IOException {
        if (inStream == null) {
            // getResourceAsStream gives null when the resource is missing.
            throw new FileNotFoundException("resource not found");
        }
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 only at end of stream; a shorter read is copied using exactly len
            // bytes.
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            return outStream.toByteArray();
        } finally {
            // The stream is closed in finally, so it is also closed when a read throws.
            inStream.close();
        }
    }
}
