// Stand-in for the hosting platform's database route: names a business database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();
}
