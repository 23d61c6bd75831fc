// Stand-in for the hosting platform's database request: query, insert, update and delete SQL with their values.
package kd.bos.government.metadata.db;

import java.util.List;

import kd.bos.government.metadata.Request;

public class DBRequest implements Request {
    private QueryRequest queryRequest;
    private InsertRequest insertRequest;
    private UpdateRequest updateRequest;
    private DeleteRequest deleteRequest;

    public static class SqlRequest {
        private final String sql;
        private final List<?> params;

        SqlRequest(String sql, List<?> params) {
            this.sql = sql;
            this.params = params;
        }

        public String getSql() {
            return sql;
        }

        public List<?> getParams() {
            return params;
        }
    }

    public static class QueryRequest extends SqlRequest {
        public QueryRequest(String sql, List<?> params) {
            super(sql, params);
        }
    }

    public static class InsertRequest extends SqlRequest {
        public InsertRequest(String sql, List<?> params) {
            super(sql, params);
        }
    }

    public static class UpdateRequest extends SqlRequest {
        public UpdateRequest(String sql, List<?> params) {
            super(sql, params);
        }
    }

    public static class DeleteRequest extends SqlRequest {
        public DeleteRequest(String sql, List<?> params) {
            super(sql, params);
        }
    }

    public QueryRequest getQueryRequest() {
        return queryRequest;
    }

    public DBRequest setQueryRequest(QueryRequest queryRequest) {
        this.queryRequest = queryRequest;
        return this;
    }

    public InsertRequest getInsertRequest() {
        return insertRequest;
    }

    public DBRequest setInsertRequest(InsertRequest insertRequest) {
        this.insertRequest = insertRequest;
        return this;
    }

    public UpdateRequest getUpdateRequest() {
        return updateRequest;
    }

    public DBRequest setUpdateRequest(UpdateRequest updateRequest) {
        this.updateRequest = updateRequest;
        return this;
    }

    public DeleteRequest getDeleteRequest() {
        return deleteRequest;
    }

    public DBRequest setDeleteRequest(DeleteRequest deleteRequest) {
        this.deleteRequest = deleteRequest;
        return this;
    }
}
