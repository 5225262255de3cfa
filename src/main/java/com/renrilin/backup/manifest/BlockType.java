/*
 * Packs a block's settings into one type byte: the low four bits hold an encryption code, and bit
 * 0x10 marks compression. Static helpers read and rewrite those bits.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish448;

public class BlockType {

	/**
	 * The encryption code is stored in the low four bits of the block type (values 0-15).
	 */
	public interface EncryptionCode {
		public static final byte MASK			= (byte) 0xF;		
		public static final byte NO_ENCRYPTION	= (byte) 0x0;
		public static final byte BLOWFISH_128	= (byte) 0x1;
		public static final byte BLOWFISH_448	= (byte) 0x2;
	}
	
	
	public static final byte UNKNOWN_TYPE					= (byte) 0xFF;
	
	public static final byte COMPRESS						= (byte) 0x10;
	
	public static final boolean isSet(byte type, short flag) {
		// A negative type byte, such as UNKNOWN_TYPE (0xFF, which is -1 as a byte), reports no
		// flag set.
		return type > -1 ? (type & flag) != 0 : false;
	}
	
	public static final byte setCompress(byte type) {
		return setFlag(type, BlockType.COMPRESS);
	}
	
	public static final boolean isCompressSet(byte type) {
		return BlockType.isSet(type, BlockType.COMPRESS);
	}
	
	public static final byte getEncryptionCode(byte type) {
		// Negative types also yield code 0, so they read as unencrypted.
		int encCode = type > -1 ? (type & EncryptionCode.MASK) : 0;
		return (byte) encCode;
	}
	
	public static final byte setEncryptionCode(byte type, byte encryptionCode) {
		// ~MASK clears the low four bits before the new code is ORed in. Example: type 0x11 with
		// code 0x2 gives 0x12. The code is not masked, so it must fit in four bits.
		return (byte) ((type & ~EncryptionCode.MASK) | encryptionCode);
	}
	
	public static final boolean isEncryptionEnabled(byte type) {
		byte encCode = getEncryptionCode(type);
		return encCode > 0; 
	}
	
	public static final boolean isBlowfish128(byte type) {
		byte encCode = getEncryptionCode(type);
		return encCode == EncryptionCode.BLOWFISH_128;
	}
	
	public static final boolean isBlowfish448(byte type) {
		byte encCode = getEncryptionCode(type);
		return encCode == EncryptionCode.BLOWFISH_448;
	}
	
	
	public static final byte setFlag(byte type, short flag) {
		return changeFlag(type, flag, true);
	}
	
	public static final byte clearFlag(byte type, short flag) {
		return changeFlag(type, flag, false);
	}
	
	private static final byte changeFlag(byte type, short flag, boolean add) {
		if(add) {
			type = (byte) (type | flag);
		} else {
			// Builds the inverse mask within 15 bits. Example: flag 0x10 becomes 0x7FEF, whose low
			// byte 0xEF clears only bit 4 after the cast.
			flag = (short) (flag ^ 0x7FFF);
			type = (byte) (type & flag);
		}
		
		return type;
	}
	
	
	public static final byte getEncryptionCode(Blowfish448 cipher) {
		return cipher.is448() ? EncryptionCode.BLOWFISH_448 : EncryptionCode.BLOWFISH_128;
	}
	
	
	
	/**
	 * Prints 1 << i for i from 0 to 14, then ~15 (-16) in decimal and in binary.
	 */
	public static void main(String[] args) {
		
		for(int i=0; i < 15; i++) {
			System.out.println(i + ": " + (1 << i));
		}
		
		int mask = 15;
		int comp = ~mask;
		System.out.println("comp: " + comp + "; " + Integer.toBinaryString(comp));
	}
}
