/*
 * Runs EntityService against a real table, which each test gets freshly created. Tests store
 * entities built by one helper and read them back by id, in full, or by a Condition. Besides round
 * trips of every column type, they pin the failure results: an empty id from a failed add, null
 * from a failed read, and false from an update or delete that changes nothing.
 */
package weaver.crazydream.util;

import static org.junit.Assert.*;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Before;
import org.junit.Test;

public class EntityServiceTest {

	/**
	 * Holds one property per column type the service must map: varchar, int, double, float,
	 * bigint, date, datetime, blob and text.
	 */
	@Table(name = "entity_service_test")
	public static class TestEntity {
		private String id, name;
		private int age;
		private double score;
		private float ratio;
		private long total;
		private Date born;
		private Timestamp seen;
		private Blob data;
		private Clob note;

		@Id
		@Column(name = "id")
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		@Column(name = "name")
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		@Column(name = "age")
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		@Column(name = "score")
		public double getScore() { return score; }
		public void setScore(double score) { this.score = score; }
		@Column(name = "ratio")
		public float getRatio() { return ratio; }
		public void setRatio(float ratio) { this.ratio = ratio; }
		@Column(name = "total")
		public long getTotal() { return total; }
		public void setTotal(long total) { this.total = total; }
		@Column(name = "born")
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
		@Column(name = "seen")
		public Timestamp getSeen() { return seen; }
		public void setSeen(Timestamp seen) { this.seen = seen; }
		@Column(name = "data")
		public Blob getData() { return data; }
		public void setData(Blob data) { this.data = data; }
		@Column(name = "note")
		public Clob getNote() { return note; }
		public void setNote(Clob note) { this.note = note; }
	}

	/**
	 * JUnit makes a new test instance per method, so each test gets its own service over the same
	 * table.
	 */
	private final EntityService service = new EntityService(TestEntity.class);

	/**
	 * Dropping and recreating the table before every test keeps row counts exact, such as the
	 * single row expected after the failed adds.
	 */
	@Before
	public void createTable() throws Exception {
		Connection conn = new ConnectDBImpl().getConnection();
		Statement stmt = conn.createStatement();
		stmt.execute("drop table if exists entity_service_test");
		stmt.execute("create table entity_service_test (id varchar(36) primary key, name varchar(50), age int,"
				+ " score double, ratio float, total bigint, born date, seen datetime, data blob, note text)");
		conn.close();
	}

	private static TestEntity entity(String name, int age) throws Exception {
		TestEntity e = new TestEntity();
		e.setName(name);
		e.setAge(age);
		e.setScore(2.25);
		e.setRatio(1.5f);
		e.setTotal(9000000000L);
		e.setBorn(Date.valueOf("2000-01-02"));
		e.setSeen(Timestamp.valueOf("2026-12-12 10:20:30"));
		e.setData(new SerialBlob(new byte[] { 1, 2, 3 }));
		// The clob text is "note of " plus the name, for example "note of ann".
		e.setNote(new SerialClob("note of ".concat(name).toCharArray()));
		return e;
	}

	@Test
	public void addThenGetById() throws Exception {
		String id = service.addEntity(entity("ann", 30));
		TestEntity got = (TestEntity) service.getEntity(id);
		assertEquals(id, got.getId());
		assertEquals("ann", got.getName());
		assertEquals(30, got.getAge());
		// A zero delta works because 2.25 and 1.5 are exact in binary floating point.
		assertEquals(2.25, got.getScore(), 0);
		assertEquals(1.5f, got.getRatio(), 0);
		// 9000000000 is beyond int range, so this shows that total comes back as a full long.
		assertEquals(9000000000L, got.getTotal());
		assertEquals(Date.valueOf("2000-01-02"), got.getBorn());
		assertEquals(Timestamp.valueOf("2026-12-12 10:20:30"), got.getSeen());
		// Blob and Clob positions start at 1.
		assertArrayEquals(new byte[] { 1, 2, 3 }, got.getData().getBytes(1, 3));
		assertEquals("note of ann", got.getNote().getSubString(1, (int) got.getNote().length()));
		assertNull(service.getEntity("no-such-id"));
		assertEquals("", service.addEntity("not an entity"));
		// A name of 51 x characters is one longer than varchar(50), so the add is expected to fail
		// and return an empty id.
		assertEquals("", service.addEntity(entity(new String(new char[51]).replace('\0', 'x'), 1)));
		assertEquals(1, service.getAllEntitiesToList().size());
		Connection conn = new ConnectDBImpl().getConnection();
		// Turning age into text holding "unknown" makes the row unreadable as an int. The commit
		// is needed because ConnectDBImpl turns auto-commit off.
		conn.createStatement().execute("alter table entity_service_test modify age varchar(10)");
		conn.createStatement().execute("update entity_service_test set age = 'unknown'");
		conn.commit();
		conn.close();
		// Both reads are expected to return null instead of throwing.
		assertNull(service.getEntity(id));
		assertNull(service.getAllEntitiesToList());
	}

	@Test
	public void allAsListAndMap() throws Exception {
		String ann = service.addEntity(entity("ann", 30));
		String bob = service.addEntity(entity("bob", 40));
		assertEquals(2, service.getAllEntitiesToList().size());
		Map<String, Object> map = service.getAllEntitiesToMap();
		// The map keys are the ids that addEntity returned.
		assertEquals(new HashSet<String>(Arrays.asList(ann, bob)), map.keySet());
		assertEquals("bob", ((TestEntity) map.get(bob)).getName());
	}

	@Test
	public void byConditionAsListAndMap() throws Exception {
		service.addEntity(entity("ann", 30));
		String bob = service.addEntity(entity("bob", 40));
		Condition condition = new Condition().greaterThan("age", 35);
		List<?> list = service.getEntitiesByConditionToList(condition);
		assertEquals(1, list.size());
		assertEquals(bob, ((TestEntity) list.get(0)).getId());
		// Only bob, at 40, is above 35, so the map holds just his id.
		assertEquals(Arrays.asList(bob), Arrays.asList(service.getEntitiesByConditionToMap(condition).keySet().toArray()));
	}

	@Test
	public void update() throws Exception {
		String id = service.addEntity(entity("ann", 30));
		TestEntity changed = entity("anna", 31);
		// The row to change is found by this id, copied from the added entity.
		changed.setId(id);
		assertTrue(service.updateEntity(changed));
		TestEntity got = (TestEntity) service.getEntity(id);
		assertEquals("anna", got.getName());
		assertEquals(31, got.getAge());
		assertFalse(service.updateEntity("not an entity"));
	}

	@Test
	public void delete() throws Exception {
		String id = service.addEntity(entity("ann", 30));
		assertTrue(service.deleteEntity(id));
		assertNull(service.getEntity(id));
		// No row matches, so delete reports false.
		assertFalse(service.deleteEntity("no-such-id"));
	}
}
