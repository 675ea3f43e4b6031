/*
 * Collects the hibernate tests into one JUnit suite, after first adding the whole util suite. Five
 * test classes are loaded by name through loadClass, and each Class object is kept in a static
 * field so it is loaded only once. Each class is wrapped in a TestSuite that gathers its test
 * methods. A sixth class is added through a class literal.
 */
package com.brirenor.test.hibernate;

import com.brirenor.test.util.AllUtilTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllHibernateTests {

	/**
	 * One cache field per test class loaded by name. Each field stays null until suite() first
	 * loads that class.
	 */
	static Class class$com$brirenor$test$hibernate$HibernateTestModuleTest;
	static Class class$com$brirenor$test$hibernate$MockQueryTest;
	static Class class$com$brirenor$test$hibernate$MockSessionTest;
	static Class class$com$brirenor$test$hibernate$PersistentObjectRepositoryTest;
	static Class class$com$brirenor$test$hibernate$QueryHandlerTest;

	/**
	 * Builds a new suite on each call. Only the class lookups are shared between calls, through
	 * the static fields.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite("Test for com.brirenor.test.hibernate");
		//$JUnit-BEGIN$
		suite.addTest(com.brirenor.test.util.AllUtilTests.suite());
		// Each of these lines uses the cached class if there is one. Otherwise it loads the class
		// by its full name, stores it, and wraps it in a TestSuite.
		suite.addTest(new TestSuite((class$com$brirenor$test$hibernate$HibernateTestModuleTest == null) ? (class$com$brirenor$test$hibernate$HibernateTestModuleTest = AllHibernateTests.loadClass("com.brirenor.test.hibernate.HibernateTestModuleTest")) : class$com$brirenor$test$hibernate$HibernateTestModuleTest));
		suite.addTest(new TestSuite((class$com$brirenor$test$hibernate$MockQueryTest == null) ? (class$com$brirenor$test$hibernate$MockQueryTest = AllHibernateTests.loadClass("com.brirenor.test.hibernate.MockQueryTest")) : class$com$brirenor$test$hibernate$MockQueryTest));
		suite.addTest(new TestSuite((class$com$brirenor$test$hibernate$MockSessionTest == null) ? (class$com$brirenor$test$hibernate$MockSessionTest = AllHibernateTests.loadClass("com.brirenor.test.hibernate.MockSessionTest")) : class$com$brirenor$test$hibernate$MockSessionTest));
		suite.addTest(new TestSuite((class$com$brirenor$test$hibernate$PersistentObjectRepositoryTest == null) ? (class$com$brirenor$test$hibernate$PersistentObjectRepositoryTest = AllHibernateTests.loadClass("com.brirenor.test.hibernate.PersistentObjectRepositoryTest")) : class$com$brirenor$test$hibernate$PersistentObjectRepositoryTest));
		suite.addTest(new TestSuite((class$com$brirenor$test$hibernate$QueryHandlerTest == null) ? (class$com$brirenor$test$hibernate$QueryHandlerTest = AllHibernateTests.loadClass("com.brirenor.test.hibernate.QueryHandlerTest")) : class$com$brirenor$test$hibernate$QueryHandlerTest));
		// Uses the class literal, so no cache field or loadClass call is needed for this class.
		suite.addTestSuite(HibernateTestCaseAdapterTest.class);
		//$JUnit-END$
		return suite;
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error, so suite() needs no throws clause. A
	 * missing class stops the suite from being built instead of only failing one test.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// Keeps the message of the lookup failure, which names the class that could not be
			// found.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
