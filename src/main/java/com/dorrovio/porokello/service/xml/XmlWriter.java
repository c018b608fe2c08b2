/*
 * Builds an outgoing request body as an in-memory DOM and serializes it to a string. Each instance
 * owns one empty document: one make method adds the root element and its children, and then
 * getXmlData writes the whole tree out. A DOM document accepts only one root element, so a writer
 * serves a single request, and a second make call on it is rejected by the DOM. Null string inputs
 * become empty tags rather than missing ones.
 */
package com.dorrovio.porokello.service.xml;

import com.dorrovio.porokello.service.request.SightingData;
import com.dorrovio.porokello.util.Logger;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Writing xml doesn't need those loops that are needed for xml reading
// Exceptions are handled inside instantiation. This is to avoid excessive
// exception handling at execution time. In exceptions empty string is returned
// from getXmlData -method
public class XmlWriter {
    /**
     * Stays null if no document builder could be created.
     */
    private final Document m_doc;

    public XmlWriter() {
        m_doc = createDomElement();
    }

    public void makeSightingData(SightingData a_data) {
        Element l_root = m_doc.createElement("reindeer_notices");
        m_doc.appendChild(l_root);

        Element l_data = m_doc.createElement("notice");
        l_root.appendChild(l_data);

        addTag(l_data, "unix_time", neverNull(a_data.getUnixTime()));
        // Locale.US keeps plain ASCII digits in the formatted number whatever the device locale.
        String duration = String.format(Locale.US, "%d", a_data.getSightingDurationFlag());
        addTag(l_data, "duration_flag", duration);

        Element l_location = m_doc.createElement("location");
        l_data.appendChild(l_location);
        // Writes six decimals with a dot separator; for example, latitude 65.1 becomes 65.100000,
        // never 65,100000 as in some locales.
        l_location.setAttribute("lat", String.format(Locale.US, "%.6f", a_data.getLatitude()));
        l_location.setAttribute("lon", String.format(Locale.US, "%.6f", a_data.getLongitude()));

    }

    /**
     * Uses the same layout as the single-item version, but with one root holding many notice
     * elements. For an empty list nothing is added, so the document has no root.
     */
    public void makeSightingData(List<SightingData> a_dataList) {
        if (a_dataList.isEmpty() == false) {
            Element l_root = m_doc.createElement("reindeer_notices");
            m_doc.appendChild(l_root);

            // one notice element per sighting
            for (SightingData data : a_dataList) {
                Element l_data = m_doc.createElement("notice");
                l_root.appendChild(l_data);

                addTag(l_data, "unix_time", neverNull(data.getUnixTime()));
                String duration = String.format(Locale.US, "%d", data.getSightingDurationFlag());
                addTag(l_data, "duration_flag", duration);

                Element l_location = m_doc.createElement("location");
                l_data.appendChild(l_location);
                l_location.setAttribute("lat", String.format(Locale.US, "%.6f", data.getLatitude()));
                l_location.setAttribute("lon", String.format(Locale.US, "%.6f", data.getLongitude()));
            }
        }
    }

    public void makeRegistrationData(String a_appId, String a_regId, String a_appVersion) {
        Element l_root = m_doc.createElement("registration");
        m_doc.appendChild(l_root);

        addTag(l_root, "app_id", neverNull(a_appId));
        addTag(l_root, "registration_id", neverNull(a_regId));
        addTag(l_root, "version", neverNull(a_appVersion));
    }

    /**
     * Coordinates are written here as child tags, unlike the lat and lon attributes of a
     * sighting's location element.
     */
    public void makeNotifReqData(String a_appId, String a_regId, double a_lat, double a_lon, List<Integer> a_hitAlerts) {
        Element l_root = m_doc.createElement("location");
        m_doc.appendChild(l_root);

        addTag(l_root, "app_id", neverNull(a_appId));
        addTag(l_root, "registration_id", neverNull(a_regId));
        addTag(l_root, "lat", neverNull(String.format(Locale.US, "%.6f", a_lat)));
        addTag(l_root, "lon", neverNull(String.format(Locale.US, "%.6f", a_lon)));
        // The list is sent in its toString form, for example [3, 7] for the standard list types.
        addTag(l_root, "hit_alerts", neverNull(a_hitAlerts.toString()));

        // For debugging
        Logger.log(getXmlData());
    }

    public void makeNotifAllReqData(String a_appId) {
        Element l_root = m_doc.createElement("app");
        m_doc.appendChild(l_root);

        addTag(l_root, "app_id", neverNull(a_appId));

        // For debugging
        Logger.log(getXmlData());
    }

    public void makeSignInData(String a_email, String a_pwd, String a_appVersion) {
        Element l_root = m_doc.createElement("user");
        m_doc.appendChild(l_root);
        addTag(l_root, "email", neverNull(a_email));
        addTag(l_root, "password", neverNull(a_pwd));
        addTag(l_root, "app_version", neverNull(a_appVersion));
    }

    /**
     * Serializes the current tree with a default identity transformer and can be called at any
     * time. After a transform failure, it returns whatever had reached the writer before the
     * failure.
     */
    public String getXmlData() {
        Writer l_writer = new StringWriter();

        try {
            Transformer l_transformer;
            l_transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult l_result = new StreamResult(l_writer);
            DOMSource l_source = new DOMSource(m_doc);
            l_transformer.transform(l_source, l_result);
        } catch (Exception e) {
            Logger.warn("Exception: " + e.getMessage());
        }

        return l_writer.toString();
    }

    /**
     * Appends a child element holding one text node; characters such as & and < are escaped when
     * getXmlData serializes it.
     */
    private void addTag(Element a_parent, String a_element, String a_data) {
        Element l_element;
        l_element = m_doc.createElement(a_element);
        a_parent.appendChild(l_element);
        l_element.appendChild(m_doc.createTextNode(a_data));
    }

    private Document createDomElement() {
        DocumentBuilderFactory l_factory;
        DocumentBuilder l_builder;

        l_factory = DocumentBuilderFactory.newInstance();

        try {
            l_builder = l_factory.newDocumentBuilder();
            return l_builder.newDocument();
        } catch (Exception e) {
            Logger.warn("Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps each tag present with empty text when its value is null, so createTextNode always
     * receives a string.
     */
    private String neverNull(String a_data) {
        if (a_data != null) {
            return a_data;
        } else {
            return "";
        }
    }

}
