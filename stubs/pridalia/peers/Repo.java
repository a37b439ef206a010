// Stand-in for the peer service pridalia.ubsi.repo (no registry serves it): the jars and services of the
// data file, in memory. Its deploy commands other machines in the real service: here it deploys nothing
// and only answers progress lines made from its input.
package pridalia.peers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.ubsi.repo", tips = "stand-in: jars and services in memory", version = "1.0.0")
public class Repo {
    private final List<Map<String, Object>> jars;
    private final List<Map<String, Object>> services;

    public Repo(Map<String, Object> data) {
        jars = Data.list(data, "jars");
        services = Data.list(data, "services");
    }

    @USEntry
    public Object[] listJar(ServiceContext ctx, String group, String artifact, String version, Set<String> tags,
                            int skip, int limit) {
        return Data.page(jars.stream().filter(jar -> Data.is(group, jar.get("group")) && Data.is(artifact, jar.get("artifact"))
                && Data.is(version, jar.get("version")) && Data.anyOf(tags, jar.get("tags"))).collect(Collectors.toList()), skip, limit);
    }

    @USEntry
    public Map<String, Object> getJar(ServiceContext ctx, int jid) {
        return Data.byId(jars, jid);
    }

    /** "" for each jar that is there, else the reason */
    @USEntry
    public Map<String, String> checkJar(ServiceContext ctx, List<Integer> ids) {
        Map<String, String> res = new HashMap<>();
        for (Object id : ids != null ? ids : jars.stream().map(jar -> jar.get("_id")).collect(Collectors.toList()))
            res.put(String.valueOf(id), Data.byId(jars, id) == null ? "no jar " + id : "");
        return res;
    }

    @USEntry
    public int addJar(ServiceContext ctx, String group, String artifact, String version) {
        return add(jars, "group", group, "artifact", artifact, "version", version);
    }

    @USEntry
    public void setJar(ServiceContext ctx, int id, Set<String> tags) {
        Data.byId(jars, id).put("tags", new ArrayList<>(tags));
    }

    /** singleton: -1 any, 0 not singleton, 1 singleton */
    @USEntry
    public Object[] listService(ServiceContext ctx, int jid, String name, Set<String> tags, int singleton, int skip, int limit) {
        return Data.page(services.stream().filter(s -> Data.is(jid, s.get("jid")) && Data.is(name, s.get("name"))
                && Data.anyOf(tags, s.get("tags"))
                && (singleton < 0 || singleton == (Boolean.TRUE.equals(s.get("singleton")) ? 1 : 0))).collect(Collectors.toList()), skip, limit);
    }

    @USEntry
    public int addService(ServiceContext ctx, int jid, String name, String jclass) {
        return add(services, "jid", jid, "name", name, "jclass", jclass);
    }

    /** adds an item of the given fields under the next id */
    private static int add(List<Map<String, Object>> items, Object... fields) {
        int id = Data.nextId(items);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("_id", id);
        for (int i = 0; i < fields.length; i += 2)
            item.put((String) fields[i], fields[i + 1]);
        items.add(item);
        return id;
    }

    @USEntry
    public void setService(ServiceContext ctx, int id, Set<String> tags) {
        Data.byId(services, id).put("tags", new ArrayList<>(tags));
    }

    /** deploys nothing: answers code 0 and lines "<seconds>.<millis> text" for a known service, else code 1 */
    @USEntry
    public Object[] deploy(ServiceContext ctx, String host, int port, int sid) {
        Map<String, Object> service = Data.byId(services, sid);
        if (service == null)
            return new Object[]{1, List.of("0.000 no service " + sid)};
        return new Object[]{0, List.of("0.000 deploy " + service.get("name") + " to " + host + "#" + port,
                "0.001 " + service.get("name") + " started on " + host + "#" + port)};
    }
}
