/*
 * Exercises HibernateParameterUtil with JUnit assertions on single values, byte and Object arrays,
 * Lists and Sets, and the exact and contains map comparisons. The map tests change two HashMaps
 * step by step, so each assertion depends on the puts made before it. TestPersistentEnum supplies
 * PersistentEnum values whose only behaviour is toInt.
 */
package com.brirenor.test.util;

import com.brirenor.util.HibernateParameterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import net.sf.hibernate.PersistentEnum;

public class HibernateParameterUtilTest extends TestCase 
{
    public void testCompareParameterSingleObject()
    {
        assertTrue(HibernateParameterUtil.compareParameter(null, null));
        assertFalse(HibernateParameterUtil.compareParameter(null, ""));
        assertFalse(HibernateParameterUtil.compareParameter("", null));
        assertTrue(HibernateParameterUtil.compareParameter("", ""));
        assertFalse(HibernateParameterUtil.compareParameter("1", ""));
        assertTrue(HibernateParameterUtil.compareParameter("1", "1"));
        assertFalse(HibernateParameterUtil.compareParameter("1", "2"));
        assertTrue(HibernateParameterUtil.compareParameter(new Integer(3), new Integer(3)));
        assertFalse(HibernateParameterUtil.compareParameter(new Integer(3), new Integer(2)));
        // TestPersistentEnum does not override equals, so these results come from the toInt
        // comparison: 3 against 3 matches, while 4 against 3 does not.
        assertTrue(HibernateParameterUtil.compareParameter(new TestPersistentEnum(3), new TestPersistentEnum(3)));
        assertFalse(HibernateParameterUtil.compareParameter(new TestPersistentEnum(4), new TestPersistentEnum(3)));
    }
    
    public void testCompareParameterArray()
    {
        byte[] byteArray1 = new byte[] {1, 2, 3};
        byte[] byteArray2 = new byte[] {4, 5, 6};
        byte[] byteArray3 = new byte[] {4, 5};
        byte[] byteArray4 = new byte[] {4, 5};
        assertTrue(HibernateParameterUtil.compareParameter(byteArray1, byteArray1));
        // Distinct arrays with the same content match, since the elements are compared one by one
        // rather than by array identity.
        assertTrue(HibernateParameterUtil.compareParameter(byteArray3, byteArray4));
        assertFalse(HibernateParameterUtil.compareParameter(byteArray1, byteArray2));
        // Lengths 3 and 2 differ, so this fails before any element is compared.
        assertFalse(HibernateParameterUtil.compareParameter(byteArray2, byteArray3));
        Object[] objectArray1 = new Object[] {"", new TestPersistentEnum(1), new Double(3)};
        Object[] objectArray2 = new Object[] {};
        Object[] objectArray3 = new Object[] {new TestPersistentEnum(1), new Double(3)};
        Object[] objectArray4 = new Object[] {"", new TestPersistentEnum(1), new Double(3)};
        assertTrue(HibernateParameterUtil.compareParameter(objectArray1, objectArray1));
        assertTrue(HibernateParameterUtil.compareParameter(objectArray2, objectArray2));
        // Equal content in separate arrays: the enums match by toInt 1 and the Doubles by equals.
        assertTrue(HibernateParameterUtil.compareParameter(objectArray1, objectArray4));
        // An empty array against one with two elements fails on length.
        assertFalse(HibernateParameterUtil.compareParameter(objectArray2, objectArray3));
        assertFalse(HibernateParameterUtil.compareParameter(objectArray1, objectArray3));
        assertFalse(HibernateParameterUtil.compareParameter(objectArray1, objectArray2));        
    }
    
    public void testCompareParameterCollection()
    {
        assertTrue(HibernateParameterUtil.compareParameter(new ArrayList(), new ArrayList()));
        // Only the Collection type and the size matter, so an empty list matches an empty set.
        assertTrue(HibernateParameterUtil.compareParameter(new ArrayList(), new HashSet()));
        List list1 = new ArrayList();
        list1.add("");
        list1.add(new TestPersistentEnum(1));
        List list2 = new ArrayList();
        list2.add("");
        list2.add(new TestPersistentEnum(1));
        List list3 = new ArrayList();
        list3.add(new Double(3));
        list3.add(new Short((short)1));
        list3.add("");
        assertTrue(HibernateParameterUtil.compareParameter(list1, list1));
        assertTrue(HibernateParameterUtil.compareParameter(list1, list2));
        // list1 has two elements and list3 has three, so the size check fails.
        assertFalse(HibernateParameterUtil.compareParameter(list1, list3));
        assertFalse(HibernateParameterUtil.compareParameter(list1, new ArrayList()));
    }
    
    public void testCompareParameterMapExact()
    {
        Map map1 = new HashMap();
        Map map2 = new HashMap();
        map2.put(new Integer(1), "xyz");
        map2.put(new Integer(3), "abc");
        map2.put("1", "abc");
        assertTrue(HibernateParameterUtil.compareParameterMapExact(new HashMap(), new HashMap()));
        // map1 is still empty while map2 holds three entries, so the sizes differ.
        assertFalse(HibernateParameterUtil.compareParameterMapExact(map1, map2));
        assertTrue(HibernateParameterUtil.compareParameterMapExact(map1, map1));
        assertTrue(HibernateParameterUtil.compareParameterMapExact(map2, map2));
        map1.putAll(map2);
        // After putAll, both maps hold the same three entries.
        assertTrue(HibernateParameterUtil.compareParameterMapExact(map1, map2));
        map2.put(new Integer(3), "abcd");
        // Both sizes stay at three, but key Integer 3 now maps to abcd against abc, so the value
        // comparison fails.
        assertFalse(HibernateParameterUtil.compareParameterMapExact(map1, map2));
        map1.putAll(map2);
        // putAll realigns map1, then a fourth entry with a null value makes map2 size four against
        // three.
        map2.put("2", null);
        assertFalse(HibernateParameterUtil.compareParameterMapExact(map1, map2));
    }
    
    public void testCompareParameterMapContains()
    {
        Map map1 = new HashMap();
        Map map2 = new HashMap();
        map2.put(new Integer(1), "xyz");
        map2.put(new Integer(3), "abc");
        map2.put("1", "abc");
        assertTrue(HibernateParameterUtil.compareParameterMapContains(new HashMap(), new HashMap()));
        // An empty expected map matches any given map.
        assertTrue(HibernateParameterUtil.compareParameterMapContains(map1, map2));
        assertTrue(HibernateParameterUtil.compareParameterMapContains(map1, map1));
        assertTrue(HibernateParameterUtil.compareParameterMapContains(map2, map2));
        map1.put("1", "abc");
        // Each step copies one map2 entry into map1, so every key of map1 is still found in map2
        // with the same value.
        assertTrue(HibernateParameterUtil.compareParameterMapContains(map1, map2));
        map1.put(new Integer(3), "abc");
        assertTrue(HibernateParameterUtil.compareParameterMapContains(map1, map2));
        map1.put(new Integer(1), "xyz");
        assertTrue(HibernateParameterUtil.compareParameterMapContains(map1, map2));
        map1.put(new Integer(2), "xyz");
        // Integer 2 exists only in map1, so looking it up in map2 yields null and the check fails.
        assertFalse(HibernateParameterUtil.compareParameterMapContains(map1, map2));
        // Reversed, all three keys of map2 are in map1, and the extra Integer 2 key in map1 is
        // ignored.
        assertTrue(HibernateParameterUtil.compareParameterMapContains(map2, map1));   
        map2.put("1", "abcd");
        // Key 1 now maps to abcd in map2 but to abc in map1, so the values no longer match.
        assertFalse(HibernateParameterUtil.compareParameterMapContains(map2, map1));
    }
    
    /**
     * Implements only toInt and keeps equals from Object, so matches between separate instances
     * can only come from the toInt branch of the comparison.
     */
    private static class TestPersistentEnum implements PersistentEnum
    {
        private int value;
        
        public TestPersistentEnum(int value)
        {
            this.value = value;
        }
        
        public int toInt()
        {
            return value;
        }
    }
}
