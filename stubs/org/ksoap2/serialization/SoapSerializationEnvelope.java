// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (SOAP client library, not served by Maven Central).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Writes bodyOut (a SoapObject) as a SOAP 1.1 request and reads the reply body into SoapObjects.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** When set, the parameters take the method's namespace, as an ASMX (.NET) service expects. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The first property of the reply body element (e.g. CallResult in CallResponse). */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    @Override
    public String write() {
        SoapObject method = (SoapObject) bodyOut;
        String tag = dotNet ? method.getName() : "n0:" + method.getName();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(method.getNamespace())).append("\">");
        // Each parameter is written as a bare element with its text, without the xsi:type
        // attribute that ksoap2 adds unless implicitTypes is set.
        for (PropertyInfo propertyInfo : method.properties) {
            sb.append('<').append(propertyInfo.getName()).append('>');
            if (propertyInfo.getValue() != null) {
                sb.append(escape(propertyInfo.getValue().toString()));
            }
            sb.append("</").append(propertyInfo.getName()).append('>');
        }
        sb.append("</").append(tag).append('>');
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    @Override
    public void parse(InputStream in) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
        Element body = child(document.getDocumentElement(), "Body");
        Element first = body == null ? null : child(body, null);
        if (first == null) {
            throw new IOException("no SOAP body in the reply");
        }
        if ("Fault".equals(first.getLocalName())) {
            Element code = child(first, "faultcode");
            Element string = child(first, "faultstring");
            bodyIn = new SoapFault(code == null ? null : code.getTextContent(),
                    string == null ? null : string.getTextContent());
        } else {
            bodyIn = readObject(first);
        }
    }

    private static SoapObject readObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                // A child with only text becomes a plain String here, where ksoap2 gives a
                // SoapPrimitive, so a caller of getResponse gets a String for a scalar result.
                object.addProperty(e.getLocalName(), child(e, null) != null ? readObject(e) : e.getTextContent());
            }
        }
        return object;
    }

    /** The first child element with this local name, or the first child element when name is null. */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
