package com.dorvavia.ejb.user;

import com.dorvavia.common.codecs.Base64;
import com.dorvavia.util.IdGenerator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * LDAP access for users and groups through the JDK's JNDI LDAP provider, and
 * the password scheme helpers.
 *
 * The settings are the components of the "dorvavia.ldap" component group of
 * the UserData major's configuration; without an ldapUrl LDAP is not
 * configured. Settings (defaults in brackets):
 * <ul>
 * <li>ldapUrl: e.g. ldap://host:389, without a base DN</li>
 * <li>ldapBindDn, ldapBindPassword: the account used for searches and
 * writes [anonymous]</li>
 * <li>ldapUserSearchBase [""], ldapUserSearchFilter [(objectClass=person)],
 * ldapLoginNameAttribute [uid]</li>
 * <li>ldapGroupSearchBase: LDAP groups are configured when it is set,
 * ldapGroupSearchFilter
 * [(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))],
 * ldapGroupNameAttribute [cn], ldapGroupMemberAttribute [member], whose
 * values are DNs of users and groups</li>
 * <li>ldapAttributeMapping: user data components kept in LDAP, as
 * "group:name=ldapAttribute" separated by commas</li>
 * <li>ldapAttributesGroupAuto: a component group that receives all LDAP
 * attributes of the user, named by attribute id</li>
 * <li>ldapWriteEnabled [false], ldapCanRegisterUsers [false]</li>
 * <li>ldapPasswordScheme [{SSHA}]: the scheme of passwords written to
 * LDAP</li>
 * <li>ldapReloadInterval: seconds between reloads of LDAP groups [0 = no
 * reloads], ldapReloadTimeOfDay: HH:mm or HH:mm:ss, reload once a day
 * instead</li>
 * <li>ldapDowncaseDistinguishedNames [true]: DNs are compared as strings, so
 * group members match users only when written in the same case</li>
 * </ul>
 *
 * Password schemes: 0 cleartext ({CLEARTEXT}, stored without prefix),
 * 1 {SHA}, 2 {SSHA}, 3 {MD5}, 4 {SMD5}, 5 the legacy IdGenerator hash
 * ({LEGACY}, stored without prefix).
 */
public class LdapUtil {
    protected final static String CLASS = LdapUtil.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    private static final String[] SCHEME_STRINGS = {
        "{CLEARTEXT}", "{SHA}", "{SSHA}", "{MD5}", "{SMD5}", "{LEGACY}"
    };
    private static final int SALT_LENGTH = 8;

    private static final String MODIFY_TIMESTAMP = "modifyTimestamp";
    private static final String USER_PASSWORD = "userPassword";

    private final String url;
    private final String bindDn;
    private final String bindPassword;
    private final String userSearchBase;
    private final String userSearchFilter;
    private final String loginNameAttribute;
    private final String groupSearchBase;
    private final String groupSearchFilter;
    private final String groupNameAttribute;
    private final String groupMemberAttribute;
    /** component group -> (component name -> LDAP attribute id) */
    private final Map attributeMapping = new LinkedHashMap();
    private final String attributesGroupAuto;
    private final boolean writeEnabled;
    private final boolean canRegisterUsers;
    private final int passwordScheme;
    private final long reloadInterval;
    private final Calendar reloadTimeOfDay;
    private final boolean downcaseDistinguishedNames;

    /**
     * @param config the "dorvavia.ldap" component group, empty or null if LDAP
     * is not configured
     * @throws ConfigurationException on an invalid setting
     */
    public LdapUtil(Map config) throws NamingException {
        if (config == null) {
            config = Collections.EMPTY_MAP;
        }
        url = setting(config, "ldapUrl", null);
        bindDn = setting(config, "ldapBindDn", null);
        Object password = config.get("ldapBindPassword");
        bindPassword = password == null ? null : password.toString();
        userSearchBase = setting(config, "ldapUserSearchBase", "");
        userSearchFilter = filter(setting(config, "ldapUserSearchFilter", "(objectClass=person)"));
        loginNameAttribute = setting(config, "ldapLoginNameAttribute", "uid");
        groupSearchBase = setting(config, "ldapGroupSearchBase", null);
        groupSearchFilter = filter(setting(config, "ldapGroupSearchFilter",
            "(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))"));
        groupNameAttribute = setting(config, "ldapGroupNameAttribute", "cn");
        groupMemberAttribute = setting(config, "ldapGroupMemberAttribute", "member");
        attributesGroupAuto = setting(config, "ldapAttributesGroupAuto", null);
        writeEnabled = "true".equalsIgnoreCase(setting(config, "ldapWriteEnabled", null));
        canRegisterUsers = "true".equalsIgnoreCase(setting(config, "ldapCanRegisterUsers", null));
        downcaseDistinguishedNames =
            !"false".equalsIgnoreCase(setting(config, "ldapDowncaseDistinguishedNames", null));

        String scheme = setting(config, "ldapPasswordScheme", "{SSHA}");
        passwordScheme = parsePasswordScheme(scheme);
        if (passwordScheme == -1 || passwordScheme == 5) {
            throw new ConfigurationException("invalid ldapPasswordScheme '" + scheme + "'");
        }

        String interval = setting(config, "ldapReloadInterval", "0");
        try {
            reloadInterval = Long.parseLong(interval) * 1000L;
        } catch (NumberFormatException e) {
            throw new ConfigurationException("invalid ldapReloadInterval '" + interval + "'");
        }

        String timeOfDay = setting(config, "ldapReloadTimeOfDay", null);
        if (timeOfDay == null) {
            reloadTimeOfDay = null;
        } else {
            String[] parts = timeOfDay.split(":");
            try {
                if (parts.length < 2 || parts.length > 3) {
                    throw new NumberFormatException();
                }
                reloadTimeOfDay = Calendar.getInstance();
                reloadTimeOfDay.clear();
                reloadTimeOfDay.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                reloadTimeOfDay.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
                reloadTimeOfDay.set(Calendar.SECOND, parts.length == 3 ? Integer.parseInt(parts[2]) : 0);
            } catch (NumberFormatException e) {
                throw new ConfigurationException("invalid ldapReloadTimeOfDay '" + timeOfDay + "'");
            }
        }

        String mapping = setting(config, "ldapAttributeMapping", null);
        if (mapping != null) {
            String[] entries = mapping.split(",");
            for (int i = 0; i < entries.length; i++) {
                String entry = entries[i].trim();
                if (entry.length() == 0) {
                    continue;
                }
                int eq = entry.indexOf('=');
                int colon = eq < 0 ? -1 : entry.lastIndexOf(':', eq);
                if (colon <= 0 || eq == colon + 1 || eq == entry.length() - 1) {
                    throw new ConfigurationException("invalid ldapAttributeMapping entry '" + entry + "'");
                }
                String group = entry.substring(0, colon).trim();
                Map names = (Map) attributeMapping.get(group);
                if (names == null) {
                    names = new LinkedHashMap();
                    attributeMapping.put(group, names);
                }
                names.put(entry.substring(colon + 1, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
    }

    private static String setting(Map config, String name, String defaultValue) {
        Object value = config.get(name);
        if (value == null || value.toString().trim().length() == 0) {
            return defaultValue;
        }
        return value.toString().trim();
    }

    private static String filter(String filter) {
        return filter.startsWith("(") ? filter : "(" + filter + ")";
    }

    //
    // Password schemes
    //

    /**
     * @return the scheme of a configured scheme string or of a stored
     * password hash, by its {SCHEME} prefix; -1 if there is none
     */
    public static int parsePasswordScheme(String s) {
        if (s != null) {
            for (int i = 0; i < SCHEME_STRINGS.length; i++) {
                if (s.regionMatches(true, 0, SCHEME_STRINGS[i], 0, SCHEME_STRINGS[i].length())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the {SCHEME} string of a scheme, the prefix of the stored hashes
     * for schemes 1 to 4
     */
    public static String getPasswordSchemeString(int scheme) {
        if (scheme < 0 || scheme >= SCHEME_STRINGS.length) {
            throw new IllegalArgumentException("unknown password scheme " + scheme);
        }
        return SCHEME_STRINGS[scheme];
    }

    /**
     * @return the password hash in the scheme as UTF-8 bytes: the cleartext for
     * 0, {SCHEME} and the base64 of digest and salt for 1 to 4, the legacy hash
     * for 5. Salts are 8 bytes from the id generator.
     */
    public static byte[] encodePassword(String password, IdGenerator idGenerator, int scheme) {
        String algorithm;
        boolean salted;
        switch (scheme) {
        case 0:
            return utf8Bytes(password);
        case 1:
            algorithm = "SHA-1";
            salted = false;
            break;
        case 2:
            algorithm = "SHA-1";
            salted = true;
            break;
        case 3:
            algorithm = "MD5";
            salted = false;
            break;
        case 4:
            algorithm = "MD5";
            salted = true;
            break;
        case 5:
            return utf8Bytes(idGenerator.hashPassword(password));
        default:
            throw new IllegalArgumentException("unknown password scheme " + scheme);
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(utf8Bytes(password));
            byte[] salt = salted ? idGenerator.createRawId(SALT_LENGTH) : new byte[0];
            md.update(salt);
            byte[] digest = md.digest();
            byte[] hash = new byte[digest.length + salt.length];
            System.arraycopy(digest, 0, hash, 0, digest.length);
            System.arraycopy(salt, 0, hash, digest.length, salt.length);
            return utf8Bytes(SCHEME_STRINGS[scheme] + Base64.encode(hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] utf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    //
    // Settings
    //

    public boolean isConfigured() {
        return url != null;
    }

    public boolean isConfiguredWithGroups() {
        return url != null && groupSearchBase != null;
    }

    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    public boolean canRegisterUsers() {
        return canRegisterUsers;
    }

    public String getAttributesGroupAuto() {
        return attributesGroupAuto;
    }

    /**
     * @return the group reload interval in ms, 0 if groups are not reloaded
     * by interval
     */
    public long getLdapReloadInterval() {
        return reloadInterval;
    }

    /**
     * @return the time of day (hour, minute, second) to reload groups at, or
     * null
     */
    public Calendar getLdapReloadTimeOfDay() {
        return reloadTimeOfDay;
    }

    public boolean downcaseDistinguishedNames() {
        return downcaseDistinguishedNames;
    }

    /**
     * @return the LDAP attribute id that the component is kept in, or null if
     * it is not kept in LDAP
     */
    public String getLdapUserAttributeId(String group, String name) {
        Map names = (Map) attributeMapping.get(group);
        String id = names == null ? null : (String) names.get(name);
        if (id == null && name != null && group != null && group.equals(attributesGroupAuto)) {
            id = name;
        }
        return id;
    }

    /**
     * @param name a component name, or a pattern with the SQL wildcards % and _
     */
    public boolean isLdapUserAttribute(String group, String name) {
        return !ldapAttributeIds(group, name).isEmpty();
    }

    private List ldapAttributeIds(String group, String name) {
        List ids = new ArrayList();
        if (group == null || name == null) {
            return ids;
        }
        if (name.indexOf('%') < 0 && name.indexOf('_') < 0) {
            String id = getLdapUserAttributeId(group, name);
            if (id != null) {
                ids.add(id);
            }
        } else {
            Map names = (Map) attributeMapping.get(group);
            if (names != null) {
                Pattern pattern = likePattern(name);
                for (Iterator iter = names.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    if (pattern.matcher((String) entry.getKey()).matches()) {
                        ids.add(entry.getValue());
                    }
                }
            }
        }
        return ids;
    }

    /**
     * @return the DN in a normal form: attribute types in lower case, values
     * escaped as RFC 2253 says, no spaces between the RDNs, all in lower case
     * if so configured. A DN that cannot be parsed is returned as it is.
     */
    public String normalizeDistinguishedName(String dn) {
        if (dn == null) {
            return null;
        }
        try {
            List rdns = new LdapName(dn).getRdns();
            StringBuilder result = new StringBuilder();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                List parts = new ArrayList();
                NamingEnumeration attrs = ((Rdn) rdns.get(i)).toAttributes().getAll();
                while (attrs.hasMore()) {
                    Attribute attr = (Attribute) attrs.next();
                    for (int j = 0; j < attr.size(); j++) {
                        parts.add(attr.getID().toLowerCase() + "=" + Rdn.escapeValue(attr.get(j)));
                    }
                }
                Collections.sort(parts);
                if (result.length() > 0) {
                    result.append(',');
                }
                for (int j = 0; j < parts.size(); j++) {
                    if (j > 0) {
                        result.append('+');
                    }
                    result.append(parts.get(j));
                }
            }
            String normalized = result.toString();
            return downcaseDistinguishedNames ? normalized.toLowerCase() : normalized;
        } catch (NamingException e) {
            return dn;
        }
    }

    //
    // Users
    //

    /**
     * @return the normalized DN of the user with the login name, or null if
     * there is none (or LDAP is not configured)
     */
    public String getDistinguishedNameForUser(String loginName) throws NamingException {
        if (!isConfigured() || loginName == null) {
            return null;
        }
        DirContext ctx = open();
        try {
            SearchResult user = findUser(ctx, loginName, new String[0]);
            return user == null ? null : normalizeDistinguishedName(user.getNameInNamespace());
        } finally {
            close(ctx);
        }
    }

    /**
     * @return the login name of the user with the DN, or null if there is none
     */
    public String getLoginNameForUser(String dn) throws NamingException {
        if (!isConfigured() || dn == null) {
            return null;
        }
        DirContext ctx = open();
        try {
            List results = search(ctx, dn, userSearchFilter, SearchControls.OBJECT_SCOPE,
                                  new String[] {loginNameAttribute});
            if (results.isEmpty()) {
                return null;
            }
            return firstValue(((SearchResult) results.get(0)).getAttributes().get(loginNameAttribute));
        } catch (NameNotFoundException e) {
            return null;
        } finally {
            close(ctx);
        }
    }

    /**
     * Checks a password by binding as the user. Null and empty passwords are
     * always wrong.
     */
    public boolean isValidPassword(String dn, String password) throws NamingException {
        if (!isConfigured() || dn == null || password == null || password.length() == 0) {
            return false;
        }
        try {
            close(open(dn, password));
            return true;
        } catch (AuthenticationException e) {
            return false;
        }
    }

    /**
     * Writes the user's password in the ldapPasswordScheme.
     */
    public void setPassword(String dn, String password, IdGenerator idGenerator) throws NamingException {
        Attribute attr = new BasicAttribute(USER_PASSWORD,
                                            encodePassword(password, idGenerator, passwordScheme));
        modify(dn, attr);
    }

    /**
     * Replaces the values of an attribute of the entry; a null value removes
     * the attribute.
     */
    public void modifyAttribute(String dn, String attributeId, String value) throws NamingException {
        modify(dn, value == null ? new BasicAttribute(attributeId) : new BasicAttribute(attributeId, value));
    }

    private void modify(String dn, Attribute attr) throws NamingException {
        DirContext ctx = open();
        try {
            ctx.modifyAttributes(new LdapName(dn), new ModificationItem[] {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr)
            });
        } finally {
            close(ctx);
        }
    }

    /**
     * @return the entry's modifyTimestamp in ms, -1 if it has none
     * @throws NameNotFoundException if there is no entry with the DN
     */
    public long getTimestampAttribute(String dn) throws NamingException {
        DirContext ctx = open();
        try {
            Attributes attrs = ctx.getAttributes(new LdapName(dn), new String[] {MODIFY_TIMESTAMP});
            return parseGeneralizedTime(firstValue(attrs.get(MODIFY_TIMESTAMP)));
        } finally {
            close(ctx);
        }
    }

    /**
     * @return the user's attributes as component values: component group ->
     * (component name -> value), with the mapped attributes (null where the
     * user has none) and, if configured, the group of all attributes; null if
     * there is no such user
     */
    public Map getUserAttributes(String loginName) throws NamingException {
        if (!isConfigured() || loginName == null) {
            return null;
        }
        DirContext ctx = open();
        try {
            SearchResult user = findUser(ctx, loginName, null);
            if (user == null) {
                return null;
            }
            Attributes attrs = user.getAttributes();
            Map result = new HashMap();
            for (Iterator iter = attributeMapping.entrySet().iterator(); iter.hasNext();) {
                Map.Entry group = (Map.Entry) iter.next();
                Map values = new HashMap();
                for (Iterator jter = ((Map) group.getValue()).entrySet().iterator(); jter.hasNext();) {
                    Map.Entry name = (Map.Entry) jter.next();
                    values.put(name.getKey(), firstValue(attrs.get((String) name.getValue())));
                }
                result.put(group.getKey(), values);
            }
            if (attributesGroupAuto != null) {
                Map values = (Map) result.get(attributesGroupAuto);
                if (values == null) {
                    values = new HashMap();
                    result.put(attributesGroupAuto, values);
                }
                NamingEnumeration all = attrs.getAll();
                while (all.hasMore()) {
                    Attribute attr = (Attribute) all.next();
                    String value = firstValue(attr);
                    if (value != null && !USER_PASSWORD.equalsIgnoreCase(attr.getID())) {
                        values.put(attr.getID(), value);
                    }
                }
            }
            return result;
        } finally {
            close(ctx);
        }
    }

    /**
     * Searches the users whose attributes match the conditions. Conditions on
     * components that are not kept in LDAP are left out. Operators: 0 =, 1 !=,
     * 2 like, 3 not like, with the SQL wildcards % and _.
     *
     * @return a set of Object[]: the login name, then the values (or null) of
     * the components retGroups[i]/retNames[i]
     */
    public Set getAttrsFromUsersWithAttrValues(String[] retGroups, String[] retNames, String[] groups,
                                               String[] names, int[] ops, String[] values)
        throws NamingException
    {
        Set result = new HashSet();
        if (!isConfigured()) {
            return result;
        }
        List requested = new ArrayList();
        requested.add(loginNameAttribute);
        String[] retIds = new String[retNames.length];
        for (int i = 0; i < retNames.length; i++) {
            retIds[i] = getLdapUserAttributeId(retGroups[i], retNames[i]);
            if (retIds[i] != null) {
                requested.add(retIds[i]);
            }
        }

        // LDAP has no single character wildcard: like conditions with _ are
        // checked on the values (a like condition also goes into the filter,
        // with * for _)
        List valueChecks = new ArrayList();
        StringBuilder filter = new StringBuilder("(&").append(userSearchFilter);
        for (int i = 0; i < groups.length; i++) {
            List ids = ldapAttributeIds(groups[i], names[i]);
            if (ids.isEmpty()) {
                continue;
            }
            boolean like = ops[i] == 2 || ops[i] == 3;
            boolean negate = ops[i] == 1 || ops[i] == 3;
            if (like && values[i] != null && values[i].indexOf('_') >= 0) {
                requested.addAll(ids);
                valueChecks.add(new Object[] {ids, likePattern(values[i]), Boolean.valueOf(negate)});
                if (negate) {
                    continue;
                }
            }
            StringBuilder or = new StringBuilder("(|");
            for (Iterator iter = ids.iterator(); iter.hasNext();) {
                or.append('(').append(iter.next()).append('=')
                    .append(filterValue(values[i], like)).append(')');
            }
            or.append(')');
            filter.append(negate ? "(!" + or + ")" : or.toString());
        }
        filter.append(')');

        DirContext ctx = open();
        try {
            List users = search(ctx, userSearchBase, filter.toString(), SearchControls.SUBTREE_SCOPE,
                                (String[]) requested.toArray(new String[requested.size()]));
            for (Iterator iter = users.iterator(); iter.hasNext();) {
                Attributes attrs = ((SearchResult) iter.next()).getAttributes();
                if (!passesValueChecks(attrs, valueChecks)) {
                    continue;
                }
                Object[] row = new Object[retIds.length + 1];
                row[0] = firstValue(attrs.get(loginNameAttribute));
                for (int i = 0; i < retIds.length; i++) {
                    row[i + 1] = retIds[i] == null ? null : firstValue(attrs.get(retIds[i]));
                }
                result.add(row);
            }
            return result;
        } finally {
            close(ctx);
        }
    }

    private static boolean passesValueChecks(Attributes attrs, List valueChecks) throws NamingException {
        for (Iterator iter = valueChecks.iterator(); iter.hasNext();) {
            Object[] check = (Object[]) iter.next();
            boolean matches = false;
            for (Iterator ids = ((List) check[0]).iterator(); ids.hasNext() && !matches;) {
                matches = anyValueMatches(attrs.get((String) ids.next()), (Pattern) check[1]);
            }
            if (matches == ((Boolean) check[2]).booleanValue()) {
                return false;
            }
        }
        return true;
    }

    private SearchResult findUser(DirContext ctx, String loginName, String[] attrs) throws NamingException {
        String filter = "(&" + userSearchFilter + "(" + loginNameAttribute + "="
            + escapeFilterValue(loginName) + "))";
        List results = search(ctx, userSearchBase, filter, SearchControls.SUBTREE_SCOPE, attrs);
        if (results.size() > 1) {
            logger.logp(Level.WARNING, CLASS, "findUser",
                        results.size() + " LDAP users have the login name '" + loginName + "', using the first");
        }
        return results.isEmpty() ? null : (SearchResult) results.get(0);
    }

    //
    // Groups
    //

    /**
     * @param pattern a group name, or a pattern with the SQL wildcards % and _
     * @return the normalized DNs of the groups whose name matches
     */
    public Set getGroupsByName(String pattern) throws NamingException {
        Set result = new HashSet();
        if (!isConfiguredWithGroups()) {
            return result;
        }
        Pattern valueCheck = pattern.indexOf('_') >= 0 ? likePattern(pattern) : null;
        String filter = "(&" + groupSearchFilter + "(" + groupNameAttribute + "="
            + filterValue(pattern, true) + "))";
        DirContext ctx = open();
        try {
            List groups = search(ctx, groupSearchBase, filter, SearchControls.SUBTREE_SCOPE,
                                 new String[] {groupNameAttribute});
            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                SearchResult group = (SearchResult) iter.next();
                if (valueCheck == null
                    || anyValueMatches(group.getAttributes().get(groupNameAttribute), valueCheck)) {
                    result.add(normalizeDistinguishedName(group.getNameInNamespace()));
                }
            }
            return result;
        } finally {
            close(ctx);
        }
    }

    /**
     * @return the normalized DNs of all LDAP groups
     */
    public Set getAllGroups() throws NamingException {
        if (!isConfiguredWithGroups()) {
            return new HashSet();
        }
        DirContext ctx = open();
        try {
            return getAllGroups(ctx);
        } finally {
            close(ctx);
        }
    }

    private Set getAllGroups(DirContext ctx) throws NamingException {
        Set result = new HashSet();
        List groups = search(ctx, groupSearchBase, groupSearchFilter, SearchControls.SUBTREE_SCOPE,
                             new String[0]);
        for (Iterator iter = groups.iterator(); iter.hasNext();) {
            result.add(normalizeDistinguishedName(((SearchResult) iter.next()).getNameInNamespace()));
        }
        return result;
    }

    public boolean isLdapGroup(String dn) throws NamingException {
        if (!isConfiguredWithGroups() || dn == null) {
            return false;
        }
        DirContext ctx = open();
        try {
            return !search(ctx, dn, groupSearchFilter, SearchControls.OBJECT_SCOPE, new String[0]).isEmpty();
        } catch (NameNotFoundException e) {
            return false;
        } finally {
            close(ctx);
        }
    }

    /**
     * Reads a group: its name, modifyTimestamp and members, split into the
     * members that are LDAP groups and the others (users). Member DNs are
     * normalized.
     *
     * @throws NameNotFoundException if there is no such entry, or LDAP groups
     * are not configured
     */
    public LdapGroup getGroupAttributes(String dn) throws NamingException {
        if (!isConfiguredWithGroups()) {
            throw new NameNotFoundException("LDAP groups are not configured");
        }
        DirContext ctx = open();
        try {
            Attributes attrs = ctx.getAttributes(new LdapName(dn), new String[] {
                groupNameAttribute, groupMemberAttribute, MODIFY_TIMESTAMP
            });
            String self = normalizeDistinguishedName(dn);
            Set allGroups = getAllGroups(ctx);
            List nestedGroups = new ArrayList();
            List users = new ArrayList();
            Attribute members = attrs.get(groupMemberAttribute);
            for (int i = 0; members != null && i < members.size(); i++) {
                Object member = members.get(i);
                if (!(member instanceof String)) {
                    continue;
                }
                String memberDn = normalizeDistinguishedName((String) member);
                if (memberDn.equals(self)) {
                    continue;
                }
                if (allGroups.contains(memberDn)) {
                    nestedGroups.add(memberDn);
                } else {
                    users.add(memberDn);
                }
            }
            String name = firstValue(attrs.get(groupNameAttribute));
            return new LdapGroup(name != null ? name : dn,
                                 parseGeneralizedTime(firstValue(attrs.get(MODIFY_TIMESTAMP))),
                                 nestedGroups, users);
        } finally {
            close(ctx);
        }
    }

    /**
     * @return true unless the entry's modifyTimestamp is known and equals
     * modifyTimestamp (a missing entry counts as modified)
     */
    public boolean isLdapEntryModified(String dn, long modifyTimestamp) throws NamingException {
        if (!isConfiguredWithGroups()) {
            return true;
        }
        try {
            long timestamp = getTimestampAttribute(dn);
            return timestamp == -1 || timestamp != modifyTimestamp;
        } catch (NameNotFoundException e) {
            return true;
        }
    }

    /**
     * An LDAP group as read by getGroupAttributes.
     */
    public static class LdapGroup {
        private final String name;
        private final long modifyTimestamp;
        private final Collection nestedGroups;
        private final Collection users;

        LdapGroup(String name, long modifyTimestamp, Collection nestedGroups, Collection users) {
            this.name = name;
            this.modifyTimestamp = modifyTimestamp;
            this.nestedGroups = nestedGroups;
            this.users = users;
        }

        public String getName() {
            return name;
        }

        /** @return the modifyTimestamp in ms, -1 if unknown */
        public long getModifyTimestamp() {
            return modifyTimestamp;
        }

        /** @return the DNs of the member groups */
        public Collection getNestedGroups() {
            return nestedGroups;
        }

        /** @return the DNs of the other members */
        public Collection getUsers() {
            return users;
        }
    }

    //
    // LDAP helpers
    //

    private DirContext open() throws NamingException {
        return open(bindDn, bindPassword);
    }

    private DirContext open(String principal, String credentials) throws NamingException {
        if (url == null) {
            throw new ConfigurationException("LDAP is not configured");
        }
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        if (principal != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, credentials == null ? "" : credentials);
        }
        return new InitialDirContext(env);
    }

    private static void close(DirContext ctx) {
        try {
            ctx.close();
        } catch (NamingException e) {
            logger.logp(Level.FINE, CLASS, "close", "closing LDAP context failed", e);
        }
    }

    private static List search(DirContext ctx, String base, String filter, int scope, String[] attrs)
        throws NamingException
    {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(scope);
        controls.setReturningAttributes(attrs);
        List results = new ArrayList();
        NamingEnumeration e = ctx.search(new LdapName(base), filter, controls);
        try {
            while (e.hasMore()) {
                results.add(e.next());
            }
        } finally {
            e.close();
        }
        return results;
    }

    private static String firstValue(Attribute attr) throws NamingException {
        if (attr == null || attr.size() == 0) {
            return null;
        }
        Object value = attr.get(0);
        return value instanceof String ? (String) value : null;
    }

    private static boolean anyValueMatches(Attribute attr, Pattern pattern) throws NamingException {
        for (int i = 0; attr != null && i < attr.size(); i++) {
            Object value = attr.get(i);
            if (value instanceof String && pattern.matcher((String) value).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a case insensitive regular expression for an SQL like pattern
     */
    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(),
                               Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    /**
     * @return the value for an LDAP filter; with like, the SQL wildcards
     * become *; a null value matches any value
     */
    private static String filterValue(String value, boolean like) {
        if (value == null) {
            return "*";
        }
        if (!like) {
            return escapeFilterValue(value);
        }
        StringBuilder result = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' || c == '_') {
                result.append(escapeFilterValue(literal.toString())).append('*');
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        return result.append(escapeFilterValue(literal.toString())).toString();
    }

    private static String escapeFilterValue(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                result.append("\\5c");
                break;
            case '*':
                result.append("\\2a");
                break;
            case '(':
                result.append("\\28");
                break;
            case ')':
                result.append("\\29");
                break;
            case '\0':
                result.append("\\00");
                break;
            default:
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * @return the LDAP generalized time (yyyyMMddHHmmss[.fff](Z|+hhmm)) in ms,
     * -1 if it is null or cannot be parsed
     */
    private static long parseGeneralizedTime(String time) {
        if (time == null || time.length() < 14) {
            return -1;
        }
        try {
            LocalDateTime dateTime = LocalDateTime.parse(time.substring(0, 14),
                DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            int i = 14;
            long millis = 0;
            if (i < time.length() && (time.charAt(i) == '.' || time.charAt(i) == ',')) {
                int end = i + 1;
                while (end < time.length() && Character.isDigit(time.charAt(end))) {
                    end++;
                }
                millis = Integer.parseInt((time.substring(i + 1, end) + "000").substring(0, 3));
                i = end;
            }
            ZoneOffset offset = ZoneOffset.UTC;
            if (i < time.length() && time.charAt(i) != 'Z') {
                offset = ZoneOffset.of(time.substring(i));
            }
            return dateTime.toInstant(offset).toEpochMilli() + millis;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
