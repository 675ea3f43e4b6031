/*
 * Tests for a mock Hibernate session factory and its sessions, showing how the mocks record what a
 * test does to persistent objects. setUp builds a fresh factory for every test. Each test opens
 * sessions from it, calls Session operations, then reads the shared PersistentObjectRepository to
 * check the wrapper's flags, counters, lock mode or stored object. Query results are prepared on
 * the query handler before find or delete by query is called. The other sessions see them because
 * all sessions of a factory share one handler and one repository.
 */
package com.brirenor.test.hibernate;

import com.brirenor.hibernate.PersistentObjectRepository;
import com.brirenor.hibernate.PersistentObjectWrapper;
import com.brirenor.hibernate.QueryHandler;
import com.brirenor.mock.hibernate.HibernateMockObjectFactory;
import com.brirenor.mock.hibernate.MockQuery;
import com.brirenor.mock.hibernate.MockSession;
import com.brirenor.mock.hibernate.MockSessionFactory;
import com.mockrunner.mock.jdbc.MockConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.Query;
import net.sf.hibernate.ReplicationMode;
import net.sf.hibernate.metadata.ClassMetadata;

public class MockSessionTest extends TestCase
{

    /**
     * Recreated in setUp before each test, so counts such as the three sessions in testNewSessions
     * do not carry over between tests.
     */
    private MockSessionFactory factory;

    protected void setUp() throws Exception
    {
        super.setUp();
        HibernateMockObjectFactory objFactory = new HibernateMockObjectFactory();
        factory = objFactory.getMockSessionFactory();
    }
    
    /**
     * Tests call this only after openSession, so index 0 is the session they just opened. Through
     * the shared handler, the prepared results apply to every session of the factory.
     */
    private void prepareQueries()
    {
        QueryHandler queryHandler = factory.getSession(0).getQueryHandler();
        // With no parameters given, the single result "test1" is returned for "myQuery" on a plain
        // find.
        queryHandler.prepareResult("myQuery", "test1");
        List parameters = new ArrayList();
        parameters.add("1");
        parameters.add("2");
        Map values = new HashMap();
        // The key 0 is the parameter position, so "anotherQuery" yields the list ["1", "2"] only
        // when its first parameter equals "xyz".
        values.put(new Integer(0), "xyz");
        queryHandler.prepareResult("anotherQuery", parameters, values);
    }
    
    public void testNewSessions() throws Exception
    {
        // Sessions opened with and without a connection all join the same session list, in opening
        // order.
        factory.openSession();
        factory.openSession(new MockConnection());
        factory.openSession(new MockConnection());
        assertEquals(3, factory.getSessionList().size());
        MockSession session = (MockSession)factory.getSessionList().get(0);
        MockSession session2 = (MockSession)factory.getSessionList().get(1);
        MockSession session3 = (MockSession)factory.getSessionList().get(2);
        assertSame(session.getPersistentObjectRepository(), factory.getPersistentObjectRepository());
        assertSame(session2.getPersistentObjectRepository(), factory.getPersistentObjectRepository());
        assertSame(session3.getPersistentObjectRepository(), factory.getPersistentObjectRepository());
        assertSame(session.getQueryHandler(), session2.getQueryHandler());
        assertSame(session.getQueryHandler(), session3.getQueryHandler());
        assertSame(session2.getQueryHandler(), session3.getQueryHandler());
    }
    
    public void testClassMetadata() throws Exception
    {
        // Metadata is asked for a class that has no mapping, and the test expects it anyway,
        // carrying that class as its mapped class.
        ClassMetadata metadata = factory.getClassMetadata(String.class);
        assertSame(String.class, metadata.getMappedClass());
        // As in Hibernate, all metadata is keyed by class.
        assertSame(metadata, factory.getAllClassMetadata().get(String.class));
    }
    
    public void testSaveObjects() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        PersistentObjectRepository repository = session.getPersistentObjectRepository();
        assertFalse(repository.objectExists(myString));
        session.save(myString);
        assertTrue(repository.objectExists(myString));
        Object myObject = new Object();
        assertFalse(repository.objectExists(myObject));
        assertFalse(repository.idExists("myId"));
        // Saving with an explicit id makes the wrapper reachable both by object and by "myId".
        session.save(myObject, "myId");
        assertTrue(repository.objectExists(myObject));
        assertTrue(repository.idExists("myId"));
        PersistentObjectWrapper wrapper = repository.getWrapperForId("myId");
        assertTrue(wrapper.isSaved());
        assertEquals(1, wrapper.getSaveCount());
        assertSame(myObject, wrapper.getObject());
    }
    
    public void testUpdateObjects() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        PersistentObjectRepository repository = session.getPersistentObjectRepository();
        session.save(myString, "myId");
        // Each update counts once whether it gives the object or the id, so the count reaches 2
        // here. The update by id also swaps the stored object for "123".
        session.update(myString);
        session.update("123", "myId");
        PersistentObjectWrapper wrapper = repository.getWrapperForId("myId");
        assertTrue(wrapper.isUpdated());
        assertEquals(2, wrapper.getUpdateCount());
        assertEquals("123", wrapper.getObject());
    }
    
    public void testReplicateObjects() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        // Trace: the first OVERWRITE saves the new object (save count 1) and the second updates
        // it. IGNORE changes nothing, and the last OVERWRITE updates again, giving an update count
        // of 2.
        session.replicate(myString, ReplicationMode.OVERWRITE);
        session.replicate(myString, ReplicationMode.OVERWRITE);
        session.replicate(myString, ReplicationMode.IGNORE);
        session.replicate(myString, ReplicationMode.OVERWRITE);
        PersistentObjectWrapper wrapper = session.getPersistentObjectRepository().getWrapperForObject(myString);
        assertEquals(1, wrapper.getSaveCount());
        assertEquals(2, wrapper.getUpdateCount());
        try
        {
            // EXCEPTION mode is expected to throw because the object is already in the repository.
            session.replicate(myString, ReplicationMode.EXCEPTION);
            fail();
        }
        catch(HibernateException e)
        {
            // expected
        }
    }
    
    public void testSaveOrUpdateObjects() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        PersistentObjectRepository repository = session.getPersistentObjectRepository();
        // The first call saves an unknown object and the second updates it, so each counter ends
        // at 1.
        session.saveOrUpdate(myString);
        PersistentObjectWrapper wrapper = repository.getWrapperForObject(myString);
        assertTrue(wrapper.isSaved());
        assertFalse(wrapper.isUpdated());
        session.saveOrUpdate(myString);
        assertTrue(wrapper.isSaved());
        assertTrue(wrapper.isUpdated());
        assertEquals(1, wrapper.getSaveCount());
        assertEquals(1, wrapper.getUpdateCount());
    }
    
    public void testEvictObjects() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        PersistentObjectRepository repository = session.getPersistentObjectRepository();
        session.save(myString, "myId");
        // Eviction count trace: session.evict adds 1 and evicting the whole String class adds 1.
        // Evicting String with "anotherId" does not match "myId", so the total is 2.
        session.evict(myString);
        factory.evict(classForName("java.lang.String"));
        factory.evict(classForName("java.lang.String"), "anotherId");
        PersistentObjectWrapper wrapper = repository.getWrapperForObject(myString);
        assertTrue(wrapper.isEvicted());
        assertEquals(2, wrapper.getEvictionCount());
    }
    
    public void testRefreshObjects() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        PersistentObjectRepository repository = session.getPersistentObjectRepository();
        session.save(myString, "myId");
        PersistentObjectWrapper wrapper = repository.getWrapperForObject(myString);
        assertFalse(wrapper.isRefreshed());
        session.refresh(myString);
        // The wrapper keeps the lock mode of the last refresh, and both refresh overloads add to
        // the refresh count.
        session.refresh(myString, LockMode.UPGRADE_NOWAIT);
        assertTrue(wrapper.isRefreshed());
        assertEquals(2, wrapper.getRefreshCount());
        assertEquals(LockMode.UPGRADE_NOWAIT, wrapper.getLockMode());
    }
    
    public void testDelete() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        PersistentObjectRepository repository = session.getPersistentObjectRepository();
        assertFalse(repository.idExists("myId"));
        session.save(myString, "myId");
        assertTrue(repository.idExists("myId"));
        // The cast selects delete(Object). Without it delete(String) would be taken, which treats
        // the argument as a query string.
        session.delete((Object)myString);
        assertFalse(repository.idExists("myId"));
    }
    
    public void testGetCurrentLockMode() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        try
        {
            // Asking for the lock mode of an object that was never saved is expected to throw.
            session.getCurrentLockMode(myString);
            fail();
        }
        catch(HibernateException e)
        {
            // expected
        }
        session.save(myString);
        LockMode mode = session.getCurrentLockMode(myString);
        // A saved object starts at LockMode.NONE until lock sets another mode.
        assertEquals(LockMode.NONE, mode);
        session.lock(myString, LockMode.READ);
        mode = session.getCurrentLockMode(myString);
        assertEquals(LockMode.READ, mode);
    }
    
    public void testGetIdentifier() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        try
        {
            // Like getCurrentLockMode, getIdentifier is expected to throw for an object not in the
            // repository.
            session.getIdentifier(myString);
            fail();
        }
        catch(HibernateException e)
        {
            // expected
        }
        session.save(myString, "myId");
        assertEquals("myId", session.getIdentifier(myString));
    }
    
    public void testContains() throws Exception
    {
        String myString = "This is a test";
        MockSession session = (MockSession)factory.openSession();
        assertFalse(session.contains(myString));
        session.save(myString);
        assertTrue(session.contains(myString));
        session.delete((Object)myString);
        assertFalse(session.contains(myString));
    }
    
    public void testCloseAndDisconnect() throws Exception
    {
        MockSession session = (MockSession)factory.openSession();
        assertTrue(session.isOpen());
        assertFalse(session.isClosed());
        // A session opened without a connection has none to give back, so close returns null.
        assertNull(session.close());
        assertFalse(session.isOpen());
        assertTrue(session.isClosed());
        MockConnection con = new MockConnection();
        session = (MockSession)factory.openSession(con);
        assertTrue(session.isConnected());
        // disconnect returns the connection the session was opened with, and reconnect(con)
        // attaches it again.
        assertSame(con, session.disconnect());
        assertFalse(session.isConnected());
        session.reconnect(con);
        assertTrue(session.isConnected());
        assertSame(con, session.close());
        try
        {
            // After close, reconnect with no argument is expected to throw.
            session.reconnect();
            fail();
        }
        catch(HibernateException e)
        {
            // expected
        }
    }
    
    public void testFind() throws Exception
    {
        MockSession session = (MockSession)factory.openSession();
        prepareQueries();
        // A query string with no prepared result gives an empty list rather than an error.
        assertEquals(0, session.find("aQuery").size());
        List list = session.find("myQuery");
        assertEquals(1, list.size());
        assertEquals("test1", list.get(0));
        // A result prepared with parameters does not match a call without them, so this is empty.
        assertEquals(0, session.find("anotherQuery").size());
        list = session.find("anotherQuery", "xyz", Hibernate.STRING);
        assertEquals(2, list.size());
        assertEquals("1", list.get(0));
        assertEquals("2", list.get(1));
    }
    
    public void testDeleteWithQuery() throws Exception
    {
        MockSession session = (MockSession)factory.openSession();
        prepareQueries();
        PersistentObjectRepository repository = session.getPersistentObjectRepository();
        // Three objects are expected after preparing the queries, matching the three prepared
        // result values "test1", "1" and "2".
        int size = 3;
        assertEquals(size, repository.getObjectList().size());
        session.delete("anotherQuery");
        // Without its parameter, "anotherQuery" matches nothing, so no object is removed.
        assertEquals(size, repository.getObjectList().size());
        session.delete("anotherQuery", "xyz", Hibernate.STRING);
        // With "xyz" the query matches ["1", "2"], and deleting them leaves only "test1".
        assertEquals(1, repository.getObjectList().size());
    }
    
    public void testCreateQuery() throws Exception
    {
        MockSession session = (MockSession)factory.openSession();
        try
        {
            // A null query string is expected to throw rather than create a query.
            session.createQuery(null);
            fail();
        }
        catch(HibernateException e)
        {
            // expected
        }
        Query query = session.createQuery("myQuery");
        assertEquals("myQuery", ((MockQuery)query).getQueryString());
        Query query2 = session.createQuery("anotherQuery");
        // Created queries are kept in the session's query map, keyed by their query string.
        Map queryMap = session.getQueryMap();
        assertEquals(2, queryMap.size());
        assertSame(query, queryMap.get("myQuery"));
        assertSame(query2, queryMap.get("anotherQuery"));
    }
    
    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an Error, so callers such
     * as testEvictObjects need no catch block.
     */
    static Class classForName(String name) 
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
