/*
 * Decodes a merchant's resource.cgn and reads a terminal's connection settings, and optionally a
 * transaction XML map, out of it. Each read first copies resource.cgn into a temp file, XORing it
 * with a repeating 116-byte key that setupKey rebuilds into the static key field, which turns the
 * copy into a plain ZIP. The wanted entry is then unzipped and XORed once more with the same key.
 * getSecureSettings parses six tagged values from <alias>.xml into the fields behind the getters,
 * and getTerminalAliases lists the alias entries. The temp copy is deleted after each read, and a
 * failure leaves its message in error.
 */
package com.soltavio.commerce.gateway.plugins;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
 * The SecureResource class reads a terminal's settings, and the XML map of a transaction,
 * from the merchant's encrypted resource file <resourcePath>resource.cgn.
 */
public class SecureResource
{
	// Opening delimiters
	private static final String strIDOpen = "<id>";
	private static final String strPasswordOpen = "<password>";
	private static final String strPasswordHashOpen = "<passwordhash>";
	private static final String strwebAddressOpen = "<webaddress>";
	private static final String strPortOpen = "<port>";
	private static final String strContextOpen = "<context>";

	// Closing delimiters
	private static final String strIDClose = "</id>";
	private static final String strPasswordClose = "</password>";
	private static final String strPasswordHashClose = "</passwordhash>";
	private static final String strwebAddressClose = "</webaddress>";
	private static final String strPortClose = "</port>";
	private static final String strContextClose = "</context>";

	/**
	 * Shared by every instance and written afresh by setupKey at the start of each
	 * createReadableZip; simpleXOR reads it, so it must be set before any decoding.
	 */
	private static byte key[];

	/**
	 * 2320 is 20 × 116, so a full buffer covers whole key lengths, and restarting the key at index
	 * 0 for the next buffer continues at the key position the previous buffer would have reached.
	 */
	private static final int BUFFER = 2320;

	private String alias = "";
	private String resourcePath = "";
	/**
	 * Name of a ZIP entry to read into xmlMap in addition to the alias settings; null skips that
	 * read and its check.
	 */
	private String xmlFile = null;
	private String tempDir = null;
	private boolean debugOn = false;

	private String id = "";
	private String password = "";
	private String passwordHash = "";
	private String webAddress = "";
	private String port = "";
	private String context = "";
	private String xmlMap = "";
	/**
	 * Message of the most recent failure; a later success does not reset it.
	 */
	private String error = "";
	/**
	 * Grows by one line for each getSecureSettings call made while debugOn is set; nothing in this
	 * class clears it.
	 */
	private StringBuffer debugMsg = new StringBuffer();

	public SecureResource()
	{
	}
	/**
	 * @param xmlFile the XML map to read as well, or null
	 * @param tempDir where the readable copy of the resource file is made, or null for the system's temp folder
	 */
	public SecureResource(String alias, String resourcePath, String xmlFile, String tempDir)
	{
		this.alias = alias;
		this.resourcePath = resourcePath;
		this.xmlFile = xmlFile;
		this.tempDir = tempDir;
	}
	public synchronized void setDebugOn(boolean debugOn)
	{
		this.debugOn = debugOn;
	}
	public synchronized void setAlias(String alias)
	{
		this.alias = alias;
	}
	public synchronized void setResourcePath(String resourcePath)
	{
		this.resourcePath = resourcePath;
	}
	public synchronized String getTermID()
	{
		return id;
	}
	public synchronized String getPassword()
	{
		return password;
	}
	public synchronized String getPasswordHash()
	{
		return passwordHash;
	}
	public synchronized String getWebAddress()
	{
		return webAddress;
	}
	public synchronized String getPort()
	{
		return port;
	}
	public synchronized String getContext()
	{
		return context;
	}
	public synchronized String getXMLMap()
	{
		return xmlMap;
	}
	public synchronized String getError()
	{
		return error;
	}
	public synchronized String getDebugMsg()
	{
		return debugMsg.toString();
	}
	/*
	* This method processes information contained in the resource object to establish
	* a connection with the TranPortal Client servlet for completing transactions.
	*/
	public synchronized boolean getSecureSettings()
	{
		boolean read = readSecureSettings();
		if (debugOn)
		{
			// On failure the logged reason is whatever message the failing step left in error.
			debugMsg.append("\nSecureResource: alias " + alias + " in " + resourcePath + "resource.cgn: " + (read ? "settings read" : error));
		}
		return read;
	}
	private boolean readSecureSettings()
	{
		String strData = "";
		// The steps run in a fixed order: temp file, readable copy of resource.cgn, the
		// <alias>.xml entry, and then the map, which is only tried when the alias entry gave data.
		File tmpZip = getTempFile();

		if (tmpZip == null)
			return false;

		if (!createReadableZip(tmpZip))
		{
			tmpZip.delete();
			return false;
		}

		strData = readZip(tmpZip, alias + ".xml");
		// Example: with alias term1 and xmlFile TRAN_TranPortalVER_1.xml both entries are read; if
		// term1.xml is missing, the map is not tried and error keeps the message for term1.xml.
		if (!strData.equals("") && xmlFile != null)
			xmlMap = readZip(tmpZip, xmlFile);

		// The copy is deleted before the results are checked, so it does not outlast a failed
		// read, as SecureResourceTest confirms with an empty temp folder.
		tmpZip.delete();
		if (strData.equals("") || (xmlFile != null && xmlMap.equals("")))
			return false;

		if (!parseSettings(strData))
			return false;

		return true;
	}
	/**
	 * Fills aliases with the terminal aliases that the resource file holds; the XML maps,
	 * named TRAN_<type>VER_<version>.xml, are left out.
	 */
	public synchronized boolean getTerminalAliases(ArrayList aliases)
	{
		// Adds to whatever aliases already holds rather than replacing it; returns false when the
		// temp file or the readable copy cannot be made.
		File tmpZip = getTempFile();

		if (tmpZip == null)
			return false;

		boolean read = createReadableZip(tmpZip);
		try
		{
			if (read)
			{
				ZipFile zip = new ZipFile(tmpZip);
				Enumeration entries = zip.entries();
				while (entries.hasMoreElements())
				{
					String name = ((ZipEntry)entries.nextElement()).getName();
					// Example: entries term1.xml, term2.xml and TRAN_TranPortalVER_1.xml add term1
					// and term2; entries not ending in .xml are skipped.
					if (name.endsWith(".xml") && !name.startsWith("TRAN_"))
						aliases.add(name.substring(0, name.length() - ".xml".length()));
				}
				zip.close();
			}
		}
		catch (Exception e)
		{
			// A failure while opening or listing the copy makes the result false, but aliases
			// added before the failure stay in the list.
			error = "Failed to read ZIP " + e;
			read = false;
		}
		// The copy is deleted whether or not it could be listed.
		tmpZip.delete();
		return read;
	}
	private synchronized boolean createReadableZip(File tmpZip)
	{
		byte data[] = new byte[BUFFER];
		BufferedInputStream zip = null;

		//      get the translated key
		setupKey();

		try
		{
			// resourcePath is joined to resource.cgn without a separator, so it must end with one,
			// as the path built in GatewayTestBase does.
			FileInputStream fz = new FileInputStream(resourcePath + "resource.cgn");
			zip = new BufferedInputStream(fz);
			FileOutputStream xorZip = new FileOutputStream(tmpZip);

			int count = 0;
			//read the whole file then xor and write to tmpZip
			while ((count = zip.read(data)) != -1)
			{
				// simpleXOR transforms the whole 2320-byte buffer, but only the count bytes
				// actually read are written, so leftover bytes from an earlier, longer read do not
				// reach the copy.
				xorZip.write(simpleXOR(data), 0, count);
			}
			fz.close();
			zip.close();
			xorZip.close();
		}
		catch (Exception e)
		{
			// Any I/O failure sets the message with the exception text; for a missing resource.cgn
			// that text names the file.
			error = "Failed to create readable ZIP " + e;
			return false;
		}
		return true;
	}
	private synchronized String readZip(File tmpZip, String entryName)
	{
		// Returns the entry's decoded text, or an empty string with error set when the entry is
		// missing or reading fails; callers treat empty as failure, so a present but empty entry
		// also counts as one.
		String strData = "";
		ZipFile zip;
		ZipEntry zipEntry;
		InputStream readStream;
		byte data[] = new byte[BUFFER];

		try
		{
			zip = new ZipFile(tmpZip);
			zipEntry = zip.getEntry(entryName);
			if (zipEntry == null)
			{
				zip.close();
				error = "The ZIP Entry " + entryName + " does not exist.";
				return strData;
			}
			readStream = zip.getInputStream(zipEntry);
			ByteArrayOutputStream entry = new ByteArrayOutputStream();

			int count = 0;

			// only the bytes read are kept, and the whole entry is unxor'd at once
			while ((count = readStream.read(data)) != -1)
			{
				entry.write(data, 0, count);
			}
			// The entry inside the ZIP is itself XORed, so it is decoded here in one piece with
			// key positions counted from its first byte; the bytes become a String in the
			// platform's default charset.
			strData = new String(simpleXOR(entry.toByteArray()));
			zip.close();
		}
		catch (Exception e)
		{
			error = "Failed to read ZIP " + e;
		}
		return strData;
	}
	private synchronized File getTempFile()
	{
		File tmpZip = null;
		try
		{
			// The prefix cgz and a null suffix give a name ending in .tmp; a null tempDir puts the
			// file in the system's default temp folder.
			tmpZip = File.createTempFile("cgz", null, tempDir == null ? null : new File(tempDir));
		}
		catch (Exception e)
		{
			error = "Failed to create temp file " + e;
			return null;
		}
		return tmpZip;
	}
	private synchronized boolean parseSettings(String settings)
	{
		// Each value is the text between the first opening tag and the first closing tag of its
		// name, e.g. <port>443</port> gives 443. Every tag must be present, because a missing one
		// makes indexOf return -1 and substring throw; otherwise the result is always true.
		int begin = 0;
		int end = 0;
		begin = settings.indexOf(strIDOpen) + strIDOpen.length();
		end = settings.indexOf(strIDClose);
		id = settings.substring(begin, end);
		begin = settings.indexOf(strPasswordOpen) + strPasswordOpen.length();
		end = settings.indexOf(strPasswordClose);
		password = settings.substring(begin, end);
		begin = settings.indexOf(strPasswordHashOpen) + strPasswordHashOpen.length();
		end = settings.indexOf(strPasswordHashClose);
		passwordHash = settings.substring(begin, end);
		begin = settings.indexOf(strwebAddressOpen) + strwebAddressOpen.length();
		end = settings.indexOf(strwebAddressClose);
		webAddress = settings.substring(begin, end);
		begin = settings.indexOf(strPortOpen) + strPortOpen.length();
		end = settings.indexOf(strPortClose);
		port = settings.substring(begin, end);
		begin = settings.indexOf(strContextOpen) + strContextOpen.length();
		end = settings.indexOf(strContextClose);
		context = settings.substring(begin, end);
		return true;
	}
	private synchronized byte[] simpleXOR(byte[] byteInput)
	{
		// Output byte m is input byte m XOR key[m % key.length]: with the 116-byte key, index 116
		// uses key[0] again and index 117 uses key[1]. An empty input gives an empty array, and
		// the inner break ends the work at the last byte when the length is not a multiple of the
		// key length.
		byte result[] = new byte[byteInput.length];
		int m = 0;

		// the key is repeated over the whole input
		while (m < byteInput.length)
		{
			for (int i = 0; i < key.length; i++)
			{
				result[m] = (byte)(byteInput[m] ^ key[i]);
				m++;
				if (m == byteInput.length)
				{
					break;
				}
			}
		}
		return result;
	}
	private void setupKey()
	{

		// Every two characters of this literal make one byte: each character's code minus 48 is a
		// 4-bit value, so '0' through '?' give 0 to 15, and a pair forms high × 16 + low.
		byte[] cryptKey = new String("789<1=<<<10=02310<04404:=9:268<0229;<412679?9<0=27;:07==733>?39<;9886;26<><:<>;5:044;74?>>422?;2>5018;862?85<6;3?8721361<365?20<581107>32>2>0;:1<<??72<==<82>68><6;:8;;78?:9?0188?1?0=3?").getBytes();

		byte[] uncryptKey = new byte[93];
		int outIx = 0;
		int inIx = 0;
		int byte1;
		int byte2;
		byte endByte;

		// parse the raw numbers out of the altered text
		outIx = 0;
		inIx = 0;
		// Each pass consumes two characters and writes one byte into uncryptKey.
		while (inIx < cryptKey.length - 1)
		{
			byte1 = new Integer(cryptKey[inIx] - 48);
			byte2 = new Integer(cryptKey[inIx + 1] - 48);
			endByte = (byte)(((byte1) * 16 + byte2) & 0xFF);
			uncryptKey[outIx] = endByte;
			inIx = inIx + 2;
			outIx = outIx + 1;
		}

		// uncompress the key data, then take the resulting bytes as the key
		StringBuffer sbuf = new StringBuffer();
		try
		{
			// First we need to uncompress the key data with inflater
			Inflater decompress = new Inflater();
			int bytesLeft;
			decompress.setInput(uncryptKey);
			int bytesInflated;
			bytesLeft = 0;
			byte outbuf[] = new byte[16];

			do
			{
				// Each inflate call fills at most 16 bytes, and the loop ends once getRemaining
				// reports no unread input.
				bytesInflated = decompress.inflate(outbuf);
				bytesLeft = decompress.getRemaining();
				String chunk = new String(outbuf, 0, bytesInflated);
				sbuf.append(chunk);
			}
			while (bytesLeft > 0);
			decompress.end();
		}
		catch (Exception e) { }// ignore it
		// The inflated text is turned back into bytes with the platform's default charset, and its
		// first 116 bytes become the key that simpleXOR applies for createReadableZip and readZip.
		byte[] tempKeyBytes = sbuf.toString().getBytes();
		key = new byte[116];
		for (int i = 0; i < key.length; i++)
		{
			key[i] = tempKeyBytes[i];
		}
	}
}
