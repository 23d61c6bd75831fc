/*
 * Serves monitor page files from the classpath by mapping the part of the request path after a
 * context prefix onto a resource directory. "/" and "/index" both map to i.html. The Content-Type
 * is chosen from the file extension. Only i.html is rewritten: its server path and title
 * placeholders are filled from the "server" query parameter. The title depends on isFlyDBService,
 * which asks a registered service node for its flydb.service system property over HTTP. Found
 * files are sent with status 202 and missing ones with 404.
 */
package kd.bos.eye.api.algox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.html.HtmlEscapers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.util.HttpClients;

public class FlinkResourceHandler extends AbstractHttpHandler {

	/**
	 * Resource directory prefix that the remaining request path is appended to.
	 */
	private final String path;

	/**
	 * Path segment after which the resource path begins.
	 */
	private final String context;

	private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

	/**
	 * Read timeout in milliseconds: the property is in seconds (default 10) and is multiplied by
	 * 1000.
	 */
	private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "10")) * 1000;

	public FlinkResourceHandler(String path, String context) {
		this.path = path;
		this.context = context;
	}

	@Override
	public void handle0(HttpExchange pExchange) throws IOException {
		URI uri = pExchange.getRequestURI();
		Map<String, String> params = getParams(pExchange, false);
		String reqPath = uri.getPath();
		// With context "/eye/algox", the path "/eye/algox/js/app.js" leaves "/js/app.js".
		int pos = reqPath.indexOf(context);
		reqPath = reqPath.substring(pos + context.length());
		// A context that ends in "/" leaves "js/app.js", so a slash is added back to keep path +
		// reqPath a proper join.
		if (!reqPath.startsWith("/")) {
			reqPath = "/" + reqPath;
		}

		if ("/".equals(reqPath) || "/index".equals(reqPath)) {
			reqPath = "/i.html";
		}
		// The resource is resolved through MetricHandler's class, so a name without a leading
		// slash is relative to that class's package.
		InputStream in = MetricHandler.class.getResourceAsStream(path + reqPath);
		if (in == null) {
			pExchange.sendResponseHeaders(404, 0);
			pExchange.close();
			return;
		}
		try {
			// Other extensions get no explicit Content-Type header.
			if (reqPath.endsWith(".js")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/javascript; charset=UTF-8");
			} else if (reqPath.endsWith(".jsx")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/javascript; charset=UTF-8");
			} else if (reqPath.endsWith(".css")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/css; charset=UTF-8");
			} else if (reqPath.endsWith(".html") || reqPath.endsWith(".htm")) {
				pExchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/html; charset=UTF-8");
			}
			byte[] response = readBytes(in);
			// Only the index page is templated; all other files are sent byte for byte.
			if (reqPath.endsWith("/i.html")) {
				response = replaceIndex(response, params);
			}
			// The body size is known, so a fixed content length is sent; the status is 202 rather
			// than 200.
			pExchange.sendResponseHeaders(202, response.length);
			OutputStream os = pExchange.getResponseBody();
			os.write(response);
			pExchange.close();
		} finally {
			in.close();
		}
	}

	/**
	 * Decodes the page as UTF-8, fills {flinkServer}, {titleName} and {navbarHeaderName}, and
	 * encodes it back as UTF-8.
	 */
	private byte[] replaceIndex(byte[] response, Map<String, String> params)
			throws UnsupportedEncodingException {
		String text = new String(response, StandardCharsets.UTF_8);
		// without a server the page shows the default region through algoxfp
		String flinkServer = params.getOrDefault("server", "/eye/algoxfp");
		int pos = flinkServer.indexOf("/eye");
		// Trims everything up to and including "/eye" and prefixes "..", so the default
		// "/eye/algoxfp" becomes "../algoxfp".
		flinkServer = ".." + flinkServer.substring(pos + 4);
		// HTML-escaped because the value comes from the query string.
		text = text.replace("{flinkServer}", HtmlEscapers.htmlEscaper().escape(flinkServer));

		if (isFlyDBService(flinkServer)) {
			text = text.replace("{titleName}", "SuperQuery Monitor");
			text = text.replace("{navbarHeaderName}", "SuperQuery Monitor");
		} else {
			text = text.replace("{titleName}", "AlgoX Monitor");
			text = text.replace("{navbarHeaderName}", "AlgoX Monitor");
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Returns true only when a node of this cluster reports one of the FlyDB service names;
	 * malformed URLs, unknown hosts and empty replies all give false.
	 */
	private boolean isFlyDBService(String flinkServer) {

		Map<String, String> proxyHeader = new HashMap<String, String>();
		proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);

		int abcIndex = flinkServer.indexOf("abc");
		if (abcIndex != -1) {
			flinkServer = flinkServer.substring(abcIndex + 4);

			int monitorIndex = flinkServer.indexOf("/monitor");
			if (monitorIndex != -1) {
				flinkServer = flinkServer.substring(0, monitorIndex);
			}
		}
		String url = "http://" + flinkServer + "/monitor/goldeye/systemproperties?filter=flydb.service&proxyurl=/ierp/monitor/eye/proxy";
		// only a node of this cluster is asked, as the proxy's checkUrl allows
		String host;
		try {
			host = new URL(url).getHost();
		} catch (MalformedURLException e) {
			return false;
		}
		// The host must equal the IP or host IP of a registered service; otherwise no request is
		// made.
		if (ServiceInfoFactory.get().getServiceList().stream().noneMatch(s -> host.equals(s.getIp()) || host.equals(s.getHostIp()))) {
			return false;
		}
		String resJson = HttpClients.get(url, proxyHeader, 5000, READ_TIMEOUT);

		// the first entry of "data" holds the comma separated service list
		String flyDBServer = null;
		// A missing, empty or null "data" leaves flyDBServer null, which ends in false.
		JSONObject jsonObject = JSON.parseObject(resJson);
		if (jsonObject != null) {
			JSONArray data = jsonObject.getJSONArray("data");
			if (data != null && !data.isEmpty()) {
				flyDBServer = data.getJSONObject(0).getString("value");
			}
		}

		// For example, "mservice, flydb-worker" splits and trims to "flydb-worker", which matches
		// and returns true; a blank value skips the check.
		if(flyDBServer != null && flyDBServer.trim().length() > 0){
			String[] split = flyDBServer.split(",");
			for (String service : split) {
				String server = service.trim();
				if("flydb-server".equals(server) || "flydb-worker".equals(server) || "flydb-proxy".equals(server)){
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Reads the whole stream into memory one byte at a time until read returns -1.
	 */
	private byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b;
		while ((b = input.read()) != -1) {
			bos.write(b);
		}
		bos.flush();
		return bos.toByteArray();
	}
}
