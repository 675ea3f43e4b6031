package com.brirenor.mock.hibernate;

/**
 * The <code>HibernateMockObjectFactory</code> return the correct mocked <code>SessionFactory</code>.
 * Get the sessionFactory via <code>getMockSessionFactory()</code>
 * 
 * 
 */
public class HibernateMockObjectFactory
{
    /**
     * Created once per factory. getMockSessionFactory always returns this same instance.
     */
    private MockSessionFactory sessionFactory;

    public HibernateMockObjectFactory()
    {
        sessionFactory = new MockSessionFactory();
    }

    public MockSessionFactory getMockSessionFactory()
    {
        return sessionFactory;
    }

}
