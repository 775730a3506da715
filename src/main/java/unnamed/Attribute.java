package unnamed;

/**
 * An attribute of a start tag read by XmlReader
 */
final class Attribute {

    String name;
    String value;

    Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
