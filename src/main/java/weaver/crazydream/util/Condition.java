/*
 * Builds the filter and sort tail of a select as SQL text that begins with a space. Each builder
 * call reads the current text through getSqlString, appends one clause and returns a new
 * Condition, leaving the receiver as it was, so calls chain left to right. EntityService appends
 * the result straight after the table name.
 */
package weaver.crazydream.util;

public class Condition {
	private String sqlString;

	public String getSqlString() {
		// Turns the first " and " into " where " unless the trimmed text already starts with
		// "where ", e.g. " and name = 'x'" becomes " where name = 'x'". A null text yields an
		// empty string.
		if (sqlString != null && !sqlString.trim().startsWith("where "))
			return sqlString.replaceFirst(" and ", " where ");
		else if (sqlString != null)
			return sqlString;
		else
			return "";
	}
	@Override
	public String toString(){
		return getSqlString();
	}

	public void setSqlString(String sqlString) {
		this.sqlString = sqlString;
	}

	public Condition() {
	}

	public Condition(String sqlString) {
		// getSqlString sees a null field here and returns "", so this simply stores the argument.
		this.sqlString = getSqlString() + sqlString;
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public Condition equals(String columnName, String columnValue) {
		return new Condition(getSqlString() + " and " + columnName + " = '"
				+ escape(columnValue) + "'");
	}

	@Deprecated
	public Condition funcEquals(String funcString, String funcValue) {
		return new Condition(getSqlString() + " and " + funcString + " = "
				+ funcValue);
	}

	public Condition equals(String columnName, int columnValue) {
		return new Condition(getSqlString() + " and " + columnName + " = "
				+ columnValue);
	}

	public Condition lessThan(String columnName, int columnValue) {
		return new Condition(getSqlString() + " and " + columnName + " < "
				+ columnValue);
	}

	public Condition greaterThan(String columnName, int columnValue) {
		return new Condition(getSqlString() + " and " + columnName + " > "
				+ columnValue);
	}

	public Condition like(String columnName,String columnValue){
		return new Condition(getSqlString() + " and " + columnName + " like "
				+ "'%"+escape(columnValue)+"%'");
	}
	
	public Condition sort(String columnName, boolean isDesc) {// true降序
		return new Condition(getSqlString() + " order by " + columnName
				+ (isDesc ? " desc " : " "));
	}

	public Condition where(String sqlSubString) {
		// The fragment is appended as raw SQL text.
		return new Condition(getSqlString() + " and " + sqlSubString + " ");
	}

	public static void main(String[] args) {
		String s = new Condition().equals("name", "张三").greaterThan("age", 20)
				.where("pid is null").sort("aaa", true).toString();
		System.out.println(s);
	}
}
