/*
 * Checks that EPGLibLogger passes library log lines to whatever delegate is set, prefixed by the
 * tag of their source, and drops them while the delegate is null. An upload of bytes that are not
 * Intel-HEX is used only to make the library log one line.
 */
package com.telverio.epglib;

import static org.junit.Assert.assertEquals;

import com.telverio.epglib.DFU.DFUPeripheral;
import com.telverio.epglib.DFU.STM32UploadV2;
import com.telverio.standin.dfu.UpdateModeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EPGLibLoggerTest {
    @Test
    public void libraryLinesReachTheDelegateWithTheirTagOnlyWhileOneIsSet() {
        UpdateModeUnit unit = new UpdateModeUnit("C0:FF:EE:00:08:01", UpdateModeUnit.Layout.STM);
        STM32UploadV2 upload = new STM32UploadV2(new DFUPeripheral(RuntimeEnvironment.getApplication(), unit.device));
        List<String> lines = new ArrayList<>();
        EPGLibLogger.delegate = (tag, message) -> lines.add(tag + ": " + message);
        upload.upload("not a hex file".getBytes());
        // The delegate is a static field, so it is cleared here, and the second upload's line must
        // not reach the list.
        EPGLibLogger.delegate = null;
        upload.upload("not a hex file".getBytes());

        assertEquals(List.of("STM32UploadV2: firmware pages is null"), lines);
    }
}
