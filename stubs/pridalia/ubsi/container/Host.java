// Stand-in for the UBSI container (the host program, which no registry serves): hosts the classes it is
// given under their @UService names, calls their @USInit at start and @USClose at exit, serves their
// @USEntry methods by name, and keeps the register in memory. Its main reads one request a line,
// a JSON array [service, entry, args...], and prints each result as one JSON line.
package pridalia.ubsi.container;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import pridalia.peers.Approval;
import pridalia.peers.Auth;
import pridalia.peers.Favor;
import pridalia.peers.Gateway;
import pridalia.peers.Logger;
import pridalia.peers.Repo;
import pridalia.peers.Session;
import pridalia.peers.User;
import pridalia.service.ubsi.admin.Service;
import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Register;

public class Host {
    /** the classes that the main hosts: the admin service and the stand-ins of its peers */
    public static final Class<?>[] SERVICES = {Service.class, Logger.class, Repo.class, Gateway.class,
            User.class, Auth.class, Session.class, Favor.class, Approval.class};

    private static volatile Host running;

    /** this container's "host#port", a setting (ubsi.host, ubsi.port) that defaults to this machine */
    public final String name = System.getProperty("ubsi.host", "127.0.0.1") + "#" + Integer.getInteger("ubsi.port", 7112);
    private final Map<String, Object> data;
    private final Map<String, Object> services = new LinkedHashMap<>();
    private final Map<String, AtomicLong> deals = new HashMap<>();

    private Host(Map<String, Object> data) {
        this.data = data;
    }

    public static Host running() {
        return running;
    }

    /** starts a container that hosts the given classes; a class may take the data file in its constructor */
    public static Host start(Map<String, Object> data, Class<?>... classes) throws Exception {
        Host host = new Host(data);
        for (Class<?> cls : classes) {
            Object service;
            try {
                service = cls.getConstructor(Map.class).newInstance(data);
            } catch (NoSuchMethodException e) {
                service = cls.getConstructor().newInstance();
            }
            String name = cls.getAnnotation(UService.class).name();
            host.services.put(name, service);
            host.deals.put(name, new AtomicLong());
        }
        running = host;
        for (Object service : host.services.values())
            host.invokeAll(service, USInit.class);
        return host;
    }

    public void close() throws Exception {
        for (Object service : services.values())
            invokeAll(service, USClose.class);
        running = null;
    }

    private void invokeAll(Object service, Class<? extends Annotation> annotation) throws Exception {
        for (Method m : service.getClass().getMethods())
            if (m.isAnnotationPresent(annotation))
                invoke(m, service, new ServiceContext());
    }

    private static Object invoke(Method m, Object target, Object... args) throws Exception {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** dispatches [entry, args...] to the @USEntry method of that name of the named service */
    public Object call(String service, Object[] request) throws Exception {
        Object target = services.get(service);
        if (target == null)
            throw new Exception("no service " + service + " in this container");
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(request[0]) || !m.isAnnotationPresent(USEntry.class))
                continue;
            Type[] types = m.getGenericParameterTypes();
            Object[] args = new Object[types.length];
            args[0] = new ServiceContext();
            for (int i = 1; i < types.length; i++) {
                Object arg = i < request.length ? request[i] : null;
                args[i] = types[i] instanceof ParameterizedType
                        ? Codec.toType(arg, (Class<?>) ((ParameterizedType) types[i]).getRawType(),
                                ((ParameterizedType) types[i]).getActualTypeArguments())
                        : Codec.toType(arg, (Class<?>) types[i]);
            }
            deals.get(service).incrementAndGet();
            return invoke(m, target, args);
        }
        throw new Exception("no entry " + request[0] + " in service " + service);
    }

    /** the register of one type: this container's own entry and those of the data file */
    @SuppressWarnings("unchecked")
    public Map<String, Object> register(String type) {
        Map<String, Object> register = (Map<String, Object>) data.getOrDefault("register", new HashMap<>());
        Map<String, Object> res = new LinkedHashMap<>((Map<String, Object>) register.getOrDefault(type, new HashMap<>()));
        if (Context.REG_CONTAINER.equals(type))
            res.put(name, own());
        return res;
    }

    private Register.Container own() {
        Register.Container c = new Register.Container();
        c.Filters = new ArrayList<>();
        c.Services = new HashMap<>();
        c.Timestamp = System.currentTimeMillis();
        services.forEach((name, service) -> {
            UService u = service.getClass().getAnnotation(UService.class);
            Register.Service s = new Register.Service();
            s.ClassName = service.getClass().getName();
            s.Version = version(u.version());
            s.Status = 1;
            s.Singleton = u.singleton() ? 1 : 0;
            s.Release = u.release();
            s.Deal = deals.get(name).get();
            c.Deal += s.Deal;
            c.Services.put(name, s);
        });
        return c;
    }

    /** "major.minor.build" as one number: major * 1000000 + minor * 1000 + build */
    static int version(String version) {
        String[] parts = version.split("\\.");
        int v = 0;
        for (int i = 0; i < 3; i++)
            v = v * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        return v;
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().disableHtmlEscaping().create();
        Map<String, Object> data;
        try (FileReader in = new FileReader(args.length > 0 ? args[0] : "stubs/data.json")) {
            data = gson.fromJson(in, Map.class);
        }
        Host host = start(data, SERVICES);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank())
                continue;
            Object res;
            try {
                List<Object> req = gson.fromJson(line, List.class);
                res = host.call((String) req.get(0), req.subList(1, req.size()).toArray());
            } catch (Exception e) {
                res = e;
            }
            if (res instanceof Throwable)
                res = Map.of("error", String.valueOf(res));
            System.out.println(gson.toJson(res));
        }
        host.close();
    }
}
