/*
 * Builds the 20-byte authentication payload for one leg. getData writes the ASCII form of a fresh
 * key from PeripheralDeviceInfo.GenerateRandomMappKey, then the 12-byte result of
 * GenerateEncryptedPasswordKey, into a little-endian buffer. GenerateEncryptedPasswordKey reads
 * the stored per-leg key from TelverioPreferences and mixes it with two fixed ASCII constants by
 * byte arithmetic. updateData accepts nothing and returns 0, so this characteristic only produces
 * outgoing data.
 */
package telverio.com.telverio.model;

import android.content.Context;

import telverio.com.telverio.Preferences.TelverioPreferences;
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BleAuthReadData extends BleCharacteristic
{
	public final String TAG = "BLE:";
	final private String keyFragement ="KEY_FRAG";
	final private String rawPassword = "K?MA?GCLMCJDABSA";

	public BleAuthReadData(Enums.LegType legType) {
		super(legType);
	}

	@Override
	public String getName() {
		return "EPG Authentication Read Data for";
	}

	@Override
	public synchronized byte[] getData() {
		byte[] encrypted = null;

		ByteBuffer dataBuffer = ByteBuffer.wrap(new byte[20]);// random MAPP key followed by the encrypted password key
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// The password bytes are derived first, so they use the preference value as it stands
		// before GenerateRandomMappKey runs.
		encrypted = GenerateEncryptedPasswordKey();

		String digitalKey = PeripheralDeviceInfo.GenerateRandomMappKey(mLegPosition);
		byte[] keyBytes = digitalKey.getBytes(StandardCharsets.US_ASCII);

		// The 12 password bytes fit only if the key string encodes to at most 8 ASCII bytes. A
		// longer key makes the second put throw BufferOverflowException.
		dataBuffer.put(keyBytes);
		if (encrypted != null) dataBuffer.put(encrypted);  // no stored leg key: the password bytes stay zero

		return dataBuffer.array();
	}

	@Override
	public synchronized int updateData(byte[] rawData) {

		return 0;

	}

	public byte[] GenerateEncryptedPasswordKey()
	{
		byte[] keyFragmentBytes = keyFragement.getBytes(StandardCharsets.US_ASCII);
		byte[] randomPasswordBytes = rawPassword.getBytes(StandardCharsets.US_ASCII);
		byte[] randomLegkeyBytes = null;
		String randomLegKeyString = null;
		String legKeyPrefrence = null;

		Context context = NovusLegacyBLEManager.GetContext();
		TelverioPreferences telverioPreferences = TelverioPreferences.getInstance();

		// Any leg other than LEFT_LEG, including null, reads the right-leg preference.
		if(mLegPosition == Enums.LegType.LEFT_LEG)
		{
			legKeyPrefrence = "RANDOM_MAPP_LEFT_LEG_KEY";
		}
		else
		{
			legKeyPrefrence = "RANDOM_MAPP_RIGHT_LEG_KEY";
		}

		randomLegKeyString = telverioPreferences.getStringFromPrefs(context.getApplicationContext(),legKeyPrefrence);

		if(randomLegKeyString == null || randomLegKeyString.trim().isEmpty() )
		{
			return null;
		}

		// The stored key must encode to at least 8 bytes, or the loops below throw
		// ArrayIndexOutOfBoundsException.
		byte[] encryptedPass = new byte[16];
		byte[] randomKeyBytes = new byte[16];
		randomLegkeyBytes = randomLegKeyString.getBytes(StandardCharsets.US_ASCII);

		// interleave the key fragment with the random leg key
		for(int i=0, j=0; i < 8; i++)
		{
			randomKeyBytes[j++] = keyFragmentBytes[i];
			randomKeyBytes[j++] = randomLegkeyBytes[i];
		}

		// Only the first 8 mixed bytes are used, and each fills both a front slot i and its mirror
		// j. Sums wrap when cast to byte: for example 0x50 + 0x60 + 0x70 = 0x120 stores 0x20.
		for(int i=0, j=15; i < 8; i++,j--)
		{
			encryptedPass[i] = (byte) ((int) (randomKeyBytes[i] + (int)randomPasswordBytes[j]) + randomLegkeyBytes[i]);
			encryptedPass[j] = (byte) ((int) (randomKeyBytes[i] + (int)randomPasswordBytes[j]) + randomLegkeyBytes[7-i]);
		}

		// The first four mixed bytes are dropped, leaving 12 bytes that fill the payload after an
		// 8-byte key.
		byte[] encryptedKey = Arrays.copyOfRange(encryptedPass, 4, 16);

		return encryptedKey;

	}
}
