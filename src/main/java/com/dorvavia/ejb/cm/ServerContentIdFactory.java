/*
 * Parses content id strings of the form major.minor, with an optional version and branch, into a
 * ContentId or one of its versioned, tagged or branch subclasses chosen by which parts are
 * defined. createContentId splits the string and passes each part to createMajor, createMinor,
 * createVersion and createBranch. Any failure along the way becomes an IllegalArgumentException
 * that names the whole input.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.TagContentId;
import com.dorvavia.cm.VersionedContentId;

import java.util.StringTokenizer;

/**
 * The ejb based implementation of the server scoped content id factory.
 */
public class ServerContentIdFactory extends ContentIdFactory {

    public static ContentId createContentId(String contentIdStr)
        throws IllegalArgumentException {
        // Split the id string into its dot separated tokens
        try {
            // StringTokenizer skips empty tokens, so "1..2" reads as two tokens; with fewer than
            // two tokens nextToken throws, and the catch below rewraps that.
            StringTokenizer tokenizer = new StringTokenizer(contentIdStr, ".");
            String majorStr = tokenizer.nextToken();
            String minorStr = tokenizer.nextToken();
            
            String vStr = null;
            
            if (tokenizer.hasMoreTokens()) {
                vStr = tokenizer.nextToken();
            }
            
            String branchStr = null;
            
            if (tokenizer.hasMoreTokens()) {
                branchStr = tokenizer.nextToken();
            }
            
            // A fifth token is rejected, so at most four parts are accepted.
            if (tokenizer.hasMoreTokens()) {
                throw new IllegalArgumentException("Too many dot separated tokens" + 
                    " in " + contentIdStr);
            }
            
            // Create ContentId, VersionedContentId, BranchContentId or TagContentId
            int major = createMajor(majorStr),
                minor = createMinor(minorStr);
            
            // A defined branch gives a BranchContentId, otherwise a tag version gives a
            // TagContentId, otherwise a defined version gives a VersionedContentId; an undefined
            // or missing version falls through to a plain ContentId, so "4.7" gives ContentId(4,
            // 7).
            if (vStr != null) {
                int version,
                    branch;
                
                version = createVersion(vStr);
                
                branch = BranchContentId.UNDEFINED_BRANCH;
                
                if (branchStr != null) {
                    branch = createBranch(branchStr);
                }
                
                if (branch != BranchContentId.UNDEFINED_BRANCH) {
                    return new BranchContentId(major, minor, version, branch);
                }
                
                if (TagContentId.isTagVersion(version)) {
                    return new TagContentId(major, minor, TagContentId.code(version));
                }

                if (version != VersionedContentId.UNDEFINED_VERSION) {
                    return new VersionedContentId(major, minor, version);
                }
            }
            
            return new ContentId(major, minor);
        } catch (Exception e) {
            throw (IllegalArgumentException)new IllegalArgumentException(contentIdStr +
                " is not a valid ContentId").initCause(e);
        }
    }

    /**
     * Accepts a non-negative integer, or "UNDEFINED" in any case, which gives -1; a literal "-1"
     * is rejected as negative.
     */
    public static int createMajor(String majorString)
    throws IllegalArgumentException {
        int major;

        try {
            major = Integer.parseInt(majorString);
            if (major < 0) {
                throw new IllegalArgumentException("Illegal numeric major value " +
                                                   majorString);
            }
        } catch (NumberFormatException e) {
            // Major is not a number
            if (majorString.equalsIgnoreCase("UNDEFINED")) {
                major = -1;
            } else {
                throw new IllegalArgumentException("Unparsable major string " +
                                                   majorString);
            }
        }

        return major;
    }   

    /**
     * Creates a branch value from a branchString. Undefined values
     * are represented as -1.
     *
     * @throws IllegalArgumentException if branchString can't be parsed.
     */
    public static int createBranch(String branchString)
        throws IllegalArgumentException {
        int branch;

        try {
            // Unlike major, any integer is accepted as it is, negatives included; "HEAD" in any
            // case gives branch 0.
            branch = Integer.parseInt(branchString);
        } catch (NumberFormatException e) {
            // branch is not a number
            if (branchString.equalsIgnoreCase("HEAD")) {
                branch = 0;
            } else if(branchString.equalsIgnoreCase("UNDEFINED")) {
                branch = BranchContentId.UNDEFINED_BRANCH;
            } else {
                throw new IllegalArgumentException("Unparsable branch string " +
                                                   branchString);
            }
        }

        return branch;
    }

}
