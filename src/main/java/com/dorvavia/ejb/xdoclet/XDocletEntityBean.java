package com.dorvavia.ejb.xdoclet;

/**
 * Empty marker interface.
 */
public interface XDocletEntityBean
{
}
