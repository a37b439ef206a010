/*
 * Holds admin helpers. They add parent paths to nested tree maps and copy consumer register
 * containers into this package's Register types. They also filter gateway maps by host, port and
 * status, check that singleton services have at most one active instance, and read an object's
 * fields into a map. getGateList chains the three gateway filters, and each filter passes its
 * input through when its criterion is empty or 0.
 */
package pridalia.service.ubsi.admin;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {
	/**
	 * 把parentName字段放置在每个Map中的格式化的方法
	 *
	 */
	 public static List<Map> generateOrgMapToTree(List<Map> list, String parentName) {

		// 重构后的组织机构树
		List<Map> orgList = new ArrayList<Map>();
		
		// Each map gets the path of its ancestors. Example: called with "" on root "A" with child
		// "B", A gets "", B gets "/A" and B's children get "/A/B". The maps are changed in place,
		// so the recursive result can be ignored. "children" must be a List of Maps and "name" a
		// String, or the casts throw.
		for (int i = 0; i < list.size(); i++) {
			Map map = list.get(i);
			List li = (List) map.get("children");
			map.put("parentName", parentName);
			if (li != null) {
				String pa1 = (String) map.get("name");
				// 实现子部门父路径的递归方法
					generateOrgMapToTree(li, parentName + "/" + pa1);
			}
			orgList.add(map);
		}
		// 返回已重构的树列表
		return orgList;
	}
	/**
	 * 把parentNode字段放置在每个Map中的格式化的方法
	 * 
	 * @param list
	 * @param parentNode
	 * @return
	 */
	 public static List<Map> generateOrgMapToTreeNode(List<Map> list, String parentNode) {
		
		// 重构后的组织机构树
		List<Map> orgList = new ArrayList<Map>();
		
		// Works like generateOrgMapToTree, but builds the path from "node" and stores it under
		// "parentNode".
		for (int i = 0; i < list.size(); i++) {
			Map map = list.get(i);
			List li = (List) map.get("children");
			map.put("parentNode", parentNode);
			if (li != null) {
				String pa1 = (String) map.get("node");
				// 实现子部门父路径的递归方法
					generateOrgMapToTreeNode(li, parentNode + "/" + pa1);
			}
			orgList.add(map);
		}
		// 返回已重构的树列表
		return orgList;
	}
	/**
	 * Copies each container field by field into inner Container, Filter and Service objects, which
	 * must be created through one outer Register instance. Keys keep their names. Null Filters
	 * become an empty list and null Services an empty map.
	 */
	public Map<String, Register.Container> assign(Map<String, pridalia.ubsi.consumer.Register.Container> _reg){
		Map<String, Register.Container> reg = new HashMap<>();
		Register register =  new Register();
		
			for(String _key : _reg.keySet()){
				Register.Container _c = register.new Container();
				_c.setDeal(_reg.get(_key).Deal);
				List<pridalia.ubsi.consumer.Register.Filter> filters = _reg.get(_key).Filters;
				List<Register.Filter> _filters = new ArrayList<>();
				if(null!=filters){
					for(int i = 0 ; i < filters.size(); i++){
						
							pridalia.ubsi.consumer.Register.Filter filter  = filters.get(i);
							Register.Filter _filter = register.new Filter();
							_filter.setClassname(filter.ClassName);
							_filter.setRelease(filter.Release);
							_filter.setStatus(filter.Status);
							_filter.setTimeout(filter.Timeout);
							_filter.setVersion(filter.Version);
							_filters.add(_filter);
					}
					
				}
				_c.setFilters(_filters);
				_c.setGateway(_reg.get(_key).Gateway);
				_c.setOverload(_reg.get(_key).Overload);
				Map<String, pridalia.ubsi.consumer.Register.Service> services = _reg.get(_key).Services;
				if(null==services) services = new HashMap<>();
				Map<String, Register.Service> _services = new HashMap<>();
				for(String __key : services.keySet()){
					pridalia.ubsi.consumer.Register.Service s1 = services.get(__key);
					Register.Service s2 = register.new Service();
					s2.setDeal(s1.Deal);
					s2.setClassname(s1.ClassName);
					s2.setRelease(s1.Release);
					s2.setStatus(s1.Status);
					s2.setTimeout(s1.Timeout);
					s2.setVersion(s1.Version);
					s2.setSingleton(s1.Singleton);
					_services.put(__key, s2);
				}
				_c.setServices(_services);
				_c.setTimestamp(_reg.get(_key).Timestamp);
				_c.setWaiting(_reg.get(_key).Waiting);
				reg.put(_key, _c);
			}
		
		return reg;
	}
	public static ArrayList getGateList(ArrayList list,String host,String port,int status) throws Exception{
		ArrayList hostList = getGateListForHost(list, host);
		ArrayList portList = getGateListForPort(hostList, port);
		ArrayList statusList = getGateListForStatus(portList, status);
		return statusList;
	}
	public static ArrayList getGateListForHost(ArrayList list,String host) throws Exception{
		host = pridalia.ubsi.common.Util.checkEmpty(host);
		ArrayList ret = new ArrayList<>();
		if(null!=list){
			// When checkEmpty gives null, no host filter applies and the same list object is
			// returned, not a copy. A null list yields an empty list.
			if(null==host)return list;
			for(int i = 0 ; i < list.size(); i++) {
				Map map  = (Map) list.get(i);
				if(host.equals(map.get("host"))){
					ret.add(map);
				}
			}
		}
		return ret; 
	}
	public static ArrayList getGateListForPort(ArrayList list,String port) throws Exception{
		port = pridalia.ubsi.common.Util.checkEmpty(port);
		ArrayList ret = new ArrayList<>();
		if(null!=list){
			if(null==port)return list;
			for(int i = 0 ; i < list.size(); i++) {
				Map map  = (Map) list.get(i);
				// Ports are matched as formatted numbers. A port stored as the Double 8080.0
				// formats to "8080", so the string "8080" matches. A non-Number value makes format
				// throw IllegalArgumentException.
				DecimalFormat decimalFormat = new DecimalFormat("###################.###########");
				if(port.equals(decimalFormat.format(map.get("port")))){
					ret.add(map);
				}
			}
		}
		
		return ret; 
	}
	
	public static ArrayList getGateListForStatus(ArrayList list,int status) throws Exception{
		ArrayList ret = new ArrayList<>();
		if(null!=list){
			// Status 0 means no filter. Otherwise each "status" must be an Integer, because the
			// cast and unboxing fail on a missing value or another type.
			if(status==0)return list;
			for(int i = 0 ; i < list.size(); i++) {
				Map map  = (Map) list.get(i);
				int mapst = (Integer)(map.get("status"));
				if(status==mapst){
					ret.add(map);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Groups services whose Singleton is above 0 by name across all containers. Statuses 1 and -1
	 * count as active and -2 as standby; other statuses are ignored. Example: statuses 1, -2, -2
	 * pass; 1, -1 fail with two active; -2, -2 fail with no active. An empty register returns
	 * true.
	 */
	public static boolean checkSingleton(Map<String, pridalia.ubsi.consumer.Register.Container> reg) {
		Map<String,List<pridalia.ubsi.consumer.Register.Service>> all = new HashMap<>();
		for(pridalia.ubsi.consumer.Register.Container ctn : reg.values()) {
			if(ctn.Services==null || ctn.Services.isEmpty())
				continue;
			
			for(String sname : ctn.Services.keySet()) {
				pridalia.ubsi.consumer.Register.Service srv = ctn.Services.get(sname);
				if(srv.Singleton<=0)
					continue;
				
				List<pridalia.ubsi.consumer.Register.Service> srvs = all.get(sname);
				if(srvs==null) {
					srvs = new ArrayList<>();
					all.put(sname, srvs);
				}
				
				srvs.add(srv);
			}
		}
		
		for(List<pridalia.ubsi.consumer.Register.Service> srvs : all.values()) {
			int active = 0;
			int standby = 0;
			for(pridalia.ubsi.consumer.Register.Service srv : srvs) {
				if(srv.Status==1 || srv.Status==-1)
					active++;
				else if(srv.Status==-2)
					standby++;
			}
			
			if(active>1)
				return false;
			
			if(active==0 && standby>0)
				return false;
		}
		
		return true;
	}
	/**
	 * Reads only the fields declared on the runtime class itself, not inherited ones, and includes
	 * static fields. A null object gives null.
	 */
	public static Map<String,Object> objectToMap(Object obj) throws Exception {
		if (obj == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		Field[] declaredFields = obj.getClass().getDeclaredFields();
		for (Field field : declaredFields) {
			field.setAccessible(true);
			map.put(field.getName(), field.get(obj));
		}
		return map;
	}
}
