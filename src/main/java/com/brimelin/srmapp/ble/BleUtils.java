package com.brimelin.srmapp.ble;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * A Collection of helper methods to easily fill byte arrays, primarily for the
 * BluetoothLE classes.
 * 
 * The BleUtils class provides helper functions for the Ble service and the
 * device class.
 */
public class BleUtils {

	/**
	 * Constant for a status indicating the time sync has completed.
	 */
	public static final int TIME_SYNC_COMPLETED = 1;

	/**
	 * Constant for a status :Insufficient authorization.
	 */
	public static final int GATT_INSUF_AUTHORIZATION = 8;

	/**
	 * Constant for a status indicating connection could not be established.
	 */
	public static final int GATT_ERROR = 133;

	/**
	 * Constant for a status indicating connection receives a prepare write
	 * command.
	 */
	public static final int GATT_REQ_PREPARE_WRITE = 22;

	/**
	 * Helper to get readable value for BleConnection state.
	 * 
	 * @param intState
	 *            integer input value.
	 * @return the readable state as a string.
	 */
	public static String getStateName(int intState) {
		// Codes 0 to 3 follow the BluetoothProfile STATE_ values. Any other code comes back as its
		// decimal text, so the result is never null.
		switch (intState) {
		case 0:
			return "DISCONNECTED";
		case 1:
			return "CONNECTING";
		case 2:
			return "CONNECTED";
		case 3:
			return "DISCONNECTING";
		default:
			return String.valueOf(intState);
		}
	}

	/**
	 * Helper to get readable value for BleConnection status.
	 * 
	 * @param intStatus
	 *            integer input value.
	 * @return the readable status as a string.
	 */
	public static String getStatusName(int intStatus) {
		// Case labels must stay distinct constants, so adding another constant equal to an
		// existing one, such as 133, will not compile. Unlisted codes come back as their decimal
		// text.
		switch (intStatus) {
		case BluetoothGatt.GATT_SUCCESS:
			return "SUCCESS";
		case GATT_ERROR:
			return "ERROR";
		case BluetoothGatt.GATT_READ_NOT_PERMITTED:
			return "READ_NOT_PERMITTED";
		case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
			return "WRITE_NOT_PERMITTED";
		case BluetoothGatt.GATT_FAILURE:
			return "FAILURE";
		case GATT_REQ_PREPARE_WRITE:
			return "REQ_PREPARE_WRITE";
		case GATT_INSUF_AUTHORIZATION:
			return "INSUF_AUTHORIZATION";
		case 13:
			return "INVALID_ATTRIBUTE_LENGTH";
		case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
			return "INSUFFICIENT_ENCRYPTION";
		case BluetoothGatt.GATT_CONNECTION_CONGESTED:
			return "CONNECTION_CONGESTED";
		case 5:
			return "INSUFFICIENT_AUTHENTICATION";
		case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
			return "REQUEST_NOT_SUPPORTED";
		case BluetoothGatt.GATT_INVALID_OFFSET:
			return "INVALID_OFFSET";
		default:
			return String.valueOf(intStatus);
		}
	}

	/**
	 * Helper method to return both service uuid's.
	 * 
	 * @return uuid array with both service uuid's
	 */
	public static UUID[] getServiceUUIDs() {
		// A new array is built on every call, so a caller may change it without affecting other
		// callers.
		return new UUID[] { 
				BleConfig.BLE_SERVICE_UUID_SRM,
				BleConfig.BLE_SERVICE_UUID_TEST 
		};
	}

	/**
	 * Utility function to convert a byte array to an boolean value (true /
	 * false). If a boolean is found in a byte array, it usually has 0x00
	 * (false) or 0x01 (true) appended to the array. Method will always grab the
	 * first byte of the array..
	 * 
	 * @param buffer
	 *            the byte array, has to have length ==1.
	 * @return true if the value is greater than 0.
	 */
	public static boolean getBoolean(byte[] buffer) {
		// Bytes are signed in Java, so only 0x01 to 0x7F give true. 0x00, 0x80 to 0xFF, null and
		// empty arrays all give false.
		return (buffer != null && buffer.length > 0) && buffer[0] > 0;
	}
	
	/**
	 * Utility function to convert a byte array to an Unsigned 8 bit Integer value. 
	 * Method will always grab the first byte of the array
	 * @param buffer array containing the single (unsigned) 8 bit int
	 * @return integer value of type UInt8 or '0' if the array contained no bytes
	 */
	public static int getUInt8(byte[] buffer) {
		// Masking with 0xFF undoes sign extension, so byte 0xFF gives 255, not -1.
		return (buffer != null && buffer.length > 0) ? buffer[0] & 0xFF : 0;
	}

	public static short[] getUInt8s(byte[] buffer) {
		final short[] result = new short[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			result[i] = (short) (buffer[i] & 0xFF);
		}
		return result;
	}
	
	/**
	 * Each value keeps its sign and lies in -128 to 127, so 0xFF gives -1. A null buffer throws
	 * NullPointerException.
	 */
	public static short[] getInt8s(byte[] buffer) {
		final short[] result = new short[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			result[i] = (short) buffer[i];
		}
		return result;
	}

	/**
	 * Utility function to convert a byte array to an Unsigned 8 bit Integer value at index. 
	 * Method grabs the byte at the given index of the array
	 * @param buffer array containing the (unsigned) 8 bit int
	 * @param index byte index
	 * @return integer value of type UInt8 or '0' if the array contained no byte at index
	 */
	@SuppressWarnings("unused")
	public static int getUInt8(byte[] buffer, int index) {
		// Returns 0 when buffer is null or index is at or past the end.
		return (buffer != null && buffer.length > index) ? buffer[index] & 0xFF : 0;
	}

	/**
	 * Helper to tranfer an signed int into an byte array.
	 * 
	 * @param intHi
	 *            integer (of 16 bit value).
	 * @return byte[] ready for transfer.
	 */
	public static byte[] getUInt16s(int... intHi) {
		// Each value takes two bytes, high byte first, and bits above 16 are dropped. 0x1234
		// writes {0x12, 0x34}, and 70000 (0x11170) writes {0x11, 0x70}.
		final byte[] byteArray = new byte[intHi.length * 2];
		for (int ai = 0, bi = 0; ai < intHi.length; ai++, bi += 2) {
			final long val = intHi[ai];
			byteArray[bi] = (byte) ((val >> 8) & 0xFF);
			byteArray[bi + 1] = (byte) ((val) & 0xFF);
		}
		return byteArray;
	}

	/**
	 * USE getUInt16 instead (see later on)
	 * Helper to convert a two byte array into a signed integer.
	 * 
	 * @param byteArray
	 *            the byte array, has to have length ==2.
	 * @param stateIndex
	 *            index to determine the start position in the bytreArray.
	 * @return the integer as int 16.
	 */
	public static int getInt16(byte[] byteArray, int stateIndex) {
		if (byteArray != null && byteArray.length > stateIndex + 1) {
			// Returns 0 unless two bytes exist from stateIndex on.
			return (byteArray[stateIndex] << 8) | (byteArray[stateIndex + 1] & 0xFF);
		}
		return 0;
	}

	/**
	 * Helper to convert a two byte array into a unsigned integer.
	 * 
	 * @param byteArray
	 *            the byte array, has to have length ==2.
	 * @param stateIndex
	 *            index to determine the start position in the byteArray.
	 * @return the integer as unsigned int 16.
	 */
	public static int getUInt16(byte[] byteArray, int stateIndex) {
		if (byteArray != null && byteArray.length > stateIndex + 1) {
			// Both bytes are masked, so the result is 0 to 65535, high byte first: {0x12, 0xAB}
			// gives 0x12AB = 4779.
			return ((byteArray[stateIndex] & 0xFF) << 8) | (byteArray[stateIndex + 1] & 0xFF);
		}
		return 0;
	}
	
	public static byte[] getUInt16sWithCommand(byte command, int... intHi) {
		// The command byte comes first, then two big-endian bytes per value, so the length is 1 +
		// 2n. With no values, only the command is present.
		final byte[] byteArray = new byte[1 + (intHi.length * 2)];
		byteArray[0] = command;
		for (int ai = 0, bi = 1; ai < intHi.length; ai++, bi += 2) {
			final long val = intHi[ai];
			byteArray[bi] = (byte) ((val >> 8) & 0xFF);
			byteArray[bi + 1] = (byte) ((val) & 0xFF);
		}
		return byteArray;
	}

	/**
	 * Helper to tranfer an array of longs into an byte array.
	 * 
	 * @param intHi
	 *            integer (of 32 bit value).
	 * @return byte[] ready for transfer.
	 */
	public static byte[] getUInt32s(Long... intHi) {
		// Each value takes four bytes, most significant first, and bits above 32 are dropped. A
		// null element throws NullPointerException when unboxed.
		final byte[] byteArray = new byte[intHi.length * 4];
		for (int ai = 0, bi = 0; ai < intHi.length; ai++, bi += 4) {
			final long val = intHi[ai];
			byteArray[bi] = (byte) ((val >> 24) & 0xFF);
			byteArray[bi + 1] = (byte) ((val >> 16) & 0xFF);
			byteArray[bi + 2] = (byte) ((val >> 8) & 0xFF);
			byteArray[bi + 3] = (byte) ((val) & 0xFF);
		}
		return byteArray;
	}

	public static byte[] getUInt32sWithCommand(byte command, Long... intHi) {
		final byte[] byteArray = new byte[1 + (intHi.length * 4)];
		byteArray[0] = command;
		for (int ai = 0, bi = 1; ai < intHi.length; ai++, bi += 4) {
			final long val = intHi[ai];
			byteArray[bi] = (byte) ((val >> 24) & 0xFF);
			byteArray[bi + 1] = (byte) ((val >> 16) & 0xFF);
			byteArray[bi + 2] = (byte) ((val >> 8) & 0xFF);
			byteArray[bi + 3] = (byte) ((val) & 0xFF);
		}
		return byteArray;
	}
	
	/**
	 * USE getUInt32 instead (see later on)
	 * Helper to convert a four byte array into a signed long value.
	 * 
	 * @param byteArray
	 *            the byte array, has to have length ==4.
	 * @param stateIndex
	 *            index to determine the start position in the bytreArray.
	 * @return the value as signed int 32.
	 */
	public static long getInt32(byte[] byteArray, int stateIndex) {
		if (byteArray != null && byteArray.length > stateIndex + 3) {
			// Returns 0 unless four bytes exist from stateIndex on.
			return ((long) byteArray[stateIndex] << 24) | ((long) (byteArray[stateIndex + 1] & 0xFF) << 16)
					| ((long) (byteArray[stateIndex + 2] & 0xFF) << 8) | ((long) (byteArray[stateIndex + 3] & 0xFF));
		} else {
			return 0;
		}
	}
	
	/**
	 * Helper to convert a four byte array into a unsigned long value.
	 * 
	 * @param byteArray
	 *            the byte array, has to have length ==4.
	 * @param stateIndex
	 *            index to determine the start position in the bytreArray.
	 * @return the value as unsigned int 32.
	 */
	public static long getUInt32(byte[] byteArray, int stateIndex) {
		if (byteArray != null && byteArray.length > stateIndex + 3) {
			// Each byte is masked and widened to long before shifting, so a set top bit stays
			// positive: {0xFF, 0x00, 0x00, 0x01} gives 4278190081.
			return ((long) (byteArray[stateIndex] & 0xFF) << 24) 
					| ((long) (byteArray[stateIndex + 1] & 0xFF) << 16)
					| ((long) (byteArray[stateIndex + 2] & 0xFF) << 8) 
					| ((long) (byteArray[stateIndex + 3] & 0xFF));
		} else {
			return 0;
		}		
	}
	
	public static long getUInt32LittleEndian(byte[] buffer, int stateIndex) {
		if (buffer != null && buffer.length > stateIndex + 3) {
			// The least significant byte comes first, the reverse of getUInt32: {0x01, 0x00, 0x00,
			// 0x00} gives 1.
			return (long) (buffer[stateIndex] & 0xFF) 
					| ((long) (buffer[stateIndex + 1] & 0xFF) << 8)
					| ((long) (buffer[stateIndex + 2] & 0xFF) << 16) 
					| ((long) (buffer[stateIndex + 3] & 0xFF) << 24);
		} else {
			return 0;
		}
	}
	
	public static Long[] getLongs(byte[] byteArray) {
		// Integer division drops 1 to 3 trailing bytes that do not fill a whole value. A null
		// array throws NullPointerException.
		final int length = byteArray.length / 4;
		final Long[] longArray = new Long[length];
		for (int vi = 0, bi = 0; vi < length; vi++, bi += 4) {
			// The first byte is unmasked and the shifts are done in int, so each result is the
			// signed 32-bit value: {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
			final long val = (byteArray[bi] << 24) | ((byteArray[bi + 1] & 0xFF) << 16) | ((byteArray[bi + 2] & 0xFF) << 8) | (byteArray[bi + 3] & 0xFF);
			longArray[vi] = val;
		}
		return longArray;
	}

	/**
	 * Helper to transfer bool into an byte array.
	 * 
	 * @param b
	 *            boolean (containing only 0x00 (false) and 0x01 (true).
	 * @return byte[] ready for transfer.
	 */
	public static byte[] getBoolean(boolean b) {
		return new byte[] { b ? (byte) 0x01 : (byte) 0x00 };
	}

	@SuppressWarnings("unused")
	public static byte[] getBooleanWithCommand(byte command, boolean boolVal) {
		final byte[] byteArray = new byte[2];
		byteArray[0] = command;
		byteArray[1] = boolVal ? (byte) 0x01 : (byte) 0x00;
		return byteArray;
	}

	/**
	 * Helper to transfer an int into an byte array.
	 * 
	 * @param intVal
	 *            one byte int from 0 - 255.
	 * @return byte[] ready for transfer.
	 */
	@SuppressWarnings("unused")
	public static byte[] getUInt8(int intVal) {
		// Only the low 8 bits are kept, so 256 becomes 0x00 and -1 becomes 0xFF.
		return new byte[] { (byte) (intVal & 0xff) };
	}

	/**
	 * Helper to transfer an int into an byte array.
	 * 
	 * @param intVal
	 *            one byte int from 0 - 255.
	 * @return byte[] ready for transfer.
	 */
	@SuppressWarnings("unused")
	public static byte[] getUInt8WithCommand(byte command, int intVal) {
		return new byte[] { command, (byte) (intVal & 0xff) };
	}

}
