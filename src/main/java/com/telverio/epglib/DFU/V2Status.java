/*
 * Decodes a status reply from the bootloader into a StatusCode and, for errors, an ErrorCode,
 * using the first two bytes as positions in the enums. rawBytes keeps the whole array so callers
 * can read further fields themselves.
 */
package com.telverio.epglib.DFU;

public class V2Status {

    public byte[] rawBytes;
    public StatusCode statusCode;
    public ErrorCode errorCode;
    public enum ErrorCode
    {
        wrongState(0),
        sendingBeforeRX(1),
        bufferOverrun(2),
        pageOverrun(3),
        incompletePage(4),
        uartCommError(5),
        fifoError(6),
        nackReceived(7),
        unexpectedRX(8),
        pageBufferOverrun(9);

        private short value;
        ErrorCode(int x) { value = (short)(byte)x; }
        public short getValue() { return value; }
    }

    public enum StatusCode
    {
        Null(0),
        reset(1),
        ready(2),
        pageLoaded(3),
        success(4),
        error(5);

        private short value;
        StatusCode(int x) { value = (short)(byte)x; }
        public short getValue() { return value; }
    }

    public void setBytes(byte[] bytes)
    {
        rawBytes = bytes;
        if(rawBytes == null) return;
        // An empty array yields Null, while a null array leaves statusCode as it was.
        if(bytes.length == 0) {
            statusCode = StatusCode.Null;
            return;
        }
        int statusIndex = bytes[0] & 0xff;
        StatusCode[] statusCodes = StatusCode.values();
        // Lookup is by declaration order, not getValue, so byte 5 selects error; out-of-range
        // bytes fall back to Null.
        statusCode = (statusIndex < statusCodes.length) ? statusCodes[statusIndex] : StatusCode.Null;
        if(statusCode == StatusCode.error && bytes.length > 1) {
            int errorIndex = bytes[1] & 0xff;
            ErrorCode[] errorCodes = ErrorCode.values();
            if(errorIndex < errorCodes.length) {
                // errorCode stays as it was if the second byte is missing or out of range.
                errorCode = errorCodes[errorIndex];
            }
        }
    }
}
