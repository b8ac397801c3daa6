package com.alraro.core.utils;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Returns the file's bytes as Base64 text on one line. A file that cannot be read throws an
     * unchecked exception holding the IOException.
     */
    public static String encodeImageBase64(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return Base64.encodeToString(FileUtils.readBytes(in), Base64.NO_WRAP);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read image " + path, e);
        }
    }
}
