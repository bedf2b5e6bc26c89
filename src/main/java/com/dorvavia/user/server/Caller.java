package com.dorvavia.user.server;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The identity a call is made with: the user id and the session key issued
 * at login (plus an optional secure session key, only passed along).
 *
 * A session key has the form
 * <tt>loginName:expiry:random:signature</tt>, where the login name is
 * URL-encoded, the expiry is the expiry time in ms (radix 36), random is
 * base64url and the signature is an HMAC-SHA256 (first 16 bytes, base64url)
 * over the user id and the rest of the key, keyed with the server secret.
 */
public class Caller implements Serializable {
    public static final Caller NOBODY_CALLER = new Caller(null, null);

    private static final String MAC_ALGORITHM = "HmacSHA256";
    private static final int MAC_LENGTH = 16;

    private final UserId userId;
    private final String sessionKey;
    private final String secureSessionKey;

    public Caller(UserId userId, String sessionKey) {
        this(userId, sessionKey, null);
    }

    public Caller(UserId userId, String sessionKey, String secureSessionKey) {
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.secureSessionKey = secureSessionKey;
    }

    public UserId getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSecureSessionKey() {
        return secureSessionKey;
    }

    /**
     * @return the login name carried in the session key, or null if the key
     * has no login name
     */
    public String getLoginName() {
        String[] parts = split(sessionKey);
        if (parts == null) {
            return null;
        }
        try {
            return URLDecoder.decode(parts[0], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Creates a session key for a user who logged in with a login name, valid
     * until expireTime (ms).
     */
    public static String generateSessionKey(UserId userId, String loginName, long expireTime,
                                            String secret, byte[] random) {
        try {
            String body = URLEncoder.encode(loginName, "UTF-8") + ':'
                + Long.toString(expireTime, 36) + ':'
                + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            return body + ':' + sign(userId.getPrincipalIdString(), body, secret);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true if the session key was issued with this secret for this
     * caller's user id and has not expired
     */
    public boolean validateSessionKey(String secret) {
        String[] parts = split(sessionKey);
        if (parts == null || userId == null || userId.getPrincipalIdString() == null) {
            return false;
        }
        long expireTime;
        try {
            expireTime = Long.parseLong(parts[1], 36);
        } catch (NumberFormatException e) {
            return false;
        }
        if (expireTime <= System.currentTimeMillis()) {
            return false;
        }
        String body = sessionKey.substring(0, sessionKey.lastIndexOf(':'));
        String expected = sign(userId.getPrincipalIdString(), body, secret);
        return MessageDigest.isEqual(bytes(expected), bytes(parts[3]));
    }

    private static String[] split(String key) {
        if (key == null) {
            return null;
        }
        String[] parts = key.split(":", -1);
        return parts.length == 4 ? parts : null;
    }

    private static String sign(String userIdString, String body, String secret) {
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(new SecretKeySpec(bytes(secret), MAC_ALGORITHM));
            mac.update(bytes(userIdString));
            mac.update((byte) 0);
            byte[] full = mac.doFinal(bytes(body));
            byte[] truncated = new byte[MAC_LENGTH];
            System.arraycopy(full, 0, truncated, 0, MAC_LENGTH);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(truncated);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof Caller)) {
            return false;
        }
        Caller other = (Caller) o;
        return (userId == null ? other.userId == null : userId.equals(other.userId))
            && (sessionKey == null ? other.sessionKey == null : sessionKey.equals(other.sessionKey));
    }

    public int hashCode() {
        return (userId == null ? 0 : userId.hashCode()) * 31
            + (sessionKey == null ? 0 : sessionKey.hashCode());
    }

    public String toString() {
        return "Caller[userId=" + userId + ", loginName=" + getLoginName() + "]";
    }
}
