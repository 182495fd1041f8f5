/*
 * Keeps the first byte of written auth data as status.
 */
package com.telverio.epglib.L300.Characteristics;

public class L300AuthWrite {

    public int status = 0;

    public int setData(byte[] data){
        status = data[0];

        return 1;
    }



}
