package com.valsalor.dvsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of report texts.
 */
public class GZipUtil
{

    /**
     * @return the UTF-8 bytes of the text, gzip-compressed.
     */
    public byte[] compress(String text) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        try
        {
            gzip.write(text.getBytes("UTF-8"));
        } finally
        {
            gzip.close();
        }
        return bytes.toByteArray();
    }
}
