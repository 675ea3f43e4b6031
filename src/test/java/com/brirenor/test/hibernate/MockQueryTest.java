/*
 * Tests the mock query objects created by a mock Hibernate session. setUp opens one session,
 * creates "myQuery" on it, and prepares results through that session's query handler. "myQuery"
 * gets the single object "test1", and "anotherQuery" gets the list ["1", "2"]. The tests then
 * check how parameters are stored by position and by name, and how list, iterate and uniqueResult
 * return prepared results. They also check how setFirstResult, setMaxResults, deleted objects and
 * enum parameters shape those results.
 */
package com.brirenor.test.hibernate;

import com.brirenor.hibernate.QueryHandler;
import com.brirenor.mock.hibernate.HibernateMockObjectFactory;
import com.brirenor.mock.hibernate.MockQuery;
import com.brirenor.mock.hibernate.MockSessionFactory;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.PersistentEnum;
import net.sf.hibernate.Query;

public class MockQueryTest extends TestCase {
	
	/**
	 * The session factory from a fresh object factory. Tests reach the session opened in setUp as
	 * getSession(0).
	 */
	private MockSessionFactory factory;
	private MockQuery query;
	
	protected void setUp() throws Exception {
		super.setUp();
		factory = new HibernateMockObjectFactory().getMockSessionFactory();
		query = (MockQuery)factory.openSession().createQuery("myQuery");
		// This is the handler of the same session that created query, so results prepared here are
		// what query returns.
		QueryHandler queryHandler = factory.getSession(0).getQueryHandler();
		queryHandler.prepareResult("myQuery", "test1");
		List list = new ArrayList();
		list.add("1");
		list.add("2");
		queryHandler.prepareResult("anotherQuery", list);
	}
	
	public void testParameterNotNull() {
		assertNotNull(query.getIndexedParameterMap());
		assertEquals(0, query.getIndexedParameterMap().size());
		assertNotNull(query.getNamedParameterMap());
		assertEquals(0, query.getNamedParameterMap().size());
	}
	
	public void testIndexedParameter() {
		query.setBinary(0, new byte[]{1, 2, 3});
		query.setShort(1, new Short("3").shortValue());
		query.setString(2, "test");
		query.setBoolean(3, true);
		query.setDouble(4, 5.0);
		// Arrays have no value equality, so the stored bytes are checked with Arrays.equals.
		assertTrue(Arrays.equals(new byte[]{1, 2, 3}, (byte[])query.getIndexedParameter(0)));
		assertEquals(new Short("3"), query.getIndexedParameter(1));
		assertEquals("test", query.getIndexedParameter(2));
		assertEquals(new Boolean(true), query.getIndexedParameter(3));
		assertEquals(new Double(5.0), query.getIndexedParameter(4));
		assertEquals(5, query.getIndexedParameterMap().size());
	}
	
	public void testNamedParameter() throws Exception {
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY);
		// Strict parsing, so the date string must fit the German medium format exactly instead of
		// being adjusted.
		format.setLenient(false);
		query.setDate("name1", format.parse("01.01.2004"));
		query.setBigDecimal("name2", new BigDecimal(1.0));
		query.setLong("name3", new Long(123).longValue());
		query.setCharacter("name4", 'c');
		query.setByte("name5", new Byte("2").byteValue());
		assertEquals(format.parse("01.01.2004"), query.getNamedParameter("name1"));
		assertEquals(new BigDecimal(1.0), query.getNamedParameter("name2"));
		assertEquals(new Long(123), query.getNamedParameter("name3"));
		assertEquals(new Character('c'), query.getNamedParameter("name4"));
		assertEquals(new Byte("2"), query.getNamedParameter("name5"));
		assertEquals(5, query.getNamedParameterMap().size());
	}
	
	public void testSetParameterList() throws Exception {
		List list = new ArrayList();
		list.add("1");
		list.add("2");
		Object[] array = new Object[]{"1", "2"};
		query.setParameterList("name1", list);
		// Both a collection and an array are stored as a List, which is why both lookups below can
		// cast to List.
		query.setParameterList("name2", array);
		List parameter1 = (List)query.getNamedParameter("name1");
		List parameter2 = (List)query.getNamedParameter("name2");
		assertTrue(Arrays.equals(list.toArray(), parameter1.toArray()));
		assertTrue(Arrays.equals(array, parameter2.toArray()));
	}
	
	public void testListAndIterator() throws Exception {
		// "myQuery" was prepared with the single object "test1", so list holds one element, and
		// iterate yields that same element and nothing more.
		List queryList = query.list();
		assertEquals(1, queryList.size());
		Iterator iterator = query.iterate();
		assertEquals(queryList.get(0), iterator.next());
		assertFalse(iterator.hasNext());
	}
	
	public void testUniqueResult() throws Exception {
		assertEquals("test1", query.uniqueResult());
		// A query with no prepared result gives null from uniqueResult.
		assertNull(factory.getSession(0).createQuery("aQuery").uniqueResult());
		Query anotherQuery = factory.getSession(0).createQuery("anotherQuery");
		try {
			// "anotherQuery" was prepared with two objects, so uniqueResult cannot pick one and
			// throws.
			anotherQuery.uniqueResult();
			fail();
		} catch (HibernateException exc) {
			// ok
		}
	}
	
	public void testWasExecuted() throws Exception {
		assertFalse(query.wasExecuted());
		query.list();
		assertTrue(query.wasExecuted());
		MockQuery query2 = (MockQuery)factory.getSession(0).createQuery("aQuery");
		assertFalse(query2.wasExecuted());
		// uniqueResult also marks the query executed, even though no result was prepared for it.
		query2.uniqueResult();
		assertTrue(query2.wasExecuted());
	}
	
	public void testQueryMaxResult() throws Exception {
		QueryHandler queryHandler = query.getQueryHandler();
		List list = new ArrayList();
		for (int i = 0; i < 5; i++) {
			list.add("xyz");
		}
		// Replaces the earlier "test1" result for "myQuery", so list now returns five objects.
		queryHandler.prepareResult("myQuery", list);
		assertEquals(5, query.list().size());
		query.setMaxResults(3);
		assertEquals(3, query.list().size());
		query.setMaxResults(1);
		assertEquals(1, query.list().size());
		// A limit of 0 gives an empty list, not the full result.
		query.setMaxResults(0);
		assertEquals(0, query.list().size());
	}
	
	/**
	 * setFirstResult passes over objects before maxResults counts.
	 */
	public void testQueryFirstResult() throws Exception {
		Query anotherQuery = factory.getSession(0).createQuery("anotherQuery");
		// Skipping one object of ["1", "2"] leaves ["2"].
		assertEquals(Arrays.asList(new Object[]{"2"}), anotherQuery.setFirstResult(1).list());
		// The setters return the same query, and the first result of 1 stays set. Skip 1 and take
		// 1 still gives ["2"].
		assertEquals(Arrays.asList(new Object[]{"2"}), anotherQuery.setMaxResults(1).list());
	}
	
	/**
	 * A deleted object does not use up a place: the cap counts the objects returned.
	 */
	public void testQueryMaxResultSkipsDeletedObjects() throws Exception {
		List list = new ArrayList();
		list.add("cyd");
		list.add("fay");
		list.add("gus");
		query.getQueryHandler().prepareResult("from Person order by age", list);
		// The cast selects the delete overload that takes an object, not a query string, so "cyd"
		// is removed from later results.
		factory.getSession(0).delete((Object)"cyd");
		Query personQuery = factory.getSession(0).createQuery("from Person order by age");
		// With "cyd" gone, a limit of 2 returns fay and gus, and a limit of 1 returns fay.
		assertEquals(Arrays.asList(new Object[]{"fay", "gus"}), personQuery.setMaxResults(2).list());
		assertEquals(Arrays.asList(new Object[]{"fay"}), personQuery.setMaxResults(1).list());
	}
	
	/**
	 * setEnum stores the enum under its position and its name, and a result prepared with that
	 * parameter is found.
	 */
	public void testSetEnum() throws Exception {
		Map parameters = new HashMap();
		// The prepared parameters are keyed by position 0, matching the value carQuery sets at
		// index 0.
		parameters.put(new Integer(0), Colour.RED);
		// The three-argument form ties the prepared result to these parameters, so the query must
		// carry RED at position 0 to get "redCar".
		query.getQueryHandler().prepareResult("from Car where colour = ?", "redCar", parameters);
		MockQuery carQuery = (MockQuery)factory.getSession(0).createQuery("from Car where colour = ?");
		carQuery.setEnum(0, Colour.RED);
		carQuery.setEnum("colour", Colour.RED);
		// The stored value is the same object that was passed in, so assertSame holds.
		assertSame(Colour.RED, carQuery.getIndexedParameter(0));
		assertSame(Colour.RED, carQuery.getNamedParameter("colour"));
		assertEquals(Arrays.asList(new Object[]{"redCar"}), carQuery.list());
	}
	
	/**
	 * Hibernate's enum type looks for the static fromInt(int).
	 */
	public static class Colour implements PersistentEnum {
		/**
		 * RED holds 1, which toInt returns.
		 */
		public static final Colour RED = new Colour(1);
		private int value;
		
		private Colour(int value) {
			this.value = value;
		}
		
		public int toInt() {
			return value;
		}
		
		/**
		 * Builds a new instance for any value; it does not look up RED.
		 */
		public static Colour fromInt(int value) {
			return new Colour(value);
		}
	}
}
