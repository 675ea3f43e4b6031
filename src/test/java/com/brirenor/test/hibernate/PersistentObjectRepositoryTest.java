/*
 * Exercises PersistentObjectRepository by filling it in setUp with seven objects, five under
 * explicit ids and two under ids the repository generates, then checking lookups by id and by
 * object, the map and list views, and how evict, load, save, update, replicate, saveOrUpdate,
 * refresh, delete and lock mark each object's wrapper with flags, counts and lock modes. JUnit
 * runs setUp before every test method, so each test starts from a fresh repository and no state
 * carries between tests. Duplicate ids passed to addObject are expected to fail with a
 * RuntimeException, while the Hibernate-style operations are expected to fail with
 * HibernateException.
 */
package com.brirenor.test.hibernate;

import com.brirenor.hibernate.PersistentObjectRepository;
import com.brirenor.hibernate.PersistentObjectWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.ReplicationMode;

public class PersistentObjectRepositoryTest extends TestCase {

	/**
	 * Fixtures are kept in fields so that the tests can compare wrapper contents by identity (==
	 * or assertSame) against these exact instances.
	 */
	private PersistentObjectRepository repository;
	private String stringValue;
	private Integer integerValue;
	private Object  objectValue1;
	private Object  objectValue2;
	private Object  objectValue3;
	private TestClass testClassValue;
	private TestSubClass testSubClassValue;

	protected void setUp() throws Exception {
		super.setUp();
		this.repository = new PersistentObjectRepository();

		// new String() yields an instance distinct from every other string, so the identity checks
		// on stringValue compare against this exact object.
		this.stringValue 		= new String();
		this.integerValue 		= new Integer(1);
		this.objectValue1 		= new Object();
		this.objectValue2 		= new Object();
		this.objectValue3 		= new Object();
		this.testClassValue 	= new TestClass();
		this.testSubClassValue 	= new TestSubClass();

		this.repository.addObject("myId1", this.stringValue);
		this.repository.addObject(this.integerValue);
		this.repository.addObject(this.objectValue1);
		this.repository.addObject("myId4", this.objectValue2);
		this.repository.addObject("myId5", this.objectValue3);
		this.repository.addObject("myId6", this.testClassValue);
		this.repository.addObject("myId7", this.testSubClassValue);
	}
	
	public void testIdAndObjectExists(){
		assertTrue(this.repository.idExists("myId6"));
		assertTrue(this.repository.idExists("myId1"));
		assertFalse(this.repository.idExists("myId8"));
		// Only the seven ids registered in setUp exist, so an empty id is reported as absent.
		assertFalse(this.repository.idExists(""));
		
		assertTrue(this.repository.objectExists(this.stringValue));
		assertTrue(this.repository.objectExists(this.objectValue3));
		// A Double was never added, so it is not found.
		assertFalse(this.repository.objectExists(new Double(1.0)));
	}
	
	public void testDuplicateId(){
		try{
			// "myId5" is already taken by objectValue3 in setUp, so addObject must reject it; only
			// a RuntimeException satisfies the catch.
			this.repository.addObject("myId5", "NewObject");
			fail();
		}catch(RuntimeException e){
			//expected
		}
	}
	
	public void testGenerateId(){
		PersistentObjectWrapper wrapper1 = this.repository.getWrapperForObject(this.integerValue);
		// Generated ids start with "GeneratedId." and differ between objects; addObject without an
		// id also returns the wrapper holding such an id.
		assertTrue(wrapper1.getId().toString().startsWith("GeneratedId."));

		PersistentObjectWrapper wrapper2 = this.repository.getWrapperForObject(this.objectValue1);
		assertTrue(wrapper2.getId().toString().startsWith("GeneratedId."));
		
		assertFalse(wrapper1.getId().equals(wrapper2.getId()));
		
		PersistentObjectWrapper wrapper3 = this.repository.addObject("NewObject");
		assertTrue(wrapper3.getId().toString().startsWith("GeneratedId."));
	}


	public void testGetWrapperForId(){
		PersistentObjectWrapper wrapper1 = this.repository.getWrapperForId("myId1");
		// Identity comparison shows that the wrapper holds the very instance that was registered,
		// not a copy.
		assertTrue(wrapper1.getObject() == this.stringValue);
		assertEquals("myId1", wrapper1.getId());
		
		PersistentObjectWrapper wrapper2 = this.repository.getWrapperForId("myId5");
		assertTrue(wrapper2.getObject() == this.objectValue3);
		assertEquals("myId5", wrapper2.getId());
		
		assertNull(this.repository.getWrapperForId("myId8"));
	}
	
	public void testGetWrapperForObject(){
		assertTrue(this.repository.getWrapperForObject(this.integerValue).getObject() == this.integerValue);
		assertTrue(this.repository.getWrapperForObject(this.objectValue2).getObject() == this.objectValue2);
	
		this.repository.addObject(new String("MyTestString"));
		// The lookup uses a different String instance from the one added, so a non-null wrapper
		// here shows that getWrapperForObject matches by equals, not only by identity.
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(new String("MyTestString"));
		assertNotNull(wrapper.getObject());
		assertEquals(new String("MyTestString"), wrapper.getObject());
	}
	
	public void testGetObjectWrapperMap(){
		Map map = this.repository.getObjectWrapperMap();

		// The map is keyed by id with wrapper values; seven entries are the five explicit ids plus
		// the two generated ones.
		assertEquals(7, map.size());
		assertTrue(map.containsKey("myId1"));
		assertTrue(map.containsKey("myId4"));
		assertTrue(map.containsKey("myId5"));
		assertTrue(map.containsKey("myId6"));
		assertTrue(map.containsKey("myId7"));
		
		assertTrue(((PersistentObjectWrapper)map.get("myId1")).getObject() == this.stringValue);
		assertTrue(((PersistentObjectWrapper)map.get("myId4")).getObject() == this.objectValue2);
		assertTrue(((PersistentObjectWrapper)map.get("myId5")).getObject() == this.objectValue3);
		assertTrue(((PersistentObjectWrapper)map.get("myId6")).getObject() == this.testClassValue);
		assertTrue(((PersistentObjectWrapper)map.get("myId7")).getObject() == this.testSubClassValue);
		
		// The generated keys cannot be named in advance, so the two objects added without an id
		// are found by scanning the wrapper values for those exact instances.
		Iterator it = map.values().iterator();
		ArrayList objectsWithGeneratedIds = new ArrayList();
		while(it.hasNext()){
			PersistentObjectWrapper wrapper = (PersistentObjectWrapper) it.next();
			if(wrapper.getObject() == this.integerValue 
					|| wrapper.getObject() == this.objectValue1){
				objectsWithGeneratedIds.add(wrapper.getObject());
			}
		}
		assertEquals(2, objectsWithGeneratedIds.size());
		assertTrue(objectsWithGeneratedIds.contains(this.integerValue));
		assertTrue(objectsWithGeneratedIds.contains(this.objectValue1));
	}
	
	public void testGetObjectMap(){
		// Unlike getObjectWrapperMap, this map holds the registered objects themselves as values,
		// still keyed by id.
		Map map = this.repository.getObjectMap();
		
		assertEquals(7, map.size());
		assertSame(map.get("myId1"), this.stringValue);
		assertSame(map.get("myId4"), this.objectValue2);
		assertSame(map.get("myId5"), this.objectValue3);
		assertSame(map.get("myId6"), this.testClassValue);
		assertSame(map.get("myId7"), this.testSubClassValue);
		
		Collection objects = map.values();
		assertTrue(objects.contains(this.integerValue));
		assertTrue(objects.contains(this.objectValue1));
	}
	
	public void testGetObjectList(){
		List objects = this.repository.getObjectList();
		assertEquals(7, objects.size());
		
		assertTrue(objects.contains(this.stringValue));
		assertTrue(objects.contains(this.integerValue));
		assertTrue(objects.contains(this.objectValue1));
		assertTrue(objects.contains(this.objectValue2));
		assertTrue(objects.contains(this.objectValue3));
		assertTrue(objects.contains(this.testClassValue));
		assertTrue(objects.contains(this.testSubClassValue));
		
		// Filtering by TestClass returns both testClassValue and testSubClassValue, so the class
		// filter includes subclass instances.
		objects = this.repository.getObjectList(TestClass.class);
		assertEquals(2, objects.size());

		assertTrue(objects.contains(this.testClassValue));
		assertTrue(objects.contains(this.testSubClassValue));
	}
	
	public void testEvictObjects(){
		// Evicting one object marks only its own wrapper, with a count of 1; the checks below
		// confirm that the other six wrappers stay untouched.
		this.repository.evict(this.objectValue3);
		
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(this.objectValue3);
		assertTrue(wrapper.isEvicted());
		assertEquals(1, wrapper.getEvictionCount());
		
		wrapper = this.repository.getWrapperForObject(this.stringValue);
		assertFalse(wrapper.isEvicted());
		assertEquals(0, wrapper.getEvictionCount());

		wrapper = this.repository.getWrapperForObject(this.integerValue);
		assertFalse(wrapper.isEvicted());
		assertEquals(0, wrapper.getEvictionCount());

		wrapper = this.repository.getWrapperForObject(this.objectValue1);
		assertFalse(wrapper.isEvicted());
		assertEquals(0, wrapper.getEvictionCount());
		
		wrapper = this.repository.getWrapperForObject(this.objectValue2);
		assertFalse(wrapper.isEvicted());
		assertEquals(0, wrapper.getEvictionCount());

		wrapper = this.repository.getWrapperForObject(this.testClassValue);
		assertFalse(wrapper.isEvicted());
		assertEquals(0, wrapper.getEvictionCount());

		wrapper = this.repository.getWrapperForObject(this.testSubClassValue);
		assertFalse(wrapper.isEvicted());
		assertEquals(0, wrapper.getEvictionCount());
	}
	
	public void testEvictClasses(){
		// Each evict call adds one to the count: Integer is evicted twice, giving 2, and
		// stringValue gets 1 from evict(String.class) and 1 from evict(String.class, "myId1"),
		// also 2.
		this.repository.evict(Integer.class);
		
		this.repository.evict(Integer.class);
		
		this.repository.evict(String.class);
		this.repository.evict(String.class, "myId1");
		// "myId5" holds objectValue3, a plain Object, so this call neither throws nor evicts it,
		// as the check on objectValue3 below shows.
		this.repository.evict(String.class, "myId5");
		
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(this.stringValue);
		assertTrue(wrapper.isEvicted());
		assertEquals(2, wrapper.getEvictionCount());
		
		wrapper = this.repository.getWrapperForObject(this.integerValue);
		assertTrue(wrapper.isEvicted());
		assertEquals(2, wrapper.getEvictionCount());
		
		assertFalse(this.repository.getWrapperForObject(this.objectValue1).isEvicted());
		assertFalse(this.repository.getWrapperForObject(this.objectValue2).isEvicted());
		assertFalse(this.repository.getWrapperForObject(this.objectValue3).isEvicted());
		
		// Every stored object is an Object, so this class-wide eviction reaches the three plain
		// objects that evict(String.class) left alone.
		this.repository.evict(Object.class);
		assertTrue(this.repository.getWrapperForObject(this.objectValue1).isEvicted());
		assertTrue(this.repository.getWrapperForObject(this.objectValue2).isEvicted());
		assertTrue(this.repository.getWrapperForObject(this.objectValue3).isEvicted());
	}
	
	public void testEvictSubClasses(){
		// evict(TestClass.class) covers both instances and evict(TestSubClass.class) only the
		// subclass instance, so the counts come to 1 and 2.
		this.repository.evict(TestClass.class);
		this.repository.evict(TestSubClass.class);
		
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(this.testClassValue);
		assertTrue(wrapper.isEvicted());
		assertEquals(1, wrapper.getEvictionCount());

		wrapper = this.repository.getWrapperForObject(this.testSubClassValue);
		assertTrue(wrapper.isEvicted());
		assertEquals(2, wrapper.getEvictionCount());
	}
	
	public void testLoadObjects() throws Exception{
		Object loadedObject = this.repository.load(String.class, "myId1");
		assertSame(this.stringValue, loadedObject);
		
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(loadedObject);
		// A plain load leaves the lock mode at NONE; loading again with READ changes the same
		// wrapper object in place.
		assertEquals(LockMode.NONE, wrapper.getLockMode());
		
		this.repository.load(String.class, "myId1", LockMode.READ);
		assertEquals(LockMode.READ, wrapper.getLockMode());
		
		//try to load with wrong Class
		try{
			// "myId7" holds a TestSubClass, not a String, so the type mismatch is rejected.
			this.repository.load(String.class, "myId7");
			fail();
		}catch(HibernateException e){
			//expected
		}
		
		//try to load non-existing object
		try{
			this.repository.load(String.class, "myId8");
			fail();
		}catch(HibernateException e){
			//expected
		}

		//load an object based on its id
		TestClass testObjectForLoading = new TestClass();
		testObjectForLoading.setStringProp("anotherValue");
		testObjectForLoading.setIntProp(new Integer(50000));
		
		// Loading into a given object copies the stored instance's properties into it:
		// "anotherValue" becomes the default "Test", and 50000 becomes 1.
		this.repository.load(testObjectForLoading, "myId6");
		assertEquals("Test", testObjectForLoading.getStringProp());
		assertEquals(new Integer(1), testObjectForLoading.getIntProp());
		
		//try to load with an object that isn't in the repository
		try{
			// A Double does not match the TestClass stored under "myId6", so loading into it
			// fails.
			this.repository.load(new Double(1.0), "myId6");
			fail();
		}catch(HibernateException e){
			//expected
		}
	}
	
	public void testLoadCount() throws Exception{
		PersistentObjectWrapper wrapper = this.repository.getWrapperForId("myId6");
		assertFalse(wrapper.isLoaded());
		this.repository.load(TestClass.class, "myId6");
		this.repository.load(TestClass.class, "myId6", LockMode.READ);
		// All three load forms (by class, by class with lock mode, into an object) add to the same
		// load count, giving 3.
		this.repository.load(new TestClass(), "myId6");
		assertTrue(wrapper.isLoaded());
		assertEquals(3, wrapper.getLoadCount());
		
		// Loads that fail on the type leave the count as it was.
		try{
			this.repository.load(String.class, "myId6");
			fail();
		}catch(HibernateException e){
			//expected
		}
		try{
			this.repository.load(new Double(1.0), "myId6");
			fail();
		}catch(HibernateException e){
			//expected
		}
		assertEquals(3, wrapper.getLoadCount());
	}
	
	public void testSaveObjects() throws Exception{
		Serializable savedId = null;
		
		//save object with generated id
		String stringForSaving = "This is a test";

		savedId = this.repository.save(stringForSaving);
		// save without an id returns the generated id, which equals the wrapper's id, and the
		// wrapper can then be found by the object.
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(stringForSaving);
		assertEquals("This is a test", wrapper.getObject());
		assertTrue(wrapper.isSaved());
		assertEquals(savedId, wrapper.getId());
		assertTrue(wrapper.getId().toString().startsWith("GeneratedId."));		
		
		//save object with manual id
		this.repository.save("Another test", "anotherId");
		wrapper = this.repository.getWrapperForId("anotherId");
		assertEquals("Another test", wrapper.getObject());
		assertTrue(wrapper.isSaved());
		assertEquals("anotherId", wrapper.getId());
		
		//save with same id twice
		try{
			// "anotherId" was taken by the save just above, so saving a second object under it
			// fails.
			this.repository.save(new Object(), "anotherId");
			fail();
		}catch(HibernateException e){
			//expected
		}
	}
	
	public void testUpdateObjects() throws Exception{
		this.repository.update(this.stringValue);
		this.repository.update(this.stringValue);
		
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(this.stringValue);
		assertTrue(wrapper.isUpdated());
		// Each update call adds one to the count, so two calls give 2, while other wrappers stay
		// at 0.
		assertEquals(2, wrapper.getUpdateCount());
		
		wrapper = this.repository.getWrapperForObject(this.integerValue);
		assertFalse(wrapper.isUpdated());
		assertEquals(0, wrapper.getUpdateCount());
		
		//update an existing object by its id
		this.repository.update(this.testSubClassValue, "myId7");
		wrapper = this.repository.getWrapperForId("myId7");
		assertSame(this.testSubClassValue, wrapper.getObject());
		assertTrue(wrapper.isUpdated());
		assertEquals(1, wrapper.getUpdateCount());
		
		//update an existing object with another object
		this.repository.update("123", "myId7");
		wrapper = this.repository.getWrapperForId("myId7");
		assertEquals(2, wrapper.getUpdateCount());
		assertEquals("123", wrapper.getObject());
		
		//try to update an object that's not in the repository but without id
		try{
			// update needs the object or the id to be registered already; both forms fail for a
			// new Object.
			this.repository.update(new Object());
			fail();
		}catch(HibernateException e){
			//expected
		}
		
		//try to update an object that's not in the repository but with id
		try{
			this.repository.update(new Object(), "myId40");
			fail();
		}catch(HibernateException e){
			//expected
		}
	}
	
	public void testReplicateObjects() throws Exception{
		try{
			// integerValue is already stored, so EXCEPTION mode rejects it; IGNORE then leaves it
			// untouched and OVERWRITE marks it updated.
			this.repository.replicate(this.integerValue, ReplicationMode.EXCEPTION);
			fail();
		}catch(HibernateException e){
			//expected
		}

		this.repository.replicate(this.integerValue, ReplicationMode.IGNORE);
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(this.integerValue);
		assertFalse(wrapper.isUpdated());
		
		this.repository.replicate(this.integerValue, ReplicationMode.OVERWRITE);
		assertTrue(wrapper.isUpdated());
		
		String newStringObject = "This is a test";
		// A string not yet stored does not conflict, so even EXCEPTION mode saves it rather than
		// throwing.
		this.repository.replicate(newStringObject, ReplicationMode.EXCEPTION);
		PersistentObjectWrapper newWrapper = this.repository.getWrapperForObject(newStringObject);
		assertTrue(newWrapper.isSaved());
		assertFalse(newWrapper.isUpdated());
		
		this.repository.replicate(newStringObject, ReplicationMode.IGNORE);
		assertFalse(newWrapper.isUpdated());
		
		this.repository.replicate(newStringObject, ReplicationMode.OVERWRITE);
		assertTrue(newWrapper.isUpdated());
	}
	
	public void testSaveOrUpdateObjects() throws Exception{
		String newStringObject = "This is a test";
		
		// The first saveOrUpdate on an unknown object saves it; the second, on the now-known
		// object, marks it updated.
		this.repository.saveOrUpdate(newStringObject);
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(newStringObject);
		assertEquals("This is a test", wrapper.getObject());
		assertTrue(wrapper.isSaved());
		assertFalse(wrapper.isUpdated());
		
		this.repository.saveOrUpdate(newStringObject);
		wrapper = this.repository.getWrapperForObject(newStringObject);
		assertTrue(wrapper.isSaved());
		assertTrue(wrapper.isUpdated());
		
		// "myId1" already exists from addObject, so this takes the update path; its wrapper was
		// never saved, hence isSaved stays false.
		this.repository.saveOrUpdate(newStringObject, "myId1");
		wrapper = this.repository.getWrapperForId("myId1");
		assertFalse(wrapper.isSaved());
		assertTrue(wrapper.isUpdated());
	}

	public void testRefreshObjects() throws Exception{
		// refresh without a lock mode leaves NONE, while refresh with a mode records that mode on
		// the wrapper.
		this.repository.refresh(this.stringValue);

		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(this.stringValue);
		assertTrue(wrapper.isRefreshed());
		assertEquals(LockMode.NONE, wrapper.getLockMode());
		
		this.repository.refresh(this.integerValue, LockMode.UPGRADE_NOWAIT);
		wrapper = this.repository.getWrapperForObject(this.integerValue);
		assertTrue(wrapper.isRefreshed());
		assertEquals(LockMode.UPGRADE_NOWAIT, wrapper.getLockMode());
	}

	public void testDeleteObjects() throws Exception{
		// Deleting removes both the object and its id from the repository.
		this.repository.delete(this.testSubClassValue);

		assertFalse(this.repository.objectExists(this.testSubClassValue));
		assertFalse(this.repository.idExists("myId7"));
		
		// The generated id is read before deletion, since it cannot be named in advance and the
		// wrapper lookup is no longer expected to work afterwards.
		Serializable integerId = this.repository.getWrapperForObject(this.integerValue).getId();
		this.repository.delete(this.integerValue);
		assertFalse(this.repository.objectExists(this.integerValue));
		assertFalse(this.repository.idExists(integerId));
	}

	public void testLockObjects() throws Exception{
		PersistentObjectWrapper wrapper = this.repository.getWrapperForObject(this.testSubClassValue);
		assertFalse(wrapper.isLocked());
		assertEquals(LockMode.NONE, wrapper.getLockMode()); 
		
		// lock sets the locked flag and records the requested mode on the wrapper that was fetched
		// before the call.
		this.repository.lock(this.testSubClassValue, LockMode.UPGRADE);
		assertTrue(wrapper.isLocked());
		assertEquals(LockMode.UPGRADE, wrapper.getLockMode());
	}
	
	/**
	 * TestSubClass adds no members; it exists so the class filters and evictions can be checked
	 * against a subclass of TestClass.
	 */
	public static class TestSubClass extends TestClass{
		
	}
	
	/**
	 * The defaults "Test" and 1 are the values testLoadObjects expects to be copied into a loaded
	 * object.
	 */
	public static class TestClass{
		private String stringProp = "Test";
		private Integer intProp = new Integer(1);
		
		public Integer getIntProp() {
			return this.intProp;
		}
		public String getStringProp() {
			return this.stringProp;
		}
		public void setIntProp(Integer intProp) {
			this.intProp = intProp;
		}
		public void setStringProp(String stringProp) {
			this.stringProp = stringProp;
		}
	}
}
