// Stand-in for the sign-in service pridalia.common.user (not rebuilt): the data file's users, roles and
// ACLs, in memory, with the entries that the admin service calls. Domains are not kept apart.
package pridalia.peers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.common.user", tips = "stand-in: users, roles and ACLs in memory", version = "1.0.0")
public class User {
    private final List<Map<String, Object>> users;
    private final List<Map<String, Object>> roles;
    private final List<Map<String, Object>> acls;

    public User(Map<String, Object> data) {
        users = Data.list(data, "users");
        roles = Data.list(data, "roles");
        acls = Data.list(data, "acls");
    }

    /** query: {"field": value} or {"field": {"$eq": value}} */
    @USEntry
    public Object[] listUser(ServiceContext ctx, String name, Set<String> types, Set<String> tags, Set<String> roles,
                             String domain, Map<String, Object> query, List<Object> sortby, int skip, int limit) {
        return Data.page(users.stream().filter(user -> Data.like(name, user.get("name"))
                && Data.in(types, user.get("type")) && Data.anyOf(tags, user.get("tags")) && Data.anyOf(roles, user.get("roles"))
                && (query == null || query.entrySet().stream().allMatch(q -> Data.is(q.getValue() instanceof Map
                        ? ((Map<?, ?>) q.getValue()).get("$eq") : q.getValue(), user.get(q.getKey()))))).collect(Collectors.toList()), skip, limit);
    }

    @USEntry
    public List<Map<String, Object>> getUser(ServiceContext ctx, Set<String> ids) {
        return users.stream().filter(user -> ids != null && Data.in(ids, user.get("_id"))).collect(Collectors.toList());
    }

    @USEntry
    public void setUser(ServiceContext ctx, String id, Map<String, Object> fields) {
        Data.byId(users, id).putAll(fields);
    }

    @USEntry
    public List<Map<String, Object>> getRoles(ServiceContext ctx, Set<String> ids, String domain) {
        return roles.stream().filter(role -> Data.in(ids, role.get("_id"))).collect(Collectors.toList());
    }

    /** the roles under parent (null: the roots) that match name and tags, each with its "children" down to depth (0 or null: all) */
    @USEntry
    public List<Map<String, Object>> getRoleTree(ServiceContext ctx, String domain, String parent, Integer depth,
                                                 Set<String> tags, String name) {
        return children(parent, depth == null || depth <= 0 ? Integer.MAX_VALUE : depth).stream()
                .filter(role -> Data.like(name, role.get("name")) && Data.anyOf(tags, role.get("tags")))
                .collect(Collectors.toList());
    }

    private List<Map<String, Object>> children(String parent, int depth) {
        List<Map<String, Object>> res = new ArrayList<>();
        for (Map<String, Object> role : roles) {
            Object p = role.get("parent");
            if (parent == null ? p == null || "".equals(p) : parent.equals(p)) {
                Map<String, Object> node = new LinkedHashMap<>(role);
                List<Map<String, Object>> children = depth > 1 ? children((String) role.get("_id"), depth - 1) : List.of();
                if (!children.isEmpty())
                    node.put("children", children);
                res.add(node);
            }
        }
        return res;
    }

    /** the ACLs that grant (auth value 0) one of the user's roles, keyed "targetType:targetId" */
    @USEntry
    public Map<String, Object> getUserAcl(ServiceContext ctx, String userId, Set<String> targetTypes, Set<String> targetIds,
                                          String domain) {
        Map<String, Object> user = Data.byId(users, userId);
        Map<String, Object> res = new HashMap<>();
        for (Map<String, Object> acl : acls) {
            boolean granted = auths(acl).stream().anyMatch(auth -> ((Number) auth.get("value")).intValue() == 0
                    && user != null && user.get("roles") instanceof List && Data.anyOf(Set.copyOf((List<?>) user.get("roles")), auth.get("roles")));
            if (granted && Data.in(targetTypes, acl.get("targetType")) && Data.in(targetIds, acl.get("targetId")))
                res.put(acl.get("targetType") + ":" + acl.get("targetId"), acl);
        }
        return res;
    }

    @USEntry
    public List<Map<String, Object>> listAcl(ServiceContext ctx, Set<String> targetTypes, Set<String> targetIds,
                                             Set<String> roles, String domain) {
        return acls.stream().filter(acl -> Data.in(targetTypes, acl.get("targetType")) && Data.in(targetIds, acl.get("targetId"))
                && (roles == null || auths(acl).stream().anyMatch(auth -> Data.anyOf(roles, auth.get("roles"))))).collect(Collectors.toList());
    }

    @USEntry
    public String addAcl(ServiceContext ctx, String targetType, String targetId, List<Map<String, Object>> auths, String domain) {
        Map<String, Object> acl = new LinkedHashMap<>();
        acl.put("_id", UUID.randomUUID().toString());
        acl.put("targetType", targetType);
        acl.put("targetId", targetId);
        acl.put("auths", auths);
        acls.add(acl);
        return (String) acl.get("_id");
    }

    @USEntry
    public void setAcl(ServiceContext ctx, String aclId, List<Map<String, Object>> auths) {
        Data.byId(acls, aclId).put("auths", auths);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> auths(Map<String, Object> acl) {
        return (List<Map<String, Object>>) acl.getOrDefault("auths", List.of());
    }
}
