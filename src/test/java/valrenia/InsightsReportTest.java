/*
 * End-to-end tests that check the exit status, printed text and CSV file of a real report run
 * against the stub's HTTP answers. The stub serving HOSTS is started once in @BeforeAll, shared by
 * all tests and destroyed in @AfterAll; only the paging test starts its own. Each run's fresh
 * temporary folder keeps one test's insights_inventory.csv from being seen by another.
 */
package valrenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as users do: InsightsReport in a child JVM, against stubs/InsightsAPIStub.java
 * in another, each run in its own working folder.
 */
class InsightsReportTest {
	/**
	 * Must equal the token given to the stub, which swaps only this value for an access token; the
	 * rejection test passes a different one.
	 */
	private static final String REFRESH_TOKEN = "test-refresh-token";
	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * Location of the jar or class folder holding org.json, put on both child classpaths because
	 * the stub and the report both use it.
	 */
	private static final String JSON_JAR = location(JSONObject.class);
	/**
	 * Traced totals: h1 gives EAP 4×2=8 via its service, and h2 gives JWS 3×2=6 plus Directory
	 * Server. h3 gives RHV 4 sockets via product 328 plus HA via pacemaker, and h4 gives Directory
	 * Server and HA. h5 gives Ansible via product 480 plus HA via pcsd.service, so Directory
	 * Server is 2, HA 3 and Ansible 1.
	 */
	private static final String HOSTS = """
			[{"id": "h1", "fqdn": "app.example.com", "ip_addresses": ["192.0.2.1"], "system_profile":
				{"cores_per_socket": 4, "number_of_sockets": 2, "installed_services": ["jboss-eap7.service"],
				 "operating_system": {"name": "RHEL"}, "os_release": "8.6", "infrastructure_type": "virtual"}},
			 {"id": "h2", "fqdn": "web.example.com", "ip_addresses": ["192.0.2.2"], "system_profile":
				{"cores_per_socket": 3, "number_of_sockets": 2, "installed_packages": ["jws5-tomcat", "389-ds-base"]}},
			 {"id": "h3", "fqdn": "rhv.example.com", "ip_addresses": ["192.0.2.3"], "system_profile":
				{"cores_per_socket": 6, "number_of_sockets": 4, "installed_products": [{"id": "328"}], "installed_packages": ["pacemaker"]}},
			 {"id": "h4", "fqdn": "ldap.example.com", "ip_addresses": ["192.0.2.4"], "system_profile":
				{"installed_packages": ["389-ds-base", "pcs-0.10"]}},
			 {"id": "h5", "fqdn": "tower.example.com", "ip_addresses": ["192.0.2.5", "198.51.100.5"], "system_profile":
				{"installed_products": [{"id": "480"}], "installed_services": ["pcsd.service"]}}]
			""";

	@TempDir
	static Path shared;
	private static Stub stub;

	private record Stub(Process process, String url) {
	}

	private record Run(int status, String out, String err) {
	}

	/**
	 * Checked failures are rethrown unchecked; because JSON_JAR calls this in a static
	 * initializer, a failure there stops the class from loading before any test runs.
	 */
	private static String location(Class<?> type) {
		try {
			return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the stub on a free port over the given hosts. */
	private static Stub startStub(Path dir, String hosts) throws Exception {
		Path hostsFile = Files.writeString(dir.resolve("hosts.json"), hosts);
		// Runs the stub as a single-file source program whose path resolves against the test JVM's
		// working directory; port 0 lets the system pick a free port.
		Process process = new ProcessBuilder(JAVA, "-cp", JSON_JAR, Path.of("stubs", "InsightsAPIStub.java").toAbsolutePath().toString(),
				hostsFile.toString(), "0", REFRESH_TOKEN).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the stub prints its ready line, which it does only after the server has
		// started, so the URL is live on return. If the child exits first, readLine gives null and
		// the next line throws.
		String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return new Stub(process, ready.substring(ready.indexOf("http://")));
	}

	private static Run report(Path dir, String baseURL, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(JAVA, "-cp", location(InsightsReport.class) + File.pathSeparator + JSON_JAR,
				"-Dinsights.sso.url=" + baseURL, "-Dinsights.api.url=" + baseURL, "valrenia.InsightsReport"));
		command.addAll(List.of(args));
		// Both SSO and API URLs point at the one stub. Output goes to files rather than pipes, so
		// the child cannot stall on a full pipe buffer, and they are read only after waitFor
		// returns.
		Process process = new ProcessBuilder(command).directory(dir.toFile())
				.redirectOutput(dir.resolve("out.txt").toFile()).redirectError(dir.resolve("err.txt").toFile()).start();
		int status = process.waitFor();
		return new Run(status, Files.readString(dir.resolve("out.txt")), Files.readString(dir.resolve("err.txt")));
	}

	@BeforeAll
	static void startStub() throws Exception {
		stub = startStub(shared, HOSTS);
	}

	@AfterAll
	static void stopStub() {
		stub.process().destroy();
	}

	@Test
	void printsUsageWithoutTokenOrWithHelp(@TempDir Path dir) throws Exception {
		for (String[] args : new String[][] { {}, { "--help" } }) {
			Run run = report(dir, stub.url(), args);
			assertEquals(0, run.status());
			assertTrue(run.out().startsWith("Type 'java -jar InsightsReport.jar \"insights api token\"'"), run.out());
		}
	}

	@Test
	void printsSummary(@TempDir Path dir) throws Exception {
		Run run = report(dir, stub.url(), REFRESH_TOKEN);
		assertTrue(run.out().contains("""
				Cpus of EAP:                   8
				Cpus of JWS:                   6
				Sockets of RHV:                4
				Systems with Directory Server: 2
				Systems with HA:               3
				Systems with Ansible:          1
				"""), run.out() + run.err());
	}

	@Test
	void listsAnsibleServers(@TempDir Path dir) throws Exception {
		Run run = report(dir, stub.url(), REFRESH_TOKEN);
		assertTrue(run.out().contains("""
				Investigate the following ansible servers, and determine number of managed hosts
				  tower.example.com 192.0.2.5 198.51.100.5
				Details of all systems can be found in insights_inventory.csv
				"""), run.out() + run.err());
	}

	@Test
	void writesInventoryCsv(@TempDir Path dir) throws Exception {
		report(dir, stub.url(), REFRESH_TOKEN);
		assertEquals(List.of(
				"fqdn, os, Cores of EAP, Cores of JWS, Sockets of RHV, Directory Server, Ansible, HA, IP Addresses, Infrastructure Type",
				"app.example.com,RHEL 8.6,8,0,0,0,0,0,192.0.2.1,virtual",
				"web.example.com,,0,6,0,1,0,0,192.0.2.2,",
				"rhv.example.com,,0,0,4,0,0,1,192.0.2.3,",
				"ldap.example.com,,0,0,0,1,0,1,192.0.2.4,",
				"tower.example.com,,0,0,0,0,1,1,192.0.2.5 198.51.100.5,"),
				Files.readAllLines(dir.resolve("insights_inventory.csv")));
	}

	@Test
	void rejectedRefreshTokenReportsNothing(@TempDir Path dir) throws Exception {
		Run run = report(dir, stub.url(), "not-the-refresh-token");
		assertTrue(run.err().contains("JSONObject[\"access_token\"] not found"), run.err());
		assertFalse(run.out().contains("Cpus of EAP"), run.out());
		assertFalse(Files.exists(dir.resolve("insights_inventory.csv")));
	}

	@Test
	void readsPastOneFullPage(@TempDir Path dir) throws Exception {
		JSONArray hosts = new JSONArray();
		for (int i = 1; i <= 50; i++) {
			hosts.put(new JSONObject().put("id", "p" + i).put("fqdn", "p" + i + ".example.com").put("ip_addresses", new JSONArray())
					.put("system_profile", new JSONObject("{\"installed_packages\": [\"389-ds-base\"]}")));
		}
		Stub pagingStub = startStub(dir, hosts.toString());
		try {
			Run run = report(dir, pagingStub.url(), REFRESH_TOKEN);
			assertTrue(run.out().contains("Systems with Directory Server: 50"), run.out() + run.err());
			assertEquals(51, Files.readAllLines(dir.resolve("insights_inventory.csv")).size());
		} finally {
			pagingStub.process().destroy();
		}
	}
}
