/*
 * Turns an XML response stream into a DOM once, in the constructor, and then pulls typed values
 * out of it: a sign-in user group, error reasons, a registration setting and a list of
 * notifications. If building the document fails, m_doc stays null and each parse method returns
 * its empty default: 0, an empty list, or null for the registration response. Lookups go through
 * getValue and getAttribute, which search all descendants by tag name and take the first match.
 */
package com.dorrovio.porokello.service.xml;

import com.dorrovio.porokello.service.request.NotificationData;
import com.dorrovio.porokello.service.request.RegistrationRespData;
import com.dorrovio.porokello.util.Logger;
import com.dorrovio.porokello.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Parses unique tags but reads nodes without comparing
// -> parsing with many loops that take similar data from xml but
//    there is no risk that data is missed because file has an unknown tag
//    (issues with same named tags can be avoided using element node)
// Exceptions are handled inside instantiation. This is to avoid excessive
// exception handling at execution time. In failures the parser just returns empty structures.
public class XmlParser {
    private Document m_doc;

    /**
     * This catch and the one in makeDocument both leave m_doc null, so callers learn of a bad
     * stream only through initOk or the empty results.
     */
    public XmlParser(InputStream a_input) {
        try {
            m_doc = makeDocument(a_input);
        } catch (Exception e) {
            Logger.warn("Exception: " + e.getMessage());
        }
    }

    public boolean initOk() { return m_doc != null; }

    public int parseSignIn() {
        int l_userGroup = 0;

        if (!initOk()) { return l_userGroup; }

        NodeList l_list = m_doc.getElementsByTagName("user");

        // If the response holds several user elements, each pass overwrites the result, so the
        // last one wins; for example, groups 2 then 5 give 5. An empty or missing user-group
        // yields 0.
        for (int i = 0; i < l_list.getLength(); ++i) {
            Element l_element = (Element)l_list.item(i);

            String l_value = getValue(l_element, "user-group");
            l_userGroup = Utils.isEmpty(l_value) == false ? Integer.parseInt(l_value) : 0;
        }

        return l_userGroup;
    }

    public List<String> parseReasons() {
        List<String> l_reasons = new ArrayList<>();

        if (!initOk()) { return l_reasons; }

        NodeList l_list = m_doc.getElementsByTagName("errors");

        // One reason is taken per errors element: the first error descendant, or else the first
        // reason descendant. So <errors><error>A</error><error>B</error></errors> gives just
        // ["A"].
        for (int i = 0; i < l_list.getLength(); ++i) {
            Element l_element = (Element)l_list.item(i);

            String l_value = getValue(l_element, "error");

            if (Utils.isEmpty(l_value)) {
                l_value = getValue(l_element, "reason");
            }

            if (Utils.isEmpty(l_value)) {
                // The "*" lookup returns the text of the first descendant of any name, which shows
                // what the unhandled content was.
                Logger.log("Non handled tag: " + l_element.getNodeName() + ", element: " + getValue(l_element, "*"));
            } else {
                l_reasons.add(l_value);
            }
        }

        return l_reasons;
    }

    public RegistrationRespData parseRegistrationResponse() {
        if (m_doc == null) {
            Logger.log("No content in xml response");
            return null;
        } else {
            RegistrationRespData l_item = new RegistrationRespData();

            NodeList l_list = m_doc.getElementsByTagName("setting");

            // only one setting is expected; without it there is nothing to return
            Element l_element = (Element)l_list.item(0);
            // NodeList.item returns null when the index is out of range, so a response with no
            // setting element lands here.
            if (l_element == null) {
                return null;
            }

            l_item.setAndroidVersion(getValue(l_element, "android-version"));
            l_item.setMessageVersion(Utils.toInt(getValue(l_element, "message-version")));

            return l_item;
        }
    }

    /**
     * Fills the position and radius from the lat, lon and radius attributes of the circle element
     * inside the first area; with no area element, the data keeps its defaults.
     */
    private void parseAreaElement(Element a_element, NotificationData a_data) {
        NodeList l_list = a_element.getElementsByTagName("area");

        if (l_list.getLength() > 0) { // just 1 area supported
            Element l_element = (Element)l_list.item(0);

            a_data.setLatitude(Utils.toDouble(getAttribute(l_element, "circle", "lat")));
            a_data.setLongitude(Utils.toDouble(getAttribute(l_element, "circle", "lon")));
            a_data.setRadius(Utils.toInt(getAttribute(l_element, "circle", "radius")));
        }
    }

    private void parseContentElement(Element a_element, NotificationData a_data) {
        NodeList l_list = a_element.getElementsByTagName("content");

        if (l_list.getLength() > 0) {
            a_data.setUniqueId(Utils.toInt(getValue((Element)l_list.item(0), "id")));
        }
    }

    /**
     * Builds one notification from its child tags: type and title as text, begin and end as
     * attributes of the valid element, then area and content. A missing tag gives a null string.
     */
    private NotificationData parseNotificationElement(Element a_element) {
        NotificationData l_data = new NotificationData();

        l_data.setType(getValue(a_element, "type"));
        l_data.setTitle(getValue(a_element, "title"));

        l_data.setBegins(getAttribute(a_element, "valid", "begin"));
        l_data.setExpires(getAttribute(a_element, "valid", "end"));

        parseAreaElement(a_element, l_data);
        parseContentElement(a_element, l_data);

        return l_data;
    }

    public List<NotificationData> parseNotifications() {
        List<NotificationData> l_items = new ArrayList<>();

        if (!initOk()) { return l_items; }

        NodeList l_list = m_doc.getElementsByTagName("notification");

        // When no notification element exists, each notifications element is parsed as a
        // notification itself, so a response with a single flat notifications element still yields
        // one item.
        if (l_list.getLength() <= 0) {
            l_list =  m_doc.getElementsByTagName("notifications");
        }

        for (int i = 0; i < l_list.getLength(); ++i) {
            Element l_element = (Element)l_list.item(i);

            NotificationData l_item = parseNotificationElement(l_element);

            // notifications without an expiry time are skipped
            if (Utils.toInt(l_item.getExpires()) != 0) {
                l_items.add(l_item);
            }
        }

        return l_items;
    }

    /**
     * Finds the first a_tag element anywhere below a_element and reads its attribute, or returns
     * null when the tag or the attribute is absent. For example, (area, circle, lat) reads lat
     * from the first circle in that area.
     */
    private String getAttribute(Element a_element, String a_tag, String a_attribute) {
        NodeList l_list = a_element.getElementsByTagName(a_tag);

        if (l_list.getLength() > 0) {
            Element l_element = (Element) l_list.item(0);
            return getNodeAttribute(l_element, a_attribute);
        }

        return null;
    }

    // No null check for parent node
    private String getNodeAttribute(Node a_parent, String a_attr) {
        NamedNodeMap l_attr = a_parent.getAttributes();

        // An element without this attribute gives null here.
        if (l_attr.getLength() > 0 && l_attr.getNamedItem(a_attr) != null) {
            return l_attr.getNamedItem(a_attr).getNodeValue();
        }

        return null;
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, in document order.
     * A same-named tag nested deeper therefore matches first if it comes earlier.
     */
    private String getValue(Element a_element, String a_tag) {
        NodeList l_childs = a_element.getElementsByTagName(a_tag);

        if (l_childs.getLength() > 0) {
            Node l_value = l_childs.item(0);
            return getElementValue(l_value);
        } else {
            return null;
        }
    }

    /**
     * Returns the first direct text child only, so for <a>x<b/>y</a> the result is x. A CDATA
     * section is a different node type, so content held only in CDATA gives null, as does an empty
     * element.
     */
    private String getElementValue(Node a_element) {
        if (a_element != null && a_element.hasChildNodes()) {
            for (Node l_child = a_element.getFirstChild(); l_child != null; l_child = l_child.getNextSibling()) {
                if (l_child.getNodeType() == Node.TEXT_NODE) {
                    return l_child.getNodeValue();
                }
            }
        }
        return null;
    }

    private Document makeDocument(InputStream a_input) {
        DocumentBuilderFactory l_factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder l_builder = null;

        // refuse DTDs so that external entities are not resolved
        try {
            // If the factory does not support this feature, setFeature throws and entity expansion
            // is switched off instead.
            l_factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            l_factory.setExpandEntityReferences(false);
        }

        try {
            l_builder = l_factory.newDocumentBuilder();
            InputSource l_inputSource= new InputSource();
            l_inputSource.setByteStream(a_input);
            return l_builder.parse(l_inputSource);
        } catch (Exception e) {
            Logger.warn("Exception: " + e.getMessage());
            return null;
        }
    }
}
