package com.welbefen.kit.exception;

/**
 *	MXException
 *	Implement welbefen exception object which extends Exception
 *
 *  For example, When getCurrentUserInfo or getUserInfoById is called,
 *  if the request failed, the error will be throw in onFailure callback function, and 
 *  the error object type is MXException.
 **/
public class MXException extends Exception {


    /**
     * Fixed serial version so serialized instances stay readable; changing it makes previously
     * serialized ones fail to deserialize.
     */
    private static final long serialVersionUID = 5083446087625821329L;
    
    public MXException(String detailMessage, Throwable t) {
        super(detailMessage, t);
    }

    public MXException(String detailMessage) {
        super(detailMessage);
    }

    public MXException(Throwable t) {
        super(t);
    }

	public MXException() {
	}
	
}
