package com.dorvavia.ejb;

import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads one resource, "ejb-configuration.properties", from the class loader
 * defined by the class used to attempt to locate the resource (usually a jar),
 * overriding default configuration values in case the provided file exists.
 *  
 */
public class Configuration extends ConfigurationConstants
{
    private static final Logger LOG = LogUtil.getLog();
        
    /**
     * The prefix we use to locate system properties that should be used to override
     * these configuration parameters.
     */
    static final String CONF_PROPS_SYSTEM_PREFIX = "dorvavia.ejb-configuration.";

    /**
     * The resource that, if present as described in the class javadoc,
     * is expected to contain property overrides for this configuration.
     */
    static final String CONF_PROPS_RESOURCE = "ejb-configuration.properties";

    /**
     * The system property name that overrides the CONF_PROPS_RESOURCE and
     * specifies an resource url that, if present as described in the
     * class javadoc, is expected to contain default property overrides for
     * the configuration.
     */
    static final String EJB_CONFIGURATION_URL_PROPERTY = "p.ejbConfigurationUrl";
        
    /**
     * Filled once by the static initializer. If initialisation fails the class never loads, so the
     * getters never see a null here.
     */
    protected static Properties params = null;

    static {
        // Use the class loader of this class rather than
        // the thread context class loader.
        ClassLoader cl = Configuration.class.getClassLoader();
        
        // Any failure, including an Error, is logged and rethrown as ExceptionInInitializerError.
        // Later uses of the class then fail with NoClassDefFoundError instead of running with
        // partial settings.
        try {
            params = initParams(cl);
        } catch (Throwable t) {
            String m = "Could not init class.";
            // Only a URLClassLoader exposes its URLs, so the classpath is logged only for that
            // kind of loader.
            if (cl instanceof URLClassLoader) {
                m += " Classpath was: " + Arrays.asList(((URLClassLoader)cl).getURLs());
            }
        
            LOG.log(Level.SEVERE, m, t);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Layers apply in a fixed order: built-in defaults, then the classpath resource, then the
     * resource at the URL property, then per-name system properties. Each later layer overwrites
     * the earlier ones, so moving a call changes which source wins.
     */
    static Properties initParams(ClassLoader classLoader)
    {
        // Defaults for parameter values not present on the override properties
        // file, or when no file exists.
        Properties defaults = new Properties(DEFAULT_PROPERTIES);
        
        loadOverridingEjbConfigurationFromClassLoaderResource(classLoader, defaults);
        
        loadOverridingEjbConfigurationFromSystemPropertiesResource(defaults);
        
        loadOverridingEjbConfigurationFromExplicitSystemProperties(defaults);
        
        // Properties.toString lists only values set by an override layer; names left at their
        // default do not appear.
        LOG.info("Using the following ejb config params: " + 
                defaults.toString());

        // Every value other than "false" (ignoring case) counts as enabled, including "no", a typo
        // or a missing value.
        if (!"false".equalsIgnoreCase(
                defaults.getProperty(Configuration.NAME____EXTERNAL_AUTHENTICATION))) {
            LOG.warning("externalAuthentication is turned on. This means Dorvavia will accept " +
                    "user authentication WITHOUT passwords, even on the fronts. Make sure " +
            		"you have an alternative security solution in place, or you will have a " +
                    "massive security vulnerability.");
        }

        return defaults;
    }

    private static void loadOverridingEjbConfigurationFromClassLoaderResource( ClassLoader classLoader, Properties defaults)
    {
        InputStream is = classLoader.getResourceAsStream(
            CONF_PROPS_RESOURCE);
        
        if(null == is)
        {
            LOG.info("Resource '" + CONF_PROPS_RESOURCE + "' not present.");
            return;
        }
        
        try
        {
            LOG.info("Reading ejb config from the resource '" + CONF_PROPS_RESOURCE + "'.");
            
            Properties overide = new Properties();
            // Loading into a separate Properties means a read error partway through the file
            // applies none of its values.
            overide.load(is);
    
            for (Enumeration<?> names = overide.propertyNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                
                String value = overide.getProperty(name);
                
                String defaultValue = DEFAULT_PROPERTIES
                    .getProperty(name);
                
                // Only names that already have a default are accepted, so a misspelt key is logged
                // and never creates a new parameter.
                if (defaultValue == null) {
                    LOG.warning("Ejb config parameter name '" + name + 
                    "' is not a valid paramter name, ignoring.");
                    continue;
                }
                
                LOG.info("Ejb config parameter '" + name + "' overrides default '" + 
                        defaultValue + "' with '" + value + "'.");
                
                defaults.setProperty(name, value);
            }
        }
        catch (IOException e)
        {
            LOG.log(Level.WARNING, "Could not read ejb config from the resource '" +
                    CONF_PROPS_RESOURCE +
                    "', using default ejb config only. " + e.getMessage());
        }
        finally {
            // Closes the stream on every path once it has been opened.
            StreamUtil.close(is);
        }
    }
    
    /**
     * If the system property EJB_CONFIGURATION_URL_PROPERTY is set
     * read overrides from the resource URL specified in that system property.
     * 
     * The system property may be set traditionally in the JVM:
     *      java.system.properties:      
     *            -Dp.ejbConfigurationUrl=file:/etc/defaultEjbConfiguration.properties  
     * Or (as with other system.properties) set as environment property:
     *          p.ejbConfigurationUrl=file:/etc/defaultEjbConfiguration.properties                     
     * 
     * Note that this will also serve to override any corresponding values set
     * by an ejb-configuration.properties file on the ejb's classpath, hence sysytem
     * properties set by the environment have an overriding effect on those set by the
     * code.
     */
    private static void loadOverridingEjbConfigurationFromSystemPropertiesResource(Properties defaults)
    {
        
        // A JVM system property takes precedence; the environment variable of the same name is
        // read only when the property is unset.
        String ejbConfigUrl = System.getProperty(EJB_CONFIGURATION_URL_PROPERTY);
        if(null == ejbConfigUrl)
        {
            //Maybe it's set as a an environment variable
            ejbConfigUrl = System.getenv(EJB_CONFIGURATION_URL_PROPERTY);
        }
        
        if (null != ejbConfigUrl)
        {
            InputStream is = null;
            try
            {
                // A malformed or relative URI, an unknown protocol or an unreachable file all
                // throw here. The catch below logs them and keeps the earlier layers.
                URI uri = URI.create(ejbConfigUrl);
                URL url = uri.toURL();
                
                is = url.openStream();
                
                Properties overide = new Properties();
                overide.load(is);
                
                LOG.info("Reading EJB configuration from resource '" + ejbConfigUrl +"'.");
        
                for (Enumeration<?> names = overide.propertyNames(); names.hasMoreElements(); )
                {
                    String name = (String)names.nextElement();
                    
                    String value = overide.getProperty(name);
                    
                    String defaultValue = DEFAULT_PROPERTIES.getProperty(name);
                    
                    if (defaultValue == null)
                    {
                        LOG.warning("EJB configuration parameter name '" + name + "' is not a valid" +
                                " parameter name, ignoring.");
                        continue;
                    }
                    
                    String previousValue = defaults.getProperty(name);
                    
                    // Comparing with the default only picks the log wording. A resource value
                    // equal to the default is reported as overriding the default.
                    if (defaultValue.equals(previousValue))
                    {
                        LOG.info("EJB configuration parameter '" + name + "' overrides default '" + 
                        defaultValue + "' with '" + value + "'.");
                    }
                    else
                    {
                        LOG.info("EJB configuration parameter '" + name + "' overrides previously set value '" +
                                previousValue + "'" + " with '" + value + "'.");
                    }
                    
                    defaults.setProperty(name, value);
                }
            }
            catch (Exception e)
            {
                LOG.log(Level.WARNING, "Could not read EJB configuration from resource '" + ejbConfigUrl + 
                        "', skipping.", e);
            }
            finally
            {
                StreamUtil.close(is);              
            }
        }
                
    }
    
    private static void loadOverridingEjbConfigurationFromExplicitSystemProperties(Properties defaults)
    {
        // Only names with a default are looked up, each under the prefix. For example, name "x" is
        // read from "dorvavia.ejb-configuration.x". The environment is not consulted here.
        Enumeration<?> keys = DEFAULT_PROPERTIES.propertyNames();
        
        while(keys.hasMoreElements())
        {
            String name = (String)keys.nextElement();
            
            String sysName = CONF_PROPS_SYSTEM_PREFIX + name;
            
            String value = System.getProperty(sysName);
                        
            if(value != null)
            {
                String previousValue = defaults.getProperty(name);
                
                String defaultValue = DEFAULT_PROPERTIES.getProperty(name);
                
                // defaultValue cannot be null, because name came from DEFAULT_PROPERTIES itself.
                if (defaultValue.equals(previousValue))
                {
                    LOG.info("System property '" + sysName + "' overrides default '" + defaultValue + "'" + 
                               " with '" + value + "'.");
                }
                else
                {
                    LOG.info("System property '" + sysName + "' overrides previously set value '" +
                            previousValue + "'" + " with '" + value + "'.");
                }
        
                defaults.setProperty(name, value);
            }
        }
    }

    /**
     * A null result means the name has no default at all, so it is treated as a coding error
     * rather than a configuration error. An empty value is returned as is.
     */
    public static String getString(String paramName) throws IllegalArgumentException
    {
        String result = params.getProperty(paramName);
        
        if(null == result)
        {
            throw new IllegalArgumentException("Param '" + paramName + 
            "' does not exist, this is a programming error." );
        }
        
        return result;
    }
    
    /**
     * Matching is exact and case-sensitive with no trimming, so "TRUE" or " true" logs a warning
     * and yields defaultValue. An unknown name still throws.
     */
    public static boolean getBoolean(String paramName, boolean defaultValue) throws IllegalArgumentException
    {
        String result = getString(paramName);
        
        if("true".equals(result))
        {
            return true;
        }
        else if("false".equals(result))
        {
            return false;
        }
        else
        {
            LOG.warning("The ejb configuration paramter '" +  paramName + "' with value '" +  result +
            "' is not parsable as a boolean, using default value '" + defaultValue + "'.");
            
            return defaultValue;
        }
    }
    
    
    /**
     * The value is trimmed first, so " 42 " parses as 42. Non-numeric or out-of-range text such as
     * "3000000000" falls back to defaultValue.
     */
    public static int getInt(String paramName, int defaultValue) throws IllegalArgumentException
    {
        String result = getString(paramName);
        
        try
        {
            return Integer.parseInt(result.trim());
        }
        catch(NumberFormatException e)
        {
            LOG.warning("The ejb configuration paramter '" +  paramName + "' with value '" +  result +
            "' is not parsable as an int, using default value '" + defaultValue + "'.");
            
            return defaultValue;
        }
    }
    
    
    /**
     * Same rules as getInt, with the long range.
     */
    public static long getLong(String paramName, long defaultValue) throws IllegalArgumentException
    {
        String result = getString(paramName);
        
        try
        {
            return Long.parseLong(result.trim());
        }
        catch(NumberFormatException e)
        {
            LOG.warning("The ejb configuration paramter '" +  paramName + "' with value '" +  result +
            "' is not parsable as a long, using default value '" + defaultValue + "'.");
            
            return defaultValue;
        }
    }

}
