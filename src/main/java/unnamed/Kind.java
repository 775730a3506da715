/*
 * Keeps one offer's fields and two tables (item entries and plans) and turns them into one XML "k"
 * element. addSection ties each plan back to this offer before storing it under its id. toXml
 * writes the escaped attributes, adding cs and d only when they are non-null, then every item
 * entry, then every plan, then the closing tag.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A billing offer (a country or operator): its currency, the items it
 * sells (priceGroups by item name) and its plans (sections by id)
 */
final class Kind {

    String code;
    String name;
    String currency;
    String currencySuffix;
    String description;
    Hashtable sections;
    Hashtable priceGroups;

    Kind(String code, String name, String currency, String currencySuffix, String description) {
        this.code = code;
        this.name = name;
        this.currency = currency;
        this.currencySuffix = currencySuffix;
        this.description = description;
        this.sections = new Hashtable();
        this.priceGroups = new Hashtable();
    }

    final Section getSection(String id) {
        return (Section) sections.get(id);
    }

    /**
     * The section's kind is pointed here before it is stored; a second section with the same id
     * replaces the first in the table.
     */
    final void addSection(Section section) {
        section.kind = this;
        sections.put(section.id, section);
    }

    final String toXml() {
        StringBuffer s = new StringBuffer("<k c=\"");
        s.append(CryptoUtil.escape(code)).append("\" n=\"").append(CryptoUtil.escape(name))
            .append("\" cur=\"").append(CryptoUtil.escape(currency)).append("\"");
        if (currencySuffix != null) {
            s.append(" cs=\"").append(CryptoUtil.escape(currencySuffix)).append("\"");
        }
        if (description != null) {
            s.append(" d=\"").append(CryptoUtil.escape(description)).append("\"");
        }
        s.append(">");
        // Hashtable enumeration order is unspecified, so entries within each group may come out in
        // any order, but all "p" entries always precede the plans.
        for (Enumeration e = priceGroups.elements(); e.hasMoreElements();) {
            s.append(((PriceGroup) e.nextElement()).toXml());
        }
        for (Enumeration e = sections.elements(); e.hasMoreElements();) {
            s.append(((Section) e.nextElement()).toXml());
        }
        s.append("</k>");
        return s.toString();
    }

    public final String toString() {
        return name;
    }
}
