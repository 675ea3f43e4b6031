package com.brirenor.mock.hibernate;

import com.brirenor.hibernate.PersistentObjectRepository;
import com.brirenor.hibernate.QueryHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.Reference;

import net.sf.hibernate.Databinder;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Interceptor;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.metadata.ClassMetadata;
import net.sf.hibernate.metadata.CollectionMetadata;

/**
 * A mock SessionFactory
 */
public class MockSessionFactory implements SessionFactory {
    
    /**
     * One repository for the whole factory; every session it opens reads and writes this same
     * store.
     */
    private PersistentObjectRepository repository;
    private QueryHandler handler;
    private boolean isClosed;
    private List sessions;
    private Map classMetadata;
    
    /**
     * Constructor	
     */
    public MockSessionFactory() {
        repository = new PersistentObjectRepository();
        // The query handler is built over the same repository, so queries see the objects that
        // sessions have saved.
        handler = new QueryHandler(repository);
        isClosed = false;
        sessions = new ArrayList();
        classMetadata = new HashMap();
    }

    public void close() throws HibernateException {
        // Only sets the flag. Sessions already opened and the repository are left as they are.
        isClosed = true;
    }

    public void evict(Class persistentClass, Serializable id)
            throws HibernateException {
        repository.evict(persistentClass, id);
    }

    public void evict(Class persistentClass) throws HibernateException {
        repository.evict(persistentClass);
    }

    /**
     * @see SessionFactory#evictCollection(String, Serializable)
     */
    public void evictCollection(String entityName, Serializable id)
            throws HibernateException {
    }

    /**
     * @see SessionFactory#evictCollection(String)
     */
    public void evictCollection(String entityName) throws HibernateException {
    }

    /**
     * @see SessionFactory#evictQueries()
     */
    public void evictQueries() throws HibernateException {
    }

    public void evictQueries(String queryName) throws HibernateException {
    }

    public Map getAllClassMetadata() throws HibernateException {
        // Read-only view keyed by class, as Hibernate's is. It holds only entries added through
        // setClassMetadata or created by getClassMetadata.
        return Collections.unmodifiableMap(classMetadata);
    }

    /**
     * Returns null
     * @see SessionFactory#getAllCollectionMetadata()
     */
    public Map getAllCollectionMetadata() throws HibernateException {
        return null;
    }

    public ClassMetadata getClassMetadata(Class persistentClass)
            throws HibernateException {
        // Metadata is created on first request and cached, so later calls return the same
        // instance.
        ClassMetadata metadata = (ClassMetadata) classMetadata.get(persistentClass);
        if (null == metadata) {
            metadata = new MockClassMetadata(persistentClass);
            setClassMetadata(persistentClass, metadata);
        }
        return metadata;
    }

    /**
     * Returns null
     * @see SessionFactory#getCollectionMetadata(String)
     */
    public CollectionMetadata getCollectionMetadata(String roleName)
            throws HibernateException {
        return null;
    }

    /**
     * Returns null
     * @see SessionFactory#openDatabinder()
     */
    public Databinder openDatabinder() throws HibernateException {
        return null;
    }

    /**
     * Get a Session for this SessionFactory
     * @return Session
     */
    public Session openSession() throws HibernateException {
        MockSession session = new MockSession(this);
        // Sessions are kept in the order they were opened, and getSession(i) indexes into that
        // order. Closed sessions stay in the list.
        sessions.add(session);
        return session;
    }

    /**
     * Get a Session for this SessionFactory
     */
    public Session openSession(Connection connection, Interceptor interceptor) {
        MockSession session = new MockSession(this, connection, interceptor);
        sessions.add(session);
        return session;
    }

    /**
     * Get a Session for this SessionFactory
     */
    public Session openSession(Connection connection) {
        MockSession session = new MockSession(this, connection);
        sessions.add(session);
        return session;
    }

    /**
     * @see SessionFactory#openSession(Interceptor)
     */
    public Session openSession(Interceptor interceptor) throws HibernateException {
        MockSession session = new MockSession(this, interceptor);
        sessions.add(session);
        return session;
    }

    /**
     * Returns an instance of this object as a JNDI reference
     * @see net.sf.hibernate.SessionFactory#getReference()
     */
    public Reference getReference() throws NamingException {
        // The reference carries only this class's name and no addresses.
        return new Reference(this.getClass().getName());
    }

    /**
     * Get the repository
     * @return The PersistentObjectRepository for this instance
     */
    public PersistentObjectRepository getPersistentObjectRepository() {
        return repository;
    }
    
    /**
     * Get the query handler
     * @return The QueryHandler for this instance
     */
    public QueryHandler getQueryHandler() {
        return handler;
    }
    
    /**
     * Sets the mapping info for this class
     * @param persistentClass The class to map
     * @param classMetadata The mapping info
     */
    public void setClassMetadata(Class persistentClass, ClassMetadata classMetadata) {
        // Keyed by class; an existing entry for that class is replaced.
        this.classMetadata.put(persistentClass, classMetadata);
    }
    
    /**
     * Tell if this instance is closed.
     * @return <code>boolean</code> true if closed, false otherwise
     */
    public boolean isClosed() {
        return isClosed;
    }
    
    /**
     * Returns an unmodifiable list of all sessions opened by this factory.
     * @return The list of sessions
     */
    public List getSessionList() {
        // Read-only view of the live list, so sessions opened later appear in it.
        return Collections.unmodifiableList(sessions);
    }
    
    /**
     * Returns the i-th session opened by this factory, or null if there is none.
     */
    public MockSession getSession(int i) {
        List sessionList = getSessionList();
        // An index at or beyond the number of opened sessions gives null.
        if (sessionList.size() <= i) {
            return null;
        }
        return (MockSession) sessionList.get(i);
    }
}
