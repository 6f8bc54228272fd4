package com.belbelix.sdk.utils;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy and close helpers.
 */
public class IOUtils {

    /**
     * Only static helpers; not instantiable.
     */
    private IOUtils() {
    }

    private static final int EOF = -1;

    /**
     * Writes bytes from an <code>InputStream</code> to an <code>OutputStream</code>
     * <p/>
     * This method uses the provided buffer, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @param buffer the buffer to use for the copy
     * @return the number of bytes copied
     * @throws IOException In case of an I/O problem
     */
    private static long copy(@NonNull InputStream input, @NonNull OutputStream output,
                             @NonNull byte[] buffer)
            throws IOException {

        long count = 0;
        int n;
        // read returns -1 only at end of stream. The count is a long, so copies past 2 GB do not
        // wrap.
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }


    /**
     * Writes all data from an <code>InputStream</code> to an <code>OutputStream</code>
     *
     * @param input  the <code>InputStream</code> to read
     * @param output the <code>OutputStream</code> to write
     * @return the number of bytes copied, or -1 if &gt; Integer.MAX_VALUE
     * @throws IOException In case of an I/O problem
     */
    public static int copyToInt(@NonNull InputStream input, @NonNull OutputStream output)
            throws IOException {

        long count = copyAll(input, output);
        // A count above Integer.MAX_VALUE cannot fit in an int, so -1 marks it. All of the data
        // has still been written.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Unconditionally close an <code>OutputStream</code>
     *
     * @param output the OutputStream to close, may be null or already closed
     */
    public static void closeOutputStream(@Nullable OutputStream output) {

        // Close failures are swallowed, so this can be called from a finally block without hiding
        // the exception already in flight.
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ignore) {

        }
    }

    @NonNull
    public static byte[] toByteArray(@NonNull final InputStream input)
            throws IOException {

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The returned count is not needed; the byte buffer already holds every byte read. The
        // caller still owns input and must close it.
        copyToInt(input, output);
        return output.toByteArray();
    }

    private static long copyAll(@NonNull InputStream input, @NonNull OutputStream output)
            throws IOException {

        // Each call allocates its own 4 KB buffer, so concurrent copies share no state.
        return copy(input, output, new byte[4096]);
    }

    /**
     * Unconditionally close an <code>InputStream</code>
     *
     * @param input the InputStream to close, may be null or already closed
     */
    public static void closeInputStream(@Nullable InputStream input) {

        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignore) {

        }
    }

    @Keep
    public static void writeTo(@NonNull File destination, @NonNull InputStream input) throws IOException {

        FileOutputStream output = null;
        InputStream bufferedInputStream = null;
        try {
            // An existing destination file is overwritten, not appended to.
            output = new FileOutputStream(destination);
            // Wrapping the caller's stream means closing bufferedInputStream in the finally block
            // also closes input.
            bufferedInputStream = new BufferedInputStream(input);
            final byte[] buffer = new byte[4096];
            int n;
            while (-1 != (n = bufferedInputStream.read(buffer))) {
                output.write(buffer, 0, n);
            }
            // Flushed before close so buffered bytes reach the file.
            output.flush();
        } finally {
            // Both streams are closed even when a read or write throws. Close errors are ignored.
            closeOutputStream(output);
            closeInputStream(bufferedInputStream);

        }
    }
}
