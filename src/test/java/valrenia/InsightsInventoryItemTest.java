/*
 * Unit tests that build one inventory item from a JSON system profile and check the per-product
 * counts it reports. They pin down product precedence, the default of one for missing counts, and
 * how packages, services and product ids are matched.
 */
package valrenia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class InsightsInventoryItemTest {

	/**
	 * Every item shares the same host record, so only the system profile varies between cases.
	 */
	private static InsightsInventoryItem item(String systemProfile) {
		InsightsHostInfo host = new InsightsHostInfo(new JSONObject("{\"id\": \"h1\", \"fqdn\": \"h1.example.com\", \"ip_addresses\": [\"192.0.2.1\"]}"));
		return new InsightsInventoryItem(host, new JSONObject(systemProfile));
	}

	/**
	 * Expected precedence is that EAP hides JWS and RHV hides both. So 4 cores × 2 sockets = 8
	 * goes to EAP for the jws+eap host, and the eap+rhv host reports 3 sockets and 0 EAP cores.
	 */
	@Test
	void hostCountsUnderOneProductOnly() {
		InsightsInventoryItem jwsOnly = item("{\"cores_per_socket\": 4, \"number_of_sockets\": 2, \"installed_packages\": [\"jws5-tomcat\"]}");
		assertEquals(8, jwsOnly.countCoresOfJWS());
		assertEquals(0, jwsOnly.countCoresOfEAP());

		InsightsInventoryItem jwsAndEAP = item("{\"cores_per_socket\": 4, \"number_of_sockets\": 2, \"installed_packages\": [\"jws5-tomcat\", \"eap7-wildfly\"]}");
		assertEquals(0, jwsAndEAP.countCoresOfJWS());
		assertEquals(8, jwsAndEAP.countCoresOfEAP());

		InsightsInventoryItem jwsAndRHV = item("{\"cores_per_socket\": 4, \"number_of_sockets\": 2, \"installed_packages\": [\"jws5-tomcat\", \"rhvm\"]}");
		assertEquals(0, jwsAndRHV.countCoresOfJWS());

		InsightsInventoryItem eapAndRHV = item("{\"cores_per_socket\": 8, \"number_of_sockets\": 3, \"installed_packages\": [\"eap7-wildfly\", \"rhvm\"]}");
		assertEquals(0, eapAndRHV.countCoresOfEAP());
		assertEquals(3, eapAndRHV.countSocketsOfRHV());
	}

	/**
	 * A missing count stands for one: no fields gives 1×1 = 1 core, cores_per_socket 4 alone gives
	 * 4, and number_of_sockets 3 alone gives 3.
	 */
	@Test
	void coresPerSocketAndSocketsDefaultToOne() {
		assertEquals(1, item("{\"installed_packages\": [\"eap7-wildfly\"]}").countCoresOfEAP());
		assertEquals(4, item("{\"cores_per_socket\": 4, \"installed_packages\": [\"eap7-wildfly\"]}").countCoresOfEAP());
		assertEquals(3, item("{\"number_of_sockets\": 3, \"installed_packages\": [\"eap7-wildfly\"]}").countCoresOfEAP());
	}

	/**
	 * Packages match at the start of the name, so 389-ds-base-1.4.3 counts but cockpit-389-ds does
	 * not. pcs-0.10.12 counts for HA but pcsc-lite does not, though both begin with pcs. Services
	 * match anywhere in the name: my-jws.service gives 2 cores × 1 socket.
	 */
	@Test
	void detectsByPackagePrefixServiceSubstringAndProductId() {
		assertEquals(1, item("{\"installed_packages\": [\"389-ds-base-1.4.3\"]}").countNodesOfDirectoryServer());
		assertEquals(0, item("{\"installed_packages\": [\"cockpit-389-ds\"]}").countNodesOfDirectoryServer());
		assertEquals(2, item("{\"cores_per_socket\": 2, \"installed_services\": [\"my-jws.service\"]}").countCoresOfJWS());
		assertEquals(1, item("{\"installed_products\": [{\"id\": \"408\"}]}").countNodesOfAnsibleServer());
		assertEquals(1, item("{\"installed_packages\": [\"pcs-0.10.12\"]}").countNodesOfHA());
		assertEquals(0, item("{\"installed_packages\": [\"pcsc-lite-1.9.4\"]}").countNodesOfHA());
	}

	/**
	 * A null system_purpose, or one holding only a role, must not cause the host to be skipped.
	 */
	@Test
	void nullOrPartialSystemPurposeKeepsTheHost() {
		assertEquals(1, item("{\"system_purpose\": null, \"installed_packages\": [\"389-ds-base\"]}").countNodesOfDirectoryServer());
		assertEquals(1, item("{\"system_purpose\": {\"role\": \"Server\"}, \"installed_packages\": [\"389-ds-base\"]}").countNodesOfDirectoryServer());
	}
}
