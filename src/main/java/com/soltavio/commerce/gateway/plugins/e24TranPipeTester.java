/*
 * Runs one card transaction through e24TranPipe from the command line. It fills the pipe from five
 * or six arguments plus fixed sample values, then calls performTransaction and prints either the
 * error or every returned field. All setters must run before performTransaction, because that call
 * reads the fields to build the request.
 */
package com.soltavio.commerce.gateway.plugins;

/**
 * This is a tester example for the e24TranPipe class
 */
public class e24TranPipeTester
{
   /**
    * Usage: java e24TranPipeTester <Card #> <Amt> <type> <Alias> <ResourcePath> [<debug>]
    *
    * Example: java e24TranPipeTester 4444333322221111 33.33 CC term1000 C:\SecureCommerce\CommerceGateway\resource\ true
    *
    * @param  args
    */
   public static void main(String args[])
   {
      // 999 is neither SUCCESS nor FAILURE, so if performTransaction throws NotEnoughDataException
      // the value stays 999 and the final else branch prints "BAD NEWS!".
      int result = 999;

      if (args.length != 5 && args.length != 6)
      {
	     showUsage();
	     return;
      }

      e24TranPipe e24tp = new e24TranPipe();
      
      // Debugging is on only when a sixth argument is exactly "true"; any other sixth value turns
      // it off.
      if (args.length == 6 && args[5].equals("true"))
      	e24tp.setDebug(true);
      else
      	e24tp.setDebug(false);
	  
	  e24tp.setCard(args[0]);
	  e24tp.setAmt(args[1]);
	  e24tp.setType(args[2]);
	  e24tp.setAlias(args[3]);
      // setResourcePath reads the last character to decide whether to append the file separator,
      // so an empty path argument throws StringIndexOutOfBoundsException here.
      e24tp.setResourcePath(args[4]);
      
      e24tp.setAction("1");
	  e24tp.setExpDay("01");
	  e24tp.setExpMonth("08");
	  e24tp.setExpYear("2008");
	  e24tp.setCurrencyCode("840");
      
	  e24tp.setMember("Jane Sample");
	  e24tp.setAddress("100 Example Street");
      e24tp.setZip("68116");

	  	e24tp.setCvv2("149");
        e24tp.setTrackId("111111");
        e24tp.setUdf1("UDF1");
		
      try
      {
		 result = e24tp.performTransaction();

      } catch (NotEnoughDataException e)
      {
		 System.out.println(e);
      }

      // getDebugMsg returns the empty string unless debugging is on and performTransaction has
      // built a message.
      if (e24tp.getDebugOn())
		 System.out.println(e24tp.getDebugMsg());

      // On FAILURE only the error message is printed, because the result fields were cleared or
      // never filled.
      if (result == e24TranPipe.FAILURE)
      {
		 System.out.println();
		 System.out.println("Error = " + e24tp.getErrorMsg());
      } else if (result == e24TranPipe.SUCCESS)
      {
		 System.out.println();
		 System.out.println("Error Code = " + e24tp.getErrorMsg());
		 System.out.println("Error Text = " + e24tp.getErrorText());
		 System.out.println("Result Code = " + e24tp.getResult());
	         System.out.println("Response Code = " + e24tp.getResponseCode());
		 System.out.println("Auth Code = " + e24tp.getAuth());
		 System.out.println("Tran Ref = " + e24tp.getRef());
		 System.out.println("Card Balance = " + e24tp.getCardBalance());
		 System.out.println("AVR Code = " + e24tp.getAvr());
		 System.out.println("Post Date = " + e24tp.getDate());
		 System.out.println("TransId = " + e24tp.getTransId());
	         System.out.println("TrackId = " + e24tp.getTrackId());
	         System.out.println("UDF1 = " + e24tp.getUdf1());
	         System.out.println("UDF2 = " + e24tp.getUdf2());
	         System.out.println("UDF3 = " + e24tp.getUdf3());
	         System.out.println("UDF4 = " + e24tp.getUdf4());
	         System.out.println("UDF5 = " + e24tp.getUdf5());
      } else
      {
		 System.out.println("BAD NEWS!");
      }
      // The exit status is 0 whatever the transaction result was.
      System.exit(0);
   }

   
   /**
    * Display the correct usage.
    */
   public static void showUsage()
   {
      System.out.println("Usage: java e24TranPipeTester <Card #> <Amt> <type> <Alias> <ResourcePath>");
      System.out.println("OR");
      System.out.println("Usage: java e24TranPipeTester <Card #> <Amt> <type> <Alias> <ResourcePath> <debug>");
      System.out.println("      where debugOn = true enables debugging information");
      System.out.println();
      System.out.println("Example: java e24TranPipeTester 4444333322221111 33.33 CC term1000 C:\\SecureCommerce\\CommerceGateway\\resource\\ true");
   }
}
