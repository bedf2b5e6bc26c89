package com.dorvavia.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Generates random ids and computes the legacy password hash. Thread safe.
 */
public class IdGenerator {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private final byte[] seed;

    /**
     * @param name the name of the owner (not used in the ids or hashes)
     * @param hexSeed hex string mixed into the legacy password hash
     */
    public IdGenerator(String name, String hexSeed) {
        seed = new byte[hexSeed.length() / 2];
        for (int i = 0; i < seed.length; i++) {
            seed[i] = (byte) Integer.parseInt(hexSeed.substring(2 * i, 2 * i + 2), 16);
        }
    }

    /**
     * @return a new unique id: 32 hex digits of random data
     */
    public String createId() {
        return toHex(createRawId(16));
    }

    /**
     * @return numBytes random bytes
     */
    public byte[] createRawId(int numBytes) {
        byte[] id = new byte[numBytes];
        random.nextBytes(id);
        return id;
    }

    /**
     * The legacy password hash: SHA-1 over the seed and the UTF-8 bytes of the
     * password, as 40 lower-case hex digits.
     */
    public String hashPassword(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(seed);
            return toHex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
