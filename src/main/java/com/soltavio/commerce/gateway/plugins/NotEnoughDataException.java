/*
 * Checked exception, optionally with a message; callers must catch or declare it.
 */
package com.soltavio.commerce.gateway.plugins;

public class NotEnoughDataException extends Exception {

    public NotEnoughDataException(){
        super();
    }
    public NotEnoughDataException(String message){
        super(message);
    }
}
