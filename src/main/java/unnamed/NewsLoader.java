/*
 * Parses news-item and ranking XML into hashtables, writes them back out as XML, persists items to
 * a record store and turns them into Article objects for display. parseItems fills the parallel
 * images and items arrays. save() stores them, with weights in slot 0 and one item document per
 * later slot, and createNewsItem reads them. load() rebuilds the articles from the store plus two
 * entries built from controller fields, ordered by weight, while loadNews() builds them from one
 * stored news document in document order. Both loaders end with clear(), so save() and
 * buildNewsXml only see items between a parseItems call and the next load, loadNews or clear.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class NewsLoader
{
    /**
     * Supplies the language code list whose positions index every localized text array, plus the
     * texts, URLs and weights of the two generated entries in load().
     */
    private AppController2 localizer;
    /**
     * Image URL per parsed item, parallel to items; null when nothing was parsed or after clear().
     */
    private String[] images;
    /**
     * Parsed items, each holding text, title and urltext as String arrays by language position,
     * plus url, type, weight and date as strings; null after clear().
     */
    private Hashtable[] items;
    /**
     * Articles in display position order, where slot i belongs to index order[i]; slots can stay
     * null when an entry could not be built.
     */
    private Article[] newsItems;
    /**
     * One Hashtable per parsed ranking table, with size, url, localized texts and the Vector of
     * result Hashtables under key table.
     */
    private Vector rankings;
    /**
     * Stored item weights followed by the weights of the two generated entries, as returned by
     * loadWeights().
     */
    private int[] weights;
    /**
     * order[i] is the weight index (in load) or item index (in loadNews) shown at display position
     * i.
     */
    private int[] order;
    /**
     * Number of weights read from the store, so any weight index at or above it denotes one of the
     * two generated entries.
     */
    private int recordCount;

    NewsLoader(AppController2 appController)
    {
		this.localizer = appController;
    }

    /**
     * Reads the children of one item element into a Hashtable until a type-16 event named item or
     * an event of type 8. img and url become strings, while title, text and urltext become String
     * arrays indexed by the controller's language positions. Languages the controller does not
     * know are dropped and missing ones stay null; events without a name are skipped.
     */
    private Hashtable parseItemFields(XmlReader reader)
    {
		Hashtable item = new Hashtable();
		ParseEvent e;
		while ((e = reader.next()).type != 8)
		{
		    String key = e.getName();
	            if (key == null)
		    {
			continue;
	    	    }
		    if (e.type == 16 && e.getName().equals("item"))
		    {
			break;
		    }
		    else if (e.type != 16)
		    {
			if (e.getName().equals("img") ||
			    e.getName().equals("url"))
        	        {
			    key = e.getName();
		    	    // Consumes the event after the start tag whatever its type, so the value is
		    	    // only taken from an immediately following type-128 event, otherwise an empty
		    	    // string is stored.
		    	    e = reader.next();
			    if (e.type == 128)
			    {
				String url = e.text;
				item.put(key, url);
			    } else {
				item.put(key, "");
			    }
  			} else
       		        if (e.getName().equals("title") ||
       		            e.getName().equals("text") ||
			    e.getName().equals("urltext"))
			{
			    key = e.getName();
			    Hashtable localizedTexts =
					AppController2.readLangTable(reader, key);

			    // Walk through item's title in localized langs
			    Enumeration keyEnumeration = localizedTexts.keys();
			    // Sized to the controller's language list so every localized array lines up with
			    // languageCodes when buildItemXml writes it back.
			    String[] localizedItemTexts =
					new String[localizer.languageCodes.length];
			    while (keyEnumeration.hasMoreElements())
			    {
				String langCode = (String) keyEnumeration.nextElement();
				int languageIndex = localizer.indexOfLang(langCode);
				if (languageIndex >= 0)
				{
					localizedItemTexts[languageIndex] = (String) localizedTexts.get(langCode);
				}
			    }
			    item.put(key, localizedItemTexts);
    			}
		    }
		}
	return item;
    }

    /**
     * Collects every item element up to the type-16 event named rootname, then copies them into
     * fresh images and items arrays. Both arrays are reset to null first, so if no item is found
     * they stay null and callers test items before use.
     */
    final void parseItems(XmlReader reader, String rootname)
    {
	String name = null;
	Hashtable itemEntry;
	ParseEvent e;

	Vector itemTables = new Vector();
        images = null;
	items = null;

	while ((e = reader.next()).type != 8)
	{
		name = e.getName();
        	if (name == null)
		{
			continue;
		}
        	if (e.type == 16 &&
        	    e.getName().equals(rootname))
		{
			break;
		} else
		if (e.type != 16)
		{
			if (e.getName().equals("item"))
			{
				itemEntry = parseItemFields(reader);

				// Parse additional properties of news item
				Attribute property = e.getAttribute("weight");
				if (property != null && property.value != null && property.value.length() > 0)
				{
					itemEntry.put("weight", property.value);
				}
				property = e.getAttribute("date");
				if (property != null && property.value != null && property.value.length() > 0)
				{
					itemEntry.put("date", property.value);
				}
                // A missing or empty type attribute defaults to "0", the only type that save()
                // writes to the store.
                property = e.getAttribute("type");
                if(property != null && property.value != null && property.value.length() > 0)
                {
                    itemEntry.put("type", property.value);
                }
                else
                itemEntry.put("type", "0");
                // Add item to list of items
				itemTables.addElement(itemEntry);
			}
		}
	}
	if (itemTables.size() > 0)
	{
		images = new String[itemTables.size()];
		items = new Hashtable[itemTables.size()];
		fillItems(images, items, itemTables);
	}
    }

    /**
     * Replaces rankings with the tables found before the type-16 event named ranking. Each table
     * keeps its size attribute, url, localized title, text and urltext, and a Vector of results
     * under key table; each result takes rank and name attributes, read without null checks, plus
     * an immediately following type-128 text.
     */
    final void parseRankings(XmlReader reader)
    {
	ParseEvent e;
	rankings = new Vector();
	while ((e = reader.next()).type != 8)
	{
	    String key = e.getName();
            if (key == null)
	    {
		continue;
    	    }
	    if (e.type == 16 && e.getName().equals("ranking"))
	    {
		break;
	    } else
	    if (e.type != 16)
	    {
		if (e.getName().equals("table"))
		{
		    Hashtable table = new Hashtable();
		    Vector results = new Vector();
		    if (e.getAttribute("size") != null) table.put("size", e.getAttribute("size").value);
		    while ((e = reader.next()).type != 8)
		    {
			key = e.getName();
        	        if (key == null)
			{
				continue;
        		}
		        if (e.type == 16 && e.getName().equals("table"))
			{
				break;
			} else
			if (e.type != 16)
			{
			    if (e.getName().equals("result"))
			    {
				Hashtable r = new Hashtable();
				r.put("rank", e.getAttribute("rank").value);
				r.put("name", e.getAttribute("name").value);
				e = reader.next();
				if (e.type == 128)
				{
				    r.put("result", e.text);
				}
				results.addElement(r);
			    } else
			    if (e.getName().equals("url"))
        		    {
				key = e.getName();
			    	e = reader.next();
				if (e.type == 128)
				{
				    // e.text contains info about URL
				    table.put(key, e.text);
				} else {
				    table.put(key, "");
				}
			    } else
        		    if (e.getName().equals("title") ||
				e.getName().equals("text") ||
				e.getName().equals("urltext"))
			    {
				key = e.getName();
				Hashtable localizedTexts =
					AppController2.readLangTable(reader, key);

				// Walk through item's title in localized langs
				Enumeration keyEnumeration = localizedTexts.keys();
	       		    	String[] localizedItemTexts =
				    new String[localizer.languageCodes.length];
		   		while (keyEnumeration.hasMoreElements())
				{
					String langCode = (String) keyEnumeration.nextElement();
					int languageIndex = localizer.indexOfLang(langCode);
					if (languageIndex >= 0)
					{
						localizedItemTexts[languageIndex] = (String) localizedTexts.get(langCode);
					}
				}
				// e is still the start event here, so e.getName() equals key.
				table.put(e.getName(), localizedItemTexts);
			    }
			}
		    }
		    table.put("table", results);
		    rankings.addElement(table);
		}
	    }
	}
    }

    /**
     * Copies parsed entries into the parallel arrays, moving img into imageUrls and keeping only
     * known keys. text is put unconditionally and Hashtable rejects null values, so every item
     * must have had a text element.
     */
    private static void fillItems(String[] imageUrls, Hashtable[] itemTables, Vector entries)
    {
	Hashtable newItem;
	for (int j = 0; j < entries.size(); j++) {
	    newItem = (Hashtable) entries.elementAt(j);
	    if (imageUrls != null) {
		imageUrls[j] = (String) newItem.get("img");
	    }
	    itemTables[j] = new Hashtable();
	    itemTables[j].put("text", (String[]) newItem.get("text"));
	    if (newItem.get("title") != null) {
		itemTables[j].put("title", (String[]) newItem.get("title"));
	    }
	    if (newItem.get("url") != null) {
		itemTables[j].put("url", (String) newItem.get("url"));
	    }
	    if (newItem.get("urltext") != null) {
		itemTables[j].put("urltext", (String[]) newItem.get("urltext"));
	    }
        if (newItem.get("type") != null) {
		itemTables[j].put("type", newItem.get("type"));
	    }
	    if (newItem.get("weight") != null) {
		itemTables[j].put("weight", newItem.get("weight"));
	    }
	    if (newItem.get("date") != null) {
		itemTables[j].put("date", newItem.get("date"));
	    }
	}
    }

    /**
     * Counts slots in newsItems, including ones left null, not parsed items; zero until a loader
     * has built the array.
     */
    final int getItemCount()
    {
	int count = 0;
	if (this.newsItems != null)
	{
	    count = this.newsItems.length;
	}
	return count;
    }
    
    /**
     * Serializes the current parsed items into an update/news document in the layout parseItems
     * reads; returns an empty string when nothing is parsed, for example after clear().
     */
    final String buildNewsXml()
    {
	String res = "";
	if (items == null || items.length == 0) {
	    return res;
	}
	int i;
	// Prepare and build whole XML script.
	StringBuffer s = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><update>");
	s.append("<news>");
	// Put news(item) elements
	for (i = 0; i < items.length; i++) {
	    s.append(buildItemXml(images[i], items[i]));
	}
	s.append("</news>");
	s.append("</update>");
	res = s.toString();
	return res;
    }

    /**
     * Writes one item element: type and date as attributes, then img, title when present, text,
     * url, and urltext when present, each localized field as one lang child per controller
     * language. weight is not written here; save() keeps weights separately in slot 0.
     */
    private String buildItemXml(String img, Hashtable item)
    {
	String res = "";
	if (item == null || item.isEmpty()) {
	    return res;
	}
	int j;
	StringBuffer s = new StringBuffer("<item");
	// Put type and creation date
	if (item.get("type") != null) {
	    s.append(" type=\"").append(item.get("type")).append("\"");
	}
	if (item.get("date") != null) {
	    s.append(" date=\"").append(item.get("date")).append("\"");
	}
	s.append("><img>");
	// Put image URL
	if (img != null) {
	    s.append(img);
	}
	s.append("</img>");
	// Put item's titles
	if (item.get("title") != null) {
	    s.append("<title>");
	    for (j = 0; j < localizer.languageCodes.length; j++) {
		s.append("<lang name=\"").append(localizer.languageCodes[j]).append("\">")
		 .append(CryptoUtil.escape(((String[]) item.get("title"))[j])).append("</lang>");
	    }
	    s.append("</title>");
	}
	// Put item's texts
	s.append("<text>");
	for (j = 0; j < localizer.languageCodes.length; j++) {
	    s.append("<lang name=\"").append(localizer.languageCodes[j]).append("\">")
			 .append(CryptoUtil.escape(((String[]) item.get("text"))[j])).append("</lang>");
	}
	s.append("</text>");
	// Put URL
	s.append("<url>");
	s.append(CryptoUtil.escape((String) item.get("url")));
	s.append("</url>");
	// Put URL text
	String[] urlTexts;
	if ((urlTexts = (String[]) item.get("urltext")) != null) {
	    s.append("<urltext>");
	    for (j = 0; j < localizer.languageCodes.length; j++) {
	    s.append("<lang name=\"").append(localizer.languageCodes[j]).append("\">")
			 .append(CryptoUtil.escape(urlTexts[j])).append("</lang>");
	    }
	    s.append("</urltext>");
	}
	s.append("</item>");
	res = s.toString();
	return res;
    }

    /**
     * Serializes rankings in the shape parseRankings reads. Any exception while building, such as
     * a table without a title, is caught and an empty string returned instead of a partial
     * document.
     */
    final String buildRankingXml()
    {
	try {
	String res = "";
	if (rankings == null || rankings.isEmpty()) {
	    return res;
	}
	StringBuffer s = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><update>");
	s.append("<ranking>");
	Hashtable table;
	int size;
	String url;
	Vector results;
	int j;
	for (int i = 0; i < rankings.size(); i++) {
	    table = (Hashtable) rankings.elementAt(i);
	    // Tables without a size attribute are written with size 10.
	    size = 10;
	    if (table.get("size") != null) {
		size = Integer.parseInt((String) table.get("size"));
	    }
	    s.append("<table size=\"").append(size).append("\">");
	    s.append("<title>");
	    for (j = 0; j < localizer.languageCodes.length; j++) {
		s.append("<lang name=\"").append(localizer.languageCodes[j]).append("\">")
		 .append(CryptoUtil.escape(((String[]) table.get("title"))[j])).append("</lang>");
	    }
	    s.append("</title>");
	    // Put URL and URL text
	    url = (String) table.get("url");
	    // urltext is only emitted alongside a non-empty url, and then must exist for the table.
	    if (url != null && url.length() > 0) {
		s.append("<urltext>");
		for (j = 0; j < localizer.languageCodes.length; j++) {
		    s.append("<lang name=\"").append(localizer.languageCodes[j]).append("\">")
			 .append(CryptoUtil.escape(((String[]) table.get("urltext"))[j])).append("</lang>");
		}
		s.append("</urltext>");
		s.append("<url>").append(CryptoUtil.escape((String) table.get("url"))).append("</url>");
	    }
	    results = (Vector) table.get("table");
	    // Put entries
	    for (j = 0; j < results.size(); j++) {
		Hashtable r = (Hashtable) results.elementAt(j);
		// Only the name is escaped; rank and result text are appended as parsed.
		s.append("<result name=\"")
		 .append(CryptoUtil.escape((String) r.get("name")))
		 .append("\" rank=\"")
		 .append((String) r.get("rank"))
		 .append("\">")
		 .append((String) r.get("result"))
		 .append("</result>");
	    }
	    s.append("</table>");
	}
	s.append("</ranking>");
	s.append("</update>");
	res = s.toString();
	return res;
	} catch (Exception e) {e.printStackTrace();}
	return "";
    }

    /**
     * Reads the stored weights from slot 0 of tqp_adv, records their count in recordCount, then
     * appends fbWeight and tqpJoinWeight, each defaulting to "1". With two stored weights the
     * result has four entries: 0 and 1 for stored items, 2 for the fb entry and 3 for the join
     * entry. Any failure, including a non-numeric value, yields null.
     */
    private int[] loadWeights()
    {
	try {
		RecordSlots sdb = new RecordSlots("tqp_adv");
        // Open RMS
		Vector values = sdb.open(0);
		recordCount = values.size();
		values.addElement(localizer.fbWeight != null ? localizer.fbWeight : "1");
		values.addElement(localizer.tqpJoinWeight != null ? localizer.tqpJoinWeight : "1");
		int[] il = new int[values.size()];
		for (int i = 0; i < il.length; i++) {
			il[i] = Integer.parseInt(values.elementAt(i).toString());
		}
		return il;
	} catch (Exception e) {
		e.printStackTrace();
		return null;
	}
    }

    // Indices of the given values, from highest value to lowest
    private static int[] descendingOrder(int[] values)
    {
	int[] result = new int[values.length];
	int[] remaining = new int[values.length];
	for (int i = 0; i < values.length; i++) {
	    remaining[i] = values[i];
	}
	for (int i = 0; i < values.length; i++) {
	    // Strict > keeps the lowest index among ties and the picked slot is set to MIN_VALUE so it
	    // is not chosen again; {3,5,3} gives {1,0,2}.
	    int maxIndex = 0;
	    int max = Integer.MIN_VALUE;
	    for (int j = 0; j < remaining.length; j++) {
		if (remaining[j] > max) {
		    max = remaining[j];
		    maxIndex = j;
		}
	    }
	    result[i] = maxIndex;
	    remaining[result[i]] = Integer.MIN_VALUE;
	}
	return result;
    }

    /**
     * Builds newsItems in descending weight order. A weight index below recordCount names a stored
     * item, read from slot index+1, where save() wrote it, and parsed through its games element.
     * Each entry is built through the items array, overwritten per entry, so createNewsItem(0)
     * always reads the entry just prepared. A record that is missing or fails to parse leaves its
     * slot null; clear() runs at the end.
     */
    final void load()
    {
    		try {
		weights = loadWeights();
		if (weights != null && weights.length > 0) {
    		newsItems = new Article[weights.length];
	    	order = descendingOrder(weights);
    		// Retrieve news texts and items from RMS.
			RecordSlots sdb = new RecordSlots("tqp_adv");
	    			for (int i = 0; i < order.length; i++) {
						if (order[i] >= recordCount) {
							Hashtable ad = new Hashtable();
							// With n stored weights there are n+2 entries, so index n+1 becomes
							// the join entry (type 1) and index n the fb entry (type 2 with url).
							if (order[i] == order.length - 1) {
								ad.put("text", localizer.joinTexts);
								ad.put("type", "1");
								if (localizer.tqpJoinWeight != null) {
									ad.put("weight", localizer.tqpJoinWeight);
								}
							} else {
								ad.put("text", localizer.facebookTexts);
								ad.put("url", localizer.fbUrl);
								ad.put("type", "2");
								if (localizer.fbWeight != null) {
									ad.put("weight", localizer.fbWeight);
								}
							}
							items = new Hashtable[]{ ad }; 
							// images is dropped so createNewsItem loads no image for generated
							// entries.
							images = null;
							newsItems[i] = createNewsItem(0);
						} else {
							byte[] zbs;
							if ((zbs = sdb.readBytes(order[i]+1)) != null && zbs.length > 0)
							{
			        			try {
		    		    			ByteArrayInputStream bais = new ByteArrayInputStream(zbs);
		    		    			InputStreamReader isr = new InputStreamReader(bais, "UTF-8");
									XmlReader parser = new XmlReader(isr);
									ParseEvent e;
									String name;
									while ((e = parser.next()).type != 8)
									{
                						if ((name = e.getName()) == null)
											continue;
        		        				if (e.type == 16)
											continue;
										if (name.equals("games")) {
											parseItems(parser, name);
										}
									}
									isr.close();
									if (items != null && items[0] != null) {
										newsItems[i] = createNewsItem(0);
									}
								} catch (Exception e) {e.printStackTrace();}
							}
						}
	    			}
	    clear();
	}
    } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Returns the article at display position index, or null when there is none; index is expected
     * to be non-negative. An empty slot is rebuilt from order[index], which only succeeds while
     * items is populated, since createNewsItem returns null after clear().
     */
    final Article getNewsItem(int index)
    {
	if (newsItems == null || newsItems.length == 0 ||
	    index >= newsItems.length) {
	    return null;
	}
	if (newsItems[index] == null) {
	    newsItems[index] = createNewsItem(order[index]);
	}
	return newsItems[index];
    }

    /**
     * Reads one news document from slot 1 of tqp_set and builds an article per item in document
     * order, with order as the identity mapping. A missing or empty record sets newsItems and
     * order to null; a parse failure is caught and leaves them as they were. clear() runs
     * afterwards.
     */
    final void loadNews()
    {
	// Read number of stored news items
	RecordSlots sdb = new RecordSlots("tqp_set");
	// Load news texts and items into memory	
	String name;
	byte[] zbs;
	ParseEvent e;

	if ((zbs = sdb.readBytes(1)) != null && zbs.length > 0)
	{
		try {
	    	ByteArrayInputStream bais = new ByteArrayInputStream(zbs);
	    	InputStreamReader isr = new InputStreamReader(bais, "UTF-8");
		    XmlReader parser = new XmlReader(isr);
			while ((e = parser.next()).type != 8) {
			    	if ((name = e.getName()) == null) {
					continue;
			    	}
			    	if (e.type == 16) {
					continue;
			    	}
			    	if (name.equals("news")) {
					parseItems(parser, name);
			    	}
			}
			isr.close();
			if (items != null && items[0] != null) {
				// Create news items
				newsItems = new Article[items.length];
				order = new int[items.length];
				for (int i = 0; i < items.length; i++) {
					newsItems[i] = createNewsItem(i);
					order[i] = i;
				}
		    	}
		} catch (Exception e1) {e1.printStackTrace();}
	} else {
	    newsItems = null;
	    order = null;
	}
	clear();
    }

    /**
     * Builds an Article from items[index] in the current language, returning null when items is
     * empty or index is past its end. title, text, date, url and urltext stay null when absent,
     * urltext is read only when url is set, and an image is loaded only for a non-empty URL.
     */
    private Article createNewsItem(int index)
    {
	 if (items != null && items[0] != null && index < items.length)
	 {
		int localeIndex = localizer.indexOfLang(localizer.currentLanguage());
		String title = null;
	    String text = null;
	    Image image = null;
	    String date = null;
	    String url = null;
	    String urltext = null;
	    int type = 0;

        Object val = items[index].get("type");
        // Types 1 and 2 are the entries generated by load(); for them the language index is
        // instead the position of the current language in the fixed list below, so "en" gives 1.
        if(val != null && ((type = Integer.parseInt((String)val)) == 2 || type == 1))
        {         
        	String curLang = localizer.currentLanguage();
        
	        int ind = -1;
			String[] lc = {" ", "en", "de", "it", "es", "ar", "fr", "nl", "pt", "vi", "id", "ms", "th", "ru", "pl", "tr"};

			// The codes are distinct, so at most one position matches even without a break; ind
			// stays -1 when none does.
			for(int i = 0; i < lc.length; i++)
			{
				if(lc[i].equals(curLang))
				{
					ind = i;
				}
			}
        	localeIndex = ind;
        }
        
        
	    if (items[index].get("title") != null) {
		title = ((String[]) items[index].get("title"))[localeIndex];
	    }
	    if (items[index].get("text") != null) {
		text = ((String[]) items[index].get("text"))[localeIndex];
	    }
	    if (images != null && images[index] != null && images[index].length() > 0) {
		image = CryptoUtil.loadImage(images[index]);
	    }
	    if (items[index].get("date") != null) {
		date = (String) items[index].get("date");
	    }
	    if (items[index].get("url") != null) {
		url = (String) items[index].get("url");
		if (items[index].get("urltext") != null) {
		    urltext = ((String[]) items[index].get("urltext"))[localeIndex];
		}
	    }
	    return new Article(title, text, image, date, url, urltext, type);
	}
	return null;
    }

    /**
     * Deletes the whole tqp_adv store first, so calling it with no items leaves the store empty.
     * Only items of type "0" are written: slot 0 gets their weights joined with semicolons, a
     * missing weight counting as 1, and slot i+1 gets item i as its own games document. Weights 5,
     * none and 2 give "5;1;2;". It must run while items is populated, after parseItems and before
     * any clear().
     */
    final void save()
    {
	RecordSlots sdb = new RecordSlots("tqp_adv");
	if (sdb.exists()) {
	    try {
		RecordStore.deleteRecordStore(sdb.name);
	    } catch (RecordStoreNotFoundException e1) {
		e1.printStackTrace();
	    } catch (Exception e1) {
		e1.printStackTrace();
	    }
	}
	if (items == null || items.length <= 0) {
	    return;
	}
	// Put weights
	StringBuffer w = new StringBuffer();
	String value;
	for (int i = 0; i < items.length; i++) {
        	if ((value = (String) items[i].get("type")) != null && value.equals("0")) {
	    		if (items[i].containsKey("weight")) {
		    		w.append(items[i].get("weight").toString()).append(";");
	    		} else {
		    		w.append("1;");
	    		}
		}
    	}
	sdb.write(w.toString(), 0);
	// Put items
	for (int i = 0; i < items.length; i++) {
        	if ((value = (String) items[i].get("type")) != null && value.equals("0")) {
				sdb.write(buildStoredItemXml(i), i+1);
			}
		
	}
    }

	/**
	 * Wraps one item in update/games, the element load() looks for when it reads the slot back.
	 */
	private String buildStoredItemXml(int index) {
		String res = "";
		if (items == null || index >= items.length) {
			return res;
		}
		// Prepare and build whole XML script.
		StringBuffer s = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><update>");
		s.append("<games>");
		// Put game element
		s.append(buildItemXml(images[index], items[index]));
		s.append("</games>");
		s.append("</update>");
		res = s.toString();
		return res;
	}

    /**
     * Drops parsed items and images so their memory can be reclaimed; articles already built in
     * newsItems remain.
     */
    final void clear()
    {
	items = null;
	images = null;
	System.gc();
    }
}
