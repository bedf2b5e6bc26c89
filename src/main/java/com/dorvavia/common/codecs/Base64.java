package com.dorvavia.common.codecs;

public class Base64
{
    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @return the decoded bytes, or null if the text is not valid Base64
     */
    public static byte[] decode(String text)
    {
        try {
            return java.util.Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
