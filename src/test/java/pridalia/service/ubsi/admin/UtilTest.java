/*
 * Unit tests for the admin service's helpers: gate filtering, the singleton check over a container
 * register, nesting menu rules into a tree, reading hex strings, and copying the framework's
 * register into the admin package's own Register types. Each test builds its input through Codec's
 * JSON round trip.
 */
package pridalia.service.ubsi.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pridalia.service.ubsi.admin.util.MenuTreeUtil;
import pridalia.service.ubsi.admin.util.util;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.consumer.Register;

class UtilTest {
    @Test
    void gateFiltersByHostPortAndStatus() throws Exception {
        // The Gson round trip in Codec turns the immutable Map.of entries into mutable maps whose
        // numbers are Doubles, so the next line can put each status back as an int.
        ArrayList gates = Codec.toType(List.of(Map.of("host", "h1", "port", 80, "status", 1), Map.of("host", "h1", "port", 81, "status", 2),
                Map.of("host", "h2", "port", 80, "status", 1)), ArrayList.class);
        gates.forEach(g -> ((Map) g).put("status", ((Double) ((Map) g).get("status")).intValue()));
        // A blank host and status 0 leave all three gates in. The cases below try each filter
        // alone and together; for example, host h1 with status 2 keeps only the second gate.
        assertEquals(3, Util.getGateList(gates, " ", null, 0).size());
        assertEquals(2, Util.getGateList(gates, "h1", null, 0).size());
        assertEquals(2, Util.getGateList(gates, null, "80", 0).size());
        assertEquals(List.of(gates.get(1)), Util.getGateList(gates, "h1", null, 2));
        assertEquals(0, Util.getGateList(gates, "h2", "81", 0).size());
    }

    /**
     * Builds one container per status, named c0, c1 and so on. Each holds singleton service s with
     * that status and non-singleton service plain with status 1.
     */
    private static Map<String, Register.Container> containers(int... statuses) {
        List<String> json = new ArrayList<>();
        for (int i = 0; i < statuses.length; i++)
            json.add("'c" + i + "':{'Services':{'s':{'Singleton':1,'Status':" + statuses[i] + "},'plain':{'Singleton':0,'Status':1}}}");
        return Codec.toType(Hosted.data("{" + String.join(",", json) + "}"), Map.class, String.class, Register.Container.class);
    }

    @Test
    void checkSingletonWantsOneActiveInstance() {
        // Every container has plain at status 1, yet containers(1, -2) passes, so only singleton
        // services count. A -2 instance does not count against the one at status 1, but a -1
        // instance does, and a lone -2 instance is not enough.
        assertTrue(Util.checkSingleton(containers(1)));
        assertTrue(Util.checkSingleton(containers(1, -2)));
        assertFalse(Util.checkSingleton(containers(1, -1)));
        assertFalse(Util.checkSingleton(containers(-2)));
    }

    @Test
    void builTreeNestsByParent() {
        // Rule a has no parent key and d has an empty parent, and both become roots. That gives
        // two roots, with b under a and c under b.
        List<Map> rules = Codec.toType(Hosted.data("{'l':[{'_id':'a'},{'_id':'b','parent':'a'},{'_id':'c','parent':'b'},{'_id':'d','parent':''}]}")
                .get("l"), List.class);
        List<Map> tree = new MenuTreeUtil(rules).builTree();
        assertEquals(2, tree.size());
        Map b = (Map) ((List) tree.get(0).get("children")).get(0);
        assertEquals("b", b.get("_id"));
        assertEquals("c", ((Map) ((List) b.get("children")).get(0)).get("_id"));
        // A leaf still gets an empty children list rather than no key.
        assertEquals(List.of(), tree.get(1).get("children"));
    }

    @Test
    void hexStringToBytesReadsEitherCase() {
        // Hex digits are read in either case, and ff becomes the signed byte -1.
        assertArrayEquals(new byte[]{10, -1, 0x7f}, util.hexStringToBytes("0aFF7f"));
        assertNull(util.hexStringToBytes(""));
    }

    @Test
    void assignCopiesTheRegister() {
        Map<String, Register.Container> reg = Codec.toType(Hosted.data("{'c':{'Deal':7,'Gateway':true,'Overload':2,'Timestamp':99,'Waiting':3,"
                + "'Filters':[{'ClassName':'F','Version':4,'Status':1}],'Services':{'s':{'ClassName':'S','Deal':5,'Version':6,"
                + "'Status':-2,'Singleton':1,'Release':true,'Timeout':true}}}}"), Map.class, String.class, Register.Container.class);
        // The admin package's Register is written out in full because the imported Register is the
        // framework's consumer one.
        pridalia.service.ubsi.admin.Register.Container c = new Util().assign(reg).get("c");
        // Deal and Timestamp come back as longs, and the other counters as ints.
        assertEquals(List.of(7L, true, 2, 99L, 3), List.of(c.getDeal(), c.isGateway(), c.getOverload(), c.getTimestamp(), c.getWaiting()));
        assertEquals(List.of("F", 4, 1), List.of(c.filters.get(0).classname, c.filters.get(0).version, c.filters.get(0).status));
        pridalia.service.ubsi.admin.Register.Service s = c.getServices().get("s");
        assertEquals(List.of("S", 5L, 6, -2, 1, true, true),
                List.of(s.getClassname(), s.getDeal(), s.getVersion(), s.getStatus(), s.getSingleton(), s.isRelease(), s.isTimeout()));
    }
}
