package com.soltavio.commerce.gateway.plugins;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.HashMap;

/* 
 * The e24VbVPlugin class formats and submits authorization and 3-D Secure requests
 * to secure servers. 
 */
public final class e24VbVPlugin
{
	/** Return code which indicates success
	 */
	public static final int SUCCESS = 0;

	/** Return code which indicates a failure
	 */
	public static final int FAILURE = -1;

	/**
	 * The public accessors and the transactions lock the instance, so accessor calls wait while a
	 * transaction is on the network. getPayInstType and setPayInstType do not lock.
	 */
	private boolean debugOn = false;

	private static final String FILE_SEPARATOR = System.getProperty("file.separator");

	private int ssl = 0;

	private String id = "";
	private String password = "";
	private String webAddress = "";
	private String port = "";
	private String context = "";
	private String errorMsg = "";

	private String error = "";
	//////////////////////////////////////////////////////////////////////
	// Members representing raw parameters passed from mall
	//////////////////////////////////////////////////////////////////////
	// -----  Data
	private String Card = "";
	private String ExpYear = "";
	private String ExpMonth = "";
	private String ExpDay = "";
	// -----  Text
	private String Action = "";
	private String CVV2 = "";
	private String CVV2Verification = "";
	private String Zip = "";
	private String Addr = "";
	private String Member = "";
	private String Amt = "";
	// ----- Other
	private String Currency = "";
	// ----- Output
	private String Result = "";
	private String Auth = "";
	private String Avr = "";
	private String Date = "";
	private String Ref = "";
	private String transId = "";
	private String PaymentId = "";
	private String TrackId = "";
	private String TranId = "";
	private String AuthToken = "";
	private String Udf1 = "";
	private String Udf2 = "";
	private String Udf3 = "";
	private String Udf4 = "";
	private String Udf5 = "";
	private String ACSURL = "";
	private String PAReq = "";
	private String PARes = "";
	private String ECI = "";
	private String XID = "";
	private String resourcePath = "";
	private String alias = "";
	private String payInstType = "";

	private String rawResponse = "";

	/**
	 * Nothing empties this buffer, so the debug trace grows across calls on the same instance.
	 */
	StringBuffer debugMsg = new StringBuffer();

	public synchronized String getECI()
	{
		return ECI;
	}
	public synchronized void setECI(String ECI)
	{
		this.ECI = ECI;
	}
	public synchronized String getCurrency()
	{
		return Currency;
	}
	public synchronized void setCurrency(String Currency)
	{
		this.Currency = Currency;
	}
	protected synchronized void setWebAddress(String webAddress)
	{
		this.webAddress = webAddress;
	}
	protected synchronized void setPort(String port)
	{
		this.port = port;
	}
	protected synchronized void setContext(String context)
	{
		this.context = context;
	}
	protected synchronized void setId(String id)
	{
		this.id = id;
	}
	protected synchronized void setPassword(String password)
	{
		this.password = password;
	}
	// -----  Text
	public synchronized void setAction(String Action)
	{
		this.Action = Action;
	}
	public synchronized String getAction()
	{
		return Action;
	}
	public synchronized String getTranId()
	{
		return TranId;
	}
	/**
	 * The setTransId method sets the transaction id sent in the transid field.
	 * @param TransId the transId value returned in the transaction result.
	 */
	public synchronized void setTransId(String TransId)
	{
		this.transId = TransId;
	}
	public synchronized String getTransId()
	{
		return transId;
	}
	/**
	 * The setAmt method is used to set the transaction amount.
	 * @param Amt the transaction amount.
	 */
	public synchronized void setAmt(String Amt)
	{
		this.Amt = Amt;
	}
	public synchronized String getAmt()
	{
		return Amt;
	}
	public synchronized void setTrackId(String TrackId)
	{
		this.TrackId = TrackId;
	}
	public synchronized String getTrackId()
	{
		return TrackId;
	}
	/**
	 * The setCard method is used to set the card number to be used in the transaction.
	 * @param Card
	 */
	public synchronized void setCard(String Card)
	{
		this.Card = Card;
	}
	public synchronized String getCard()
	{
		return Card;
	}
	/**
	 * The setExpYear is used to set the 4 digit year for the credit card being used
	 * in this transaction.
	 * @param ExpYear the 4 digit credit card expiration year
	 */
	public synchronized void setExpYear(String ExpYear)
	{
		this.ExpYear = ExpYear;
	}
	public synchronized String getExpYear()
	{
		return ExpYear;
	}
	/**
	 * The setExpMonth is used to set the 2 digit month (e.g., 01 = January) of the expiration
	 * date for the credit card being used in this transaction.
	 * @param ExpMonth the 2 digit credit card expiration month
	 */
	public synchronized void setExpMonth(String ExpMonth)
	{
		this.ExpMonth = ExpMonth;
	}
	public synchronized String getExpMonth()
	{
		return ExpMonth;
	}
	/**
	 * The setExpDay is used to set the 2 digit day of the month for the credit card being
	 * used in this transaction. The field is a 2 digit format of a string <code>"01"</code> being
	 * the 1st of the month.
	 * @param ExpDay the 2 digit credit card expiration day (e.g. 01 = 1st day of the month)
	 */
	public synchronized void setExpDay(String ExpDay)
	{
		this.ExpDay = ExpDay;
	}
	public synchronized String getExpDay()
	{
		return ExpDay;
	}
	/**
	 * The setCVV2 method is used to set the CVV2 code present on the credit card to this transaction.
	 * Note that not all cards have the CVV2 code present. This code is the 3 digit code present
	 * on the back of the credit card. For American Express cards, the 4 digit code present on the
	 * front of the credit card.
	 * @param CVV2 the card holder valuation code
	 */
	public synchronized void setCVV2(String CVV2)
	{
		this.CVV2 = CVV2;
	}
	public synchronized void setMember(String Member)
	{
		this.Member = Member;
	}
	public synchronized String getMember()
	{
		return Member;
	}
	/**
	 * The setAddress method is used to set the address sent in the xml field addr.
	 * @param Addr
	 */
	public synchronized void setAddress(String Addr)
	{
		this.Addr = Addr;
	}
	public synchronized String getAddr()
	{
		return Addr;
	}
	/**
	 * The setZip method is used to set the ZIP code to be used in the transaction.
	 * @param Zip the billing address ZIP code.
	 */
	public synchronized void setZip(String Zip)
	{
		this.Zip = Zip;
	}
	public synchronized String getZip()
	{
		return Zip;
	}
	public synchronized String getUdf1()
	{
		return Udf1;
	}
	public synchronized void setUdf1(String Udf1)
	{
		this.Udf1 = Udf1;
	}
	public synchronized void setUdf2(String Udf2)
	{
		this.Udf2 = Udf2;
	}
	public synchronized String getUdf2()
	{
		return Udf2;
	}
	public synchronized void setUdf3(String Udf3)
	{
		this.Udf3 = Udf3;
	}
	public synchronized String getUdf3()
	{
		return Udf3;
	}
	public synchronized void setUdf4(String Udf4)
	{
		this.Udf4 = Udf4;
	}
	public synchronized String getUdf4()
	{
		return Udf4;
	}
	public synchronized void setUdf5(String Udf5)
	{
		this.Udf5 = Udf5;
	}
	public synchronized String getUdf5()
	{
		return Udf5;
	}
	/**
	 * The setPARes method is used to set the Payer Authentication Response 
	 * sent with the Payer Authentication transaction. 
	 * @param PARes the Payer Authentication Response 
	 */
	public synchronized void setPARes(String PARes)
	{
		this.PARes = PARes;
	}
	public synchronized String getPARes()
	{
		return PARes;
	}
	/**
	 * The getResult method is used to obtain the status of the transaction as returned
	 * in the result field of the server response.
	 * @return Result
	 */
	public synchronized String getResult()
	{
		return Result;
	}
	public synchronized String getAuth()
	{
		return Auth;
	}
	public synchronized String getAvr()
	{
		return Avr;
	}
	public synchronized String getDate()
	{
		return Date;
	}
	public synchronized String getRef()
	{
		return Ref;
	}
	public synchronized String getACSURL()
	{
		return ACSURL;
	}
	public synchronized String getPAReq()
	{
		return PAReq;
	}
	public synchronized String getAuthToken()
	{
		return AuthToken;
	}
	public synchronized String getPaymentId()
	{
		return PaymentId;
	}
	public synchronized String getCVV2Verification()
	{
		return CVV2Verification;
	}
	public synchronized void setPaymentId(String PaymentId)
	{
		this.PaymentId = PaymentId;
	}
	public synchronized String getXID()
	{
		return XID;
	}
	public synchronized void setXID(String XID)
	{
		this.XID = XID;
	}
	public synchronized void setAuthToken(String AuthToken)
	{
		this.AuthToken = AuthToken;
	}
	public synchronized String geterrorMsg()
	{
		return errorMsg;
	}
	public synchronized String getDebugMsg()
	{
		return debugMsg.toString();
	}
	public synchronized void setResourcePath(String resourcePath)
	{
		// An empty path makes charAt throw StringIndexOutOfBoundsException. A missing trailing
		// separator is added, so "res" becomes "res/" where the separator is "/". The path is
		// printed only if debugging was switched on before this call.
		if (!("" + resourcePath.charAt(resourcePath.length() - 1)).equals(FILE_SEPARATOR))
		{
			resourcePath += FILE_SEPARATOR;
		}
		this.resourcePath = resourcePath;
		if (debugOn)
		{
			System.out.println("resource path = " + this.resourcePath + "\n");
		}
	}
	public synchronized String getResourcePath()
	{
		return resourcePath;
	}
	public synchronized void setAlias(String alias)
	{
		this.alias = alias;
	}
	public synchronized String getAlias()
	{
		return alias;
	}
	public synchronized boolean getDebugOn()
	{
		return debugOn;
	}
	public synchronized void setDebug(boolean state)
	{
		debugOn = state;
	}
	public synchronized String getRawResponse()
	{
		return rawResponse;
	}
	/**
	 * Sends the nonempty fields to TranPortalXMLServlet and returns SUCCESS only when the response
	 * parses and carries no error_text.
	 */
	public synchronized short performTransaction() throws NotEnoughDataException
	{
		StringBuffer buf = new StringBuffer();
		short result = FAILURE;
		
		// Only nonempty fields are sent. ECI, XID, AuthToken, TrackId and the UDFs are refilled
		// from each response, so values returned by one call are sent again by later requests on
		// the same instance.
		if (Card.length() > 0)
			buf.append("<card>" + e24TranPipe.escapeXml(this.Card) + "</card>");
		if (CVV2.length() > 0)
			buf.append("<cvv2>" + e24TranPipe.escapeXml(this.CVV2) + "</cvv2>");
		if (ECI.length() > 0)
			buf.append("<eci>" + e24TranPipe.escapeXml(this.ECI) + "</eci>");
		if (ExpYear.length() > 0)
			buf.append("<expyear>" + e24TranPipe.escapeXml(this.ExpYear) + "</expyear>");
		if (ExpMonth.length() > 0)
			buf.append("<expmonth>" + e24TranPipe.escapeXml(this.ExpMonth) + "</expmonth>");
		if (ExpDay.length() > 0)
			buf.append("<expday>" + e24TranPipe.escapeXml(this.ExpDay) + "</expday>");
		if (Action.length() > 0)
			buf.append("<action>" + e24TranPipe.escapeXml(this.Action) + "</action>");
		if (payInstType.length() > 0)
			buf.append("<type>" + e24TranPipe.escapeXml(this.payInstType) + "</type>");
		if (transId.length() > 0)
			buf.append("<transid>" + e24TranPipe.escapeXml(this.transId) + "</transid>");
		if (Zip.length() > 0)
			buf.append("<zip>" + e24TranPipe.escapeXml(this.Zip) + "</zip>");
		if (Addr.length() > 0)
			buf.append("<addr>" + e24TranPipe.escapeXml(this.Addr) + "</addr>");
		if (Member.length() > 0)
			buf.append("<member>" + e24TranPipe.escapeXml(this.Member) + "</member>");
		if (Amt.length() > 0)
			buf.append("<amt>" + e24TranPipe.escapeXml(this.Amt) + "</amt>");
		if (Currency.length() > 0)
			buf.append("<currencycode>" + e24TranPipe.escapeXml(this.Currency) + "</currencycode>");
		if (TrackId.length() > 0)
			buf.append("<trackid>" + e24TranPipe.escapeXml(this.TrackId) + "</trackid>");
		if (Udf1.length() > 0)
			buf.append("<udf1>" + e24TranPipe.escapeXml(this.Udf1) + "</udf1>");
		if (Udf2.length() > 0)
			buf.append("<udf2>" + e24TranPipe.escapeXml(this.Udf2) + "</udf2>");
		if (Udf3.length() > 0)
			buf.append("<udf3>" + e24TranPipe.escapeXml(this.Udf3) + "</udf3>");
		if (Udf4.length() > 0)
			buf.append("<udf4>" + e24TranPipe.escapeXml(this.Udf4) + "</udf4>");
		if (Udf5.length() > 0)
			buf.append("<udf5>" + e24TranPipe.escapeXml(this.Udf5) + "</udf5>");
		if (XID.length() > 0)
			buf.append("<xid>" + e24TranPipe.escapeXml(this.XID) + "</xid>");
		if (AuthToken.length() > 0)
			buf.append("<authtkn>" + e24TranPipe.escapeXml(this.AuthToken) + "</authtkn>");

		if (debugOn)
		{
			System.out.println("Sending message: " + e24TranPipe.maskRequest(buf.toString()));
		}
		String response;

		try
		{
			response = sendMessage(buf.toString(), "TranPortalXMLServlet");
		}
		catch (Exception e)
		{
			errorMsg = "PerformTransaction received exception. " + e;
			result = FAILURE;
			return result;
		}
		// A null response gives FAILURE. sendMessage records the cause in errorMsg or error before
		// returning null.
		if (response == null)
		{
			result = FAILURE;
			return result;
		}
		if (debugOn)
		{
			System.out.println("Received message: " + response);
		}
		result = parseResults(response);
		return result;
	}
	/**
	 * This method performs a 3 Party VbV VerifyEnrollment transaction. 
	 * The card number must be supplied in conjunction with the amount and currency
	 * parameters.
	 * 
	 * @return SUCCESS or FAILURE.
	 * @exception NotEnoughDataException is thrown if there is insufficient data to perform the transaction.
	 * 
	 */
	public synchronized short performVETransaction() throws NotEnoughDataException
	{
		StringBuffer buf = new StringBuffer();
		short result = FAILURE;

		// id and password hold what the last sendMessage loaded or what the setters gave.
		// sendMessage also appends its own ID and password tags.
		if (id.length() > 0)
			buf.append("<id>" + e24TranPipe.escapeXml(this.id) + "</id>");
		if (password.length() > 0)
			buf.append("<password>" + e24TranPipe.escapeXml(this.password) + "</password>");
		if (Card.length() > 0)
			buf.append("<card>" + e24TranPipe.escapeXml(this.Card) + "</card>");
		if (CVV2.length() > 0)
			buf.append("<cvv2>" + e24TranPipe.escapeXml(this.CVV2) + "</cvv2>");
		if (ECI.length() > 0)
			buf.append("<eci>" + e24TranPipe.escapeXml(this.ECI) + "</eci>");
		if (ExpYear.length() > 0)
			buf.append("<expyear>" + e24TranPipe.escapeXml(this.ExpYear) + "</expyear>");
		if (ExpMonth.length() > 0)
			buf.append("<expmonth>" + e24TranPipe.escapeXml(this.ExpMonth) + "</expmonth>");
		if (ExpDay.length() > 0)
			buf.append("<expday>" + e24TranPipe.escapeXml(this.ExpDay) + "</expday>");
		if (Member.length() > 0)
			buf.append("<member>" + e24TranPipe.escapeXml(this.Member) + "</member>");
		if (Addr.length() > 0)
			buf.append("<addr>" + e24TranPipe.escapeXml(this.Addr) + "</addr>");
		if (Zip.length() > 0)
			buf.append("<zip>" + e24TranPipe.escapeXml(this.Zip) + "</zip>");
		if (Action.length() > 0)
			buf.append("<action>" + e24TranPipe.escapeXml(this.Action) + "</action>");
		if (payInstType.length() > 0)
			buf.append("<type>" + e24TranPipe.escapeXml(this.payInstType) + "</type>");
		if (Amt.length() > 0)
			buf.append("<amt>" + e24TranPipe.escapeXml(this.Amt) + "</amt>");
		if (Currency.length() > 0)
			buf.append("<currencycode>" + e24TranPipe.escapeXml(this.Currency) + "</currencycode>");
		if (TrackId.length() > 0)
			buf.append("<trackid>" + e24TranPipe.escapeXml(this.TrackId) + "</trackid>");
		if (Udf1.length() > 0)
			buf.append("<udf1>" + e24TranPipe.escapeXml(this.Udf1) + "</udf1>");
		if (Udf2.length() > 0)
			buf.append("<udf2>" + e24TranPipe.escapeXml(this.Udf2) + "</udf2>");
		if (Udf3.length() > 0)
			buf.append("<udf3>" + e24TranPipe.escapeXml(this.Udf3) + "</udf3>");
		if (Udf4.length() > 0)
			buf.append("<udf4>" + e24TranPipe.escapeXml(this.Udf4) + "</udf4>");
		if (Udf5.length() > 0)
			buf.append("<udf5>" + e24TranPipe.escapeXml(this.Udf5) + "</udf5>");

		if (debugOn)
		{
			System.out.println("Sending message: " + e24TranPipe.maskRequest(buf.toString()));
		}
		String response;

		try
		{
			response = sendMessage(buf.toString(), "MPIVerifyEnrollmentXMLServlet");
		}
		catch (Exception e)
		{
			errorMsg = "performVETransaction received exception. " + e;
			result = FAILURE;
			return result;
		}
		if (response == null)
		{
			result = FAILURE;
			return result;
		}
		if (debugOn)
		{
			System.out.println("Received message: " + response);
		}
		result = parseResults(response);
		return result;
	}
	/**
	 * This method performs a 3 Party VbV PayerAuthentication transaction. 
	 * The PARes value must be supplied in conjunction with the PaymentId value.
	 * 
	 * @return SUCCESS or FAILURE.
	 * @exception NotEnoughDataException is thrown if there is insufficient data to perform the transaction.
	 * 
	 */
	public synchronized short performPATransaction() throws NotEnoughDataException
	{
		StringBuffer buf = new StringBuffer();
		short result = FAILURE;

		// Only the payment id and PARes are sent, and this request is not printed in debug mode.
		if (PaymentId.length() > 0)
			buf.append("<paymentid>" + e24TranPipe.escapeXml(this.PaymentId) + "</paymentid>");
		if (PARes.length() > 0)
			buf.append("<PARes>" + e24TranPipe.escapeXml(this.PARes) + "</PARes>");

		String response;

		try
		{
			response = sendMessage(buf.toString(), "MPIPayerAuthenticationXMLServlet");
		}
		catch (Exception e)
		{
			errorMsg = "performPATransaction received exception. " + e;
			result = FAILURE;
			return result;
		}
		if (response == null)
		{
			result = FAILURE;
			return result;
		}
		result = parseResults(response);
		return result;
	}
	/* sendMessage is a generic method that actually transmits the request to the payment engine.  This
	 * method is called by the perform(Transaction,MPIPayerAuthentication,MPIVerifyEnrollment) for transmission.
	 */
	private synchronized String sendMessage(String msg, String servletRequested) throws NotEnoughDataException, UnsupportedEncodingException
	{

		StringBuffer buf = new StringBuffer();
		String protocol = "";

		SecureResource secureResource = new SecureResource();
		secureResource.setDebugOn(debugOn);
		secureResource.setAlias(alias);
		secureResource.setResourcePath(resourcePath);

		// When the resource settings cannot be read, the resource error becomes errorMsg and null
		// is returned, which the callers turn into FAILURE.
		if (!secureResource.getSecureSettings())
		{
			if (debugOn)
				debugMsg.append(secureResource.getDebugMsg());

			errorMsg = secureResource.getError();
			return null;
		}

		// These values from the secure resource replace, on every send, whatever was given through
		// setId, setPassword, setPort, setWebAddress and setContext.
		this.id = secureResource.getTermID();
		this.password = secureResource.getPassword();
		this.port = secureResource.getPort();
		this.webAddress = secureResource.getWebAddress();
		this.context = secureResource.getContext();

		// Create a message
		if (debugOn)
		{
			debugMsg.append("\n---------- " + servletRequested + ": " + new Timestamp(System.currentTimeMillis()) + " ----------");
		}
		try
		{
			if (webAddress == null)
			{
				error = "!ERROR! No URL specified.";
				if (debugOn)
				{
					System.out.println("No URL specified.");
				}
				return null;
			}

			// Setup an URL connection, and a output stream reader for
			// POST method
			URL url;
			// card data and credentials are always sent over https, whatever the port
			protocol = "https://";

			String servletname = "";

			if (context.length() > 0)
			{
				if (!context.startsWith("/"))
				{
					servletname += "/";
				}
				servletname += context;

				if (!context.endsWith("/"))
				{
					servletname += "/";
				}
			}
			else
			{
				servletname += "/";
			}
			servletname += "servlet/" + servletRequested;

			if (port.length() > 0)
			{
				url = new URL(protocol + webAddress + ":" + port + servletname);
			}
			else
			{
				url = new URL(protocol + webAddress + servletname);
			}
			if (debugOn)
			{
				debugMsg.append("\nAbout to create http connection");
			}
			URLConnection connection = url.openConnection();
			if (debugOn)
			{
				debugMsg.append("\nCreated connection");
			}
			connection.setDoInput(true);
			// Enabling output makes the request a POST, and with caches off every request reaches
			// the server.
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// the content is declared as UTF-8
			connection.setRequestProperty("Content-Type", "application/xml;charset=utf-8");


			// The credentials loaded above go at the end of every request body.
			msg += "<ID>" + e24TranPipe.escapeXml(this.id) + "</ID>";
			msg += "<password>" + e24TranPipe.escapeXml(this.password) + "</password>";

			if (debugOn)
			{
				// the password, card and CVV are masked in the debug output
				debugMsg.append("\nREQUEST: " + e24TranPipe.maskRequest(msg));
			}
			if (msg.length() > 0)
			{
				if (debugOn)
				{
					debugMsg.append("\nabout to write DataOutputSteam");
				}

				DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
				if (debugOn)
				{
					debugMsg.append("\nafter DataOutputStream");
				}

				try
				{
					// writeUTF sends a two-byte length and then modified UTF-8. A message over
					// 65535 encoded bytes throws UTFDataFormatException, which the catch below
					// turns into a null return.
					dos.writeUTF(msg);

					dos.flush();
				}
				finally
				{
					dos.close();
				}
				// For an HTTP error status getInputStream throws IOException, which ends in the
				// catch below.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while (true)
				{
					// readLine drops line terminators, so the lines are joined without separators
					// and rawResponse ends up holding the whole body.
					rawResponse = reader.readLine();
					if (rawResponse == null) { break; }
					buf.append(rawResponse);
				}
				reader.close();
				rawResponse = buf.toString();
				if (debugOn)
				{
					debugMsg.append("\nReceived RESPONSE: " + buf.toString());
				}
			}
			else
			{
				errorMsg = "No Data To Post!";
				throw new NotEnoughDataException(errorMsg);
			}
		}
		catch (Exception e)

		{
			// Clearing here keeps output fields from an earlier call from surviving a failed
			// connection.
			clearResults();
			errorMsg = "Failed to make connection:\n" + e;
			if (debugOn)
			{
				System.out.println(errorMsg);
			}
			return null;
		}
		// The joined response is encoded with the platform default charset and each byte read back
		// as one ISO-8859-1 character, so ASCII text passes unchanged.
		return new String(buf.toString().getBytes(), "8859_1");
	}
	/**
	 * Result, ACSURL, PAReq, Auth, Ref, Avr, Date, TranId and errorMsg become null, so their
	 * getters can return null; the others listed become empty. CVV2Verification and transId keep
	 * their values.
	 */
	private void clearResults()
	{
		Result = null;
		ACSURL = null;
		PAReq = null;
		PaymentId = "";
		TrackId = "";
		Udf1 = "";
		Udf2 = "";
		Udf3 = "";
		Udf4 = "";
		Udf5 = "";
		Auth = null;
		Ref = null;
		Avr = null;
		Date = null;
		TranId = null;
		PaymentId = "";
		errorMsg = null;
		AuthToken = "";
		XID = "";
		ECI = "";
	}
	private short parseResults(String response)
	{
		HashMap resultMap;
		String tmp;
		short result = SUCCESS;

		// Clearing first means a field missing from this response reads as null or empty, not as
		// the previous value.
		clearResults();
		try
		{
			resultMap = parseSimpleXML(response);
		}
		// a StringIndexOutOfBoundsException will be raised when the server returns
		// an error XML string.  If so catch the exception and set an error message.
		catch (StringIndexOutOfBoundsException e)
		{
			errorMsg = "XML response error.  Possible cause: Malformed XML";
			result = FAILURE;
			return result;
		}
		if (resultMap == null)
		{
			errorMsg = "XML response error.  Possible cause: Malformed XML";
			result = FAILURE;
			return result;
		}
		tmp = (String)resultMap.get("result");
		if (tmp != null)
			Result = tmp.trim();
		tmp = (String)resultMap.get("url");
		if (tmp != null)
			ACSURL = tmp.trim();
		tmp = (String)resultMap.get("PAReq");
		if (tmp != null)
			PAReq = tmp.trim();
		tmp = (String)resultMap.get("paymentid");
		if (tmp != null)
			PaymentId = tmp.trim();
		// The responsecode value is kept in AuthToken and read through getAuthToken.
		tmp = (String)resultMap.get("responsecode");
		if (tmp != null)
			AuthToken = tmp.trim();
		tmp = (String)resultMap.get("trackid");
		if (tmp != null)
			TrackId = tmp.trim();
		tmp = (String)resultMap.get("eci");
		if (tmp != null)
			ECI = tmp.trim();
		tmp = (String)resultMap.get("udf1");
		if (tmp != null)
			Udf1 = tmp.trim();
		tmp = (String)resultMap.get("udf2");
		if (tmp != null)
			Udf2 = tmp.trim();
		tmp = (String)resultMap.get("udf3");
		if (tmp != null)
			Udf3 = tmp.trim();
		tmp = (String)resultMap.get("udf4");
		if (tmp != null)
			Udf4 = tmp.trim();
		tmp = (String)resultMap.get("udf5");
		if (tmp != null)
			Udf5 = tmp.trim();
		tmp = (String)resultMap.get("xid");
		if (tmp != null)
			XID = tmp.trim();
		tmp = (String)resultMap.get("cvv2response");
		if (tmp != null)
			CVV2Verification = tmp.trim();
		tmp = (String)resultMap.get("auth");
		if (tmp != null)
			Auth = tmp.trim();
		tmp = (String)resultMap.get("ref");
		if (tmp != null)
			Ref = tmp.trim();
		tmp = (String)resultMap.get("avr");
		if (tmp != null)
			Avr = tmp.trim();
		tmp = (String)resultMap.get("postdate");
		if (tmp != null)
			Date = tmp.trim();
		tmp = (String)resultMap.get("tranid");
		if (tmp != null)
			TranId = tmp.trim();
		// Any error_text makes the call FAILURE, even though the other fields have already been
		// filled.
		tmp = (String)resultMap.get("error_text");
		if (tmp != null)
		{
			errorMsg = tmp.trim();
			result = FAILURE;
		}
		return result;
	}
	/**
	 * Reads a flat run of tags into a map from tag name to text, where a tag without a closing tag
	 * maps to null. Returns null when the trimmed text does not start with '<'.
	 */
	private HashMap parseSimpleXML(String xml)
	{
		HashMap map = new HashMap();

		// Starting at 1 skips the leading '<' that the check below requires.
		int startPos = 1;
		int endPos = 0;
		int endIdx = 0;
		int len = xml.length();

		String tag;
		String data = null;

		// trim off extra spaces
		xml = xml.trim();

		// First tag has to open with '<'. If not error, and return null;
		if (!xml.startsWith("<"))
		{
			return null;
		}

		// Break up the code by using tokens. Assuming no tokens used in the data
		// itself. This method will need to be rewritten if tokens are used within
		// the data. Use the open and close tags for searching. Start search on the
		// first position unless the XML contains a '<response' tag.

		if (xml.indexOf("<response") > -1)
		{
			// Parsing starts two characters past the '>' of the response tag, skipping that '>'
			// and the '<' assumed to follow it. For "<response><result>OK</result></response>",
			// '>' is at 9 and startPos is 11, the 'r' of "result".
			startPos = xml.indexOf(">", xml.indexOf("<response")) + 2;
		}
		do
		{ // not done yet
			// find the end of the current tag
			endPos = xml.indexOf(">", startPos);

			// no need to look any further.
			if (endPos == -1)
			{
				break;
			}
			// obtain the tag string;
			tag = xml.substring(startPos, endPos);
			if (debugOn)
			{
				System.out.println("DEBUG: tag: " + tag);
			}
			if (tag == null)
			{
				break;
			}

			// Find end tag
			String endTag = "</" + tag + ">";
			// The closing tag is searched from the start of the string. A nested tag's text
			// therefore includes the inner markup. A tag name seen a second time puts the closing
			// index before the data start, so substring throws StringIndexOutOfBoundsException,
			// which parseResults turns into FAILURE.
			endIdx = xml.indexOf(endTag);

			if (endIdx != -1)
			{
				// Parse out the data between tags
				data = xml.substring(endPos + 1, endIdx);
				if (data == null)
				{
					return null;
				}
			}
			else
			{
				// a tag with no closing tag, such as "<tag/>", has no data; the search goes on after it
				data = null;
			}
			// A closing tag such as "/response" ends the parse without being stored.
			if (tag.startsWith("/"))
			{
				break;
			}
			map.put(tag, data);
			// The next tag starts one past the next '<' after the closing tag, or after this tag's
			// '>' when there was none. When no '<' remains, indexOf gives -1, startPos becomes 0
			// and the check below ends the loop.
			startPos = xml.indexOf("<", endIdx == -1 ? endPos : endIdx + endTag.length()) + 1;
			// Check to see if done
			if (startPos <= 0)
				break;
			if (debugOn)
			{
				System.out.println("DEBUG: startPos: " + startPos + "   end: " + endIdx + endTag.length());
			}
		}
		while ((endPos > 0) || (startPos < len));

		return map;
	}
	public String getPayInstType()
	{
		return payInstType;
	}
	public void setPayInstType(String payInstType)
	{
		this.payInstType = payInstType;
	}
}
