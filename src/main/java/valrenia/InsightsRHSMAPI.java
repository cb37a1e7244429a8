/*
 * Fetches the host inventory over HTTP and feeds every host into the inventory singleton.
 * getInventoryDetails stores the given refresh token and trades it at the SSO token endpoint for
 * an access token. getInventory then pages through the host list, and for each non-empty page
 * getInventoryItems requests the system profiles of that page's hosts in a single call. Hosts are
 * matched back to their listing data by id before they are added.
 */
package valrenia;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsightsRHSMAPI {
	// offline refresh token, replaced by the key passed to getInventoryDetails
	private String token="YOUR_RHSM_REFRESH_TOKEN";
	/**
	 * Both base URLs can be overridden with the insights.sso.url and insights.api.url system
	 * properties; they are read when the singleton is created.
	 */
	private String ssoURL=System.getProperty("insights.sso.url", "https://sso.redhat.com");
	private String apiURL=System.getProperty("insights.api.url", "https://console.redhat.com");
	
	private static InsightsRHSMAPI instance = null;
	
	public static InsightsRHSMAPI getInstance() {
		if (instance==null) {
			instance=new InsightsRHSMAPI();
		}
		return instance;
	}
	
	public void getInventoryDetails(String insightAPIKey) throws Exception,
			IOException, InterruptedException {
		// Must be stored before getAccessToken runs, because that method reads the field to build
		// the request body.
		this.token=insightAPIKey;
		
		HttpClient client = HttpClient.newHttpClient();
		JSONObject requestTokenResponse=getAccessToken(client);
		// getString throws JSONException when the token response has no access_token, which ends
		// the run before any inventory call is made.
		String accessToken = requestTokenResponse.getString("access_token");
		getInventory(client, accessToken);
		
	}

	private void getInventoryItems(HttpClient client, String accessToken, Map<String, InsightsHostInfo> idList) throws IOException, InterruptedException {
		// The ids are comma-joined into one path segment, so one request covers a whole page of up
		// to 50 hosts.
		String ids = getIdListAsString(idList.keySet());
		HttpRequest request = HttpRequest
				  .newBuilder()
				  .uri(URI.create(this.apiURL + "/api/inventory/v1/hosts/" + ids + "/system_profile"))
				  .headers("Content-Type", "application/json")
				  .headers("Authorization", "Bearer " + accessToken)
				  .GET()
				  .build();
		
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		JSONObject requestInventoryResponse= new JSONObject(response.body());
		
		JSONArray results = requestInventoryResponse.getJSONArray("results");
		results.forEach( (detailItem) -> {
			JSONObject inventoryJSONObject = (JSONObject) detailItem;
			JSONObject systemProfile=inventoryJSONObject.getJSONObject("system_profile");
			String id=inventoryJSONObject.getString("id");

			// A result whose id was not in the listing gets a default host info, shown as fqdn
			// "withheld" with no addresses.
			InsightsHostInfo summaryItem = new InsightsHostInfo();
			if (idList.containsKey(id)) {
				summaryItem = idList.get(id);
			}
			InsightsInventory.getInstance().addInventoryItem(summaryItem, systemProfile);
				});

	}

	/**
	 * Joins with commas and no trailing separator: {a, b} gives "a,b" in the set's iteration
	 * order, which for a HashMap key set is unspecified.
	 */
	private String getIdListAsString(Set<String> idList) {
		boolean isFirst=true;
		String ids="";
		
		for (Iterator iterator = idList.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			if (isFirst) {
				isFirst=false;
			} else {
				ids+=",";
			}
			ids+=id;
		}
		return ids;
	}

	private void getInventory(HttpClient client, String accessToken) throws IOException, InterruptedException {
		int page=1;
		int perPage=50;
		boolean more=true;
		while (more) {
			HttpRequest request = HttpRequest
					  .newBuilder()
					  .uri(URI.create(this.apiURL + "/api/inventory/v1/hosts?page="+page+"&per_page="+perPage))
					  .headers("Content-Type", "application/json")
					  .headers("Authorization", "Bearer " + accessToken)
					  .GET()
					  .build();
			
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			JSONObject requestInventoryResponse= new JSONObject(response.body());
			Map<String, InsightsHostInfo> idList = new HashMap<String, InsightsHostInfo>();
			
			// A 404 ends paging and leaves idList empty, so no profile request follows.
			if (response.statusCode()==404) {
				more=false;
			} else {
				// a page with fewer hosts than requested is the last one
				if (requestInventoryResponse.getInt("count")<perPage) {
					// With 120 hosts, pages 1 and 2 report 50 each and page 3 reports 20, which
					// stops the loop; with exactly 100, a third page reporting 0 stops it.
					more=false;
				} else {
					// progress output every 100 hosts
					if (page*perPage%100==0) {
						System.out.println("Processed inventory Overviews: "+ page*perPage);
					}
					page++;
				}
				
				// Results are still read on the last page, so its hosts are processed before the
				// loop exits.
				JSONArray inventoryList=requestInventoryResponse.getJSONArray("results");
				inventoryList.forEach( (inventoryItem) -> {
					JSONObject inventoryJSONObject = (JSONObject) inventoryItem;
					String id=inventoryJSONObject.getString("id");
					InsightsHostInfo item = new InsightsHostInfo(inventoryJSONObject);
					idList.put(id,item);
				});
			}
			
			
			// A page without hosts has no ids to ask for.
			if (idList.isEmpty()==false) {
				getInventoryItems(client, accessToken, idList);
			}
		}
		
		
	}

	/**
	 * Posts a form-encoded refresh_token grant with client id rhsm-api and returns the parsed JSON
	 * body whatever the HTTP status.
	 */
	private JSONObject getAccessToken(HttpClient client) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest
				  .newBuilder()
				  .uri(URI.create(this.ssoURL + "/auth/realms/redhat-external/protocol/openid-connect/token"))
				  .headers("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
				  .POST(HttpRequest.BodyPublishers.ofString("&grant_type=refresh_token&client_id=rhsm-api&refresh_token=" + token))
				  .build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		
		JSONObject requestTokenResponse= new JSONObject(response.body());
		return requestTokenResponse;
	}

}
