/*
 * Stand-in for MockEJB's MockContainer, which no registry serves. Mockrunner 0.3.1's
 * EJBMockObjectFactory only constructs it over the initial context; no EJB is deployed.
 */
package org.mockejb;

import javax.naming.Context;

public class MockContainer
{
    public MockContainer(Context context)
    {
    }
}
