/*
 * Builds the text of a parameterised select: the query fields joined by commas, the table name,
 * then an optional where clause of "field = ?" terms joined by " and ". For table t, fields {a,b}
 * and filters {c,d} it returns "select a,b from t where c = ? and d = ?".
 */
package kd.bos.eye.api.limiter.dao;

public class LimiterSceneDao {

    protected static String buildQuerySql(String tableName, String[] queryFields, String[] filterFields) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select ");
        int querySize = queryFields.length;
        for (int i = 0; i < querySize; i++) {
            querySql.append(queryFields[i]);
            if (i != querySize - 1) {
                querySql.append(",");
            }
        }
        querySql.append(" from ").append(tableName);
        // Null or empty filters produce no where clause at all.
        if (filterFields != null && filterFields.length > 0) {
            int fileterSize = filterFields.length;
            querySql.append(" where ");
            for (int i = 0; i < fileterSize; i++) {
                querySql.append(filterFields[i]).append(" = ?");
                if (i != fileterSize - 1) {
                    querySql.append(" and ");
                }
            }
        }
        return querySql.toString();
    }
}
