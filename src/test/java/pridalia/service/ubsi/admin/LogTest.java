/*
 * Loads one shared set of log records and checks the log query, aggregate and trace entries
 * against it. Requests a, b and c form a chain, each record's seqId naming the request that called
 * it. The set also holds one old c1 record and the results of two web apps. Every call passes the
 * window as TO, then FROM. The host is started once for the whole class, since no test changes the
 * data.
 */
package pridalia.service.ubsi.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pridalia.ubsi.container.Host;

class LogTest {
    /**
     * The window runs from one day before T to two days after, so the record at T - 5 days falls
     * outside it; the others lie on the day of T or of T + DAY, which the aggregates bucket
     * separately.
     */
    static final long T = 1765900000000L, DAY = 86400000L, FROM = T - DAY, TO = T + 2 * DAY;
    private static Host host;

    /**
     * Builds a single-quoted JSON record of type -6; seqId holds the caller's reqId and is empty
     * for a root request.
     */
    private static String log(String addr, String tips, long time, String service, String entry, String reqId, String seqId, int resCode) {
        return "{'addr':'" + addr + "','tips':'" + tips + "','type':-6,'time':" + time + ",'body':{'service':'" + service
                + "','entry':'" + entry + "','reqId':'" + reqId + "','seqId':'" + seqId + "','resCode':" + resCode + "}}";
    }

    @BeforeAll
    static void start() throws Exception {
        host = Hosted.start(Hosted.data("{'logs':[" + String.join(",",
                log("c1", "request", T, "svc.a", "e1", "a", "", 0),
                log("c1", "enter", T, "svc.a", "e1", "a", "", 0),
                log("c1", "leave", T + 10, "svc.a", "e1", "a", "", 0),
                log("c2", "request", T + 20, "svc.b", "e2", "b", "a", 0),
                log("c2", "enter", T + DAY, "svc.b", "e2", "b", "a", 0),
                log("c2", "leave", T + DAY, "svc.b", "e2", "b", "a", 7),
                log("c1", "request", T + DAY, "svc.a", "e3", "c", "b", 0),
                log("c1", "leave", T + DAY + 10, "svc.a", "e3", "c", "b", 3),
                log("c1", "leave", T - 5 * DAY, "svc.a", "e1", "old", "", 0),
                log("http://w1", "request", T, "", "", "w", "", 0),
                log("http://w1", "result", T + 10, "", "", "w", "", 0),
                log("http://w1", "result", T + DAY, "", "", "x", "", 2),
                log("http://w2", "result", T + DAY, "", "", "y", "", 4)) + "]}"));
    }

    @AfterAll
    static void close() throws Exception {
        host.close();
    }

    /**
     * Reads body.reqId of each returned record, in the order given.
     */
    private static List<Object> reqIds(Map res) {
        return ((List<Map>) res.get("res")).stream().map(r -> ((Map) r.get("body")).get("reqId")).collect(Collectors.toList());
    }

    /**
     * Formats aggregate rows as _id=amount; amounts come back as doubles, hence 1.0.
     */
    private static List<Object> amounts(Object res, String key) {
        return ((List<Map>) ((Map) res).get(key)).stream().map(r -> r.get("_id") + "=" + r.get("amount")).collect(Collectors.toList());
    }

    @Test
    void findFiltersByWindowAddressAndType() throws Exception {
        // c1 has five records in the window (a's request, enter and leave, plus c's request and
        // leave), so rescount is 5; sorted by time, the first page of two holds a's two records at
        // T.
        Map res = (Map) Hosted.call("find", TO, FROM, "c1", null, "-6,1", null, null, null, List.of("time", 1), null, 1, 2);
        assertEquals(5L, res.get("rescount"));
        assertEquals(List.of("a", "a"), reqIds(res));
    }

    @Test
    void findContainerLogListGivesFailedLeaves() throws Exception {
        // Argument 2 keeps leaves with a non-zero resCode, b with 7 and c with 3; argument 1 over
        // c1 gives all its leaves in the window, a and c.
        Map res = (Map) Hosted.call("findContainerLogList", TO, FROM, null, List.of("time", 1), null, 0, 0, "c1,c2", 2, null);
        assertEquals(List.of("b", "c"), reqIds(res));
        assertEquals(List.of("a", "c"), reqIds((Map) Hosted.call("findContainerLogList", TO, FROM, null, List.of("time", 1), null, 0, 0, "c1", 1, null)));
    }

    @Test
    void findWebappLogListGivesResultsOfWebApps() throws Exception {
        // Argument 1 gives the result records of both web apps, w, x and y; argument 2 with both
        // addresses keeps those with a non-zero resCode, x and y.
        Map all = (Map) Hosted.call("findWebappLogList", TO, FROM, null, List.of("time", 1), null, 0, 0, null, 1, null);
        assertEquals(List.of("w", "x", "y"), reqIds(all));
        assertEquals(List.of("x", "y"), reqIds((Map) Hosted.call("findWebappLogList", TO, FROM, null, null, null, 0, 0, "http://w1,http://w2", 2, null)));
    }

    @Test
    void findLogListFiltersByServiceEntryAndRequest() throws Exception {
        // One record per request of svc.a and svc.b, newest first: c, b, a.
        Map res = (Map) Hosted.call("findLogList", TO, FROM, null, List.of("time", -1), null, 0, 0, "svc.a,svc.b", null, 1, null);
        assertEquals(List.of("c", "b", "a"), reqIds(res));
        // Restricting to entries e1 and e3 under argument 2 leaves only c, whose leave carries
        // resCode 3.
        assertEquals(List.of("c"), reqIds((Map) Hosted.call("findLogList", TO, FROM, null, null, null, 0, 0, "svc.a,svc.b", "e1,e3", 2, null)));
        // Naming reqId b as the last argument narrows the list to request b.
        assertEquals(List.of("b"), reqIds((Map) Hosted.call("findLogList", TO, FROM, null, null, null, 0, 0, null, null, 1, "b")));
    }

    @Test
    void webAppAggregateCountsPerDay() throws Exception {
        // Argument 1 yields a single bucket, w1 on the day of T where its zero-code result lies;
        // argument 2 for w1 yields x's failed result on the day of T + DAY.
        assertEquals(List.of("{time=2025-12-16, addr=http://w1}=1.0"), amounts(Hosted.call("webAppAggregate", null, 1, TO, FROM, null), "RqRes"));
        assertEquals(List.of("{time=2025-12-17, addr=http://w1}=1.0"), amounts(Hosted.call("webAppAggregate", null, 2, TO, FROM, "http://w1"), "RqRes"));
    }

    @Test
    void continerAggregateCountsPerDay() throws Exception {
        // Argument 1 for c1 yields one count on the day of T; argument 2 yields the failures of c2
        // and c1 on the day of T + DAY, compared as a set so their order does not matter.
        assertEquals(List.of("{time=2025-12-16, addr=c1}=1.0"), amounts(Hosted.call("continerAggregate", null, 1, TO, FROM, "c1"), "RqRes"));
        assertEquals(Set.of("{time=2025-12-17, addr=c2}=1.0", "{time=2025-12-17, addr=c1}=1.0"),
                Set.copyOf(amounts(Hosted.call("continerAggregate", null, 2, TO, FROM, null), "RqRes")));
    }

    @Test
    void serviceAggregateCountsPerDay() throws Exception {
        // Argument 1 gives svc.a on the day of T and svc.b on the day of T + DAY, where each
        // service's enter record lies; argument 2 over e1 and e3 yields c's failed leave.
        assertEquals(List.of("{time=2025-12-16, service=svc.a}=1.0", "{time=2025-12-17, service=svc.b}=1.0"),
                amounts(Hosted.call("serviceAggregate", null, 1, TO, FROM, "svc.a,svc.b", null), "res"));
        assertEquals(List.of("{time=2025-12-17, service=svc.a}=1.0"), amounts(Hosted.call("serviceAggregate", null, 2, TO, FROM, "svc.a,svc.b", "e1,e3"), "res"));
    }

    @Test
    void logGivesTheRecordsOfOneRequest() throws Exception {
        // Request b's records sorted by time; the projection {"tips":1} keeps tips only, so addr
        // reads null.
        List<Map> res = (List<Map>) Hosted.call("log", null, "b", List.of("time", 1), "{\"tips\":1}");
        assertEquals(List.of("request", "enter", "leave"), res.stream().map(r -> r.get("tips")).collect(Collectors.toList()));
        assertEquals(null, res.get(0).get("addr"));
    }

    @Test
    void trackLogDetailsGivesTheCallTree() throws Exception {
        // From root a the tree lists each node with its parentId taken from the seqId chain: a has
        // none, b's parent is a, and c's is b.
        List<Map> tree = (List<Map>) Hosted.call("trackLogDetails", "a", null);
        assertEquals(List.of("a<null", "b<a", "c<b"), tree.stream().map(n -> n.get("key") + "<" + n.get("parentId")).collect(Collectors.toList()));
        assertEquals(List.of("svc.a", "svc.b", "svc.a"), tree.stream().map(n -> n.get("service")).collect(Collectors.toList()));
    }

    @Test
    void trackLogDetailsParentIdGivesTheRoot() throws Exception {
        // Walking c's seqId chain up through b reaches root a; an unknown reqId gives an empty
        // string.
        assertEquals("a", Hosted.call("trackLogDetailsParentId", null, "c", null, null));
        assertEquals("", Hosted.call("trackLogDetailsParentId", null, "nobody", null, null));
    }
}
