package text;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads the <option> items of an HTML fragment one after the other (jsoup parses it): after
 * hasNextOption, attribute and text describe the current option.
 */
public class HtmlScanner {
    private final Elements options;
    private int index = -1;

    public HtmlScanner(String html) {
        options = Jsoup.parseBodyFragment(html == null ? "" : html).select("option");
    }

    /** The HTML of the page's first element with this tag, or def when it has none. */
    public static String extractElement(String html, String tag, String def) {
        Element element = html == null ? null : Jsoup.parse(html).selectFirst(tag);
        return element != null ? element.outerHtml() : def;
    }

    /** Moves to the next option; false when there is none. */
    public boolean hasNextOption() {
        index++;
        return index < options.size();
    }

    /** The current option's attribute value ("" for a bare attribute), or def when it lacks it. */
    public String attribute(String name, String def) {
        Element option = options.get(index);
        return option.hasAttr(name) ? option.attr(name) : def;
    }

    /** The current option's text, entities decoded. */
    public String text() {
        return options.get(index).text();
    }
}
