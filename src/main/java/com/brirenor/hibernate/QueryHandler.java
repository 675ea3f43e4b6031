package com.brirenor.hibernate;

import com.brirenor.util.HibernateParameterUtil;
import com.mockrunner.jdbc.SQLStatementMatcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles query results for the MockSessionFactory. Allows to specify
 * the results of searches and to check for returned search results.
 * 
 */
public class QueryHandler
{
    /**
     * Objects behind prepared results are stored here. Queries look them up by id when they run.
     */
    private PersistentObjectRepository repository;
    /**
     * Maps each prepared query string to its QueryWrapper. Preparing the same string again
     * replaces the earlier entry, including its parameters.
     */
    private Map resultMap;
    private boolean shouldAddToRepository;
    private boolean caseSensitive;
    private boolean exactMatch;
    private boolean exactMatchParameter;
    
    /**
     * Defaults: submitted objects are added to the repository. Query strings match
     * case-insensitively and by containment.
     */
    public QueryHandler(PersistentObjectRepository repository)
    {
        this.repository = repository;
        resultMap = new HashMap();
        shouldAddToRepository = true;
        caseSensitive = false;
        exactMatch = false;
        exactMatchParameter = false;
    }

    /**
     * Sets if the object submitted to a <code>MockSessionFactory</code>
     * should automatically be added to the persistent object repository.
     * The default is <code>true</code>.
     */
    public void setShouldAddToRepository(boolean shouldAddToRepository)
    {
        this.shouldAddToRepository = shouldAddToRepository;
    }

    /**
     * Sets if queries should be case sensitive.
     */
    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Sets if queries must match exactly instead of being contained.
     */
    public void setExactMatch(boolean exactMatch)
    {
        this.exactMatch = exactMatch;
    }
    
    /**
     * Sets if simple hashmap equivalence should be considered.
     */
    public void setExactMatchParameter(boolean exactMatchParameter)
    {
        this.exactMatchParameter = exactMatchParameter;
    }

    /**
     * Returns the search result for a specific query.
     * @param queryString the search query
     * @param parameters the parameters of the query
     * @return the search result
     */
    public List getResult(String queryString, Map parameters)
    {
        // Every stored query string the matcher accepts adds its ids. One call can therefore
        // combine the results of several prepared queries.
        List matchingObjects = new SQLStatementMatcher(caseSensitive, exactMatch).getMatchingObjects(resultMap, queryString, false, true);
        List resultList = new ArrayList();
        for(int i = 0; i < matchingObjects.size(); i++)
        {
            QueryWrapper wrapper = (QueryWrapper) matchingObjects.get(i);
            // An entry prepared without parameters matches whatever parameters the call passes,
            // including null.
            if(null == wrapper.getParameters())
            {
                if(null != wrapper.getResultIds())
                    resultList.addAll(wrapper.getResultIds());
            }
            else
            {
                // An entry prepared with parameters never matches a call whose parameter map is
                // null.
                if(null != parameters && doParameterMatch(wrapper.getParameters(), parameters))
                {
                    if(null != wrapper.getResultIds())
                        resultList.addAll(wrapper.getResultIds());
                }
            }
        }
        // Never null. The list is empty when nothing matches.
        return resultList;
    }
    
    /**
     * The parameter comparison mode is chosen by exactMatchParameter.
     */
    private boolean doParameterMatch(Map queryParam, Map callParam)
    {
        if(exactMatchParameter)
            return HibernateParameterUtil.compareParameterMapExact(queryParam, callParam);
        else
            return HibernateParameterUtil.compareParameterMapContains(queryParam, callParam);
    }
    
    /**
     * Prepares the result for a specific query. If <code>shouldAddToRepository</code>
     * is true, the submitted object will also be added to the persistent
     * object repository, otherwise it must be known.
     * It is assumed that the returned object should be accessed
     * via the repository.
     * @param queryString the search query
     * @param result the result
     */
    public void prepareResult(String queryString, Object result)
    {
        prepareResult(queryString, result, null);
    }

    /**
     * Prepares the result for a specific query. If <code>shouldAddToRepository</code>
     * is true, the submitted objects will also be added to the persistent
     * object repository, otherwise they must be known.
     * It is assumed that the returned object should be accessed
     * via the repository.
     * @param queryString the search query
     * @param result the result
     */
    public void prepareResult(String queryString, List result)
    {
        prepareResult(queryString, result, null);
    }
    
    /**
     * A null result becomes a one-element list holding null, not an empty result.
     */
    public void prepareResult(String queryString, Object result, Map parameters)
    {
        List resultList = new ArrayList();
        resultList.add(result);
        prepareResult(queryString, resultList, parameters);
    }
    
    /**
     * Each object must be in the repository before its id is read, so adding or checking comes
     * first. When shouldAddToRepository is false, an unknown object throws here. Ids keep the
     * order of the result list.
     */
    public void prepareResult(String queryString, List result, Map parameters)
    {
        List resultIdList = new ArrayList();
        for(int i = 0; i < result.size(); i++)
        {
            Object currentObject = result.get(i);
            if(shouldAddToRepository)
                addObjectToRepository(currentObject);
            else 
                checkObjectExists(currentObject, i);
            resultIdList.add(repository.getWrapperForObject(currentObject).getId());
        }
        addQueryResult(queryString, resultIdList, parameters);
    }

    /**
     * Prepares the result for a specific query. The submitted
     * id must be known in the persistent object repository.
     * @param queryString the search query
     * @param id the id for the object
     */
    public void prepareResultById(String queryString, Serializable id)
    {
        // The cast selects the Serializable/Object overload. An uncast null would pick the Map
        // overload, because Map is the more specific type.
        prepareResultById(queryString, id, (Object)null);
    }

    /**
     * Prepares the result for a specific query. All submitted
     * ids must be known in the persistent object repository.
     * @param queryString the search query
     * @param id the ids for the objects
     */
    public void prepareResultById(String queryString, List id)
    {
        // The cast is required. An uncast null would be ambiguous between the List/List and
        // List/Map overloads.
        prepareResultById(queryString, id, (List)null);
    }
    
    public void prepareResultById(String queryString, Serializable id, Map parameters)
    {
        prepareResultById(queryString, id, null, parameters);
    }

    public void prepareResultById(String queryString, List id, Map parameters)
    {
        prepareResultById(queryString, id, null, parameters);
    }
    
    /**
     * Prepares the result for a specific query. If <code>shouldAddToRepository</code> 
     * is true, the object will be added to the persistent object repository.
     * If false, the id must be known.
     * @param queryString the search query
     * @param id the id for the object
     * @param object the object
     */
    public void prepareResultById(String queryString, Serializable id, Object object)
    {
        prepareResultById(queryString, id, object, null);
    }

    /**
     * Prepares the result for a specific query. If <code>shouldAddToRepository</code> 
     * is true, the objects will be added to the persistent object repository.
     * If false, the ids must be known.
     * @param queryString the search query
     * @param id the ids for the objects
     * @param object the objects
     */
    public void prepareResultById(String queryString, List id, List object)
    {
        prepareResultById(queryString, id, object, null);
    }
    
    /**
     * A null object still gives a one-element list, so the size check against the single id
     * passes.
     */
    public void prepareResultById(String queryString, Serializable id, Object object, Map parameters)
    {
        List objectList = new ArrayList();
        objectList.add(object);
        List idList = new ArrayList();
        idList.add(id);
        prepareResultById(queryString, idList, objectList, parameters);
    }
    
    /**
     * The caller's id list itself is stored, so later changes to that list change the prepared
     * result. An id without an object, as from a null object list, must already be known.
     */
    public void prepareResultById(String queryString, List id, List object, Map parameters)
    {
        // The sizes are checked before any id is added, so a mismatch leaves the repository
        // untouched.
        checkIdAndObjectListSameSize(id, object);
        for(int i = 0; i < id.size(); i++)
        {
            Object currentId = id.get(i);
            Object currentObject = null == object ? null : object.get(i);
            if(shouldAddToRepository && null != currentObject)
                addObjectToRepository(currentId, currentObject);
            else 
                checkIdExists(currentId, i);
        }
        addQueryResult(queryString, id, parameters);
    }
    
    private void addQueryResult(String queryString, List resultIdList, Map parameters)
    {
        QueryWrapper wrapper = new QueryWrapper(parameters, resultIdList);
        resultMap.put(queryString, wrapper);
    }
    
    private void checkIdAndObjectListSameSize(List idList, List objectList)
    {
        // A null object list is allowed and skips the size comparison.
        if(null == objectList)
            return;
        if(idList.size() != objectList.size())
            throw new RuntimeException("The number of ids must match the number of objects");
    }
    
    private void checkObjectExists(Object object, int index)
    {
        if(null == repository.getWrapperForObject(object))
            throw new RuntimeException("Object " + object + " with index " + index + " not in repository");
    }
    
    private void checkIdExists(Object id, int index)
    {
        // The id must be Serializable, otherwise the cast throws ClassCastException.
        if(null == repository.getWrapperForId((Serializable)id))
            throw new RuntimeException("Id " + id + " with index " + index + " not in repository");
    }

    private void addObjectToRepository(Object object)
    {
        repository.addObject(object);
    }
    
    private void addObjectToRepository(Object id, Object object)
    {
        repository.addObject((Serializable)id, object);
    }

    /**
     * Holds the prepared result for one query string. Null parameters mean the ids apply to every
     * call of that string.
     */
    private class QueryWrapper
    {
        private Map parameters;
        private List resultIds;
        
        public QueryWrapper(Map parameters, List resultIds)
        {
            this.parameters = parameters;
            this.resultIds = resultIds;
        }
        
        public Map getParameters()
        {
            return parameters;
        }
        
        public List getResultIds()
        {
            return resultIds;
        }
    }
}
