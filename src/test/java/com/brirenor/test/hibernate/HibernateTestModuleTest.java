/*
 * Tests a module that wraps a mock Hibernate object factory. Sessions opened through the factory's
 * session factory show up in the module by index, in the order they were opened. The module's
 * getters and verify methods report those sessions, their queries and their query parameters.
 * Query lookups by default accept a partial, case-insensitive match. setExactMatch requires the
 * whole string, and setCaseSensitive makes case count. A failed verification throws
 * VerifyFailedException, which the tests catch to show that a check fails.
 */
package com.brirenor.test.hibernate;

import com.brirenor.hibernate.HibernateTestModule;
import com.brirenor.mock.hibernate.HibernateMockObjectFactory;
import com.brirenor.mock.hibernate.MockQuery;
import com.mockrunner.base.VerifyFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

public class HibernateTestModuleTest extends TestCase {

	private HibernateMockObjectFactory mockFactory;
	private HibernateTestModule module;

	protected void setUp() throws Exception {
		super.setUp();
		// A fresh factory for each test, so session indexes start at 0 and no queries carry over
		// from another test.
		mockFactory = new HibernateMockObjectFactory();
		// The module is bound to this factory, so sessions opened through mockFactory in a test
		// are visible to it.
		module = new HibernateTestModule(mockFactory);
	}

	public void testGetSession() throws Exception {
		assertEquals(0, module.getSessionList().size());
		// Asking for an index that has no session returns null rather than throwing.
		assertNull(module.getSession(0));
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		Session session2 = mockFactory.getMockSessionFactory().openSession();
		Session session3 = mockFactory.getMockSessionFactory().openSession();
		// Indexes follow opening order: the first session opened is index 0.
		assertSame(session1, module.getSession(0));
		assertSame(session2, module.getSession(1));
		assertSame(session3, module.getSession(2));
		assertNull(module.getSession(3));
		assertEquals(3, module.getSessionList().size());
	}

	public void testVerifySessionClosed() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		Session session2 = mockFactory.getMockSessionFactory().openSession();
		Session session3 = mockFactory.getMockSessionFactory().openSession();
		session1.close();
		// Passes because session 0 was closed at the line above. Sessions 1 and 2 are still open.
		module.verifySessionClosed(0);
		try {
			module.verifySessionClosed(1);
			fail();
		} catch (VerifyFailedException exc) {
			// ok
		}
		try {
			// Fails while any one session is open; here sessions 1 and 2 still are.
			module.verifyAllSessionsClosed();
			fail();
		} catch (VerifyFailedException exc) {
			// ok
		}
		session2.close();
		session3.close();
		module.verifyAllSessionsClosed();
	}

	public void testGetQueryNotNull() throws Exception {
		mockFactory.getMockSessionFactory().openSession();
		// A session with no queries gives empty collections, not null, so callers can call size()
		// without a null check.
		assertNotNull(module.getQueries(0));
		assertEquals(0, module.getQueries(0).size());
		assertNotNull(module.getQueries(0, "myQuery"));
		assertEquals(0, module.getQueries(0, "myQuery").size());
		assertNotNull(module.getQueryMap(0));
		assertEquals(0, module.getQueryMap(0).size());
	}
	
	public void testGetQuery() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		mockFactory.getMockSessionFactory().openSession();
		// The second session opened is index 1. It gets no queries in this test, so its counts
		// stay 0 after session 0 is used.
		assertEquals(0, module.getQueries(1).size());
		assertEquals(0, module.getQueries(1, "myQuery1").size());
		assertEquals(0, module.getQueries(0).size());
		assertEquals(0, module.getQueries(0, "myQuery1").size());
		assertNull(module.getQuery(0, "myQuery1"));
		MockQuery query1 = (MockQuery)session1.createQuery("myQuery1");
		// find also records a query under its string, so session 0 ends with two queries: myQuery1
		// and myQuery2.
		session1.find("myQuery2");
		assertEquals(0, module.getQueries(1).size());
		assertEquals(0, module.getQueries(1, "myQuery1").size());
		assertEquals(2, module.getQueries(0).size());
		assertEquals(1, module.getQueries(0, "myQuery1").size());
		// The partial match on "myQuery" catches both myQuery1 and myQuery2, which gives 2.
		assertEquals(2, module.getQueries(0, "myQuery").size());
		assertSame(query1, module.getQuery(0, "myQuery1"));
		// The map is keyed by the full query string, with the query object as the value.
		Map queryMap = module.getQueryMap(0);
		assertEquals(2, queryMap.size());
		assertTrue(queryMap.containsKey("myQuery1"));
		assertTrue(queryMap.containsKey("myQuery2"));
		assertSame(query1, queryMap.get("myQuery1"));
	}
	
	public void testGetQueryCaseSensitiveAndExactMatch() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		session1.createQuery("myQuery");
		session1.createQuery("anotherQuery");
		assertNotNull(module.getQuery(0, "myQuery"));
		assertNotNull(module.getQuery(0, "anotherQuery"));
		// The default lookup ignores case and accepts part of the string, so "MY" finds myQuery.
		assertNotNull(module.getQuery(0, "MY"));
		assertNotNull(module.getQuery(0, "ANOTHER"));
		module.setExactMatch(true);
		// Exact match needs the whole string but still ignores case: "MyQuery" is found, while
		// "my" at the next lines is not.
		assertNotNull(module.getQuery(0, "MyQuery"));
		assertNotNull(module.getQuery(0, "anotherquery"));
		assertNull(module.getQuery(0, "my"));
		assertNull(module.getQuery(0, "another"));
		module.setCaseSensitive(true);
		// With both options on, only the exact spelling matches, so "MYQuery" gives null.
		assertNull(module.getQuery(0, "MYQuery"));
		assertNull(module.getQuery(0, "ANotherquery"));
	}
	
	public void testVerifyQueryPresent() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		mockFactory.getMockSessionFactory().openSession();
		session1.createQuery("myQuery1");
		session1.find("myQuery2");
		// A query string passed to delete is recorded as well, so myQuery3 counts as present.
		session1.delete("myQuery3");
		module.verifyQueryPresent(0, "my");
		module.verifyQueryPresent(0, "myQuery1");
		module.verifyQueryPresent(0, "myQuery2");
		module.verifyQueryPresent(0, "myQuery3");
		module.verifyQueryNotPresent(0, "myQuery4");
		// Session 1 has no queries, so even "my" is not present there.
		module.verifyQueryNotPresent(1, "my");
		try {
			module.verifyQueryPresent(1, "myQuery1");
			fail();
		} catch (VerifyFailedException exc) {
			// ok
		}
		module.setExactMatch(true);
		try {
			// With exact match on, "my" no longer matches the longer query strings, so this check
			// now fails.
			module.verifyQueryPresent(0, "my");
			fail();
		} catch (VerifyFailedException exc) {
			// ok
		}
	}

	public void testVerifyQueryExecuted() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		session1.createQuery("myQuery1");
		session1.find("myQuery2");
		session1.delete("myQuery3");
		// createQuery alone does not run the query. The find and delete calls above count as
		// executed at once.
		module.verifyQueryNotExecuted(0, "myQuery1");
		// "myQUery2" passes only because matching ignores case by default.
		module.verifyQueryExecuted(0, "myQUery2");
		module.verifyQueryExecuted(0, "MYQuery3");
		try {
			module.verifyQueryExecuted(0, "myQuery1");
			fail();
		} catch (VerifyFailedException exc) {
			// ok
		}
		module.setCaseSensitive(true);
		try {
			// Once case counts, "MYQuery3" matches nothing, so the check fails.
			module.verifyQueryExecuted(0, "MYQuery3");
			fail();
		} catch (VerifyFailedException exc) {
			// ok
		}
		// Running list() on the query looked up through the module marks it executed, which
		// reverses both checks that follow.
		module.getQuery(0, "myQuery1").list();
		try {
			module.verifyQueryNotExecuted(0, "myQuery1");
			fail();
		} catch (VerifyFailedException exc) {
			// ok
		}
		module.verifyQueryExecuted(0, "myQuery1");
	}

	public void testVerifyQueryParameterPresentIndexed() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		Query query = session1.createQuery("myQuery1");
		// With no parameters set, NotPresent passes for any index.
		module.verifyQueryParameterNotPresent(0, "myQuery1", 0);
		module.verifyQueryParameterNotPresent(0, "myQuery1", 1);
		try {
			module.verifyQueryParameterPresent(0, "myQuery1", 0);
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
		try {
			// Only session 0 exists in this test. The catch takes any RuntimeException, so the
			// exact kind of failure for a missing session is not fixed here.
			module.verifyQueryParameterPresent(1, "myQuery1", 0);
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
		query.setByte(0, new Byte("3").byteValue());
		// Indexes need not be contiguous: 0 and 5 are set, and 1 stays absent.
		query.setParameter(5, "xyz");
		// A named parameter does not count as an indexed one, so it does not affect the index
		// checks.
		query.setBoolean("name", true);
		module.verifyQueryParameterPresent(0, "myQuery1", 0);
		module.verifyQueryParameterPresent(0, "myQuery1", 5);
		module.verifyQueryParameterNotPresent(0, "myQuery1", 1);
		try {
			module.verifyQueryParameterPresent(0, "myQuery1", 1);
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
		try {
			module.verifyQueryParameterNotPresent(0, "myQuery1", 5);
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
	}
	
	public void testVerifyQueryParameterPresentNamed() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		Query query = session1.createQuery("myQuery1");
		module.verifyQueryParameterNotPresent(0, "myQuery1", "name1");
		// An empty name is treated like any other name that was never set.
		module.verifyQueryParameterNotPresent(0, "myQuery1", "");
		try {
			module.verifyQueryParameterPresent(0, "myQuery1", "");
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
		query.setBinary("name1", new byte[]{0, 1, 2});
		query.setDouble("name2", 123.0);
		module.verifyQueryParameterPresent(0, "myQuery1", "name1");
		module.verifyQueryParameterPresent(0, "myQuery1", "name2");
		module.verifyQueryParameterNotPresent(0, "myQuery1", "name3");
		try {
			module.verifyQueryParameterPresent(0, "myQuery1", "name4");
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
		try {
			module.verifyQueryParameterNotPresent(0, "myQuery1", "name1");
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
	}
	
	public void testVerifyQueryParameterEquals() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		Query query = session1.createQuery("myQuery1");
		try {
			module.verifyQueryParameterEquals(0, "myQuery1", 0, "xyz");
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
		query.setBinary("name1", new byte[]{0, 1, 2});
		query.setDouble(1, 123.0);
		// A new array with the same bytes passes, so arrays are compared by content, not by
		// identity.
		module.verifyQueryParameterEquals(0, "myQuery1", "name1", new byte[]{0, 1, 2});
		module.verifyQueryParameterEquals(0, "myQuery1", 1, new Double(123.0));
		try {
			module.verifyQueryParameterEquals(0, "myQuery1", "name1", new byte[]{0, 1, 3});
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
		query.setParameterList("name2", new ArrayList());
		// An empty list matches a separate empty list. The one-element list at the next line does
		// not.
		module.verifyQueryParameterEquals(0, "myQuery1", "name2", new ArrayList());
		List list = new ArrayList();
		list.add("xyz");
		try {
			module.verifyQueryParameterEquals(0, "myQuery1", "name2", list);
			fail();
		} catch (RuntimeException exc) {
			// ok
		}
	}
	
	/**
	 * By position, too, byte arrays are compared by content.
	 */
	public void testVerifyQueryParameterEqualsIndexedArray() throws Exception {
		Query query = mockFactory.getMockSessionFactory().openSession().createQuery("myQuery1");
		query.setBinary(0, new byte[]{1, 2, 3});
		// The same bytes are stored both by position and by name. Both stores are checked on their
		// own.
		query.setBinary("data", new byte[]{1, 2, 3});
		module.verifyQueryParameterEquals(0, "myQuery1", 0, new byte[]{1, 2, 3});
		module.verifyQueryParameterEquals(0, "myQuery1", "data", new byte[]{1, 2, 3});
		try {
			module.verifyQueryParameterEquals(0, "myQuery1", 0, new byte[]{1, 2, 4});
			fail();
		} catch (VerifyFailedException exc) {
			// ok
		}
	}
	
	public void testVerifyNumberIndexedQueryParameter() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		Query query = session1.createQuery("myQuery1");
		// The count of indexed parameters starts at 0 for a new query.
		module.verifyNumberIndexedQueryParameter(0, "myQuery1", 0);
		query.setBoolean(0, false);
		// Named parameters are not counted, so after these two calls the indexed count is 1.
		query.setDouble("name", 123.0);
		module.verifyNumberIndexedQueryParameter(0, "myQuery1", 1);
		query.setBoolean(1, false);
		module.verifyNumberIndexedQueryParameter(0, "myQuery1", 2);
	}
	
	public void testVerifyNumberNamedQueryParameter() throws Exception {
		Session session1 = mockFactory.getMockSessionFactory().openSession();
		Query query = session1.createQuery("myQuery1");
		module.verifyNumberNamedQueryParameter(0, "myQuery1", 0);
		query.setString("name", "xyz");
		// Indexed parameters are not counted, so after these two calls the named count is 1. The
		// further indexed call below leaves it at 1.
		query.setString(0, "xyz");
		module.verifyNumberNamedQueryParameter(0, "myQuery1", 1);
		query.setString(1, "xyz");
		module.verifyNumberNamedQueryParameter(0, "myQuery1", 1);
		query.setString("anotherName", "xyz");
		// A second distinct name raises the named count to 2.
		module.verifyNumberNamedQueryParameter(0, "myQuery1", 2);
	}
}
