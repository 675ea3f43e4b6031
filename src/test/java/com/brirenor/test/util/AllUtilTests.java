/*
 * Builds the JUnit suite for the util tests, currently holding only HibernateParameterUtilTest.
 */
package com.brirenor.test.util;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllUtilTests 
{
    public static Test suite() 
    {
        TestSuite suite = new TestSuite("Test for com.brirenor.test.util");
        //$JUnit-BEGIN$
        suite.addTestSuite(HibernateParameterUtilTest.class);
        //$JUnit-END$
        return suite;
    }
}
