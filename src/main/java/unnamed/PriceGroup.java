package unnamed;

/**
 * An item the game sells (name as GameMidlet.selectLevel asks for it), the
 * price entry that bills it and its rank in the item list
 */
final class PriceGroup {

    String name;
    String entryId;
    String rank;

    PriceGroup(String name, String entryId, String rank) {
        this.name = name;
        this.entryId = entryId;
        this.rank = rank;
    }

    final String toXml() {
        return "<p n=\"" + CryptoUtil.escape(name) + "\" e=\"" + CryptoUtil.escape(entryId)
            + "\" r=\"" + CryptoUtil.escape(rank) + "\"/>";
    }
}
