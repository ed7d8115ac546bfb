/*
 * Walks through every EntityService operation on a small Person table and prints each result. It
 * makes sure the table exists, adds two rows, then reads them by id, all at once and by a
 * condition, and finally updates one row and deletes the other. The service hands entities back as
 * Object, so reads are cast to Person.
 */
import java.sql.Connection;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import weaver.crazydream.util.Condition;
import weaver.crazydream.util.ConnectDBImpl;
import weaver.crazydream.util.EntityService;

/**
 * EntityService的示例：增、按id查、全部(list/map)、按条件(list/map)、改、删
 */
public class Example {

	@Table(name = "example_person")
	public static class Person {
		private String id;
		private String name;
		private int age;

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

		@Override
		public String toString() {
			return name + "(" + age + ")";
		}
	}

	/**
	 * The id is left unset because addEntity returns the id the row is stored under, as
	 * EntityServiceTest checks against getId.
	 */
	private static Person person(String name, int age) {
		Person p = new Person();
		p.setName(name);
		p.setAge(age);
		return p;
	}

	public static void main(String[] args) throws Exception {
		// This connection only creates the table; the service is not given it.
		Connection conn = new ConnectDBImpl().getConnection();
		conn.createStatement().execute(
				"create table if not exists example_person (id varchar(36) primary key, name varchar(50), age int)");
		conn.close();

		EntityService service = new EntityService(Person.class);
		String annId = service.addEntity(person("Ann", 30));
		String bobId = service.addEntity(person("Bob", 40));
		System.out.println("added: " + annId + ", " + bobId);
		System.out.println("get " + annId + ": " + service.getEntity(annId));
		System.out.println("all as list: " + service.getAllEntitiesToList());
		System.out.println("all as map: " + service.getAllEntitiesToMap());
		// Only Bob, at 40, is above 35, and the rows come ordered by name ascending, since sort
		// with false adds no desc (see ConditionTest).
		Condition condition = new Condition().greaterThan("age", 35).sort("name", false);
		System.out.println("by condition" + condition + "as list: " + service.getEntitiesByConditionToList(condition));
		System.out.println("by condition" + condition + "as map: " + service.getEntitiesByConditionToMap(condition));

		Person ann = (Person) service.getEntity(annId);
		ann.setAge(31);
		System.out.println("update " + annId + ": " + service.updateEntity(ann) + ", read back: " + service.getEntity(annId));
		System.out.println("delete " + bobId + ": " + service.deleteEntity(bobId) + ", get it now: " + service.getEntity(bobId));
		// EntityServiceTest expects an empty string when the argument is not of the service's
		// entity class.
		System.out.println("add of another class: \"" + service.addEntity("not a person") + "\"");
	}
}
