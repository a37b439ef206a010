/*
 * Holds a local copy of register entries as plain mutable objects. A Container carries its
 * services keyed by name, its filter list, and its load and timing counters. Service and Filter
 * each carry a class name, version, status, and release and timeout flags. All three are inner,
 * non-static classes, so each instance has to be created through an enclosing Register object.
 * Setters store the given references as they are, so a services map or filter list passed in stays
 * shared with whoever built it.
 */
package pridalia.service.ubsi.admin;

import java.util.List;
import java.util.Map;

/**
 * 注册表的本地副本：容器、微服务和过滤器
 */
public class Register {

	/**
	 * getAccess hands back one map of these per timer round, keyed by container name, and
	 * getRegister returns them in its data list; ContainerTest reads containnername and cstatus
	 * from them.
	 */
	public class Container {
		long deal;
		List<Filter> filters;
		boolean gateway;
		int overload;
		Map<String, Service> services;
		long timestamp;
		int waiting;
		/**
		 * Read straight from the field within the package, since no getter is declared; a
		 * container whose timestamp lies 7 s in the past reads 1.
		 */
		long cstatus;
		String containnername;
		int timeoutAmount;

		public long getDeal() { return deal; }
		public void setDeal(long deal) { this.deal = deal; }
		public void setFilters(List<Filter> filters) { this.filters = filters; }
		public boolean isGateway() { return gateway; }
		public void setGateway(boolean gateway) { this.gateway = gateway; }
		public int getOverload() { return overload; }
		public void setOverload(int overload) { this.overload = overload; }
		public Map<String, Service> getServices() { return services; }
		public void setServices(Map<String, Service> services) { this.services = services; }
		public long getTimestamp() { return timestamp; }
		public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
		public int getWaiting() { return waiting; }
		public void setWaiting(int waiting) { this.waiting = waiting; }
		public void setCstatus(long cstatus) { this.cstatus = cstatus; }
		public String getContainnername() { return containnername; }
		public void setContainnername(String containnername) { this.containnername = containnername; }
		public void setTimeoutAmount(int timeoutAmount) { this.timeoutAmount = timeoutAmount; }
	}

	public class Service {
		/**
		 * Per-round call count in access snapshots: two calls to a service between two rounds give
		 * 2, and a service that got none gives 0.
		 */
		long deal;
		String classname;
		boolean release;
		int status;
		boolean timeout;
		int version;
		int singleton;

		public long getDeal() { return deal; }
		public void setDeal(long deal) { this.deal = deal; }
		public String getClassname() { return classname; }
		public void setClassname(String classname) { this.classname = classname; }
		public boolean isRelease() { return release; }
		public void setRelease(boolean release) { this.release = release; }
		public int getStatus() { return status; }
		public void setStatus(int status) { this.status = status; }
		public boolean isTimeout() { return timeout; }
		public void setTimeout(boolean timeout) { this.timeout = timeout; }
		public int getVersion() { return version; }
		public void setVersion(int version) { this.version = version; }
		public int getSingleton() { return singleton; }
		public void setSingleton(int singleton) { this.singleton = singleton; }
	}

	public class Filter {
		String classname;
		boolean release;
		int status;
		boolean timeout;
		int version;

		public void setClassname(String classname) { this.classname = classname; }
		public void setRelease(boolean release) { this.release = release; }
		public void setStatus(int status) { this.status = status; }
		public void setTimeout(boolean timeout) { this.timeout = timeout; }
		public void setVersion(int version) { this.version = version; }
	}
}
