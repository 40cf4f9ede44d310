/*
 * Runs one merchant's walk-through against a gateway. It loads a properties file, stamps and saves
 * the run time, and lists the terminals found in the configured resource folder. It then takes the
 * first alias of the first terminal for three jobs: an enrollment check followed by payer
 * authentication on one e24VbVPlugin, a separate authorization on a fresh e24VbVPlugin, and a
 * TranPortal version 1 transaction through UniversalPlugin. Each step prints its return value
 * together with the reply and error fields.
 */
import com.soltavio.commerce.gateway.plugins.UniversalPlugin;
import com.soltavio.commerce.gateway.plugins.e24VbVPlugin;
import com.soltavio.demo.Config;
import com.soltavio.demo.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * A merchant's program using the plug-ins against the running gateway (see README.md).
 * Usage: java MerchantExample.java <properties file naming resource_folder>
 */
public class MerchantExample
{
   public static void main(String[] args) throws Exception
   {
      // args[0] must name the properties file; run without an argument, this line throws
      // ArrayIndexOutOfBoundsException before anything else happens.
      Config.load(args[0]);
      String folder = Config.getProperty("resource_folder");
      Config.setProperty("last_run", new Date().toString());
      System.out.println("Config saved: " + Config.saveConfig());

      // Each element is a HashMap for one terminal, read through the Resources keys: MERCHANT,
      // RESOURCE (the path handed to the plug-ins) and ALIAS, which holds an Object[] of alias
      // strings; null stops the program.
      ArrayList terminals = Resources.getAvailableResources(folder);
      if (terminals == null)
      {
         System.out.println("No terminals found in " + folder);
         return;
      }
      for (Object t : terminals)
      {
         HashMap terminal = (HashMap) t;
         System.out.println("Merchant " + terminal.get(Resources.MERCHANT) + " at " + terminal.get(Resources.RESOURCE)
               + ": " + Arrays.asList((Object[]) terminal.get(Resources.ALIAS)));
      }
      // Only the first terminal and its first alias are used from here on, so the list must hold
      // at least one terminal with at least one alias.
      HashMap terminal = (HashMap) terminals.get(0);
      String alias = (String) ((Object[]) terminal.get(Resources.ALIAS))[0];
      String resourcePath = (String) terminal.get(Resources.RESOURCE);

      e24VbVPlugin vbv = newPayment(alias, resourcePath);
      System.out.println("Verify enrollment: " + vbv.performVETransaction() + " result=" + vbv.getResult()
            + " url=" + vbv.getACSURL() + " paymentid=" + vbv.getPaymentId() + " error=" + vbv.geterrorMsg());
      // The PARes is set on the same object that just ran the enrollment check before
      // performPATransaction is called, the order the plug-in test follows too.
      vbv.setPARes("PARes-from-the-card-issuer");
      System.out.println("Payer authentication: " + vbv.performPATransaction() + " result=" + vbv.getResult()
            + " auth=" + vbv.getAuth() + " ref=" + vbv.getRef() + " error=" + vbv.geterrorMsg());

      // A new plug-in comes from newPayment here, so nothing from the enrollment or authentication
      // replies is carried into the authorization.
      e24VbVPlugin authorization = newPayment(alias, resourcePath);
      System.out.println("Authorization: " + authorization.performTransaction() + " result=" + authorization.getResult()
            + " tranid=" + authorization.getTranId() + " error=" + authorization.geterrorMsg());

      // UniversalPlugin takes the request fields by their ids in the TranPortal version 1 map
      // (card, amt, currencycode, action, trackid) rather than through typed setters.
      UniversalPlugin universal = new UniversalPlugin();
      universal.setTerminalAlias(alias);
      universal.setResourcePath(resourcePath);
      universal.setTransactionType("TranPortal");
      universal.setVersion("1");
      universal.set("card", "4444333322221111");
      universal.set("amt", "10.65");
      universal.set("currencycode", "840");
      universal.set("action", "1");
      universal.set("trackid", "ORDER-2");
      System.out.println("Universal TranPortal 1: " + universal.performTransaction() + " " + universal.getResponseFields()
            + " " + universal.getErrorText());
   }

   /**
    * Builds a new plug-in on each call for the given terminal with a fixed order: card
    * 4444333322221111 expiring 12/2030, 25.00 in currency 840, action 1 and track id ORDER-1.
    */
   private static e24VbVPlugin newPayment(String alias, String resourcePath)
   {
      e24VbVPlugin plugin = new e24VbVPlugin();
      plugin.setAlias(alias);
      plugin.setResourcePath(resourcePath);
      plugin.setCard("4444333322221111");
      plugin.setExpYear("2030");
      plugin.setExpMonth("12");
      plugin.setAmt("25.00");
      plugin.setCurrency("840");
      plugin.setAction("1");
      plugin.setTrackId("ORDER-1");
      return plugin;
   }
}
