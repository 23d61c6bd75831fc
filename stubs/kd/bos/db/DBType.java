// Stand-in for the hosting platform's database kinds: the name an account gives its database and the number of that kind.
package kd.bos.db;

public enum DBType {
    MySQL(1), Oracle(2), SQLServer(3), PostgreSQL(4);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
