// Stand-in for the UBSI framework's ServiceContext (no registry serves the framework).
package pridalia.ubsi.container;

import pridalia.ubsi.consumer.Context;

public class ServiceContext {
    public Context request(String service, Object... request) {
        return Context.request(service, request);
    }
}
