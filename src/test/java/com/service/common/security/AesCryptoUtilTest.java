/*
 * Round-trips a PIN through encrypt and decrypt with a random salt token. Checks that a different
 * salt gives a different ciphertext, and that decrypting an empty string returns null instead of
 * throwing.
 */
package com.service.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AesCryptoUtilTest {
    @Test
    public void pinRoundTripsWithItsSaltOnly() throws Exception {
        String salt = AesCryptoUtil.generateRandomToken();
        String encrypted = AesCryptoUtil.encrypt(salt, "1234");
        assertNotEquals("1234", encrypted);
        assertEquals("1234", AesCryptoUtil.decrypt(salt, encrypted));
        assertNotEquals(encrypted, AesCryptoUtil.encrypt(AesCryptoUtil.generateRandomToken(), "1234"));
        assertNull(AesCryptoUtil.decrypt(salt, ""));
    }
}
