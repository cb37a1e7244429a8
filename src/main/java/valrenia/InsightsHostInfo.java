/*
 * Holds the id, fqdn and IP addresses of one host from an inventory listing entry, with fallbacks
 * when fields are absent. The address list is also offered as one space-joined string so it fits
 * in a single CSV column.
 */
package valrenia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class InsightsHostInfo {
	private String fqdn="withheld";
	private String id="";
	
	private List<String> ipaddresses=new ArrayList<String>();
	
	public InsightsHostInfo() {
		
	}
	/**
	 * Missing keys and JSON nulls both count as null here, so each field then keeps its default:
	 * fqdn "withheld", id empty, no addresses.
	 */
	public InsightsHostInfo(JSONObject jsonSummary) {
		if (jsonSummary.isNull("id")==false) {
			this.id=jsonSummary.getString("id");
		}
		if (jsonSummary.isNull("fqdn")==false) {
			this.fqdn=jsonSummary.getString("fqdn");
		}
		if (jsonSummary.isNull("ip_addresses")==false) {
			List<Object> ipaddressObjectList=jsonSummary.getJSONArray("ip_addresses").toList();
			ipaddresses=ipaddressObjectList.stream().map(String.class::cast).collect(Collectors.toList());	
		}
	}
	
	public String getFqdn() {
		return this.fqdn;
	}
	
	public String getId() {
		return this.id;
	}
	
	public List<String> getIpaddresses() {
		return this.ipaddresses;
	}
	
	/**
	 * Joins addresses with single spaces and no trailing separator, e.g. ["a","b"] gives "a b"; an
	 * empty list gives an empty string.
	 */
	public String getIpaddressesAsString() {
		boolean isFirst=true;
		String ipsAsString="";
		for (Iterator iterator = ipaddresses.iterator(); iterator.hasNext();) {
			
			String ip =  (String) iterator.next();
			if (isFirst) {
				isFirst=false;
			} else {
				ipsAsString+=" ";
			}
			ipsAsString+=ip;
			
		}
		return ipsAsString;
	}
	
}
