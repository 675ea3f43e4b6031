package com.brirenor.hibernate;

import com.brirenor.mock.hibernate.HibernateMockObjectFactory;
import com.brirenor.mock.hibernate.MockQuery;
import com.brirenor.mock.hibernate.MockSession;
import com.mockrunner.base.BaseTestCase;

import java.util.List;
import java.util.Map;

/**
 * Adapter from the <code>HibernateMockObjectFactory</code> 
 * to the <code>HibernateTestModule</code>. The class is
 * derived from {@link BaseTestCase}, so it inherits all
 * checking possibilities.
 * Use the <code>getHibernateTestModule</code> method if
 * you need direct access to the <code>HibernateTestModule</code>.
 */
public class HibernateTestCaseAdapter extends BaseTestCase
{
    /**
     * Set by setUp and cleared by tearDown, so every delegating method below needs setUp to have
     * run; before setUp or after tearDown they fail with a NullPointerException.
     */
    private HibernateTestModule hibernateTestModule;
    /**
     * Replaced on every setUp but not cleared by tearDown.
     */
    private HibernateMockObjectFactory hibernateMockFactory;
    
    /**
     * Constructs a new <code>HibernateTestCaseAdapter</code>
     * with no name.
     */
    public HibernateTestCaseAdapter()
    {
    }

    /**
     * Constructs a new <code>HibernateTestCaseAdapter</code>
     * with the specified name.
     * @param name the name of the test case
     */
    public HibernateTestCaseAdapter(String name)
    {
        // The name is passed to BaseTestCase; this class keeps no copy of it.
        super(name);
    }

    /**
     * Internally used.
     */
    protected void tearDown() throws Exception
    {
        // The base tear-down runs first, while the module is still set.
        super.tearDown();
        // Dropping the module makes a later call fail at once rather than read this test's
        // sessions.
        hibernateTestModule = null;
    }

    /**
     * Internally used.
     */
    protected void setUp() throws Exception
    {
        // The base set-up runs before the factory and the module are created.
        super.setUp();
        // The factory must exist before the module is created, because createHibernateTestModule
        // reads it through getHibernateMockObjectFactory. Swapping these two lines would hand null
        // to the module.
        hibernateMockFactory = createHibernateMockObjectFactory();
        // This always overwrites the module, so a module given to setHibernateTestModule before
        // setUp is lost. Set a custom module after setUp, or override createHibernateTestModule.
        hibernateTestModule = createHibernateTestModule();
    }

    /**
     * Creates the <code>HibernateTestModule</code> used by
     * this class. Can be overwritten by subclasses
     * in case you have a derived version of 
     * <code>HibernateTestModule</code>.
     * @return the <code>HibernateTestModule</code>
     */
    protected HibernateTestModule createHibernateTestModule()
    {
        // Uses the getter rather than the field, so an overridden getHibernateMockObjectFactory is
        // honoured.
        return new HibernateTestModule(getHibernateMockObjectFactory());
    }
    
    /**
     * Returns the <code>HibernateTestModule</code>.
     * @return the <code>HibernateTestModule</code>
     */
    protected HibernateTestModule getHibernateTestModule()
    {
        // Null before setUp and after tearDown.
        return hibernateTestModule;
    }
    
    /**
     * Manually sets the <code>HibernateTestModule</code>.
     * You will typically use this method only if you need
     * to exchange the default <code>HibernateTestModule</code>
     * implementation with a derived one.
     * @param hibernateTestModule the <code>HibernateTestModule</code>
     */
    protected void setHibernateTestModule(HibernateTestModule hibernateTestModule)
    {
        // Applies to calls made after this one, until the next setUp replaces it.
        this.hibernateTestModule = hibernateTestModule;
    }
    
    /**
     * Creates the <code>HibernateMockObjectFactory</code> used by the <code>HibernateTestModule</code>.
     * Can be overwritten by subclasses.
     * @return the created <code>HibernateMockObjectFactory</code>
     */
    protected HibernateMockObjectFactory createHibernateMockObjectFactory()
    {
        // setUp calls this once per test, so each test gets a new factory.
        return new HibernateMockObjectFactory();
    }
    
    /**
     * Returns the <code>HibernateMockObjectFactory</code> used by this class.
     * @return the <code>HibernateMockObjectFactory</code>
     */
    protected HibernateMockObjectFactory getHibernateMockObjectFactory()
    {
        return hibernateMockFactory;
    }

    /**
     * Sets the <code>HibernateMockObjectFactory</code> used by this class.
     * Can be used to overwrite the default factory.
     * @param hibernateMockFactory the <code>HibernateMockObjectFactory</code>
     */
    protected void setHibernateMockObjectFactory(HibernateMockObjectFactory hibernateMockFactory)
    {
        // The module keeps the factory it was built with. A factory set after setUp is not seen
        // until a module built on it is installed, for example with setHibernateTestModule.
        this.hibernateMockFactory = hibernateMockFactory;
    }

    /**
     * Switches case sensitive query matching on and off.
     * Case sensitive matching is switched off by default.
     * If you activate case sensitive matching,
     * {@link #verifyQueryPresent}, {@link #verifyQueryExecuted}, 
     * {@link #verifyQueryParameterPresent}, {@link #verifyQueryParameterNotPresent},
     * {@link #verifyQueryParameterEquals}, {@link #getQuery} and
     * {@link #getQueries} match the query strings case sensitive.
     * @param caseSensitive set to <code>true</code> to activate case sensitive matching
     */
    protected void setCaseSensitive(boolean caseSensitive)
    {
        // The flag is stored on the module, which setUp rebuilds, so it is back to off at the
        // start of every test.
        hibernateTestModule.setCaseSensitive(caseSensitive);
    }
    
    /**
     * Switches exact matching of query strings on and off.
     * Exact matching is switched off by default.
     * If you activate exact matching, all methods that take 
     * a query string as parameter require an exact match, i.e.
     * they will only return query strings that are identical to
     * the passed in query string, no partial match is allowed.
     * @param exactMatch set to <code>true</code> to activate exact matching
     */
    protected void setExactMatch(boolean exactMatch)
    {
        // Every setUp also resets this to off, like the case flag.
        hibernateTestModule.setExactMatch(exactMatch);
    }
    
    /**
     * Returns the persistent object repository of the
     * mock session factory.
     * @return the persistent object repository
     */
    protected PersistentObjectRepository getPersistentObjectRepository()
    {
        return hibernateTestModule.getPersistentObjectRepository();
    }
    
    /**
     * Returns a <code>List</code> containing all opened sessions of the
     * mock session factory. 
     * @return a <code>List</code> with all sessions created by the mock <code>SessionFactory</code>
     */
    protected List getSessionList()
    {
        // The list comes straight from the mock session factory.
        return hibernateTestModule.getSessionList();
    }

    /**
     * Returns a session by index from the mock session factory.
     * @param index the session index
     * @return the session with the specified index
     */
    protected MockSession getSession(int index)
    {
        return hibernateTestModule.getSession(index);
    }
    
    /**
     * Returns the <code>QueryHandler</code> used to check the queries.
     * @return the <code>QueryHandler</code>
     */
    protected QueryHandler getQueryHandler()
    {
        return hibernateTestModule.getQueryHandler();
    }
    
    /**
     * Returns a <code>Map</code> of queries for a session.
     * The keys of the <code>Map</code> are the query strings,
     * the values are the query instances, i.e. the
     * <code>MockQuery</code> objects.
     * @param index the session index
     * @return the <code>Map</code> with the queries
     * @see #getSession
     * @see MockSession#getQueryMap
     */
    protected Map getQueryMap(int index)
    {
        // Returns a new empty map, not null, when there is no session for the index.
        return hibernateTestModule.getQueryMap(index);
    }
    
    /**
     * Returns a list of all queries for a
     * session. The order of
     * the session is the order in which
     * the open session calls took place.
     * The first open session call will return
     * a session with index 0, the second
     * open session call index 1 and so on.
     * @param index the session index
     * @return the <code>List</code> with the queries
     */ 
    protected List getQueries(int index)
    {
        // Returns a new list, so changing it does not affect the session's queries.
        return hibernateTestModule.getQueries(index);
    }
    
    /**
     * Returns a list of all queries for a
     * session that match the specified query string.
     * A query is considered to be a match 
     * if the query string passed in this method
     * is part of the query. Use {@link #setCaseSensitive}
     * to control if this comparison should be
     * done case sensitive.
     * @param index the session index
     * @param queryString the query to match
     * @return the <code>List</code> with the queries
     */ 
    protected List getQueries(int index, String queryString)
    {
        // Matching is partial and case-insensitive unless the flags are changed. For example,
        // "from user" matches "select u from User u".
        return hibernateTestModule.getQueries(index, queryString);
    }
    
    /**
     * Returns the first query that matches with the
     * specified query string. If no query matches or
     * no queries are registered, null will
     * be returned.
     * @param index the session index
     * @param queryString the query to match
     * @return the first matching query or <code>null</code>
     */   
    protected MockQuery getQuery(int index, String queryString)
    {
        // Several queries can match a partial string; only the first one the matcher returns is
        // given back.
        return hibernateTestModule.getQuery(index, queryString);
    }
    
    /**
     * Verifies that the session with the specified index is closed.
     * @param index the session index
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifySessionClosed(int index)
    {
        // Also fails, with a different message, when there is no session for the index.
        hibernateTestModule.verifySessionClosed(index);
    }

    /**
     * Verifies that all sessions are closed.
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifyAllSessionsClosed()
    {
        // Passes when no session was opened at all.
        hibernateTestModule.verifyAllSessionsClosed();
    }
    
    /**
     * Verifies that the query is present in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index 
     * @param queryString the query to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifyQueryPresent(int index, String queryString)
    {
        hibernateTestModule.verifyQueryPresent(index, queryString);
    }
    
    /**
     * Verifies that the query is not present in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index 
     * @param queryString the query to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifyQueryNotPresent(int index, String queryString)
    {
        hibernateTestModule.verifyQueryNotPresent(index, queryString);
    }
    
    /**
     * Verifies that the specified query was executed in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index 
     * @param queryString the query to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     * @see MockQuery#wasExecuted
     */
    protected void verifyQueryExecuted(int index, String queryString)
    {
        // Fails with a not-present message when no query matches. Only the first matching query is
        // checked.
        hibernateTestModule.verifyQueryExecuted(index, queryString);
    }
    
    /**
     * Verifies that the specified query was not executed in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index 
     * @param queryString the query to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     * @see MockQuery#wasExecuted
     */
    protected void verifyQueryNotExecuted(int index, String queryString)
    {
        // An absent query fails this check as well; it does not count as not executed.
        hibernateTestModule.verifyQueryNotExecuted(index, queryString);
    }
    
    /**
     * Verifies the number of indexed parameters of the specified query in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index
     * @param queryString the query to check
     * @param number the expected number
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     * @see MockQuery#getIndexedParameterMap
     */
    protected void verifyNumberIndexedQueryParameter(int index, String queryString, int number)
    {
        // Compares the number of entries in the indexed parameter map with the expected number.
        hibernateTestModule.verifyNumberIndexedQueryParameter(index, queryString, number);
    }

    /**
     * Verifies the number of named parameters of the specified query in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index
     * @param queryString the query to check
     * @param number the expected number
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     * @see MockQuery#getNamedParameterMap
     */
    protected void verifyNumberNamedQueryParameter(int index, String queryString, int number)
    {
        hibernateTestModule.verifyNumberNamedQueryParameter(index, queryString, number);
    }
    
    /**
     * Verifies that the specified indexed parameter is present
     * for the specified query in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index 
     * @param queryString the query to check
     * @param parameterIndex the index of the parameter to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifyQueryParameterPresent(int index, String queryString, int parameterIndex)
    {
        hibernateTestModule.verifyQueryParameterPresent(index, queryString, parameterIndex);
    }
    
    /**
     * Verifies that the specified indexed parameter is not present
     * for the specified query in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index
     * @param queryString the query to check
     * @param parameterIndex the index of the parameter to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifyQueryParameterNotPresent(int index, String queryString, int parameterIndex)
    {
        // Fails when the query itself is missing, even though its parameter is then absent too.
        hibernateTestModule.verifyQueryParameterNotPresent(index, queryString, parameterIndex);
    }
    
    /**
     * Verifies that the specified named parameter is present
     * for the specified query in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index 
     * @param queryString the query to check
     * @param parameterName the name of the parameter to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifyQueryParameterPresent(int index, String queryString, String parameterName)
    {
        hibernateTestModule.verifyQueryParameterPresent(index, queryString, parameterName);
    }
    
    /**
     * Verifies that the specified named parameter is not present
     * for the specified query in the specified session.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal.
     * @param index the session index
     * @param queryString the query to check
     * @param parameterName the name of the parameter to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifyQueryParameterNotPresent(int index, String queryString, String parameterName)
    {
        hibernateTestModule.verifyQueryParameterNotPresent(index, queryString, parameterName);
    }
    
    /**
     * Verifies that the specified indexed parameter is present
     * for the specified query in the specified session
     * and that it is equal to the specified object.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal. 
     * @param index the session index
     * @param queryString the query to check
     * @param parameterIndex the index of the parameter to check
     * @param object the object to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifyQueryParameterEquals(int index, String queryString, int parameterIndex, Object object)
    {
        // Compared through HibernateParameterUtil.compareParameter, so arrays and collections
        // match by content. A missing parameter fails before the comparison.
        hibernateTestModule.verifyQueryParameterEquals(index, queryString, parameterIndex, object);
    }
    
    /**
     * Verifies that the specified named parameter is present
     * for the specified query in the specified session
     * and that it is equal to the specified object.
     * If {@link #setCaseSensitive} is set to <code>true</code>, the comparison of the queries 
     * will be case sensitive. If {@link #setExactMatch} is set to <code>true</code>, 
     * the queries must be equal. 
     * @param index the session index
     * @param queryString the query to check
     * @param parameterName the name of the parameter to check
     * @param object the object to check
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    protected void verifyQueryParameterEquals(int index, String queryString, String parameterName, Object object)
    {
        // Compared the same way as the indexed variant.
        hibernateTestModule.verifyQueryParameterEquals(index, queryString, parameterName, object);
    }
}
