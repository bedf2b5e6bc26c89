/*
 * Immutable record of a major number with its name and config map. The map is kept by reference,
 * so getConfig returns the caller's own map and later changes to it show through.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.content.MajorInfo;

import java.util.Map;

public class StdMajorInfo implements MajorInfo {

    private final int major;

    private final String name;

    private final Map config;

    public StdMajorInfo(int major, String name, Map config) {
        this.major = major;
        this.name = name;
        this.config = config;
    }

    public int getMajor() {
        return major;
    }

    public String getName() {
        return name;
    }

    public Map getConfig() {
        return config;
    }
}
