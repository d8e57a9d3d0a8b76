/*
 * STAND-IN, not the NetApp Manageability SDK: netapp.manage.NaElement with only the members the project calls. A
 * plain XML element tree (name, content, attributes, children) for the requests the agent builds and the answers
 * NaServer reads from files. With the SDK, put its jar on the class path instead of this package.
 */
package netapp.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NaElement {

    private final String name;
    String content;
    final Map<String, String> attrs = new HashMap<>();
    private final List<NaElement> children = new ArrayList<>();

    public NaElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public void addChildElem(NaElement child) {
        children.add(child);
    }

    public void addNewChild(String name, String content) {
        NaElement e = new NaElement(name);
        e.content = content;
        children.add(e);
    }

    /** The first child of that name, or null. */
    public NaElement getChildByName(String name) {
        for (NaElement e : children)
            if (e.name.equals(name))
                return e;
        return null;
    }

    /** The content of the first child of that name; null for a missing child. */
    public String getChildContent(String name) {
        NaElement e = getChildByName(name);
        return e == null ? null : e.content;
    }

    /** The children, a raw List as the SDK gives it. */
    public List getChildren() {
        return children;
    }
}
