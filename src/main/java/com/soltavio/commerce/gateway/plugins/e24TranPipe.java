package com.soltavio.commerce.gateway.plugins;

import com.directi.pg.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

public final class e24TranPipe 
{
   static Logger logger = new Logger(e24TranPipe.class.getName());
   /**
   * INSTRUCTIONS:
   * 
   *    General usage:
   * 	      -For each transaction attempted:
   * 	      		1) Call e24tp.clearAllFields();
   * 	      		2) Set all the fields that will be used
   * 	      		3) Call performTransaction(); it fetches the e24 settings from SecureResource
   * 	      		   using the alias and resource path.
   * 	      		4) Check the returned value.  If it's zero, then continue.
   * 	      		5) Retrieve returned information, if needed
   * 
   *     method getResult()       - returns result of this transaction.
   *                              
   *     method getResponseCode() - returns the response code of this transaction.
   *                              
   *     method getAuth()         - returns auth code if this transaction is a success.
   *                              
   *     method getDate()         - returns the date posted to e24    
   *     
   *     method getErrorMsg()     - return the error message. if one occured
   */
  protected synchronized void setId(String id){ this.id = id; }
  protected synchronized String getId(){ return id; }
  
  /**
   * The password sent with the request.
   * 
   * @param password
   */
  protected synchronized void setPassword(String password){ this.password = password; }
  protected synchronized String getPassword(){ return password; }

  
  /**
   * The card number to be charged.
   * 
   * @param card
   */
  public synchronized void setCard(String card){ this.card = card; }
  public synchronized String getCard(){ return card; }
  
  /**
   * Optional. The transaction type to be performed.
   * 
   * @param action
   */
  public synchronized void setAction(String action){ this.action = action; }
  public synchronized String getAction(){ return action; }

  
  public synchronized void setRef(String ref){ this.ref = ref; }
  public synchronized String getRef(){ return ref; }
  
  
  public synchronized void setCardBalance(String cardbalance){ this.cardbalance = cardbalance; }
  public synchronized String getCardBalance(){ return cardbalance; }

  
  /**
   * The transId field should contain the id of the transaction to operate on.
   * 
   * @param transid
   */
  public synchronized void setTransId(String transid){ transId = transid; }
  public synchronized String getTransId(){ return transId; }

  
  /**
   * Zip code used for AVS.
   * 
   * @param zip
   */
  public synchronized void setZip(String zip){ this.zip = zip; }
  public synchronized String getZip(){ return zip; }
    
  
  /**
   * Address used for AVS.
   * 
   * @param addr
   */
  public synchronized void setAddress(String addr){ this.addr = addr; }
  public synchronized String getAddress(){ return addr; }
  
  
  /**
   * Member name used for AVS.
   * 
   * @param member
   */
  public synchronized void setMember(String member){ this.member = member; }
  public synchronized String getMember(){ return member; }

  
  /**
   * The transaction amount.
   * 
   * @param amt
   */
  public synchronized void setAmt(String amt){ this.amt = amt; }
  public synchronized String getAmt(){ return amt; }

  
  /**
   * Optional.  Track id of the transaction.
   * 
   * @param trackid
   */
  public synchronized void setTrackId(String trackid){ trackId = trackid; }
  public synchronized String getTrackId(){ return trackId; }

  
  /**
   * Optional.  User defined field.
   * 
   * @param udf1
   */
  public synchronized void setUdf1(String udf1){ this.udf1 = udf1; }
  public synchronized String getUdf1(){ return udf1; }
  
  
  /**
   * Optional.  User defined field.
   * 
   * @param udf2
   */
  public synchronized void setUdf2(String udf2){ this.udf2 = udf2; }
  public synchronized String getUdf2(){ return udf2; }
  
  
  /**
   * Optional.  User defined field.
   * 
   * @param udf3
   */
  public synchronized void setUdf3(String udf3){ this.udf3 = udf3; }
  public synchronized String getUdf3(){ return udf3; }
  
  
  /**
   * Optional.  User defined field.
   * 
   * @param udf4
   */
  public synchronized void setUdf4(String udf4){ this.udf4 = udf4; }
  public synchronized String getUdf4(){ return udf4; }
  
  
  /**
   * Optional.  User defined field.
   * 
   * @param udf5
   */
  public synchronized void setUdf5(String udf5){ this.udf5 = udf5; }
  public synchronized String getUdf5(){ return udf5; }
  
  
  public synchronized String getResult(){ return result; }
  public synchronized String getResponseCode(){ return responseCode; }
  public synchronized String getAuth(){ return auth; }
  public synchronized String getAvr(){ return avr; }
  public synchronized String getDate(){ return date; }

   
  /**
   * Card verification value.
   * 
   * @param cvv2
   */
  public synchronized void setCvv2(String cvv2){ this.cvv2 = cvv2; }
  public synchronized String getCvv2(){ return cvv2; }

  
  /**
   * The type sent with the request, for example CC.
   * 
   * @param type
   */
  public synchronized void setType(String type){ this.type = type; }
  public synchronized String getType(){ return type; }


  /**
   * The Web address (ip or hostname) of the gateway, for example, www.myhost.example.
   * 
   * @param webAddress
   */
  protected synchronized String getWebAddress(){ return webAddress; }
  protected synchronized void setWebAddress(String webAddress){ this.webAddress = webAddress; }
  
  
  /**
   * The port that the web server is listening on, for example, 5555.
   * 
   * @param port
   */
  protected synchronized String getPort(){ return port; }
  protected synchronized void setPort(String port){ this.port = port; }
  
  /**
   * Optional. Servlet path
   * 
   * @param context
   */
  protected synchronized void setContext(String context){ this.context = context; }
     
   
   public synchronized String getErrorMsg()
   {
   	return error;
   }
   public synchronized String getError()
   {
   	return error;
   }
   
   public synchronized String getErrorText()
   {
   	return error_text;
   }

  
  /**
   * @return TRUE or FALSE indicating if debugging is on or not
   */
  public synchronized boolean getDebugOn(){ return debugOn; }

  
  /**
   * Set the debugging flag on or off (TRUE or FALSE) to get the debugging messages in a string by
   * calling getDebugMsg().
   *
   * @param state   -a boolean flag
   */
  public synchronized void setDebug(boolean state){ debugOn = state; }

   /**
   * @returns a string of the fetched debug message, if debugOn = true
   */
  public synchronized String getDebugMsg(){ if (debugOn && debugMsg != null)return debugMsg.toString(); else return ""; }

  
  /**
   * This is the expiration date day sent with the request
   *
   * @param String (dd)
   */
  public synchronized String getExpDay(){ return expDay; }
  public synchronized void setExpDay(String expDay){ this.expDay = expDay; }
  
  
  /**
   * This is the expiration date month sent with the request
   *
   * @param String (mm)
   */
  public synchronized String getExpMonth(){ return expMonth; }
  public synchronized void setExpMonth(String expMonth){ this.expMonth = expMonth; }
  
  
  /**
   * This is the expiration date year sent with the request
   *
   * @param String (yyyy)
   */
  public synchronized String getExpYear(){ return expYear; }
  public synchronized void setExpYear(String expYear){ this.expYear = expYear; }


  public synchronized String getCurrencyCode(){ return currCode; }
  public synchronized void setCurrencyCode(String currCode){ this.currCode = currCode; }
  
  /**
   * This is the path passed to SecureResource; a file separator is appended if missing.
   *
   * @param resourcePath
   */
  public synchronized String getResourcePath(){ return resourcePath; }
  public synchronized void setResourcePath(String resourcePath)
  {
     // The path must be non-null and non-empty, or the substring call throws; for example, "res"
     // becomes "res/" on a system whose separator is "/", and "res/" is left as it is.
     if ((FILE_SEPARATOR != null) && (!FILE_SEPARATOR.equals(resourcePath.substring(resourcePath.length()-1, resourcePath.length()))))
        resourcePath += FILE_SEPARATOR;
      this.resourcePath = resourcePath;   
  
     // debugMsg only exists after performTransaction has run with debugging on, so a path set
     // before the first transaction is not recorded.
     if (debugOn && debugMsg != null)
     		debugMsg.append("resource path = " + this.resourcePath + "\n");
  }


  public synchronized String getAlias(){ return alias; }
  public synchronized void setAlias(String alias){ this.alias = alias; }

  public void setCavv(String cavv){ this.cavv = cavv; }

  public void setEci(String eci){ this.eci = eci; }

  public void setXid(String xid){ this.xid = xid; }
  
  
  /**
   *
   * Parameters to be set before calling performTransaction:
   * card, expYear, expMonth, expDay, action,
   * transid, amt, cvv2, zip, addr, alias, resourcePath
   *
   * @return    Result = 0, Error = -1
   */
  public synchronized short performTransaction() throws NotEnoughDataException
  {
      short result = FAILURE;
      
      String requestString = "";
       String protocol = "";
      
      // A new SecureResource is built for every call, so credentials and endpoint are re-read from
      // the alias and resource path each time rather than kept from an earlier transaction.
      SecureResource secureResource = new SecureResource();
      
      if (debugOn)
   		debugMsg = new StringBuffer("---------- " + new Timestamp(System.currentTimeMillis()) + " ----------");

      secureResource.setDebugOn(debugOn);      
      secureResource.setAlias(alias);
      secureResource.setResourcePath(resourcePath);
      
      // When the settings cannot be loaded, the call ends here with -1 and no connection is
      // opened. The error text comes from SecureResource.
      if (!secureResource.getSecureSettings())
	  {
          if (debugOn)
       		debugMsg.append(secureResource.getDebugMsg());
          
	      error = secureResource.getError();
	      return(FAILURE);
	  }
	  
	  // These values overwrite anything set through the protected setters, so the terminal id,
	  // password and endpoint always come from the secure resource.
	  id = secureResource.getTermID();
	  password = secureResource.getPassword();
        passwordHash = secureResource.getPasswordHash();
	  port = secureResource.getPort();
      webAddress = secureResource.getWebAddress();
      context = secureResource.getContext();
      
      // Setting this system property affects URL handling for the whole JVM, not just this
      // connection, and it stays in effect after the call.
      if(port.equals("443"))
        {
                System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
        }

      try
      {
         
         URL url;
         // An empty web address skips the connection entirely and returns -1 with an error
         // message.
         if( webAddress.length() > 0 )
         {
            // Card data and credentials are always sent over https, whatever the port.
            protocol = "https://";
           

            String servletname = "";
            // The context is wrapped in single slashes. For example, "gw" or "/gw/" both give
            // "/gw/servlet/TranPortalXMLServlet", and an empty context gives
            // "/servlet/TranPortalXMLServlet".
            if( context.length() > 0 )
            {
               if( !context.startsWith("/") )
               {
                  servletname += "/";
               }
               servletname += context;
               if( !context.endsWith("/") )
               {
                  servletname += "/";
               }
            }
            else
            {
               servletname += "/";
            }
            servletname += SERVLET_LOCATION;

            // With no port, the URL leaves out the ":port" part and the scheme's default port
            // applies.
            if( port.length() > 0 )
            {
               url = new URL( protocol + webAddress + ":" + port + servletname );
            }
            else
            {
               url = new URL( protocol + webAddress + servletname );
            }
            
            if (debugOn)
           		debugMsg.append("\nAbout to create http connection");
            
            // Open URL Connection
            URLConnection connection = url.openConnection();
            
            // call_timeout is in milliseconds and is used for both connecting and reading. The
            // default of 60000 is one minute per phase.
            connection.setConnectTimeout(call_timeout);
            connection.setReadTimeout(call_timeout);

            if (debugOn)
           		debugMsg.append("\nCreated connection");

            connection.setDoInput( true );
            connection.setDoOutput( true );
            connection.setUseCaches( false );
            // The body is sent as raw XML, not form-encoded, so nothing in it is URL-escaped.
            connection.setRequestProperty("Content-Type", REQUEST_CONTENT_TYPE );

            // Build the XML request from the set fields
            requestString = buildRequestString();

            // card data and credentials are masked before logging
            String loggedRequest = maskRequest(requestString);
          
          	if (debugOn)
          		debugMsg.append("\nREQUEST: " + loggedRequest);
          		
          	// The request is logged before the length check, so an empty request would not be
          	// written: writeToFile ignores empty lines.
          	if (log_request)
          		writeToFile(loggedRequest, request_log_path);          	

            if( requestString.length() <= 0 )
            {
               error = "No Data To Post!";
               throw new NotEnoughDataException(error);
            }

            if (debugOn)
           		debugMsg.append("\nabout to write DataOutputSteam");

            // Create new DataOutputStream
            DataOutputStream out = new DataOutputStream(
                                                        connection.getOutputStream());

            if (debugOn)
           		debugMsg.append("\nafter DataOutputStream");
           		
            // Post data, as UTF-8
            try
            {
               out.write(requestString.getBytes("UTF-8"));
               out.flush();
            }
            finally
            {
               out.close();
            }

            BufferedReader responseReader = new BufferedReader(
                                                               new InputStreamReader( connection.getInputStream()));

            // parseResults clears all result fields before it fills them, so values from an
            // earlier transaction never remain.
            result = parseResults(responseReader);
            responseReader.close();
         }
         else
         {
            error = "No webAddres specified.";
            return(FAILURE);
         }
      }
      catch (Exception e)
      {
         // On any exception the results are cleared first and error is then set, so getErrorMsg
         // reports the connection failure and not a stale gateway error.
         clearResults();
         error = "Failed to make connection:\n" + e;
         try
         {
            StringWriter stringWriter = new StringWriter(); 
            PrintWriter pw = new PrintWriter( stringWriter ); 
            e.printStackTrace( pw );
            
            if( debugOn )
            {
               debugMsg.append( stringWriter.toString() );
            }
         }
         catch (Exception exp)
         {
         	if (debugOn)
         		debugMsg.append(exp);
         }
         result = FAILURE;
      }

      return result;
  }
  
  
  /**
   * Clear result variables... called before parsing each response and on connection failure.
   */
  public void clearResults()
  {
  	result = "";
  	auth = "";
  	ref = "";
  	cardbalance = "";
  	avr = "";
  	date = "";
  	transId = "";
  	trackId = "";
  	udf1 = "";
  	udf2 = "";
  	udf3 = "";
  	udf4 = "";
  	udf5 = "";
	responseCode = "";
	error = "";
	error_text = "";
  }
  
  
  /**
   * Clear all the fields.
   * 
   */
  public void clearAllFields()
  {
    id = "";
    password = "";
    passwordHash = "";
    type = "";
    card = "";
    expDay = "";
    expMonth = "";
    expYear = "";
    action = "";
    ref = "";
    cardbalance = "";
    cvv2 = "";
    transId = "";
    zip = "";
    addr = "";
    member = "";
    amt = "";
    trackId = "";
    udf1 = "";
    udf2 = "";
    udf3 = "";
    udf4 = "";
    udf5 = "";
    result = "";
    auth = "";
    avr = "";
    date = "";
    webAddress = "";
    port = "";
    context = "";
    currCode = "";
    alias = "";
    eci = "";
    cavv = "";
    xid = "";
    resourcePath = "";
   	error = "";
   	error_text = "";
	responseCode = "";
  }

  
  /**
   * Builds the XML request to be sent to the e24 servlet
   *
   * @return    String containing the XML request
   */
  private String buildRequestString()
  {
	  // A tag is written only when its field is non-empty. An empty field is left out of the
	  // request rather than sent as an empty element.
	  StringBuffer buf = new StringBuffer();
	  
	  buf.append("<request>");
      
        if(id.length() > 0)
            {
		    buf.append("<id>");
		    buf.append(escapeXml(id));
	        buf.append("</id>");
            }

        if(password.length() > 0)
            {
		    buf.append("<password>");
		    buf.append(escapeXml(password));
	        buf.append("</password>");
            }

        if(passwordHash.length() > 0)
            {
		    buf.append("<passwordhash>");
		    buf.append(escapeXml(passwordHash));
	        buf.append("</passwordhash>");
            }

        if(card.length() > 0)
            {
		    buf.append("<card>");
		    buf.append(escapeXml(card));
	        buf.append("</card>");
            }

        if(cvv2.length() > 0)
            {
		    buf.append("<cvv2>");
		    buf.append(escapeXml(cvv2));
	        buf.append("</cvv2>");
            }
            
        if(expYear.length() > 0)
            {
		    buf.append("<expyear>");
		    buf.append(escapeXml(expYear));
	        buf.append("</expyear>");
            }
        
        if(expMonth.length() > 0)
            {
		    buf.append("<expmonth>");
		    buf.append(escapeXml(expMonth));
	        buf.append("</expmonth>");
            }

        if(expDay.length() > 0)
            {
		    buf.append("<expday>");
		    buf.append(escapeXml(expDay));
	        buf.append("</expday>");
            }
            
        if(action.length() > 0)
            {
		    buf.append("<action>");
		    buf.append(escapeXml(action));
	        buf.append("</action>");
            }

        if(type.length() > 0)
            {
		    buf.append("<type>");
		    buf.append(escapeXml(type));
	        buf.append("</type>");
            }

        if(transId.length() > 0)
            {
		    buf.append("<transid>");
		    buf.append(escapeXml(transId));
	        buf.append("</transid>");
            }
          
        if(zip.length() > 0)
            {
		    buf.append("<zip>");
		    buf.append(escapeXml(zip));
	        buf.append("</zip>");
            }
        
        if(addr.length() > 0)
            {
		    buf.append("<addr>");
		    buf.append(escapeXml(addr));
	        buf.append("</addr>");
            }

        if(member.length() > 0)
            {
		    buf.append("<member>");
		    buf.append(escapeXml(member));
	        buf.append("</member>");
            }
                      
        if(amt.length() > 0)
            {
		    buf.append("<amt>");
		    buf.append(escapeXml(amt));
	        buf.append("</amt>");
            }
            
        if(currCode.length() > 0)
            {
		    buf.append("<currencycode>");
		    buf.append(escapeXml(currCode));
	        buf.append("</currencycode>");
            }
            
        if(trackId.length() > 0)
            {
		    buf.append("<trackid>");
		    buf.append(escapeXml(trackId));
	        buf.append("</trackid>");
            }

        if(udf1.length() > 0)
            {
		    buf.append("<udf1>");
		    buf.append(escapeXml(udf1));
	        buf.append("</udf1>");
            }
            
        if(udf2.length() > 0)
            {
		    buf.append("<udf2>");
		    buf.append(escapeXml(udf2));
	        buf.append("</udf2>");
            }
            
        if(udf3.length() > 0)
            {
		    buf.append("<udf3>");
		    buf.append(escapeXml(udf3));
	        buf.append("</udf3>");
            }
            
        if(udf4.length() > 0)
            {
		    buf.append("<udf4>");
		    buf.append(escapeXml(udf4));
	        buf.append("</udf4>");
            }
            
        if(udf5.length() > 0)
            {
		    buf.append("<udf5>");
		    buf.append(escapeXml(udf5));
	        buf.append("</udf5>");
            }
            
        // cavv, eci and xid are also checked for null because their setters accept null and
        // escapeXml would fail on it.
        if ( cavv != null && cavv.length() > 0)
            {
        
            buf.append("<cavv>");
            buf.append(escapeXml(cavv));
            buf.append("</cavv>");
        
        }
        
        if ( eci != null && eci.length() > 0)
            {
        
            buf.append("<eci>");
            buf.append(escapeXml(eci));
            buf.append("</eci>");
        
        }
        
        if ( xid != null && xid.length() > 0)
            {
        
            buf.append("<xid>");
            buf.append(escapeXml(xid));
            buf.append("</xid>");
        
        }
	
		// This string is never empty, since the request tags are always present.
		buf.append("</request>");

		return buf.toString();
}

  /**
   * Masks the password, password hash, card and CVV of an XML request, for logs and debug output.
   */
  static String maskRequest(String request)
  {
      return request.replaceAll("<(password|passwordhash|card|cvv2)>[^<]*</", "<$1>****</");
  }

  /**
   * Escapes the five XML special characters, so "a&b<c" becomes "a&amp;b&lt;c". The value must not
   * be null.
   */
  static String escapeXml(String value)
  {
      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++)
      {
          char c = value.charAt(i);
          switch (c)
          {
              case '&': sb.append("&amp;"); break;
              case '<': sb.append("&lt;"); break;
              case '>': sb.append("&gt;"); break;
              case '"': sb.append("&quot;"); break;
              case '\'': sb.append("&apos;"); break;
              default: sb.append(c);
          }
      }
      return sb.toString();
  }
  
  
  /**
   * Reads the response and stores the returned fields.
   *
   * @param  reader  reader of the servlet response
   * @return         0 on success, -1 on error
   */
  private short parseResults(BufferedReader reader)
  {
    short result = SUCCESS;
    String tmp;

    HashMap resultMap;

    StringBuffer response = new StringBuffer();
    String line;
    
    try
    {
       // Clearing happens before reading, so a response without a given tag leaves that field as
       // "" and not as an earlier value.
       clearResults();
       
      while( (line = reader.readLine()) != null )
      {
        response.append(line);
      }
      
      if ( debugOn )
      	debugMsg.append("\nRESPONSE: " + response.toString());
      	
      if ( log_request )
      	writeToFile(response.toString(), request_log_path);

      try
      {
      	// parseSimpleXML returns null for a body that does not start with '<'. The get call below
      	// then throws, and the outer catch reports it as an internal error.
      	resultMap = parseSimpleXML(response.toString());
      }
      catch (StringIndexOutOfBoundsException ex)
      { 
		 error = "XML response error.  Possible cause: Malformed XML";
		 result = FAILURE;
		 return result;
      }

      // The numeric return value and the result string are separate. A "result" tag is stored as
      // sent, while only error tags change the returned short.
      tmp = ((String) resultMap.get("result"));
      if (tmp != null)
          this.result = tmp.trim();
      
      tmp = ((String) resultMap.get("auth"));
      if (tmp != null)
         auth = tmp.trim();

      tmp = ((String) resultMap.get("ref"));
      if (tmp != null)
         ref = tmp.trim();

      tmp = ((String) resultMap.get("cardbalance"));
      if (tmp != null)
         cardbalance = tmp.trim();

      tmp = ((String) resultMap.get("avr"));
      if (tmp != null)
         avr = tmp.trim();

      tmp = ((String) resultMap.get("postdate"));
      if (tmp != null)
         date = tmp.trim();

      tmp = ((String) resultMap.get("tranid"));
      if (tmp != null)
         transId = tmp.trim();
         
      tmp = ((String) resultMap.get("trackid"));
      if (tmp != null)
         trackId = tmp.trim();

      tmp = ((String) resultMap.get("udf1"));
      if (tmp != null)
         udf1 = tmp.trim();
         
      tmp = ((String) resultMap.get("udf2"));
      if (tmp != null)
         udf2 = tmp.trim();
         
      tmp = ((String) resultMap.get("udf3"));
      if (tmp != null)
         udf3 = tmp.trim();
         
      tmp = ((String) resultMap.get("udf4"));
      if (tmp != null)
         udf4 = tmp.trim();
      
      tmp = ((String) resultMap.get("udf5"));
      if (tmp != null)
         udf5 = tmp.trim();
         
      // Any of the three error tags makes the call return -1 even if a result was also returned.
      // When both "error" and "error_code_tag" are present, the later one is what error keeps.
      tmp = ((String) resultMap.get("error"));
      if (tmp != null)
      {
	     error = tmp.trim();
	     result = FAILURE;
      }
     
      tmp = ((String) resultMap.get("error_code_tag"));
      if (tmp != null)
      {
         error = tmp.trim();
         result = FAILURE;
      }

      tmp = ((String) resultMap.get("error_text"));
      if (tmp != null)
      {
         error_text = tmp.trim();
         result = FAILURE;
      }

	  tmp = ((String) resultMap.get("responsecode"));
      if (tmp != null)
      {
	  		// "00" is normalised to "0", so callers compare against "0" for either form. The check
	  		// happens before trimming, so " 00" is not normalised.
	  		if(tmp.equals("00"))
	  			tmp = "0";
         responseCode = tmp.trim();
      }
      
    }
    catch (Exception exception)
    {
		exception.printStackTrace();
		error = "Internal Error: " + exception;
		result = FAILURE;
    }
    
    return result;
  }
  
  
    /**
	 * A simple XML parser.
	 * This parser expects tag content name/value pairs (i.e. <tag>data</tag>)
	 * and it does not parse attributes or other inner tags.
	 *
	 * @param xml The XML String to be parsed.
	 * @returns A HashMap containing the name/value pairs of the XML.
	 */
    private HashMap parseSimpleXML(String xml)
    {
    	HashMap map = new HashMap();
    	String tag;
    	String endTag;
    	// startPos 1 skips the leading '<' of the first tag.
    	int startPos = 1;
    	int endPos;
		int endIdx;
		String data = null;
    	
    	xml = xml.trim();
    	// validate that the first character is a '<'
    	if (!xml.startsWith("<"))
    		return null;

    	// skip past the opening response tag, if present
    	if ( xml.indexOf("<response") > -1 )
    	{
    		// The +2 skips the '>' of the response tag and the '<' that must follow it directly.
    		// For example, "<response><result>" puts startPos at the 'r' of "result". Whitespace
    		// between the tags would shift this by one.
    		startPos = 2 + xml.indexOf(">", xml.indexOf("<response"));
    	}
    		
    	// loop through the xml String and pull out the tags and their data
    	do
    	{
    		endPos = xml.indexOf(">", startPos);    		  		
    		if (endPos == -1)
    			break;

    		// The tag name is everything up to '>', so a tag with attributes would get a name that
    		// includes them, and its closing tag would not be found.
    		tag = xml.substring(startPos, endPos);
    		
    		if (tag == null)
    			break;

    		endTag = "</" + tag + ">";
    		
    		// The search for the end tag starts from the beginning of the whole string, so for a
    		// repeated tag name it finds the first closing occurrence.
    		endIdx = xml.indexOf(endTag);
    		if (endIdx != -1)
    		{
	    		data = xml.substring(endPos + 1, endIdx);
    			
	    		if (data == null)
    				return null;
    		}
    		else
    		{
    			// A tag with no closing tag, such as "<tag/>", has no data, and the scan goes on
    			// after it.
    			data = null;
    		}

    		// A closing tag reached in tag position, such as "/response", ends the parse. Pairs
    		// collected so far are kept.
    		if(tag.startsWith("/"))
			{
			      break;
			}
			map.put(tag, data);
    		// indexOf returns -1 when no further '<' exists. Adding 1 makes startPos 0, which ends
    		// the loop.
    		startPos = xml.indexOf("<", endIdx == -1 ? endPos : endIdx + endTag.length()) + 1;
    	} while (startPos > 0);
    	
    	return map;
    
    } 
    
    private void writeToFile(String line, String filePath)
    {
       FileWriter fw;
       
       try
       {
    	   // Null or empty text is not written, and no file is created for it.
    	   if(line != null && line.length() > 0)
    	   {
	    	   // The file is opened in append mode on every call. Each entry is a timestamp, the
	    	   // text, and a separator line.
	    	   fw = new FileWriter(filePath,true);
	    	   fw.write(Calendar.getInstance().getTime() + "\n");
	    	   fw.write(line + "\n");
	    	   fw.write("###############################################\n");
	       	   fw.close();
    	   }
       }
       catch(IOException e)
       {
         // Write failures are only logged, so logging never interrupts a transaction.
         logger.debug("Below line couldn't write in File \n" + line + " because " + e.getMessage());
       }
    }
  
  private String webAddress = "";
  private String port = "";
  
  private String id    = "";
  private String password = "";
  private String passwordHash = "";
  
  private String action = "";
  private String transId = "";
  private String amt = "";
  private String trackId = "";
  private String udf1 = "";
  private String udf2 = "";
  private String udf3 = "";
  private String udf4 = "";
  private String udf5 = "";
  private String result = "";
  private String auth = "";
  private String avr = "";
  private String date = "";
  
  private String context = "";
  
  private String resourcePath = "";
  private String alias = "";
  private String responseCode = "";
  private String ref = "";
  private String currCode = "";
  
    // information needed for AVS
    private String zip    = "";
    private String addr   = "";
    private String member = "";
    private String cardbalance = "";
    
    private String cvv2     = "";
    private String type = "";
    private String card = "";
    private String expDay   = "";
    private String expMonth   = "";
    private String expYear   = "";
    private String eci = "";
    private String cavv = "";
    private String xid = "";
    
    private boolean debugOn = false;
    private String error = "";
    private String error_text = "";
    private StringBuffer debugMsg;
    
    private static String request_log_path;
    private static boolean log_request = false;
    private static int call_timeout = 60000;
    
    /**
     * Settings are read once, when the class loads, from SBM.properties at the classpath root. If
     * the file is missing or unreadable, the defaults stay: request logging off and a 60000 ms
     * timeout.
     */
    static
    {
    	try
    	{
        	InputStream resourceStream = e24TranPipe.class.getResourceAsStream("/SBM.properties");
        	Properties properties = new Properties();
        	properties.load(resourceStream);

        	request_log_path = properties.getProperty("request_log_path");
        	if (request_log_path == null || "".equals(request_log_path))
        	{
        		logger.error("Error in the properties file. Value for request_log_path is not mentioned or is invalid");
        	}
        	
        	String logRequestValue = properties.getProperty("log_request");
        	// Only the exact value "true", after trimming, turns request logging on. Any other
        	// value leaves it off.
        	if (logRequestValue != null && logRequestValue.trim().equals("true"))
        	{
        		log_request = true;
        	}
        	
        	String call_timeoutStr = properties.getProperty("call_timeout");
        	if (call_timeoutStr != null && !"".equals(call_timeoutStr))
        	{
        		try
        		{
        			// A value that is not an integer keeps the 60000 default. The JVM-wide default
        			// socket timeouts are set only when parsing succeeds.
        			call_timeout = Integer.parseInt(call_timeoutStr);
        			System.setProperty("sun.net.client.defaultConnectTimeout", call_timeout + "");
                	System.setProperty("sun.net.client.defaultReadTimeout", call_timeout + "");
        		}
        		catch (NumberFormatException e)
        		{
        			logger.info("Error in the properties file. Value for call_timeout is invalid");
        		}
        	}
        	else
        	{
        		logger.error("Error in the properties file. Value for call_timeout is not mentioned or is invalid");
        	}
        	
    	}
    	catch(Exception exception)
    	{
    		logger.error("An exception occured while loading the Properties file. " + exception);
    	}
    }
      
     /**
      * @value SUCCESS indicates transaction completed successfully and result stored in field result.
      */
     public static final int SUCCESS = 0;
     
     /**
      * @value FAILURE indicates the transaction failed.
      */
     public static final int FAILURE = -1;
     
     private static final String SERVLET_LOCATION = "servlet/TranPortalXMLServlet";
     private static final String REQUEST_CONTENT_TYPE = "application/xml";
     /**
      * Used by setResourcePath to make sure the path ends with the platform separator.
      */
     private static final String FILE_SEPARATOR = System.getProperty("file.separator");
}
