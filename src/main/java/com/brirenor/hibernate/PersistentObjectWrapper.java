package com.brirenor.hibernate;

import java.io.Serializable;

import net.sf.hibernate.LockMode;

/**
 * Wraps a persistent domain object. 
 * The wrapper object stores
 * the real object and an id for
 * accessing the object.
 * <code>PersistentObjectWrapper</code> provides
 * convenient methods
 * to verify if the specified operation
 * was executed (save, update
 * load, evict, refresh).
 * In addition, the <code>LockMode</code>
 * is stored in the <code>PersistentObjectWrapper</code>
 * (see {@link #setLockMode} and {@link #getLockMode}).
 * By changing the <code>LockMode</code>
 * of the <code>PersistentObjectWrapper</code>,
 * you can simulate locking.
 */
public class PersistentObjectWrapper 
{
    /**
     * The object can be replaced through setObject; the id is fixed at construction.
     */
    private Object theObject;
    private Serializable id;
    private LockMode lockMode;
    private int saveCount;
    private int evictionCount;
    private int updateCount;
    private int loadCount;
    private int refreshCount;
    
    /**
     * Constructs a new <code>PersistentObjectWrapper</code> 
     * without id.
     * @param theObject the domain object
     */
    public PersistentObjectWrapper(Object theObject)
    {
        // The id stays null, so getId returns null.
        this(theObject, null);
    }    
    
    /**
     * Constructs a new <code>PersistentObjectWrapper</code>.
     * @param theObject the domain object
     * @param id the id of the domain object
     */
    public PersistentObjectWrapper(Object theObject, Serializable id)
    {
        this.theObject = theObject;
        this.id = id;
        // Starts unlocked, so isLocked is false until setLockMode changes it.
        this.lockMode = LockMode.NONE;
        this.evictionCount = 0;
        this.updateCount = 0;
        this.loadCount = 0;
        this.saveCount = 0;
        this.refreshCount = 0;
    }
    
    /**
     * Returns the wrapped object.
     * @return the object
     */
    public Object getObject()
    {
        return theObject;
    }
    
    /**
     * Sets the wrapped object.
     * @param theObject the domain object
     */
    public void setObject(Object theObject)
    {
        // The id is not changed, so the repository still holds this wrapper under the same key.
        this.theObject = theObject;
    }
    
    /**
     * Returns the id of the object. 
     * Will return <code>null</code> if
     * no id is set.
     * @return the id of the object
     */
    public Serializable getId()
    {
        return id;
    }
    
    /**
     * Call this method to increase the save count 
     * of this object.
     * @see #getSaveCount
     * @see #isSaved
     */
    public void save()
    {
        saveCount++;
    }
   
    /**
     * Returns the save count of this object.
     * @return the save count
     * @see #save
     * @see #isSaved
     */
     public int getSaveCount()
     {
        return saveCount;
     }
     
     /**
      * Returns <code>true</code> if
      * {@link #save} was called so far.
      * @return <code>true</code> if {@link #save}
      * was called
      */
      public boolean isSaved()
      {
         return saveCount > 0;
      }
     
    /**
     * Call this method to increase the update count 
     * of this object.
     * @see #getUpdateCount
     * @see #isUpdated
     */
    public void update()
    {
        // The repository's update methods raise this count, whether or not they replace the
        // object.
        updateCount++;
    }
    
    /**
     * Returns the update count of this object.
     * @return the update count
     * @see #update
     * @see #isUpdated
     */
     public int getUpdateCount()
     {
        return updateCount;
     }
     
     /**
      * Returns <code>true</code> if
      * {@link #update} was called so far.
      * @return <code>true</code> if {@link #update}
      * was called
      */
      public boolean isUpdated()
      {
         return updateCount > 0;
      }
      
     /**
      * Call this method to increase the eviction count 
      * of this object.
      * @see #getEvictionCount
      * @see #isEvicted
      */
     public void evict()
     {
        // The repository's evict methods raise this count; the object stays in the repository.
        evictionCount++;
     }
     
    /**
     * Returns the eviction count of this object.
     * @return the eviction count
     * @see #evict
     * @see #isEvicted
     */
     public int getEvictionCount()
     {
        return evictionCount;
     }
     
    /**
     * Returns <code>true</code> if
     * {@link #evict} was called so far.
     * @return <code>true</code> if {@link #evict}
     * was called
     */
     public boolean isEvicted()
     {
        return evictionCount > 0;
     }
     
    /**
     * Call this method to increase the loading count 
     * of this object.
     * @see #getLoadCount
     * @see #isLoaded
     */
    public void load()
    {
        this.loadCount++;
    }
    
    /**
     * Returns the load count of this object.
     * @return the load count
     * @see #load
     * @see #isLoaded
     */
     public int getLoadCount()
     {
        return loadCount;
     }
     
     /**
      * Returns <code>true</code> if
      * {@link #load} was called so far.
      * @return <code>true</code> if {@link #load}
      * was called
      */
      public boolean isLoaded()
      {
         return loadCount > 0;
      }
      
    /**
     * Call this method to increase the refresh count 
     * of this object.
     * @see #getRefreshCount
     */
    public void refresh()
    {
        refreshCount++;
    }

    /**
     * Returns the refresh count of this object.
     * @return the refresh count
     * @see #refresh
     * @see #isRefreshed
     */
     public int getRefreshCount()
     {
        return refreshCount;
     }
     
    /**
     * Returns <code>true</code> if
     * {@link #refresh} was called so far.
     * @return <code>true</code> if {@link #refresh}
     * was called
     */
     public boolean isRefreshed()
     {
        return refreshCount > 0;
     }
     
    /**
     * Returns the <code>LockMode</code> of this object.
     * @return the <code>LockMode</code> of this object
     * @see #isLocked
     */
     public LockMode getLockMode()
     {
        return lockMode;
     }
          
    /**
     * Sets the <code>LockMode</code> of this object.
     * You might want to change the <code>LockMode</code>
     * to simulate locking.
     * @param lockMode the new <code>LockMode</code>,
     * must not be <code>null</code>
     * @see #isLocked
     */
     public void setLockMode(LockMode lockMode)
     {
        this.lockMode = lockMode;
     }
     
    /**
     * Returns <code>true</code> if
     * {@link #setLockMode} set the
     * <code>LockMode</code> to a value
     * other than {@link LockMode#NONE}.
     * @return <code>true</code> if the <code>LockMode</code>
     * is not {@link LockMode#NONE}
     */
     public boolean isLocked()
     {
        // Compared by reference, which relies on LockMode values being shared constants. Any other
        // mode, including null, counts as locked.
        return lockMode != LockMode.NONE;
     }
}
