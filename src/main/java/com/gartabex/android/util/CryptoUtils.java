package com.gartabex.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * File encryption for media uploads and the hashes that name cached media files.
 */
public class CryptoUtils {

    /**
     * Writes the input file to the output file, encrypted with AES under the first 16 bytes of
     * the key's SHA-256; an empty or null key copies the file as it is (the upload then says
     * "raw" false).
     */
    public static void encryptFile(File in, File out, String cipherKey) throws IOException, GeneralSecurityException {
        InputStream input = new FileInputStream(in);
        OutputStream output;
        try {
            output = new FileOutputStream(out);
        } catch (IOException e) {
            input.close();
            throw e;
        }
        try {
            if (cipherKey != null && cipherKey.length() > 0) {
                byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                        .digest(cipherKey.getBytes(StandardCharsets.UTF_8)), 16);
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                output = new CipherOutputStream(output, cipher);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    public static String sha1Hash(String text) {
        return com.gartabex.util.CryptoUtils.sha1Hash(text);
    }
}
