package com.brirenor.hibernate;

/**
 * Creates unique ids for <code>PersistentObjectWrapper</code>s.
 */
public class HibernateUniqueId
{
    private static HibernateUniqueId instance = new HibernateUniqueId();
    private long idCounter = 0;
    
    /**
     * Returns the shared instance of this class.
     * @return the instance
     */
    public static HibernateUniqueId getInstance()
    {
        return instance;
    }
    
    /**
     * Creates a unique id. Use this method
     * if you need to create an id for
     * a <code>PersistentObjectWrapper</code>.
     * @return the new id
     */
    public synchronized String createId()
    {
        // Synchronized so that two callers never get the same number. Ids run GeneratedId.1,
        // GeneratedId.2 and so on; the counter is shared by all repositories and never reset.
        return "GeneratedId." + (++idCounter);
    }
}
