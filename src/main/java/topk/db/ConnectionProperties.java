/*
 * Holds a list of database accounts, each a user, password, host and service name, either given as
 * one account or read from a text file. The getters without an index read the first account, and
 * the indexed getters read account i. ConnectionManager takes its connection values from the first
 * account through these getters.
 */
package topk.db;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConnectionProperties implements Serializable {
	private Vector accounts;
	private String accountsFile = null;
	
	/**
	 * With no file name, readAccounts returns an empty vector, so the getters find no account to
	 * return.
	 */
	public ConnectionProperties() {
		accounts = readAccounts();
	}

	public ConnectionProperties(String accountsFile) {
		// Must be set before readAccounts runs, because readAccounts returns an empty vector while
		// accountsFile is null.
		this.accountsFile = accountsFile;
		accounts = readAccounts();		
	}
	
	public ConnectionProperties(String user, String pass, String host, String nsid) {
		Account a = new Account();
		a.user = user;
		a.pass = pass;
		a.host = host;
		a.nsid = nsid;		
		
		accounts = new Vector();
		accounts.add(a);
	}
	
	public String getUser() {
		return ((Account)accounts.firstElement()).user;
	}
	
	public String getPassword() {
		return ((Account)accounts.firstElement()).pass;
	}
	
	public String getHostname() {
		return ((Account)accounts.firstElement()).host;
	}
	
	public String getServiceId() {
		return ((Account)accounts.firstElement()).nsid;
	}
	
	public String getFilename() {
		return accountsFile;
	}
	
	/**
	 * Index i follows the line order of the file; in a list read from a file, the last index holds
	 * the empty dummy account.
	 */
	public String getUser(int i) {
		return ((Account)accounts.elementAt(i)).user;
	}
	
	public String getPassword(int i) {
		return ((Account)accounts.elementAt(i)).pass;
	}
	
	public String getHostname(int i) {
		return ((Account)accounts.elementAt(i)).host;
	}

	public String getServiceId(int i) {
		return ((Account)accounts.elementAt(i)).nsid;
	}
	
	/**
	 *a text file with the account data to connect to databases
	 *it uses the format
	 *login password hostname database_sid
	 *
	 *reads in the list of accounts from the file and last of all adds a dummy
	 */
	private Vector readAccounts() {
		if (accountsFile == null)
			return new Vector();
		
		Vector v = new Vector();
		// Any read error is swallowed and keeps the accounts read so far; a missing file leaves
		// only the dummy account.
		try {
			BufferedReader in = new BufferedReader(new FileReader(accountsFile));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				Account a = new Account();
				// Tokens are split on spaces, semicolons and commas; a missing user or password
				// becomes empty and a missing host or service name becomes a dash, so a blank line
				// still adds an account.
				StringTokenizer st = new StringTokenizer(line, " ;,");
				a.user = st.hasMoreTokens() ? st.nextToken() : "";
				a.pass = st.hasMoreTokens() ? st.nextToken() : "";
				a.host = st.hasMoreTokens() ? st.nextToken() : "-";
				a.nsid = st.hasMoreTokens() ? st.nextToken() : "-";
				v.add(a);
			}
			in.close();
		}
		catch (Exception e) { }
		
		//add an account which does nothing
		Account a = new Account();
		a.user = "";
		a.pass = "";
		a.host = "";
		a.nsid = "";
		v.add(a);
		
		return v;
	}

	class Account implements Serializable {
		public String user;
		public String pass;
		public String host;
		public String nsid;
		public String toString() {
			return new StringBuffer()
			.append("\n") 
			.append(user)
			.append("\n") 
			.append(pass)
			.append("\n") 
			.append(host)
			.append("\n") 
			.append(nsid)
			.append("\n")
			.toString();
		}
	}
}
