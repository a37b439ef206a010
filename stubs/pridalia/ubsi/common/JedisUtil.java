// Stand-in for the UBSI framework's JedisUtil (no registry serves the framework): the register is the
// stand-in container's, in memory, so it is up while a container runs.
package pridalia.ubsi.common;

import pridalia.ubsi.container.Host;

public class JedisUtil {
    public static boolean isInited() {
        return Host.running() != null;
    }
}
