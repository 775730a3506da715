/*
 * Serializes a variable name and its groups as a v element with one empty g child per group;
 * equality looks only at the name.
 */
package unnamed;

final class XmlVariable {

    String name;
    String[] groups;

    XmlVariable(String name, String[] groups) {
        this.name = name;
        this.groups = groups;
    }

    final String toXml() {
        StringBuffer xml = new StringBuffer("");
        xml.append("<v n=\"").append(name).append("\">");
        for (int i = 0; i < groups.length; i++) {
            xml.append("<g n=\"").append(groups[i]).append("\"/>");
        }
        xml.append("</v>");
        return xml.toString();
    }

    public final boolean equals(Object obj) {
        // The argument must be a non-null XmlVariable.
        XmlVariable other = (XmlVariable) obj;

        return this.name.equals(other.name);
    }
}
