/*
 * Declares each EJB configuration parameter as a NAME____ key, most with a typed DEFAULT_ value.
 * When the class is initialized, every key is copied with its default, as text, into the one
 * shared DEFAULT_PROPERTIES object. Code reading settings takes names from here and falls back to
 * that Properties object. Because it is public and mutable, a setProperty on it changes the
 * defaults for every reader. Values are stored as strings such as "true", "100" or "1800000".
 */
package com.dorvavia.ejb;

import java.util.Properties;

/**
 * The names of the EJB configuration parameters and their default values.
 */
public class ConfigurationConstants
{
    public static final String NAME____EXTERNAL_AUTHENTICATION = "externalAuthentication";
    /**
     * Each typed default is also copied as text into DEFAULT_PROPERTIES, so changing a constant
     * here changes that entry too.
     */
    public static final boolean DEFAULT_EXTERNAL_AUTHENTICATION = false;

    /**
     * Has no typed default; its only default is the empty string set in the static block, which
     * still makes it a listed parameter.
     */
    public static final String NAME____FILE_DATA_LAYER_ROOT_DIR = "fileDataLayerRootDir";

    /**
     * From here through passwordScheme the defaults exist only as literals in the static block, so
     * code needing a typed default must parse DEFAULT_PROPERTIES.
     */
    public static final String NAME____USE_UTF8_COLUMNS = "useUtf8Columns";

    public static final String NAME____AUTO_INSTALL_DB = "autoInstallDb";

    public static final String NAME____FORBIDDEN_LOGIN_NAME_PREFIXES = "forbiddenLoginNamePrefixes";

    public static final String NAME____PASSWORD_SCHEME = "passwordScheme";

    public static final String NAME____NUMBER_OF_PARALLEL_LOGINS_ALLOWED = "numberOfParallelLoginsAllowed";
    public static final int DEFAULT_NUMBER_OF_PARALLEL_LOGINS_ALLOWED = 100;

    public static final String NAME____BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL = "blockLoginWhenTooManyParallel";
    public static final boolean DEFAULT_BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL = false;

    public static final String NAME____SESSION_KEY_EXPIRE_TIME = "sessionKeyExpireTime";
    public static final int DEFAULT_SESSION_KEY_EXPIRE_TIME = 86400;

    public static final String NAME____MINIMUM_PASSWORD_LENGTH = "minimumPasswordLength";
    public static final int DEFAULT_MINIMUM_PASSWORD_LENGTH = 6;

    public static final String NAME____AUTOCONVERT_PASSWORDS = "autoconvertPasswords";
    public static final boolean DEFAULT_AUTOCONVERT_PASSWORDS = false;

    public static final String NAME____BYPASS_LOCK_ASSERT = "bypassLockAssert";
    public static final boolean DEFAULT_BYPASS_LOCK_ASSERT = false;

    public static final String NAME____NO_SUCH_ENTITY_FAIL_FAST = "noSuchEntityFailFast";
    public static final boolean DEFAULT_NO_SUCH_ENTITY_FAIL_FAST = false;

    public static final String NAME____USE_BLOBS_FOR_FILE_STORAGE = "useBlobsForFileStorage";
    public static final boolean DEFAULT_USE_BLOBS_FOR_FILE_STORAGE = false;

    public static final String NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR = "allowContentCreationWithExplicitMinor";
    public static final boolean DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR = false;

    public static final String NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION = "allowContentCreationWithExplicitVersion";
    public static final boolean DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION = false;

    public static final String NAME____DEPARTMENT_MAJOR = "departmentMajor";
    public static final int DEFAULT_DEPARTMENT_MAJOR = 2;

    public static final String NAME____EVENT_SENDING_DELIVERY_MODE_PERSISTENT = "eventSendingDeliveryModePersistent";
    public static final boolean DEFAULT_EVENT_SENDING_DELIVERY_MODE_PERSISTENT = true;

    public static final String NAME____WRITE_COMPONENTS_IN_BATCH = "writeComponentsInBatch";
    public static final boolean DEFAULT_WRITE_COMPONENTS_IN_BATCH = true;

    public static final String NAME____USE_BATCHES_ON_CONTENT_META_DATA = "useBatchesOnContentMetaData";
    public static final boolean DEFAULT_USE_BATCHES_ON_CONTENT_META_DATA = true;

    public static final String NAME____CMD_LOCK_TIMEOUT = "cmdLockTimeout";
    /**
     * A long; String.valueOf drops any suffix, so the stored text is "1800000". It is the only
     * long-typed parameter here.
     */
    public static final long DEFAULT_CMD_LOCK_TIMEOUT = 1800000L;

    public static final String NAME____DEFAULT_MAX_VERSIONS = "defaultMaxVersions";
    /**
     * The double DEFAULT_ comes from prefixing DEFAULT_ to a parameter whose own name starts with
     * default; the stored text is "-1".
     */
    public static final int DEFAULT_DEFAULT_MAX_VERSIONS = -1;

    public static final String NAME____MAX_VERSIONS_BATCH_SIZE = "maxVersionsBatchSize";
    public static final int DEFAULT_MAX_VERSIONS_BATCH_SIZE = 10;

    public static final String NAME____CALL_EJB_STORE_AFTER_NEW_VERSION = "callEjbStoreAfterNewVersion";
    public static final boolean DEFAULT_CALL_EJB_STORE_AFTER_NEW_VERSION = true;

    /** Every parameter name with its default value; names not here are not parameters. */
    public static final Properties DEFAULT_PROPERTIES = new Properties();

    static {
        // String.valueOf turns each boolean into "true" or "false" and each int into its decimal
        // text, e.g. 100 becomes "100".
        DEFAULT_PROPERTIES.setProperty(NAME____EXTERNAL_AUTHENTICATION, String.valueOf(DEFAULT_EXTERNAL_AUTHENTICATION));
        // Empty-string defaults still create an entry, so getProperty returns "" rather than null
        // for this name and for forbiddenLoginNamePrefixes.
        DEFAULT_PROPERTIES.setProperty(NAME____FILE_DATA_LAYER_ROOT_DIR, "");
        DEFAULT_PROPERTIES.setProperty(NAME____USE_UTF8_COLUMNS, "false");
        DEFAULT_PROPERTIES.setProperty(NAME____AUTO_INSTALL_DB, "false");
        DEFAULT_PROPERTIES.setProperty(NAME____FORBIDDEN_LOGIN_NAME_PREFIXES, "");
        // The scheme default is stored exactly as written, braces included; there is no matching
        // DEFAULT_ constant to compare it against.
        DEFAULT_PROPERTIES.setProperty(NAME____PASSWORD_SCHEME, "{SSHA}");
        DEFAULT_PROPERTIES.setProperty(NAME____NUMBER_OF_PARALLEL_LOGINS_ALLOWED, String.valueOf(DEFAULT_NUMBER_OF_PARALLEL_LOGINS_ALLOWED));
        DEFAULT_PROPERTIES.setProperty(NAME____BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL, String.valueOf(DEFAULT_BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL));
        DEFAULT_PROPERTIES.setProperty(NAME____SESSION_KEY_EXPIRE_TIME, String.valueOf(DEFAULT_SESSION_KEY_EXPIRE_TIME));
        DEFAULT_PROPERTIES.setProperty(NAME____MINIMUM_PASSWORD_LENGTH, String.valueOf(DEFAULT_MINIMUM_PASSWORD_LENGTH));
        DEFAULT_PROPERTIES.setProperty(NAME____AUTOCONVERT_PASSWORDS, String.valueOf(DEFAULT_AUTOCONVERT_PASSWORDS));
        DEFAULT_PROPERTIES.setProperty(NAME____BYPASS_LOCK_ASSERT, String.valueOf(DEFAULT_BYPASS_LOCK_ASSERT));
        DEFAULT_PROPERTIES.setProperty(NAME____NO_SUCH_ENTITY_FAIL_FAST, String.valueOf(DEFAULT_NO_SUCH_ENTITY_FAIL_FAST));
        DEFAULT_PROPERTIES.setProperty(NAME____USE_BLOBS_FOR_FILE_STORAGE, String.valueOf(DEFAULT_USE_BLOBS_FOR_FILE_STORAGE));
        DEFAULT_PROPERTIES.setProperty(NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR, String.valueOf(DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR));
        DEFAULT_PROPERTIES.setProperty(NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION, String.valueOf(DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION));
        DEFAULT_PROPERTIES.setProperty(NAME____DEPARTMENT_MAJOR, String.valueOf(DEFAULT_DEPARTMENT_MAJOR));
        DEFAULT_PROPERTIES.setProperty(NAME____EVENT_SENDING_DELIVERY_MODE_PERSISTENT, String.valueOf(DEFAULT_EVENT_SENDING_DELIVERY_MODE_PERSISTENT));
        DEFAULT_PROPERTIES.setProperty(NAME____WRITE_COMPONENTS_IN_BATCH, String.valueOf(DEFAULT_WRITE_COMPONENTS_IN_BATCH));
        DEFAULT_PROPERTIES.setProperty(NAME____USE_BATCHES_ON_CONTENT_META_DATA, String.valueOf(DEFAULT_USE_BATCHES_ON_CONTENT_META_DATA));
        DEFAULT_PROPERTIES.setProperty(NAME____CMD_LOCK_TIMEOUT, String.valueOf(DEFAULT_CMD_LOCK_TIMEOUT));
        DEFAULT_PROPERTIES.setProperty(NAME____DEFAULT_MAX_VERSIONS, String.valueOf(DEFAULT_DEFAULT_MAX_VERSIONS));
        DEFAULT_PROPERTIES.setProperty(NAME____MAX_VERSIONS_BATCH_SIZE, String.valueOf(DEFAULT_MAX_VERSIONS_BATCH_SIZE));
        // A new parameter needs its NAME____ constant and an entry here; without the entry it has
        // no default and, by the field's rule, is not a parameter.
        DEFAULT_PROPERTIES.setProperty(NAME____CALL_EJB_STORE_AFTER_NEW_VERSION, String.valueOf(DEFAULT_CALL_EJB_STORE_AFTER_NEW_VERSION));
    }
}
