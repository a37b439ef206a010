/*
 * Registers this class as a singleton microservice whose lifecycle hooks start and stop a
 * one-minute background job. init creates one static Timer, and close cancels it. On each run the
 * Timer builds a new ServiceEntry and calls access, then accessGetWay. getRegister reads the
 * RESTful register as Register objects. The info and config hooks return empty values or do
 * nothing.
 */
package pridalia.service.ubsi.admin;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.ServiceContext;

@UService(
    name = "pridalia.ubsi.admin",
    tips = "聚合微服务（单例）",
    version="1.0.1",
    singleton = true,
    release = true
    )

public class Service extends ServiceEntry{	

	public static class Jar{
		public int _id;
		public String group;
		public String artifact;
		public String version;
		public String build;
		public Set<String>  tags;
		public long time;
		public Set<String>  services;
		public Set<String>  filters;
	}
	
	public static class Register{
		public boolean gateway;
		public long timestamp;
	}
	public static Map<String, Register> getRegister() throws Exception {
		// When JedisUtil reports it is not initialised, callers get null rather than an exception,
		// so they must check for it.
		if(!JedisUtil.isInited())
			return null;
		
		return Context.getRegister(Context.REG_RESTFUL, Register.class, new Type[0]);
	}

	//定时器任务
	static Timer timerTask = null;
	@USInit
	public static void init(ServiceContext ctx) throws Exception{
		// Without this guard a second init would start a second Timer running the same job in
		// parallel.
		if( timerTask != null ) return;
		
		timerTask = new Timer();
		// The delay of 0 runs the job at once, and the period of 1000 * 60 * 1 = 60000 ms repeats
		// it every minute.
		timerTask.schedule(new TimerTask(){
			@Override  
		    public void run(){
				ServiceEntry serviceEntry = new ServiceEntry();
				try {
					serviceEntry.access();
					serviceEntry.accessGetWay();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		},0,1000 * 60 * 1);
	}

	
	@USClose
	public static void close(ServiceContext ctx) throws Exception{
		if( timerTask == null ) return;
		
		timerTask.cancel();
		// Clearing the field lets a later init schedule a new Timer.
		timerTask = null;
	}
		
	@USInfo
	public static Object info(ServiceContext ctx) throws Exception{
		return "";
	}
	
	@USConfigGet
	public static Map getConfig(ServiceContext ctx) throws Exception{
		return new HashMap<String,Object>();
	}	
	
	@USConfigSet
	public static void setConfig(ServiceContext ctx, String json) throws Exception{
		
	}	
 
}
