// Stand-in for the sign-in service pridalia.user.auth (not rebuilt): checks a password digest against the
// hash that the data file keeps for a user ("auth": {"passTimeout", "passwords": {userId: {hash, passTime}}}).
package pridalia.peers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.Crypto;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.user.auth", tips = "stand-in: password check", version = "1.0.0")
public class Auth {
    private final List<Map<String, Object>> users;
    private final Map<String, Object> auth;

    @SuppressWarnings("unchecked")
    public Auth(Map<String, Object> data) {
        users = Data.list(data, "users");
        auth = (Map<String, Object>) data.computeIfAbsent("auth", k -> new HashMap<>());
    }

    private Map<String, Object> user(String by, String name) {
        return users.stream().filter(user -> name != null && name.equals(user.get(by))).findFirst().orElse(null);
    }

    @USEntry
    public Boolean hasUser(ServiceContext ctx, String by, String name, String domain, Object x) {
        return user(by, name) != null;
    }

    /** code 0 and {_id, passTime} when digest is SM3(SM4(stored hash, key)), else code 1 */
    @USEntry
    @SuppressWarnings("unchecked")
    public Object[] authUser(ServiceContext ctx, String by, String name, byte[] digest, byte[] key, String domain) throws Exception {
        Map<String, Object> user = user(by, name);
        Map<String, Object> password = user == null ? null
                : ((Map<String, Map<String, Object>>) auth.getOrDefault("passwords", Map.of())).get(user.get("_id"));
        if (password == null
                || !Arrays.equals(digest, Crypto.sm3Digest(Crypto.sm4EncryptEcb(Hex.decode((String) password.get("hash")), key))))
            return new Object[]{1, null};
        Map<String, Object> res = new HashMap<>();
        res.put("_id", user.get("_id"));
        res.put("passTime", ((Number) password.get("passTime")).longValue());
        return new Object[]{0, res};
    }

    @USEntry
    public Map<String, Object> getConfig(ServiceContext ctx, String domain) {
        return Map.of("passTimeout", ((Number) auth.getOrDefault("passTimeout", 0)).intValue());
    }
}
