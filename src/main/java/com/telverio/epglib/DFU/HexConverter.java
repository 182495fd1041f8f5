package com.telverio.epglib.DFU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HexConverter {

	// length of the binary data of the section starting at the handle's position,
	// or -1 if the hex data is invalid
	static int calculateSectionBinLength(HexReadHandle hexData) {
		if (hexData.data == null || hexData.data.length == 0) {
			return -1;
		}

		int fileLen = hexData.data.length;
		int binLen = 0;
		boolean firstSegment = false;
		// A separate handle keeps the caller's position unchanged.
		HexReadHandle lhData = new HexReadHandle();
		lhData.data = hexData.data;
		lhData.pos = hexData.pos;
		
		while (lhData.pos < fileLen) {
			if (lhData.readByte() != ':') {
				return -1;
			}
			int recordLen = lhData.readHexByte();
			int addr = lhData.readHexShort();
			int dataType = lhData.readHexByte(); 
			switch (dataType) {
				case 1:	// end of file
				{
					return binLen;
				}
				
				case 0:	// data
				{
					// A data record before any address record makes the file invalid.
					if (!firstSegment) {
						return -1;		// invalid hex file
					}
					// Each data byte takes two hex characters, so a length of 16 skips 32
					// characters. The address is the data's offset in the section, so the
					// section reaches the end of its furthest record.
					lhData.pos += (recordLen << 1);
					binLen = Math.max(binLen, addr + recordLen);
					break;
				}
				
				// Extended Segment | Extended Linear Address
				case 2:
				case 4:
				{
					// The first address record opens the section; the next one ends it.
					if (!firstSegment) {
						firstSegment = true;
						lhData.readHexShort();
					} else {
						// if there's already a segment, done searching
						return binLen;
					}
					break;
				}
				
				default:	// skip ahead to the checksum
				{
					lhData.readHexBytes(recordLen);
					break;
				}
			}
			// The checksum is skipped here; Convert verifies it.
			lhData.readHexByte();
			// CR and LF are each optional, so LF-only and CRLF line endings both parse.
			if (lhData.readByte() != '\r') {
				lhData.pos -= 1;
			}
			if (lhData.readByte() != '\n') {
				lhData.pos -= 1;
			}
		}
		// Input that ends without an end-of-file record yields the length counted so far.
		return binLen;
	}
	
	public static List<FirmwareDataSection> Convert(byte[] rawData) {
		int fileLen = rawData.length;
		HexReadHandle hexData = new HexReadHandle();
		hexData.data = rawData;

		List<FirmwareDataSection> sections = new ArrayList<>();
		FirmwareDataSection currentSection = null;

		// Any malformed record, bad checksum or out-of-range data makes the whole conversion
		// return null.
		while (hexData.pos < fileLen) {
			if (hexData.readByte() != ':') {
				return null;
			}
			hexData.resetChecksum();
			int recordLen = hexData.readHexByte();
			int addr = hexData.readHexShort();
			int dataType = hexData.readHexByte();
			
			switch (dataType) {
				// end of hex file
				case 1:
				{
					// done!
					return sections;
				}
				
				// data
				case 0:
				{
					if (currentSection == null) {
						return null;
					}
					
					// addr is used as an offset into the section's buffer. For example, addr 0x100
					// with 16 bytes needs a buffer of at least 0x110 bytes.
					int addrEnd = addr + recordLen;
					if (addrEnd > currentSection.data.length) {
						return null;
					}
					
					int i;
					for (i = addr; i < addrEnd; i++) {
						int b = hexData.readHexByte();
						if (b == -1) {
							return null;
						}
						currentSection.data[i] = (byte)b;
					}
					break;
				}
				
				// Extended Segment Address
				case 2:
				// Extended Linear Address
				case 4:
				{
					// step back to the start of the record (after ':') to measure the section
					hexData.pos -= 9;
					int sectionLen = calculateSectionBinLength(hexData);
					hexData.pos += 9;

					// An address record followed by no data gives 0 and is rejected.
					if (sectionLen <= 0) {
						return null;
					}
					currentSection = new FirmwareDataSection();
					currentSection.data = new byte[sectionLen];
					// Bytes that no data record covers stay 0xFF.
					Arrays.fill(currentSection.data, (byte)0xFF);
					sections.add(currentSection);

					if (dataType == 4) {
						int baseAddr = hexData.readHexShort();
						// Type 4 supplies the upper 16 bits, so 0x0800 becomes 0x08000000. Type 2
						// is a segment times 16, so 0x1000 becomes 0x10000.
						currentSection.baseAddress = baseAddr << 16;
					} else {
						int offset = hexData.readHexShort();
						currentSection.baseAddress = offset << 4;
					}
					break;
				}
				
				// everything else is irrelevant to bin file creation
				default:
				{
					// Skipped records are still checksum-verified below.
					hexData.readHexBytes(recordLen);
					break;
				}
			}

			int checksumCalculated = hexData.checksum;
			int checksum 		  = hexData.readHexByte();
			if (((checksum + checksumCalculated) & 0xFF) != 0) {	// not 0 = fail
				return null;
			}
			if (hexData.readByte() != '\r') {	// windows files can have CRLF at EOL
				hexData.pos -= 1;				// go back 1 if no CR
			}
			if (hexData.readByte() != '\n') {	// if next char is LF, pos will stay past it
				hexData.pos -= 1;				// otherwise go back 1
			}
		} 
		
		// Input that ends without an end-of-file record returns the sections built so far.
		return sections;
	}
}
