package com.nordaren.intlock.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    private IOUtils() { }

    private static final int BUFFER_SIZE = 2048;

    /**
     * This method should be used to streamline any copying events.
     * All streams opened are closed within this method
     *
     * @param in A stream to be copied
     * @param out The destination stream.
     * @return The total number of bytes read.
     * @throws IOException In case of any exceptions
     */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        // Closing the buffered wrappers also closes the caller's streams.
        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(in, BUFFER_SIZE);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out, BUFFER_SIZE);
        int noOfBytesRead; int totalNoOfBytes = 0;
        try {
            // Copies until end of stream. The count is an int, so it wraps after 2^31-1 bytes.
            while ((noOfBytesRead = bufferedInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bufferedOutputStream.write(buffer, 0, noOfBytesRead);
                totalNoOfBytes += noOfBytesRead;
            }
            // Flushing inside try lets a write error propagate instead of only being logged at
            // close.
            bufferedOutputStream.flush();
        } finally {
            // Close failures are logged rather than thrown, so they cannot mask an exception from
            // the copy.
            try { bufferedOutputStream.close(); } catch (IOException e) {Log.e("ERROR", e.getMessage());}
            try { bufferedInputStream.close(); } catch (IOException e) {Log.e("ERROR", e.getMessage());}
        }
        return totalNoOfBytes;
    }

}
