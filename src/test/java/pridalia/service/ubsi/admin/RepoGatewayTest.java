/*
 * Starts a host over jar, service, gate, register, favorite and rule records, then checks the
 * repository, deploy, gateway monitor, web app and rule entries against them. Ages are set
 * relative to one captured now: gates and web apps were active now or 5 s ago, 25 s ago, or 60 s
 * ago. The entries report those ages as different statuses. The data map is kept in a field
 * because check and the gate counters change it in place, and the tests read those changes back.
 */
package pridalia.service.ubsi.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pridalia.ubsi.container.Host;

class RepoGatewayTest {
    private Host host;
    private Map<String, Object> data;

    @BeforeEach
    void start() throws Exception {
        // One instant for all ages, so the 5, 25 and 60 s gaps hold exactly as written.
        long now = System.currentTimeMillis();
        data = Hosted.data("{'jars':[{'_id':1,'group':'g1','artifact':'a1','version':'1.0','tags':['t']},"
                + "{'_id':2,'group':'g1','artifact':'a2','version':'1.0'},{'_id':3,'group':'g2','artifact':'a1','version':'1.0'}],"
                + "'services':[{'_id':1,'jid':1,'name':'s1','jclass':'C1','tags':['x'],'singleton':false},"
                + "{'_id':2,'jid':1,'name':'s2','jclass':'C2','tags':[],'singleton':true},{'_id':3,'jid':2,'name':'s3','jclass':'C3'}],"
                + "'gates':[{'host':'h1','port':80,'group':'g','timeActive':" + (now - 5000) + ",'request':{'svc':{'e1':5,'e2':1,'activeGate':1}}},"
                + "{'host':'h1','port':81,'group':'g','timeActive':" + (now - 25000) + ",'request':{}},"
                + "{'host':'h2','port':80,'group':'g','timeActive':" + (now - 60000) + ",'request':{}}],"
                + "'register':{'container':{'c-live#1':{'Timestamp':" + now + ",'Services':{}}},'restful':{"
                + "'w1':{'gateway':false,'timestamp':" + now + "},'w2':{'gateway':true,'timestamp':" + (now - 25000) + "},"
                + "'w3':{'gateway':false,'timestamp':" + (now - 60000) + "}}},"
                + "'favor':[{'name':'c-live#1','type':'container','app':'app','tags':['core'],'status':9},"
                + "{'name':'c-none#9','type':'container','app':'app','tags':[],'status':9},{'name':'w1','type':'WebApp','app':'app','tags':['web'],'status':0},"
                + "{'name':'w2','type':'WebApp','app':'app','tags':['web','edge'],'status':0},{'name':'w9','type':'WebApp','app':'app','tags':[],'status':0}],"
                + "'rules':[{'_id':'p1','parent':'','name':'buy','target':'order','status':0},{'_id':'p2','parent':'p1','name':'buy big','target':'order','status':0},"
                + "{'_id':'p3','parent':'p2','name':'buy huge','target':'order','status':0},{'_id':'q','parent':'','name':'leave','target':'hr','status':0}]}");
        host = Hosted.start(data);
    }

    @AfterEach
    void close() throws Exception {
        host.close();
    }

    @Test
    void getGroupsOrArtifactListsWithoutRepeats() throws Exception {
        // g1 appears on two jars but only once in the result; naming g1 gives its artifacts a1 and
        // a2.
        assertEquals(List.of("g1", "g2"), List.of((Object[]) Hosted.call("getGroupsOrArtifact", (Object) null)));
        assertEquals(List.of("a1", "a2"), List.of((Object[]) Hosted.call("getGroupsOrArtifact", "g1")));
    }

    @Test
    void deployGivesTheLinesOfEachTarget() throws Exception {
        // Jar 1 has services s1 and s2, so each target gets an opening line and one line per
        // service: three per target and six for two, with h2#2's opening at index 3 and its s1
        // line at 4.
        List<String> lines = (List<String>) Hosted.call("deploy", "h1#1,h2#2", 1);
        assertEquals(6, lines.size());
        assertEquals("容器h2#2开始部署", lines.get(3));
        assertTrue(lines.get(4).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} deploy s1 to h2#2"), lines.get(4));
    }

    @Test
    void checkReportsOrCopiesTheJarToNewVersions() throws Exception {
        // Without versions, check only reports on jar 1.
        Map report = (Map) ((List) Hosted.call("check", 1, null)).get(0);
        assertEquals(List.of("a1", "更新成功"), List.of(report.get("artifact"), report.get("checkJar")));
        // With "2.0#3.0" it appends a jar per version after the three existing ones, carrying jar
        // 1's tags, and copies s1 and s2 onto each new jar, ids 4 and 5.
        List<String> msg = (List<String>) Hosted.call("check", 1, "2.0#3.0");
        assertEquals(6, msg.size(), msg.toString());
        List<Map> jars = (List<Map>) data.get("jars");
        assertEquals(List.of("2.0", "3.0"), jars.subList(3, 5).stream().map(j -> j.get("version")).collect(Collectors.toList()));
        assertEquals(List.of("t"), jars.get(4).get("tags"));
        List<Map> services = ((List<Map>) data.get("services")).subList(3, 7);
        assertEquals(List.of("4:s1:C1:[x]", "4:s2:C2:null", "5:s1:C1:[x]", "5:s2:C2:null"),
                services.stream().map(s -> s.get("jid") + ":" + s.get("name") + ":" + s.get("jclass") + ":" + s.get("tags")).collect(Collectors.toList()));
    }

    private static List<Object> gates(Object[] res) {
        return ((List<Map>) res[1]).stream().map(g -> g.get("host") + ":" + g.get("port") + "=" + g.get("status")).collect(Collectors.toList());
    }

    @Test
    void listMonitorGivesStatusFiltersAndCounts() throws Exception {
        // Gates for h1: the one active 5 s ago has status 1 and counts as normal; the one active
        // 25 s ago has status 3 and counts as delay.
        Object[] byHost = (Object[]) Hosted.call("listMonitor", null, null, "h1", null, 0, 0, 0);
        assertEquals(List.of("h1:80.0=1", "h1:81.0=3"), gates(byHost));
        assertEquals(Map.of("total", 2, "normal", 1, "delay", 1, "invalid", 0), byHost[2]);
        // Port 80 covers h1:80 and h2:80; h2:80, inactive for 60 s, has status 2 and counts as
        // invalid, and the page holds just that gate.
        Object[] byPort = (Object[]) Hosted.call("listMonitor", null, null, null, "80", 2, 0, 0);
        assertEquals(List.of(1, List.of("h2:80.0=2"), Map.of("total", 2, "normal", 1, "delay", 0, "invalid", 1)),
                List.of(byPort[0], gates(byPort), byPort[2]));
    }

    @Test
    void getAccessGetWayGivesPerIntervalCounts() throws Exception {
        // A ServiceEntry of its own lets the test take gateway rounds on demand, each recording
        // the gates' current request counters.
        ServiceEntry timer = new ServiceEntry();
        timer.accessGetWay();
        long between = System.currentTimeMillis();
        Thread.sleep(5);
        Map counters = (Map) ((Map) ((Map) ((List) data.get("gates")).get(0)).get("request")).get("svc");
        // Raising e1 from 5 to 9 in the shared data between the rounds makes the later round's
        // curCount 4, the rise since the round before.
        counters.put("e1", 9L);
        timer.accessGetWay();
        List<List<Map>> later = (List) Hosted.call("getAccessGetWay", between);
        // Only the round after between is returned, and the unfiltered list ends with that same
        // round.
        assertEquals(1, later.size());
        Map gate = later.get(0).get(0);
        assertEquals(List.of("h1", 4L, 10L), List.of(gate.get("host"), gate.get("curCount"), gate.get("count")));
        List all = (List) Hosted.call("getAccessGetWay", (Object) null);
        assertEquals(later.get(0), all.get(all.size() - 1));
    }

    @Test
    void getWebAppListGivesStatusTagsAndCounts() throws Exception {
        // Three web apps, w1 active now, w2 25 s ago and w3 60 s ago, one in each of ZC, YC and
        // SX; w2 reports csstatus 1, and filter "0" leaves only w1.
        Map all = (Map) Hosted.call("getWebAppList", 10, 1, null, null, null);
        assertEquals(List.of(3L, 1L, 1L, 1L, 1L), List.of(all.get("TotalAmount"), all.get("ZCAmount"), all.get("YCAmount"), all.get("SXAmount"), all.get("KZFAmount")));
        assertEquals(1L, ((Map) ((Map) all.get("WebApp")).get("w2")).get("csstatus"));
        assertEquals(List.of("w1"), List.copyOf(((Map) ((Map) Hosted.call("getWebAppList", 10, 1, "0", null, null)).get("WebApp")).keySet()));
        // Tags come from the favorite records: only w2 carries edge, so both the total and the
        // list shrink to it.
        Map edge = (Map) Hosted.call("getWebAppList", 10, 1, null, null, "edge");
        assertEquals(List.of(1L, List.of("w2")), List.of(edge.get("TotalAmount"), List.copyOf(((Map) edge.get("WebApp")).keySet())));
    }

    @Test
    void listGivesLiveStatusOfContainersAndWebApps() throws Exception {
        // Statuses are worked out live rather than taken from the stored 9 and 0: registered or
        // fresh entries give 0, w2 at 25 s gives 1, and c-none#9 and w9, absent from the register,
        // give 5.
        List res = (List) Hosted.call("list", "app", null, null, null, null, 0, 0);
        assertEquals(5, res.get(0));
        assertEquals(List.of("c-live#1=0", "c-none#9=5", "w1=0", "w2=1", "w9=5"),
                ((List<Map>) res.get(1)).stream().map(i -> i.get("name") + "=" + i.get("status")).collect(Collectors.toList()));
    }

    @Test
    void listRuleBuildsTheTree() throws Exception {
        // Rule q targets hr, so only p1 roots the order tree, with p2 below it and p3 below p2,
        // linked by parent.
        List<Map> tree = (List<Map>) Hosted.call("listRule", null, "order", null, null, null, 0, 0);
        assertEquals(1, tree.size());
        Map p2 = ((List<Map>) tree.get(0).get("children")).get(0);
        assertEquals(List.of("p2", "p3"), List.of(p2.get("_id"), ((List<Map>) p2.get("children")).get(0).get("_id")));
    }
}
