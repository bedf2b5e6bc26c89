package com.dorvavia.ejb.user;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Constants of the user security beans.
 */
public final class UserSecurityConstants {

    /**
     * Secret that session keys are signed with. It is drawn at random when
     * the class is loaded, so session keys are valid only in this JVM and
     * until it stops.
     */
    public static final String staticSecret = newSecret();

    private UserSecurityConstants() {
    }

    private static String newSecret() {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        return Base64.getEncoder().encodeToString(secret);
    }
}
