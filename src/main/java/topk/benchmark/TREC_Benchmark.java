/*
 * Base for TREC benchmark runs: static topic file, run name and output directories, plus
 * connection.
 */
package topk.benchmark;

import java.sql.Connection;

public abstract class TREC_Benchmark {
	public static String topics;
	public static String run;

	public static String runDir;
	public static String htmlDir;
		
	public Connection conn;
	public abstract void work() throws Exception;
}
