package com.brirenor.hibernate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.ReplicationMode;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Stores wrapper for domain objects that were
 * created during a test.
 * Use <code>HibernateTestModule#getPersistentObjectRepository</code>
 * to get access to the repository of a test.
 * All objects that are stored into objects of this
 * class are wrapped to <code>PersistentObjectWrapper</code>
 * objects. Use these wrappers to get access to
 * the real objects for an id.
 */
public class PersistentObjectRepository 
{
    /**
     * Keys are ids and values are wrappers. addObject stores each wrapper under the id it was
     * built with, so the key and getId() always agree.
     */
    private Map persistentObjects;
    
    /**
     * Creates a new <code>PersistentObjectRepository</code>
     * object.
     */
    public PersistentObjectRepository()
    {
        persistentObjects = new HashMap();
    }
    
    /**
     * Adds a new object to the repository.
     * The object is wrapped into a new
     * <code>PersistentObjectWrapper</code>
     * instance. A unique id is generated
     * for this wrapper.
     * @param object the object to add
     * @return the <code>PersistentObjectWrapper</code>
     *          for the added object
     * @throws RuntimeException id already in repository
     */
    public PersistentObjectWrapper addObject(Object object)
    {
        // Generated ids come from one shared counter, so they do not repeat across repositories.
        // If a caller already stored an object under the next generated id, this throws.
        return addObject(HibernateUniqueId.getInstance().createId(), object);
    }

    /**
     * Adds a new object with an id to the repository.
     * The object is wrapped into a new
     * <code>PersistentObjectWrapper</code>
     * instance. The id is used for this
     * wrapper.
     * @param id the id of the new object
     * @param object the object to add
     * @return the <code>PersistentObjectWrapper</code>
     *          for the added object
     * @throws RuntimeException id already in repository
     */
    public PersistentObjectWrapper addObject(Serializable id, Object object)
    {
        // A duplicate id is rejected before anything changes. The same object under two ids is
        // allowed, because only the id is checked.
        if(null != getWrapperForId(id))
        {
            throw new RuntimeException("Object with id " + id + " already in repository");
        }
        PersistentObjectWrapper wrapper = new PersistentObjectWrapper(object, id);
        persistentObjects.put(id, wrapper);
        return wrapper;
    }
    
    /**
     * Checks if an id is already part of the repository.
     * @param id the id to check
     * @return <code>true</code> if the id exists
     */
    public boolean idExists(Serializable id)
    {
        return getWrapperForId(id) != null;
    }
    
    /**
     * Checks if the specified object is part
     * of the repository.
     * @param object the object to check
     * @return <code>true</code> if the object exists
     */
    public boolean objectExists(Object object)
    {
        return getWrapperForObject(object) != null;
    }

    /**
     * Returns the <code>PersistentObjectWrapper</code> for a given object.
     * @param object the object
     * @return the wrapper of the object or <code>null</code>
     */
    public PersistentObjectWrapper getWrapperForObject(Object object)
    {
        // A linear scan over all wrappers, compared with equals. If equal objects are stored under
        // several ids, whichever the HashMap yields first wins.
        Iterator iterator = persistentObjects.values().iterator();
        while(iterator.hasNext())
        {
            PersistentObjectWrapper wrapper = (PersistentObjectWrapper)iterator.next();
            // The stored object's equals decides, so with value-based equals any equal instance
            // matches, not only the stored one.
            if(wrapper.getObject().equals(object)) return wrapper;
        }
        return null;
    }
    
    /**
     * Returns the <code>PersistentObjectWrapper</code> for a given id.
     * @param id the id of the object
     * @return the wrapper of the object or <code>null</code>
     */
    public PersistentObjectWrapper getWrapperForId(Serializable id)
    {
        return (PersistentObjectWrapper)persistentObjects.get(id);
    }

    /**
     * Returns an unmodifiable <code>Map</code> for the objects.
     * The keys of the map are the ids, the values the
     * wrappers of the objects.
     * You can use this method to access the wrapped domain objects.
     * For the id of an object use {@link #getWrapperForObject}.
     * @return the map with all wrappers
     */
    public Map getObjectWrapperMap()
    {
        // A read-only view, so it shows later additions and deletions.
        return Collections.unmodifiableMap(persistentObjects);
    }

    /**
     * Returns a new modifiable <code>Map</code> for the objects. 
     * The keys are the ids of the objects. Changing the 
     * contents of the map will not affect the repository.
     * @return the map with all domain objects
     */
    public Map getObjectMap()
    {
        // A new map on each call; the objects in it are the stored ones, not copies.
        Map objectMap = new HashMap();
        Iterator iterator = persistentObjects.keySet().iterator();
        while(iterator.hasNext())
        {
            PersistentObjectWrapper wrapper = 
                (PersistentObjectWrapper)persistentObjects.get(iterator.next());
            objectMap.put(wrapper.getId(), wrapper.getObject());
        }
        return objectMap; 
    }
    
    /**
     * Returns a new modifiable <code>List</code> for
     * all domain objects.
     * @return a <code>List</code> with the domain objects
     */
    public List getObjectList()
    {
        // The order follows the HashMap and is not fixed.
        return new ArrayList(getObjectMap().values());
    }

    /**
     * Returns a new modifiable <code>List</code> for
     * all domain objects of the specified type.
     * @param type the type of the domain objects
     * @return a <code>List</code> with the domain objects
     */
    public List getObjectList(Class type)
    {
        Iterator iterator = getObjectMap().values().iterator();
        List result = new ArrayList();
        while(iterator.hasNext())
        {
            Object curObject = iterator.next();
            // isInstance accepts subclasses and skips null entries.
            if(type.isInstance(curObject))
            {
                result.add(curObject); 
            }
        }
        return result;
    }
    
    /**
     * Loads a persistent object with a specified type and id.
     * The <code>LockMode</code> of the object is not changed.
     * @param type the object type
     * @param id the id of the object
     * @return the loaded object
     * @throws HibernateException object not in repository or 
     *         object does not match the type
     * @see net.sf.hibernate.Session#load
     */
    public Object load(Class type, Serializable id) throws HibernateException
    {
        // A null mode leaves the lock mode as it is.
        return load(type, id, null);
    }

    /**
     * Loads a persistent object with a specified type, id 
     * and <code>LockMode</code>.
     * If <code>LockMode</code> is not <code>null</code>,
     * it is set on the object. The lock state can
     * be checked using {@link PersistentObjectWrapper#isLocked}.
     * @param type the object type
     * @param id the id of the object
     * @param mode the <code>LockMode</code>
     * @return the loaded object
     * @throws HibernateException object not in repository or 
     *         object does not match the type
     * @see net.sf.hibernate.Session#load
     */
    public Object load(Class type, Serializable id, LockMode mode) throws HibernateException
    {
        PersistentObjectWrapper wrapper = getWrapperForId(id);
        if(null == wrapper)
        {
            throw new HibernateException("Object with id " + id + " not in repository");                
        }
        Object object = wrapper.getObject();
        // isInstance accepts subclasses, so load(Object.class, id) returns any stored object.
        if(!type.isInstance(object))
        {
            throw new HibernateException("Object with id " + id + 
                    " is of type " + object.getClass().getName() + 
                    ", expected type " + type.getName());
        }
        // The lock and the load count change only after both checks pass, so a failed load leaves
        // them unchanged.
        if(null != mode) wrapper.setLockMode(mode);
        wrapper.load();
        return object;
    }
    
    /**
     * Loads a persistent object and copies the
     * data of the object into the object passed in this method.
     * In difference to {@link #load(Class, java.io.Serializable)} the method
     * does not return the object itself but only the data.
     * @param target the object to copy the data into
     * @param id the id of the object
     * @throws HibernateException object not in repository or 
     *         object does not match the type
     * @see net.sf.hibernate.Session#load(Object, Serializable)
     */
    public void load(Object target, Serializable id) throws HibernateException
    {
        PersistentObjectWrapper wrapper = getWrapperForId(id);
        if(null == wrapper)
        {
            throw new HibernateException("Object with id " + id + " not in repository");                
        }
        Object object = wrapper.getObject();
        // The stored object must be an instance of the target's class. A stored subclass can be
        // copied into a base-class target, but not the reverse.
        if(!target.getClass().isInstance(object))
        {
            throw new HibernateException("Object with id " + id + 
                    " is of type " + object.getClass().getName() + 
                    ", expected type " + target.getClass().getName());
        }
        try
        {
            // Copies bean properties from the stored object into target; the stored object itself
            // is not changed.
            PropertyUtils.copyProperties(target, object);
        }
        catch(Exception exc)
        {
            // Only the message is kept; the original exception is not attached.
            throw new HibernateException(exc.getMessage());
        }
        wrapper.load();
    }

    /**
     * Saves a new object to the repository.
     * @param object the object to save
     * @return the id of the new object
     * @throws HibernateException cannot create object
     * @see net.sf.hibernate.Session#save
     */
    public Serializable save(Object object) throws HibernateException
    {
        PersistentObjectWrapper wrapper = null;
        try
        {
            // Wraps the duplicate-id RuntimeException from addObject in the checked
            // HibernateException that Session methods declare.
            wrapper = addObject(object);
        }
        catch(RuntimeException exc)
        {
            throw new HibernateException(exc.getMessage());
        }
        // Counted only after the object was added.
        wrapper.save();
        return wrapper.getId();
    }

    /**
     * Saves or updates a new object to the repository.
     * @param object the object to save
     * @throws HibernateException cannot create object
     * @see net.sf.hibernate.Session#saveOrUpdate
     */
    public void saveOrUpdate(Object object) throws HibernateException
    {
        // Existence is decided by equals, not by id. An equal object that is already stored only
        // has its update count raised and is not replaced.
        if(!objectExists(object)) save(object);
        else update(object);
    }

    /**
     * Saves a new object to the repository using the specified id.
     * @param object the object to save
     * @param id the id of the object
     * @throws HibernateException cannot create object or
     *         id already present
     * @see net.sf.hibernate.Session#save
     */
    public void save(Object object, Serializable id) throws HibernateException
    {
        PersistentObjectWrapper wrapper = null;
        try
        {
            wrapper = addObject(id, object);
        }
        catch(RuntimeException exc)
        {
            throw new HibernateException(exc.getMessage());
        }
        wrapper.save();
    }
    
    /**
     * Saves or updates a new object to the repository using the specified id.
     * @param object the object to save
     * @param id the id of the object
     * @throws HibernateException cannot create object or
     *         id already present
     * @see net.sf.hibernate.Session#saveOrUpdate
     */
    public void saveOrUpdate(Object object, Serializable id) throws HibernateException
    {
        // Existence is decided by id. An existing entry has its object replaced by update(Object,
        // Serializable).
        if(!idExists(id)) save(object, id);
        else update(object, id);
    }

    /**
     * Replicates an object to the repository.
     * If <code>ReplicationMode.IGNORE</code> is set,
     * existing objects will be ignored. 
     * If <code>ReplicationMode.EXCEPTION</code> is set,
     * an exception will be thrown when attempting to
     * replicate an existing object. Otherwise existing
     * objects will be updated. In case you call
     * <code>replicate</code> and there is no such object
     * in the repository yet, it will simply be added.
     * @param object the object to save
     * @param replicationMode the replication mode
     * @throws HibernateException cannot create object or
     *         object already exists (exception mode)
     * @see net.sf.hibernate.Session#replicate
     */
    public void replicate(Object object, ReplicationMode replicationMode) throws HibernateException
    {
        boolean exists = objectExists(object);
        // Modes other than IGNORE and EXCEPTION, including null, fall through to saveOrUpdate. New
        // objects get a generated id, and existing ones are counted as updated.
        if(ReplicationMode.IGNORE.equals(replicationMode) && exists) return;
        if(ReplicationMode.EXCEPTION.equals(replicationMode) && exists)
        {
            throw new HibernateException("Object " + object + " exists");
        }
        saveOrUpdate(object);
    }
    
    /**
     * Updates an object.
     * @param object the object to update
     * @throws HibernateException object not in repository
     * @see net.sf.hibernate.Session#update
     */
    public void update(Object object) throws HibernateException
    {
        PersistentObjectWrapper wrapper = getWrapperForObject(object);
        if(null == wrapper)
        {
            throw new HibernateException("Object " + object + " not in repository");                
        }
        // The stored object is not replaced; only the update count rises.
        wrapper.update();
    }
    
    /**
     * Updates an object with a specified id. The object
     * replaces the one stored under this id.
     * @param object the object to update
     * @param id the id of the object
     * @throws HibernateException object not in repository
     * @see net.sf.hibernate.Session#update
     */
    public void update(Object object, Serializable id) throws HibernateException
    {
        PersistentObjectWrapper wrapper = getWrapperForId(id);
        if(null == wrapper)
        {
            throw new HibernateException("Object with id " + id + " not in repository");                
        }
        // The old object is dropped, so lookups by object now find the new one.
        wrapper.setObject(object);
        wrapper.update();
    }
    
    /**
     * Evicts an object by object.
     * @param object the object to evict
     * @see net.sf.hibernate.Session#evict
     */
    public void evict(Object object)
    {
        PersistentObjectWrapper wrapper = getWrapperForObject(object);
        // Objects not in the repository are ignored without error.
        if(null != wrapper) wrapper.evict();
    }

    /**
     * Evicts all objects by type.
     * @param type the type of the objects to evict
     * @see net.sf.hibernate.Session#evict
     */
    public void evict(Class type)
    {
        evict(type, null);
    }

    /**
     * Evicts one object of a given type with the specified id.
     * If the id is <code>null</code>, all objects of the type are evicted.
     * @param type the type of the object to check
     * @param id the id of the object to evict
     * @see net.sf.hibernate.Session#evict
     */
    public void evict(Class type, Serializable id)
    {
        // Eviction only raises counters; nothing is removed from the repository.
        Iterator iterator = persistentObjects.keySet().iterator();
        while(iterator.hasNext())
        {
            PersistentObjectWrapper wrapper = 
                (PersistentObjectWrapper)persistentObjects.get(iterator.next());
            if(type.isInstance(wrapper.getObject()))
            {
                // Ids are compared with equals, so the types must match; for example, Long 1 does
                // not equal Integer 1.
                if(null == id || id.equals(wrapper.getId()))
                {
                    wrapper.evict();
                }
            }
        }
    }
    
    /**
     * Refreshes an object.
     * @param object the object to refresh
     * @see net.sf.hibernate.Session#refresh
     */
    public void refresh(Object object)
    {
        refresh(object, null);
    }

    /**
     * Refreshes an object and locks it with
     * the specified <code>LockMode</code>.
     * @param object the object to refresh
     * @param mode the <code>LockMode</code>
     * @see net.sf.hibernate.Session#refresh
     */
    public void refresh(Object object, LockMode mode)
    {
        PersistentObjectWrapper wrapper = getWrapperForObject(object);
        if(null != wrapper) 
        {
            // The refresh count rises even when no mode is given. The lock changes only for a
            // non-null mode.
            wrapper.refresh();
            if(null != mode) wrapper.setLockMode(mode);
        }
    }
    
    /**
     * Locks an object.
     * @param object the object to lock
     * @param mode the <code>LockMode</code>
     * @see net.sf.hibernate.Session#lock
     */
    public void lock(Object object, LockMode mode)
    {
        PersistentObjectWrapper wrapper = getWrapperForObject(object);
        // Objects not in the repository are ignored.
        if(null != wrapper) wrapper.setLockMode(mode);
    }
    
    /**
     * Deletes an object from the repository.
     * @param object the object to delete
     * @see net.sf.hibernate.Session#delete
     */
    public void delete(Object object)
    {
        PersistentObjectWrapper wrapper = getWrapperForObject(object);
        // Removes the wrapper under its own id. If equal objects are stored under several ids,
        // only the one found first is removed.
        if(null != wrapper) persistentObjects.remove(wrapper.getId());
    }
}
