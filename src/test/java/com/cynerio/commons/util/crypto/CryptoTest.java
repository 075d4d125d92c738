/*
 * Checks that CryptAes round-trips text with generated 128-bit and 256-bit keys, both with its
 * default padding and with CBCNoPadding. It also checks that the CryptMd5 and CryptoSha256 hex
 * digests equal a plain MessageDigest over the input followed by the salt. The digest helper is
 * the reference: UTF-8 bytes, a standard digest, lowercase hex.
 */
package com.cynerio.commons.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

/**
 * Crypto.
 */
class CryptoTest {

    @Test
    void aesRoundTripsWithBothPaddingsAndKeySizes() throws Exception {
        String text = "주민번호 800101-1234567 and more than one block";
        for (int bits : new int[] { 128, 256 }) {
            // The key and IV come back as Base64 strings, with the key first. The decoded key is
            // bits/8 bytes long: 16 or 32.
            String[] keyIv = CryptAes.generateRandomKeyIv(bits);
            assertEquals(bits / 8, Base64.getDecoder().decode(keyIv[0]).length);

            CryptAes pkcs5 = CryptAes.newInstance(keyIv[0], keyIv[1]);
            String encrypted = pkcs5.EncryptBase64(text);
            assertNotEquals(text, encrypted);
            assertEquals(text, pkcs5.DecryptBase64(encrypted));

            // The output length is a multiple of BLOCK_BYTE_SIZE even though the UTF-8 text has no
            // such length, and decryption returns the exact original text.
            CryptAes noPadding = CryptAes.newInstance(keyIv[0], keyIv[1], CryptAes.CBCNoPadding, "UTF-8");
            byte[] raw = noPadding.EncryptByte(text.getBytes(StandardCharsets.UTF_8));
            assertEquals(0, raw.length % CryptAes.BLOCK_BYTE_SIZE);
            assertEquals(text, noPadding.DecryptBase64(Base64.getEncoder().encodeToString(raw)));
        }
        // A 64-bit size is rejected, and so is an empty key.
        assertThrows(RuntimeException.class, () -> CryptAes.generateRandomSecretKey(64));
        assertThrows(RuntimeException.class, () -> CryptAes.newInstance("", "iv"));
    }

    private static String digest(String algorithm, String text) throws Exception {
        return Hex.encodeHexString(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void hashesAppendTheSalt() throws Exception {
        // The no-argument instance appends a fixed default salt. With null input, only the salt is
        // hashed.
        assertEquals(digest("MD5", "비밀pw" + "204298529418905250994209"), CryptMd5.newInstance().encrypt("비밀pw"));
        assertEquals(digest("MD5", "salt-x"), CryptMd5.newInstance("salt-x", null).encrypt(null));
        assertEquals(digest("SHA-256", "비밀pw" + "pepper"), CryptoSha256.newInstance("pepper", "UTF-8").encrypt("비밀pw"));
    }
}
