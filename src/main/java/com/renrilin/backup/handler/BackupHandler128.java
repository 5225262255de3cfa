/*
 * BackupHandler variant with handler id 0 whose cipher is the 128-bit Blowfish taken from the
 * handler environment.
 */
package com.renrilin.backup.handler;

import com.renrilin.crypto.Blowfish128;

public class BackupHandler128 extends BackupHandler {
	public static final short DEFAULT_128_BIT_HANDLER_ID = 0;

	@Override
	public short getHandlerId() {
		return DEFAULT_128_BIT_HANDLER_ID;
	}

	@Override
	public Blowfish128 getCipher() {
		return env.getCipher128();
	}

}
