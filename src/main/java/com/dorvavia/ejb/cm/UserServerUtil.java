package com.dorvavia.ejb.cm;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util methods for problems when looking up the UserServer Home.
 */
public class UserServerUtil
{
	private UserServerUtil()
	{
		// No instances
	}

	/**
	 * Logs information about a ClassCastException when trying to use the
	 * UserServer Home.
	 * 
     * @param logger
     *                the logger to use
     * @param response
     *                the object to check
     * @param homeIf
     *                the class that is expected
     * @param loggingClass
     *                the name of the class that did the casting
     * @param method
     *                the name of the method that did the casting
     */
	public static void logClassCastProblem(Logger logger, Object response,
			Class homeIf, String loggingClass, String method)
	{
		String errorMessage = "UserServerHome lookup failed, could not narrow"
				+ " the response to right interface";
		String userServerHomeClass = homeIf.getName();
		// Only interfaces declared directly by the response's own class are compared, not those of
		// superclasses.
		Class[] interfaces = response.getClass().getInterfaces();
		for (int i = 0; i < interfaces.length; i++)
		{
			if (interfaces[i].getName().equals(userServerHomeClass))
			{
				ClassLoader cl1 = interfaces[i].getClassLoader();
				ClassLoader cl2 = homeIf.getClassLoader();
				// An interface with the same name from another class loader is a distinct type,
				// which explains a failed narrow despite matching names. Only the first such pair
				// is reported.
				if (!cl1.equals(cl2))
				{
					errorMessage += " because two different classloaders have"
							+ " been used (" + cl1 + " and " + cl2 + ")";
					break;
				}
			}
		}

		// The interfaces found are passed as log parameters.
		logger.logp(Level.SEVERE, loggingClass, method, errorMessage,
				interfaces);
	}
}
