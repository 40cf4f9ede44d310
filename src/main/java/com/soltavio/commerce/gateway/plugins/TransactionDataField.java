package com.soltavio.commerce.gateway.plugins;

/**
 * A field of a request or a response: its id and its content.
 */
public class TransactionDataField {
  private String id;
  private String content;

  /**
   * id is the element name and content its text, both kept as given.
   */
  public TransactionDataField(String id, String content) {
    this.id      = id;
    this.content = content;
  } // end TransactionDataField()

  public String getId() {
    return id;
  } // end getId()

  public String getContent() {
    return content;
  } // end getContent()
} // end TransactionDataField
