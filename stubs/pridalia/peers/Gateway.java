// Stand-in for the peer service pridalia.ubsi.gateway (no registry serves it): the gates of the data file,
// with their timeActive and request counters, in memory.
package pridalia.peers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.ubsi.gateway", tips = "stand-in: gates in memory", version = "1.0.0")
public class Gateway {
    private final List<Map<String, Object>> gates;

    public Gateway(Map<String, Object> data) {
        gates = Data.list(data, "gates");
    }

    @USEntry
    public Object[] listGates(ServiceContext ctx, String group, List<Object> sortby, int skip, int limit) {
        return Data.page(gates.stream().filter(gate -> Data.is(group, gate.get("group"))).collect(Collectors.toList()), skip, limit);
    }
}
