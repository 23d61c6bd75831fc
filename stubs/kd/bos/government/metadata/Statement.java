// Stand-in for the hosting platform's metadata statement.
package kd.bos.government.metadata;

import java.util.List;

import kd.bos.government.metadata.db.DBRequest;

public interface Statement {
    List<Result> executeQuery(DBRequest request);

    int executeInsert(DBRequest request);

    int executeUpdate(DBRequest request);

    int executeDelete(DBRequest request);

    boolean execute(DBRequest request);

    void executeInsertBatch(List<Request> requests);

    void executeUpdateBatch(List<Request> requests);
}
