/*
 * Maps objects of one annotated class to a database table by reflection and runs select, update,
 * delete and insert against it. Column names come from the @Column annotations on the class's
 * declared getters, the key column from the getter also marked @Id, and the table name from
 * @Table. Each public operation rebuilds a column-to-method map and builds SQL in that map's key
 * order. It then binds parameters or copies result columns by walking the same map again, so
 * placeholders and values line up. A connection is taken per call and closed in finally, and
 * failures are printed and turned into null, false or an empty string.
 */
package weaver.crazydream.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.sql.rowset.serial.SerialClob;

/**
 * get:从数据库表查询数据转换为java对象的其它属性 set:将java对象的其它属性插入数据库表
 */

public class EntityService {

	public static void main(String[] args) {
	}

	/**
	 * Created lazily by getConnection. Each finally block closes through it, which works because
	 * getConnection runs before every try.
	 */
	private IConnectDB connectDB = null;
	/**
	 * Entity class being mapped. It must be set before any operation, since every reflective
	 * lookup reads it.
	 */
	private Class<?> clazz = null;

	public Class<?> getClazz() {
		return clazz;
	}

	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}

	public EntityService(Class<?> clazz) {
		this.clazz = clazz;
	}

	public EntityService() {
	}

	/**
	 * Reuses the IConnectDB once it has been created, so later calls share one provider instance.
	 */
	private Connection getConnection() {
		if (connectDB != null) {
			return connectDB.getConnection();
		} else {
			connectDB = new ConnectDBImpl();
			return connectDB.getConnection();
		}
	}

	/**
	 * 获取实体的标识主键字段名
	 * 
	 * @return
	 */
	private String getEntityIdName() {
		// Takes the first declared method carrying @Id and returns the name of its @Column. The
		// result is null if no method has @Id or that method has no @Column. Declared-method order
		// is unspecified, so with several @Id methods the choice is not fixed.
		Method[] methods = clazz.getDeclaredMethods();
		String columnIdName = null;
		for (Method method : methods) {
			boolean lookIdFlag = false;
			// 获得方法上的所有注释
			for (Annotation annotation : method.getDeclaredAnnotations()) {
				if (annotation instanceof Id) {
					lookIdFlag = true;
					break;
				}
			}
			if (lookIdFlag) {
				// 获得此注释为Column类型的对象，取出对象属性name值
				for (int i = 0; i < method.getDeclaredAnnotations().length; i++) {
					if (method.getDeclaredAnnotations()[i] instanceof Column) {
						columnIdName = ((Column) method.getDeclaredAnnotations()[i]).name();
						break;
					}
				}
				break;
			}
		}
		return columnIdName;
	}

	/**
	 * 获取实体对应表名
	 * 
	 * @return
	 */
	private String getTableName() {
		String tableName = null;
		// Returns null when the class has no @Table, and that null then appears as the text null
		// in the SQL.
		for (Annotation annotation : clazz.getAnnotations()) {
			if (annotation instanceof Table) {
				Table table = (Table) annotation;
				tableName = table.name();
			}
		}
		return tableName;
	}

	/**
	 * 返回标识id对应的get方法反射对象引用
	 * 
	 * @return Method对象
	 */
	private Method getIdMethod() {
		// Returns the first declared method annotated @Id, or null. Its return value is read as
		// the entity's key.
		Method[] methods = clazz.getDeclaredMethods();
		Annotation[] annotations = null;
		for (Method method : methods) {
			annotations = method.getDeclaredAnnotations();
			for (Annotation annotation : annotations) {
				if (annotation instanceof Id) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * 返回map，key为字段名，value为Method对象(get方法)(包括id字段)
	 * 
	 * @return
	 */
	private Map<String, Method> getGetMethod() {
		Map<String, Method> map = new HashMap<String, Method>();
		Method[] methods = clazz.getDeclaredMethods();
		Annotation[] annotations = null;
		for (Method method : methods) {
			annotations = method.getDeclaredAnnotations();
			for (Annotation annotation : annotations) {
				if (annotation instanceof Column) {
					Column column = (Column) annotation;
					map.put(column.name(), method);
					break;
				}
			}
		}
		return map;
	}

	/**
	 * 返回map，key为字段名，value为Method对象(get方法)(不包括id字段)
	 * 
	 * @return
	 */
	private Map<String, Method> getGetMethodNoId() {
		Map<String, Method> map = new HashMap<String, Method>();
		Method[] methods = clazz.getDeclaredMethods();
		Annotation[] annotations = null;
		for (Method method : methods) {
			annotations = method.getDeclaredAnnotations();
			// Skips the @Id getter so update and insert can bind the key separately as the last
			// placeholder.
			if (method.isAnnotationPresent(Id.class)) {
				continue;
			}
			for (Annotation annotation : annotations) {
				if (annotation instanceof Column) {
					Column column = (Column) annotation;
					map.put(column.name(), method);
					break;
				}
			}
		}
		return map;
	}

	/**
	 * 返回map，key为字段名(包括id字段)，value为对应java字段set方法的Method对象
	 * 
	 * @return
	 */
	private Map<String, Method> getSetMethod() {
		Map<String, Method> map = new HashMap<String, Method>();
		Method[] methods = clazz.getDeclaredMethods();
		Annotation[] annotations = null;
		Method method = null;
		Column column = null;
		for (Method getMethod : methods) {
			annotations = getMethod.getDeclaredAnnotations();
			for (Annotation annotation : annotations) {
				if (annotation instanceof Column) {
					column = (Column) annotation;
					// Derives the setter by replacing the first "get" in the getter's name, so
					// getName becomes setName. It looks this up as a public method that takes the
					// getter's return type.
					String setMethodName = getMethod.getName().replaceFirst("get", "set");
					method = null;
					try {
						method = clazz.getMethod(setMethodName, getMethod.getReturnType());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A column whose setter cannot be found is printed and left out of the map, so
					// it is neither selected nor filled.
					if (method != null)
						map.put(column.name(), method);
				}
			}
		}
		return map;
	}

	/**
	 * 根据set方法的参数类型从ResultSet对象按值名取得值
	 * 
	 * @param parameterClass
	 *            返回类型容器
	 * @param rs
	 * @param columnName
	 *            值名
	 * @return
	 */
	private Object getResultsetFromSetmethodParameter(Class<?> parameterClass, ResultSet rs, String columnName) {
		Object object = null;
		try {
			// Reads the column with the JDBC getter that matches the setter's parameter type. For
			// primitives a SQL NULL comes back as 0. Any other type, boxed wrappers included,
			// leaves the result null.
			if (parameterClass == String.class) {
				object = rs.getString(columnName);
			} else if (parameterClass == int.class) {
				object = rs.getInt(columnName);
			} else if (parameterClass == double.class) {
				object = rs.getDouble(columnName);
			} else if (parameterClass == float.class) {
				object = rs.getFloat(columnName);
			} else if (parameterClass == Date.class) {
				object = rs.getDate(columnName);
			} else if (parameterClass == Timestamp.class) {
				object = rs.getTimestamp(columnName);
			} else if (parameterClass == long.class) {
				object = rs.getLong(columnName);
			} else if (parameterClass == Blob.class) {
				object = rs.getBlob(columnName);
			} else if (parameterClass == Clob.class) {
				object = rs.getClob(columnName);
				// Copies the Clob into a SerialClob so its content stays readable after the caller
				// closes the result set and connection.
				if (object != null) {
					Clob clob = (Clob) object;
					object = new SerialClob(clob);
				}
			}
		} catch (Exception e) {
			// Wraps the failure unchecked. The calling query's catch turns it into a null result.
			throw new RuntimeException(e);
		}
		return object;
	}

	/**
	 * 将get方法的返回值存入PreparedStatement对象
	 * 
	 * @param returnClass
	 *            返回类型容器
	 * @param pstmt
	 * @param parameterIndex
	 *            参数索引，从1开始
	 * @param object
	 */
	private void setPreparedstatementObjectFromGetmethodReturn(Class<?> returnClass, PreparedStatement pstmt, int parameterIndex, Object object) {
		try {
			// Casts the getter's boxed return value to the type named by returnClass and calls the
			// matching setter. A return type outside this list binds nothing at that index, and
			// any exception is only printed.
			if (returnClass == String.class) {
				pstmt.setString(parameterIndex, (String) object);
			} else if (returnClass == int.class) {
				pstmt.setInt(parameterIndex, (Integer) object);
			} else if (returnClass == double.class) {
				pstmt.setDouble(parameterIndex, (Double) object);
			} else if (returnClass == float.class) {
				pstmt.setFloat(parameterIndex, (Float) object);
			} else if (returnClass == Date.class) {
				pstmt.setDate(parameterIndex, (Date) object);
			} else if (returnClass == Timestamp.class) {
				pstmt.setTimestamp(parameterIndex, (Timestamp) object);
			} else if (returnClass == long.class) {
				pstmt.setLong(parameterIndex, (Long) object);
			} else if (returnClass == Blob.class) {
				pstmt.setBlob(parameterIndex, (Blob) object);
			} else if (returnClass == Clob.class) {
				pstmt.setClob(parameterIndex, (Clob) object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the row whose key column equals id, as a new instance filled through its setters. It
	 * returns null when no row matches or anything fails. The class needs an accessible
	 * no-argument constructor for newInstance.
	 */
	public Object getEntity(String id) {
		Map<String, Method> map = getSetMethod();
		StringBuffer sb = new StringBuffer("select ");
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next()).append(",");
		}
		// With columns id and name this gives e.g. select name,id from T where id=?. deleteCharAt
		// drops the trailing comma, and the column order follows the HashMap.
		sb.deleteCharAt(sb.length() - 1).append(" from ").append(getTableName()).append(" where ").append(getEntityIdName()).append("=?");
		Object entity = null;
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sb.toString());
			pstmt.setString(1, id);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// Only the first matching row is used.
				entity = clazz.newInstance();
				iterator = map.keySet().iterator();
				while (iterator.hasNext()) {
					String methodKey = iterator.next();
					Method setMethod = map.get(methodKey);
					// The setter's single parameter type decides how the column is read. methodKey
					// serves as both the column label and the map key.
					Object o = getResultsetFromSetmethodParameter(setMethod.getParameterTypes()[0], rs, methodKey);
					setMethod.invoke(entity, o);
				}
				return entity;
			}
		} catch (Exception e) {
			e.printStackTrace();
			entity = null;
		} finally {
			// Closes in reverse order of opening: result set, statement, then connection.
			connectDB.close(rs);
			connectDB.close(pstmt);
			connectDB.close(conn);
		}
		return entity;
	}

	public Map<String, Object> getAllEntitiesToMap() {
		Map<String, Method> map = getSetMethod();
		StringBuffer sb = new StringBuffer("select ");
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next()).append(",");
		}
		sb.deleteCharAt(sb.length() - 1).append(" from ").append(getTableName());
		Map<String, Object> entities = null;
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			entities = new HashMap<String, Object>();
			// An empty table yields an empty map, not null.
			while (rs.next()) {
				Object object = clazz.newInstance();
				iterator = map.keySet().iterator();
				while (iterator.hasNext()) {
					String methodKey = iterator.next();
					Method setMethod = map.get(methodKey);
					Object o = getResultsetFromSetmethodParameter(setMethod.getParameterTypes()[0], rs, methodKey);
					setMethod.invoke(object, o);
				}
				String key = (String) getIdMethod().invoke(object);
				entities.put(key, object);
			}
			return entities;
		} catch (Exception e) {
			e.printStackTrace();
			entities = null;
		} finally {
			connectDB.close(rs);
			connectDB.close(pstmt);
			connectDB.close(conn);
		}
		return entities;
	}

	/**
	 * Same as getAllEntitiesToMap, but appends the condition text directly after the table name,
	 * relying on its leading space. A null condition throws before any connection is opened.
	 */
	public Map<String, Object> getEntitiesByConditionToMap(Condition condition) {
		Map<String, Method> map = getSetMethod();
		StringBuffer sb = new StringBuffer("select ");
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next()).append(",");
		}
		sb.deleteCharAt(sb.length() - 1).append(" from ").append(getTableName());
		sb.append(condition.getSqlString());
		Map<String, Object> entities = null;
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			entities = new HashMap<String, Object>();
			while (rs.next()) {
				Object object = clazz.newInstance();
				iterator = map.keySet().iterator();
				while (iterator.hasNext()) {
					String methodKey = iterator.next();
					Method setMethod = map.get(methodKey);
					Object o = getResultsetFromSetmethodParameter(setMethod.getParameterTypes()[0], rs, methodKey);
					setMethod.invoke(object, o);
				}
				String key = (String) getIdMethod().invoke(object);
				entities.put(key, object);
			}
			return entities;
		} catch (Exception e) {
			e.printStackTrace();
			entities = null;
		} finally {
			connectDB.close(rs);
			connectDB.close(pstmt);
			connectDB.close(conn);
		}
		return entities;
	}

	/**
	 * Like getAllEntitiesToMap, but keeps every row in result-set order and does not read the key.
	 */
	public List<?> getAllEntitiesToList() {
		Map<String, Method> map = getSetMethod();
		StringBuffer sb = new StringBuffer("select ");
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next()).append(",");
		}
		sb.deleteCharAt(sb.length() - 1).append(" from ").append(getTableName());
		List<Object> entities = null;
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			entities = new ArrayList<Object>();
			while (rs.next()) {
				Object object = clazz.newInstance();
				iterator = map.keySet().iterator();
				while (iterator.hasNext()) {
					String methodKey = iterator.next();
					Method setMethod = map.get(methodKey);
					Object o = getResultsetFromSetmethodParameter(setMethod.getParameterTypes()[0], rs, methodKey);
					setMethod.invoke(object, o);
				}
				entities.add(object);
			}
			return entities;
		} catch (Exception e) {
			e.printStackTrace();
			entities = null;
		} finally {
			connectDB.close(rs);
			connectDB.close(pstmt);
			connectDB.close(conn);
		}
		return entities;
	}

	/**
	 * List counterpart of getEntitiesByConditionToMap. An order by in the condition sets the list
	 * order.
	 */
	public List<?> getEntitiesByConditionToList(Condition condition) {
		Map<String, Method> map = getSetMethod();
		StringBuffer sb = new StringBuffer("select ");
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next()).append(",");
		}
		sb.deleteCharAt(sb.length() - 1).append(" from ").append(getTableName());
		sb.append(condition.getSqlString());
		List<Object> entities = null;
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			entities = new ArrayList<Object>();
			while (rs.next()) {
				Object object = clazz.newInstance();
				iterator = map.keySet().iterator();
				while (iterator.hasNext()) {
					String methodKey = iterator.next();
					Method setMethod = map.get(methodKey);
					Object o = getResultsetFromSetmethodParameter(setMethod.getParameterTypes()[0], rs, methodKey);
					setMethod.invoke(object, o);
				}
				entities.add(object);
			}
			return entities;
		} catch (Exception e) {
			e.printStackTrace();
			entities = null;
		} finally {
			connectDB.close(rs);
			connectDB.close(pstmt);
			connectDB.close(conn);
		}
		return entities;
	}

	/**
	 * 删除实体
	 * 
	 * @param id
	 * @return 删除是否成功
	 */
	public boolean deleteEntity(String id) {
		StringBuffer sb = new StringBuffer("delete from ");
		// Builds delete from T where id =?, and the key is bound with setString whatever its Java
		// type.
		sb.append(getTableName()).append(" where ").append(getEntityIdName()).append(" =?");
		boolean isDeleted = false;
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sb.toString());
			pstmt.setString(1, id);
			// Reports true when at least one row was removed. The commit runs on the same
			// connection before it is closed, and an exception leaves the result false.
			isDeleted = pstmt.executeUpdate() > 0;
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			connectDB.close(pstmt);
			connectDB.close(conn);
		}
		return isDeleted;
	}

	/**
	 * 更新本实体，updatedEntity必须是本实体或其对象。
	 * 
	 * @param updatedEntity
	 * @return 更新是否成功
	 */
	public boolean updateEntity(Object updatedEntity) {
		// Requires the exact class, not a subclass. Otherwise it returns false without touching
		// the database.
		if (updatedEntity.getClass() != clazz) {
			return false;
		}
		StringBuffer sb = new StringBuffer("update ");
		sb.append(getTableName()).append(" set ");
		Map<String, Method> map = getGetMethodNoId();
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next()).append("=?,");
		}
		// Non-key columns name and age give update T set name=?,age=? where id=?, so the key is
		// bound last at index 3.
		sb.deleteCharAt(sb.length() - 1).append(" where ").append(getEntityIdName()).append("=?");
		boolean isUpdated = false;
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sb.toString());
			int idx = 1;
			// Walks the same map again so each getter's value lands on the placeholder built for
			// its column.
			iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				String methodKey = iterator.next();
				Method getMethod = map.get(methodKey);
				Object o = getMethod.invoke(updatedEntity);
				setPreparedstatementObjectFromGetmethodReturn(getMethod.getReturnType(), pstmt, idx, o);
				idx++;
			}
			Method getIdMethod = getIdMethod();
			// After the loop, idx is one past the last column placeholder, which is the where
			// placeholder for the key read from the @Id getter.
			setPreparedstatementObjectFromGetmethodReturn(getIdMethod.getReturnType(), pstmt, idx, getIdMethod.invoke(updatedEntity));
			isUpdated = pstmt.executeUpdate() > 0;
			conn.commit();
			return isUpdated;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			connectDB.close(pstmt);
			connectDB.close(conn);
		}
		return isUpdated;
	}

	/**
	 * 插入实体，newEntity必须是本实体或其对象。由newEntity对象生成新实体存入数据库，返回对应id号
	 * 
	 * @param newEntity
	 * @return 返回对应id
	 */
	public String addEntity(Object newEntity) {
		// Same exact-class check as updateEntity, but a mismatch returns an empty string.
		if (newEntity.getClass() != clazz) {
			return "";
		}
		Map<String, Method> map = getGetMethodNoId();
		StringBuffer sb = new StringBuffer("insert into ");
		sb.append(getTableName()).append("(");
		int paramsNum = 0;
		Iterator<String> iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next()).append(",");
			paramsNum++;
		}
		// The key column always goes last: columns a and b yield insert into T(a,b,id)
		// values(?,?,?).
		sb.append(getEntityIdName()).append(") values(");
		for (int i = 0; i < paramsNum; i++) {
			sb.append("?,");
		}
		sb.append("?)");
		String id = "";
		Connection conn = getConnection();
		PreparedStatement pstmt = null;
		try {
			// The key is a fresh UUID, not the entity's own @Id value, and it is not written back
			// to newEntity. The caller gets it only as the return value.
			id = generatedId();
			pstmt = conn.prepareStatement(sb.toString());
			int idx = 1;
			iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				String methodKey = iterator.next();
				Method getMethod = map.get(methodKey);
				Object o = getMethod.invoke(newEntity);
				setPreparedstatementObjectFromGetmethodReturn(getMethod.getReturnType(), pstmt, idx, o);
				idx++;
			}
			// idx is now paramsNum + 1, the final placeholder reserved for the key.
			pstmt.setString(idx, id);
			pstmt.executeUpdate();
			conn.commit();
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			// Failure yields "", the same value as a class mismatch.
			id = "";
		} finally {
			connectDB.close(pstmt);
			connectDB.close(conn);
		}
		return id;
	}

	/**
	 * 生成新Id
	 * 
	 * @return
	 */
	private String generatedId() {
		// Random UUID text in its standard 36-character hyphenated form.
		return UUID.randomUUID().toString();
	}

}
