/*
 * Checks the adapter's mock Hibernate support by preparing a query result, running that query
 * through a mock session, then checking the query, its parameter and the session close.
 */
package com.brirenor.test.hibernate;

import com.brirenor.hibernate.HibernateTestCaseAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.Session;

/**
 * A user's test case: setUp builds the factory, and the adapter's helpers verify what the session
 * did.
 */
public class HibernateTestCaseAdapterTest extends HibernateTestCaseAdapter {

	public void testQueryAndVerify() throws Exception {
		Map parameters = new HashMap();
		parameters.put("name", "bob");
		// The test expects the query and parameter below to yield this single prepared value.
		getQueryHandler().prepareResult("from Person where name = :name", "bob", parameters);
		Session session = getHibernateMockObjectFactory().getMockSessionFactory().openSession();
		List result = session.createQuery("from Person where name = :name").setString("name", "bob").list();
		// Without this close, the final verifyAllSessionsClosed would fail.
		session.close();
		assertEquals(1, result.size());
		assertEquals("bob", result.get(0));
		// Index 0 is this test's only executed query.
		verifyQueryExecuted(0, "from Person");
		verifyQueryParameterEquals(0, "from Person", "name", "bob");
		verifyAllSessionsClosed();
	}
}
