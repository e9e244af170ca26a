package topk.importer.gov;

import java.net.URL;

public class LinkItem {

    public URL url; // this is the adress of a document
    /**
     * Seeds get an empty annotation rather than null.
     */
    public String annotation; // this is the anchor text or empty (for a seed)

    public LinkItem(URL u) {
        this.url = u;
        this.annotation = "";
    }

    public LinkItem(URL u, String a) {
        this.url = u;
        this.annotation = a;
    }
}
