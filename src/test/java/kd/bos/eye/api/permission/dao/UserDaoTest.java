/*
 * Tests UserDao against the monitor database. It covers the seeded admin, the add, edit, password
 * change and delete cycle of a local user, and the rule that only admin-role users with the right
 * password pass the config/db endpoint. A password stored by addUser ends in _NEW, and a password
 * edit stores one without it. Listed users carry no password. Setup waits until the admin user
 * exists, since the tests read it.
 */
package kd.bos.eye.api.permission.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.util.PBKDF2Util;

public class UserDaoTest {
    private final UserDao dao = new UserDao();

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        EyeTestSupport.waitUntil(() -> new UserDao().getUserByName(EyeTestSupport.ADMIN) != null);
    }

    /**
     * Builds a local user whose password is derived from its name, so askAsAdmin can rebuild it.
     * The empty expire date is stored as null.
     */
    private static UserRequest user(String name, String role) {
        UserRequest user = new UserRequest();
        user.setUserName(name);
        user.setUserPassword("secret-" + name);
        user.setUserRole(role);
        user.setUserSource("local");
        user.setUserDescription("test user");
        user.setExpireDate("");
        return user;
    }

    /**
     * Posts requestType 1 to config/db with Basic credentials and returns the reply code: 0 when
     * the user is accepted, -1 otherwise.
     */
    private static int askAsAdmin(String name, String password) throws Exception {
        String[] r = EyeTestSupport.request("POST", "config/db", "{\"requestType\":1}",
                Collections.singletonMap("Authorization", EyeTestSupport.basicAuth(name, password)));
        return JSON.parseObject(r[1]).getIntValue("code");
    }

    @Test
    public void initialAdminIsSeededOnceWithoutSuffix() throws Exception {
        // Running the seeding again must not add a second admin row.
        dao.initAdminUser();
        assertEquals(1, EyeTestSupport.query("select fid from t_monitor_user where fusername = ?", EyeTestSupport.ADMIN).size());
        User admin = dao.getUserByName(EyeTestSupport.ADMIN);
        assertEquals("admin", admin.getUserRole());
        // The stored value is a PBKDF2 hash that verifies against the known admin password.
        assertTrue(PBKDF2Util.verify(EyeTestSupport.ADMIN_PASSWORD, admin.getUserPassword()));
        assertTrue(dao.isDuplicateUser(admin));
        assertTrue(dao.getRoleList().contains("admin"));
    }

    @Test
    public void usersAreAddedEditedAndDeleted() throws Exception {
        UserRequest user = user("alice", "user");
        // The role count is taken before adding, so the checks are relative and other tests' users
        // do not matter.
        int users = dao.getUserCountByRole("user");
        assertFalse(dao.isDuplicateUser(user));
        dao.addUser(user);
        assertTrue(dao.isDuplicateUser(user));
        User stored = dao.getUserByName("alice");
        // addUser sets the request's id, which must match the stored row.
        assertEquals(user.getId(), stored.getId());
        assertTrue(stored.getUserPassword().endsWith("_NEW"));
        assertNull(stored.getExpireDate());
        assertEquals(users + 1, dao.getUserCountByRole("user"));
        for (User listed : dao.getUserList()) {
            assertNull(listed.getUserPassword());
        }

        user.setUserRole("admin");
        user.setExpireDate("2030-01-01");
        dao.editUser(user);
        stored = dao.getUserByName("alice");
        assertEquals("admin", stored.getUserRole());
        assertEquals("2030-01-01", stored.getExpireDate());
        // Moving the user to the admin role brings the user-role count back to its starting value.
        assertEquals(users, dao.getUserCountByRole("user"));

        user.setUserPassword("changed");
        dao.editUserPassword(user);
        stored = dao.getUserByName("alice");
        // The password edit stores a hash without the suffix, and it verifies against the new
        // text.
        assertFalse(stored.getUserPassword().endsWith("_NEW"));
        assertTrue(PBKDF2Util.verify("changed", stored.getUserPassword()));

        dao.deleteUser(stored);
        assertNull(dao.getUserByName("alice"));
    }

    @Test
    public void onlyAdminsPass() throws Exception {
        // One admin-role and one user-role account. The admin passes only with its right password;
        // the plain user fails even with its right one.
        dao.addUser(user("bob", "admin"));
        dao.addUser(user("carol", "user"));
        assertEquals(0, askAsAdmin("bob", "secret-bob"));
        assertEquals(-1, askAsAdmin("bob", "wrong"));
        assertEquals(-1, askAsAdmin("carol", "secret-carol"));
        assertEquals(-1, askAsAdmin(EyeTestSupport.ADMIN, "wrong"));
        assertEquals(0, askAsAdmin(EyeTestSupport.ADMIN, EyeTestSupport.ADMIN_PASSWORD));
    }
}
