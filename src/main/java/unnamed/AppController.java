package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Billing data of the Orbit Play client: the offers (kinds) read from the
 * settings' <bd>, the chosen offer and plan, the price entry of a purchase
 * and the SMS text that pays for it
 */
final class AppController {

    Hashtable kinds;
    Kind currentKind;
    Section currentPlan;
    Element currentEntry;
    String kindKey;
    String planKey;
    boolean ready;
    ResponseListener listener;

    /** Reads the offers inside <bd> up to its end tag */
    static Hashtable readKinds(XmlReader parser) {
        Hashtable result = new Hashtable();
        Kind kind = null;
        Section section = null;
        ParseEvent e;
        // Stops at a type-8 event or at the type-16 event named bd. Other type-16 events are
        // skipped, so only start events build offers.
        while ((e = parser.next()).type != 8) {
            String name = e.getName();
            if (name == null) {
                continue;
            }
            if (e.type == 16) {
                if (name.equals("bd")) {
                    break;
                }
                continue;
            }
            // A p or o before the first k is dropped. s and l go to the latest o read, even after
            // a later k has started.
            if (name.equals("k")) {
                // A missing attribute reads as "", except cs and d, which stay null when absent.
                kind = new Kind(attribute(e, "c"), attribute(e, "n"), attribute(e, "cur"),
                                e.getAttribute("cs") == null ? null : attribute(e, "cs"),
                                e.getAttribute("d") == null ? null : attribute(e, "d"));
                // An offer with a code that was already read replaces the earlier one.
                result.put(kind.code, kind);
            } else if (name.equals("p") && kind != null) {
                PriceGroup group = new PriceGroup(attribute(e, "n"), attribute(e, "e"), attribute(e, "r"));
                kind.priceGroups.put(group.name, group);
            } else if (name.equals("o") && kind != null) {
                section = new Section(attribute(e, "n"), attribute(e, "id"), attribute(e, "mn"));
                kind.addSection(section);
            } else if (name.equals("sm") && section != null) {
                // The event after sm is consumed even when it is not of type 128. Its text is
                // trimmed before it is kept.
                if ((e = parser.next()).type == 128) {
                    section.summaries.addElement(e.text.trim());
                }
            } else if ((name.equals("s") || name.equals("l")) && section != null) {
                section.addEntry(new Element(attribute(e, "id"), attribute(e, "k"), attribute(e, "sc"),
                                             attribute(e, "pr"), attribute(e, "bt"), name.equals("s") ? 0 : 1));
            }
        }
        return result;
    }

    private static String attribute(ParseEvent e, String name) {
        Attribute a = e.getAttribute(name);
        return a == null ? "" : a.value;
    }

    /** The offers, read again from the stored settings when they were let go */
    final Hashtable getKinds() {
        // Null means the offers were let go. An empty table counts as loaded and is never read
        // again.
        if (kinds == null) {
            loadKinds();
        }
        return kinds;
    }

    /** Reads the offers from the settings kept in tqp_set */
    final void loadKinds() {
        // Set before the read so that a missing, empty or unreadable record leaves an empty table,
        // not null.
        kinds = new Hashtable();
        try {
            byte[] data = new RecordSlots("tqp_set").readBytes(0);
            if (data == null || data.length == 0) {
                return;
            }
            // The record holds the settings encrypted. They are decrypted and then read as UTF-8.
            data = CryptoUtil.decrypt(data, CryptoUtil.getKey());
            XmlReader parser = new XmlReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
            ParseEvent e;
            while ((e = parser.next()).type != 8) {
                if (e.type == 64 && "bd".equals(e.getName())) {
                    kinds = readKinds(parser);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The offers as <bd> content, as readKinds reads them */
    final String buildRequest() {
        StringBuffer s = new StringBuffer();
        Hashtable all = getKinds();
        // The offers come out in the Hashtable's order, not the order they were read in.
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            s.append(((Kind) e.nextElement()).toXml());
        }
        return s.toString();
    }

    /** A plan is chosen, or the only plan of the only offer is taken */
    final boolean computeReady() {
        if (currentKind != null && currentPlan != null) {
            return true;
        }
        Hashtable all = getKinds();
        if (all.size() == 1) {
            Kind kind = (Kind) all.elements().nextElement();
            if (kind.sections.size() == 1) {
                selectPlan(kind, (Section) kind.sections.elements().nextElement());
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the codes beside the objects and marks the choice as ready.
     */
    final void selectPlan(Kind kind, Section plan) {
        currentKind = kind;
        currentPlan = plan;
        kindKey = kind.code;
        planKey = plan.id;
        ready = true;
    }

    /** The premium SMS text: the entry's keyword and the item asked for */
    final String buildSmsText(Hashtable params) {
        StringBuffer text = new StringBuffer(currentEntry.key);
        String[] keys = { "VG", "VQ", "HS", "RK" };
        for (int i = 0; i < keys.length; i++) {
            Object value = params.get(keys[i]);
            if (value != null) {
                text.append(' ').append(value.toString());
            }
        }
        return text.toString();
    }
}
