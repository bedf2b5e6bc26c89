package com.dorvavia.service.cm.api.batch;

import java.io.Serializable;

/**
 * Result of a batch operation.
 */
public interface BatchResult extends Serializable {
}
