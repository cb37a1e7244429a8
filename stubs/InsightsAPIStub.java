// Stand-in for the two servers that InsightsReport calls, which cannot be reached here: the SSO
// token endpoint (a sign-in service, answered plainly) and the inventory API's host list and
// system profiles. Every answer is computed from HOSTS_FILE and the request.
// Start: java -cp target/InsightsReport.jar stubs/InsightsAPIStub.java HOSTS_FILE PORT REFRESH_TOKEN
// (PORT 0 takes a free port; the ready line names the one taken.)

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves, on one local HTTP port, a token endpoint that swaps the configured refresh token for a
 * random bearer token. It also serves host-list pages and system profiles read from a JSON file,
 * answering 401 to any GET whose Authorization header holds no issued token.
 */
public class InsightsAPIStub {
	private static final String TOKEN_PATH="/auth/realms/redhat-external/protocol/openid-connect/token";
	private static final String HOSTS_PATH="/api/inventory/v1/hosts";

	private JSONArray hosts;
	private String refreshToken;
	private Set<String> accessTokens=new HashSet<String>();

	public InsightsAPIStub(JSONArray hosts, String refreshToken) {
		this.hosts=hosts;
		this.refreshToken=refreshToken;
	}

	public static void main(String[] args) throws IOException {
		JSONArray hosts=new JSONArray(Files.readString(Path.of(args[0])));
		InsightsAPIStub stub=new InsightsAPIStub(hosts, args[2]);
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("InsightsAPIStub listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path=exchange.getRequestURI().getRawPath();
		if ("POST".equals(exchange.getRequestMethod()) && TOKEN_PATH.equals(path)) {
			token(exchange);
		} else if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(HOSTS_PATH)) {
			send(exchange, 404, new JSONObject().put("error", "not found"));
		} else if (!this.accessTokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, new JSONObject().put("error", "unauthorized"));
		} else if (path.equals(HOSTS_PATH)) {
			hostPage(exchange, parse(exchange.getRequestURI().getRawQuery()));
		} else if (path.startsWith(HOSTS_PATH + "/") && path.endsWith("/system_profile")) {
			systemProfiles(exchange, path.substring(HOSTS_PATH.length() + 1, path.length() - "/system_profile".length()));
		} else {
			send(exchange, 404, new JSONObject().put("error", "not found"));
		}
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form=parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if ("refresh_token".equals(form.get("grant_type")) && "rhsm-api".equals(form.get("client_id"))
				&& this.refreshToken.equals(form.get("refresh_token"))) {
			String accessToken=UUID.randomUUID().toString();
			this.accessTokens.add("Bearer " + accessToken);
			// A real OAuth token endpoint also returns token_type and expires_in, and its access
			// tokens expire. This stub returns only access_token and accepts every issued token
			// until it exits.
			send(exchange, 200, new JSONObject().put("access_token", accessToken));
		} else {
			send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
		}
	}

	private void hostPage(HttpExchange exchange, Map<String, String> query) throws IOException {
		int page=Integer.parseInt(query.get("page"));
		int perPage=Integer.parseInt(query.get("per_page"));
		JSONArray results=new JSONArray();
		for (int i=(page - 1) * perPage; i < Math.min(page * perPage, this.hosts.length()); i++) {
			JSONObject host=this.hosts.getJSONObject(i);
			results.put(new JSONObject().put("id", host.get("id")).put("fqdn", host.get("fqdn")).put("ip_addresses", host.get("ip_addresses")));
		}
		if (page > 1 && results.isEmpty()) {
			send(exchange, 404, new JSONObject().put("error", "page " + page + " is past the last page"));
			return;
		}
		send(exchange, 200, new JSONObject().put("total", this.hosts.length()).put("count", results.length())
				.put("page", page).put("per_page", perPage).put("results", results));
	}

	private void systemProfiles(HttpExchange exchange, String ids) throws IOException {
		if (ids.isEmpty()) {
			send(exchange, 404, new JSONObject().put("error", "no host id given"));
			return;
		}
		Set<String> wanted=Set.of(ids.split(","));
		JSONArray results=new JSONArray();
		for (int i=0; i < this.hosts.length(); i++) {
			JSONObject host=this.hosts.getJSONObject(i);
			if (wanted.contains(host.getString("id"))) {
				results.put(new JSONObject().put("id", host.get("id")).put("system_profile", host.get("system_profile")));
			}
		}
		send(exchange, 200, new JSONObject().put("results", results));
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> values=new HashMap<String, String>();
		for (String pair : (encoded == null ? "" : encoded).split("&")) {
			int equals=pair.indexOf('=');
			if (equals > 0) {
				values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes=body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out=exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
