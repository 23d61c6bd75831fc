// Stand-in for the hosting platform's metadata factory: the monitor database's statement.
package kd.bos.government.metadata;

import kd.bos.government.metadata.db.DBStatement;

public class MetadataFactory {
    private static final Statement STATEMENT = new DBStatement();

    public static Statement getStatement() {
        return STATEMENT;
    }
}
