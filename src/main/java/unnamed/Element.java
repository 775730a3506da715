package unnamed;

/**
 * A price entry of a plan (Section): its SMS keyword, short code, price and
 * billing type; kind 0 is the plan's default entry ("s"), others are "l"
 */
final class Element {

    String id;
    String key;
    String shortCode;
    String price;
    String buttonType;
    int kind;

    Element(String id, String key, String shortCode, String price, String buttonType, int kind) {
        this.id = id;
        this.key = key;
        this.shortCode = shortCode;
        this.price = price;
        this.buttonType = buttonType;
        this.kind = kind;
    }
}
