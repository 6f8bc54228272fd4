/*
 * Encrypts text with an RSA public key given as Base64 X.509 data and returns the ciphertext as
 * one Base64 line. Input longer than 245 bytes is split into separately encrypted chunks whose
 * ciphertexts are joined. The cipher is set up once in the constructor and reused for every call.
 */
package com.belbelix.sdk.insights;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.belbelix.sdk.utils.Base64Codec;
import com.belbelix.sdk.utils.CodecException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class RsaEncrypter implements Encryptor {

    @NonNull
    private final Cipher cipher;

    @SuppressLint({"GetInstance", "TrulyRandom"})
    RsaEncrypter(@NonNull String publicKey) throws IOException {
        try {
            // Decoding and key setup errors are all rethrown wrapped in IOException.
            final X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64Codec.decode(publicKey));
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException | NoSuchAlgorithmException | CodecException e) {
            throw new IOException(e);
        }
    }

    @NonNull
    private byte[] encryptChunked(@NonNull String inLine)
            throws IOException, BadPaddingException, IllegalBlockSizeException {
        // Uses the platform default charset, so the byte count, and with it the chunking, depends
        // on that charset.
        final byte[] bytes = inLine.getBytes(Charset.defaultCharset());

        if (bytes.length > 245) {
            final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            final int chunkSize = 245;
            int offset = 0;
            // encrypt in chunks
            while (offset < bytes.length) {
                // Each chunk is its own doFinal call with its own ciphertext block, appended in
                // order. For example, 500 bytes split into 245, 245 and 10, giving three blocks.
                final byte[] encryptedChunk = cipher.doFinal(bytes, offset, Math.min(chunkSize, bytes.length - offset));
                bytesOut.write(encryptedChunk);
                offset += chunkSize;
            }

            return bytesOut.toByteArray();
        }

        return cipher.doFinal(bytes);
    }

    @Override
    @NonNull
    public String encrypt(@NonNull String phrase) throws IOException {
        try {
            // Line separators from the encoder are stripped so the result is a single line.
            return Base64Codec.encode(encryptChunked(phrase))
                    .replace(System.getProperty("line.separator"), "");
        } catch (IllegalBlockSizeException | BadPaddingException | CodecException e) {
            throw new IOException(e);
        }
    }
}
