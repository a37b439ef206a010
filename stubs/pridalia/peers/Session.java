// Stand-in for the sign-in service pridalia.user.session (not rebuilt): sessions in memory.
package pridalia.peers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.user.session", tips = "stand-in: sessions in memory", version = "1.0.0")
public class Session {
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();

    /** opens a session that lasts ttl seconds */
    @USEntry
    public String open(ServiceContext ctx, String userId, String domain, int ttl) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> session = new HashMap<>();
        session.put("userId", userId);
        session.put("expires", System.currentTimeMillis() + ttl * 1000L);
        sessions.put(id, session);
        return id;
    }

    /** false when no such session is open */
    @USEntry
    public Boolean set(ServiceContext ctx, String id, String domain, String userId, Map<String, Object> data) {
        Map<String, Object> session = sessions.get(id);
        if (session == null || (long) session.get("expires") < System.currentTimeMillis())
            return false;
        session.put("data", data);
        return true;
    }
}
