/*
 * File helpers: deleting a file by path, and reading a whole stream into bytes, which
 * Constants.getHtml and ImageUtils.encodeImageBase64 then decode.
 */
package com.alraro.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static void deleteFileFromPath(String path) {
        new File(path).delete();
    }

    /**
     * Reads the stream to its end. The caller closes it.
     */
    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read may fill the buffer only partly, so just count bytes are copied; -1 marks the end
        // of the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
