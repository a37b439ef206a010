// Stand-in helpers: what the peer stand-ins share to read, filter and page the data file's lists.
package pridalia.peers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> data, String key) {
        return (List<Map<String, Object>>) data.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** a null filter means no limit; numbers compare by their text, so 1 matches 1L */
    static boolean in(Collection<?> filter, Object value) {
        return filter == null || filter.stream().anyMatch(f -> String.valueOf(f).equals(String.valueOf(value)));
    }

    static boolean is(Object filter, Object value) {
        return filter == null || String.valueOf(filter).equals(String.valueOf(value));
    }

    /** a name filter matches in part */
    static boolean like(String filter, Object value) {
        return filter == null || String.valueOf(value).contains(filter);
    }

    /** whether the item's list of values holds one of the filter's */
    static boolean anyOf(Set<?> filter, Object values) {
        return filter == null || values instanceof Collection && ((Collection<?>) values).stream().anyMatch(v -> in(filter, v));
    }

    static Map<String, Object> byId(List<Map<String, Object>> items, Object id) {
        return items.stream().filter(item -> is(id, item.get("_id"))).findFirst().orElse(null);
    }

    static int nextId(List<Map<String, Object>> items) {
        return items.stream().mapToInt(item -> ((Number) item.get("_id")).intValue()).max().orElse(0) + 1;
    }

    /** skip and limit 0 mean all */
    static <T> Object[] page(List<T> items, int skip, int limit) {
        List<T> page = items.subList(Math.min(skip, items.size()), items.size());
        return new Object[]{items.size(), new ArrayList<>(limit > 0 && limit < page.size() ? page.subList(0, limit) : page)};
    }
}
