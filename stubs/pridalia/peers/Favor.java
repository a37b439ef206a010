// Stand-in for the peer service pridalia.common.favor (no registry serves it): the data file's "favor" items.
package pridalia.peers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.common.favor", tips = "stand-in: favor items in memory", version = "1.0.0")
public class Favor {
    private final List<Map<String, Object>> items;

    public Favor(Map<String, Object> data) {
        items = Data.list(data, "favor");
    }

    @USEntry
    public Object[] list(ServiceContext ctx, String app, String type, Set<String> names, Set<String> tags,
                         Set<Integer> status, int skip, int limit) {
        return Data.page(items.stream().filter(item -> Data.is(app, item.get("app")) && Data.is(type, item.get("type"))
                && Data.in(names, item.get("name")) && Data.anyOf(tags, item.get("tags"))
                && Data.in(status, item.get("status"))).collect(Collectors.toList()), skip, limit);
    }
}
