/*
 * Stand-in for MockEJB's MockContextFactory, which no registry serves. It holds only the two
 * members that Mockrunner 0.3.1 calls: BaseTestCase.tearDown calls revertSetAsInitial, and the
 * EJBMockObjectFactory that BaseTestCase.setUp builds calls setAsInitial. The in-memory JNDI
 * context comes from simple-jndi.
 */
package org.mockejb.jndi;

import javax.naming.Context;

import org.osjava.sj.memory.MemoryContextFactory;

public class MockContextFactory
{
    private static boolean isInitial = false;
    private static String savedFactory;

    /**
     * Makes an in-memory context the initial JNDI context, so that
     * <code>new InitialContext()</code> needs no naming server.
     */
    public static synchronized void setAsInitial()
    {
        // Only the first call keeps the earlier setting, so a second call cannot save this one.
        if(!isInitial) savedFactory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        isInitial = true;
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
    }

    /**
     * Puts back the initial context factory that was set before {@link #setAsInitial}.
     */
    public static synchronized void revertSetAsInitial()
    {
        if(!isInitial) return;
        if(null == savedFactory) System.getProperties().remove(Context.INITIAL_CONTEXT_FACTORY);
        else System.setProperty(Context.INITIAL_CONTEXT_FACTORY, savedFactory);
        isInitial = false;
    }
}
