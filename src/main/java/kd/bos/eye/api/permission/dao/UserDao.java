/*
 * Stores and reads monitor user accounts in table t_monitor_user and lists role names from
 * t_monitor_role. Each method builds a DBRequest with positional parameters and runs it through
 * MetadataFactory.getStatement(). Passwords are hashed with PBKDF2Util.createDbPassword before
 * they are written, and only getUserByName reads the password column back. The account named by
 * the system property monitor.user is treated specially: initAdminUser creates it once under a
 * distributed lock, addUser stores its hash without the "_NEW" suffix that other accounts get, and
 * isDuplicateUser always treats that name as taken.
 */
package kd.bos.eye.api.permission.dao;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;

public class UserDao {

    /**
     * Logger used by initAdminUser to record failures it swallows.
     */
    private static Log log = LogFactory.getLog(UserDao.class);
    private final static DateTimeFormatter dateTimeFormatter= DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Distributed lock path shared by every node that calls initAdminUser, so only the node
     * holding the lock goes on to create the admin row.
     */
    private static final String LOCK_PATH = "/dlock/monitor/UserDao/initAdminUser";

    public UserDao() {
    }

    /**
     * Maps every row to a User without the password column; an empty table yields an empty list.
     */
    public List<User> getUserList() {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid,fusername,fuserrole,fusersource,fuserdescription,fexpiredate from t_monitor_user", new ArrayList<>()));

        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<User> userList = new ArrayList<>(result.size());
        for(Result row : result) {
            User user = new User();
            user.setId(row.getString("fid"));
            user.setUserName(row.getString("fusername"));
            user.setUserRole(row.getString("fuserrole"));
            user.setUserSource(row.getString("fusersource"));
            user.setUserDescription(row.getString("fuserdescription"));
            user.setExpireDate(row.getString("fexpiredate"));
            userList.add(user);
        }
        return userList;
    }

    /**
     * Exact-match lookup that also fills in the stored password hash. If several rows share the
     * name, only the first row returned is used; no match returns null, which initAdminUser relies
     * on to decide whether to insert.
     */
    public User getUserByName(String userName) {
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(userName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid,fusername,fuserpassword,fuserrole,fusersource,fuserdescription,fexpiredate from t_monitor_user where fusername=?", userParamList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);

        List<User> userList = new ArrayList<>(result.size());
        for(Result row : result) {
            User user = new User();
            user.setId(row.getString("fid"));
            user.setUserName(row.getString("fusername"));
            user.setUserPassword(row.getString("fuserpassword"));
            user.setUserRole(row.getString("fuserrole"));
            user.setUserSource(row.getString("fusersource"));
            user.setUserDescription(row.getString("fuserdescription"));
            user.setExpireDate(row.getString("fexpiredate"));
            userList.add(user);
        }
        return userList.size()!=0?userList.get(0):null;
    }

    /**
     * Counts by fetching the matching fid rows and taking the list size, so an unknown role gives
     * 0.
     */
    public int getUserCountByRole(String roleName) {
        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(roleName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_user where fuserrole=?", userParamList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        return result.size();
    }

    /**
     * Returns true without querying when the name equals the monitor.user property, even if no row
     * exists for it yet; otherwise true when at least one row already has the same name.
     */
    public boolean isDuplicateUser(User user) {
        String adminUser = System.getProperty("monitor.user");
        if(adminUser.equals(user.getUserName())){
            return true;
        }

        DBRequest dbRequest = new DBRequest();
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(user.getUserName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fusername from t_monitor_user where fusername=?", userParamList));
        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        return result.size() > 0;
    }

    /**
     * Assigns a freshly generated id to the request object itself, so the caller can read the new
     * id afterwards. Parameters are added in the same order as the seven placeholders of the
     * insert statement below.
     */
    public void addUser(UserRequest user) {
        user.setId(DB.genStringId("t_monitor_user"));

        List<Object> userParamList = new ArrayList<>(6);
        userParamList.add(user.getId());
        userParamList.add(user.getUserName());
        String encodePassword = PBKDF2Util.createDbPassword(user.getUserPassword());
        String initUser = System.getProperty("monitor.user");
        //非初始管理员的密码追加_NEW后缀
        if(!Objects.equals(initUser, user.getUserName())){
            // Objects.equals tolerates a missing monitor.user property; in that case no name
            // matches and every account gets the suffix.
            encodePassword = encodePassword + "_NEW";
        }
        userParamList.add(encodePassword);
        userParamList.add(user.getUserRole());
        userParamList.add(user.getUserSource());
        userParamList.add(user.getUserDescription());
        // A null or empty expiry date is stored as SQL NULL rather than as an empty string;
        // editUser and editUserPassword apply the same rule.
        if(user.getExpireDate() == null || user.getExpireDate().isEmpty()) {
            userParamList.add(null);
        } else {
            userParamList.add(user.getExpireDate());
        }

        String sql = "insert into t_monitor_user(fid,fusername,fuserpassword,fuserrole,fusersource,fuserdescription,fexpiredate) values(?,?,?,?,?,?,?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, userParamList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    /**
     * Creates the administrator account from the monitor.user and monitor.password properties. If
     * tryLock fails, the method returns at once instead of waiting for the lock. Any exception is
     * logged and not rethrown, so startup code calling this is not interrupted.
     */
    public void initAdminUser() {
        DLock dLock = null;
        try {
            dLock = DLock.create(LOCK_PATH);
            if(!dLock.tryLock()){
                return;
            }

            String initUser = System.getProperty("monitor.user");
            String mp = System.getProperty("monitor.password");
            //已存在时不覆盖
            if(getUserByName(initUser) != null){
                return;
            }

            UserRequest userRequest = new UserRequest();
            userRequest.setId(DB.genStringId("t_monitor_user"));
            userRequest.setUserName(initUser);
            userRequest.setUserRole("admin");
            userRequest.setUserSource(" ");
            userRequest.setExpireDate(null);
            // Description is localized through LangRes, falling back to the English text given
            // here.
            userRequest.setUserDescription(LangRes.get("UserInit","System Administrator"));

            if(mp != null){
                // The property value is decoded here and passed on as plain text, which addUser
                // then hashes. If monitor.password is absent, no password is set on the request.
                mp = Encrypters.decode(mp);
                try {
                    userRequest.setUserPassword(mp);
                } catch(Exception e){
                    log.error("encryptAes failed!", e);
                }
            }
            // addUser replaces the id set above with another generated one, and skips the "_NEW"
            // suffix because this name equals monitor.user.
            addUser(userRequest);
        } catch(Exception e){
            log.error("initAdminUser init error", e);
        } finally {
            if(dLock != null) {
                dLock.unlock();
            }
        }
    }

    /**
     * Rewrites name, role, source, description and expiry for the row with the given fid; the
     * password column is left untouched. The id is added last because it fills the where-clause
     * placeholder.
     */
    public void editUser(UserRequest user) {
        DBRequest dbRequest = new DBRequest();

        List<Object> userParamList = new ArrayList<>(6);
        userParamList.add(user.getUserName());
        userParamList.add(user.getUserRole());
        userParamList.add(user.getUserSource());
        userParamList.add(user.getUserDescription());
        if(user.getExpireDate() == null || user.getExpireDate().isEmpty()) {
            userParamList.add(null);
        } else {
            userParamList.add(user.getExpireDate());
        }
        userParamList.add(user.getId());

        String sql = "update t_monitor_user set fusername=?,fuserrole=?,fusersource=?,fuserdescription=?,fexpiredate=? where fid=?";
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, userParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Writes a fresh hash without the "_NEW" suffix and also rewrites the name and expiry. For
     * example, an account added by addUser with hash+"_NEW" holds the plain hash after this call.
     */
    public void editUserPassword(UserRequest user) {
        DBRequest dbRequest = new DBRequest();

        List<Object> userParamList = new ArrayList<>(6);
        userParamList.add(user.getUserName());
        userParamList.add(PBKDF2Util.createDbPassword(user.getUserPassword()));
        if(user.getExpireDate() == null || user.getExpireDate().isEmpty()) {
            userParamList.add(null);
        } else {
            userParamList.add(user.getExpireDate());
        }
        userParamList.add(user.getId());

        String sql = "update t_monitor_user set fusername=?,fuserpassword=?,fexpiredate=? where fid=?";
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, userParamList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Deletes by id only; the other fields of the User are ignored. The delete statement is sent
     * through an update request.
     */
    public void deleteUser(User user) {
        List<Object> userParamList = new ArrayList<>(1);
        userParamList.add(user.getId());

        DBRequest dbRequest = new DBRequest();
        String sql = "delete from t_monitor_user where fid=?";
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, userParamList));

        MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    /**
     * Returns role names in the order the query yields them; an empty role table gives an empty
     * list.
     */
    public List<String> getRoleList() {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest("select frolename from t_monitor_role", new ArrayList<>()));

        List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<String> roleList = new ArrayList<>(result.size());
        for(Result row : result) {
            roleList.add(row.getString("frolename"));
        }
        return roleList;
    }
}
