// Stand-in for the UBSI framework's Codec (no registry serves the framework): converts through JSON with Gson.
package pridalia.ubsi.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Codec {
    private static final Gson gson = new Gson();

    public static <T> T toType(Object value, Class<T> cls, Type... types) {
        Type type = types.length == 0 ? cls : TypeToken.getParameterized(cls, types).getType();
        return gson.fromJson(gson.toJson(value), type);
    }
}
