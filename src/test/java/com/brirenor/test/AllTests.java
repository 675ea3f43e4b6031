/*
 * Builds one JUnit suite for the whole test tree by adding the hibernate suite and then the util
 * suite, and returns it from the static suite() method that JUnit runners call.
 */
package com.brirenor.test;

import com.brirenor.test.hibernate.AllHibernateTests;
import com.brirenor.test.util.AllUtilTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for com.brirenor.test");
		//$JUnit-BEGIN$
		suite.addTest(com.brirenor.test.hibernate.AllHibernateTests.suite());
		suite.addTest(com.brirenor.test.util.AllUtilTests.suite());
		//$JUnit-END$
		return suite;
	}

}
