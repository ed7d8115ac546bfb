/*
 * Checks the SQL tail that Condition renders: quotes in values doubled, like values wrapped in
 * percent signs, desc only when sort gets true, and an empty string when nothing is set.
 */
package weaver.crazydream.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConditionTest {

	@Test
	public void buildsWhereAndOrderByTail() {
		assertEquals(" where name = 'O''Brien' and age > 20 and pid is null  order by age desc ",
				new Condition().equals("name", "O'Brien").greaterThan("age", 20).where("pid is null")
						.sort("age", true).getSqlString());
		assertEquals(" where age = 3 and age < 9 and name like '%a''b%' order by name ",
				new Condition().equals("age", 3).lessThan("age", 9).like("name", "a'b").sort("name", false)
						.toString());
		assertEquals("", new Condition().getSqlString());
		// The value contains the word where, yet only one where prefix is written.
		assertEquals(" where note = 'somewhere' and age = 3", new Condition().equals("note", "somewhere").equals("age", 3).getSqlString());
	}
}
