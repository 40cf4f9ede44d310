package com.soltavio.commerce.gateway.plugins;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;

/** 
* This is a universal interface for the transplace plugin.  Set all the parameters using the set(fieldID, data)
* method.  A mapping of the possible field IDs can be viewed in the XML Maps.
*
* NOTE:  ALL field IDs are UPPERCASE!!
*/
public class UniversalPlugin {
  /**
   * Keys in both maps are upper case: set() upper-cases what goes into dataMap, parseResponse
   * upper-cases what goes into responseMap, and get() upper-cases its lookup to match.
   */
  private HashMap  dataMap     = new HashMap();
  private HashMap  responseMap = new HashMap();
  private String   termAlias;
  private String   tempDir     = null;
  private String   version;
  private String   tranType    = "";
  private boolean  traceOn     = false;
  private String   error       = "";
  private StringBuffer debugMsg = new StringBuffer();
  private String   webAddress = "";
  private String   port       = "";
  private String   context    = "";
  private String   resourcePath = "";
  private TransactionData xmlData = null;
  /**
   * This name is appended after the context path in sendTransaction.
   */
  private final String servletName = "servlet/UniversalXMLServlet";
  

  /**
   * This is only for testing...
   */
  public static void main(String[] args) {
    UniversalPlugin up = new UniversalPlugin();
    up.setTraceOn();
    
    // The id and password set here are replaced by the resource file's values in
    // performTransaction.
    up.set("id", "1000");
    up.set("password", "password");
    up.set("card", "4444333322221111");
    up.set("action", "1");
    up.set("type", "CC");
    up.set("currencycode", "840");
    up.set("trackid", "123456789");
    up.set("amt", "10.65");
    up.set("udf1", "sjfkdhskh");
    up.set("zip", "12345");
    up.set("cvv2", "123");
    up.set("member", "Joe Universal");
    up.set("expyear", "2008");
    up.set("expmonth", "12");
    up.set("expday", "01");
    up.set("addr", "100 Example Street");
    up.setResourcePath("C:\\Resource\\");
    
    up.setTerminalAlias("1000-1000-Alias");
    up.setTransactionType("TranPortal");
    up.setVersion("1");
    up.setTempDirectory("C:\\Temp\\");
        
    boolean rc = up.performTransaction();
    
    if ( rc ) {
      System.out.println("Transaction successful!");
    } else {
      System.out.println("Transaction failed with error: " + up.getErrorText());
    }
  } // end Main()
   
  /**
   * Assign a value to a field.
   * Any changes here must be reflected in the XML Maps.
   */
  public void set ( String name, String value ) {
    // Names are upper-cased so that buildRequest, which upper-cases the map's ids, finds them
    // whatever case the caller used.
    name = name.toUpperCase();
    // card data and credentials are masked in the trace
    trace( "set(): " + name + " = " + (name.matches("PASSWORD|PASSWORDHASH|CARD|CVV2") ? "****" : value));
    dataMap.put(name, value);
  }  // end set()

  /**
   * Get a value for a field.
   */
  public String get ( String name ) {
    return (String)responseMap.get(name.toUpperCase());
  } // end get()
  
  /**
   * Return the response hashmap (might be easier to iterate through).
   */
  public HashMap getResponseFields ( ) {
    return responseMap;
  } // end getResponseFields()


  /**
   * Return all the tracemessages as one String.
   */
  public String getTraceMessages() {
    return debugMsg.toString();
  } // end getTraceMessages()
  
  
  /**
   * Any errors are stored in this  private variable, which can be retrieved thru
   * this method.
   */
  public String getErrorText() {
    return error;
  } // end getErrorText()
  
    
  /**
   * Turn on the tracing of the plugin.  This will return messages describing the flow and processing
   * inside of the plugin.
   */
  public void setTraceOn() {
    traceOn = true;
  } // end setTraceOn()
  
  
  /**
   * Turn off the tracing of the plugin.
   */
  public void setTraceOff() {
    traceOn = false;
  } // end setTraceOff()
  
  
  /**
   * Set the temp directory that is handed to the SecureResource.
   */
  public void setTempDirectory(String dir) {
    this.tempDir = dir;
  } // end setTempDirctory()
  
  
  /**
   * Set the version of the transaction.
   */
  public void setVersion(String ver) {
    this.version = ver;
  } // end setVersion()
  
  
  /**
   * Set the transaction you are interested in running.  E.g, "TranPortal"
   */
  public void setTransactionType(String type) {
    this.tranType = type;
  } // end setTransactionType()
  
  
  /**
   * Set the terminal alias that you are going to use for this transactions.
   */
  public void setTerminalAlias(String alias) {
    this.termAlias = alias;
  } // end setTermianlAlias()
  
  
  /**
   * Set the path to the resource file.  Do not include the file name in the
   * resource path.  Only the path.
   */
  public void setResourcePath(String path) {
    this.resourcePath = path;
  } // end setResourcePath()
  
  
  /**
   * This will perform the transaction.
   *   1) Get the secure settings
   *   2) Set the secure settings
   *   3) Parse the XML file
   *   4) Build the request xml
   *   5) Send the request
   *   6) Parse the response.
   *
   * If there is no error, then that indicates that the transaction successfully
   * completed.  This is not the same as returning approval/decline from the 
   * transaction.  To get the response from the transaction, you must processed
   * the responseMap.
   *
   * If this method returns false that means that there there were problems during
   * the transaction and the 'error' variable was filled with some error data.
   *
   */
  public boolean performTransaction() {
    trace("Entered performTransaction()");
    // The responses and the error are cleared at the start, so a failed run leaves no results from
    // an earlier one.
    responseMap = new HashMap();
    error = "";
    
    // Check for any required fields
    if ( !this.checkRequired() ) {
      return false;
    }
    
    // Build the name of the XML file...
    String xmlFile = "TRAN_" + tranType + "VER_" + version + ".xml";
    
    // Get the secure settings
    trace("Opening the SecureResource for: " + termAlias);
    // The map name is built from the type and version, e.g. type "TranPortal" and version "1" give
    // TRAN_TranPortalVER_1.xml.
    SecureResource sr = new SecureResource(termAlias, resourcePath, xmlFile, tempDir);
    if ( !sr.getSecureSettings() ) {
      logError("Error getting the secure settings: " + sr.getError());
      return false;
    }
    String xmlMapStr = sr.getXMLMap();
    // The resource file's credentials replace any id or password the caller set, because set()
    // overwrites the earlier value.
    this.set("id", sr.getTermID());
    this.set("password", sr.getPassword());
    this.set("passwordhash", sr.getPasswordHash());
    this.webAddress = sr.getWebAddress();
    this.port       = sr.getPort();
    this.context    = sr.getContext();

    // Parse the XML file
    loadAndParseXMLFile(xmlMapStr);
    
    // This must come after the map is parsed, because the request fields come from xmlData.
    String requestStr  = buildRequest();

    String responseStr = sendTransaction(requestStr);
    
    if ( responseStr == null || responseStr.length() == 0 ) {
      logError("null response received when sending transaction.");
      return false;
    }
    
    // true means a reply arrived and its type matched one in the map; whether the payment was
    // approved is found in responseMap.
    return parseResponse(responseStr);
  } // end performTransaction()
  
  
  /**
   * Build the request XML.
   */
  private String buildRequest() {
    trace("Entered buildRequestXML()");
    
    // Create the basic transaction XML.
    org.jdom.Element root = new org.jdom.Element("transaction");
    root.setAttribute("name", this.tranType);
    root.setAttribute("version", this.version);
    Document doc = new Document(root);
    
    // Add a request
    org.jdom.Element rqstElem = new org.jdom.Element("request");
    root.addContent(rqstElem);

    // Add the fields to the request
    TransactionDataRequest xmlRqsts = (TransactionDataRequest)xmlData.getRequests().get(0);
    Iterator iter = xmlRqsts.getFields().iterator();
    while(iter.hasNext()) {
      TransactionDataField currField = (TransactionDataField)iter.next();
      String id = currField.getId();
      String content = (String)dataMap.get(id.toUpperCase());
      if ( content != null && !content.equals("") ) {
        org.jdom.Element tmpElem = new org.jdom.Element(id);
        tmpElem.addContent(content);
        rqstElem.addContent(tmpElem);
      }
    } // end iterate of fields
    
    // Create the string '*.xml' version of the request
    XMLOutputter serializer = new XMLOutputter();  
    String rqstStr = serializer.outputString(doc);
    // The trace gets a masked copy, while the unmasked request is returned for sending.
    trace("Request: <textarea cols=80 rows=30>" + e24TranPipe.maskRequest(rqstStr) + "</textarea>");
    
    return rqstStr;
  } // end buildRequest()
  
    
  /**
   * Send the request.
   */
  private String sendTransaction(String request) {
    String srvltName = "";

    // This sets a system property, so it affects the whole JVM and not only this plugin.
    if ( port.equals("443") ) {
      System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
    }
    try {
				
      if ( webAddress.length() <= 0) {
        logError("No webAddres specified.");
        return null;
      }
					
      // card data and credentials are always sent over https, whatever the port
      String protocol = "https://";
      // A context of "pg" or "/pg/" gives the path /pg/servlet/UniversalXMLServlet; an empty
      // context gives /servlet/UniversalXMLServlet.
      if (context.length() > 0) {
        if (!context.startsWith("/")) {
          srvltName = srvltName + "/";
        }
        srvltName = srvltName + context;
        if (!context.endsWith("/")) {
          srvltName = srvltName + "/";
        }
      } else {
        srvltName = srvltName + "/";
      }
      srvltName = srvltName + servletName;
      URL url;
      // With an empty port, the URL uses the https default.
      if (port.length() > 0) {
        url = new URL(protocol + webAddress + ":" + port + srvltName);
      } else {
        url = new URL(protocol + webAddress + srvltName);
      }
      URLConnection connection = url.openConnection();
      trace("Created connection");
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestProperty("Content-Type","text/xml");

      trace("REQUEST: " + e24TranPipe.maskRequest(request));

      // With an empty request nothing is posted, and null is returned.
      if (request.length() > 0) {
        trace("About to write DataOutputSteam");
        // We have a query string as well...
        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        try {
          dos.write(request.getBytes("UTF-8"));
          dos.flush();
        } finally {
          dos.close();
        }
        trace("After DataOutputStream");
        // Read the response
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuffer respBuf = new StringBuffer();
        while (true) {
          int ch = in.read();
          if (ch==-1) {
            break;
          }
          respBuf.append((char) ch);
        }
        in.close();
        return respBuf.toString();
      } else {
        // No query string - just send back a message
        trace("Request length is < 0: No data to post.");
      }
    } catch (Exception e){
      logError("Failed to make connection:\n"+e);
    } // end try
    
    // If we get here then there were problems...
    return null;
  } // end sendTransaction()
  
  
  /**
   * Parse the XML response.
   */
  private boolean parseResponse(String response) {
    trace("Entered parseResponse()");
    trace("Response: " + response);
    
    // Skip anything in front of the XML declaration, if there is one
    int idx = response.indexOf("<?");
    // When there is no declaration, idx is -1 and Math.max keeps the whole string; a reply of
    // "\n<?xml..." loses only the newline.
    response = response.substring(Math.max(idx, 0));
    
    // Parse the response
    UniversalPluginXMLParser parser = new UniversalPluginXMLParser();
    parser.parse(response);
    
    // Convert the response doc to a TransactionData object
    TransactionData td = parser.renderDocumentAsTransaction();
    // Only the first response element of the reply is used.
    TransactionDataResponse tdResp = (TransactionDataResponse)td.getResponses().get(0);

    // Find response from the XML maps that corresponds to this response
    TransactionDataResponse currXMLResp = null;
    String respType = tdResp.getType();
    ArrayList xmlResps = xmlData.getResponses();
    for (int i=0; i<xmlResps.size(); i++) {
      currXMLResp = (TransactionDataResponse)xmlResps.get(i);
      String xmlType = currXMLResp.getType();
      // Type names are matched with case, unlike field ids.
      if ( xmlType.equals(respType) ) {
        break;
      }
      // The holder is reset so that null after the loop means no type matched.
      currXMLResp = null; // Reset the holding variable.
    } // end iterate over xmlResps
    
    // Make sure we found it...
    if ( currXMLResp == null ) {
      logError("Type '" + respType + "' not found in the XML Maps.");
      return false;
    }
   
    // Cycle through the fields in the currResp and find the entries in the tdResp
    ArrayList xmlRespFields = currXMLResp.getFields();
    // Only fields named in the map are copied. Extra fields in the reply are dropped, and map
    // fields missing from the reply are left out of responseMap rather than stored as null.
    for(int i=0; i<xmlRespFields.size(); i++) {
      
      String content = null;

      // Get the fieldID
      TransactionDataField xmlField = (TransactionDataField)xmlRespFields.get(i);
      String id = xmlField.getId().toUpperCase();

      // Lookup the field value from the response using the field id from the XML Maps
      TransactionDataField tdField = tdResp.getFieldByID(id);
       
      // Get the content from the response if there is one...
      if ( tdField != null ) {
        content = tdField.getContent();
      }

      // Put the field onto the responseMap
      if ( content != null ) {
        responseMap.put(id, content);
      } 
    } // end iterate over all the currResp's currRespFields
      
    return true;
  } // end parseResponse()
  
    
  /**
   * This will parse the XML map for the requested transaction and return the
   * parsed data.
   */
  public TransactionData loadAndParseXMLFile() {
    // Check for any required fields
    if ( !this.checkRequired() ) {
      return null;
    }
    
    // Build the name of the XML file...
    String xmlFile = "TRAN_" + tranType + "VER_" + version + ".xml";
   
    // Get the secure settings
    SecureResource sr = new SecureResource(termAlias, resourcePath, xmlFile, tempDir);
    // These are the same steps as performTransaction up to the parsing, so credentials and
    // connection settings are stored here too.
    if ( !sr.getSecureSettings() ) {
      logError("Error getting the secure settings: " + sr.getError());
      return null;
    }
    String xmlMapStr = sr.getXMLMap();
    this.set("id", sr.getTermID());
    this.set("password", sr.getPassword());
    this.set("passwordhash", sr.getPasswordHash());
    this.webAddress = sr.getWebAddress();
    this.port       = sr.getPort();
    this.context    = sr.getContext();

    loadAndParseXMLFile(xmlMapStr);
    
    return xmlData;
  } // end loadAndParseXMLFile()

  
  /**
   * This will parse the XML String into as Document and then render that into a 
   * TransactionData object.
   */
  private void loadAndParseXMLFile (String xmlMapStr) {
    trace("Entered loadAndParseXMLFile()");
    
    // Parse the XML string into an XML Doc
    UniversalPluginXMLParser xmlFileParser = new UniversalPluginXMLParser();
    xmlFileParser.parse(xmlMapStr);
    
    // Render the XML doc into a TransactionData object
    xmlData = xmlFileParser.renderDocumentAsTransaction();
  } // end loadAndParseXMLFile()
  
  
  /**
   * If traceOn is true, then add the message to the trace buffer.
   */
  private void trace(String msg) {
    // Each trace message ends with CRLF.
    if ( traceOn ) {
      debugMsg.append(msg);
      debugMsg.append("\r\n");
    }
  } // end trace()
  
  
  /**
   * Checks to make sure all of the required fields are set up.
   */
  private boolean checkRequired() {
    // Only the alias and the path are checked. A null version still builds a map name, "VER_null",
    // which then fails to be found in the resource file.
    if ( termAlias == null || termAlias.length() == 0 ) {
      logError("Terminal Alias is required.");
      return false;
    }
    
    if ( resourcePath == null || resourcePath.length() == 0 ) {
      logError("Resource Path is required.");
      return false;
    }
    
    return true;
  } // end checkRequired()
  
  
  /**
   * This will set the error variable to be the errMsg that is passed in.
   */
  private void logError(String errMsg) {
    // Only the latest error is kept, with the prefix "!ERROR! ".
    errMsg = "!ERROR! " + errMsg;
    this.error = errMsg;
  } // end logError
} // end UniversalPlugin
