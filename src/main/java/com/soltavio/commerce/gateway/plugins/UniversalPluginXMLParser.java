package com.soltavio.commerce.gateway.plugins;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Parses an XML map, or the gateway's reply, into a TransactionData object.  Both have the shape
 *   <transaction name=".." version=".."><request>..</request><response type="..">..</response>..</transaction>
 * where each field is an element whose name is the field id and whose text is its content.
 */
public class UniversalPluginXMLParser {
  private Document doc = null;

  /**
   * Parse the XML string into a Document.
   */
  public void parse(String xml) {
    try {
      // Any parse failure becomes an unchecked IllegalArgumentException, which its callers in the
      // plugin do not catch.
      doc = new SAXBuilder().build(new StringReader(xml));
    } catch (Exception e) {
      throw new IllegalArgumentException("Unable to parse the XML: " + e);
    }
  } // end parse()

  /**
   * Render the parsed Document as a TransactionData object.
   */
  public TransactionData renderDocumentAsTransaction() {
    TransactionData td = new TransactionData();
    // parse must have succeeded first, since doc is set only there.
    Iterator iter = doc.getRootElement().getChildren().iterator();
    while(iter.hasNext()) {
      Element elem = (Element)iter.next();
      // Children other than request and response are skipped, and the order of the rest is kept.
      if ( elem.getName().equals("request") ) {
        TransactionDataRequest rqst = new TransactionDataRequest();
        addFields(elem, rqst.getFields());
        td.getRequests().add(rqst);
      } else if ( elem.getName().equals("response") ) {
        TransactionDataResponse resp = new TransactionDataResponse(elem.getAttributeValue("type"));
        addFields(elem, resp.getFields());
        td.getResponses().add(resp);
      }
    } // end iterate of requests and responses
    return td;
  } // end renderDocumentAsTransaction()

  /**
   * Add a field for each child element of parent.
   */
  private void addFields(Element parent, ArrayList fields) {
    Iterator iter = parent.getChildren().iterator();
    while(iter.hasNext()) {
      Element elem = (Element)iter.next();
      // Only direct children become fields, each holding its own text content.
      fields.add(new TransactionDataField(elem.getName(), elem.getText()));
    }
  } // end addFields()
} // end UniversalPluginXMLParser
