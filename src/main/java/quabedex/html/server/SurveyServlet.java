/*
 * Servlet front end for the survey server. init builds a SurveyServer only when the "configpath"
 * init parameter names an existing file, and every request is refused with 503 until that has
 * happened. GET and POST share one path: it logs the request, answers the remote-fetch action when
 * it applies, passes multipart uploads to FileTransfer, and otherwise hands the request to
 * SurveyServer.handleGet. Any exception is printed and becomes a 500, and the request log entry is
 * put a second time, marked done and timed, whatever the outcome.
 */
package quabedex.html.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.html.RequestUtils;
import quabedex.html.server.commands.publicRoutes.FileTransfer;
import quabedex.html.server.log.RequestLog;
import quabedex.html.server.log.RequestLogger;

@MultipartConfig
public class SurveyServlet extends HttpServlet {

	private static final long serialVersionUID = 8705009861145229415L;

	private SurveyServer server;
	
	private boolean started = false;
	private final FileTransfer fileTransfer = new FileTransfer();


	@Override
    public void init() {
		String configPath = getInitParameter("configpath");
		// A missing or wrong config path leaves started false, so the servlet stays loaded but
		// answers every request with 503.
		if (configPath != null && new File(configPath).exists()) {
			started = true;
			server = new SurveyServer(configPath);
			fileTransfer.init(server);
			// Stores the server in the servlet context under the attribute name "surveyServer".
			getServletContext().setAttribute("surveyServer", server);
		}
    }

    @Override
    public void destroy() {
    	// Without a successful init there is no server to undeploy.
    	if (!started) {
    		return;
    	}

    	server.getFileAccess().addServerLog(LOGLEVEL.INFO, "SurveyHost shutting down.");

    	server.undeploy();

    	try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	server.getFileAccess().addServerLog(LOGLEVEL.INFO, "Shutdown finished.");
    }


	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doGet(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		if (!started) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}
		RequestLogger logger = server.getRequestLogger();
		RequestLog requestLog = new RequestLog(request);
		// The entry is logged once on arrival and again in the finally block with its done flag
		// and execution time, so a long-running request is visible before it ends.
		logger.put(requestLog);

		long before = new Date().getTime();
		try {
			_doGet(request, response);

		} catch (Exception ex) {
			System.out.println();
			System.out.println(new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]").format(new Date()));
			ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		} finally {
			requestLog.setDone(true);
			long now = new Date().getTime();
			// Elapsed wall-clock milliseconds: 1,000 before and 1,250 after gives 250.
			long degration = now - before;
			requestLog.setExecTime(degration);
			logger.put(requestLog);
		}
	}


	private void _doGet(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// An undeployed server answers 503 and asks the client to retry after 300 seconds.
		if (server == null || !server.isDeployed()) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			response.setHeader("Retry-After", "300");
			return;
		}

		try {
			if (handleSpecialRequests(request, response)) {
				return;
			}
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Set before the multipart check, so both uploads and the normal path default to HTML
		// unless later code overrides it.
		response.setContentType("text/html");

		if (RequestUtils.isMultipart(request)) {
			if (fileTransfer.process(request, response)) {
				return;
			}
		}

		this.server.handleGet(request, response);

	}

	private boolean handleSpecialRequests(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		String action = request.getParameter("action");

		String url = request.getParameter("url");
		// The remote fetch is offered only when ConfigStuff reports this is not the server
		// version. Every other action falls through to return false.
		if (!ConfigStuff.isServerVersion() && action != null ) {
			if (action.equalsIgnoreCase("getremotecontentbyurl")) {
				URL _url;
				try {
					_url = new URL(url);
				} catch (MalformedURLException e) {
					response.getWriter().write("invalid url parameter");
					return true;
				}
				String protocol = _url.getProtocol();
				if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
					response.getWriter().write("invalid url parameter");
					return true;
				}

				// only outside addresses: no loopback, local network or multicast address
				for (InetAddress address : InetAddress.getAllByName(_url.getHost())) {
					if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
							|| address.isSiteLocalAddress() || address.isMulticastAddress()
							|| address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc) {
						response.getWriter().write("invalid url parameter");
						return true;
					}
				}

				HttpURLConnection con = (HttpURLConnection) _url.openConnection();
				// a redirect could lead to such an address
				con.setInstanceFollowRedirects(false);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// A response with an error status makes getInputStream throw an IOException, which
				// the caller also turns into a 500.
				try (InputStream inputStream = con.getInputStream()) {
					byte[] buffer = new byte[1000];

					// The loop starts with read at 0, so the first write copies nothing, and it
					// ends when read returns -1. The whole body is buffered in memory before any
					// of it is sent.
					for (int read = 0; read != -1; read = inputStream.read(buffer)) {
						byteArrayOutputStream.write(buffer, 0, read);
					}
				}

				ServletOutputStream outputStream = response.getOutputStream();
				outputStream.write(byteArrayOutputStream.toByteArray());
				outputStream.close();
				return true;
			}
		}


		return false;
	}

}
