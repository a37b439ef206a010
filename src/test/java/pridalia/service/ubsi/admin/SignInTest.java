/*
 * Starts a host with users, a role tree, menu grants and one stored password, then checks login,
 * token checks, menu lookup, and the ACL and role-membership entries. Tokens for the calls are
 * made with JwtUtil in the same process, so they verify. One token signed under another key shows
 * how checkAuth and getMenu differ on a bad signature. Membership changes are read back from the
 * shared data map.
 */
package pridalia.service.ubsi.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pridalia.service.ubsi.admin.util.JwtUtil;
import pridalia.ubsi.container.Host;

class SignInTest {
    /**
     * Stored for u1 and sent by login unchanged, so bob's login matches; changing any one of its
     * characters must fail.
     */
    static final String HASH = "207cf410532f92a47dee245ce9b11ff71f578ebd763eb3bbea44ebd043d018fb";
    private Host host;
    private Map<String, Object> data;

    @BeforeEach
    void start() throws Exception {
        data = Hosted.data("{'users':[{'_id':'u1','account':'bob','name':'Bob','roles':['r-ops']},"
                + "{'_id':'u2','account':'root','name':'Root','roles':['system']},{'_id':'u3','account':'carol','roles':['r-dev']},"
                + "{'_id':'u4','account':'dan','roles':[]}],"
                + "'roles':[{'_id':'system','node':'sys','name':'System','parent':null},{'_id':'r-ops','node':'ops','name':'Ops','parent':'system'},"
                + "{'_id':'r-dev','node':'dev','name':'Dev','parent':'system'},{'_id':'r-db','node':'db','name':'DB','parent':'r-dev'}],"
                + "'acls':[{'_id':'a1','targetType':'menu','targetId':'monitor','auths':[{'roles':['r-ops'],'value':0,'actions':['2']}]},"
                + "{'_id':'a2','targetType':'menu','targetId':'logs','auths':[{'roles':['r-dev'],'value':0,'actions':['2']}]},"
                + "{'_id':'a3','targetType':'menu','targetId':'deploy','auths':[{'roles':['r-ops'],'value':1,'actions':['2']}]}],"
                + "'auth':{'passTimeout':90,'passwords':{'u1':{'hash':'" + HASH + "','passTime':" + (System.currentTimeMillis() - 10 * 86400000L) + "}}}}");
        host = Hosted.start(data);
    }

    @AfterEach
    void close() throws Exception {
        host.close();
    }

    /**
     * sxTime is the captcha deadline in yyyy-MM-dd HH:mm:ss form; the last argument, d1, comes
     * back in loginroleId.
     */
    private static Map login(String username, String password, String sxTime) throws Exception {
        return (Map) Hosted.call("login", Map.of("username", username, "password", password, "sxTime", sxTime), "d1");
    }

    /**
     * Signed with this process's key and valid for 60 s, long enough for one test.
     */
    private static String token(String username) {
        return JwtUtil.createJWT(60000, new HashMap<>(Map.of("username", username)));
    }

    /** a token that this process did not sign, as one kept from an earlier run of the service */
    private static final String OTHER_KEY_TOKEN = JWT.create().withClaim("username", "bob").sign(Algorithm.HMAC256("an earlier run's key"));

    @Test
    void loginGivesTokenRolesAndSession() throws Exception {
        // A deadline far ahead keeps the captcha valid; the result names bob's role Ops and pairs
        // d1 with the token's sessionId claim.
        Map res = login("bob", HASH, "2999-01-01 00:00:00");
        assertEquals(200, res.get("code"));
        DecodedJWT token = JWT.decode((String) res.get("logintoken"));
        assertEquals("bob", token.getClaim("username").asString());
        assertEquals(List.of("Ops"), res.get("loginrole"));
        assertEquals(List.of("d1", token.getClaim("sessionId").asString()), res.get("loginroleId"));
        assertEquals(false, res.get("txFlag"));
        // The token carries neither a password nor a key claim.
        assertTrue(token.getClaim("password").isMissing() && token.getClaim("key").isMissing());
    }

    @Test
    void loginRefusesWrongPasswordUnknownUserAndLateCaptcha() throws Exception {
        // A changed hash gives 401; an unknown user and a past deadline both give 402.
        assertEquals(401, login("bob", HASH.replace('2', '3'), "2999-01-01 00:00:00").get("code"));
        assertEquals(402, login("nobody", HASH, "2999-01-01 00:00:00").get("code"));
        assertEquals(402, login("bob", HASH, "2000-01-01 00:00:00").get("code"));
    }

    @Test
    void checkAuthAnswersByMenuGrant() throws Exception {
        // bob holds r-ops: monitor grants r-ops with value 0 and passes, while logs grants only
        // r-dev and deploy's r-ops grant has value 1, so both give 401; a missing token gives 500.
        assertEquals(200, ((Map) Hosted.call("checkAuth", token("bob"), "monitor", "d1")).get("code"));
        assertEquals(401, ((Map) Hosted.call("checkAuth", token("bob"), "logs", "d1")).get("code"));
        assertEquals(401, ((Map) Hosted.call("checkAuth", token("bob"), "deploy", "d1")).get("code"));
        assertEquals(500, ((Map) Hosted.call("checkAuth", null, "monitor", "d1")).get("code"));
        // A token under another key makes checkAuth return null, while getMenu lets the signature
        // exception through.
        assertNull(Hosted.call("checkAuth", OTHER_KEY_TOKEN, "monitor", "d1"));
    }

    @Test
    void getMenuGivesTheUsersMenuKeys() throws Exception {
        // bob gets the one menu his role may open; root, holding system, gets the string system
        // instead of a list, and bob's token asking for root gives 501.
        assertEquals(List.of(200, List.of("monitor")), Hosted.call("getMenu", token("bob"), "bob", "d1"));
        assertEquals(List.of(200, "system"), Hosted.call("getMenu", token("root"), "root", "d1"));
        assertEquals(501, ((List) Hosted.call("getMenu", token("bob"), "root", "d1")).get(0));
        assertThrows(SignatureVerificationException.class, () -> Hosted.call("getMenu", OTHER_KEY_TOKEN, "bob", "d1"));
    }

    /**
     * An empty target with a role lists that role's menus; an empty role with a target lists the
     * roles granted that target.
     */
    private static Set<Object> menus(String role) throws Exception {
        return Set.copyOf((List) Hosted.call("listAclByTargetIdOrRoleId", "", role, "d1"));
    }

    @Test
    void addAclGrantsMenusToARole() throws Exception {
        // addAcl adds to r-dev's menus without dropping logs, so monitor is then granted to both
        // r-ops and r-dev.
        Hosted.call("addAcl", "reports,monitor", "r-dev", "2", 0, "d1", "menu");
        assertEquals(Set.of("logs", "reports", "monitor"), menus("r-dev"));
        assertEquals(Set.of("r-ops", "r-dev"), Set.copyOf((List) Hosted.call("listAclByTargetIdOrRoleId", "monitor", "", "d1")));
    }

    @Test
    void setAclLeavesARoleExactlyTheGivenMenus() throws Exception {
        // setAcl replaces r-dev's menus, so logs is dropped; r-ops keeps monitor and deploy
        // untouched.
        Hosted.call("setAcl", "monitor,reports", 0, "2", "r-dev", "d1");
        assertEquals(Set.of("monitor", "reports"), menus("r-dev"));
        assertEquals(Set.of("monitor", "deploy"), menus("r-ops"));
    }

    @Test
    void getRoleTreeGivesParentNamesAndNodes() throws Exception {
        // System is the only root; its children carry the parent's name and node, and db, two
        // levels down, carries the whole path joined by slashes.
        List<Map> tree = (List<Map>) Hosted.call("getRoleTree", null, 0, null, "d1");
        List<Map> children = (List<Map>) tree.get(0).get("children");
        assertEquals(List.of("Ops:System:sys", "Dev:System:sys"),
                children.stream().map(r -> r.get("name") + ":" + r.get("parentName") + ":" + r.get("parentNode")).collect(Collectors.toList()));
        Map db = ((List<Map>) children.get(1).get("children")).get(0);
        assertEquals(List.of("System/Dev", "sys/dev"), List.of(db.get("parentName"), db.get("parentNode")));
    }

    /**
     * Reads membership from the data map, where addRoleUser writes its changes.
     */
    private Set<Object> members(String role) {
        return ((List<Map>) data.get("users")).stream().filter(u -> ((List) u.get("roles")).contains(role)).map(u -> u.get("_id")).collect(Collectors.toSet());
    }

    @Test
    void addRoleUserSetsTheMembers() throws Exception {
        // Each call sets the full member list: u1 leaves r-ops when u3 and u4 are given, and
        // giving u4 alone drops u3.
        Hosted.call("addRoleUser", "r-db", "u1,u4", "d1");
        assertEquals(Set.of("u1", "u4"), members("r-db"));
        Hosted.call("addRoleUser", "r-ops", "u3,u4", "d1");
        assertEquals(Set.of("u3", "u4"), members("r-ops"));
        Hosted.call("addRoleUser", "r-ops", "u4", "d1");
        assertEquals(Set.of("u4"), members("r-ops"));
    }
}
