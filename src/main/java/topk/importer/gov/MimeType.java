/*
 * Describes one file type for downloading: an extension, a description that toString returns,
 * whether it may be downloaded and a size limit. The defaults are allowed and 400000 unless the
 * four-argument constructor or a setter changes them, and the protected constructor leaves
 * extension and description null.
 */
package topk.importer.gov;

public class MimeType {
	protected MimeType() {}
	
	public MimeType(String x, String d) {
		extension = x;
		description = d;
	}
	
	public MimeType(String x, String d, boolean b, int s) {
		extension = x;
		description = d;
		allowed = b;
		maxSize = s;
	}
	
	public void setAllowed(boolean b) {
		allowed = b;
	}
	
	public void setMaxSize(int s) {
		maxSize = s;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public int getMaxSize() {
		return maxSize;
	}
	
	public boolean isAllowed() {
		return allowed;
	}
	
	public String toString() {
		return description;
	}
	
	private int maxSize = 400000; // default size of a document that gets downloaded.
	
	private boolean allowed = true; // allow download or not? default true	
	private String description;
	private String extension;
}
