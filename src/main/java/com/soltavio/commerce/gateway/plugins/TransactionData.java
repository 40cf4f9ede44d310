package com.soltavio.commerce.gateway.plugins;

import java.util.ArrayList;

/**
 * A transaction as an XML map or a reply gives it: its requests and its responses.
 */
public class TransactionData {
  /**
   * Both lists are returned live; the parser fills them by adding to what the getters return.
   */
  private ArrayList requests  = new ArrayList();
  private ArrayList responses = new ArrayList();

  /**
   * The TransactionDataRequest objects of the transaction.
   */
  public ArrayList getRequests() {
    return requests;
  } // end getRequests()

  /**
   * The TransactionDataResponse objects of the transaction, one per type of reply.
   */
  public ArrayList getResponses() {
    return responses;
  } // end getResponses()
} // end TransactionData
