/*
 * Splits a section's bytes into page-sized FirmwarePage objects at consecutive addresses,
 * numbering pages from baseAddress divided by STM32Upload.pageSize, rounded down.
 */
package com.telverio.epglib.DFU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirmwareDataSection {
    public int baseAddress = 0;
    public byte[] data = null;

    public List<FirmwarePage> pages() {
        List<FirmwarePage> pages = new ArrayList<>();
        int n = baseAddress / STM32Upload.pageSize;
        int i = 0;

        int writeAddr = baseAddress;
        // With page size P and 2.5P bytes, the loop makes two full pages and the remainder step
        // adds one half page; data must not be null.
        int maxIndex = n + (data.length / STM32Upload.pageSize);
        while (n < maxIndex) {
            byte[] pageData = Arrays.copyOfRange(data, i, i+STM32Upload.pageSize);
            FirmwarePage page = new FirmwarePage(n, writeAddr, pageData);
            pages.add(page);
            i += STM32Upload.pageSize;
            n++;
            writeAddr += STM32Upload.pageSize;
        }
        int rem = data.length % STM32Upload.pageSize;
        if (rem != 0) {
            byte[] pageData = Arrays.copyOfRange(data, i, i+rem);
            FirmwarePage page = new FirmwarePage(n, writeAddr, pageData);
            pages.add(page);
        }
        return pages;
    }
}
