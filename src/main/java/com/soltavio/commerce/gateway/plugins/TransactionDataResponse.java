package com.soltavio.commerce.gateway.plugins;

import java.util.ArrayList;

/**
 * One type of reply to a transaction, e.g. a result or an error, and its fields.
 */
public class TransactionDataResponse {
  /**
   * type is the response element's type attribute, or null if the element has none.
   */
  private String    type;
  private ArrayList fields = new ArrayList();

  public TransactionDataResponse(String type) {
    this.type = type;
  } // end TransactionDataResponse()

  public String getType() {
    return type;
  } // end getType()

  /**
   * The TransactionDataField objects of the response.
   */
  public ArrayList getFields() {
    return fields;
  } // end getFields()

  /**
   * Find a field by its id, whatever the case; null if the response has none.
   */
  public TransactionDataField getFieldByID(String id) {
    // The first match wins and case is ignored, so "RESULT" finds a field with the id "result".
    for (int i=0; i<fields.size(); i++) {
      TransactionDataField field = (TransactionDataField)fields.get(i);
      if ( field.getId().equalsIgnoreCase(id) ) {
        return field;
      }
    }
    return null;
  } // end getFieldByID()
} // end TransactionDataResponse
