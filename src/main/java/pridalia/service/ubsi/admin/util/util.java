/*
 * Holds static helpers for hex decoding, whole-day differences, time formatting, blank checks and
 * order-keeping de-duplication. It also has a menu permission check that asks the user service for
 * the account, its roles and its ACL.
 */
package pridalia.service.ubsi.admin.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.ServiceContext;

public class util {

	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] bytes = new byte[length];
		// Each pair of hex digits becomes one byte, high nibble first. Example: "1a" is uppercased
		// to "1A" and gives 0x1A. With an odd length the last character is dropped.
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return bytes;
	}
	public static Long getTimeF(Long newDateLong, Long oldDateLong) {
		// Divides the millisecond difference by 3600, 1000 and 24 to get days, then rounds to the
		// nearest day. Example: 36 hours is 129600000 ms, which is 1.5 days and rounds to 2. Null
		// arguments throw on unboxing.
		double days = ((newDateLong - oldDateLong) / (double) (60 * 60) / 1000/24);	
		return Math.round(days);
	}
	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	public static String nowStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	public static boolean isNull(String s) {
		// True for null, empty or whitespace-only text.
		return s == null ? true : "".equals(s.trim());
	}

	public static void print(Object... objs) {
		if(objs != null) {
			StringBuilder stringBuilder = new StringBuilder("【");
			for(int i = 0; i <objs.length; ++i) {
				if(i != objs.length - 1) {
					stringBuilder.append(objs[i] + ", ");
				}
				else {
					stringBuilder.append(objs[i]);
				}
			}
			stringBuilder.append("】");
		}
	}
	
	public static final String SUPERUSER = "admin";
	public static final boolean ALLOW_PRINT = true;

	public static boolean xxzckAuth(ServiceContext ctx, String user, String key, String domain) {
		return checkKey(ctx, user, key, domain);
	}

	private static boolean checkKey(ServiceContext ctx, String username, String key, String domain) {
		boolean r = false;
		try {
			List list = new ArrayList();
			// The superuser name is granted access without any service call.
			if(!isNull(username) && SUPERUSER.equals(username)) {
				r = true;
				return r;
			}	

			Set<String> _types = null;
			Set<String> _tags = null;
			Set<String> _roles = null;
			Map<String, Object> usermap = new HashMap<String, Object>();

			Gson gson = new Gson();
			// 用户名作为JSON字符串转义后放入查询条件
			String  _account = "{\"$eq\": " + gson.toJson(String.valueOf(username)) + "}";
			usermap.put("account", _account);
			usermap = gson.fromJson(usermap.toString(), usermap.getClass());
			Context context = ctx.request("pridalia.common.user", new Object[] { 
					"listUser", 
					null, 
					_types,
					_tags,
					_roles,
					domain,
					usermap,
					Util.toList("name", 1),
					0,
					0
			});

			List res = Codec.toType(context.setTimeout(300).call(), List.class, new Type[0]);
			// Element 0 is the match count and must decode as a Double for this cast. When the
			// count is not above 0 the ACL list stays empty and the result is false.
			double total = (double) res.get(0);

			if(total>0) {
				List lid = (List) res.get(1);
				Map<String, Object> rolesmap = new HashMap<String, Object>(); // 角色权限
				rolesmap = (Map) lid.get(0);
				String userId = (String) rolesmap.get("_id");

				List listRoles = (List) rolesmap.get("roles");
				// A "system" role on the first matching user grants access without reading the
				// ACL.
				if(listRoles.contains("system")) { 
						return true;  // 判断最高权限
				}
				Set<String> _targetTypes = null;
				Set<String> _targetIds = null;			

				Context context1 = ctx.request("pridalia.common.user", new Object[] { 
						"getUserAcl", 
						userId,
						_targetTypes,
						_targetIds,
						domain
				});

				Map resmap = Codec.toType(context1.setTimeout(300).call(), HashMap.class, new Type[0]);
				resmap.forEach((k,value)->{
					list.add(k);
				});
			}

			// Prefix match: key "user" accepts ACL keys "menu:user" and "menu:users". Any
			// exception is printed and ends in false.
			long count = list.stream().filter(k -> (String.valueOf(k).startsWith("menu:"+key))).count();	
			if(count > 0) {
				r = true;
				return r;
			}
			r = false;
			return r;
		}catch(Exception e){
			e.printStackTrace();
		}
		return r;
	}
	public static String getDateTimeOfTimestamp(long timestamp) {
	    String format = "yyyy-MM-dd HH:mm:ss";
	    // Formats epoch milliseconds in the JVM's default time zone.
	    Instant instant = Instant.ofEpochMilli(timestamp);
	    ZoneId zone = ZoneId.systemDefault();
	    LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
	    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
	    return dateTimeFormatter.format(localDateTime);
	}
    public static <T> void removeDuplicateWithOrder(List<T> list) {
        Set<T> set = new HashSet<>();
        List<T> newList = new ArrayList<>();
        // Keeps the first copy of each element by equals and hashCode. Example: [b, a, b, c, a]
        // becomes [b, a, c]. The list is rewritten in place, so it must be mutable.
        for (Iterator<T> iter = list.iterator(); iter.hasNext();) {
            T element = iter.next();  
            if (set.add(element))
                newList.add(element);
        }
        list.clear();
        list.addAll(newList);
    }
}
