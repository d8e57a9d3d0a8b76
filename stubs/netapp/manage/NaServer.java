/*
 * STAND-IN, not the NetApp Manageability SDK: netapp.manage.NaServer with only the members the project calls. It
 * contacts no filer: invokeElem answers each API call from an XML file in the folder that the system property
 * netapp.standin names. The file is <api>.xml, or <api>-<objectname>.xml when the request has an objectname child
 * (perf-object-get-instances-volume.xml); numbered files <name>.1.xml, <name>.2.xml, ... answer the 1st, 2nd, ... call
 * of that name in this JVM, the last one every later call. The file's root element is the answer; a root with
 * status="failed" (its reason attribute the message), or no file, throws NaAPIFailedException as the SDK does for a
 * failed call. With the SDK, put its jar on the class path instead of this package.
 */
package netapp.manage;

import java.io.File;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NaServer {

    private static final Map<String, Integer> calls = new HashMap<>();
    private final String server;

    public NaServer(String server, int majorVersion, int minorVersion) throws UnknownHostException {
        this.server = server;
    }

    public void setStyle(int style) {
    }

    public void setAdminUser(String user, String password) {
    }

    public void setPort(int port) {
    }

    public void setServerType(int type) {
    }

    public void setTransportType(int type) {
    }

    public void close() {
    }

    public NaElement invokeElem(NaElement request) throws Exception {
        File dir = new File(System.getProperty("netapp.standin", "."));
        String name = request.getName() + (request.getChildContent("objectname") == null ? "" : "-" + request.getChildContent("objectname"));
        int n;
        synchronized (calls) {
            n = calls.merge(name, 1, Integer::sum);
        }
        File f = new File(dir, name + ".xml");
        for (int i = n; i > 0; i--) {
            if (new File(dir, name + "." + i + ".xml").exists()) {
                f = new File(dir, name + "." + i + ".xml");
                break;
            }
        }
        if (!f.exists())
            throw new NaAPIFailedException("Unable to find API: " + request.getName() + " on " + server + " (no " + f + ")");
        NaElement out = convert(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement());
        if ("failed".equals(out.attrs.get("status")))
            throw new NaAPIFailedException(out.attrs.get("reason"));
        return out;
    }

    private static NaElement convert(Element e) {
        NaElement out = new NaElement(e.getTagName());
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++)
            out.attrs.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element)
                out.addChildElem(convert((Element) c));
        if (out.getChildren().isEmpty())
            out.content = e.getTextContent().trim();
        return out;
    }
}
