/*
 * Turns one host's system profile into product-detection flags and the per-product core, socket
 * and node counts derived from them. The constructor copies sizing, OS, package, service and
 * product data out of the JSON, and then calculateInstallations sets all seven flags once from
 * those lists. The count methods and the CSV row read only those flags and the sizing fields. The
 * detectors mark a product present when any of its package prefixes, service substrings or product
 * ids matches.
 */
package valrenia;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class InsightsInventoryItem {
	/**
	 * Sizing defaults of 1 apply when the profile lacks the field or has it as null, so a host
	 * without sizing data counts as one single-core socket.
	 */
	private int coresPerSocket=1;
	private int cpus=1;
	private String fqdn="withheld";

	private String infrastructureType="";
	/**
	 * Already space-joined, so the addresses stay in one CSV column.
	 */
	private String ipaddresses="";
	private boolean isSapSystem=false;
	private List<String> installedPackages=new ArrayList<String>();
	/**
	 * Holds product ids from the profile, as returned by productLookup.
	 */
	private List<String> installedProducts=new ArrayList<String>();
	private List<String> installedServices=new ArrayList<String>();
	private String OS="";
	private int sockets=1;
	private String systemPurposeRole="";
	private String systemPurposeUsage="";
	private String systemPurposeSLA="";
	/**
	 * These flags are set by calculateInstallations, not read from the profile directly.
	 */
	private boolean isHAInstalled=false;
	private boolean isRHVInstalled=false;
	private boolean isEAPInstalled=false;
	private boolean isJWSInstalled=false;
	private boolean isDecisionManagerInstalled=false;
	private boolean isDirectoryServerInstalled=false;
	private boolean isAnsibleInstalled=false;
	
	public InsightsInventoryItem(InsightsHostInfo item, JSONObject systemProfile) {
		this.fqdn=item.getFqdn();
		this.ipaddresses=item.getIpaddressesAsString();
		if (systemProfile.isNull("cores_per_socket")==false) {
			// getInt accepts numbers or numeric strings and throws JSONException otherwise.
			this.coresPerSocket = systemProfile.getInt("cores_per_socket");	
		}
		if (systemProfile.isNull("number_of_cpus")==false) {
			this.cpus=systemProfile.getInt("number_of_cpus");	
		}
		if (systemProfile.isNull("number_of_sockets")==false) {
			this.sockets=systemProfile.getInt("number_of_sockets");	
		}
		if (systemProfile.isNull("infrastructure_type")==false) {
			this.infrastructureType=systemProfile.getString("infrastructure_type");	
		}
		// optBoolean yields false when the key is absent.
		this.isSapSystem=systemProfile.optBoolean("sap_system");	

		// OS is set only when both parts exist, e.g. name "X" and release "1.0" give "X 1.0";
		// otherwise it stays empty.
		if (systemProfile.isNull("operating_system")==false && systemProfile.isNull("os_release")==false) {
			this.OS=systemProfile.getJSONObject("operating_system").getString("name")+" "+systemProfile.getString("os_release");	
		}
		if (systemProfile.isNull("installed_packages")==false) {
			// Each entry is cast to String, so a non-string entry throws ClassCastException and
			// aborts the constructor.
			List<Object> installedPackagesObjectList=systemProfile.getJSONArray("installed_packages").toList();
			this.installedPackages=installedPackagesObjectList.stream().map(String.class::cast).collect(Collectors.toList());	
		}
		if (systemProfile.isNull("installed_services")==false) {
			List<Object> installedServicesObjectList=systemProfile.getJSONArray("installed_services").toList();
			this.installedServices=installedServicesObjectList.stream().map(String.class::cast).collect(Collectors.toList());	
		}
		if (systemProfile.isNull("installed_products")==false) {
			List<Object> installedProductsObjectList=systemProfile.getJSONArray("installed_products").toList();
			// toList turns each product object into a map; only its "id" entry is kept.
			for (Iterator iterator = installedProductsObjectList.iterator(); iterator.hasNext();) {
				HashMap<String,String> productObject = (HashMap<String,String>) iterator.next();
				String productId=productObject.get("id");
				
				installedProducts.add(productLookup(productId));
			}
		}
		// Role, usage and sla each stay empty when missing or null.
		if (systemProfile.isNull("system_purpose")==false) {
			
			this.systemPurposeRole = systemProfile.getJSONObject("system_purpose").optString("role");
			this.systemPurposeUsage = systemProfile.getJSONObject("system_purpose").optString("usage");
			this.systemPurposeSLA = systemProfile.getJSONObject("system_purpose").optString("sla");
		}
		
		// Must run last: the detectors read the package, service and product lists filled above,
		// and the flags stay fixed afterwards.
		calculateInstallations();
	}
	
	public String getFqdn() {
		return this.fqdn;
	}
	public String getIpaddresses() {
		return this.ipaddresses;
	}
	
	private void calculateInstallations() {
		this.isJWSInstalled=findIfJWSInstalled();
		this.isEAPInstalled=findIfEAPIsInstalled();
		this.isRHVInstalled=findIfRHVInstalled();
		this.isHAInstalled=findIfHAInstalled();
		this.isDecisionManagerInstalled=findIfDecisionManagerInstalled();
		this.isDirectoryServerInstalled=findIfDirectoryServerInstalled();
		this.isAnsibleInstalled=findIfAnsibleIsInstalled();
	}
	/**
	 * The loops never stop early; any single match sets the flag, and nothing resets it to false.
	 */
	private boolean findIfJWSInstalled() {
		boolean isJWSInstalled=false;
		for (Iterator iterator = installedPackages.iterator(); iterator.hasNext();) {
			String packageName = (String) iterator.next();
			if (packageName.startsWith("jws")) {
				isJWSInstalled=true;
			}
		}
		for (Iterator iterator = installedServices.iterator(); iterator.hasNext();) {
			String serviceName = (String) iterator.next();
			// Services match anywhere in the name, while packages must start with the prefix.
			if (serviceName.indexOf("jws")>=0) {
				isJWSInstalled=true;
			}
		}
		for (Iterator iterator = installedProducts.iterator(); iterator.hasNext();) {
			String productId = (String) iterator.next();
			// Product ids compare as exact strings, so "0152" would not match "152".
			if (productId.equals("152") || productId.equals("184") || productId.equals("185") ){
				isJWSInstalled=true;
			}
		}
		
		return isJWSInstalled;
	}
	private boolean findIfRHVInstalled() {
		boolean isRHVInstalled=false;
		
		for (Iterator iterator = installedPackages.iterator(); iterator.hasNext();) {
			String packageName = (String) iterator.next();
			// RHV detection uses package prefixes and product ids only; services are not
			// consulted.
			if (packageName.startsWith("rhv")) {
				isRHVInstalled=true;
			}
		}
		for (Iterator iterator = installedProducts.iterator(); iterator.hasNext();) {
			String productId = (String) iterator.next();
			if (productId.equals("150") || productId.equals("328") || productId.equals("415") ){
				isRHVInstalled=true;
			}
		}
		
		return isRHVInstalled;
	}
	private boolean findIfDirectoryServerInstalled() {
		boolean isDirectoryServerInstalled=false;
		
		for (Iterator iterator = installedPackages.iterator(); iterator.hasNext();) {
			String packageName = (String) iterator.next();
			// Directory Server matches either a package prefix or a single product id.
			if (packageName.startsWith("389-ds")) {
				isDirectoryServerInstalled=true;
			}
		}
		for (Iterator iterator = installedProducts.iterator(); iterator.hasNext();) {
			String productId = (String) iterator.next();
			if (productId.equals("200") ){
				isDirectoryServerInstalled=true;
			}
		}
		
		return isDirectoryServerInstalled;
	}
	private boolean findIfHAInstalled() {
		boolean isHAInstalled=false;
		
		for (Iterator iterator = installedPackages.iterator(); iterator.hasNext();) {
			String packageName = (String) iterator.next();
			// Any one of three package prefixes, the pcsd service or three product ids marks the
			// host as HA.
			if (packageName.startsWith("rgmanager") || packageName.startsWith("pcs-") || packageName.startsWith("pacemaker")) {
				isHAInstalled=true;
			}
		}
		for (Iterator iterator = installedServices.iterator(); iterator.hasNext();) {
			String serviceName = (String) iterator.next();
			if (serviceName.indexOf("pcsd")>=0) {
				isHAInstalled=true;
			}
		}
		for (Iterator iterator = installedProducts.iterator(); iterator.hasNext();) {
			String productId = (String) iterator.next();
			if (productId.equals("159") || productId.equals("83") || productId.equals("84") ){
				isHAInstalled=true;
			}
		}
		
		return isHAInstalled;
	}
	private boolean findIfDecisionManagerInstalled() {
		boolean isDMInstalled=false;
		
		return isDMInstalled;
	}
	
	private boolean findIfEAPIsInstalled() {
		boolean isEAPInstalled=false;
		
		for (Iterator iterator = installedPackages.iterator(); iterator.hasNext();) {
			String packageName = (String) iterator.next();
			if (packageName.startsWith("eap")) {
				isEAPInstalled=true;
			}
		}
		for (Iterator iterator = installedServices.iterator(); iterator.hasNext();) {
			String serviceName = (String) iterator.next();
			// A service name containing either "eap" or "jboss" counts as EAP.
			if (serviceName.indexOf("eap")>=0 || serviceName.indexOf("jboss")>=0) {
				isEAPInstalled=true;
			}
		}
		for (Iterator iterator = installedProducts.iterator(); iterator.hasNext();) {
			String productId = (String) iterator.next();
			if (productId.equals("151") || productId.equals("183") ){
				isEAPInstalled=true;
			}
		}
		
		return isEAPInstalled;
	}
	private boolean findIfAnsibleIsInstalled() {
		boolean isAnsibleInstalled=false;
		
		for (Iterator iterator = installedPackages.iterator(); iterator.hasNext();) {
			String packageName = (String) iterator.next();
			if (packageName.startsWith("???")) {
				isAnsibleInstalled=true;
			}
		}
		// Ansible is detected from packages and product ids only.
		for (Iterator iterator = installedProducts.iterator(); iterator.hasNext();) {
			String productId = (String) iterator.next();
			if (productId.equals("408") || productId.equals("480") ){
				isAnsibleInstalled=true;
			}
		}
		
		return isAnsibleInstalled;
	}
	
	private String productLookup(String productId) {
		// currently returns the product id unchanged
		return productId;
	}
	
	/**
	 * Counts sockets times cores per socket only for JWS hosts with neither EAP nor RHV, e.g. 2
	 * sockets of 4 cores give 8, but 0 once EAP is also found.
	 */
	public int countCoresOfJWS() {
		int coresOfJWS=0;
		if (this.isJWSInstalled && this.isEAPInstalled==false && this.isRHVInstalled==false) {
			coresOfJWS=this.coresPerSocket*this.sockets ;
		}
		
		return coresOfJWS;
	}

	/**
	 * EAP cores are dropped on RHV hosts; JWS presence does not affect them.
	 */
	public int countCoresOfEAP() {
		int coresOfEAP=0;
		if (this.isEAPInstalled && this.isRHVInstalled==false) {
			coresOfEAP=this.coresPerSocket*this.sockets ;
		}
		
		return coresOfEAP;
	}
	/**
	 * Counts sockets, not cores: a 2-socket RHV host with 8 cores per socket yields 2.
	 */
	public int countSocketsOfRHV() {
		int socketsOfRHV=0;
		if (this.isRHVInstalled) {
			socketsOfRHV=this.sockets ;
		}
		
		return socketsOfRHV;
	}
	/**
	 * Node counts are 0 or 1 per host, so summing them across items gives a number of hosts.
	 */
	public int countNodesOfDirectoryServer() {
		int nodesOfDS=0;
		if (this.isDirectoryServerInstalled) {
			nodesOfDS=1 ;
		}
		
		return nodesOfDS;
	}
	public int countNodesOfAnsibleServer() {
		int nodesOfAnsible=0;
		if (this.isAnsibleInstalled) {
			nodesOfAnsible=1 ;
		}
		
		return nodesOfAnsible;
	}
	public int countNodesOfHA() {
		int nodesOfHA=0;
		if (this.isHAInstalled) {
			nodesOfHA=1 ;
		}
		
		return nodesOfHA;
	}
	/**
	 * Writes one row in the header's column order; the counts are recomputed from the flags on
	 * each call.
	 */
	public void writeInventory(PrintWriter writer) {
		writer.println(this.fqdn +
				"," + this.OS +
				"," + this.countCoresOfEAP()+
				"," + this.countCoresOfJWS()+
				"," + this.countSocketsOfRHV()+
				"," + this.countNodesOfDirectoryServer()+
				"," + this.countNodesOfAnsibleServer()+
				"," + this.countNodesOfHA()+
				"," + this.ipaddresses +
				"," + this.infrastructureType
				);
	}
}
