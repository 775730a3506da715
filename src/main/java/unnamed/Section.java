/*
 * Holds one menu section: its name and id, a list of summary strings, entries keyed by their id
 * and a list of member ids parsed from a comma-separated string. toXml writes the section back as
 * an o element whose mn attribute rejoins the member list with commas, mirroring the constructor's
 * split.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Section {

    String name;
    public String id;
    Kind kind;
    public Vector summaries; // of type String
    /**
     * Entries keyed by Element.id; adding one with an id already present replaces the earlier
     * entry.
     */
    private Hashtable elements; // of type 'Element'
    Vector memberNames; // of type String

    /**
     * Splits memberNames on every comma, keeping empty pieces: "a,,b" gives a, an empty id and b,
     * and a trailing comma adds an empty last id. A null or empty string leaves the list empty.
     */
    Section(String name, String menuId, String memberNames) {
        this.name = name;
        this.id = menuId;
        this.summaries = new Vector();
        this.elements = new Hashtable();
        this.memberNames = new Vector();
        if (memberNames != null && memberNames.length() > 0) {
            int p = memberNames.indexOf(",");
            while (p >= 0) {
                String menuid = memberNames.substring(0, p);
                this.memberNames.addElement(menuid);
                memberNames = memberNames.substring(p + 1, memberNames.length());
                p = memberNames.indexOf(",");
            }
            this.memberNames.addElement(memberNames);
        }
    }

    final void addEntry(Element e) {
        this.elements.put(e.id, e);
    }

    public final Element getEntry(String entryId) {
        return (Element) this.elements.get(entryId);
    }

    /**
     * Returns an entry of kind 0, or null if none exists. Hashtable enumeration order is
     * unspecified, so with several such entries any one of them may come back.
     */
    public final Element getDefaultEntry() {
        // Find entry marked as default
        Element e;
        Enumeration elements = this.elements.elements();
        while (elements.hasMoreElements()) {
            e = (Element) elements.nextElement();
            if (e.kind == 0) {
                return e;
            }
        }
        return null;
    }

    final String toXml() {
        // Prepare and build whole XML script.
        StringBuffer s = new StringBuffer();

        s.append("<o id=\"").append(CryptoUtil.escape(id)).append("\" n=\"").append(CryptoUtil.escape(name))
                .append("\" mn=\"");

        Enumeration summaryEnumeration;

        // Put member names
        summaryEnumeration = memberNames.elements();
        if (summaryEnumeration.hasMoreElements()) {
            while (summaryEnumeration.hasMoreElements()) {
                s.append((String) summaryEnumeration.nextElement()).append(",");
            }
            // Removes the comma after the last member; skipped for an empty list so the quote
            // before it is kept.
            s.deleteCharAt(s.length() - 1);
        }

        s.append("\">");

        // Put summaries
        summaryEnumeration = summaries.elements();
        while (summaryEnumeration.hasMoreElements()) {
            s.append("<sm>")
                    .append(CryptoUtil.escape((String) summaryEnumeration.nextElement()))
                    .append("</sm>");
        }

        // Put items
        Enumeration elementEnumeration;
        Element elementRef;
        elementEnumeration = elements.elements();
        while (elementEnumeration.hasMoreElements()) {
            elementRef = (Element) elementEnumeration.nextElement();
            // Kind 0 entries are written as s elements and all others as l, with their fields
            // appended unescaped.
            s.append("<").append(elementRef.kind == 0 ? "s" : "l")
                    .append(" id=\"").append(elementRef.id)
                    .append("\" k=\"").append(elementRef.key)
                    .append("\" sc=\"").append(elementRef.shortCode)
                    .append("\" pr=\"").append(elementRef.price)
                    .append("\" bt=\"").append(elementRef.buttonType)
                    .append("\"/>");
        }

        s.append("</o>");

        return s.toString();
    }

    /**
     * Sections are equal when both name and id match; the argument is cast directly, so it must be
     * a non-null Section.
     */
    public final boolean equals(Object anObject) {
        Section section = (Section) anObject;
        return (section.name.equals(name) && section.id.equals(id));
    }

    public final String toString() {
        return name;
    }
}
