package unnamed;

/**
 * One event of XmlReader: 8 end of document, 16 end tag, 64 start tag,
 * 128 text, 256 whitespace
 */
final class ParseEvent {

    int type;
    String name;
    String text;
    private Attribute[] attributes;

    ParseEvent(int type, String name, String text, Attribute[] attributes) {
        this.type = type;
        this.name = name;
        this.text = text;
        this.attributes = attributes;
    }

    /** Name of a tag, null for text */
    final String getName() {
        return name;
    }

    /**
     * Returns the first attribute with that name, or null when there is none, as for text and end
     * events, which carry no attributes.
     */
    final Attribute getAttribute(String attributeName) {
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                if (attributes[i].name.equals(attributeName)) {
                    return attributes[i];
                }
            }
        }
        return null;
    }
}
