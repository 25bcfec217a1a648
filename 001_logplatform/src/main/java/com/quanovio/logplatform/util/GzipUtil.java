/*
 * Turns a string into gzip bytes and back using in-memory streams. Compression takes the charset
 * by name, but decompression always reads UTF-8, so a round trip only gives back the same text
 * when UTF-8 was passed in.
 */
package com.quanovio.logplatform.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip 压缩与解压
 */
public class GzipUtil {

    /**
     * 按指定编码压缩字符串
     */
    public static byte[] compress(String str, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are read out only after the try
        // block ends; reading them earlier would give an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(encoding));
        }
        return out.toByteArray();
    }

    /**
     * 解压为 UTF-8 字符串
     */
    public static String uncompressToString(byte[] bytes) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
