package com.soltavio.commerce.gateway.plugins;

import java.util.ArrayList;

/**
 * The request of a transaction: its fields.
 */
public class TransactionDataRequest {
  private ArrayList fields = new ArrayList();

  /**
   * The TransactionDataField objects of the request.
   */
  public ArrayList getFields() {
    // This is the live list, and callers add fields to it directly.
    return fields;
  } // end getFields()
} // end TransactionDataRequest
