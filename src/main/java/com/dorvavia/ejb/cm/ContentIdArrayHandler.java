/*
 * Takes one input array of content ids, URIs or transfer commands, hands out sorted clones of it,
 * collects one result per element, and returns those results in the original input order. The
 * usual sequence is: build the handler with one constructor, call the matching getSorted method,
 * call setResult once for each element, then call getResult. Calling a getSorted method that
 * doesn't match the constructor fails the array cast with ClassCastException. Results are keyed by
 * the element itself, so lookups rely on the element type's equals and hashCode.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.ejb.cm.file.ContentFileIdentifier;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class that handles contentId arrays. It returns sorted copies of
 * the input array.
 *
 * This class also stores results per contentid. It also checks that
 * the number of set results matches the input array.
 */
public class ContentIdArrayHandler
{
    /**
     * This is the caller's array itself, not a copy. The sort methods work on clones, so this
     * keeps the input order that getResult relies on.
     */
    Object[] elements;
    /**
     * Maps each element to its result. Null results are allowed and still count toward size().
     */
    Map result = new HashMap();
    /**
     * Only URIComparator reads this, and the ContentId constructor leaves it null.
     */
    IdFactory idFactory;

    public ContentIdArrayHandler(ContentId[] ids) {
        elements = ids;
    }

    public ContentIdArrayHandler(URI[] uris, IdFactory idFactory) {
        elements = uris;
        this.idFactory = idFactory;
    }

    public ContentIdArrayHandler(ContentTransferCommand[] commands, IdFactory idFactory) {
        elements = commands;
        this.idFactory = idFactory;
    }

    public ContentId[] getSortedIds() {
        if (elements == null) {
            return null;
        }

        // clone keeps the runtime array type, so a StdContentId[] input comes back as
        // StdContentId[] and main can downcast it. The sort uses natural ordering, so the elements
        // must be Comparable.
        ContentId[] toSort = ((ContentId[])elements).clone();
        Arrays.sort(toSort);
        return toSort;
    }

    public URI[] getSortedUris() {
        if (elements == null) {
            return null;
        }

        URI[] toSort = ((URI[]) elements).clone();
        // Each comparison parses both URIs again, so a sort of n URIs parses about n log n times.
        Arrays.sort(toSort, new URIComparator());
        return toSort;
    }

    public ContentTransferCommand[] getSortedCommands() {
        if (elements == null) {
            return null;
        }

        ContentTransferCommand[] toSort = ((ContentTransferCommand[]) elements).clone();
        // Commands are ordered by their pre-allocated ids.
        Arrays.sort(toSort, new ContentTransferCommandComparator());
        return toSort;
    }

    /**
     * Adds a result for a content id.
     */
    public void setResult(Object contentId, Object result)
    throws IllegalArgumentException
    {
        // Duplicates are rejected because each element may get exactly one result. A side effect
        // is that an input with two equal elements can never reach the count getResult requires.
        if(this.result.containsKey(contentId))
            throw new IllegalArgumentException("Duplicate argument, param " + contentId + " already exist");

        this.result.put(contentId, result);
    }

    /**
     * Returns the result of all the set results. The array is in the same order as the
     * input array. If the number of set results differs from the size of the input
     * array the method will throw an IllegalStateException.
     */
    public Object[] getResult(Object[] arrayType)
    throws IllegalStateException
    {
        if (elements == null) {
            return null;
        }

        // Only counts are compared, not keys. For example, 5 input ids with 5 results set passes
        // this check, while 4 results throws here.
        if (elements.length != result.size()) {
            throw new IllegalStateException("The number of set results (" + result.size() + ") must equal "
                                            + " the length of the param array (" + elements.length + ")");
        }

        List ret = new ArrayList();
        // The loop walks the original elements, not a sorted copy. For example, with input [5.2,
        // 2.1] and results set in sorted order, the output is still [result of 5.2, result of
        // 2.1].
        for (int i = 0; i < elements.length; i++) {
            ret.add(result.get(elements[i]));
        }

        // The runtime type of the returned array comes from arrayType; for example, new String[0]
        // yields a String[] that the caller can cast.
        return ret.toArray(arrayType);
    }


    /**
     * This is an inner class so it can reach idFactory. With a raw Comparator, the Object overload
     * implements the interface and delegates to the typed one.
     */
    class URIComparator implements Comparator
    {
        public int compare(URI u1, URI u2) {
            ContentFileIdentifier cfi1 = ServiceLegacyUtil.parseURI(idFactory, u1);
            // A URI that parseURI returns null for gives a null real id, which is passed on as-is
            // to ObjectUtil.compare.
            StdRealContentId rcid1 = (StdRealContentId) (cfi1 != null ? cfi1.getRealContentId() : null);

            ContentFileIdentifier cfi2 = ServiceLegacyUtil.parseURI(idFactory, u2);
            StdRealContentId rcid2 = (StdRealContentId) (cfi2 != null ? cfi2.getRealContentId() : null);

            return ObjectUtil.compare(rcid1, rcid2);
        }

        public int compare(Object o1, Object o2) throws ClassCastException {
            return compare((URI) o1, (URI) o2);
        }
    }


    class ContentTransferCommandComparator implements Comparator
    {
        /**
         * Both pre-allocated ids are cast to StdRealContentId and compared with its compareTo.
         */
        public int compare(ContentTransferCommand c1, ContentTransferCommand c2) {
            StdRealContentId rid1 = (StdRealContentId) c1.getPreAllocatedId();
            StdRealContentId rid2 = (StdRealContentId) c2.getPreAllocatedId();

            return rid1.compareTo(rid2) ;
        }

        public int compare(Object o1, Object o2) throws ClassCastException {
            return compare((ContentTransferCommand) o1, (ContentTransferCommand) o2);
        }
    }

    /**
     * Test method
     */
    static public void main(String[] args) {
        try {
            // These five ids are keyed (major, minor): 5.2, 2.1, 4.4, 1.2, 1.1.
            StdContentId[] inIds = new StdContentId[5];

            inIds[0] = new StdContentId(5, 2);
            inIds[1] = new StdContentId(2, 1);
            inIds[2] = new StdContentId(4, 4);
            inIds[3] = new StdContentId(1, 2);
            inIds[4] = new StdContentId(1, 1);

            ContentIdArrayHandler a = new ContentIdArrayHandler(inIds);
            StdContentId[] sorted = (StdContentId[])a.getSortedIds();
            for (int i = 0; i < sorted.length; i++) {
                StdContentId id = sorted[i];
                System.err.println("DEBUG using " + id);
                // Ids with minor 2 (5.2 and 1.2) get a null result. The others get "major.minor",
                // so 2.1 maps to "2.1".
                if (id.getMinor() == 2) {
                    a.setResult(id, null);
                } else {
                    String s = "" + id.getMajor() + "." + id.getMinor();
                    a.setResult(id, s);
                }
            }

            // Output follows the input order: null, "2.1", "4.4", null, "1.1".
            String[] ret = (String[])a.getResult(new String[0]);
            for (int i = 0; i < ret.length; i++) {
                System.err.println("DEBUG got " + ret[i]);
            }
        } catch (Exception e) {
            // Any failure lands here, including an IllegalStateException from a count mismatch.
            e.printStackTrace();
        }
    }
}
