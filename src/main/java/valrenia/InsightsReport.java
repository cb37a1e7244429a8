/*
 * Command-line entry point that takes an API refresh token, builds the inventory, prints
 * per-product totals and the hosts where Ansible was detected, then writes every host to a CSV
 * file. All data flows through the InsightsInventory singleton, so buildInventory must complete
 * before the summary, the host list and the file are produced.
 */
package valrenia;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;

public class InsightsReport {

	public static void main(String[] args) {
		String insightAPIKey="";
		// No arguments, or a first argument of --help, prints usage and exits with status 0;
		// arguments after the first are ignored.
		if ( (args.length==0) || ("--help".equals(args[0]))) {
			System.out.println("Type 'java -jar InsightsReport.jar \"insights api token\"' where insights api token can be generated from https://access.redhat.com/management/api by clicking the Generate Token button.");
			System.exit(0);
		} 
		insightAPIKey=args[0];
		
		// Everything below reads the singleton filled by buildInventory. Any failure prints a
		// stack trace and skips the rest of the report and the CSV.
		try {
			InsightsInventory.getInstance().buildInventory(insightAPIKey);
			
			InsightsSummary summary=InsightsInventory.getInstance().getSummary();
			System.out.println("Cpus of EAP:                   " + summary.getCoresOfEAP());
			System.out.println("Cpus of JWS:                   " + summary.getCoresOfJWS());
			System.out.println("Sockets of RHV:                " + summary.getSocketsOfRHV());
			System.out.println("Systems with Directory Server: " + summary.getSystemsWithDirectoryServer());
			System.out.println("Systems with HA:               " + summary.getSystemsWithHA());
			System.out.println("Systems with Ansible:          " + summary.getSystemsWithAnsible());
			
			System.out.println("Investigate the following ansible servers, and determine number of managed hosts");
			
			// Each line is an fqdn followed by its space-separated addresses.
			List<String> hosts = InsightsInventory.getInstance().listAnsibleHosts();
			for (Iterator iterator = hosts.iterator(); iterator.hasNext();) {
				String hostname = (String) iterator.next();
				System.out.println("  " + hostname);
			}
			writeDetailFile();
			System.out.println("Details of all systems can be found in insights_inventory.csv");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes insights_inventory.csv in the working directory, replacing any existing file. An
	 * IOException reaches main, which then skips its success line.
	 */
	private static void writeDetailFile() {
		
		try {
			FileWriter fileWriter = new FileWriter("insights_inventory.csv");
			
			PrintWriter printWriter = new PrintWriter(fileWriter);
			
			InsightsInventory.getInstance().writeInventory(printWriter);
			
			// Closing flushes the buffered rows and closes the FileWriter; PrintWriter reports
			// write errors through checkError rather than by throwing.
			printWriter.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

	}

}
