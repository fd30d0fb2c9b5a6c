// Stand-in for the Easemob chat SDK's EaseMobException (checked), thrown e.g. for a missing message attribute.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
