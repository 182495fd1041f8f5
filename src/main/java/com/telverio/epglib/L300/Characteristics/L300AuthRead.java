/*
 * Packs an eight-byte random key and the last twelve bytes of a sixteen-byte passkey into a
 * zero-filled 20-byte auth payload.
 */
package com.telverio.epglib.L300.Characteristics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class L300AuthRead {


    public byte[] nextRandomKey = null;
    public byte[] passkey = null;

    public byte[] getData() {

        final int size = 20;
        byte[] authReadData = new byte[size];

        ByteBuffer wrapped = ByteBuffer.wrap(authReadData);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        // A missing or wrong-length key is skipped, so the passkey bytes then start at offset 0
        // instead of 8.
        if ((nextRandomKey != null) && (nextRandomKey.length == 8)) {
            wrapped.put(nextRandomKey);
        }

        // only the last 12 bytes of the passkey are sent
        if ((passkey != null) && (passkey.length == 16)) {
            wrapped.put(passkey, 4, passkey.length-4);
        }

        return wrapped.array();
    }


}
