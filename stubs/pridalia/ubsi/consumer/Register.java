// Stand-in for the UBSI framework's register entries (no registry serves the framework).
package pridalia.ubsi.consumer;

import java.util.List;
import java.util.Map;

public class Register {
    public static class Container {
        public long Deal;
        public List<Filter> Filters;
        public boolean Gateway;
        public int Overload;
        public Map<String, Service> Services;
        public long Timestamp;
        public int Waiting;
    }

    public static class Service {
        public String ClassName;
        public boolean Release;
        public int Status;
        public boolean Timeout;
        public int Version;
        public int Singleton;
        public long Deal;
    }

    public static class Filter {
        public String ClassName;
        public boolean Release;
        public int Status;
        public boolean Timeout;
        public int Version;
    }
}
