package com.dorvavia.ejb.cm;

import com.dorvavia.service.cm.standard.content.StdMajorInfo;

import java.util.Map;

/**
 * The MajorInfo of a major handled by the CMServer; the config holds the
 * content's component interface name under "remoteInterface".
 */
public class MajorInfoEjbImpl extends StdMajorInfo {

    public MajorInfoEjbImpl(int major, String majorName, Map majorConfig) {
        super(major, majorName, majorConfig);
    }
}
