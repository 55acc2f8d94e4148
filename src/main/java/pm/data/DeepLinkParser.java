package pm.data;

import com.dorvavo.magclonerreader.datamodel.Magazine;

/**
 * Reads the title a deep link points at. The link (after its "pocketmags/" prefix) is the title
 * id, optionally followed by "/" and the title's name: "123" or "123/Some Title".
 */
public class DeepLinkParser {

    /** The linked title, or null when the link does not start with a title id. */
    public static Magazine parseMagazine(String link) {
        if (link == null) {
            return null;
        }
        String[] parts = link.split("/", 2);
        try {
            int titleId = Integer.parseInt(parts[0].trim());
            String name = parts.length > 1 ? parts[1] : "";
            return new Magazine("", name, "", "", titleId, "", "", "", "", "");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
