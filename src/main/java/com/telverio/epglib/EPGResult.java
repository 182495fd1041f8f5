package com.telverio.epglib;

public class EPGResult {
    /**
     * Result Code to indicate the status of the message transaction.
     */
    public enum ResultCode
    {
        SUCCESS,
        TIMEOUT,
        FAILURE,
        AUTHENTICATION_FAILURE,     //!< Unable to authenticate with EPG
        INVALID_STATE               //!< The EPG ble pairing is not in a state that allows that request currently
    }

    public EPGResult(ResultCode code)
    {
        this.code = code;
    }

    public EPGResult(ResultCode code, String description)
    {
        this.code = code;
        this.description = description;
    }

    /**
     * Field initializers run before the constructor body, so both constructors overwrite this
     * default; passing null leaves code null.
     */
    public ResultCode code            = ResultCode.SUCCESS;
    public String description = null;
}
