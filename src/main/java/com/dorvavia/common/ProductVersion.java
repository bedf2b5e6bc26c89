package com.dorvavia.common;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product version generation.major.minor, or one of the sentinels UNKNOWN and UNINSTALLED.
 */
public class ProductVersion implements Serializable
{
    /** The version of this code; the newest database upgrade step is 10.6.0. */
    public static final String CODE_STRING = "10.6.0";

    /** CODE_STRING parsed, or null if it is malformed. */
    public static final ProductVersion CODE = parse(CODE_STRING);

    public static final ProductVersion UNKNOWN = new ProductVersion(-1, -1, -1, "unknown");

    public static final ProductVersion UNINSTALLED = new ProductVersion(0, 0, 0, "uninstalled");

    /** The installationinfo table came with 9.8.0; older versions are detected from the schema. */
    private static final int FIRST_WITH_INSTALLATION_INFO = pack(9, 8, 0);

    private final int generation;
    private final int major;
    private final int minor;
    private final String name;

    public ProductVersion(int generation, int major, int minor)
    {
        this(generation, major, minor, null);
    }

    private ProductVersion(int generation, int major, int minor, String name)
    {
        this.generation = generation;
        this.major = major;
        this.minor = minor;
        this.name = name;
    }

    /**
     * Parses the leading "int.int.int" of the text; null if there is none.
     */
    static ProductVersion parse(String text)
    {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})").matcher(text.trim());
        if (!m.find()) {
            return null;
        }
        return new ProductVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                                  Integer.parseInt(m.group(3)));
    }

    private static int pack(int generation, int major, int minor)
    {
        return (generation << 24) | (major << 16) | (minor << 8);
    }

    public int getGeneration()
    {
        return generation;
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public boolean isUnknown()
    {
        return UNKNOWN.equals(this);
    }

    public boolean isUninstalled()
    {
        return UNINSTALLED.equals(this);
    }

    /**
     * True for a version older than the installationinfo table, i.e. one detected from the schema.
     */
    public boolean isPreInstallationInfo()
    {
        return name == null && pack(generation, major, minor) < FIRST_WITH_INSTALLATION_INFO;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ProductVersion)) {
            return false;
        }
        ProductVersion other = (ProductVersion) o;
        return generation == other.generation && major == other.major && minor == other.minor
            && (name == null ? other.name == null : name.equals(other.name));
    }

    public int hashCode()
    {
        return pack(generation, major, minor) ^ (name == null ? 0 : name.hashCode());
    }

    public String toString()
    {
        return name != null ? name : generation + "." + major + "." + minor;
    }
}
