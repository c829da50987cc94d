package com.galtenex.am.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a secret typed at the console while a {@link MaskingThread} overwrites the echoed
 * characters with '*'.
 */
public class PasswordField {

    private PasswordField() {
    }

    /**
     * Shows the prompt and reads one line from in; the line end (LF, CR or CR LF) is consumed
     * but not returned. The bytes are decoded with the platform charset.
     *
     * @return the characters typed, an empty array for an empty line, or null when the stream
     *         ended before anything was typed
     */
    public static char[] getPassword(InputStream in, String prompt) throws IOException {
        MaskingThread masking = new MaskingThread(prompt);
        // Masking starts before the first read, so the first character typed is already covered.
        masking.start();

        ByteArrayOutputStream typed = new ByteArrayOutputStream();
        boolean endOfStream = false;
        try {
            while (true) {
                int c = in.read();
                if (c == -1) {
                    endOfStream = true;
                    break;
                }
                if (c == '\n') {
                    break;
                }
                // A lone CR ends the line. Without mark support a following LF stays in the
                // stream, and the next call reads it as an empty line.
                if (c == '\r') {
                    // take the LF of a CR LF pair too, when the stream lets us look ahead
                    if (in.markSupported()) {
                        in.mark(1);
                        if (in.read() != '\n') {
                            in.reset();
                        }
                    }
                    break;
                }
                typed.write(c);
            }
        } finally {
            // Runs even when read throws, so the masking thread never outlives the call. join
            // makes sure no '*' is echoed after the method returns.
            masking.stopMasking();
            try {
                masking.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored because this method cannot throw
                // InterruptedException.
                Thread.currentThread().interrupt();
            }
        }

        // null only when the stream ends before any byte is read. If it ends after some bytes,
        // those bytes are returned.
        if (endOfStream && typed.size() == 0) {
            return null;
        }
        byte[] bytes = typed.toByteArray();
        CharBuffer chars = Charset.defaultCharset().decode(ByteBuffer.wrap(bytes));
        // The decoder's backing array can be longer than its content, so only position to limit is
        // copied.
        char[] password = Arrays.copyOfRange(chars.array(), chars.position(), chars.limit());
        // wipe the intermediate copies of the secret
        Arrays.fill(bytes, (byte) 0);
        Arrays.fill(chars.array(), '\0');
        return password;
    }
}
