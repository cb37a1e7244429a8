/*
 * Collects one item per host in a process-wide singleton and aggregates them. buildInventory hands
 * the API key to the RHSM client, which calls back into addInventoryItem for every host it
 * fetches. The summary, the Ansible host list, the JWS total and the CSV output all read that
 * shared list afterwards, so they report nothing until buildInventory has run.
 */
package valrenia;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class InsightsInventory {
	private static InsightsInventory instance = null;
	private List<InsightsInventoryItem> inventoryItems = new ArrayList<InsightsInventoryItem>();

	public static InsightsInventory getInstance() {
		if (instance == null) {
			instance = new InsightsInventory();
		}
		return instance;
	}
	
	/**
	 * Items are only appended, so each call adds the fetched hosts on top of those stored by
	 * earlier calls.
	 */
	public void buildInventory(String insightAPIKey) throws Exception {
		InsightsRHSMAPI.getInstance().getInventoryDetails(insightAPIKey);
	}
	
	public void addInventoryItem(InsightsHostInfo item , JSONObject systemProfile) {
		inventoryItems.add(new InsightsInventoryItem(item, systemProfile));
	}
	
	/**
	 * Each entry is the fqdn followed by the space-joined addresses, e.g. "h1 a b"; hosts where
	 * Ansible was not detected are left out.
	 */
	public List<String> listAnsibleHosts() {
		List<String> info = new ArrayList<String>();
		for (Iterator iterator = inventoryItems.iterator(); iterator.hasNext();) {
			InsightsInventoryItem insightsInventoryItem = (InsightsInventoryItem) iterator.next();
			if (insightsInventoryItem.countNodesOfAnsibleServer()>0) {
				info.add(insightsInventoryItem.getFqdn() + " " + insightsInventoryItem.getIpaddresses()); 
			}
		}
		return info;
	}
	/**
	 * Sums the per-host counts. The exclusions between products are applied inside each item, so a
	 * host counted for EAP adds no JWS cores.
	 */
	public InsightsSummary getSummary() {
		int coresOfEAP=0;
		int coresOfJWS=0;
		int socketsOfRHV=0;
		int systemsWithHA=0;
		int systemsWithAnsible=0;
		int systemsWithDirectoryServer=0;
		for (Iterator iterator = inventoryItems.iterator(); iterator.hasNext();) {
			InsightsInventoryItem insightsInventoryItem =  (InsightsInventoryItem) iterator.next();
			coresOfEAP+=insightsInventoryItem.countCoresOfEAP();
			coresOfJWS+=insightsInventoryItem.countCoresOfJWS();
			socketsOfRHV+=insightsInventoryItem.countSocketsOfRHV();
			systemsWithDirectoryServer+=insightsInventoryItem.countNodesOfDirectoryServer();
			systemsWithAnsible+=insightsInventoryItem.countNodesOfAnsibleServer();
			systemsWithHA+=insightsInventoryItem.countNodesOfHA();
		}
		
		InsightsSummary summary = new InsightsSummary(coresOfJWS, coresOfEAP, socketsOfRHV, systemsWithHA, systemsWithAnsible, systemsWithDirectoryServer);
		return summary;
	}
	public int getCpusOfJWS() {
		int cpusOfJWS=0;
		for (Iterator iterator = inventoryItems.iterator(); iterator.hasNext();) {
			InsightsInventoryItem insightsInventoryItem =  (InsightsInventoryItem) iterator.next();
			cpusOfJWS+=insightsInventoryItem.countCoresOfJWS();
		}
		return cpusOfJWS;
	}
	public void writeInventory(PrintWriter writer) {
		// The header names the same ten columns, in the same order, that each item's
		// writeInventory prints.
		writer.println("fqdn, os, Cores of EAP, Cores of JWS, Sockets of RHV, Directory Server, Ansible, HA, IP Addresses, Infrastructure Type");
		for (Iterator iterator = inventoryItems.iterator(); iterator.hasNext();) {
			InsightsInventoryItem insightsInventoryItem = (InsightsInventoryItem) iterator.next();
			insightsInventoryItem.writeInventory(writer);
		}
	}
}
