/*
 * Describes a mapped class for Hibernate's ClassMetadata interface while holding only the class
 * given to the constructor. Apart from getMappedClass, every query answers null, false or 0, and
 * setPropertyValue, setPropertyValues and setIdentifier do nothing, so no property, identifier or
 * version data is ever available from it.
 */
package com.brirenor.mock.hibernate;

import java.io.Serializable;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.metadata.ClassMetadata;
import net.sf.hibernate.type.Type;

/**
 * Used to describe each class in this O/R framework
 * 
 */
public class MockClassMetadata implements ClassMetadata
{
    /**
     * Set once in the constructor and never checked, so a null class is returned as is by
     * getMappedClass.
     */
    private Class clazz;

    public MockClassMetadata(Class clazz)
    {
        this.clazz = clazz;
    }

    public Class getMappedClass()
    {
        return clazz;
    }

    public String getIdentifierPropertyName()
    {
        return null;
    }

    /**
     * Null rather than an empty array, so a caller looping over the names without a null check
     * gets a NullPointerException.
     */
    public String[] getPropertyNames()
    {
        return null;
    }

    public Type getIdentifierType()
    {
        return null;
    }

    public Type[] getPropertyTypes()
    {
        return null;
    }

    /**
     * Any name, known or not, gives null, and no HibernateException is thrown.
     */
    public Type getPropertyType(String propertyName)
        throws HibernateException
    {
        return null;
    }

    public Object getPropertyValue(Object object, String propertyName)
        throws HibernateException
    {
        return null;
    }

    public void setPropertyValue(Object object,
                                 String propertyName,
                                 Object value)
        throws HibernateException
    {
    }

    public Object[] getPropertyValues(Object object)
        throws HibernateException
    {
        return null;
    }

    public void setPropertyValues(Object object, Object[] objectArray)
        throws HibernateException
    {
    }

    public Serializable getIdentifier(Object object)
        throws HibernateException
    {
        return null;
    }

    public void setIdentifier(Object object, Serializable serializable)
        throws HibernateException
    {
    }

    public boolean implementsLifecycle()
    {
        return false;
    }

    public boolean implementsValidatable()
    {
        return false;
    }

    public boolean hasProxy()
    {
        return false;
    }

    public boolean isMutable()
    {
        return false;
    }

    public boolean isVersioned()
    {
        return false;
    }

    public Object getVersion(Object object)
        throws HibernateException
    {
        return null;
    }

    /**
     * Returns 0 although isVersioned reports false, so 0 here does not point to a real version
     * property.
     */
    public int getVersionProperty()
    {
        return 0;
    }

    public boolean[] getPropertyNullability()
    {
        return null;
    }

    public boolean hasIdentifierProperty()
    {
        return false;
    }
}
