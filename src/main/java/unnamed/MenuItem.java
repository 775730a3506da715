/*
 * Holds a menu entry's name, label and code, exposing only the name publicly.
 */
package unnamed;

public final class MenuItem {

    String label;
    String name;
    String code;

    MenuItem(String name, String label, String code) {
        this.name = name;
        this.label = label;
        this.code = code;
    }

    public final String getName() {
        return name;
    }
}
