package com.brirenor.mock.hibernate;

import com.brirenor.hibernate.PersistentObjectRepository;
import com.brirenor.hibernate.QueryHandler;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.MappingException;
import net.sf.hibernate.Query;
import net.sf.hibernate.ScrollableResults;
import net.sf.hibernate.type.PersistentEnumType;
import net.sf.hibernate.type.Type;
import net.sf.hibernate.type.TypeFactory;

/**
 * The <code>MockQuery</code> mocks several aspects of the <code>Query</code> interface.
 * 
 * For details on the use of queries, please refer to the description of
 * the respective methods or the Hibernate documentation. 
 * <br>
 * <b>Warning:</b> Some methods from <code>Query</code> and subinterfaces will not be mocked (e.g. scroll).
 * <br>
 * 
 */
public class MockQuery
    implements Query
{

    /**
     * The session provides both the shared QueryHandler and the repository used to turn result ids
     * into objects.
     */
    private MockSession session;
    private String queryString;
    private int maxResults;
    private int firstResult;
    private boolean isCacheable;
    private String cacheRegion;
    private int timeout;
    /**
     * Named parameters are keyed by String and indexed ones by Integer. Each value is a
     * ParameterEntry holding the value and its type. Setting the same name or position again
     * replaces the earlier entry.
     */
    private Map namedParameter;
    private Map indexedParameter;
    private boolean wasExecuted;

    public MockQuery(MockSession session, String queryString)
    {
        this.session = session;
        this.queryString = queryString;
        // Integer.MAX_VALUE stands for no limit on the number of results.
        this.maxResults = Integer.MAX_VALUE;
        this.firstResult = 0;
        this.isCacheable = false;
        this.cacheRegion = null;
        this.timeout = 0;
        this.namedParameter = new HashMap();
        this.indexedParameter = new HashMap();
        this.wasExecuted = false;
    }

    /**
     * Returns the map of all parameters, which were set by "name".
     * @return the map of all named parameters
     */
    public Map getNamedParameterMap()
    {
        // Builds a new map of values only, without types. Changing it does not affect the query.
        Map result = new HashMap();
        Iterator iterator = namedParameter.keySet().iterator();
        while(iterator.hasNext())
        {
            String currentName = (String)iterator.next();
            result.put(currentName, ((ParameterEntry)namedParameter.get(currentName)).getParameter());
        }
        return result;
    }

    /**
     * Returns the value of the named parameter, which has been previously
     * set with "name".
     * @param name the name of the parameter
     * @return the value of the parameter, <code>null</code> if the parameter
     * has not been set
     */
    public Object getNamedParameter(String name)
    {
        ParameterEntry entry = (ParameterEntry)namedParameter.get(name);
        if(null == entry)
            return null;
        return entry.getParameter();
    }

    /**
     * Returns the map of all parameters, which were set by position.
     * @return the map of all indexed parameters
     */
    public Map getIndexedParameterMap()
    {
        Map result = new HashMap();
        Iterator iterator = indexedParameter.keySet().iterator();
        while(iterator.hasNext())
        {
            Integer currentPosition = (Integer)iterator.next();
            result.put(currentPosition, ((ParameterEntry)indexedParameter.get(currentPosition)).getParameter());
        }
        return result;
    }

    /**
     * Returns the value of the indexed parameter, which has been previously
     * set with a certain position.
     * @param position the position of the parameter
     * @return the value of the parameter, <code>null</code> if the parameter
     * has not been set
     */
    public Object getIndexedParameter(int position)
    {
        // Integer keys compare by value, so a fresh Integer finds an entry stored under an equal
        // position.
        ParameterEntry entry = (ParameterEntry)indexedParameter.get(new Integer(position));
        if(null == entry)
            return null;
        return entry.getParameter();
    }

    /**
     * Returns the query string
     * @return the query string
     */
    public String getQueryString()
    {
        return queryString;
    }
    
    /**
     * Not mocked.
     * @see net.sf.hibernate.Query#getReturnTypes()
     */
    public Type[] getReturnTypes() throws HibernateException
    {
        return null;
    }

    /**
     * @see net.sf.hibernate.Query#getNamedParameters()
     */
    public String[] getNamedParameters() throws HibernateException
    {
        // The names come out in HashMap iteration order, not in the order they were set.
        Collection keySet = namedParameter.keySet();
        return (String[])keySet.toArray(new String[keySet.size()]);
    }

    /**
     * Runs the full list, so maxResults applies and wasExecuted is set.
     */
    public Iterator iterate() throws HibernateException
    {
        return list().iterator();
    }
    
    /**
     * Not mocked.
     * @see net.sf.hibernate.Query#scroll()
     */
    public ScrollableResults scroll() throws HibernateException
    {
        return null;
    }

    public List list() throws HibernateException
    {
        // Named and indexed values share one map without clashing, because their keys are Strings
        // and Integers. The map is never null, even when no parameter was set.
        Map parameter = new HashMap();
        parameter.putAll(getNamedParameterMap());
        parameter.putAll(getIndexedParameterMap());
        
        List idList = getQueryHandler().getResult(queryString, parameter);
        List result = new ArrayList();
        PersistentObjectRepository repository = session.getPersistentObjectRepository();
        // maxResults caps how many objects are returned. A negative maxResults yields an empty
        // list. The first firstResult objects found are passed over.
        int found = 0;
        for(int ii = 0; ii < idList.size() && result.size() < maxResults; ii++)
        {
            Serializable currentId = (Serializable)idList.get(ii);
            // Ids missing from the repository are skipped and do not count towards the cap.
            // Example: ids [1,2,3] with maxResults 2 and id 1 missing returns the objects of 2
            // and 3.
            if(repository.idExists(currentId) && found++ >= firstResult)
                result.add(repository.getWrapperForId(currentId).getObject());
        }
        // Set only after listing completes, and it is never reset.
        wasExecuted = true;
        return result;
    }

    /**
     * @see net.sf.hibernate.Query#uniqueResult()
     */
    public Object uniqueResult() throws HibernateException
    {
        // maxResults applies before the count is checked, so with maxResults 1 this never throws.
        List result = list();
        if(result.size() == 0)
            return null;
        if(result.size() > 1)
            throw new HibernateException("More than one result");
        return result.get(0);
    }

    public int getMaxResults()
    {
        return maxResults;
    }

    public Query setMaxResults(int maxResults)
    {
        this.maxResults = maxResults;
        return this;
    }

    public int getFirstResult()
    {
        return firstResult;
    }

    public Query setFirstResult(int firstResult)
    {
        this.firstResult = firstResult;
        return this;
    }

    public boolean isCacheable()
    {
        return isCacheable;
    }

    public Query setCacheable(boolean cacheable)
    {
        this.isCacheable = cacheable;
        return this;
    }

    public String getCacheRegion()
    {
        return cacheRegion;
    }

    public Query setCacheRegion(String cacheRegion)
    {
        this.cacheRegion = cacheRegion;
        return this;
    }

    /**
     * @see net.sf.hibernate.Query#getTimeout()
     */
    public int getTimeout()
    {
        return timeout;
    }
    
    /**
     * @see net.sf.hibernate.Query#setTimeout(int)
     */
    public Query setTimeout(int timeout)
    {
        this.timeout = timeout;
        return this;
    }

    public LockMode getLockMode(String alias)
    {
        return null;
    }

    public void setLockMode(String alias, LockMode lockMode)
    {
    }

    public Query setParameter(int position, Object val, Type type)
    {
        ParameterEntry entry = new ParameterEntry(val, type);
        indexedParameter.put(new Integer(position), entry);
        return this;
    }

    public Query setParameter(String name, Object val, Type type)
    {
        ParameterEntry entry = new ParameterEntry(val, type);
        namedParameter.put(name, entry);
        return this;
    }

    /**
     * val must be non-null, because its runtime class name chooses the Hibernate type.
     */
    public Query setParameter(int position, Object val) throws HibernateException
    {
        return setParameter(position, val, TypeFactory.heuristicType(val.getClass().getName()));
    }
    
    public Query setParameter(String name, Object val) throws HibernateException
    {
        return setParameter(name, val, TypeFactory.heuristicType(val.getClass().getName()));
    }

    public Query setParameterList(String name, Collection vals, Type type)
        throws HibernateException
    {
        ParameterEntry entry = new ParameterEntry(vals, type);
        namedParameter.put(name, entry);
        return this;
    }

    public Query setParameterList(String name, Collection vals)
        throws HibernateException
    {
        // An empty collection is stored with a null type. Otherwise the first element, which must
        // be non-null, decides the type for all elements.
        Type type = null;
        if(!vals.isEmpty())
        {
            Object object = vals.iterator().next();
            type = TypeFactory.heuristicType(object.getClass().getName());
        }
        return setParameterList(name, vals, type);
    }

    public Query setParameterList(String name, Object[] vals, Type type)
        throws HibernateException
    {
        // Arrays.asList returns a view backed by the array, so later writes to the array show in
        // the stored parameter.
        return setParameterList(name, Arrays.asList(vals), type);
    }

    public Query setParameterList(String name, Object[] vals)
        throws HibernateException
    {
        return setParameterList(name, Arrays.asList(vals));
    }
    
    /**
     * Not mocked.
     * @see net.sf.hibernate.Query#setProperties(java.lang.Object)
     */
    public Query setProperties(Object bean)
        throws HibernateException
    {
        return null;
    }

    public Query setString(int position, String val)
    {
        return setParameter(position, val, Hibernate.STRING);
    }

    public Query setCharacter(int position, char val)
    {
        // Primitives are boxed so they can be stored as Object values in the parameter map.
        return setParameter(position, new Character(val), Hibernate.CHARACTER);
    }

    public Query setBoolean(int position, boolean val)
    {
        return setParameter(position, new Boolean(val), Hibernate.BOOLEAN);
    }

    public Query setByte(int position, byte val)
    {
        return setParameter(position, new Byte(val), Hibernate.BYTE);
    }

    public Query setShort(int position, short val)
    {
        return setParameter(position, new Short(val), Hibernate.SHORT);
    }

    public Query setInteger(int position, int val)
    {
        return setParameter(position, new Integer(val), Hibernate.INTEGER);
    }

    public Query setLong(int position, long val)
    {
        return setParameter(position, new Long(val), Hibernate.LONG);
    }

    public Query setFloat(int position, float val)
    {
        return setParameter(position, new Float(val), Hibernate.FLOAT);
    }

    public Query setDouble(int position, double val)
    {
        return setParameter(position, new Double(val), Hibernate.DOUBLE);
    }

    public Query setBinary(int position, byte[] val)
    {
        return setParameter(position, val, Hibernate.BINARY);
    }

    public Query setText(int position, String val)
    {
        return setParameter(position, val, Hibernate.TEXT);
    }

    public Query setSerializable(int position, Serializable val)
    {
        return setParameter(position, val, Hibernate.SERIALIZABLE);
    }

    public Query setLocale(int position, Locale locale)
    {
        return setParameter(position, locale, Hibernate.LOCALE);
    }

    public Query setBigDecimal(int position, BigDecimal number)
    {
        return setParameter(position, number, Hibernate.BIG_DECIMAL);
    }

    /**
     * Sets date without time part ("yyyy-MM-dd").
     */
    public Query setDate(int position, Date date)
    {
        return setParameter(position, date, Hibernate.DATE);
    }

    /**
     * Sets time part without date ("HH:mm:ss").
     */
    public Query setTime(int position, Date date)
    {
        return setParameter(position, date, Hibernate.TIME);
    }

    /**
     * Sets date with time.
     */
    public Query setTimestamp(int position, Date date)
    {
        return setParameter(position, date, Hibernate.TIMESTAMP);
    }

    /**
     * Sets date with time.
     */
    public Query setCalendar(int position, Calendar calendar)
    {
        return setParameter(position, calendar, Hibernate.CALENDAR);
    }

    /**
     * Sets date without time part ("yyyy-MM-dd").
     */
    public Query setCalendarDate(int position, Calendar calendar)
    {
        return setParameter(position, calendar, Hibernate.CALENDAR_DATE);
    }

    public Query setString(String name, String val)
    {
        return setParameter(name, val, Hibernate.STRING);
    }

    public Query setCharacter(String name, char val)
    {
        return setParameter(name, new Character(val), Hibernate.CHARACTER);
    }

    public Query setBoolean(String name, boolean val)
    {
        return setParameter(name, new Boolean(val), Hibernate.BOOLEAN);
    }

    public Query setByte(String name, byte val)
    {
        return setParameter(name, new Byte(val), Hibernate.BYTE);
    }

    public Query setShort(String name, short val)
    {
        return setParameter(name, new Short(val), Hibernate.SHORT);
    }

    public Query setInteger(String name, int val)
    {
        return setParameter(name, new Integer(val), Hibernate.INTEGER);
    }

    public Query setLong(String name, long val)
    {
        return setParameter(name, new Long(val), Hibernate.LONG);
    }

    public Query setFloat(String name, float val)
    {
        return setParameter(name, new Float(val), Hibernate.FLOAT);
    }

    public Query setDouble(String name, double val)
    {
        return setParameter(name, new Double(val), Hibernate.DOUBLE);
    }

    public Query setBinary(String name, byte[] val)
    {
        return setParameter(name, val, Hibernate.BINARY);
    }

    public Query setText(String name, String val)
    {
        return setParameter(name, val, Hibernate.TEXT);
    }

    public Query setSerializable(String name, Serializable val)
    {
        return setParameter(name, val, Hibernate.SERIALIZABLE);
    }

    public Query setLocale(String name, Locale locale)
    {
        return setParameter(name, locale, Hibernate.LOCALE);
    }

    public Query setBigDecimal(String name, BigDecimal number)
    {
        return setParameter(name, number, Hibernate.BIG_DECIMAL);
    }

    /**
     * Sets date without time part ("yyyy-MM-dd").
     */
    public Query setDate(String name, Date date)
    {
        return setParameter(name, date, Hibernate.DATE);
    }

    /**
     * Sets time part without date ("HH:mm:ss").
     */
    public Query setTime(String name, Date date)
    {
        return setParameter(name, date, Hibernate.TIME);
    }

    /**
     * Sets date with time.
     */
    public Query setTimestamp(String name, Date date)
    {
        return setParameter(name, date, Hibernate.TIMESTAMP);
    }

    /**
     * Sets date with time.
     */
    public Query setCalendar(String name, Calendar calendar)
    {
        return setParameter(name, calendar, Hibernate.CALENDAR);
    }

    /**
     * Sets date without time part ("yyyy-MM-dd").
     */
    public Query setCalendarDate(String name, Calendar calendar)
    {
        return setParameter(name, calendar, Hibernate.CALENDAR_DATE);
    }

    /**
     * Not mocked.
     * @see net.sf.hibernate.Query#setEntity(int, java.lang.Object)
     */
    public Query setEntity(int position, Object val)
    {
        return null;
    }

    /**
     * Mocked as "setParameter".
     * @see net.sf.hibernate.Query#setEnum(int, java.lang.Object)
     */
    public Query setEnum(int position, Object val) throws MappingException
    {
        // val must be non-null, because its class determines the enum type.
        return setParameter(position, val, new PersistentEnumType(val.getClass()));
    }

    /**
     * Not mocked.
     * @see net.sf.hibernate.Query#setEntity(java.lang.String, java.lang.Object)
     */
    public Query setEntity(String name, Object val)
    {
        return null;
    }
    
    /**
     * Mocked as "setParameter".
     * @see net.sf.hibernate.Query#setEnum(java.lang.String, java.lang.Object)
     */
    public Query setEnum(String name, Object val) throws MappingException
    {
        return setParameter(name, val, new PersistentEnumType(val.getClass()));
    }

    /**
     * Provides access to the class handling the result of
     * queries. You can use this instance, to prepare
     * the results of searches.
     * @return the results of queries
     */
    public QueryHandler getQueryHandler()
    {
        // The handler belongs to the session and is shared by all of its queries. Results prepared
        // through one query also serve other queries whose strings match.
        return session.getQueryHandler();
    }
    
    public boolean wasExecuted()
    {
        return wasExecuted;
    }

    /**
     * Only the value takes part in result matching. The type is stored alongside it and read only
     * through getType.
     */
    private static class ParameterEntry
    {
        private Object parameter;
        private Type type;
        
        public ParameterEntry(Object parameter, Type type)
        {
            this.parameter = parameter;
            this.type = type;
        }
        
        public Object getParameter()
        {
            return parameter;
        }
        
        public Type getType()
        {
            return type;
        }
    }

}
