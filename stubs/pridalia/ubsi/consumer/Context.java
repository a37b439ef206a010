// Stand-in for the UBSI framework's consumer Context (no registry serves the framework): requests and the
// register go to the stand-in container that runs in this process (pridalia.ubsi.container.Host).
package pridalia.ubsi.consumer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.container.Host;

public class Context {
    public static final String REG_CONTAINER = "container";
    public static final String REG_RESTFUL = "restful";

    private final String service;
    private final Object[] request;

    private Context(String service, Object[] request) {
        this.service = service;
        this.request = request;
    }

    public static Context request(String service, Object... request) {
        return new Context(service, request);
    }

    /** the calls run in this process: no timeout applies */
    public Context setTimeout(int timeout) {
        return this;
    }

    /** routes the request by service name */
    public Object call() throws Exception {
        return host().call(service, request);
    }

    /** sends the request to the container at host#port */
    public Object direct(String host, int port) throws Exception {
        if (!host().name.equals(host + "#" + port))
            throw new Exception("no container answers at " + host + "#" + port);
        return call();
    }

    public static Map<String, Register.Container> getRegister() {
        return getRegister(REG_CONTAINER, Register.Container.class);
    }

    public static <T> Map<String, T> getRegister(String type, Class<T> cls, Type... types) {
        Map<String, T> res = new HashMap<>();
        host().register(type).forEach((name, entry) -> res.put(name, Codec.toType(entry, cls, types)));
        return res;
    }

    private static Host host() {
        Host host = Host.running();
        if (host == null)
            throw new IllegalStateException("no container is running");
        return host;
    }
}
