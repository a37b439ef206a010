package pridalia.service.ubsi.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.Host;

/** starts the stand-in container with the admin service and its peers, as the start does */
class Hosted {
    /** test data in JSON, single quotes allowed; numbers as the start reads them */
    @SuppressWarnings("unchecked")
    static Map<String, Object> data(String json) {
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        return gson.fromJson(json, Map.class);
    }

    /** returns once the timer's first round is over, so that no round runs beside a test */
    static Host start(Map<String, Object> data) throws Exception {
        Host host = Host.start(data, Host.SERVICES);
        CountDownLatch round = new CountDownLatch(1);
        Service.timerTask.schedule(new TimerTask() {
            @Override
            public void run() {
                round.countDown();
            }
        }, 1);
        round.await();
        return host;
    }

    static Object call(String entry, Object... args) throws Exception {
        Object[] request = new Object[args.length + 1];
        request[0] = entry;
        System.arraycopy(args, 0, request, 1, args.length);
        return Context.request("pridalia.ubsi.admin", request).call();
    }
}
