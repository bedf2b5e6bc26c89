/*
 * Thin facade over the CMServiceBean's server for looking up majors by name or number and listing
 * the handled majors.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.standard.content.StdMajorInfo;

import javax.ejb.FinderException;

public class EJBMajorService 
{
	protected CMServiceBean service;

	public EJBMajorService(CMServiceBean service)
	{
		this.service = service;
	}

	public int getMajorByName(String majorName) throws FinderException
	{
		return service.cmServer.getMajorByName(majorName);
	}

	public MajorInfo[] getHandledMajors()
	{
		MajorInfo[] majors = service.cmServer.getHandledMajors();
		// Turns a null from the server into an empty array, so callers can iterate the result
		// without a null check.
		if (majors == null) majors = new StdMajorInfo[0];
		return majors;
	}

	public MajorInfo getMajorInfo(int major) throws FinderException
	{
		return service.cmServer.getMajorInfo(major);
	}
}
