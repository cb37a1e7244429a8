/*
 * Holds six inventory-wide counts. Three are capacity totals: EAP and JWS cores and RHV sockets.
 * Three are host counts: HA, Ansible and Directory Server. It only stores what it is given,
 * derives nothing, and has no setters, so it never changes after construction.
 */
package valrenia;

/**
 * Totals over the whole inventory, as computed by InsightsInventory.getSummary.
 */
public class InsightsSummary {
	private int coresOfJWS=0;
	private int coresOfEAP=0;
	private int socketsOfRHV=0;
	private int systemsWithHA=0;
	private int systemsWithAnsible=0;
	private int systemsWithDirectoryServer=0;

	/**
	 * All six arguments are plain ints taken by position, so swapping two at a call site still
	 * compiles and silently mislabels the totals.
	 */
	public InsightsSummary(int coresOfJWS, int coresOfEAP, int socketsOfRHV, int systemsWithHA, int systemsWithAnsible, int systemsWithDirectoryServer) {
		this.coresOfJWS=coresOfJWS;
		this.coresOfEAP=coresOfEAP;
		this.socketsOfRHV=socketsOfRHV;
		this.systemsWithHA=systemsWithHA;
		this.systemsWithAnsible=systemsWithAnsible;
		this.systemsWithDirectoryServer=systemsWithDirectoryServer;
	}

	public int getCoresOfJWS() {
		return this.coresOfJWS;
	}

	public int getCoresOfEAP() {
		return this.coresOfEAP;
	}

	public int getSocketsOfRHV() {
		return this.socketsOfRHV;
	}

	public int getSystemsWithHA() {
		return this.systemsWithHA;
	}

	public int getSystemsWithAnsible() {
		return this.systemsWithAnsible;
	}

	public int getSystemsWithDirectoryServer() {
		return this.systemsWithDirectoryServer;
	}
}
