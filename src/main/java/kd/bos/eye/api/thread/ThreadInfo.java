/*
 * Serializable holder for one thread's snapshot in a thread dump: its ID, name, stack frames and
 * Thread object. It also carries optional trace statistics and a list of in-memory span records
 * built from the nested MemSpanInfo class. Values are only stored and returned, and the getters
 * hand back the same array and list references that were set, without copying.
 */
package kd.bos.eye.api.thread;

import java.io.Serializable;
import java.util.List;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.trace.tracer.TraceStatistics;

public class ThreadInfo implements Serializable{

    private static final long serialVersionUID = -5769781760366333608L;
    /**
     * Stays 0 when the three-argument or no-argument constructor is used, unless setThreadId is
     * called afterwards.
     */
    private long threadId;
    private String threadName;
    private StackTraceElement[] stackTraceElements;//方法调用信息
    private Thread thread;
    private List<TraceStatistics.ThreadTraceStat> traceStatisticList;//贴源节点监控信息
    /**
     * Null until setMemSpanInfo is called; no constructor fills this field or traceStatisticList.
     */
    private List<MemSpanInfo> memSpanInfo;
    
    public ThreadInfo() {
    }
    
    /**
     * Leaves threadId at its default of 0; use the four-argument form when the ID is known.
     */
    public ThreadInfo(String threadName,StackTraceElement[] stackTraceElements,Thread thread) {
    	this.threadName = threadName;
    	this.stackTraceElements = stackTraceElements;
    	this.thread = thread;
    }
    
    public ThreadInfo(long threadId,String threadName,StackTraceElement[] stackTraceElements,Thread thread) {
    	this.threadId=threadId;
    	this.threadName = threadName;
    	this.stackTraceElements = stackTraceElements;
    	this.thread = thread;
    }
    
    public String getThreadName() {
        return threadName;
    }

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller show up in this object.
	 */
	public StackTraceElement[] getStackTraceElements() {
		return stackTraceElements;
	}

	public void setStackTraceElements(StackTraceElement[] stackTraceElements) {
		this.stackTraceElements = stackTraceElements;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public List<TraceStatistics.ThreadTraceStat> getTraceStatisticList() {
		return traceStatisticList;
	}

	public void setTraceStatisticList(List<TraceStatistics.ThreadTraceStat> traceStatisticList) {
		this.traceStatisticList = traceStatisticList;
	}

	public List<MemSpanInfo> getMemSpanInfo() {
		return memSpanInfo;
	}

	public void setMemSpanInfo(List<MemSpanInfo> memSpanInfo) {
		this.memSpanInfo = memSpanInfo;
	}
	
	/**
	 * One recorded method span, with start time and duration kept as preformatted strings rather
	 * than numbers, and extra attributes as key-value entries.
	 */
	public static class MemSpanInfo{
		//执行方法名称
		private String executeMethod;
		//开始时间
		private String methodStartTime;
		//方法执行耗时
		private String methodDuration;
		//详细信息
		private List<KeyValueEntity> details;
		public String getExecuteMethod() {
			return executeMethod;
		}
		public void setExecuteMethod(String executeMethod) {
			this.executeMethod = executeMethod;
		}
		public String getMethodStartTime() {
			return methodStartTime;
		}
		public void setMethodStartTime(String methodStartTime) {
			this.methodStartTime = methodStartTime;
		}
		public String getMethodDuration() {
			return methodDuration;
		}
		public void setMethodDuration(String methodDuration) {
			this.methodDuration = methodDuration;
		}
		public List<KeyValueEntity> getDetails() {
			return details;
		}
		public void setDetails(List<KeyValueEntity> details) {
			this.details = details;
		}

	}
	
}
