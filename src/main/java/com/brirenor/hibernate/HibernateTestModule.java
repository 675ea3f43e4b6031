package com.brirenor.hibernate;

import com.brirenor.mock.hibernate.HibernateMockObjectFactory;
import com.brirenor.mock.hibernate.MockQuery;
import com.brirenor.mock.hibernate.MockSession;
import com.brirenor.util.HibernateParameterUtil;
import com.mockrunner.base.VerifyFailedException;
import com.mockrunner.jdbc.SQLStatementMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides convenient access to the <code>HibernateMockObjectFactory</code>.
 * You can simply verify if queries are executed, which parameters
 * have been set and whether sessions have been closed.
 * Returns the created mock objects as well.
 * Per default the matching of query strings is case
 * insensitive and not exact. Use {@link #setCaseSensitive} and 
 * {@link #setExactMatch} to change this.
 */
public class HibernateTestModule
{
    /**
     * Kept for the module's lifetime. The session factory is read from it on every call, so
     * sessions opened after construction are seen.
     */
    private HibernateMockObjectFactory mockFactory;
    private boolean caseSensitive;
    private boolean exactMatch;
    
    /**
     * Creates a new <code>HibernateTestModule</code> instance
     * for the specified <code>HibernateMockObjectFactory</code>.
     * @param mockFactory the <code>HibernateMockObjectFactory</code>
     */
    public HibernateTestModule(HibernateMockObjectFactory mockFactory)
    {
        this.mockFactory = mockFactory;
        // Matching is case-insensitive by default.
        this.caseSensitive = false;
        // Matching is partial by default: the given string only needs to be part of a stored
        // query.
        this.exactMatch = false;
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
    public void setCaseSensitive(boolean caseSensitive)
    {
        // Each lookup builds a new matcher from these flags, so a change applies from the next
        // call on.
        this.caseSensitive = caseSensitive; 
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
    public void setExactMatch(boolean exactMatch)
    {
        this.exactMatch = exactMatch; 
    }
    
    /**
     * Returns the persistent object repository of the
     * mock session factory.
     * @return the persistent object repository
     */
    public PersistentObjectRepository getPersistentObjectRepository()
    {
        // Read from the factory on each call, not cached.
        return mockFactory.getMockSessionFactory().getPersistentObjectRepository();
    }

    /**
     * Returns a <code>List</code> containing all opened sessions of the
     * mock session factory. The sessions are stored in
     * order of opening, so the first opened session will have index 0 and so on.
     * @return a <code>List</code> with all sessions opened by the factory
     */
    public List getSessionList()
    {
        return mockFactory.getMockSessionFactory().getSessionList();
    }
    
    /**
     * Returns a session by index from the mock session factory.
     * @param index the session index
     * @return the session with the specified index
     */
    public MockSession getSession(int index)
    {
        // Callers in this class treat a null result as no session with that index.
        return mockFactory.getMockSessionFactory().getSession(index);
    }

    /**
     * Returns the <code>QueryHandler</code> used to check the queries.
     * @return the <code>QueryHandler</code>
     */
    public QueryHandler getQueryHandler()
    {
        return mockFactory.getMockSessionFactory().getQueryHandler();
    }

    /**
     * Returns a <code>Map</code> of queries for a session.
     * The keys of the <code>Map</code> are the query strings,
     * the values are the query instances, i.e. the
     * <code>MockQuery</code> objects.
     * Returns an empty <code>Map</code> if there is no such session.
     * @param index the session index
     * @return the <code>Map</code> with the queries
     * @see #getSession
     * @see MockSession#getQueryMap
     */
    public Map getQueryMap(int index)
    {
        MockSession session = getSession(index);
        // A fresh empty map that is not connected to any session; changes to it go nowhere.
        if(null == session) return new HashMap();
        // This is the session's own map, not a copy.
        return session.getQueryMap();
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
    public List getQueries(int index)
    {
        Map queryMap = getQueryMap(index);
        if(null == queryMap) return new ArrayList();
        // The values are copied into a new list, so callers may change it without touching the
        // session.
        return new ArrayList(queryMap.values());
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
    public List getQueries(int index, String queryString)
    {
        Map queryMap = getQueryMap(index);
        if(null == queryMap) return new ArrayList();
        // Matching runs against the map keys, which are the query strings, and the values of the
        // matching keys are returned. With the default flags, "from user" matches the key "select
        // u from User u".
        return new SQLStatementMatcher(caseSensitive, exactMatch).getMatchingObjects(queryMap, queryString, false, false);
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
    public MockQuery getQuery(int index, String queryString)
    {
        List queries = getQueries(index, queryString);
        // No match gives null, which the verify methods below treat as not present.
        if(null == queries || queries.size() == 0) return null;
        // When several queries match, every verify method uses only the first in the matcher's
        // result order.
        return (MockQuery)queries.get(0);
    }

    /**
     * Verifies that the session with the specified index is closed.
     * @param index the session index
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    public void verifySessionClosed(int index)
    {
        // verifyAndGetSession fails first for an unknown index, so a missing session and an open
        // session give different messages.
        if(!verifyAndGetSession(index).isClosed())
        {
            throw new VerifyFailedException("Session with index " + index + " not closed");
        }
    }
    
    /**
     * Verifies that all sessions are closed.
     * @throws com.mockrunner.base.VerifyFailedException the verification failed
     */
    public void verifyAllSessionsClosed()
    {
        List sessionList = getSessionList();
        // An empty list passes. The loop stops at the first open session, so only that index is
        // reported.
        for(int ii = 0; ii < sessionList.size(); ii++)
        {
            if(!((MockSession)sessionList.get(ii)).isClosed())
            {
                throw new VerifyFailedException("Session with index " + ii + " not closed");
            }
        }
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
    public void verifyQueryPresent(int index, String queryString)
    {
        // With partial matching, any stored query that contains the string satisfies this check.
        if(null == getQuery(index, queryString)) 
        {
            throw new VerifyFailedException("Query " + queryString + " not present");
        }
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
    public void verifyQueryNotPresent(int index, String queryString)
    {
        // Fails if any stored query matches, so a short string can fail on an unrelated longer
        // query.
        if(null != getQuery(index, queryString)) 
        {
            throw new VerifyFailedException("Query " + queryString + " is present");
        }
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
    public void verifyQueryExecuted(int index, String queryString)
    {
        // verifyAndGetQuery fails with a not-present message first, so a missing query never
        // reaches the execution check.
        if(!verifyAndGetQuery(index, queryString).wasExecuted())
        {
            throw new VerifyFailedException("Query " + queryString + " not executed");
        }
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
    public void verifyQueryNotExecuted(int index, String queryString)
    {
        // A query that is not present fails here too, through verifyAndGetQuery; absence does not
        // pass as not executed.
        if(verifyAndGetQuery(index, queryString).wasExecuted())
        {
            throw new VerifyFailedException("Query " + queryString + " was executed");
        }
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
    public void verifyNumberIndexedQueryParameter(int index, String queryString, int number)
    {
        MockQuery query = verifyAndGetQuery(index, queryString);
        // The size of the map is compared as is with the expected number.
        int parameter = query.getIndexedParameterMap().size();
        if(parameter != number)
        {
            throw new VerifyFailedException("Query " + queryString + ": expected " +
                                            number + " indexed parameter but received " + parameter + 
                                            " indexed parameter");
        }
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
    public void verifyNumberNamedQueryParameter(int index, String queryString, int number)
    {
        MockQuery query = verifyAndGetQuery(index, queryString);
        // The same check, on the named parameter map.
        int parameter = query.getNamedParameterMap().size();
        if(parameter != number)
        {
            throw new VerifyFailedException("Query " + queryString + ": expected " +
                                            number + " named parameter but received " + parameter + 
                                            " named parameter");
        }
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
    public void verifyQueryParameterPresent(int index, String queryString, int parameterIndex)
    {
        // Only a null result counts as absent.
        if(null == verifyAndGetQuery(index, queryString).getIndexedParameter(parameterIndex))
        {
            throw new VerifyFailedException("Parameter " + parameterIndex + 
                                            " of query " + queryString + " not present");
        }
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
    public void verifyQueryParameterNotPresent(int index, String queryString, int parameterIndex)
    {
        // Fails when the query is missing, even though the parameter is then absent too.
        if(null != verifyAndGetQuery(index, queryString).getIndexedParameter(parameterIndex))
        {
            throw new VerifyFailedException("Parameter " + parameterIndex + 
                                            " of query " + queryString + " is present");
        }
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
    public void verifyQueryParameterPresent(int index, String queryString, String parameterName)
    {
        if(null == verifyAndGetQuery(index, queryString).getNamedParameter(parameterName))
        {
            throw new VerifyFailedException("Parameter " + parameterName + 
                                            " of query " + queryString + " not present");
        }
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
    public void verifyQueryParameterNotPresent(int index, String queryString, String parameterName)
    {
        if(null != verifyAndGetQuery(index, queryString).getNamedParameter(parameterName))
        {
            throw new VerifyFailedException("Parameter " + parameterName + 
                                            " of query " + queryString + " is present");
        }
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
    public void verifyQueryParameterEquals(int index, String queryString, int parameterIndex, Object object)
    {
        Object indexedParameter = verifyAndGetQuery(index, queryString).getIndexedParameter(parameterIndex);
        // Checked first, so a missing parameter reports not present rather than not equal.
        if(null == indexedParameter)
        {
            throw new VerifyFailedException("Parameter " + parameterIndex + 
                                            " of query " + queryString + " not present");
        }
        // Compared like named parameters, so arrays and collections match by content. The types
        // must agree; for example, an Integer never equals a Long.
        if(!HibernateParameterUtil.compareParameter(object, indexedParameter))
        {
            throw new VerifyFailedException("Parameter " + parameterIndex + 
                                            " of query " + queryString + " not equal to " + object);
        }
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
    public void verifyQueryParameterEquals(int index, String queryString, String parameterName, Object object)
    {
        Object namedParameter = verifyAndGetQuery(index, queryString).getNamedParameter(parameterName);
        if(null == namedParameter)
        {
            throw new VerifyFailedException("Parameter " + parameterName + 
                                            " of query " + queryString + " not present");
        }
        // Compared through HibernateParameterUtil.compareParameter, as in the indexed variant.
        if(!HibernateParameterUtil.compareParameter(object, namedParameter))
        {
            throw new VerifyFailedException("Parameter " + parameterName + 
                                            " of query " + queryString + " not equal to " + object);
        }
    }
    
    /**
     * Throws instead of returning null, so callers can chain calls on the result.
     */
    private MockSession verifyAndGetSession(int index)
    {
        MockSession session = getSession(index);
        if(null == session)
        {
            throw new VerifyFailedException("No session with index " + index);               
        }
        return session;
    }
    
    /**
     * Uses the same message as verifyQueryPresent, so a missing query reads alike from every
     * verify method.
     */
    private MockQuery verifyAndGetQuery(int index, String queryString)
    {
        MockQuery query = getQuery(index, queryString);
        if(null == query)
        {
            throw new VerifyFailedException("Query " + queryString + " not present");               
        }
        return query;
    }
}
