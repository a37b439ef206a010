/*
 * Returns a TreeMap copy of the service map ordered by the string form of its keys, or an empty
 * TreeMap for null or empty input.
 */
package pridalia.service.ubsi.admin.util;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import pridalia.service.ubsi.admin.Register;

public class SortMapByKey implements Comparator
{
    public Map<String, Register.Service> sortMap(Map<String, Register.Service> map ) {
        if(map!=null&&!map.isEmpty()) {
        Map<String, Register.Service> sortMap = new TreeMap<String,
                Register.Service>( new SortMapByKey() );
        sortMap.putAll( map );
        return sortMap;
        }else {
        	return new TreeMap<String, Register.Service>();
        }
    }
    
    @Override
    public int compare( Object o1, Object o2 )
    {
        // The order is case-sensitive and lexicographic, so "B" sorts before "a" and "10" before
        // "9".
        return o1.toString().compareTo( o2.toString() );
    }
}
