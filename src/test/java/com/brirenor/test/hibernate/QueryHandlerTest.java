/*
 * Tests QueryHandler, which stores prepared results under query names and returns them as ids
 * through getResult, working against a PersistentObjectRepository that pairs objects with ids.
 * setUp gives each test a fresh repository and a handler built on it. Each test prepares results
 * with prepareResult (by object) or prepareResultById (by id, optionally with the objects), then
 * reads the ids back with a query string and a parameter map. The setters setCaseSensitive,
 * setExactMatch and setExactMatchParameter are switched part way through tests, so each assertion
 * depends on the calls made before it. With setShouldAddToRepository(false), preparing must fail
 * until addTestDataToRepository has stored the ids and objects.
 */
package com.brirenor.test.hibernate;

import com.brirenor.hibernate.PersistentObjectRepository;
import com.brirenor.hibernate.QueryHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class QueryHandlerTest extends TestCase {

    /**
     * Both fields are rebuilt in setUp; the handler holds this repository, so objects it registers
     * can be looked up here.
     */
    private QueryHandler handler;
    private PersistentObjectRepository repository;

    protected void setUp() throws Exception {
        super.setUp();
        // A new repository per test keeps ids from one test out of the next.
        repository = new PersistentObjectRepository();
        handler = new QueryHandler(repository);
    }

    /**
     * Stores five id/object pairs whose objects are the Strings "1" to "5"; the tests that turn
     * off adding to the repository need these before any prepare call succeeds.
     */
    private void addTestDataToRepository() {
        repository.addObject("myId1", "1");
        repository.addObject("myId2", "2");
        repository.addObject("myId3", "3");
        repository.addObject("myId4", "4");
        repository.addObject("myId5", "5");
    }

    /**
     * Holds the same three entries as getExpectedParameterMap plus an extra "myOtherName" entry,
     * with both Integer and String keys, so it is a strict superset of the expected map.
     */
    private Map getActualParameterMap() {
        Map map = new HashMap();
        map.put(new Integer(1), "abc");
        map.put(new Integer(2), new Double(3));
        map.put("myName", new Byte((byte)1));
        map.put("myOtherName", "aParameter");
        return map;
    }

    /**
     * Every entry here also appears in getActualParameterMap with an equal value; the tests rely
     * on this when parameter matching is not exact.
     */
    private Map getExpectedParameterMap() {
        Map map = new HashMap();
        map.put(new Integer(1), "abc");
        map.put(new Integer(2), new Double(3));
        map.put("myName", new Byte((byte)1));
        return map;
    }

    public void testPrepareSingleObjectWithoutParameterAddToRepository() {
        Object object = new Object();
        handler.prepareResult("myQuery", object);
        assertNotNull(repository.getWrapperForObject(object));
        // The id was made by the repository when the handler added the object, so the test reads
        // it back rather than choosing it.
        Serializable id = repository.getWrapperForObject(object).getId();
        // Passing the object with the id registers the object under "myId", which the next
        // assertion checks.
        handler.prepareResultById("myOtherQuery", "myId", object);
        assertNotNull(repository.getWrapperForId("myId"));

        // "myOther" is shorter than the prepared "myOtherQuery" and finds nothing, while the
        // longer "myQueryXYZ" below does find "myQuery"; a query must start with the whole
        // prepared name.
        assertEquals(0, handler.getResult("wrongQuery", null).size());
        assertEquals(0, handler.getResult("myOther", null).size());
        // Matching ignores case by default, so "MYQuery" finds "myQuery".
        assertEquals(1, handler.getResult("MYQuery", null).size());
        assertEquals(id, handler.getResult("myQuery", null).get(0));
        assertEquals(id, handler.getResult("myQueryXYZ", null).get(0));
        assertEquals(1, handler.getResult("myOTherQueryABC", null).size());
        assertEquals("myId", handler.getResult("myOtherQueryABC", null).get(0));
        // From here on case counts: "myOTherQueryABC" differs from the prepared name only in case
        // and now finds nothing.
        handler.setCaseSensitive(true);
        assertEquals(0, handler.getResult("myOTherQueryABC", null).size());
        assertEquals(1, handler.getResult("myOtherQueryABC", null).size());
        // Exact matching drops the suffix rule, so "ABC" after the name no longer matches.
        handler.setExactMatch(true);
        assertEquals(0, handler.getResult("myOtherQueryABC", null).size());
        assertEquals(1, handler.getResult("myOtherQuery", null).size());
        // Exact matching is still on; turning case sensitivity off again lets the all-caps name
        // match.
        handler.setCaseSensitive(false);
        assertEquals(1, handler.getResult("MYOTHERQUERY", null).size());
    }

    public void testPrepareSingleObjectWithoutParameterNotAddToRepository() {
        handler.setShouldAddToRepository(false);
        try { //cannot prepare object
            handler.prepareResult("myQuery", new Object());
            fail();
        }
        catch(RuntimeException ex) {
        }
        try { //cannot prepare id
            handler.prepareResultById("myQuery", "myId1");
            fail();
        }
        catch(RuntimeException ex) {
        }
        // Once the ids exist, preparing by id and preparing a stored object both succeed.
        addTestDataToRepository();
        handler.prepareResultById("myQuery", "myId1");
        handler.prepareResultById("myOtherQuery", "myId2");
        // The stored object is the String "3"; preparing it returns its existing id "myId3"
        // instead of a new one.
        Object myId3 = repository.getWrapperForId("myId3").getObject();
        handler.prepareResult("myAnotherQuery", myId3);
        assertEquals(1, handler.getResult("MYQuery", null).size());
        assertEquals("myId1", handler.getResult("mYQuery", null).get(0));
        // In default mode, a different case and the suffix "abc" still find "myOtherQuery".
        assertEquals("myId2", handler.getResult("myOtherQueryabc", null).get(0));
        assertEquals("myId3", handler.getResult("myAnotherQuery", null).get(0));
        // Exact matching makes the "abc" suffix fail.
        handler.setExactMatch(true);
        assertEquals(0, handler.getResult("myOtherQueryabc", null).size());
    }

    public void testPrepareIdWithoutObjectAddToRepository() {
        // An id given without an object must be known, even when objects are added.
        try {
            handler.prepareResultById("myQuery", "myId1");
            fail();
        }
        catch(RuntimeException ex) {
        }
        // The failed call must leave the repository without "myId1".
        assertFalse(repository.idExists("myId1"));
        addTestDataToRepository();
        // The same call that failed above succeeds once the test data is stored.
        handler.prepareResultById("myQuery", "myId1");
        assertEquals("myId1", handler.getResult("myQuery", null).get(0));
    }

    public void testPrepareListWithoutParameterAddToRepository() {
        Object object = new Object();
        Object object2 = new Object();
        List list = new ArrayList();
        list.add(object);
        list.add(object2);
        // Each list element gets its own id, and getResult returns them in list order.
        handler.prepareResult("myQuery", list);
        assertNotNull(repository.getWrapperForObject(object));
        assertNotNull(repository.getWrapperForObject(object2));
        Serializable id1 = repository.getWrapperForObject(object).getId();
        Serializable id2 = repository.getWrapperForObject(object2).getId();

        List list2 = new ArrayList();
        list2.add("anotherId1");
        list2.add("anotherId2");
        // Ids are paired with objects by position: "anotherId1" with object and "anotherId2" with
        // object2, as the next two assertions check.
        handler.prepareResultById("myOtherQuery", list2, list);
        assertSame(object, repository.getWrapperForId("anotherId1").getObject());
        assertSame(object2, repository.getWrapperForId("anotherId2").getObject());

        assertEquals(2, handler.getResult("MYQuery", null).size());
        assertEquals(id1, handler.getResult("MYQuery", null).get(0));
        assertEquals(id2, handler.getResult("MYQuery", null).get(1));
        assertEquals(2, handler.getResult("myOtherQuery", null).size());
        assertEquals("anotherId1", handler.getResult("myOTherQueryxyz", null).get(0));
        assertEquals("anotherId2", handler.getResult("myOtherQuerya", null).get(1));
        // With case sensitivity on, "myOTherQueryxyz" fails but "myOtherQueryxyz" still matches by
        // prefix.
        handler.setCaseSensitive(true);
        assertEquals(0, handler.getResult("myOTherQueryxyz", null).size());
        assertEquals(2, handler.getResult("myOtherQueryxyz", null).size());
    }

    public void testPrepareListWithoutParameterNotAddToRepository() {
        handler.setShouldAddToRepository(false);
        Object object = new Object();
        Object object2 = new Object();
        List list = new ArrayList();
        list.add(object);
        list.add(object2);
        try { //cannot prepare object list
            handler.prepareResult("myQuery", list);
            fail();
        }
        catch(RuntimeException ex) {
        }

        List list2 = new ArrayList();
        list2.add("anotherId1");
        list2.add("anotherId2");
        try { //cannot prepare id list
            handler.prepareResultById("myQuery", list2);
            fail();
        }
        catch(RuntimeException ex) {
        }

        addTestDataToRepository();
        // The list is reused, now with objects stored in the repository, so their existing ids
        // come back in the same order.
        list.clear();
        list.add(repository.getWrapperForId("myId1").getObject());
        list.add(repository.getWrapperForId("myId2").getObject());
        handler.prepareResult("myQuery", list);
        assertEquals(2, handler.getResult("myQuery", null).size());
        assertEquals("myId1", handler.getResult("MYQuery", null).get(0));
        assertEquals("myId2", handler.getResult("mYQuery", null).get(1));
        list2.clear();
        list2.add("myId3");
        list2.add("myId4");
        list2.add("myId5");
        // Three known ids give three results in the given order, whatever suffix or case the query
        // adds.
        handler.prepareResultById("myOtherQuery", list2);
        assertEquals(3, handler.getResult("myOtherQuery", null).size());
        assertEquals("myId3", handler.getResult("myOtherQueryabc", null).get(0));
        assertEquals("myId4", handler.getResult("MYOtherQueryabc", null).get(1));
        assertEquals("myId5", handler.getResult("myOtherQuery", null).get(2));
    }

    public void testPrepareSingleObjectWithParameterAddToRepository() {
        Object object = new Object();
        // The result is stored together with the expected parameter map.
        handler.prepareResult("myQuery", object, getExpectedParameterMap());
        assertNotNull(repository.getWrapperForObject(object));
        Serializable id = repository.getWrapperForObject(object).getId();
        handler.prepareResultById("myOtherQuery", "myId", object, getExpectedParameterMap());
        assertNotNull(repository.getWrapperForId("myId"));

        // When parameters are not matched exactly, the query map only has to contain every
        // prepared entry; the actual map has one extra entry and still matches.
        assertEquals(1, handler.getResult("MYQuery", getActualParameterMap()).size());
        assertEquals(id, handler.getResult("myQuery", getExpectedParameterMap()).get(0));
        assertEquals(id, handler.getResult("myQueryXYZ", getActualParameterMap()).get(0));
        // An empty map lacks the prepared entries, so nothing matches.
        assertEquals(0, handler.getResult("myQueryXYZ", new HashMap()).size());
        assertEquals(1, handler.getResult("myOtherQuery", getActualParameterMap()).size());
        assertEquals("myId", handler.getResult("myOtherQUERY", getExpectedParameterMap()).get(0));
        // Exact parameter matching needs equal maps; the extra "myOtherName" entry now makes
        // "myOtherQuery" fail.
        handler.setExactMatchParameter(true);
        assertEquals(0, handler.getResult("myOtherQuery", getActualParameterMap()).size());
        // Prepares "myQuery" again, this time as "myOtherId" with an empty map.
        handler.prepareResultById("myQuery", "myOtherId", object, new HashMap());
        // An empty query map equals the empty prepared map and gives one result; the actual map
        // equals neither prepared map and gives none.
        assertEquals(1, handler.getResult("myQuery", new HashMap()).size());
        assertEquals(0, handler.getResult("myQuery", getActualParameterMap()).size());
        // Back to containment matching, the test expects exactly one result for "myQuery".
        handler.setExactMatchParameter(false);
        assertEquals(1, handler.getResult("myQuery", getActualParameterMap()).size());
        // Exact name matching still finds "myQuery" but rejects "myQueryabc".
        handler.setExactMatch(true);
        assertEquals(1, handler.getResult("myQuery", getActualParameterMap()).size());
        assertEquals(0, handler.getResult("myQueryabc", getActualParameterMap()).size());
        // Every key is still present, but "myName" now maps to Double 3 instead of Byte 1, so the
        // values differ and nothing matches.
        Map brokenMap = getActualParameterMap();
        brokenMap.put("myName", new Double(3));
        assertEquals(0, handler.getResult("myOtherQuery", brokenMap).size());
    }

    public void testPrepareSingleObjectWithParameterNotAddToRepository() {
        handler.setShouldAddToRepository(false);
        try { // cannot prepare object
            handler.prepareResult("myQuery", new Object(), getExpectedParameterMap());
            fail();
        }
        catch(RuntimeException ex) {
        }
        try { // cannot prepare id
            handler.prepareResultById("myQuery", "myId1", getExpectedParameterMap());
            fail();
        }
        catch(RuntimeException ex) {
        }

        addTestDataToRepository();
        handler.prepareResultById("myQuery", "myId1", getExpectedParameterMap());
        // A definition with an empty map matches any query map, whether expected, actual or empty,
        // as the assertions below show.
        handler.prepareResultById("anotherQuery", "myId2", new HashMap());
        Object myId3 = repository.getWrapperForId("myId3").getObject();
        handler.prepareResult("myOtherQuery", myId3, getExpectedParameterMap());

        assertEquals(1, handler.getResult("MYQuery", getExpectedParameterMap()).size());
        assertEquals("myId1", handler.getResult("MYQuery", getExpectedParameterMap()).get(0));
        assertEquals("myId1", handler.getResult("MYQueryabc", getActualParameterMap()).get(0));
        assertEquals(1, handler.getResult("anotherQueryxyz", getExpectedParameterMap()).size());
        assertEquals("myId2", handler.getResult("anotherQuery", getActualParameterMap()).get(0));
        assertEquals("myId2", handler.getResult("anOtherQuery", new HashMap()).get(0));
        assertEquals(1, handler.getResult("myOtherQuery", getActualParameterMap()).size());
        assertEquals("myId3", handler.getResult("myOtherQueryabc", getExpectedParameterMap()).get(0));
        // Exact parameters: the expected map equals the prepared one and gives one result; the
        // actual map has an extra entry and gives none.
        handler.setExactMatchParameter(true);
        assertEquals(1, handler.getResult("myOtherQueryabc", getExpectedParameterMap()).size());
        assertEquals(0, handler.getResult("myOtherQueryabc", getActualParameterMap()).size());
        // Case sensitivity is now on, so "myOthERQueryabc" fails even with equal parameters.
        handler.setCaseSensitive(true);
        assertEquals(0, handler.getResult("myOthERQueryabc", getExpectedParameterMap()).size());
    }

    public void testPrepareListWithParameterAddToRepository() {
        Object object = new Object();
        Object object2 = new Object();
        List list = new ArrayList();
        list.add(object);
        list.add(object2);
        handler.prepareResult("myQuery", list, getExpectedParameterMap());
        assertNotNull(repository.getWrapperForObject(object));
        assertNotNull(repository.getWrapperForObject(object2));
        Serializable id1 = repository.getWrapperForObject(object).getId();
        Serializable id2 = repository.getWrapperForObject(object2).getId();

        List list2 = new ArrayList();
        list2.add("anotherId1");
        list2.add("anotherId2");
        // This definition stores the larger actual map, so a query needs all four of its entries.
        handler.prepareResultById("myOtherQuery", list2, list, getActualParameterMap());
        assertEquals(2, handler.getResult("MyQuery", getExpectedParameterMap()).size());
        assertEquals(id1, handler.getResult("myQuery", getActualParameterMap()).get(0));
        assertEquals(id2, handler.getResult("myQuery", getActualParameterMap()).get(1));
        assertEquals(2, handler.getResult("myOtherQuery", getActualParameterMap()).size());
        assertEquals("anotherId1", handler.getResult("myOtherQuery123", getActualParameterMap()).get(0));
        assertEquals("anotherId2", handler.getResult("myOtherQuery", getActualParameterMap()).get(1));
        // The expected map lacks "myOtherName", which the prepared map holds, so containment
        // fails; the prepared entries must be in the query map, not the other way round.
        assertEquals(0, handler.getResult("myOtherQuery123", getExpectedParameterMap()).size());
        handler.setExactMatchParameter(true);
        // With exact parameters the actual map equals the prepared one, and both ids return.
        assertEquals(2, handler.getResult("myOtherQuery123", getActualParameterMap()).size());
        Map map = getExpectedParameterMap();
        map.put(new Integer(2), new Double(1));
        // Key 2 now maps to Double 1 instead of Double 3, so the maps differ and "myQuery" finds
        // nothing.
        assertEquals(0, handler.getResult("myQuery", map).size());
    }

    public void testPrepareListWithParameterAddNotToRepository() {
        handler.setShouldAddToRepository(false);
        Object object = new Object();
        Object object2 = new Object();
        List list = new ArrayList();
        list.add(object);
        list.add(object2);
        try { //cannot prepare object list
            handler.prepareResult("myQuery", list, getExpectedParameterMap());
            fail();
        }
        catch(RuntimeException ex) {
        }

        List list2 = new ArrayList();
        list2.add("anotherId1");
        list2.add("anotherId2");
        try { //cannot prepare id list
            handler.prepareResultById("myQuery", list2, getExpectedParameterMap());
            fail();
        }
        catch(RuntimeException ex) {
        }

        addTestDataToRepository();
        list.clear();
        list.add(repository.getWrapperForId("myId1").getObject());
        list.add(repository.getWrapperForId("myId2").getObject());
        handler.prepareResult("myQuery", list, getExpectedParameterMap());
        assertEquals(2, handler.getResult("MyQuery", getExpectedParameterMap()).size());
        assertEquals("myId1", handler.getResult("myquery", getExpectedParameterMap()).get(0));
        // The actual map contains the expected entries, so containment matching still returns
        // "myId2".
        assertEquals("myId2", handler.getResult("myquery", getActualParameterMap()).get(1));
        handler.setExactMatchParameter(true);
        list2.clear();
        list2.add("myId3");
        list2.add("myId4");
        list2.add("myId5");
        handler.prepareResultById("myOtherQuery", list2, getExpectedParameterMap());
        // Exact parameters: the expected map returns all three ids, the actual map none; then case
        // sensitivity rejects the upper-case name.
        assertEquals(3, handler.getResult("MYOtherQUERY", getExpectedParameterMap()).size());
        assertEquals(0, handler.getResult("MYOtherQUERY", getActualParameterMap()).size());
        handler.setCaseSensitive(true);
        assertEquals(0, handler.getResult("MYOtherQUERY", getExpectedParameterMap()).size());
    }

    /**
     * Shows that getResult merges the results of every definition whose name the query starts
     * with, each checked against its own parameters.
     */
    public void testPrepareWithDifferentDefinitions() {
        Object object = new Object();
        Object object2 = new Object();
        List list = new ArrayList();
        list.add("myId2");
        list.add("myId3");
        List list2 = new ArrayList();
        list2.add(object2);
        // list2 holds object2 twice, one entry for each id in list.
        list2.add(object2);

        // Prepared without a parameter map, unlike the two definitions below.
        handler.prepareResult("myQuery", object);
        handler.prepareResultById("myQueryXYZ", "myId1", object2, getExpectedParameterMap());
        handler.prepareResultById("myQueryXYZABC", list, list2, new HashMap());

        // Only "myQuery" is a prefix of the query "myQuery", and its definition has no map, so it
        // matches and gives one result.
        assertEquals(1, handler.getResult("myQuery", getExpectedParameterMap()).size());
        // "myQueryxyz" matches "myQuery" (1) and "myQueryXYZ" (1, with equal parameters), giving
        // 2.
        assertEquals(2, handler.getResult("myQueryxyz", getExpectedParameterMap()).size());
        // Adds the two ids of "myQueryXYZABC", whose empty map is contained in any map: 1 + 1 + 2
        // = 4.
        assertEquals(4, handler.getResult("myQueryxyzabc", getExpectedParameterMap()).size());
        handler.setExactMatchParameter(true);
        // The empty map no longer equals the query map, which drops those two ids; the test still
        // expects the other two, from the definition without a map and the one with an equal map.
        assertEquals(2, handler.getResult("myQueryxyzabc", getExpectedParameterMap()).size());
        handler.setExactMatchParameter(false);
        // Membership is checked rather than positions, since the tests assert no order across
        // definitions.
        List result = handler.getResult("myQueryxyzabc", getExpectedParameterMap());
        assertTrue(result.contains(repository.getWrapperForObject(object).getId()));
        assertTrue(result.contains("myId1"));
        assertTrue(result.contains("myId2"));
        assertTrue(result.contains("myId3"));
    }

}
