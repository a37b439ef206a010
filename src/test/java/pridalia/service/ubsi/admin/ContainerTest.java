/*
 * Starts a host over a register that holds three containers besides the host, last seen 7 s ago,
 * 60 s ago and just now. Each test then calls the admin entries through Hosted.call and checks
 * their results. Every test gets a fresh host. The timer test closes its own host, which is why
 * teardown first asks Host.running().
 */
package pridalia.service.ubsi.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pridalia.ubsi.container.Host;

class ContainerTest {
    private Host host;

    @BeforeEach
    void start() throws Exception {
        // c-late#1 runs admin at version 1000001 and repo at version 2, and c-gone#2 also runs
        // repo version 2, so repo version 2 lives on two containers; c-empty#3 has no services.
        host = Hosted.start(Hosted.data("{'register':{'container':{"
                + "'c-late#1':{'Timestamp':" + (System.currentTimeMillis() - 7000) + ",'Gateway':true,'Services':{"
                + "'pridalia.ubsi.admin':{'ClassName':'A','Version':1000001,'Status':1,'Singleton':1},"
                + "'pridalia.ubsi.repo':{'ClassName':'R','Version':2,'Status':0,'Timeout':true}}},"
                + "'c-gone#2':{'Timestamp':" + (System.currentTimeMillis() - 60000) + ",'Services':{'pridalia.ubsi.repo':{'ClassName':'R','Version':2,'Status':-1,'Timeout':true}}},"
                + "'c-empty#3':{'Timestamp':" + System.currentTimeMillis() + "}},"
                + "'restful':{}}}"));
    }

    @AfterEach
    void close() throws Exception {
        // timerRunsFromInitUntilClose closes the host itself, so close only while a host is still
        // running.
        if (Host.running() != null)
            host.close();
    }

    @Test
    void timerRunsFromInitUntilClose() throws Exception {
        // The timer exists while the host runs and the host's own name is in ServiceEntry.sreg;
        // closing sets the timer back to null.
        assertNotNull(Service.timerTask);
        assertTrue(ServiceEntry.sreg.containsKey(host.name));
        host.close();
        assertNull(Service.timerTask);
    }

    @Test
    void getRandomGivesFourDigitsAndTheMinuteAhead() throws Exception {
        String[] code = ((String) Hosted.call("getRandom")).split(",");
        assertTrue(code[0].matches("\\d{4}"));
        // The second part is a time formatted to the second, so dropping the milliseconds plus the
        // call's own duration can pull it under a full minute; the window (58000, 60000] allows
        // for that, e.g. 59250 passes.
        long ahead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(code[1]).getTime() - System.currentTimeMillis();
        assertTrue(ahead > 58000 && ahead <= 60000, "ahead " + ahead);
    }

    @Test
    void requestRoutesOrGoesDirect() throws Exception {
        // values and types name the same parameters, one giving each value and the other its Java
        // type; continerName is the container left out of the answer.
        String values = "{\"service\":\"pridalia.ubsi.repo\",\"Version\":2,\"continerName\":\"c-late#1\"}";
        String types = "{\"service\":\"java.lang.String\",\"Version\":\"int\",\"continerName\":\"java.lang.String\"}";
        // With no target container the call is routed; with the host's own name it runs directly
        // and must give the same list, c-gone#2 being the other holder of repo version 2.
        Object routed = Hosted.call("request", null, "pridalia.ubsi.admin", "queryService", values, types);
        assertEquals("c-gone#2", ((Map) ((List) routed).get(0)).get("continerName"));
        assertEquals(routed, Hosted.call("request", host.name, "pridalia.ubsi.admin", "queryService", values, types));
        // An address not in the register yields an Exception as the returned value rather than a
        // thrown one.
        assertTrue(Hosted.call("request", "127.0.0.1#1", "pridalia.ubsi.admin", "getRandom", "{}", "{}") instanceof Exception);
    }

    @Test
    void queryServiceListsTheOtherContainersOfThatVersion() throws Exception {
        // Apart from the host, which is named as the container to leave out, only c-late#1 runs
        // admin version 1000001; no container runs version 7, so that list is empty.
        List<Map> res = (List<Map>) Hosted.call("queryService", "pridalia.ubsi.admin", 1000001, host.name);
        assertEquals(List.of("c-late#1"), res.stream().map(m -> m.get("continerName")).collect(Collectors.toList()));
        assertEquals(List.of(), Hosted.call("queryService", "pridalia.ubsi.admin", 7, host.name));
    }

    @Test
    void getServicesFiltersAndCounts() throws Exception {
        // Over repo the expected counters are 3, 1, 1, 1 and 3 with isSingleton false; filter
        // value "1" on c-late#1 gives no rows, while "3" on c-gone#2 gives one row whose rqmc
        // names c-gone#2.
        Map res = (Map) Hosted.call("getServices", 10, 1, "2", "-1", "pridalia.ubsi.repo", null);
        assertEquals(List.of(3, 1, 1, 1, 3), List.of(res.get("amount"), res.get("YXamount"), res.get("WYXamount"), res.get("CSamount"), res.get("totAmount")));
        assertFalse((Boolean) res.get("isSingleton"));
        Map running = (Map) Hosted.call("getServices", 10, 1, "1", "-1", "pridalia.ubsi.repo", "c-late#1");
        assertEquals(0, ((List) running.get("data")).size());
        Map timedOut = (Map) Hosted.call("getServices", 10, 1, "3", "-1", null, "c-gone#2");
        assertEquals("c-gone#2", ((Map) ((List) timedOut.get("data")).get(0)).get("rqmc"));
    }

    @Test
    void getRegisterGivesStatusesAndCounts() throws Exception {
        // Four containers in all, the host plus the three in the data, with ZCamount 2 and one
        // each for the other counters; sorting the names makes the check independent of return
        // order.
        Map res = (Map) Hosted.call("getRegister", 10, 1, "-1", null);
        assertEquals(List.of(4, 2, 1, 1, 1), List.of(res.get("totalamount"), res.get("ZCamount"), res.get("YCamount"), res.get("SXamount"), res.get("KZFamount")));
        List<Register.Container> data = (List<Register.Container>) res.get("data");
        assertEquals(List.of(host.name, "c-empty#3", "c-gone#2", "c-late#1"), data.stream().map(Register.Container::getContainnername).sorted().collect(Collectors.toList()));
        // totalamount still counts the three c- containers under filter "1", while a page of one
        // holds only c-late#1 with cstatus 1.
        Map late = (Map) Hosted.call("getRegister", 1, 1, "1", "c-");
        assertEquals(3, late.get("totalamount"));
        assertEquals(1L, ((List<Register.Container>) late.get("data")).get(0).cstatus);
        assertEquals("c-late#1", ((List<Register.Container>) late.get("data")).get(0).getContainnername());
    }

    @Test
    void getAccessCountsRequestsPerRound() throws Exception {
        // A ServiceEntry of its own lets the test close rounds on demand: access() ends a round,
        // and clearing the static history after the first call drops rounds taken before the test.
        ServiceEntry timer = new ServiceEntry();
        timer.access();
        ServiceEntry.access.clear();
        Hosted.call("getRandom");
        Hosted.call("getRandom");
        timer.access();
        // Taken after the second round ends; the 5 ms sleep puts the third round's time strictly
        // later, so getAccess(between) picks out only that round.
        long between = System.currentTimeMillis();
        Thread.sleep(5);
        Hosted.call("getRandom");
        timer.access();
        List<Map<String, Register.Container>> all = (List) Hosted.call("getAccess", (Object) null);
        assertEquals(2, all.size());
        // Two calls in the first round give the host's admin a deal of 2; c-late#1 handled none,
        // so 0.
        assertEquals(2, all.get(0).get(host.name).getServices().get("pridalia.ubsi.admin").getDeal());
        assertEquals(0, all.get(0).get("c-late#1").getServices().get("pridalia.ubsi.admin").getDeal());
        List<Map<String, Register.Container>> later = (List) Hosted.call("getAccess", between);
        assertEquals(List.of(all.get(1)), later);
        // One call in the later round gives deal 1.
        assertEquals(1, later.get(0).get(host.name).getServices().get("pridalia.ubsi.admin").getDeal());
    }
}
