/*
 * Stands in for a Hibernate Session in tests. It keeps connection, flush and open/closed state in
 * its own fields, and passes entity operations (save, load, update, delete, lock, refresh, evict,
 * replicate) to the repository held by its factory, so every session from one factory sees the
 * same objects. Each query made through createQuery is stored under its string and can be read
 * through getQueryMap. The find, iterate and string-based delete variants all build a MockQuery
 * that way, bind positional parameters and then run it. Several Session methods return null or do
 * nothing.
 */
package com.brirenor.mock.hibernate;

import com.brirenor.hibernate.PersistentObjectRepository;
import com.brirenor.hibernate.QueryHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.Criteria;
import net.sf.hibernate.FlushMode;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Interceptor;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.Query;
import net.sf.hibernate.ReplicationMode;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.type.Type;

/**
 * A mock Session
 */
public class MockSession implements Session {
    
    /**
     * Source of the shared repository and query handler; every entity operation goes through it,
     * so a null factory makes those calls fail.
     */
    private MockSessionFactory factory;
    /**
     * Set by the constructors and by reconnect(Connection), and cleared to null by disconnect and
     * therefore by close.
     */
    private Connection connection;
    private Interceptor interceptor;
    /**
     * Set only by close and never reset; both reconnect methods throw once it is true.
     */
    private boolean isClosed;
    private FlushMode flushMode;
    /**
     * Maps each query string to the last MockQuery created for it; creating the same string again
     * replaces the earlier entry.
     */
    private Map queries;
    private boolean flushed;
    /**
     * Kept apart from connection, and isConnected reads only this flag, so a session opened with a
     * null connection still reports itself connected.
     */
    private boolean disconnected;
    /**
     * @see SessionFactory#openSession()
     */
    public MockSession(MockSessionFactory factory) {
        this(factory, null, null);
    }
    
    /**
     * @see SessionFactory#openSession(Connection)
     */
    public MockSession(MockSessionFactory factory, Connection connection) {
        this(factory, connection, null);
    }
    
    /**
     * @see SessionFactory#openSession(Interceptor)
     */
    public MockSession(MockSessionFactory factory, Interceptor interceptor) {
        this(factory, null, interceptor);
    }
    
    /**
     * @see SessionFactory#openSession(Connection, Interceptor)
     */
    public MockSession(MockSessionFactory factory, Connection connection, Interceptor interceptor) {
        // The shorter constructors pass null for whatever they lack, so connection and interceptor
        // may each be null; every session starts open, connected, with AUTO flush mode and no
        // queries.
        this.factory = factory;
        this.connection = connection;
        this.interceptor = interceptor;
        isClosed = false;
        flushMode = FlushMode.AUTO;
        queries = new HashMap();
        flushed = false;
        disconnected = false;
    }
    
    public Transaction beginTransaction() throws HibernateException {
        return null;
    }

    public void cancelQuery() throws HibernateException {
    }

    public void clear() {
    }

    public Connection close() throws HibernateException {
        // The connection is captured before disconnect clears the field, so the caller gets back
        // the connection that was held, or null if there was none.
        Connection connection = this.connection;
        // Closing also marks the session disconnected, and any later reconnect throws because
        // isClosed is then true.
        disconnect();
        isClosed = true;
        return connection;
    }

    public Connection connection() throws HibernateException {
        return connection;
    }

    public boolean contains(Object object) {
        // Asks the factory-wide repository, so an object saved through another session of the same
        // factory also counts as contained.
        return factory.getPersistentObjectRepository().objectExists(object);
    }

    /**
     * Not Implemented
     */
    public Criteria createCriteria(Class persistentClass) {
        return null;
    }

    public Query createFilter(Object collection, String queryString)
            throws HibernateException {
        return null;
    }

    public Query createQuery(String queryString) throws HibernateException {
        // Only null is rejected here; an empty string still produces and registers a query.
        if (null == queryString) {
            throw new HibernateException("Tried to create a query with null string");
        }
        MockQuery query = new MockQuery(this, queryString);
        // Registering under the string lets a test see through getQueryMap which queries were
        // built, including those run by find, iterate and delete.
        queries.put(queryString, query);
        return query;
    }

    public Query createSQLQuery(String sql, String returnAlias,
            Class returned) {
        return null;
    }

    public Query createSQLQuery(String sql, String[] returnAliases,
            Class[] returnClasses) {
        return null;
    }

    public void delete(Object object) throws HibernateException {
        factory.getPersistentObjectRepository().delete(object);
    }

    public int delete(String queryString, Object value, Type type)
            throws HibernateException {
        // The single value and type become one-element arrays, so the value is bound at position 0
        // by the array overload.
        return delete(queryString, new Object[]{value}, new Type[]{type});
    }

    public int delete(String queryString, Object[] values, Type[] types)
            throws HibernateException {
        // Runs the query first, then removes each result through delete(Object); the return value
        // is the number of objects found.
        return deleteList(find(queryString, values, types));
    }

    public int delete(String queryString) throws HibernateException {
        return deleteList(find(queryString));
    }
    
    
    private int deleteList(List list) throws HibernateException {
        // Deletes by index in list order; an empty result deletes nothing and returns 0.
        for (int i = 0; i < list.size(); i++) {
            delete(list.get(i));
        }
        return list.size();
    }
    
    /**
     * Does not check isClosed; a second call returns null because the first one already cleared
     * the field.
     */
    public Connection disconnect() throws HibernateException {
        Connection connection = this.connection;
        disconnected = true;
        this.connection = null;
        return connection;
    }

    public void evict(Object object) throws HibernateException {
        factory.getPersistentObjectRepository().evict(object);
    }

    public Collection filter(Object collection, String filter, Object value,
            Type valueType) throws HibernateException {
        return null;
    }

    public Collection filter(Object collection, String filter, Object[] values,
            Type[] valueTypes) throws HibernateException {
        return null;
    }

    public Collection filter(Object collection, String filter)
            throws HibernateException {
        return null;
    }

    public List find(String queryString, Object value, Type type)
            throws HibernateException {
        return find(queryString, new Object[]{value}, new Type[]{type});
    }

    public List find(String queryString, Object[] values, Type[] types)
            throws HibernateException {
        MockQuery query = createQueryWithParameters(queryString, values, types);
        return query.list();
    }
    
    private MockQuery createQueryWithParameters(String queryString, Object[] values, Type[] types) 
            throws HibernateException {
        // The query is created and registered before the length check, so a call with two values
        // and one type throws but still leaves an entry in getQueryMap.
        MockQuery query = (MockQuery) createQuery(queryString);
        if (values.length != types.length) {
            throw new HibernateException("Values array and types array must have equal size");
        }
        // Parameters are bound by position from 0, pairing values[i] with types[i].
        for (int i = 0; i < values.length; i++) {
            query.setParameter(i, values[i], types[i]);
        }
        return query;
    }
    
    public List find(String queryString) throws HibernateException {
        return ((MockQuery)createQuery(queryString)).list();
    }

    public void flush() throws HibernateException {
        // Only records that a flush was requested; nothing is written to the repository.
        flushed = true;
    }

    public Object get(Class persistentClass, Serializable id, LockMode lockMode)
            throws HibernateException {
        // Checks only whether the id exists in the repository, not whether it belongs to
        // persistentClass; a missing id gives null instead of going to load.
        if (!factory.getPersistentObjectRepository().idExists(id)) {
            return null;
        }
        return load(persistentClass, id, lockMode);
    }

    public Object get(Class persistentClass, Serializable id)
            throws HibernateException {
        if (!factory.getPersistentObjectRepository().idExists(id)) {
            return null;
        }
        return load(persistentClass, id);
    }

    public LockMode getCurrentLockMode(Object object) throws HibernateException {
        // Objects the repository does not know are rejected with an exception; otherwise the lock
        // mode is read from the repository's wrapper for that object.
        if (!factory.getPersistentObjectRepository().objectExists(object)) {
            throw new HibernateException("Object " + object + " not in repository");
        }
        return factory.getPersistentObjectRepository().getWrapperForObject(object).getLockMode();
    }

    public FlushMode getFlushMode() {
        return flushMode;
    }

    public Serializable getIdentifier(Object object) throws HibernateException {
        // Same check as getCurrentLockMode; the id returned is the one held by the repository's
        // wrapper for the object.
        if (!factory.getPersistentObjectRepository().objectExists(object)) {
            throw new HibernateException("Object " + object + " not in repository");
        }
        return factory.getPersistentObjectRepository().getWrapperForObject(object).getId();
    }

    public Query getNamedQuery(String queryName) throws HibernateException {
        return null;
    }

    public SessionFactory getSessionFactory() {
        return factory;
    }

    public boolean isConnected() {
        // Becomes false after disconnect or close and true again after either reconnect.
        return !disconnected;
    }

    public boolean isDirty() throws HibernateException {
        return false;
    }

    public boolean isOpen() {
        return !isClosed;
    }

    public Iterator iterate(String queryString, Object value, Type type)
            throws HibernateException {
        return iterate(queryString, new Object[]{value}, new Type[]{type});
    }

    public Iterator iterate(String queryString, Object[] values, Type[] types)
            throws HibernateException {
        return createQueryWithParameters(queryString, values, types).iterate();
    }

    public Iterator iterate(String queryString) throws HibernateException {
        return ((MockQuery)createQuery(queryString)).iterate();
    }

    public Object load(Class persistentClass, Serializable id,
            LockMode lockMode) throws HibernateException {
        return factory.getPersistentObjectRepository().load(persistentClass, id, lockMode);
    }

    public Object load(Class persistentClass, Serializable id)
            throws HibernateException {
        return factory.getPersistentObjectRepository().load(persistentClass, id);
    }

    public void load(Object object, Serializable id) throws HibernateException {
        factory.getPersistentObjectRepository().load(object, id);
    }

    public void lock(Object object, LockMode lockMode)
            throws HibernateException {
        factory.getPersistentObjectRepository().lock(object, lockMode);
    }

    public void reconnect() throws HibernateException {
        if (isClosed) {
            throw new HibernateException("Session already closed");
        }
        // Only the flag changes; connection keeps its current value, which is null after a
        // disconnect.
        disconnected = false;
        
    }

    public void reconnect(Connection connection) throws HibernateException {
        if (isClosed) {
            throw new HibernateException("Session already closed");
        }
        // Replaces whatever connection is held, and the new one may be null.
        this.connection = connection;
        disconnected = false;
    }

    public void refresh(Object object, LockMode lockMode)
            throws HibernateException {
        factory.getPersistentObjectRepository().refresh(object, lockMode);
    }

    public void refresh(Object object) throws HibernateException {
        factory.getPersistentObjectRepository().refresh(object);
    }

    public void replicate(Object object, ReplicationMode replicationMode)
            throws HibernateException {
        factory.getPersistentObjectRepository().replicate(object, replicationMode);
    }

    public void save(Object object, Serializable id) throws HibernateException {
        factory.getPersistentObjectRepository().save(object, id);
    }

    public Serializable save(Object object) throws HibernateException {
        return factory.getPersistentObjectRepository().save(object);
    }

    public void saveOrUpdate(Object object) throws HibernateException {
        factory.getPersistentObjectRepository().saveOrUpdate(object);
    }

    public Object saveOrUpdateCopy(Object object, Serializable id)
            throws HibernateException {
        // Saves or updates under the given id and returns the very object passed in, not a
        // separate copy.
        factory.getPersistentObjectRepository().saveOrUpdate(object, id);
        return object;
    }

    public Object saveOrUpdateCopy(Object object) throws HibernateException {
        // As above without an id: the repository decides between save and update, and the argument
        // itself is returned.
        factory.getPersistentObjectRepository().saveOrUpdate(object);
        return object;
    }

    public void setFlushMode(FlushMode flushMode) {
        this.flushMode = flushMode;
    }

    public void update(Object object, Serializable id) throws HibernateException {
        factory.getPersistentObjectRepository().update(object, id);
    }

    public void update(Object object) throws HibernateException {
        factory.getPersistentObjectRepository().update(object);
    }
    
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * This getter and getQueryHandler are not part of Session; they return the factory's shared
     * instances, so changes through them are seen by every session of that factory.
     */
    public PersistentObjectRepository getPersistentObjectRepository() {
        return factory.getPersistentObjectRepository();
    }
    
    public QueryHandler getQueryHandler() {
        return factory.getQueryHandler();
    }

    public Map getQueryMap() {
        // A read-only view over the live map, so queries created after this call also appear in
        // it.
        return Collections.unmodifiableMap(queries);
    }


}
