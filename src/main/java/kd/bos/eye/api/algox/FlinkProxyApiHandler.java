/*
 * Forwards a GET request to the AlgoX cluster's monitor URL for the region named by the system
 * property "algox.cluster.region" (default "default"). It keeps only the part of the path after
 * "/algoxfp/". The reply body is returned as JSON, and any exception is returned as an HTML stack
 * trace.
 */
package kd.bos.eye.api.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;

import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.context.RequestContextCreator;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.EyeHttpClients;

public class FlinkProxyApiHandler extends AbstractHttpHandler {
	
	private static final String PLACEHOLDER = "/algoxfp/";
	
	/**
	 * Read timeout in seconds, default 60; it is converted to milliseconds when the request is
	 * sent.
	 */
	private static final int READTIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
	
	@Override
	public void handle0(HttpExchange pExchange) throws IOException {
		try {
			URI uri = pExchange.getRequestURI();
			String reqPath = uri.getPath();
			int pos = reqPath.indexOf(PLACEHOLDER);
			RequestContextCreator.createForPreheat("0","0");
			String monitorUrl = ClusterFactory.getFactory().getClusterClient().getMonitorUrl(System.getProperty("algox.cluster.region","default"));
			// For example, "/eye/algoxfp/jobs/overview" with monitor URL M becomes
			// "M/jobs/overview".
			reqPath = monitorUrl + "/" +  reqPath.substring(pos + PLACEHOLDER.length());
			String response =  EyeHttpClients.get(reqPath,null , 5000, READTIMEOUT * 1000);
			writeJson(response, pExchange);
		}catch (Exception e){
			writeHtml(ExceptionHandler.getExceptionStackTrace(e), pExchange);
		}

		// Closed after both the success and the error path, so each exchange is released exactly
		// once here.
		pExchange.close();
	}

}
