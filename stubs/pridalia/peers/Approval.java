// Stand-in for the peer service pridalia.common.approval (no registry serves it): the data file's "rules".
package pridalia.peers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.common.approval", tips = "stand-in: approval rules in memory", version = "1.0.0")
public class Approval {
    private final List<Map<String, Object>> rules;

    public Approval(Map<String, Object> data) {
        rules = Data.list(data, "rules");
    }

    /** name matches in part; parent "" means rules without a parent */
    @USEntry
    public Object[] listRule(ServiceContext ctx, String name, String target, String parent, Integer status,
                             List<Object> sortby, int skip, int limit) {
        return Data.page(rules.stream().filter(rule -> Data.like(name, rule.get("name"))
                && Data.is(target, rule.get("target"))
                && ("".equals(parent) ? rule.get("parent") == null || "".equals(rule.get("parent")) : Data.is(parent, rule.get("parent")))
                && Data.is(status, rule.get("status"))).collect(Collectors.toList()), skip, limit);
    }
}
