/*
 * Decides whether a given query parameter matches an expected one, and whether a given parameter
 * map matches an expected map. compareParameter handles null, array and Collection values by
 * pairing their elements in order. It hands each single value to compareSingleParameter, which
 * compares PersistentEnum values by toInt and everything else by equals. The two map methods look
 * up each key and pass the pair of values to compareParameter; one demands the same size, the
 * other only that the expected keys are present.
 */
package com.brirenor.util;

import com.mockrunner.util.ArrayUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import net.sf.hibernate.PersistentEnum;

public class HibernateParameterUtil 
{
    public static boolean compareParameter(Object expected, Object given)
    {
        if(null == expected && null == given) return true;
        if(null == expected || null == given) return false;
        // Both sides must be arrays; an array compared with a Collection falls through to
        // compareSingleParameter and so to equals.
        if(expected.getClass().isArray() && given.getClass().isArray())
        {
            // Converted so that primitive arrays such as byte[] can be walked element by element
            // as objects.
            Object[] expectedArray = ArrayUtil.convertToObjectArray(expected);
            Object[] givenArray = ArrayUtil.convertToObjectArray(given);
            if(expectedArray.length != givenArray.length) return false;
            for(int ii = 0; ii < expectedArray.length; ii++)
            {
                // Elements go to compareSingleParameter, not back to compareParameter, so nested
                // arrays or collections inside are compared by equals.
                if(!compareSingleParameter(expectedArray[ii], givenArray[ii])) return false;
            }
            return true;
        }
        else if(expected instanceof Collection && given instanceof Collection)
        {
            Collection expectedCollection = (Collection)expected;
            Collection givenCollection = (Collection)given;
            if(expectedCollection.size() != givenCollection.size()) return false;
            Iterator expectedIter = expectedCollection.iterator();
            Iterator givenIter = givenCollection.iterator();
            // Elements are paired by iteration position; the sizes already match, so givenIter
            // cannot run out before expectedIter.
            while(expectedIter.hasNext())
            {
                if(!compareSingleParameter(expectedIter.next(), givenIter.next())) return false;
            }
            return true;
        }
        else
        {
            return compareSingleParameter(expected, given);
        }
    }
    
    public static boolean compareParameterMapExact(Map expected, Map given)
    {
        // Equal sizes plus every given key having a non-null value in expected means both maps
        // have the same keys.
        if(given.size() != expected.size()) return false;
        Iterator iter = given.keySet().iterator();
        while(iter.hasNext())
        {
            Object key = iter.next();
            Object expectedValue = expected.get(key);
            // A key missing from expected and a key mapped to null there both fail here.
            if(null == expectedValue) return false;
            if(!compareParameter(given.get(key), expectedValue)) return false;
        }
        return true;
    }

    public static boolean compareParameterMapContains(Map expected, Map given)
    {
        // Only the keys of expected are checked, so extra entries in given are ignored, and an
        // empty expected map always matches.
        Iterator iter = expected.keySet().iterator();
        while(iter.hasNext())
        {
            Object key = iter.next();
            Object expectedValue = given.get(key);
            if(null == expectedValue) return false;
            if(!compareParameter(expectedValue, expected.get(key))) return false;
        }
        return true;
    }
    
    private static boolean compareSingleParameter(Object expected, Object given)
    {
        // Null matches only null.
        if(null == expected) return null == given;
        if(expected instanceof PersistentEnum && given instanceof PersistentEnum) 
        {
            // Two PersistentEnum objects match when their toInt values agree, even if they are
            // different instances.
            return ((PersistentEnum)expected).toInt() == ((PersistentEnum)given).toInt();
        }
        return expected.equals(given);
    }
}
