/*
 * Serves administrative entry points marked @USEntry: most build a command array, send it to
 * another service with ctx.request, wait through setTimeout and call, convert the reply with
 * Codec.toType and reshape it into maps or lists. Log searches and statistics assemble
 * MongoDB-style filters and aggregation stages as JSON text and parse them with Gson before
 * sending. Monitoring views class containers, web apps and gateways by the seconds since their
 * last timestamp and page the results in memory. access and accessGetWay compare against static
 * previous snapshots and append the differences to static histories that getAccess and
 * getAccessGetWay read, so the first call of each only seeds its snapshot.
 */
package pridalia.service.ubsi.admin;

import com.auth0.jwt.exceptions.JWTDecodeException;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import pridalia.service.ubsi.admin.util.JwtUtil;
import pridalia.service.ubsi.admin.util.MenuTreeUtil;
import pridalia.service.ubsi.admin.util.SortMapByKey;
import pridalia.service.ubsi.admin.util.util;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.Crypto;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.ServiceContext;

/**
 * Declares no instance fields, so every instance behaves alike. The static snapshots and histories
 * below are shared across all instances, including the extra instance that check creates.
 */
public class ServiceEntry {
    /**
     * Timeout handed to setTimeout on jar listings, gateway listings, deploys, login steps, menu
     * lookups, trace lookups and service aggregation. Many other calls pass 300, and several count
     * and aggregate calls set no timeout at all.
     */
    private static final int CStimeout = 50000;
    /**
     * Name of the service that receives every user, role and ACL command issued here: listUser,
     * getUser, setUser, getRoles, getRoleTree, getUserAcl, listAcl, addAcl and setAcl. Login's
     * hasUser, authUser and getConfig go to a separate auth service, and sessions go to a session
     * service.
     */
    private static final String USER_SERVICE = "pridalia.common.user";
    /**
     * Previous container register as converted by util.assign. access() subtracts each Deal
     * counter in it from the current one to get the amount handled since the last call, then
     * replaces it with a fresh conversion. While it is empty, the next access() call only fills it
     * and records nothing.
     */
    static Map<String, Register.Container> sreg = new HashMap<String, Register.Container>();
    /**
     * History of per-call delta maps from access(), oldest first. A map is appended while the size
     * is at most 1440; otherwise the oldest is removed first, so the list settles at 1441 entries.
     * getAccess returns it directly or filtered by timestamp.
     */
    static List<Map<String, Register.Container>> access = new ArrayList<Map<String, Register.Container>>();
    /**
     * Service asked for listGates by both listMonitor and _listMonitor.
     */
    private static final String GATEWAY_SERVICE = "pridalia.ubsi.gateway";
    /**
     * Gateway list produced by the last setData run, raw-typed. setData looks up each gateway in
     * it by host and port to subtract old request counters from new ones. It stays empty until the
     * first accessGetWay call that finds gateways, and that call records nothing else.
     */
    private static ArrayList saccess = new ArrayList();
    /**
     * History of gateway snapshots appended by accessGetWay, with the same 1441-entry bound as
     * access. Each element is the list setData returned for one call. getAccessGetWay filters the
     * elements by the time stamped on their first gateway.
     */
    private static ArrayList<ArrayList> accessGetWay = new ArrayList<ArrayList>();

    /*
    查询jar包列表
    */
    @USEntry(tips = "group为null,返回全部goup数组，group不为空返回对应的artifact数组", params = {
            @USParam(name = "group", tips = "Jar包的GroupID，null表示不限"),
    },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Object[] getGroupsOrArtifact(ServiceContext ctx, String group) {
        // With a non-empty group, asks the repo service to listJar for that group and collects
        // each jar's artifact. With a null or empty group, it lists every jar and collects each
        // jar's group. Both replies are read as [count, list of jar maps]. A null reply gives an
        // empty array. Any exception, for example a first element that is not a Double, gives
        // null.
        try {
            String _group = null;
            ArrayList res = new ArrayList();
            if (!"".equals(group) && null != group) {
                // The command array keeps the listJar argument order. The two branches differ only
                // in the group slot, which is null in the call below.
                Context context = ctx.request("pridalia.ubsi.repo",
                        new Object[]{"listJar", group, null, null, null, 0, 0});
                Object[] jars_a = Codec.toType(
                        context.setTimeout(CStimeout).call(), Object[].class);
                // The first element is unboxed through a double cast because converted numbers
                // arrive as Double. A count of zero skips the list cast, so an empty repository
                // yields an empty array.
                if (null != jars_a && (double) jars_a[0] > 0) {
                    List<Map> listjar = (List<Map>) jars_a[1];
                    if (listjar.size() > 0) {
                        for (int i = 0; i < listjar.size(); i++) {
                            Map jar = listjar.get(i);
                            // Each listed jar contributes one entry, so the same artifact name can
                            // appear several times before the call below.
                            res.add(jar.get("artifact"));
                        }
                    }
                }
            } else {
                Context context = ctx.request("pridalia.ubsi.repo",
                        new Object[]{"listJar", null, null, null, null, 0, 0});
                Object[] jars = Codec.toType(
                        context.setTimeout(CStimeout).call(), Object[].class);
                if (null != jars && (double) jars[0] > 0) {
                    List<Map> listjar = (List<Map>) jars[1];
                    if (listjar.size() > 0) {
                        for (int i = 0; i < listjar.size(); i++) {
                            Map jar = listjar.get(i);
                            res.add(jar.get("group"));
                        }
                    }
                }

            }
            // The return value is ignored, so only the changes util.removeDuplicateWithOrder makes
            // to res itself reach the returned array. For groups a, a, b the list holds three
            // entries when it is passed in.
            util.removeDuplicateWithOrder(res);
            return res.toArray();
        } catch (Exception e) {
            // The exception is swallowed without printing, unlike most entries here, so a caller
            // sees only the null.
            return null;
        }
    }
    /*
     获取随机数
     */
    @USEntry(tips = "生产验证码",
            params = {},
            timeout = 100,
            result = "本轮处理的结果描述")
    public String getRandom(ServiceContext ctx) {
        // Produces a four-digit code and its expiry, joined by a comma: the digits come first,
        // then the local time one minute from now in yyyy-MM-dd HH:mm:ss. login later reads a
        // value named sxTime with the same pattern and rejects it once the current second is past
        // it. The two methods meet only through what the caller passes in data.
        try {
            Random random = new Random();
            String sRand = "";
            // Each digit is drawn separately from 0 to 9, so leading zeros are kept and the code
            // is always exactly four characters. Draws of 0, 4, 2 and 7 give 0427. A new Random
            // instance is created on each call.
            for (int i = 0; i < 4; i++) {
                String rand = String.valueOf(random.nextInt(10));
                sRand += rand;
            }
            Calendar calendar = Calendar.getInstance();
            // Adding one minute to the current calendar sets the expiry. The formatted value drops
            // milliseconds, so login's comparison works at whole seconds.
            calendar.add(Calendar.MINUTE, 1);
            Date date = calendar.getTime();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            return sRand + "," + time;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 网关的信息
     */

    @USEntry(tips = "查询网关运行监控",
            params = {
                    @USParam(name = "group", tips = "网关所属的分组ID，null表示不限"),
                    @USParam(name = "sortby", tips = "排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
                    @USParam(name = "host", tips = "主机地址，null表示不限"),
                    @USParam(name = "port", tips = "主机端口，null表示不限"),
                    @USParam(name = "status", tips = "状态,0不限1运行2未运行3超时"),
                    @USParam(name = "skip", tips = "跳过的数量"),
                    @USParam(name = "limit", tips = "返回的数量，0表示不限"),
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Object[] listMonitor(ServiceContext ctx, String group, List sortby,
                                String host, String port, int status, int skip, int limit) {
        // Lists gateways from GATEWAY_SERVICE with the caller's group, sortby, skip and limit,
        // stamps each with a health status, and returns [filtered count, filtered list, count
        // map]. skip and limit travel to listGates, while host, port and status are applied here
        // afterwards by Util.getGateList. When the reply's first element is null or not positive,
        // all three slots stay null. Exceptions return null.
        try {
            Context context = ctx.request(GATEWAY_SERVICE, new Object[]{"listGates",
                    group, sortby, skip, limit});
            Object[] res = Codec.toType(context.
                    setTimeout(CStimeout).call(), Object[].class);
            Object[] ret = new Object[3];
            ArrayList retList = new ArrayList();
            // Only the first element is checked, not res itself. A Double count is required for
            // the cast.
            if (null != res[0] && (double) res[0] > 0) {
                Map<String, Integer> count = new HashMap<>();
                int Total = 0;
                int Normal = 0;
                int Delay = 0;
                int Invalid = 0;
                ArrayList gates = (ArrayList) res[1];
                // Held as a double so the subtraction with the Double timeActive stays in floating
                // point. Dividing by 1000 turns the millisecond difference into seconds.
                double currTime = System.currentTimeMillis();
                for (int i = 0; i < gates.size(); i++) {
                    Map map = (Map) gates.get(i);
                    Double ta = (Double) map.get("timeActive");
                    // Worked example: a gateway last active 25000 ms ago gives s = 25.0, which
                    // falls in the middle band and gets status 3.
                    Double s = (currTime - ta) / 1000;
                    // Bands: under 20 seconds is status 1, from 20 up to 30 is status 3, and 30 or
                    // more is status 2. The status is written into the reply map itself, so
                    // retList and the filtered list share these maps.
                    if (s < 20) {
                        map.put("status", 1);
                    } else if (s >= 20 && s < 30) {
                        map.put("status", 3);
                    } else if (s >= 30) {
                        map.put("status", 2);
                    }
                    retList.add(map);
                }
                //列表里的内容
                ArrayList gateList = Util.getGateList(retList, host, port, status);
                ret[0] = gateList.size();
                ret[1] = gateList;
                for (int i = 0; i < gateList.size(); i++) {
                    Map map = (Map) gateList.get(i);
                    Double ta = (Double) map.get("timeActive");
                    Double s = (currTime - ta) / 1000;
                    if (s < 20) {
                        Normal++;
                    } else if (s >= 20 && s < 30) {
                        Delay++;
                    } else if (s >= 30) {
                        Invalid++;
                    }
                    Total++;
                }
                // Each count starts again from the unfiltered retList, so the counts describe all
                // listed gateways matching host and port regardless of the caller's status. The
                // values are 0 for total, 1 for normal, 2 for invalid and 3 for delay, matching
                // the status codes set above.
                count.put("total", Util.getGateList(retList, host, port, 0).size());
                count.put("normal", Util.getGateList(retList, host, port, 1).size());
                count.put("invalid", Util.getGateList(retList, host, port, 2).size());
                count.put("delay", Util.getGateList(retList, host, port, 3).size());
                ret[2] = count;
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * 检查用户权限
     */
    @USEntry(tips = "检查用户权限",
            params = {
                    @USParam(name = "logintoken", tips = "logintoken"),
                    @USParam(name = "key", tips = "key值"),
                    @USParam(name = "domain", tips = "数据域"),
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map checkAuth(ServiceContext ctx, String logintoken, String key, String domain) {
        // Answers whether the token's user may perform key in domain, as a map with code, message
        // and datas. A null token returns code 500 at once. Otherwise the username claim is read
        // from the verified token and passed with key and domain to util.xxzckAuth: true gives 200
        // with datas "true", false gives 401 with "false". Any exception, including a token
        // JwtUtil.verifyJWT rejects, returns null instead of a code, so callers must treat null
        // separately from 401.
        String account = "";

        String token = logintoken;
        /**
         *token判断逻辑
         */
        Map map = new HashMap();
        if (token == null) {
            map.put("code", 500);
            map.put("message", "暂无登录,请重新登陆！");
            map.put("datas", "");
            return map;
        }
        try {
            // login passes a map with a username entry to JwtUtil.createJWT, and this line reads a
            // claim of that name back.
            account = JwtUtil.verifyJWT(token).getClaim("username").asString();
            if (util.xxzckAuth(ctx, account, key, domain) == true) {
                map.put("code", 200);
                map.put("message", "有此操作权限");
                map.put("datas", "true");
            } else {
                map.put("code", 401);
                map.put("message", "对不起，您暂无此操作权限！");
                map.put("datas", "false");
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Searches run-log entries. It builds one filter from the time window and the optional type,
     * addr, tips, tag and app values, sends count and then find with that same filter through
     * filterId, and returns {res: the requested page, rescount: the total matching}. Because count
     * receives no skip or limit, rescount covers every match, which lets a caller page through
     * res. Any failure, such as a non-numeric type, returns null.
     */
    @USEntry(tips = "查询服务运行日志列表",
            params = {
                    @USParam(name = "StartTime", tips = "开始时间戳"),
                    @USParam(name = "EndTime", tips = "结束时间戳"),
                    @USParam(name = "addr", tips = "应用位置，可以为null"),
                    @USParam(name = "tag", tips = "应用分类"),
                    @USParam(name = "type", tips = "日志类型"),
                    @USParam(name = "app", tips = "应用ID，可以为null"),
                    @USParam(name = "tips", tips = "日志说明，可以为null"),
                    @USParam(name = "filterId", tips = "过滤器ID，可以为null"),
                    @USParam(name = "sort", tips = "排序方式(MongoDB语法)，可以为null"),
                    @USParam(name = "fields", tips = "返回的字段(MongoDB语法)，可以为null"),
                    @USParam(name = "skip", tips = "跳过的数量"),
                    @USParam(name = "limit", tips = "返回的数量，0表示不限")
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map find(ServiceContext ctx, Long StartTime, Long EndTime, String addr, String tag, String type, String app, String tips
            , String filterId, List sort, String fields, int skip, int limit) {
        try {
            Gson gson = new Gson();
            Map<String, Object> _query = new HashMap<>();
            String json = "";
            List orlist = new ArrayList();
            // type is a comma list of integers, and each trimmed part becomes one {"type":n}
            // object. For "1, 3" orlist holds two strings, and the list's toString renders them as
            // [{"type":1}, {"type":3}]. That is valid JSON because every element is already a JSON
            // object.
            if (type != null && type != "null" && type != "") {
                List lis = Arrays.asList(type.split(","));
                for (int i = 0; i < lis.size(); i++) {
                    orlist.add("{\"type\":" + Integer.parseInt(((String) lis.get(i)).trim()) + "}");
                }
            }
            List list = new ArrayList();
            if (addr != null && addr != "null" && addr != "") {
                // Values go inside single quotes after escape. Gson parses leniently, so
                // single-quoted strings and unquoted keys in these templates are accepted.
                String _addr = "{\"addr\":\'" + escape(addr) + "\'}";
                list.add(_addr);
            }
            if (tips != null && tips != "null" && tips != "") {
                String _tips = "{\"tips\":\'" + escape(tips) + "\'}";
                list.add(_tips);
            }
            if (tag != null && tag != "null" && tag != "") {
                String _tag = "{\"tag\":\'" + escape(tag) + "\'}";
                list.add(_tag);
            }
            if (app != null && app != "null" && app != "") {
                String _app = "{\"app\":\'" + escape(app) + "\'}";
                list.add(_app);
            }
            // The four branches cover every combination of empty and non-empty lists, so json is
            // always set. Example: type "2" and app "x" give the time range plus
            // "$and":[{"app":'x'}] and "$or":[{"type":2}]. All text filters must then match, while
            // any one type suffices.
            if (list.size() == 0 && orlist.size() == 0) {
                // EndTime fills $gte and StartTime fills $lte. A null Long is concatenated as the
                // word null, which parses as a JSON null.
                json = "{\"time\":{ \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}";
            } else if (orlist.size() > 0 && list.size() == 0) {
                json = "{\"time\":{ \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + orlist + "}";
            } else if (orlist.size() == 0 && list.size() > 0) {
                json = "{\"time\":{ \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$and\":" + list + "}";
            } else if (orlist.size() > 0 && list.size() > 0) {
                json = "{\"time\":{ \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$and\":" + list + ",\"$or\":" + orlist + "}";
            }
            // Parsing with HashMap as the target turns the text into nested maps and lists. Gson
            // reads every number as a Double, so type 2 reaches the logger as 2.0.
            _query = gson.fromJson(json, _query.getClass());
            Map<String, Object> _fields = null;
            // fields is an optional projection in JSON text. When it is null, find receives null
            // in the projection slot.
            if (null != fields) {
                _fields = new HashMap<>();
                _fields = gson.fromJson(fields, _fields.getClass());
            }
            Context contextcount = ctx.request("pridalia.ubsi.logger", new Object[]{"count", filterId, _query});
            // The count call sets no timeout, unlike the find call below, which passes 300.
            long rescount = Codec.toType(contextcount.call(), long.class);

            Context context = ctx.request("pridalia.ubsi.logger",
                    new Object[]{"find", filterId, _query, sort, skip, limit, _fields});
            // sort, skip and limit are passed through unchanged, and only this call carries them.
            List res = Codec.toType(context.setTimeout(300).call(), List.class);
            Map<String, Object> datamap = new HashMap<>();
            datamap.put("res", res);
            datamap.put("rescount", rescount);

            return datamap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Searches container log entries that carry tips "leave" and type -6 inside the time window.
     * Type 1 keeps all of them and type 2 keeps only those whose body.resCode is not 0. Container,
     * a comma list, restricts addr to an $or of exact matches. reqID, when given, adds an exact
     * body.reqId condition. Returns {res, rescount} like find, or null on failure.
     */
    @USEntry(tips = "查询容器日志列表",
            params = {
                    @USParam(name = "StartTime", tips = "开始时间戳(可以为null)"),
                    @USParam(name = "EndTime", tips = "结束时间戳(可以为null)"),
                    @USParam(name = "filterId", tips = "过滤器ID，可以为null"),
                    @USParam(name = "sort", tips = "排序方式(MongoDB语法)，可以为null"),
                    @USParam(name = "fields", tips = "返回的字段(MongoDB语法)，可以为null"),
                    @USParam(name = "skip", tips = "跳过的数量"),
                    @USParam(name = "limit", tips = "返回的数量，0表示不限"),
                    @USParam(name = "Container", tips = "Container(多个以,号连接)"),
                    @USParam(name = "type", tips = "1:所有，2:失败"),
                    @USParam(name = "reqID", tips = "请求ID")

            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map findContainerLogList(ServiceContext ctx, Long StartTime, Long EndTime
            , String filterId, List sort, String fields, int skip, int limit, String Container, int type, String reqID) {
        try {
            String ss = "";
            Gson gson = new Gson();
            Map<String, Object> _query = new HashMap<>();

            if (Container != null && Container != "null" && Container != "") {
                List arr = new ArrayList();
                // Each comma part becomes an exact {"addr":'name'} match. "a,b" gives
                // [{"addr":'a'}, {"addr":'b'}], which $or joins so that either container matches.
                String[] namelist = Container.split(",");
                for (int i = 0; i < namelist.length; i++) {
                    String ma = "{\"addr\":\'" + escape(namelist[i]) + "\'}";
                    arr.add(ma);
                }
                // Only types 1 and 2 build a filter. Any other type leaves ss empty. With a reqID,
                // the substring below then throws and the method returns null. Without one, Gson
                // returns null for the empty text, so the logger receives a null filter.
                if (type == 1) {
                    ss = "{ \"tips\":\"leave\",\"type\":-6,\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + arr + "}";

                } else if (type == 2) {
                    ss = "{ \"tips\":\"leave\",\"type\":-6,\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + arr + "}";

                }

            } else {
                if (type == 1) {
                    ss = "{ \"tips\":\"leave\",\"type\":-6,\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}";
                } else if (type == 2) {
                    ss = "{ \"tips\":\"leave\",\"type\":-6,\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}";
                }

            }
            String query = "";
            if (reqID != null && reqID != "null" && reqID != "") {
                String reqss = "\"body.reqId\":\'" + escape(reqID) + "\'";
                // The reqId condition is spliced in right after the opening brace: ss.substring(0,
                // 1) is the brace, and the rest of ss follows a comma. For reqID r1, the text
                // therefore starts {"body.reqId":'r1', and continues with the original conditions.
                query = ss.substring(0, 1) + reqss + "," + ss.substring(1, ss.length());

            } else {
                query = ss;
            }

            _query = gson.fromJson(query, _query.getClass());

            Map<String, Object> _fields = null;
            if (null != fields) {
                _fields = new HashMap<>();
                _fields = gson.fromJson(fields, _fields.getClass());
            }

            Context contextcount = ctx.request("pridalia.ubsi.logger", new Object[]{"count", filterId, _query});
            long rescount = Codec.toType(contextcount.call(), long.class);

            Context context = ctx.request("pridalia.ubsi.logger",
                    new Object[]{"find", filterId, _query, sort, skip, limit, _fields});
            List res = Codec.toType(context.setTimeout(300).call(), List.class);
            Map<String, Object> datamap = new HashMap<>();
            datamap.put("res", res);
            datamap.put("rescount", rescount);

            return datamap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Searches web-app log entries with tips "result" and type -6 inside the time window; type 2
     * narrows them to a non-zero body.resCode. A comma list in Webapp becomes an $or of exact addr
     * matches. Without it, addr must match the regular expression http:, which MongoDB applies as
     * a substring match, so any address containing http: qualifies. The reqID splice, the count
     * and find calls and the result shape are the same as in findContainerLogList.
     */
    @USEntry(tips = "查询Webapp日志列表",
            params = {
                    @USParam(name = "StartTime", tips = "开始时间戳(可以为null)"),
                    @USParam(name = "EndTime", tips = "结束时间戳(可以为null)"),
                    @USParam(name = "filterId", tips = "过滤器ID，可以为null"),
                    @USParam(name = "sort", tips = "排序方式(MongoDB语法)，可以为null"),
                    @USParam(name = "fields", tips = "返回的字段(MongoDB语法)，可以为null"),
                    @USParam(name = "skip", tips = "跳过的数量"),
                    @USParam(name = "limit", tips = "返回的数量，0表示不限"),
                    @USParam(name = "Webapp", tips = "Webapp(多个以,号连接)"),
                    @USParam(name = "type", tips = "1:所有，2:失败"),
                    @USParam(name = "reqID", tips = "请求ID")

            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map findWebappLogList(ServiceContext ctx, Long StartTime, Long EndTime
            , String filterId, List sort, String fields, int skip, int limit, String Webapp, int type, String reqID) {
        try {
            String ss = "";
            Gson gson = new Gson();
            Map<String, Object> _query = new HashMap<>();

            if (Webapp != null && Webapp != "null" && Webapp != "") {
                List arr = new ArrayList();
                String[] namelist = Webapp.split(",");
                for (int i = 0; i < namelist.length; i++) {
                    String ma = "{\"addr\":\'" + escape(namelist[i]) + "\'}";
                    arr.add(ma);
                }

                // With names given, addr is matched exactly and the http: pattern is not applied.
                if (type == 1) {
                    ss = "{ \"tips\":\"result\",\"type\":-6,\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + arr + "}";

                } else if (type == 2) {
                    ss = "{ \"tips\":\"result\",\"type\":-6,\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + arr + "}";

                }

            } else {
                if (type == 1) {
                    // $regex is written as an unquoted key, which the lenient Gson parse accepts.
                    // The other keys stay quoted.
                    ss = "{\"addr\":{$regex:\"http:\"}, \"tips\":\"result\",\"type\":-6,\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}";
                } else if (type == 2) {
                    ss = "{ \"addr\":{$regex:\"http:\"},\"tips\":\"result\",\"type\":-6,\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}";
                }

            }
            String query = "";
            if (reqID != null && reqID != "null" && reqID != "") {
                String reqss = "\"body.reqId\":\'" + escape(reqID) + "\'";
                query = ss.substring(0, 1) + reqss + "," + ss.substring(1, ss.length());

            } else {
                query = ss;
            }

            _query = gson.fromJson(query, _query.getClass());

            Map<String, Object> _fields = null;
            if (null != fields) {
                _fields = new HashMap<>();
                _fields = gson.fromJson(fields, _fields.getClass());
            }

            Context contextcount = ctx.request("pridalia.ubsi.logger", new Object[]{"count", filterId, _query});
            long rescount = Codec.toType(contextcount.call(), long.class);

            Context context = ctx.request("pridalia.ubsi.logger",
                    new Object[]{"find", filterId, _query, sort, skip, limit, _fields});
            List res = Codec.toType(context.setTimeout(300).call(), List.class);
            Map<String, Object> datamap = new HashMap<>();
            datamap.put("res", res);
            datamap.put("rescount", rescount);

            return datamap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts web-app log entries per day and address through the logger's aggregate command. Type
     * 1 counts tips "request" entries and type 2 counts tips "result" entries with a non-zero
     * body.resCode; both keep only addresses matching http: inside the time window. The pipeline
     * runs $match, then $project to a day string, then $group by day and addr with a count, then
     * $sort by day ascending. Any other type returns {RqRes: []} without a call, and a failure
     * returns null.
     */
    @USEntry(tips = "webApp日志的聚合查询",
            params = {
                    @USParam(name = "filterId", tips = "过滤器ID，可以为null"),
                    @USParam(name = "type", tips = "请求次数：1  失败统计：2 "),
                    @USParam(name = "StartTime", tips = "开始时间戳"),
                    @USParam(name = "EndTime", tips = "结束时间戳"),
                    @USParam(name = "WebApp", tips = "WebApp(多个容器名以,号连接)"),

            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map webAppAggregate(ServiceContext ctx, String filterId, int type, Long StartTime, Long EndTime
            , String WebApp) {
        try {

            Gson gson = new Gson();

            List RqRes = new ArrayList();
            List Rqpipeline = new ArrayList();

            if (type == 1) {

                //请求次数
                if (WebApp != "" && WebApp != null) {
                    List list = new ArrayList();
                    String tip = "";

                    if (WebApp != null && WebApp != "null" && WebApp != "") {
                        tip = "request";
                        // Each comma part becomes an exact addr match, and the parts are joined by
                        // $or in the stage below.
                        String[] WebAppNamelist = WebApp.split(",");
                        for (int i = 0; i < WebAppNamelist.length; i++) {
                            String ma = "{\"addr\":\'" + escape(WebAppNamelist[i]) + "\'}";
                            list.add(ma);
                        }

                    }

                    // With names given, both the exact addr list and the http: pattern must hold,
                    // because $match combines its top-level conditions.
                    String rqss = "{\"$match\" : {\"addr\":{$regex:\"http:\"}, \"tips\":\'" + tip + "\',\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + list + "}}";
                    Rqpipeline.add(rqss);


                } else {
                    // Without names, only the http: pattern limits addr. The unquoted time key is
                    // accepted by the lenient parse.
                    String rqss = "{\"$match\" : {\"addr\":{$regex:\"http:\"}, \"tips\":\"request\",time : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}}";
                    Rqpipeline.add(rqss);

                }
                // $toDate turns the numeric time into a date, $add with a single operand returns
                // that date unchanged, and $dateToString formats it as %Y-%m-%d. Two entries at
                // different hours of one day therefore get the same dt. time is kept with value 1
                // and addr is copied.
                String Rqss1 = "{\"$project\":{\"addr\":\"$addr\",\"time\":1,\"dt\":{\"$dateToString\":{\"format\":\"%Y-%m-%d\",\"date\":{\"$add\":[{\"$toDate\":  \"$time\"}]}}}}}";
                // Groups by the pair (dt, addr) and counts documents. Three matched entries for
                // one address on one day become a single row with _id {time: that day, addr} and
                // amount 3.
                String Rqss2 = "{\"$group\":{\"_id\":{\"time\":\"$dt\",\"addr\":\"$addr\"},\"amount\":{\"$sum\":1}}}";
                // Sorting only on _id.time leaves the order of addresses within one day to the
                // server.
                String Rqss3 = "{\"$sort\":{\"_id.time\":1}}";
                Rqpipeline.add(Rqss1);
                Rqpipeline.add(Rqss2);
                Rqpipeline.add(Rqss3);
                // The list's toString joins the stage strings into one JSON array. The TypeToken
                // makes Gson return each stage as a Map, which is the form sent to aggregate.
                List<Map> _Rqpipeline = gson.fromJson(Rqpipeline.toString(),
                        new TypeToken<List<Map>>() {
                        }.getType());
                // No timeout is set on this call, unlike serviceAggregate.
                Context RqContext = ctx.request("pridalia.ubsi.logger", new Object[]{"aggregate", filterId, _Rqpipeline});
                RqRes = Codec.toType(RqContext.call(), List.class);


            } else if (type == 2) {
                //失败请求次数

                if (WebApp != "" && WebApp != null) {
                    List list = new ArrayList();
                    String tip = "";

                    if (WebApp != null && WebApp != "null" && WebApp != "") {
                        tip = "result";
                        String[] WebAppNamelist = WebApp.split(",");
                        for (int i = 0; i < WebAppNamelist.length; i++) {
                            String ma = "{\"addr\":\'" + escape(WebAppNamelist[i]) + "\'}";
                            list.add(ma);
                        }
                    }
                    // Failure counting reads tips "result" entries with a non-zero body.resCode
                    // instead of tips "request".
                    String rqss = "{\"$match\" : { \"addr\":{$regex:\"http:\"},\"tips\":\'" + tip + "\',\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + list + "}}";
                    Rqpipeline.add(rqss);


                } else {

                    String rqss = "{\"$match\" : {\"addr\":{$regex:\"http:\"}, \"tips\":\"result\",\"body.resCode\":{\"$ne\":0},time : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}}";
                    Rqpipeline.add(rqss);


                }
                String Rqss1 = "{\"$project\":{\"addr\":\"$addr\",\"time\":1,\"dt\":{\"$dateToString\":{\"format\":\"%Y-%m-%d\",\"date\":{\"$add\":[{\"$toDate\":  \"$time\"}]}}}}}";
                String Rqss2 = "{\"$group\":{\"_id\":{\"time\":\"$dt\",\"addr\":\"$addr\"},\"amount\":{\"$sum\":1}}}";
                String Rqss3 = "{\"$sort\":{\"_id.time\":1}}";
                Rqpipeline.add(Rqss1);
                Rqpipeline.add(Rqss2);
                Rqpipeline.add(Rqss3);
                List<Map> _Rqpipeline = gson.fromJson(Rqpipeline.toString(),
                        new TypeToken<List<Map>>() {
                        }.getType());
                Context RqContext = ctx.request("pridalia.ubsi.logger", new Object[]{"aggregate", filterId, _Rqpipeline});
                RqRes = Codec.toType(RqContext.call(), List.class);
            }
            Map<String, Object> datamap = new HashMap<>();
            datamap.put("RqRes", RqRes);
            return datamap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Produces per-day counts for container log entries, grouped by day and addr with the same
     * $project, $group and $sort stages as webAppAggregate. Type 1 counts tips "enter" entries and
     * type 2 counts tips "leave" entries whose body.resCode is not 0. No http: pattern is applied,
     * and RqName, a comma list, restricts addr to exact matches. Other types return {RqRes: []},
     * and failures return null.
     */
    @USEntry(tips = "容器日志的聚合查询",
            params = {
                    @USParam(name = "filterId", tips = "过滤器ID，可以为null"),
                    @USParam(name = "type", tips = "请求次数：1  失败统计：2 "),
                    @USParam(name = "StartTime", tips = "开始时间戳"),
                    @USParam(name = "EndTime", tips = "结束时间戳"),
                    @USParam(name = "RqName", tips = "容器名(多个容器名以,号连接)"),

            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map continerAggregate(ServiceContext ctx, String filterId, int type, Long StartTime, Long EndTime
            , String RqName) {
        try {

            Gson gson = new Gson();

            List RqRes = new ArrayList();
            List Rqpipeline = new ArrayList();
            if (type == 1) {

                //请求次数
                if (RqName != "" && RqName != null) {
                    List list = new ArrayList();
                    String tip = "";

                    if (RqName != null && RqName != "null" && RqName != "") {
                        tip = "enter";
                        String[] RqNamelist = RqName.split(",");
                        for (int i = 0; i < RqNamelist.length; i++) {
                            String ma = "{\"addr\":\'" + escape(RqNamelist[i]) + "\'}";
                            list.add(ma);
                        }

                    }

                    // The $or over exact addr matches sits beside tips and time in one $match, so
                    // an entry must satisfy all three.
                    String rqss = "{\"$match\" : { \"tips\":\'" + tip + "\',\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + list + "}}";
                    Rqpipeline.add(rqss);


                } else {
                    String rqss = "{\"$match\" : { \"tips\":\"enter\",time : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}}";
                    Rqpipeline.add(rqss);

                }
                String Rqss1 = "{\"$project\":{\"addr\":\"$addr\",\"time\":1,\"dt\":{\"$dateToString\":{\"format\":\"%Y-%m-%d\",\"date\":{\"$add\":[{\"$toDate\":  \"$time\"}]}}}}}";
                String Rqss2 = "{\"$group\":{\"_id\":{\"time\":\"$dt\",\"addr\":\"$addr\"},\"amount\":{\"$sum\":1}}}";
                String Rqss3 = "{\"$sort\":{\"_id.time\":1}}";
                Rqpipeline.add(Rqss1);
                Rqpipeline.add(Rqss2);
                Rqpipeline.add(Rqss3);
                List<Map> _Rqpipeline = gson.fromJson(Rqpipeline.toString(),
                        new TypeToken<List<Map>>() {
                        }.getType());
                Context RqContext = ctx.request("pridalia.ubsi.logger", new Object[]{"aggregate", filterId, _Rqpipeline});
                RqRes = Codec.toType(RqContext.call(), List.class);


            } else if (type == 2) {
                //失败请求次数

                if (RqName != "" && RqName != null) {
                    List list = new ArrayList();
                    String tip = "";

                    if (RqName != null && RqName != "null" && RqName != "") {
                        tip = "leave";
                        String[] RqNamelist = RqName.split(",");
                        for (int i = 0; i < RqNamelist.length; i++) {
                            String ma = "{\"addr\":\'" + escape(RqNamelist[i]) + "\'}";
                            list.add(ma);
                        }

                    }
                    String rqss = "{\"$match\" : { \"tips\":\'" + tip + "\',\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + list + "}}";
                    Rqpipeline.add(rqss);


                } else {

                    String rqss = "{\"$match\" : { \"tips\":\"leave\",\"body.resCode\":{\"$ne\":0},time : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}}";
                    Rqpipeline.add(rqss);


                }
                String Rqss1 = "{\"$project\":{\"addr\":\"$addr\",\"time\":1,\"dt\":{\"$dateToString\":{\"format\":\"%Y-%m-%d\",\"date\":{\"$add\":[{\"$toDate\":  \"$time\"}]}}}}}";
                String Rqss2 = "{\"$group\":{\"_id\":{\"time\":\"$dt\",\"addr\":\"$addr\"},\"amount\":{\"$sum\":1}}}";
                String Rqss3 = "{\"$sort\":{\"_id.time\":1}}";
                Rqpipeline.add(Rqss1);
                Rqpipeline.add(Rqss2);
                Rqpipeline.add(Rqss3);
                List<Map> _Rqpipeline = gson.fromJson(Rqpipeline.toString(),
                        new TypeToken<List<Map>>() {
                        }.getType());
                Context RqContext = ctx.request("pridalia.ubsi.logger", new Object[]{"aggregate", filterId, _Rqpipeline});
                RqRes = Codec.toType(RqContext.call(), List.class);
            }
            Map<String, Object> datamap = new HashMap<>();
            datamap.put("RqRes", RqRes);
            return datamap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns every log entry whose body.reqId equals reqId, using filterId, sort and the optional
     * projection. skip and limit are sent as 0, which the annotations of the other entries
     * describe as no limit. Returns the raw list, or null on failure.
     */
    @USEntry(tips = "日志详情的聚合查询",
            params = {
                    @USParam(name = "filterId", tips = "过滤器ID，可以为null"),
                    @USParam(name = "reqId", tips = "请求ID"),
                    @USParam(name = "sort", tips = "排序方式(MongoDB语法)，可以为null"),
                    @USParam(name = "fields", tips = "返回的字段(MongoDB语法)，可以为null"),
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public List log(ServiceContext ctx, String filterId, String reqId, List sort, String fields) {
        try {

            Gson gson = new Gson();
            // escape keeps a quote or backslash in reqId from ending the single-quoted value. A
            // null reqId becomes the text null inside the quotes.
            String query = "{ \"body.reqId\":\'" + escape(reqId) + "\'}";
            Map<String, Object> _query = new HashMap<>();
            _query = gson.fromJson(query, _query.getClass());

            Map<String, Object> _fields = null;
            if (null != fields) {
                _fields = new HashMap<>();
                _fields = gson.fromJson(fields, _fields.getClass());
            }

            Context context = ctx.request("pridalia.ubsi.logger",
                    new Object[]{"find", filterId, _query, sort, 0, 0, _fields});
            List res = Codec.toType(context.setTimeout(CStimeout).call(), List.class);

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the call tree under reqId by delegating to PtreeRecursionDataList, which queries with
     * a null filterId. Whatever the helper returns is passed on, including its own null on
     * failure.
     */
    @USEntry(tips = "日志跟踪查询",
            params = {
                    @USParam(name = "reqId", tips = "跟节点Id"),
                    @USParam(name = "sort", tips = "排序方式(MongoDB语法)，可以为null"),
            },
            timeout = 60,
            result = "本轮处理的结果描述")
    public List trackLogDetails(ServiceContext ctx, String reqId, List sort) {
        try {
            return PtreeRecursionDataList(ctx, reqId, sort);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Walks from reqId up to the root request. It looks up the first request entry (type -6, tips
     * "request") whose body.reqId is reqId and, when that entry's body.seqId is set, repeats with
     * that seqId. Example: C records seqId B, B records A, and A records none, so starting at C
     * returns A after three lookups. An id with no entry returns "", and that "" becomes the whole
     * result when a parent record is missing. Failures return null.
     */
    @USEntry(tips = "日志跟踪查询-得到跟节点",
            params = {
                    @USParam(name = "filterId", tips = "过滤器ID，可以为null"),
                    @USParam(name = "reqId", tips = "请求ID"),
                    @USParam(name = "sort", tips = "排序方式(MongoDB语法)，可以为null"),
                    @USParam(name = "fields", tips = "返回的字段(MongoDB语法)，可以为null"),
            },
            timeout = 60,
            result = "本轮处理的结果描述")
    public String trackLogDetailsParentId(ServiceContext ctx, String filterId, String reqId, List sort, String fields) {
        try {
            Gson gson = new Gson();
            Map<String, Object> _fields = null;
            if (null != fields) {
                _fields = new HashMap<>();
                _fields = gson.fromJson(fields, _fields.getClass());
            }
            Map<String, Object> _query = new HashMap<>();
            String reqs = "{\"type\" : -6, \"tips\":\"request\",\"body.reqId\":\'" + escape(reqId) + "\'}";
            _query = gson.fromJson(reqs, _query.getClass());
            Context context = ctx.request("pridalia.ubsi.logger",
                    new Object[]{"find", filterId, _query, sort, 0, 0, _fields});
            List res = Codec.toType(context.setTimeout(CStimeout).call(), List.class);
            if (res.size() == 0) {
                return "";
            } else {
                // Only the first entry in sort order is used when several requests share the id.
                Map resmap = (Map) res.get(0);
                Map bodymap = (Map) resmap.get("body");
                String seqId = (String) bodymap.get("seqId");
                if (seqId == null || seqId == "" || "null".equals(seqId) || "".equals(seqId)) {
                    return reqId;
                } else {
                    // The recursion passes "" for fields, which Gson parses to null, so deeper
                    // lookups request no projection. Each level adds one remote find and one stack
                    // frame.
                    return trackLogDetailsParentId(ctx, filterId, seqId, sort, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Searches service log entries with tips "leave" and type -6 inside the time window; type 2
     * narrows them to a non-zero body.resCode. ServiceName and entry are comma lists matched
     * exactly against body.service and body.entry. reqID is spliced in as in findContainerLogList.
     * Returns {res, rescount}, or null on failure.
     */
    @USEntry(tips = "查询日志列表",
            params = {
                    @USParam(name = "StartTime", tips = "开始时间戳(可以为null)"),
                    @USParam(name = "EndTime", tips = "结束时间戳(可以为null)"),
                    @USParam(name = "filterId", tips = "过滤器ID，可以为null"),
                    @USParam(name = "sort", tips = "排序方式(MongoDB语法)，可以为null"),
                    @USParam(name = "fields", tips = "返回的字段(MongoDB语法)，可以为null"),
                    @USParam(name = "skip", tips = "跳过的数量"),
                    @USParam(name = "limit", tips = "返回的数量，0表示不限"),
                    @USParam(name = "ServiceName", tips = "服务名(多个服务名以,号连接)"),
                    @USParam(name = "entry", tips = "接口名称(多个接口名称以,号连接)"),
                    @USParam(name = "type", tips = "1:所有，2:失败"),
                    @USParam(name = "reqID", tips = "请求ID")

            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map findLogList(ServiceContext ctx, Long StartTime, Long EndTime
            , String filterId, List sort, String fields, int skip, int limit, String ServiceName
            , String entry, int type, String reqID) {
        try {
            String ss = "";
            String entryss = "";
            Gson gson = new Gson();
            Map<String, Object> _query = new HashMap<>();
            List entryarr = new ArrayList();
            // entryss is built here but only read inside the ServiceName branch below, so entry
            // names filter only together with service names.
            if (entry != null && entry != "null" && entry != "") {
                String[] entrynamelist = entry.split(",");
                for (int i = 0; i < entrynamelist.length; i++) {
                    String ma = "{\"body.entry\":\'" + escape(entrynamelist[i]) + "\'}";
                    entryarr.add(ma);
                }
                entryss = "{\"$or\" : " + entryarr + "}";
            }
            if (ServiceName != null && ServiceName != "null" && ServiceName != "") {
                List arr = new ArrayList();
                String[] namelist = ServiceName.split(",");
                for (int i = 0; i < namelist.length; i++) {
                    String ma = "{\"body.service\":\'" + escape(namelist[i]) + "\'}";
                    arr.add(ma);
                }
                if (entry != null && entry != "null" && entry != "") {
                    // With both lists, the services' $or and the entries' $or go into one $and, so
                    // an entry must match one service and one entry name. Example: ServiceName
                    // "a,b" and entry "e" give $and:[{$or:[a, b]}, {$or:[e]}] over body.service
                    // and body.entry.
                    arr = List.of("{\"$or\" : " + arr + "}", entryss);
                    if (type == 1) {
                        ss = "{ \"tips\":\"leave\",\"type\":-6,\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$and\":" + arr + "}";

                    } else if (type == 2) {
                        ss = "{\"body.resCode\":{\"$ne\":0},\"tips\":\"leave\",\"type\":-6,\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$and\":" + arr + "}";

                    }

                } else {
                    if (type == 1) {
                        // Service names alone sit in a top-level $or next to tips, type and time.
                        ss = "{ \"tips\":\"leave\",\"type\":-6,\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + arr + "}";

                    } else if (type == 2) {
                        ss = "{ \"body.resCode\":{\"$ne\":0},\"tips\":\"leave\",\"type\":-6,\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + arr + "}";

                    }

                }
            } else {
                if (type == 1) {
                    ss = "{ \"tips\":\"leave\",\"type\":-6,\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}";
                } else if (type == 2) {
                    ss = "{ \"tips\":\"leave\",\"type\":-6,\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}";
                }

            }
            String query = "";
            if (reqID != null && reqID != "null" && reqID != "") {
                String reqss = "\"body.reqId\":\'" + escape(reqID) + "\'";
                query = ss.substring(0, 1) + reqss + "," + ss.substring(1, ss.length());

            } else {
                query = ss;
            }

            _query = gson.fromJson(query, _query.getClass());

            Map<String, Object> _fields = null;
            if (null != fields) {
                _fields = new HashMap<>();
                _fields = gson.fromJson(fields, _fields.getClass());
            }

            Context contextcount = ctx.request("pridalia.ubsi.logger", new Object[]{"count", filterId, _query});
            long rescount = Codec.toType(contextcount.call(), long.class);

            Context context = ctx.request("pridalia.ubsi.logger",
                    new Object[]{"find", filterId, _query, sort, skip, limit, _fields});
            List res = Codec.toType(context.setTimeout(300).call(), List.class);
            Map<String, Object> datamap = new HashMap<>();
            datamap.put("res", res);
            datamap.put("rescount", rescount);

            return datamap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts service log entries per day and service through aggregate. Type 1 counts tips "enter"
     * entries and type 2 counts tips "leave" entries with a non-zero body.resCode. ServiceName and
     * entry narrow the $match the same way as in findLogList. The later stages project
     * body.service as service along with the day string, group by (day, service) with a count, and
     * sort by day. Returns {res: rows}, or null on failure.
     */
    @USEntry(tips = "服务日志的聚合查询",
            params = {
                    @USParam(name = "filterId", tips = "过滤器ID，可以为null"),
                    @USParam(name = "type", tips = "请求次数：1  失败统计：2"),
                    @USParam(name = "StartTime", tips = "开始时间戳(可以为null)"),
                    @USParam(name = "EndTime", tips = "结束时间戳(可以为null)"),
                    @USParam(name = "ServiceName", tips = "服务名(多个服务名以,号连接)"),
                    @USParam(name = "entry", tips = "接口名称(多个接口名称以,号连接)"),


            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map serviceAggregate(ServiceContext ctx, String filterId, int type, Long StartTime, Long EndTime
            , String ServiceName, String entry) {
        try {

            String ss = "";
            List pipeline = new ArrayList();
            String entryss = "";
            if (entry != null && entry != "null" && entry != "") {
                List entryarr = new ArrayList();
                String[] entrynamelist = entry.split(",");
                for (int i = 0; i < entrynamelist.length; i++) {
                    String ma = "{\"body.entry\":\'" + escape(entrynamelist[i]) + "\'}";
                    entryarr.add(ma);

                }
                entryss = "{\"$or\" : " + entryarr + "}";
            }
            if (ServiceName != null && ServiceName != "null" && ServiceName != "") {
                List arr = new ArrayList();
                String[] namelist = ServiceName.split(",");
                for (int i = 0; i < namelist.length; i++) {
                    String ma = "{\"body.service\":\'" + escape(namelist[i]) + "\'}";
                    arr.add(ma);
                }
                if (entry != null && entry != "null" && entry != "") {
                    arr = List.of("{\"$or\" : " + arr + "}", entryss);
                    if (type == 1) {
                        ss = "{\"$match\" : { \"tips\":\"enter\",\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$and\":" + arr + "}}";

                    } else if (type == 2) {
                        ss = "{\"$match\" : {\"tips\":\"leave\",\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$and\":" + arr + "}}";

                    }

                } else {
                    if (type == 1) {
                        ss = "{\"$match\" : { \"tips\":\"enter\",\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + arr + "}}";

                    } else if (type == 2) {
                        ss = "{\"$match\" : { \"tips\":\"leave\",\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " },\"$or\":" + arr + "}}";

                    }

                }

                // ss is appended either here or in the else branch, so the $match is always the
                // first stage.
                pipeline.add(ss);

            } else {
                if (type == 1) {
                    ss = "{\"$match\" : { \"tips\":\"enter\",\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}}";
                } else if (type == 2) {
                    ss = "{\"$match\" : { \"tips\":\"leave\",\"body.resCode\":{\"$ne\":0},\"time\" : { \"$gte\" : " + EndTime + ", \"$lte\" : " + StartTime + " }}}";
                }
                pipeline.add(ss);
            }
            // Unlike the web-app and container versions, the projection keeps body.service, so
            // groups are per service name rather than per addr.
            String ss1 = "{\"$project\":{\"service\":\"$body.service\",\"time\":1,\"dt\":{\"$dateToString\":{\"format\":\"%Y-%m-%d\",\"date\":{\"$add\":[{\"$toDate\":\"$time\"}]}}}}}";
            String ss2 = "{\"$group\":{\"_id\":{\"time\":\"$dt\",\"service\":\"$service\"},\"amount\":{\"$sum\":1}}}";
            String ss3 = "{\"$sort\":{\"_id.time\":1}}";
            pipeline.add(ss1);
            pipeline.add(ss2);
            pipeline.add(ss3);
            Gson gson = new Gson();
            List<Map> _pipeline = gson.fromJson(pipeline.toString(),
                    new TypeToken<List<Map>>() {
                    }.getType());
            Context context = ctx.request("pridalia.ubsi.logger", new Object[]{"aggregate", filterId, _pipeline});
            List res = Codec.toType(context.setTimeout(CStimeout).call(), List.class);


            Map<String, Object> datamap = new HashMap<>();
            datamap.put("res", res);

            return datamap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Authenticates a user in domain and, on success, opens a session and returns a token. It
     * rejects an expired code window from data.sxTime with 402, checks that the account exists
     * with hasUser, sends a password digest to authUser, and then acts on the numeric status in
     * the reply's first element. Status 0 opens a session, stores role ids in it and returns
     * logintoken, loginuser, loginrole, loginroleId, txFlag and 200. Status 3 sets the user's
     * status to 1. Status 4 returns a token without a session. Every other status returns 401. Any
     * exception returns null.
     */
    @USEntry(tips = "登录接口",
            params = {
                    @USParam(name = "data", tips = "用户名，密码"),
                    @USParam(name = "domain", tips = "数据域"),
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map login(ServiceContext ctx, Map<String, String> data, String domain) {
        try {
            Map ret = new HashMap();
            // sxTime is read before the null check below, so a null data map fails here and the
            // method returns null. A missing sxTime makes the parse throw, with the same result.
            String sxTime = data.get("sxTime");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            // Formatting now and parsing it back drops the milliseconds, so both calendars compare
            // at whole seconds in the same pattern. Example: now at 12:00:30.700 against an sxTime
            // of 12:00:30 compares as equal and passes; one second later compareTo is positive and
            // the request gets 402.
            String currentTime = simpleDateFormat.format(date);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar1.setTime(dateFormat.parse(currentTime));
            calendar2.setTime(dateFormat.parse(sxTime));
            int comparison = calendar1.compareTo(calendar2);
            if (comparison > 0) {
                ret.put("code", 402);
                ret.put("message", "验证码有效时间失效！请重新输入验证码！");
                return ret;
            }

            Map user = new HashMap();
            if (data == null) {
                ret.put("code", 402);
                ret.put("message", "用户名或密码不正确，请重新输入！");

                return ret;
            }
            String username = data.get("username");
            String password = data.get("password");
            Context context = ctx.request("pridalia.user.auth", new Object[]{
                    "hasUser", "account", username, domain, null});
            // The reply is cast straight to Boolean. A null reply throws on unboxing and the
            // method returns null.
            Boolean hasUser = (Boolean) context.setTimeout(CStimeout).call();
            if (!hasUser) {
                ret.put("code", 402);
                ret.put("message", "用户名或密码不正确，请重新输入！");
                return ret;

            }
            // password is read as a hex string and decoded with util.hexStringToBytes. The bytes
            // are encrypted with SM4 in ECB mode under key and then hashed with SM3, and authUser
            // receives both the digest and the key.
            byte[] hash = util.hexStringToBytes(password);
            // SM4 key placeholder
            byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0};
            byte[] op = Crypto.sm4EncryptEcb(hash, key);
            byte[] mm = Crypto.sm3Digest(op);
            Context context1 = ctx.request("pridalia.user.auth", new Object[]{
                    "authUser", "account", username, mm, key, domain});
            // re[0] is cast to int, so the auth reply must carry an Integer there. re[1] is read
            // only for status 0.
            Object[] re = (Object[]) context1.setTimeout(CStimeout).call();
            if (re.length > 0) {
                int i = (int) re[0];
                if (i == 0) {
                    Map userMap = (Map) re[1];
                    String userId = (String) userMap.get("_id");

                    // passTime and the current time go to util.getTimeF, and the result is
                    // compared with the domain's passTimeout from getConfig. Example: passTimeout
                    // 90 and a result of 86 leave 4, which is at most 5, so txFlag is true. A
                    // passTimeout of 0 leaves txFlag false.
                    Long passTime = (Long) userMap.get("passTime");
                    Long dayLong = util.getTimeF(System.currentTimeMillis(), passTime);

                    Context contextPass = ctx.request("pridalia.user.auth", new Object[]{
                            "getConfig", domain});
                    Map rePass = (Map) contextPass.setTimeout(CStimeout).call();
                    Integer passTimeout = (Integer) rePass.get("passTimeout");

                    Boolean tixFlag = false;
                    if (passTimeout != 0) {
                        tixFlag = (passTimeout - dayLong) <= 5;
                    }

                    // The session is opened for userId in domain with 1800 as its third argument.
                    // The returned id goes into the session data call, the token and loginroleId.
                    Context openSessionC = ctx.request("pridalia.user.session", new Object[]{
                            "open", userId, domain, 1800});
                    String openSessionId = (String) openSessionC.setTimeout(CStimeout).call();
                    // Role ids come from a separate listUser and getRoles lookup by account. They
                    // are stored under roles in the session's data map.
                    List roleId = getUserRoleId(ctx, username, domain);
                    Map dataMap = new HashMap();
                    dataMap.put("roles", roleId);
                    Context setSessionC = ctx.request("pridalia.user.session", new Object[]{
                            "set", openSessionId, domain, userId, dataMap});
                    Boolean setSessionflag = (Boolean) setSessionC.setTimeout(CStimeout).call();
                    // A false reply stops login with 401 before any token is made.
                    if (!setSessionflag) {
                        ret.put("code", 401);
                        ret.put("message", "当前会话不存在！");
                        return ret;
                    }
                    List loginToken = new ArrayList();
                    // loginroleId carries [domain, session id], not role ids. Role names go to
                    // loginrole.
                    loginToken.add(domain);
                    loginToken.add(openSessionId);
                    user.put("username", username);
                    user.put("sessionId", openSessionId);

                    // The token's claims map holds username and the session id, and 1800000000L is
                    // passed as JwtUtil.createJWT's first argument.
                    String token = JwtUtil.createJWT(1800000000L, user);
                    ret.put("logintoken", token);
                    ret.put("loginuser", data.get("username"));
                    List roleNames = getUserRoleName(ctx, username, domain);
                    ret.put("loginrole", roleNames);
                    ret.put("loginroleId", loginToken);
                    ret.put("txFlag", tixFlag);
                    ret.put("code", 200);
                    return ret;

                } else if (i == 3) {
                    // Status 3: the account is looked up by name and its status is set to 1
                    // through setUser. The reply then reports 401 with flag 3.
                    ret.put("message", "密码失败次数过多，请联系管理员！");
                    ret.put("flag", 3);
                    String _name = null;
                    Set<String> _types = null;
                    Set<String> _tags = null;
                    Set<String> _roles = null;

                    Gson gson = new Gson();

                    Map<String, Object> map = new HashMap<>();

                    map.put("account", username);

                    // HashMap.toString gives {account=<username>}. Gson's lenient parser reads
                    // that back as a one-key map, because it accepts = between key and value and
                    // also accepts unquoted text.
                    map = gson.fromJson(map.toString(), map.getClass());

                    Context contextlist = ctx.request(USER_SERVICE, new Object[]{
                            "listUser", _name, _types, _tags, _roles, domain,
                            map, pridalia.ubsi.common.Util.toList(new Object[]{"account", 1}), 0, 0});
                    Object[] reslist = Codec.toType(contextlist.setTimeout(CStimeout).call()
                            , Object[].class);
                    List list = new ArrayList<>();
                    list = (List) reslist[1];
                    Map<String, Object> rolesmap = new HashMap<>();
                    // The first user returned is taken. An empty list throws here, and the method
                    // returns null without reporting a status.
                    rolesmap = (Map<String, Object>) list.get(0);
                    String userId = (String) rolesmap.get("_id");

                    Map<String, Object> mapStatus = new HashMap<>();
                    mapStatus.put("status", 1);
                    Context contextstatus = ctx.request(USER_SERVICE, new Object[]{
                            "setUser", userId, mapStatus});

                    String res = Codec.toType(contextstatus.setTimeout(CStimeout).call(), String.class);
                    ret.put("code", 401);
                    return ret;


                } else if (i == 4) {


                    // Status 4 issues a token carrying only the username, without opening a
                    // session.
                    user.put("username", username);
                    String token = JwtUtil.createJWT(1800000000L, user);
                    ret.put("logintoken", token);
                    ret.put("message", "密码逾期未修改，请立即修改密码！");
                    ret.put("flag", 4);
                    ret.put("code", 401);
                    return ret;


                } else if (i == 5) {
                    ret.put("message", "认证时间间隔太短！");
                    ret.put("flag", 5);
                    ret.put("code", 401);
                    return ret;

                } else if (i == 6) {
                    ret.put("message", "成功认证的时间间隔太长！");
                    ret.put("flag", 6);
                    ret.put("code", 401);
                    return ret;

                } else {
                    // Any other status, including 1 and 2, is reported as a wrong user name or
                    // password.
                    ret.put("code", 401);
                    ret.put("message", "用户名或密码不正确，请重新输入！");
                    return ret;
                }
            } else {
                // An empty reply array is the only case answered with 400.
                ret.put("code", 400);
                ret.put("message", "登录失败,认证服务未返回");
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /*
      查询用户的菜单栏
     */
    @USEntry(
            tips = "查询用户左侧菜单栏",
            params = {
                    @USParam(name = "logintoken", tips = "token"),
                    @USParam(name = "username", tips = "用户名"),
                    @USParam(name = "domain", tips = "数据域"),
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public List getMenu(ServiceContext ctx, String logintoken, String username, String domain) {
        // Returns the menu keys the token's user may see, as [code, payload]. A null token gives
        // [500, message], and a token whose username claim differs from username gives [501,
        // message]. The super user, or any user holding the system role, gives [200, "system"].
        // Otherwise the result is [200, keys], with one key per ACL entry of each matching user.
        // Token errors from JwtUtil.verifyJWT propagate to the caller; other failures return null.
        String account = "";
        String token = logintoken;
        /**
         *token判断逻辑
         */
        ArrayList listmessage = new ArrayList<>();
        if (token == null) {
            listmessage.add(500);
            listmessage.add("暂无登录,请重新登陆！");
            return listmessage;
        }

        // Only JWTDecodeException is named here, and it is rethrown. Every exception from
        // verifyJWT therefore leaves the method instead of being turned into null by the try
        // below.
        try {
            account = JwtUtil.verifyJWT(token).getClaim("username").asString();
        } catch (JWTDecodeException j) {
            throw j;
        }
        try {
            if (!account.equals(username)) {
                listmessage.add(501);
                listmessage.add("非法访问,请重新登陆！");
                return listmessage;
            } else {
                // username is lower-cased before the comparison with util.SUPERUSER, so the super
                // user matches in any letter case. SUPERUSER itself is compared as it is.
                if (util.SUPERUSER.equals(username.toLowerCase())) {
                    listmessage.add(200);
                    listmessage.add("system");
                    return listmessage;

                }
                Map<String, Object> usermap = new HashMap<>();

                // The account filter is stored as JSON text, and the map's toString wraps it. For
                // bob the text is {account={"$eq": 'bob'}}, which the lenient parse turns into
                // account mapped to {$eq: bob}.
                String _account = "{\"$eq\": '" + escape(username) + "'}";
                usermap.put("account", _account);

                Gson gson = new Gson();
                usermap = gson.fromJson(usermap.toString(), usermap.getClass());

                //根据账号查询角色
                Context userContext = ctx.request(USER_SERVICE, new Object[]{
                        "listUser", null, null, null, null, domain,
                        usermap, null, 0, 0});
                Object[] res = Codec.toType(userContext.setTimeout(CStimeout).call(), Object[].class);
                ArrayList keys = new ArrayList();
                // res[1] is the user list. A reply with one element or fewer leaves keys empty and
                // still answers 200.
                if (res.length > 1) {
                    ArrayList<Map> list = Codec.toType(res[1], ArrayList.class);
                    for (Map user : list) {
                        String userId = (String) user.get("_id");
                        // A user without a roles list makes contains throw, and the method returns
                        // null.
                        List listRoles = (List) user.get("roles");
                        if (listRoles.contains("system")) {
                            listmessage.add(200);
                            listmessage.add("system");
                            return listmessage;
                        }
                        //根据userId查询ACL
                        Context aclContext = ctx.request(USER_SERVICE, new Object[]{
                                "getUserAcl", userId, null, null, domain});
                        Map acls = (Map) aclContext.setTimeout(CStimeout).call();
                        Set<String> aclKeys = acls.keySet();
                        // ACL keys are split on ':' and the second part is kept, so a key a:b
                        // contributes b. A key without ':' throws, and the method returns null.
                        // Keys from several users are appended without removing duplicates.
                        for (String q : aclKeys) {
                            String[] c = q.split(":");
                            keys.add(c[1]);
                        }
                    }
                }

                listmessage.add(200);
                listmessage.add(keys);
                return listmessage;

            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists approval rules from the approval service and returns them as a tree built by
     * MenuTreeUtil. status is parsed to an Integer when it is neither null, "null" nor empty, and
     * is sent as null otherwise; a non-numeric status throws and returns null. The reply's second
     * element is the rule list. An empty rule list gives an empty result list.
     */
    @USEntry(
            tips = "审批管理-查询审批规则",
            params = {
                    @USParam(name = "name", tips = "规则名字(模糊查询)，null表示不限"),
                    @USParam(name = "target", tips = "审批对象类型ID，null表示不限"),
                    @USParam(name = "parent", tips = "父规则ID，null表示不限，\"\"表示null"),
                    @USParam(name = "status", tips = "状态，null表示不限，0:正常，xx:不正常"),
                    @USParam(name = "sortby", tips = "排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
                    @USParam(name = "skip", tips = "跳过的数量"),
                    @USParam(name = "limit", tips = "返回的数量，0表示不限"),
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public List listRule(ServiceContext ctx, String name, String target, String parent, String status
            , List sortby, int skip, int limit) {
        try {
            List<Map> menuList = new ArrayList<>();
            Integer sta = null;
            if (status != null && !"null".equals(status) && !"".equals(status)) {
                sta = Integer.parseInt(status);
            } else {
                sta = null;
            }
            Context context = ctx.request("pridalia.common.approval",
                    new Object[]{"listRule", name, target, parent, sta, sortby, skip, limit});
            List<Map> reslist = Codec.toType(context.setTimeout(CStimeout).call()
                    , ArrayList.class);
            List list = (ArrayList) reslist.get(1);
            if (list.size() > 0) {
                MenuTreeUtil menuTree = new MenuTreeUtil(list);
                //构建树菜单
                menuList = menuTree.builTree();
            }
            return menuList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
    /*
     部署容器
     */
    @USEntry(
            tips = "服务仓库-微服务查询-部署提交",
            params = {
                    @USParam(name = "targets", tips = "Container的主机#端口号,多个用,连接"),
                    @USParam(name = "sid", tips = "微服务ID"),
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public List deploy(ServiceContext ctx, String targets, int sid) {
        // Deploys service sid to each target in turn and returns a progress log. targets is a
        // comma list of host#port. Each target gets a start line, then the lines in the second
        // element of the repo service's deploy reply. After each target the thread sleeps 5000 ms,
        // including after the last, so n targets take at least 5n seconds. A malformed target or
        // line throws, and the whole call returns null.
        List<String> res = new ArrayList<>();
        try {
            String[] _targets = targets.split(",");
            for (int x = 0; x < _targets.length; x++) {
                res.add("容器" + _targets[x] + "开始部署");
                String[] target = _targets[x].split("#");
                String host = target[0];
                // A target without # or with a non-numeric port throws here.
                int port = Integer.parseInt(target[1]);
                Context context = ctx.request("pridalia.ubsi.repo", new Object[]{
                        "deploy", host, port, sid
                });
                Object[] r = Codec.toType(context.setTimeout(CStimeout).call(), Object[].class);
                if (null != r) {
                    List<String> list = (List<String>) r[1];
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            String str = list.get(i);
                            // Each line starts with a seconds.milliseconds offset, followed by a
                            // space and text, and tips keeps that space. Example: "2.150 started"
                            // gives an offset of 2 s and 150 ms. The line is rewritten as the
                            // current time plus 2150 ms, formatted with milliseconds in
                            // Asia/Shanghai time, followed by " started".
                            String time = str.substring(0, str.indexOf(" "));
                            String tips = str.substring(str.indexOf(" "));
                            Object[] otime = time.split("\\.");
                            if (otime != null) {
                                long t2 = Long.parseLong((otime[0].toString())); //秒钟
                                long t3 = Long.parseLong(otime[1].toString());  //毫秒
                                // The offset is added to the time this line is processed, not to
                                // the time the deploy began.
                                long t1 = System.currentTimeMillis();
                                long t = t1 + t2 * 1000 + t3;
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                                String fmDate = simpleDateFormat.format(new Date(t));
                                res.add(fmDate + tips);
                            } else {
                                res.add(str);
                            }
                        }
                    }
                }

                Thread.sleep(5000);
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
        更新提交
     */
    @USEntry(
            tips = "服务仓库-微服务查询-更新提交",
            params = {
                    @USParam(name = "jid", tips = "jid"),
                    @USParam(name = "nvers", tips = "新版本号,多个#号隔开"),
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public List check(ServiceContext ctx, int jid, String nvers) throws Exception {
        // Without nvers, re-checks jar jid through the repo service and returns a one-element list
        // holding the jar as a map, with checkJar set to a success text when the check result is
        // empty and to a failure text followed by the result otherwise. With nvers, a # list of
        // versions, it creates one jar per version with the same group, artifact and tags, copies
        // every service of the old jar onto it, and returns one message per step. There is no
        // catch, so exceptions propagate to the caller.
        ServiceEntry rc = new ServiceEntry();
        ArrayList msg = new ArrayList();
        Map cjmap = rc._checkJar(ctx, jid + "");
        // The second _checkJar call's result replaces the first; both calls are sent to the repo
        // service.
        cjmap = rc._checkJar(ctx, jid + "");
        // The check map is keyed by the jid as text, for example "12" for jid 12. An empty string
        // there counts as success below.
        String checkRes = (String) cjmap.get(jid + "");
        Service.Jar jar = rc._getJar(ctx, jid);
        Map resMap = Util.objectToMap(jar);
        if (null != nvers && !"".equals(nvers)) {
            String[] _nvers = nvers.split("#");
            for (int n = 0; n < _nvers.length; n++) {
                String nver = _nvers[n];
                int newjid = 0;
                String tags = null;
                if (null != jar.tags) {
                    Set _tag = jar.tags;
                    List<String> list = new ArrayList<>(_tag);
                    // Tags are joined with # because _addJar splits on #. A set {x, y} travels as
                    // x#y or y#x, depending on the set's iteration order.
                    tags = String.join("#", list);

                }
                int sjid = jar._id;
                newjid = rc._addJar(ctx, jar.group, jar.artifact, nver, tags);
                // A result of 0 from _addJar is treated as failure, and no services are copied for
                // that version.
                if (newjid == 0) {
                    msg.add("新jar创建失败.");
                } else {
                    msg.add("新增Jar成功,Jid=" + newjid);
                    // _listService is called with singleton -1 and with skip and limit 0 to get
                    // every service of the old jar. Its first element is unboxed as a double.
                    Object[] service = rc._listService(ctx, sjid, null, null, -1, 0, 0);
                    if ((double) service[0] > 0) {
                        List<Map> listService = (List<Map>) service[1];
                        if (listService.size() > 0) {
                            for (int i = 0; i < listService.size(); i++) {
                                Map mapService = listService.get(i);
                                String tags_service = null;
                                if (null != mapService.get("tags")) {
                                    ArrayList tagsList = (ArrayList) mapService.get("tags");
                                    tags_service = String.join("#", tagsList);
                                }
                                // Each copied service keeps its name, jclass and tags. The tags go
                                // through the same # join and split as the jar tags.
                                int newsid = rc._addService(ctx, newjid, mapService.get("name").toString(), mapService.get("jclass").toString(), tags_service);
                                msg.add("新增微服务成功,微服务名" + mapService.get("name").toString() + " id=" + newsid);
                            }
                        } else {
                            msg.add("Jar包没有对应的微服务");
                        }
                    }
                }
            }
        } else {
            if ("".equals(checkRes)) {
                resMap.put("checkJar", "更新成功");
            } else {
                resMap.put("checkJar", "更新失败：" + checkRes);
            }

        }
        // msg is empty only when no version message was added. That happens without nvers, or when
        // nvers splits into nothing, such as "#"; in that second case resMap is returned without a
        // checkJar entry.
        if (msg != null && msg.size() == 0) {
            msg.add(resMap);
        }
        return msg;
    }

    /**
     * Pages the registered web apps with counts per health band. Entries come from
     * Service.getRegister and are narrowed by name substring and, when tags are given, by whether
     * the favor service lists the entry under those tags. Each entry is placed in a band by the
     * seconds since its timestamp, and gateway entries also count toward KZFAmount. Returns
     * TotalAmount, ZCAmount (band 0), YCAmount (band 1), SXAmount (band 2), KZFAmount and WebApp,
     * the page of entries keyed by name. Exceptions return null without printing.
     */
    @USEntry(
            tips = "运行监控-webapp发现-查询列表",
            params = {
                    @USParam(name = "pageSize", tips = "页面大小"),
                    @USParam(name = "currentPage", tips = "分页数据"),
                    @USParam(name = "status", tips = "WebApp状态 0：正常，1：延迟，2：失效，4：可转发"),
                    @USParam(name = "name", tips = "URL名称,多个,号隔开,null表示不限"),
                    @USParam(name = "tags", tips = "数据项的标签,多个,号隔开,null表示不限")
            },
            timeout = 100,
            result = "本轮处理的结果描述")
    public Map getWebAppList(ServiceContext ctx, int pageSize, int currentPage
            , String status, String name, String tags) {
        try {
            boolean flag = true;
            Set<String> _tags = null;
            Set<Integer> _status = null;
            long YCAmount = 0;
            long ZCAmount = 0;
            long SXAmount = 0;
            long TotalAmount = 0;
            long KZFAmount = 0;

            Map<String, Service.Register> res = Service.getRegister();
            // Removal goes through the key set's iterator, so it edits the map Service.getRegister
            // returned. An entry stays when its key contains name; for example, name app keeps
            // myapp1 and drops other.
            if (!"".equals(name) && null != name) {
                Iterator<String> it = res.keySet().iterator();
                while (it.hasNext()) {
                    String na = it.next();
                    if (na.contains(name)) {
                        continue;
                    }
                    it.remove();
                }
            }

            Map maplist = new HashMap<>();
            Map TotalMap = new HashMap<>();
            for (String key : res.keySet()) {
                if (!"".equals(tags) && null != tags) {
                    _tags = new HashSet<>(Arrays.asList(tags.split(",")));
                }
                Set<String> _names = new HashSet<>(Arrays.asList(key.split(",")));
                // One favor list call is made per entry, for app "app" and type "WebApp", with the
                // entry key split on commas as the name set. The status filter stays null, and
                // skip and limit are 0.
                Context context = ctx.request("pridalia.common.favor",
                        new Object[]{"list", "app", "WebApp"
                                , _names, _tags, _status, 0, 0});
                Object[] favorRes = Codec.toType(context.setTimeout(300).
                        call(), Object[].class);
                List list = (List) favorRes[1];
                // With tags set, an entry for which the favor service returns nothing is skipped
                // before any counting, so the totals cover only tagged entries. Without tags,
                // every entry is counted.
                if ("".equals(tags) || null == tags) {

                } else {
                    //筛选tag
                    if (list.size() == 0) {

                        continue;
                    }
                }

                List tag = new ArrayList();
                String app = "";
                String type = "";
                Double statu = 0.0;
                Service.Register c = res.get(key);
                // Age in whole seconds by integer division: up to 20 is band 0, 21 to 30 is band
                // 1, and over 30 is band 2. An age of 20.9 s truncates to 20 and is still band 0.
                long timeoutsecond = (System.currentTimeMillis() - c.timestamp) / 1000;
                long _cstatus = -1;
                if (timeoutsecond <= 20) {
                    _cstatus = 0;
                } else if (timeoutsecond > 20 && timeoutsecond <= 30) {
                    _cstatus = 1;
                } else if (timeoutsecond > 30) {
                    _cstatus = 2;
                }
                // flag decides whether the entry is listed. Status 0, 1 or 2 must equal the band,
                // and status 4 selects gateway entries. Example: status "1" with an age of 25 s
                // lists the entry, while an age of 10 s does not. Without a status, flag stays
                // true, so every counted entry is listed.
                if (!"".equals(status) && null != status) {
                    if (Integer.parseInt(status) == _cstatus && _cstatus == 1) {
                        flag = true;
                    } else if (Integer.parseInt(status) == _cstatus && _cstatus == 0) {
                        flag = true;
                    } else if (Integer.parseInt(status) == _cstatus && _cstatus == 2) {
                        flag = true;
                    } else if (Integer.parseInt(status) == 4 && c.gateway != false) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    // The counters run whatever flag is, so the totals describe every entry that
                    // passed the name and tag filters, not only the listed ones.
                    if (c.gateway != false) {
                        KZFAmount++;
                    }
                    if (_cstatus == 1) {
                        YCAmount++;
                    } else if (_cstatus == 0) {
                        ZCAmount++;
                    } else if (_cstatus == 2) {
                        SXAmount++;
                    }

                } else {

                    if (c.gateway != false) {
                        KZFAmount++;
                    }
                    if (_cstatus == 1) {
                        YCAmount++;
                    } else if (_cstatus == 0) {
                        ZCAmount++;
                    } else if (_cstatus == 2) {
                        SXAmount++;
                    }

                }

                TotalAmount++;
                // Favor fields come from the first returned row. Without a row, the entry is still
                // listed with an empty tag list, empty app and type, and status 0.0.
                if (list.size() > 0) {
                    Map map = (Map) list.get(0);
                    tag = (List) map.get("tags");
                    app = (String) map.get("app");
                    type = (String) map.get("type");
                    statu = (Double) map.get("status");
                    if (flag == true) {
                        Map map1 = new HashMap<>();
                        map1.put("timestamp", c.timestamp);
                        map1.put("csstatus", _cstatus);
                        map1.put("tag", tag);
                        map1.put("gateway", c.gateway);
                        map1.put("type", type);
                        map1.put("app", app);
                        map1.put("status", statu);
                        maplist.put(key, map1);
                    }
                } else {

                    if (flag == true) {
                        Map map1 = new HashMap<>();
                        map1.put("timestamp", c.timestamp);
                        map1.put("csstatus", _cstatus);
                        map1.put("tag", tag);
                        map1.put("gateway", c.gateway);
                        map1.put("type", type);
                        map1.put("app", app);
                        map1.put("status", statu);
                        maplist.put(key, map1);
                    }

                }

            }
            // maplist is a HashMap, so the page order follows its iteration order. Each result
            // element is a one-entry map from name to details.
            List result = new ArrayList();
            for (Object key : maplist.keySet()) {
                Map ma = new HashMap();
                ma.put(key, maplist.get(key));
                result.add(ma);
            }
            Map ress = new HashMap();
            if (result != null && result.size() > 0) {
                // currentPage counts from 1. Example: pageSize 10, currentPage 3 and 25 entries
                // start at index 20 and copy entries 20 to 24. A start past the end copies
                // nothing, and a currentPage of 0 or 1 starts at index 0.
                int currIdx = (currentPage > 1 ? (currentPage - 1) * pageSize : 0);

                for (int i = 0; i < pageSize && i < (result.size() - currIdx); i++) {
                    Map data = (Map) result.get(currIdx + i);
                    // The page's one-entry maps are merged into ress, keyed by entry name.
                    ress.putAll(data);
                }

            }
            TotalMap.put("TotalAmount", TotalAmount);
            TotalMap.put("YCAmount", YCAmount);
            TotalMap.put("ZCAmount", ZCAmount);
            TotalMap.put("SXAmount", SXAmount);
            TotalMap.put("KZFAmount", KZFAmount);
            TotalMap.put("WebApp", ress);
            return TotalMap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Invokes any entry of any service on the caller's behalf. values maps parameter names to
     * values and types maps the same names to type names, both as JSON. params becomes [entry,
     * converted values...] in the key order of types. With a target of host#port the call goes
     * directly to that host; otherwise it is routed by service name. On failure the exception
     * object itself is returned, not null.
     */
    @USEntry(
            tips = "运行监控-服务发现-接口查询",
            params = {
                    @USParam(name = "target", tips = "格式ip#prot,为null就是路由方式"),
                    @USParam(name = "service", tips = "服务名,为空就是默认调用容器"),
                    @USParam(name = "entry", tips = "方法名"),
                    @USParam(name = "values", tips = "hashmap格式的json字符串"),
                    @USParam(name = "types", tips = "参数的类型（接口查询中params里的type),hashmap格式的json字符串"),
            },
            timeout = 10,
            result = "本轮处理的结果描述")
    public Object request(ServiceContext ctx, String target, String service, String entry, String values, String types) {
        try {
            Gson gson = new Gson();
            Object res = null;
            List<Object> params = new ArrayList<>();
            params.add(entry);
            // Gson reads JSON objects into LinkedTreeMap, which keeps key order. The order of keys
            // in types therefore fixes the argument order sent to the entry, while the order in
            // values does not matter.
            Map<String, Object> _values = gson.fromJson(values, Map.class);
            Map<String, String> _types = gson.fromJson(types, Map.class);
            if (null != _types) {
                for (Map.Entry<String, String> t : _types.entrySet()) {
                    String typevalue = t.getValue().toLowerCase().trim();
                    // A value whose text is null in any letter case, such as the string "NULL",
                    // becomes a null argument. A JSON null or a missing value makes toString
                    // throw, and the exception is returned.
                    if ("null".equals((_values.get(t.getKey())).toString().toLowerCase())) {
                        params.add(null);
                        continue;
                    }
                    // Gson delivers JSON numbers as Double, so int, long and float are narrowed
                    // from it: 5 arrives as 5.0, and 3.9 becomes 3 for int.
                    if (("int").equals(typevalue) || typevalue == "int") {
                        int _int = ((Double) _values.get(t.getKey())).intValue();
                        params.add(_int);
                    } else if (("long").equals(typevalue)) {
                        long _long = ((Double) _values.get(t.getKey())).longValue();
                        params.add(_long);
                    } else if (("boolean").equals(typevalue)) {
                        // boolean and double values are passed as Gson produced them, as a Boolean
                        // and a Double.
                        params.add(_values.get(t.getKey()));
                    } else if (("float").equals(typevalue)) {
                        float _float = ((Double) _values.get(t.getKey())).floatValue();
                        params.add(_float);
                    } else if (("double").equals(typevalue)) {
                        params.add(_values.get(t.getKey()));
                    } else if (("byte[]").equals(typevalue)) {
                        // byte[] takes the value's text as UTF-8 bytes.
                        params.add((_values.get(t.getKey())).toString().getBytes(StandardCharsets.UTF_8));
                    } else if (("java.lang.Object[]").equals(typevalue)) {
                        // Object[] re-parses the value's text. A JSON array [1,2] arrives as a
                        // list printed as [1.0, 2.0] and comes back as two Doubles.
                        Object[] o = gson.fromJson((_values.get(t.getKey())).toString(), Object[].class);
                        params.add(o);
                    } else {
                        // Other types lose any generic part, so java.util.List<java.lang.String>
                        // becomes java.util.List. The name is then loaded with Class.forName and
                        // the value converted by Codec.toType; an unknown class name throws.
                        String type = t.getValue().replaceAll("\\<.*?>", "");
                        params.add(Codec.toType(_values.get(t.getKey()), Class.forName(type)));
                    }
                }
            }
            // A null service is sent as an empty name.
            if (null == service) {
                service = "";
            }
            Context context = ctx.request(service, params.toArray());

            if (null != target && !"".equals(target)) {
                // A target that does not split into exactly two parts on # is neither called
                // directly nor routed, so res stays null.
                if (target.split("#").length == 2) {
                    res = Codec.toType(context.setTimeout(300).direct(target.split("#")[0], Integer.parseInt(target.split("#")[1])), Object.class);
                }
            } else {
                //根据路由方式调用
                res = Codec.toType(context.setTimeout(300).call(), Object.class);
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }

    }

    /**
     * Finds other containers that register the same service at the same version. In each container
     * from Context.getRegister that has a service map, entries named service with Version equal to
     * the given Version are reported, unless the container is continerName. Each hit becomes
     * {name, clasName, bbh holding the version, continerName}. Entries with an empty name are
     * skipped. There is no try block, so a null continerName throws to the caller once a match is
     * checked.
     */
    @USEntry(
            tips = "运行监控-服务发现-参数配置-查询",
            params = {
                    @USParam(name = "service", tips = "服务名"),
                    @USParam(name = "Version", tips = "版本号"),
                    @USParam(name = "continerName", tips = "容器名称"),


            },
            timeout = 10,
            result = "本轮处理的结果描述")
    public List<Map> queryService(ServiceContext ctx, String service, int Version, String continerName) {
        List res = new ArrayList();
        Map<String, pridalia.ubsi.consumer.Register.Container> reg = Context.getRegister();
        for (String key : reg.keySet()) {
            pridalia.ubsi.consumer.Register.Container c = reg.get(key);
            if (c.Services == null) {
                continue;
            }
            for (String servicekey : c.Services.keySet()) {
                if ("".equals(servicekey)) {
                    continue;
                }
                pridalia.ubsi.consumer.Register.Service ma = c.Services.get(servicekey);
                int Ver = ma.Version;
                if (servicekey != null && servicekey.equals(service) && Ver == Version && !continerName.equals(key)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("name", service);
                    map.put("clasName", ma.ClassName);
                    map.put("bbh", Ver);
                    map.put("continerName", key);
                    res.add(map);
                }

            }

        }
        return res;
    }


    /**
     * Flattens every service of every registered container into rows, filters and counts them, and
     * returns one page. Each row carries classname, deal, release, rqmc (container), status,
     * timeout, version, singleton and fwmc (service name). service is a comma list matched by
     * substring and container is an exact name. Status 2 selects all rows, 1 running ones, 0 not
     * running ones (status 0 or -2) and 3 timed-out ones, and singleton selects rows with that
     * positive value. Returns totAmount, the counters, isSingleton from Util.checkSingleton and
     * data, the page.
     */
    @USEntry(
            tips = "运行监控-服务发现-获取微服务列表",
            params = {
                    @USParam(name = "pageSize", tips = "页面大小"),
                    @USParam(name = "currentPage", tips = "分页数据"),
                    @USParam(name = "status", tips = "运行中的服务:1 , 未运行的服务:0 , 所有服务:2 ,超时：3"),
                    @USParam(name = "singleton", tips = "是否单例:1：是；0 ： 否 ；-1：不限"),
                    @USParam(name = "service", tips = "微服务名"),
                    @USParam(name = "container", tips = "容器名称")


            },
            timeout = 10,
            result = "本轮处理的结果描述")
    public Map getServices(ServiceContext ctx, int pageSize, int currentPage, String status, String singleton
            , String service, String container) {
        try {
            int CSamount = 0;
            int WYXamount = 0;
            int YXamount = 0;
            int amount = 0;
            int dlAmount = 0;
            Map<String, Register.Container> reg = new HashMap<>();
            Map<String, pridalia.ubsi.consumer.Register.Container> _reg = Context.getRegister(Context.REG_CONTAINER,
                    pridalia.ubsi.consumer.Register.Container.class);
            // A local named util shadows the imported util class for the rest of this method. The
            // static Util helpers are still called by class name.
            Util util = new Util();
            boolean isSingleton = Util.checkSingleton(_reg);
            reg = util.assign(_reg);
            Map maplist = new HashMap<>();
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (String key : reg.keySet()) {
                Register.Container c = reg.get(key);
                long timeoutsecond = (System.currentTimeMillis() - c.getTimestamp()) / 1000;
                long _cstatus = -1;
                if (timeoutsecond <= 5) {
                    _cstatus = 0;
                } else if (timeoutsecond > 5 && timeoutsecond <= 10) {
                    _cstatus = 1;
                } else if (timeoutsecond > 10) {
                    _cstatus = 2;
                }
                Map<String, Register.Service> s = c.services;

                SortMapByKey sm = new SortMapByKey();
                Map<String, Register.Service> _s = sm.sortMap(s);
                Set<Map.Entry<String, Register.Service>> set = _s.entrySet();
                Iterator<Map.Entry<String, Register.Service>> iterator = set.iterator();

                while (iterator.hasNext()) {
                    Map<String, Object> map = new HashMap<>();
                    Map.Entry<String, Register.Service> entry = iterator.next();
                    map.put("classname", entry.getValue().getClassname());
                    map.put("deal", entry.getValue().getDeal());
                    map.put("release", entry.getValue().isRelease());
                    map.put("rqmc", key);
                    map.put("status", entry.getValue().getStatus());
                    map.put("timeout", entry.getValue().isTimeout());
                    map.put("version", entry.getValue().getVersion());
                    map.put("singleton", entry.getValue().getSingleton());
                    map.put("fwmc", entry.getKey());
                    list.add(map);

                }

            }

            // Rows are sorted by service name before filtering, so _list and every page keep that
            // order. Collections.sort is stable, so rows of one service in different containers
            // keep their relative order.
            Collections.sort(list, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    String name1 = o1.get("fwmc").toString();
                    String name2 = o2.get("fwmc").toString();

                    return name1.compareTo(name2);
                }
            });
            List<Map<String, Object>> _list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> map : list) {
                Integer sta = (Integer) map.get("status");
                boolean rea = (boolean) map.get("timeout");
                Integer singletonS = (Integer) map.get("singleton");
                String fwmc = (String) map.get("fwmc");
                String rqmc = (String) map.get("rqmc");
                // Without a container filter, rows whose service name is empty are left out of
                // both the counts and the list.
                if ((container == null || container == "" || "".equals(container)) && (fwmc == "" || "".equals(fwmc))) {

                } else {
                    // Four filter modes follow: service and container, service only, container
                    // only, and neither. Each matching row increments amount and one state
                    // counter. Status 1 counts as running, 0 or -2 as not running, and anything
                    // else as timed out when its timeout flag is set. singleton > 0 also counts
                    // toward dlAmount.
                    if (!"".equals(service) && null != service && !"".equals(container) && null != container) {
                        String[] strs = service.split(",");
                        if (rqmc.equals(container) || container.equals(rqmc)) {
                            // In this mode, each comma part that the service name contains repeats
                            // the counting and adding, so a name containing two of the parts goes
                            // through the block twice.
                            for (int i = 0; i < strs.length; i++) {
                                String servicename = strs[i];
                                boolean flag = fwmc.contains(servicename);
                                if (flag) {
                                    amount++;
                                    if (sta == 1) {
                                        YXamount++;
                                    } else if (sta == 0 || sta == -2) {
                                        WYXamount++;
                                    } else {
                                        if (rea == true) {
                                            CSamount++;
                                        }
                                    }
                                    if (singletonS > 0) {
                                        dlAmount++;
                                    }

                                    // A row can be added twice, once for a singleton match and
                                    // once for its status. A null status adds only singleton
                                    // matches, and an empty singleton or status string throws in
                                    // parseInt, which returns null.
                                    if (singleton != null && Integer.parseInt(singleton) == singletonS && singletonS > 0) {
                                        _list.add(map);
                                    }
                                    if (status != null && Integer.parseInt(status) == 2) {
                                        _list.add(map);
                                    } else {
                                        if (sta == 0 || sta == -2) {
                                            if (status != null && Integer.parseInt(status) == 0) {
                                                _list.add(map);
                                            }
                                        } else {
                                            if (status != null && Integer.parseInt(status) == sta && sta == 1) {
                                                _list.add(map);
                                            } else if (status != null && Integer.parseInt(status) == 3 && rea) {
                                                _list.add(map);
                                            }
                                        }
                                    }


                                }

                            }

                        }


                    } else if (!"".equals(service) && null != service) {
                        String[] strs = service.split(",");

                        for (int i = 0; i < strs.length; i++) {
                            String servicename = strs[i];
                            boolean flag = fwmc.contains(servicename);
                            // Here, a row already in _list is not counted or added again for
                            // another matching part.
                            if (flag && !_list.contains(map)) {
                                amount++;
                                if (sta == 1) {
                                    YXamount++;
                                } else if (sta == 0 || sta == -2) {
                                    WYXamount++;
                                } else {
                                    if (rea == true) {
                                        CSamount++;
                                    }
                                }
                                if (singletonS > 0) {
                                    dlAmount++;
                                }

                                if (singleton != null && Integer.parseInt(singleton) == singletonS && singletonS > 0) {
                                    _list.add(map);
                                }
                                if (status != null && Integer.parseInt(status) == 2) {
                                    _list.add(map);
                                } else {
                                    if (sta == 0 || sta == -2) {
                                        if (status != null && Integer.parseInt(status) == 0) {
                                            _list.add(map);
                                        }
                                    } else {
                                        if (status != null && Integer.parseInt(status) == sta && sta == 1) {
                                            _list.add(map);
                                        } else if (status != null && Integer.parseInt(status) == 3 && rea) {
                                            _list.add(map);
                                        }
                                    }
                                }

                            }

                        }


                    } else if (!"".equals(container) && null != container) {
                        // The container is matched exactly, unlike the substring match on service
                        // names.
                        if (rqmc.equals(container) || container.equals(rqmc)) {
                            amount++;
                            if (sta == 1) {
                                YXamount++;
                            } else if (sta == 0 || sta == -2) {
                                WYXamount++;
                            } else {
                                if (rea == true) {
                                    CSamount++;
                                }
                            }
                            if (singletonS > 0) {
                                dlAmount++;
                            }

                            if (singleton != null && Integer.parseInt(singleton) == singletonS && singletonS > 0) {
                                _list.add(map);
                            }
                            if (status != null && Integer.parseInt(status) == 2) {
                                _list.add(map);

                            } else {
                                if (sta == 0 || sta == -2) {
                                    if (status != null && Integer.parseInt(status) == 0) {
                                        _list.add(map);
                                    }
                                } else {
                                    if (status != null && Integer.parseInt(status) == sta && sta == 1) {
                                        _list.add(map);
                                    } else if (status != null && Integer.parseInt(status) == 3 && rea) {
                                        _list.add(map);
                                    }
                                }

                            }

                        }

                    } else {

                        amount++;
                        if (sta == 1) {
                            YXamount++;
                        } else if (sta == 0 || sta == -2) {
                            WYXamount++;
                        } else {
                            if (rea == true) {
                                CSamount++;
                            }
                        }
                        if (singletonS > 0) {
                            dlAmount++;
                        }

                        if (singleton != null && Integer.parseInt(singleton) == singletonS && singletonS > 0) {
                            _list.add(map);
                        }
                        if (status != null && Integer.parseInt(status) == 2) {
                            _list.add(map);
                        } else {
                            if (sta == 0 || sta == -2) {
                                if (status != null && Integer.parseInt(status) == 0) {
                                    _list.add(map);
                                }
                            } else {
                                if (status != null && Integer.parseInt(status) == sta && sta == 1) {
                                    _list.add(map);
                                } else if (status != null && Integer.parseInt(status) == 3 && rea) {
                                    _list.add(map);
                                }
                            }

                        }
                    }
                }
            }
            List<Map<String, Object>> currentPageList = new ArrayList<Map<String, Object>>();
            if (_list != null && _list.size() > 0) {
                // Paging uses the same arithmetic as getWebAppList, applied to the filtered _list.
                int currIdx = (currentPage > 1 ? (currentPage - 1) * pageSize : 0);
                for (int i = 0; i < pageSize && i < (_list.size() - currIdx); i++) {
                    Map data = (Map) _list.get(currIdx + i);
                    currentPageList.add(data);
                }
            }
            // Only the page is re-sorted, by service name and then by container name. totAmount
            // below still reports the full filtered size.
            Collections.sort(currentPageList, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    String name1 = o1.get("fwmc").toString();
                    String name2 = o2.get("fwmc").toString();
                    String rqmc1 = o1.get("rqmc").toString();
                    String rqmc2 = o2.get("rqmc").toString();
                    if (name1 != null) {
                        if (name1.equals(name2)) {
                            return rqmc1.compareTo(rqmc2);
                        }
                    }

                    return name1.compareTo(name2);
                }
            });
            Map<String, Object> re = new HashMap<>();
            re.put("totAmount", _list.size());
            re.put("amount", amount);
            re.put("CSamount", CSamount);
            re.put("WYXamount", WYXamount);
            re.put("YXamount", YXamount);
            re.put("dlAmount", dlAmount);
            re.put("isSingleton", isSingleton);
            re.put("data", currentPageList);

            return re;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes a static snapshot of every gateway for the history. It asks GATEWAY_SERVICE for all
     * groups with sort list [group, -1] and skip and limit 0, through the static Context.request
     * rather than a ServiceContext, and stamps each map with the same status bands as listMonitor.
     * Returns [count, list], or [null, null] when the count is missing or not positive. On an
     * exception, whatever was filled so far is returned.
     */
    public static Object[] _listMonitor() {
        Object[] ret = new Object[2];
        try {
            Context context = Context.request(GATEWAY_SERVICE, new Object[]{"listGates"
                    , null, pridalia.ubsi.common.Util.toList(new Object[]{"group", -1}), 0, 0});
            Object[] res = Codec.toType(context.setTimeout(300).call(), Object[].class);
            ArrayList retList = new ArrayList();
            if (null != res[0] && (double) res[0] > 0) {
                ArrayList gates = (ArrayList) res[1];
                double currTime = System.currentTimeMillis();
                for (int i = 0; i < gates.size(); i++) {
                    Map map = (Map) gates.get(i);
                    Double ta = (Double) map.get("timeActive");
                    Double s = (currTime - ta) / 1000;
                    if (s < 20) {
                        map.put("status", 1);
                    } else if (s >= 20 && s < 30) {
                        map.put("status", 3);
                    } else if (s >= 30) {
                        map.put("status", 2);
                    }
                    retList.add(map);
                }
                //列表里的内容
                ret[0] = retList.size();
                ret[1] = retList;
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
    }

    //检测网关访问
    public int accessGetWay() throws Exception {

        // Records one gateway traffic snapshot. The first call that sees gateways only stores the
        // setData result in saccess and returns 0. Each later call stores the new result both as
        // the next history entry and as the new saccess, and returns 1. Returns 0 when no gateways
        // are listed.
        Object[] res = _listMonitor();
        if (res != null) {
            if (res[1] != null) {
                ArrayList gate = (ArrayList<Object>) Codec.toType(res[1], List.class);
                if (gate == null) {
                    return 0;
                }
                if (gate.size() == 0) {
                    return 0;
                }

                long _time = System.currentTimeMillis();
                // setData reads saccess to compute differences, so it must run before saccess is
                // replaced below. It also writes time, counts and curRequest into the gateway maps
                // themselves.
                ArrayList taccess = (ArrayList) setData(gate, _time).clone();

                if (saccess.size() == 0) {
                    // Seeding returns before any history entry is added, so the first recorded
                    // entry already holds differences from this seed.
                    saccess = (ArrayList) taccess.clone();
                    return 0;
                }
                // While the history holds at most 1440 lists, another is appended. From 1441 on,
                // the oldest is dropped first, which keeps the size at 1441.
                if (accessGetWay.size() <= 1440) {
                    accessGetWay.add((ArrayList) taccess.clone());
                } else {
                    accessGetWay.remove(0);

                    accessGetWay.add((ArrayList) taccess.clone());
                }
                // ArrayList.clone is shallow, so clearing the old saccess or taccess empties only
                // those list objects. The history entry and the new saccess are separate lists
                // that share the same gateway maps.
                saccess.clear();
                saccess = (ArrayList) taccess.clone();
                taccess.clear();
                return 1;
            } else {
                return 0;
            }

        } else {
            return 0;
        }

    }

    /**
     * Returns the gateway history entries newer than time. A null or zero time returns the static
     * history list itself, not a copy. Otherwise an entry is kept when its first gateway's time,
     * stamped by setData, is greater than time. Failures return null.
     */
    @USEntry(tips = "网关管理-网关运行监控-访问量详情图",
            params = @USParam(name = "time", tips = "取时间戳之后的数据"),
            timeout = 1,
            result = "本轮处理的结果描述")
    public List getAccessGetWay(ServiceContext ctx, Long time) {
        try {
            ArrayList ret = new ArrayList();
            if (null == time || time == 0) {
                return accessGetWay;
            } else {
                for (int i = 0; i < accessGetWay.size(); i++) {
                    ArrayList list = (ArrayList) accessGetWay.get(i);
                    if (list.size() > 0) {
                        LinkedTreeMap map = (LinkedTreeMap) list.get(0);
                        // setData stores time as a long, which boxes to Long, so the cast holds
                        // for entries it produced. All gateways in one entry share that time, so
                        // checking the first one is enough.
                        if ((Long) map.get("time") > time) {
                            ret.add(list);
                        }
                    }

                }
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the container delta snapshots newer than time. A null or zero time returns the
     * static access list itself. Otherwise a snapshot is kept when the last container visited has
     * a timestamp greater than time. access() stamps every container of one snapshot with the same
     * time, so the last container stands for all of them.
     */
    @USEntry(tips = "运行监控-容器/微服务访问量详情图",
            params = @USParam(name = "time", tips = "取时间戳之后的数据"),
            timeout = 1,
            result = "本轮处理的结果描述")
    public List getAccess(ServiceContext ctx, Long time) {
        try {
            boolean flat = false;
            if (null == time || time == 0) {
                return access;
            } else {
                List<Map<String, Register.Container>> _access = new ArrayList<Map<String, Register.Container>>();
                for (int i = 0; i < access.size(); i++) {
                    Map<String, Register.Container> cmap = access.get(i);
                    for (String key : cmap.keySet()) {
                        flat = false;
                        Register.Container c = cmap.get(key);
                        if (c.getTimestamp() > time) {
                            flat = true;

                        }

                    }
                    if (flat) {
                        _access.add(cmap);
                    }
                }
                return _access;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists favor items and adds a live status to each. names, tags and status are comma lists
     * turned into sets, and the status parts are parsed as integers. Rows of type container get
     * band 0, 1 or 2 from their register age with 5- and 10-second limits, or 5 when not
     * registered. Rows of type WebApp use the web-app register with 20- and 30-second limits, or 5
     * when none of the row's names is registered. Returns [row count, rows]; failures return null.
     */
    @USEntry(tips = "运行监控-容器发现-查询容器标签",
            params = {
                    @USParam(name = "app", tips = "APP的标识,null表示不限"),
                    @USParam(name = "type", tips = "APP自定义的数据项类型,null表示不限"),
                    @USParam(name = "names", tips = "数据项的名字,多个,号隔开,null表示不限"),
                    @USParam(name = "tags", tips = "数据项的标签,多个,号隔开,null表示不限"),
                    @USParam(name = "status", tips = "指定的status,多个,号隔开,null表示不限"),
                    @USParam(name = "skip", tips = "跳过的数量"),
                    @USParam(name = "limit", tips = "返回的数量，0表示不限")

            },
            timeout = 1,
            result = "本轮处理的结果描述")
    public List
    list(ServiceContext ctx, String app, String type, String names, String tags, String status
            , int skip, int limit) {
        try {
            Set<String> _names = null;
            if (!"".equals(names) && null != names) {
                _names = new HashSet<>(Arrays.asList(names.split(",")));
            }
            Set<String> _tags = null;
            if (!"".equals(tags) && null != tags) {
                _tags = new HashSet<>(Arrays.asList(tags.split(",")));
            }
            Set<Integer> _status = null;
            if (!"".equals(status) && null != status) {
                _status = new HashSet<>(Arrays.stream
                        (status.split(",")).map(s -> Integer.parseInt(s.trim())).collect(Collectors.toList()));

            }
            Context context = ctx.request("pridalia.common.favor",
                    new Object[]{"list", app, type
                            , _names, _tags, _status, skip, limit});
            Object[] res = Codec.toType(context.setTimeout(300).
                    call(), Object[].class);
            List reslist = new ArrayList();
            List _list = new ArrayList();
            List list = (List) res[1];
            int amount = 0;
            for (int i = 0; i < list.size(); i++) {
                amount++;
                Map map = (Map) list.get(i);
                String name = map.get("name").toString();
                String _type = map.get("type").toString();
                if ("container".equals(_type)) {
                    // The container register is fetched and converted again for every container
                    // row.
                    Util util = new Util();
                    Map<String, Register.Container> reg = new HashMap<>();
                    Map<String, pridalia.ubsi.consumer.Register.Container> _reg = Context.getRegister();
                    reg = util.assign(_reg);
                    boolean fal = reg.containsKey(name);
                    if (fal) {
                        Register.Container c = reg.get(name);
                        // Example: a timestamp 7 s old gives 7 after integer division, which is
                        // band 1.
                        long timeoutsecond = (System.currentTimeMillis() - c.getTimestamp()) / 1000;
                        long _cstatus = -1;
                        if (timeoutsecond <= 5) {
                            _cstatus = 0;
                        } else if (timeoutsecond > 5 && timeoutsecond <= 10) {
                            _cstatus = 1;
                        } else if (timeoutsecond > 10) {
                            _cstatus = 2;
                        }
                        map.put("status", _cstatus);
                    } else {
                        map.put("status", 5);
                    }
                } else if ("WebApp".equals(_type)) {
                    // Entries not named in this row are removed through the key-set iterator, so
                    // the map Service.getRegister returned is edited. A row named a,b keeps only
                    // keys a and b.
                    Map<String, Service.Register> webres = Service.getRegister();
                    Iterator<String> it = webres.keySet().iterator();
                    String con[] = name.split(",");
                    List lis = Arrays.asList(con);
                    while (it.hasNext()) {
                        Object ele = it.next();

                        if (lis.contains(ele)) {
                            continue;
                        }
                        it.remove();
                    }
                    if (webres.size() == 0) {
                        map.put("status", 5);
                    } else {
                        // Looks up the row's whole name; for a single-name row, that is the one
                        // kept entry.
                        Service.Register webc = webres.get(name);
                        long timeoutsecond = (System.currentTimeMillis() - webc.timestamp) / 1000;
                        long _cstatus = -1;
                        if (timeoutsecond <= 20) {
                            _cstatus = 0;
                        } else if (timeoutsecond > 20 && timeoutsecond <= 30) {
                            _cstatus = 1;
                        } else if (timeoutsecond > 30) {
                            _cstatus = 2;
                        }
                        map.put("status", _cstatus);
                    }
                }
                _list.add(map);
            }
            reslist.add(0, amount);
            reslist.add(1, _list);
            return reslist;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists containers with counts per health band. The REG_CONTAINER register supplies the
     * containers, and the timestamp and waiting values from the plain register replace theirs when
     * it has the same key. Ages up to 5 s are band 0, up to 10 s band 1, and beyond that band 2,
     * counted in ZCamount, YCamount and SXamount; gateway containers also count in KZFamount.
     * Status "0", "1" or "2" lists containers in that band, "-1" lists all and "4" lists gateways.
     * data holds every listed container, sorted by name.
     */
    @USEntry(tips = "运行监控-容器发现-容器列表",
            params = {
                    @USParam(name = "pageSize", tips = "页面大小"),
                    @USParam(name = "currentPage", tips = "分页数据"),
                    @USParam(name = "status", tips = "延迟容器:1 , 正常容器:0 , 失效容器:2, 容器总数：-1,服务超时：3，可转发：4"),
                    @USParam(name = "continer", tips = "容器名称")
            },
            timeout = 1,
            result = "本轮处理的结果描述")
    public Map getRegister(ServiceContext ctx, int pageSize, int currentPage, String status, String continer) {
        try {
            int SXamount = 0;
            int YCamount = 0;
            int ZCamount = 0;
            int KZFamount = 0;
            int totalamount = 0;
            int FWCSamount = 0;

            Register register = new Register();
            Map<String, Register.Container> reg = new HashMap<>();
            Map<String, Register.Container> regRegister = new HashMap<>();
            Map<String, pridalia.ubsi.consumer.Register.Container> _reg = Context.getRegister(Context.REG_CONTAINER,
                    pridalia.ubsi.consumer.Register.Container.class);
            Map<String, pridalia.ubsi.consumer.Register.Container> _register = Context.getRegister();

            List list = new ArrayList<>();
            Util util = new Util();
            // continer is matched as a substring of the container name. Removal edits the map
            // returned by Context.getRegister through its key-set iterator.
            if (!"".equals(continer) && null != continer) {
                Iterator<String> it = _reg.keySet().iterator();
                while (it.hasNext()) {
                    String con = it.next();
                    if (con.contains(continer)) {
                        continue;
                    }
                    it.remove();
                }
                reg = util.assign(_reg);
                regRegister = util.assign(_register);

            } else {
                reg = util.assign(_reg);
                regRegister = util.assign(_register);
            }

            for (String key : reg.keySet()) {
                totalamount++;
                Map maplist = new HashMap<>();
                Register.Container c = reg.get(key);
                Register.Container creg = regRegister.get(key);
                // A container missing from the plain register keeps its own timestamp and waiting
                // values.
                if (creg != null) {
                    c.timestamp = creg.timestamp;
                    c.waiting = creg.waiting;
                }
                // Example: 7 s since the timestamp is band 1 and counts toward YCamount. The
                // counters include every container that passed the name filter, whatever status
                // selects.
                long timeoutsecond = (System.currentTimeMillis() - c.getTimestamp()) / 1000;
                long _cstatus = -1;
                if (timeoutsecond <= 5) {
                    _cstatus = 0;
                    ZCamount++;
                } else if (timeoutsecond > 5 && timeoutsecond <= 10) {
                    _cstatus = 1;
                    YCamount++;
                } else if (timeoutsecond > 10) {
                    _cstatus = 2;
                    SXamount++;
                }
                if (c.isGateway() != false) {
                    KZFamount++;
                }
                if ((String.valueOf(_cstatus).equals(status) && "0".equals(status)) || (String.valueOf(_cstatus).equals(status) && "1".equals(status)) || (String.valueOf(_cstatus).equals(status) && "2".equals(status)) || "-1".equals(status) || ("4".equals(status) && c.isGateway() != false)) {
                    // register.new Container() creates an inner-class instance tied to the local
                    // Register. Only the fields set here reach the result.
                    Register.Container resc = register.new Container();
                    resc.setDeal(c.getDeal());
                    resc.setWaiting(c.getWaiting());
                    resc.setTimestamp(c.getTimestamp());
                    resc.setCstatus(_cstatus);
                    resc.setOverload(c.getOverload());
                    resc.setGateway(c.isGateway());
                    resc.setFilters(c.filters);
                    Map<String, Register.Service> s = c.services;
                    SortMapByKey sm = new SortMapByKey();
                    Map<String, Register.Service> _s = sm.sortMap(s);
                    Set<Map.Entry<String, Register.Service>> set = _s.entrySet();
                    Iterator<Map.Entry<String, Register.Service>> iterator = set.iterator();
                    Map<String, Register.Service> ms = new HashMap<>();
                    int TimeoutAmount = 0;
                    while (iterator.hasNext()) {
                        Register.Service sesc = register.new Service();
                        Map.Entry<String, Register.Service> entry = iterator.next();
                        Boolean Timeout = entry.getValue().isTimeout();
                        // TimeoutAmount counts the services whose timeout flag is set, and it is
                        // stored on the copy below.
                        if (Timeout) {
                            TimeoutAmount++;
                        }
                        sesc.setVersion(entry.getValue().getVersion());
                        sesc.setTimeout(entry.getValue().isTimeout());
                        sesc.setStatus(entry.getValue().getStatus());
                        sesc.setRelease(entry.getValue().isRelease());
                        sesc.setClassname(entry.getValue().getClassname());
                        sesc.setDeal(entry.getValue().getDeal());
                        ms.put(entry.getKey(), sesc);
                    }
                    resc.setServices(ms);
                    resc.setContainnername(key);
                    resc.setTimeoutAmount(TimeoutAmount);
                    list.add(resc);


                }


            }

            List<Register.Container> currentPageList = new ArrayList<Register.Container>();
            if (list != null && list.size() > 0) {
                int currIdx = (currentPage > 1 ? (currentPage - 1) * pageSize : 0);
                for (int i = 0; i < pageSize && i < (list.size() - currIdx); i++) {
                    Register.Container data = (Register.Container) list.get(currIdx + i);
                    currentPageList.add(data);
                }

            }
            // The full list is sorted by container name and returned as data.
            Collections.sort(list, new Comparator<Register.Container>() {
                @Override
                public int compare(Register.Container o1, Register.Container o2) {
                    String rqmc1 = o1.getContainnername();
                    String rqmc2 = o2.getContainnername();

                    return rqmc1.compareTo(rqmc2);

                }
            });
            Map<String, Object> re = new HashMap<>();
            re.put("KZFamount", KZFamount);
            re.put("FWCSamount", FWCSamount);
            re.put("ZCamount", ZCamount);
            re.put("YCamount", YCamount);
            re.put("totalamount", totalamount);
            re.put("SXamount", SXamount);
            re.put("data", list);
            return re;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Toggles one role's access to menu nodes. aclId lists the requested node ids, and
     * listAclByTargetIdOrRoleId returns the nodes whose ACL already names roles. Nodes in exactly
     * one of the two lists are changed. Example: requested a,b with existing b,c leaves a and c; a
     * gets a new or extended ACL through addAcl with actions "2", value 0 and type menu, and c has
     * roles removed from its first auth. Returns null on success and the exception message on
     * failure.
     */
    @USEntry(tips = "系统管理-权限管理-根据角色修改权限菜单树",
            params = {
                    @USParam(name = "aclId", tips = "菜单节点ID,多个值用，相隔"),
                    @USParam(name = "value", tips = "授权 0：true 1：false"),
                    @USParam(name = "actions", tips = "动作 0只读 1只写 2读写"),
                    @USParam(name = "roles", tips = "角色的节点ID，多个值用，相隔"),
                    @USParam(name = "domain", tips = "数据域"),

            },
            timeout = 1,
            result = "本轮处理的结果描述")
    public String setAcl(ServiceContext ctx, String aclId, Integer value, String actions, String roles, String domain) {
        try {
            List newlist1 = Arrays.asList(aclId.split(","));
            List<Map> oldlist2 = listAclByTargetIdOrRoleId(ctx, "", roles, domain);

            List list = new ArrayList(newlist1);
            // Appending the old nodes that are not yet present makes list the union of both lists.
            for (int i = 0; i < oldlist2.size(); i++) {
                if (!list.contains(oldlist2.get(i))) {
                    list.add(oldlist2.get(i));
                }
            }
            for (int i = 0; i < list.size(); i++) {
                // Removing the nodes present in both lists leaves the symmetric difference. The
                // i-- keeps the index on the element that moved into the removed slot.
                if (newlist1.contains(list.get(i)) && oldlist2.contains(list.get(i))) {
                    list.remove(i);
                    i--;
                }
            }
            for (int i = 0; i < list.size(); i++) {
                String targ = (String) list.get(i);
                if (oldlist2.contains(targ)) {
                    // The node's ACL is fetched again and its first auth edited. A role entry is
                    // dropped when it contains roles as a substring.
                    List<Map> queryres = listAcl(ctx, "", targ, "", domain);

                    List auths = (List) queryres.get(0).get("auths");
                    Map map = (Map) auths.get(0);
                    List listmap = (List) map.get("roles");
                    for (int j = 0; j < listmap.size(); j++) {
                        String la = listmap.get(j).toString();
                        if (la.contains(roles)) {
                            listmap.remove(j);
                        }
                    }
                    String val = String.valueOf(map.get("value"));
                    List action = (List) map.get("actions");

                    List<Map> setauths = new ArrayList<>();
                    Map<String, Object> setmap = new HashMap<>();
                    Set<String> _roles = new HashSet<>(listmap);
                    Set<String> _action = new HashSet<>(action);
                    setmap.put("roles", _roles);
                    // The rewritten auth keeps the remaining roles and the existing actions as
                    // sets, with value 0.
                    setmap.put("value", 0);
                    setmap.put("actions", _action);
                    setauths.add(setmap);
                    String aclid = (String) queryres.get(0).get("_id");
                    Context context = ctx.request(USER_SERVICE, new Object[]{
                            "setAcl", aclid, setauths});
                    context.setTimeout(300).call();
                } else {
                    addAcl(ctx, targ, roles, "2", 0, domain, "menu");
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }

    }

    /**
     * Grants roles on each comma-separated target. A target without an ACL gets a new one through
     * addAcl with targetType and a single auth holding actions, value and the roles split on
     * commas. For a target that already has an ACL, the role list of its first auth is extended,
     * and a single auth built from the given actions, value and that list is sent through setAcl.
     * Returns null in both cases and on failure.
     */
    @USEntry(tips = "系统管理-权限管理-新增Acl数据项",
            params = {
                    @USParam(name = "targetId", tips = "目标对象Id"),
                    @USParam(name = "roles", tips = "角色的节点ID，多个值用，相隔"),
                    @USParam(name = "actions", tips = "动作 0只读 1只写 2读写"),
                    @USParam(name = "value", tips = "授权 0：true 1：false"),
                    @USParam(name = "domain", tips = "数据域"),
                    @USParam(name = "targetType", tips = "目标对象分类"),
            },
            timeout = 1,
            result = "本轮处理的结果描述")
    public String addAcl(ServiceContext ctx, String targetId, String roles, String actions, int value, String domain, String targetType) throws Exception {
        try {
            List list = Arrays.asList(targetId.split(","));

            // map is created once, outside the loop, so a roles entry put for one target is still
            // in it when the next target is handled.
            Map<String, Object> map = new HashMap<>();
            Set<String> _actions = null;
            if (!"".equals(actions) && null != actions) {
                _actions = new HashSet<>(Arrays.asList(actions.split(",")));
                map.put("actions", _actions);
            }
            map.put("value", value);

            for (int i = 0; i < list.size(); i++) {
                String _targetId = (String) list.get(i);
                List<Map> list1 = listAcl(ctx, "", _targetId, "", domain);
                //listAcl下面没有对应的列表则添加
                if (list1.size() == 0) {
                    Set<String> _roles = null;
                    if (!"".equals(roles) && null != roles) {
                        _roles = new HashSet<>(Arrays.asList(roles.split(",")));
                        map.put("roles", _roles);
                    }
                    List<Map> auths = new ArrayList<>();
                    auths.add(map);

                    Context context = ctx.request(USER_SERVICE, new Object[]{
                            "addAcl", targetType, _targetId, auths, domain});
                    String s = Codec.toType(context.setTimeout(300).call(), String.class);

                } else {
                    //有对应的列表则修改
                    //得到原来的role
                    List authlist = (List) list1.get(0).get("auths");
                    Map maprole = (Map) authlist.get(0);
                    List listrole = (List) maprole.get("roles");
                    if (listrole == null || "null".equals(listrole)) {
                        listrole = new ArrayList();
                    }
                    // roles is appended as one element without splitting, so "r1,r2" becomes a
                    // single entry r1,r2 in the list.
                    listrole.add(roles);
                    String aclId = (String) list1.get(0).get("_id");
                    map.put("roles", listrole);
                    List<Map> auths = new ArrayList<>();
                    auths.add(map);
                    Context context = ctx.request(USER_SERVICE, new Object[]{
                            "setAcl", aclId, auths});
                    context.setTimeout(300).call();

                }

            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Answers in one of two directions. With roles, it returns the targetId of every ACL that
     * listAcl finds for those roles. Otherwise, with targetIds, it returns the role entries of the
     * first auth of the last ACL returned. With neither, an empty list is returned without reading
     * res. A null res in either branch throws and returns null.
     */
    @USEntry(tips = "系统管理-权限管理-根据菜单节点Id查询角色/根据角色Id查询树状",
            params = {
                    @USParam(name = "targetIds", tips = "菜单节点ID"),
                    @USParam(name = "roles", tips = "角色的节点ID，多个值用，相隔"),
                    @USParam(name = "domain", tips = "数据域"),
            },
            timeout = 1,
            result = "本轮处理的结果描述")
    public List<Map> listAclByTargetIdOrRoleId(ServiceContext ctx, String targetIds, String roles, String domain) {
        try {
            List<Map> res = listAcl(ctx, "", targetIds, roles, domain);
            List listnode = new ArrayList();
            if (!"".equals(roles) && null != roles) {
                for (int i = 0; i < res.size(); i++) {
                    String targetId = (String) res.get(i).get("targetId");
                    listnode.add(targetId);
                }
            } else if (!"".equals(targetIds) && null != targetIds) {

                List auths = null;
                List list = new ArrayList();
                for (int i = 0; i < res.size(); i++) {
                    auths = (List) res.get(i).get("auths");
                    Map map = (Map) auths.get(0);
                    // Each iteration overwrites list, so only the roles of the last ACL are
                    // returned.
                    list = (List) map.get("roles");

                }

                if (null != list) {
                    for (int i = 0; i < list.size(); i++) {
                        String nodes = (String) list.get(i);
                        nodes.substring(2, nodes.length());
                        listnode.add(nodes);
                    }
                }
            }
            return listnode;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches the role tree of domain from USER_SERVICE with depth, tags and name, then annotates
     * it. For each top-level role with children, the children are passed with the parent's name
     * and node to Util.generateOrgMapToTree and Util.generateOrgMapToTreeNode. A top-level role
     * without children gets empty parentName and parentNode. Failures return null.
     */
    @USEntry(tips = "系统管理-角色管理-查询角色列表",
            params = {
                    @USParam(name = "tags", tips = "角色的标签，null表示不限"),
                    @USParam(name = "depth", tips = "子节点的深度"),
                    @USParam(name = "name", tips = "角色的名字(模糊匹配)，null表示不限"),
                    @USParam(name = "domain", tips = "数据域"),
            },
            timeout = 1,
            result = "本轮处理的结果描述")
    public List<Map> getRoleTree(ServiceContext ctx, String tags, Integer depth, String name, String domain) {
        try {
            Set<String> _tags = null;
            if (!"".equals(tags) && null != tags) {
                _tags = new HashSet<>(Arrays.asList(tags.split(",")));
            }
            Context context = ctx.request(USER_SERVICE, new Object[]{
                    "getRoleTree", domain, null, depth, _tags, name});
            List<Map> res = Codec.toType(context.setTimeout(300).call(), ArrayList.class);
            for (int i = 0; i < res.size(); i++) {
                Map map = res.get(i);
                List li = (List) map.get("children");
                String paname = (String) map.get("name");
                String panode = (String) map.get("node");
                if (li != null) {
                    Util.generateOrgMapToTree(li, paname);
                    Util.generateOrgMapToTreeNode(li, panode);
                } else {
                    map.put("parentName", "");
                    map.put("parentNode", "");
                }

            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Adds or removes users of role roleID. When the role has no members yet, roleID is appended
     * to the roles of every user in userID. Otherwise, users in exactly one of the requested and
     * current lists are toggled. Example: requested u1,u2 with members u2,u3 gives u1 and u3, so
     * u1 gains roleID, u3 loses it and u2 is left alone. Returns a success text, or null on
     * failure.
     */
    @USEntry(tips = "系统管理-角色管理-添加角色成员",
            params = {
                    @USParam(name = "roleID", tips = "角色节点ID"),
                    @USParam(name = "userID", tips = "用户ID，多个,相隔"),
                    @USParam(name = "domain", tips = "数据域"),
            },
            timeout = 1,
            result = "本轮处理的结果描述")
    public String addRoleUser(ServiceContext ctx, String roleID, String userID, String domain) {
        try {
            List list1 = new ArrayList();
            // A null userID leaves list1 empty, so nothing is requested.
            if (userID != null && userID != "null" && userID != "") {
                list1 = Arrays.asList(userID.split(","));

            }
            List dd = listUserByNode(ctx, roleID, domain);
            // The second element of listUserByNode's reply holds the current members as maps.
            List<Map> data = (List<Map>) dd.get(1);
            if (data.size() == 0) {
                for (int i = 0; i < list1.size(); i++) {
                    String userid = (String) list1.get(i);
                    List<Map> userrole = getUser(ctx, userid);
                    // getUser returns one map per id, and the first map is this user's.
                    List rolelist = (List) userrole.get(0).get("roles");
                    if (rolelist == null) {
                        rolelist = new ArrayList();
                    }

                    // roleID is appended here, and the list goes back as a list rather than the
                    // set used in the toggle branch below.
                    rolelist.add(roleID);
                    Map<String, Object> map = new HashMap<>();
                    map.put("roles", rolelist);
                    Context usercontext = ctx.request(USER_SERVICE, new Object[]{
                            "setUser", userid, map});
                    String s = Codec.toType(usercontext.setTimeout(300).call(), String.class);
                }

                return "添加角色成员成功!";
            }
            List<String> list = new ArrayList<String>(list1);
            List<String> list2 = new ArrayList<String>();

            for (int i = 0; i < data.size(); i++) {
                Map map = data.get(i);
                String _id = (String) map.get("_id");
                list2.add(_id);

            }
            for (int i = 0; i < list2.size(); i++) {
                if (!list.contains(list2.get(i))) {
                    list.add(list2.get(i));
                }
            }
            for (int i = 0; i < list.size(); i++) {
                if (list1.contains(list.get(i)) && list2.contains(list.get(i))) {
                    list.remove(i);
                    i--;
                }
            }
            // An empty difference joins to "", which getUser sends as a null id set.
            String ls = String.join(",", list);
            List<Map> resaa = getUser(ctx, ls);


            if (resaa.size() > 0) {
                for (int i = 0; i < resaa.size(); i++) {
                    List rolesaa = (List) resaa.get(i).get("roles");
                    if (rolesaa == null) {
                        rolesaa = new ArrayList();
                    }
                    String _idaa = resaa.get(i).get("_id").toString();
                    String lsa = String.join(",", rolesaa);
                    // Membership is tested on the comma-joined roles text, so any role containing
                    // roleID as a substring counts. When it is present, entries containing it are
                    // removed; otherwise roleID is appended.
                    if (lsa.contains(roleID)) {
                        for (int j = 0; j < rolesaa.size(); j++) {
                            String la = rolesaa.get(j).toString();
                            if (la.contains(roleID)) {
                                rolesaa.remove(j);
                            }
                        }
                    } else {
                        rolesaa.add(roleID);
                    }
                    // Converting to a set drops duplicate role entries before setUser.
                    Set<String> _roleslistNew = new HashSet<>(rolesaa);
                    Map<String, Object> map = new HashMap<>();
                    map.put("roles", _roleslistNew);
                    Context context = ctx.request(USER_SERVICE, new Object[]{
                            "setUser", _idaa, map});
                    String s = Codec.toType(context.setTimeout(300).call(), String.class);
                }
            }

            return "添加角色成员成功!";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Lists the users whose roles include any of node's comma-separated values, sorted by name,
     * and returns the reply list as it is. The empty map becomes "{}" and parses back to an empty
     * filter. A null or empty node sends a null role set.
     */
    public List listUserByNode(ServiceContext ctx, String node, String domain) {
        try {
            String _name = null;
            Set<String> _types = null;
            Set<String> _tags = null;
            Set<String> _roles = null;
            if (!"".equals(node) && null != node) {
                _roles = new HashSet<>(Arrays.asList(node.split(",")));
            }
            Map<String, Object> map = new HashMap<>();
            Gson gson = new Gson();

            map = gson.fromJson(map.toString(), map.getClass());

            Context context = ctx.request(USER_SERVICE, new Object[]{
                    "listUser", _name, _types, _tags, _roles, domain, map, pridalia.ubsi.common.Util.toList(new Object[]{"name", 1}), 0, 0});
            ArrayList res = Codec.toType(context.setTimeout(300).call(), ArrayList.class);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches users by a comma list of ids; an empty or null list sends a null set. Returns null
     * on failure despite the throws clause.
     */
    public List<Map> getUser(ServiceContext ctx, String userIDs) throws Exception {
        try {
            Set<String> _userIDs = null;
            if (!"".equals(userIDs) && null != userIDs) {
                _userIDs = new HashSet<>(Arrays.asList(userIDs.split(",")));
            }
            Context Usercontext = ctx.request(USER_SERVICE, new Object[]{
                    "getUser", _userIDs});
            List<Map> reslist = Codec.toType(Usercontext.setTimeout(300).call(), ArrayList.class);

            return reslist;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Lists ACLs filtered by comma lists of target types, target ids and roles. Each list is sent
     * as a set, or as null when it is empty or null. Returns null on failure.
     */
    public List<Map> listAcl(ServiceContext ctx, String targetTypes, String targetIds, String roles, String domain) {
        try {
            Set<String> _targetTypes = null;
            if (!"".equals(targetTypes) && null != targetTypes) {
                _targetTypes = new HashSet<>(Arrays.asList(targetTypes.split(",")));
            }
            Set<String> _targetIds = null;
            if (!"".equals(targetIds) && null != targetIds) {
                _targetIds = new HashSet<>(Arrays.asList(targetIds.split(",")));
            }
            Set<String> _roles = null;
            if (!"".equals(roles) && null != roles) {
                _roles = new HashSet<>(Arrays.asList(roles.split(",")));
            }
            Context context = ctx.request(USER_SERVICE, new Object[]{"listAcl", _targetTypes, _targetIds, _roles, domain});

            List<Map> res = Codec.toType(context.setTimeout(300).call(), ArrayList.class);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Records one snapshot of the work done per container and service since the previous call. The
     * first call with containers stores the register in sreg and returns 0. Later calls build, for
     * each current container, a copy stamped with the current time whose deal is the change in its
     * Deal counter; they append that map to access, replace sreg and return 1. An empty or null
     * register returns 0.
     */
    public int access() throws Exception {

        Util util = new Util();
        Register register = new Register();
        Map<String, pridalia.ubsi.consumer.Register.Container> reg = Context.getRegister(Context.REG_CONTAINER,
                pridalia.ubsi.consumer.Register.Container.class);
        Map<String, Register.Container> tempreg = new HashMap<String, Register.Container>();
        if (reg == null) {
            return 0;
        }
        if (reg.size() == 0) {
            return 0;
        }
        if (sreg.size() == 0) {
            sreg = util.assign(reg);
            return 0;
        }
        long _time = System.currentTimeMillis();
        for (String key : reg.keySet()) {
            Register.Container c = register.new Container();
            c.setTimestamp(_time);
            if (null != sreg.get(key)) {
                //容器
                long _deal1 = reg.get(key).Deal - sreg.get(key).getDeal();
                if (reg.get(key).Deal == 0) {
                    c.setDeal(0);
                } else if (_deal1 >= 0) {
                    c.setDeal(_deal1);
                } else {
                    c.setDeal(reg.get(key).Deal);
                }
            }
            //微服务
            Map<String, pridalia.ubsi.consumer.Register.Service> s = reg.get(key).Services;
            if (s == null) {
                s = new HashMap<>();
            }
            Map<String, Register.Service> _services = new HashMap<>();
            for (Map.Entry<String, pridalia.ubsi.consumer.Register.Service> entry1 : s.entrySet()) {
                Register.Service s1 = register.new Service();
                if (null != sreg.get(key)) {
                    long sregamount = 0;
                    if (sreg.get(key) == null) {
                        sregamount = 0;
                    } else {
                        //判断上一轮是否存在该微服务
                        if (sreg.get(key).getServices().get(entry1.getKey()) == null) {
                            sregamount = 0;
                        } else {
                            sregamount = sreg.get(key).getServices().get(entry1.getKey()).getDeal();
                        }
                    }
                    // Negative differences fall back to the current Deal, as they do for
                    // containers. Services of a container absent from sreg get no deal set.
                    long _deal2 = entry1.getValue().Deal - sregamount;
                    if (_deal2 >= 0) {
                        s1.setDeal(_deal2);
                    } else {
                        s1.setDeal(entry1.getValue().Deal);
                    }

                }
                _services.put(entry1.getKey(), s1);
            }
            c.setServices(_services);
            tempreg.put(key, c);

        }
        // The same 1441-entry bound as in accessGetWay.
        if (access.size() <= 1440) {
            access.add(tempreg);
        } else {
            access.remove(0);
            access.add(tempreg);
        }
        // sreg is rebuilt from the current register, so the next call measures from this point.
        sreg.clear();
        sreg = util.assign(reg);
        return 1;
    }

    /**
     * Stamps each gateway map with time and request totals and returns the maps. Without a
     * previous snapshot in saccess, curRequest is the request map itself, and count and curCount
     * both hold the sum of every counter except activeGate. Otherwise the previous gateway with
     * the same host and port is found: curRequest holds per-counter differences, curCount their
     * sum without activeGate, and count the current total. The gateway maps are modified in place.
     */
    public ArrayList setData(ArrayList gates, long time) {
        ArrayList ret = new ArrayList();
        if (saccess.size() == 0) {
            for (int i = 0; i < gates.size(); i++) {
                LinkedTreeMap gate = (LinkedTreeMap) gates.get(i);

                gate.put("time", time);
                LinkedTreeMap<String, Map> request = (LinkedTreeMap<String, Map>) gate.get("request");
                gate.put("curRequest", request);
                long acount = 0;
                for (Map.Entry<String, Map> s : request.entrySet()) {
                    long scount = 0;
                    Map<String, Double> e = s.getValue();
                    for (Map.Entry<String, Double> m : e.entrySet()) {
                        // Each request group maps counter names to numbers, and every counter
                        // except activeGate adds to the total. Example: groups x {a: 10,
                        // activeGate: 2} and y {b: 5} give 15. The long += Double assignment
                        // narrows each step back to long.
                        if (!"activeGate".equals(m.getKey())) {
                            scount += m.getValue();
                        }
                    }
                    acount += scount;
                }

                gate.put("count", acount);
                gate.put("curCount", acount);
                ret.add(gate);
            }
        } else {
            for (int i = 0; i < gates.size(); i++) {
                LinkedTreeMap gate = (LinkedTreeMap) gates.get(i);

                LinkedTreeMap sgate = new LinkedTreeMap();
                // Linear search by host and port. A gateway that is new since the last snapshot
                // leaves sgate empty, so srequest is null.
                for (int x = 0; x < saccess.size(); x++) {
                    LinkedTreeMap gateMap = (LinkedTreeMap) saccess.get(x);
                    if (gateMap.get("host").toString().equals(gate.get("host").toString()) &&
                            gateMap.get("port").toString().equals(gate.get("port").toString())) {
                        sgate = gateMap;
                        break;
                    }
                }
                gate.put("time", time);
                LinkedTreeMap<String, Map> request = (LinkedTreeMap<String, Map>) gate.get("request");
                LinkedTreeMap<String, Map> srequest = (LinkedTreeMap<String, Map>) sgate.get("request");

                LinkedTreeMap<String, Map> screquest = new LinkedTreeMap<String, Map>();
                long acount = 0;
                long cacount = 0;
                for (Map.Entry<String, Map> s : request.entrySet()) {
                    if (null != srequest) {
                        for (Map.Entry<String, Map> ss : srequest.entrySet()) {
                            // Only groups and counters present in both snapshots are subtracted.
                            // Example: x {a: 10, activeGate: 2} now and x {a: 7, activeGate: 1}
                            // before give curRequest x {a: 3, activeGate: 1} and add 3 to
                            // curCount.
                            if (s.getKey().equals(ss.getKey())) {
                                Map<String, Double> ee = s.getValue();
                                Map<String, Double> see = ss.getValue();
                                Map<String, Double> scee = new HashMap<>();
                                for (Map.Entry<String, Double> em : ee.entrySet()) {
                                    for (Map.Entry<String, Double> sem : see.entrySet()) {
                                        if (em.getKey().equals(sem.getKey())) {
                                            scee.put(em.getKey(), em.getValue() - sem.getValue());
                                        }
                                    }

                                }
                                screquest.put(s.getKey(), scee);
                                long sccount = 0;

                                for (Map.Entry<String, Double> cm : scee.entrySet()) {
                                    if (!"activeGate".equals(cm.getKey())) {
                                        sccount += cm.getValue();
                                    }
                                }
                                cacount += sccount;

                            }

                        }
                    } else {
                        // With no previous gateway, curRequest gets every group with each counter
                        // at 0.0, and curCount is 0.
                        for (Map.Entry<String, Map> ns : request.entrySet()) {
                            Map<String, Double> ne = ns.getValue();
                            Map<String, Double> sne = new HashMap<>();
                            for (Map.Entry<String, Double> em : ne.entrySet()) {
                                sne.put(em.getKey(), 0.0);
                            }
                            screquest.put(ns.getKey(), sne);

                        }
                        cacount = 0;
                    }


                    // count keeps the cumulative total of the current counters, independent of the
                    // previous snapshot.
                    long scount = 0;
                    Map<String, Double> e = s.getValue();
                    for (Map.Entry<String, Double> m : e.entrySet()) {
                        if (!"activeGate".equals(m.getKey())) {
                            scount += m.getValue();
                        }
                    }
                    acount += scount;
                }

                gate.put("curRequest", screquest);
                gate.put("count", acount);
                gate.put("curCount", cacount);
                ret.add(gate);
            }
        }

        return ret;
    }


    /**
     * Asks the repo service to check the jars whose ids are given as a # list; "12#15" becomes
     * [12, 15], and null, empty or "null" sends null. Returns the reply as a map, which check
     * reads by jid as text. A non-numeric part throws to the caller.
     */
    private Map _checkJar(ServiceContext ctx, String ids) throws Exception {

        List<Integer> _ids = null;
        if (!"".equals(ids) && null != ids && !"null".equals(ids)) {
            _ids = Arrays.stream(ids.split("#")).map(s -> Integer.parseInt(s.trim())).collect(Collectors.toList());
        }
        Context context = ctx.request("pridalia.ubsi.repo", new Object[]{"checkJar", _ids}).setTimeout(300);
        Map res = Codec.toType(context.setTimeout(300).call(), Map.class);
        return res;


    }

    /**
     * Fetches jar jid as a Service.Jar. Failures are printed and rethrown, so check stops on them.
     */
    private Service.Jar _getJar(ServiceContext ctx, int jid) throws Exception {
        Service.Jar res = new Service.Jar();
        try {
            Context context = ctx.request("pridalia.ubsi.repo",
                    new Object[]{"getJar", jid});
            res = Codec.toType(context.setTimeout(300).call(), Service.Jar.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return res;
    }

    /**
     * Creates a jar and returns the new id from the reply. When tags is a non-empty # list, a
     * second setJar call attaches the tags as a set, so x#y becomes {x, y}.
     */
    private int _addJar(ServiceContext ctx, String group, String artifact, String version, String tags) throws Exception {
        Context context = ctx.request("pridalia.ubsi.repo",
                new Object[]{"addJar", group, artifact, version});
        int res = Codec.toType(context.setTimeout(300).call(), int.class);
        if (null != tags && !"".equals(tags)) {
            Set _tags = null;
            if (!"".equals(tags) && null != tags) {
                _tags = new HashSet(Arrays.asList(tags.split("#")));
            }
            ctx.request("pridalia.ubsi.repo",
                    new Object[]{"setJar", res, _tags}).setTimeout(300).call();
        }
        return res;
    }

    /**
     * Lists the services of jar jid with name, tags from a # list, singleton, skip and limit, and
     * returns the raw reply array. check reads its first element as the count and its second as
     * the service maps.
     */
    private Object[] _listService(ServiceContext ctx, int jid, String name, String tags, int singleton, int skip, int limit) throws Exception {
        Set _tags = null;
        if (!"".equals(tags) && null != tags) {
            _tags = new HashSet(Arrays.asList(tags.split("#")));
        }
        Context context = ctx.request("pridalia.ubsi.repo",
                new Object[]{"listService", jid, name, _tags, singleton, skip, limit});
        Object[] res = Codec.toType(
                context.setTimeout(CStimeout).call(),
                Object[].class);
        return res;
    }

    /**
     * Adds a service to jar jid with name and jclass and returns its id. A non-empty # list of
     * tags is attached afterwards with setService.
     */
    private int _addService(ServiceContext ctx, int jid, String name, String jclass, String tags) throws Exception {
        Context context = ctx.request("pridalia.ubsi.repo",
                new Object[]{"addService", jid, name, jclass});
        int res = Codec.toType(context.setTimeout(CStimeout).call(), int.class);
        if (null != tags && !"".equals(tags)) {
            Set _tags = null;
            if (!"".equals(tags) && null != tags) {
                _tags = new HashSet(Arrays.asList(tags.split("#")));
            }
            ctx.request("pridalia.ubsi.repo",
                    new Object[]{"setService", res, _tags}).setTimeout(CStimeout).call();
        }
        return res;
    }

    /**
     * Returns the role names of the users whose account equals username in domain, using one
     * listUser call and then one getRoles call per user. The result is null when the reply has one
     * element or fewer. A user with no roles returns what was collected so far at once, skipping
     * later users.
     */
    private static List getUserRoleName(ServiceContext ctx, String username, String domain) throws Exception {

        ArrayList userRoles = null;
        //根据账号查询
        Map<String, Object> usermap = new HashMap<>();

        // Same filter text as in getMenu: toString and the lenient parse turn it into account
        // mapped to {$eq: username}.
        String _account = "{\"$eq\": '" + escape(username) + "'}";
        usermap.put("account", _account);

        Gson gson = new Gson();
        usermap = gson.fromJson(usermap.toString(), usermap.getClass());

        Context userContext = ctx.request(USER_SERVICE, new Object[]{
                "listUser", null, null, null, null, domain,
                usermap, null, 0, 0});
        Object[] res = Codec.toType(userContext.setTimeout(300).call(), Object[].class);
        if (res.length > 1) {
            userRoles = new ArrayList();
            ArrayList<Map> list = Codec.toType(res[1], ArrayList.class);
            for (Map user : list) {
                ArrayList roles = Codec.toType(user.get("roles"), ArrayList.class);
                if (roles == null) {
                    return userRoles;
                }
                Set<String> set = new HashSet<String>(roles);
                Context roleContext = ctx.request(USER_SERVICE, new Object[]{"getRoles", set, domain});
                List<Map> roleList = (List<Map>) roleContext.setTimeout(300).call();
                for (Map ro : roleList) {
                    String rn = (String) ro.get("name");
                    userRoles.add(rn);
                }

            }
        }
        return userRoles;

    }

    /**
     * Same lookup as getUserRoleName, but collects the _id of each role; login stores these ids
     * under roles in the session data.
     */
    private static List getUserRoleId(ServiceContext ctx, String username, String domain) throws Exception {

        ArrayList userRolesId = null;
        //根据账号查询
        Map<String, Object> usermap = new HashMap<>();

        String _account = "{\"$eq\": '" + escape(username) + "'}";
        usermap.put("account", _account);

        Gson gson = new Gson();
        usermap = gson.fromJson(usermap.toString(), usermap.getClass());

        Context userContext = ctx.request(USER_SERVICE, new Object[]{
                "listUser", null, null, null, null, domain,
                usermap, null, 0, 0});
        Object[] res = Codec.toType(userContext.setTimeout(300).call(), Object[].class);
        if (res.length > 1) {
            userRolesId = new ArrayList();
            ArrayList<Map> list = Codec.toType(res[1], ArrayList.class);
            for (Map user : list) {
                ArrayList roles = Codec.toType(user.get("roles"), ArrayList.class);
                if (roles == null) {
                    return userRolesId;
                }
                Set<String> set = new HashSet<String>(roles);
                Context roleContext = ctx.request(USER_SERVICE, new Object[]{"getRoles", set, domain});
                List<Map> roleList = (List<Map>) roleContext.setTimeout(300).call();
                for (Map ro : roleList) {
                    String rn = (String) ro.get("_id");
                    userRolesId.add(rn);
                }

            }
        }
        return userRolesId;

    }

    //循环遍历树形数据
    public static List<Map<String, Object>> PtreeRecursionDataList(ServiceContext ctx, String parentId, List sort) {
        // Builds a flat list of call-tree nodes rooted at parentId. Request entries (type -6, tips
        // "request") whose body.reqId equals parentId become root nodes, with key and Id set to
        // parentId and parentId null; treeRecursionDataList then appends the descendants. Each
        // node holds service, entry, addr and time as a long. The lookups use a null filterId and
        // no projection.
        try {
            Gson gson = new Gson();
            String w = "{ \"type\" : -6,\"tips\":\"request\",\"body.reqId\":\'" + escape(parentId) + "\'}";
            Map<String, Object> _qquery = new HashMap<>();
            Map<String, Object> _fields = null;
            _qquery = gson.fromJson(w, _qquery.getClass());
            Context context = ctx.request("pridalia.ubsi.logger", new Object[]{"find", null, _qquery, sort, 0, 0
                    , _fields});
            List qres = Codec.toType(context.setTimeout(CStimeout).call(), List.class);
            List ls = new ArrayList();

            for (int i = 0; i < qres.size(); i++) {
                Map map4 = (Map) qres.get(i);
                Map<String, Object> map = (Map) map4.get("body");
                String seqId = (String) map.get("seqId");
                String service = (String) map.get("service");
                String entry = (String) map.get("entry");
                String addr = (String) map4.get("addr");
                Double time = (Double) map4.get("time");
                Map map1 = new HashMap();
                map1.put("key", parentId);
                map1.put("parentId", null);
                map1.put("service", service);
                map1.put("entry", entry);
                // time arrives as a Double from the reply and is cut to a long. A missing time
                // throws, and the method returns null.
                map1.put("time", time.longValue());
                map1.put("Id", parentId);
                map1.put("addr", addr);
                ls.add(map1);
            }
            List ll = treeRecursionDataList(ctx, ls, parentId, sort);
            return ll;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends, depth-first, every request entry whose body.seqId is parentId, followed by that
     * entry's own children, recursing on its body.reqId. Example: root R with children A and B,
     * and C under A, yields R, A, C, B. Entries with an empty reqId are skipped. treeList is both
     * filled and returned. A failure in a nested call returns null to its parent, which ignores
     * the return value, so only that branch is left incomplete.
     */
    public static List<Map<String, Object>> treeRecursionDataList
            (ServiceContext ctx, List<Map<String, Object>> treeList, String parentId, List sort) {
        try {
            Gson gson = new Gson();
            String reqs = "{\"type\" : -6, \"tips\":\"request\",\"body.seqId\":\'" + escape(parentId) + "\'}";
            Map<String, Object> _query = new HashMap<>();
            Map<String, Object> _fields = null;
            _query = gson.fromJson(reqs, _query.getClass());
            Context context = ctx.request("pridalia.ubsi.logger",
                    new Object[]{"find", null, _query, sort, 0, 0, _fields});
            List res = Codec.toType(context.setTimeout(CStimeout).call(), List.class);
            for (int i = 0; i < res.size(); i++) {
                Map map4 = (Map) res.get(i);
                Map<String, Object> map = (Map) map4.get("body");
                String reqId = (String) map.get("reqId");
                if (reqId != "" && reqId != "null" && reqId != null) {

                    String seqId = (String) map.get("seqId");
                    String service = (String) map.get("service");
                    String entry = (String) map.get("entry");
                    String addr = (String) map4.get("addr");
                    Double time = (Double) map4.get("time");
                    Map map1 = new HashMap();
                    map1.put("key", reqId);
                    map1.put("parentId", seqId);
                    map1.put("service", service);
                    map1.put("entry", entry);
                    map1.put("time", time.longValue());
                    map1.put("Id", reqId);
                    map1.put("addr", addr);
                    treeList.add(map1);
                    treeRecursionDataList(ctx, treeList, reqId, sort);
                }
            }
            return treeList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // escapes a value placed inside a single-quoted JSON string
    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. Thus a'b becomes a\'b, and a\'b becomes a\\\'b; both read back
        // unchanged inside single quotes.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
