/*
 * Each content search expression's transform method calls the one method here for its own type,
 * passing itself. An implementation therefore decides, kind by kind, which column expression
 * replaces it, or returns null when it adds no condition.
 */
package com.dorvavia.cm.search.db.impl;

import com.dorvavia.cm.search.db.CommittedBy;
import com.dorvavia.cm.search.db.CommittedTime;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.LockedBy;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.Minor;
import com.dorvavia.cm.search.db.OrderByContentId;
import com.dorvavia.cm.search.db.ReferringTo;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;

/**
 * Turns content search expressions into column expressions. A method may
 * return null when the expression adds no condition.
 */
public interface Transformer {
    SearchExpression transformComponentValue(ComponentValue componentValue);

    SearchExpression transformReferringTo(ReferringTo referringTo);

    SearchExpression transformMajor(Major major);

    SearchExpression transformMinor(Minor minor);

    SearchExpression transformVersion(Version version);

    SearchExpression transformLockedBy(LockedBy lockedBy);

    SearchExpression transformCommittedBy(CommittedBy committedBy);

    SearchExpression transformCommittedTime(CommittedTime committedTime);

    /**
     * Receives sort-only expressions with no condition; OrderByContentId.ascending builds one with
     * sort order 2, which prints as ASC.
     */
    SearchExpression transformOrderByContentId(OrderByContentId orderByContentId);
}
