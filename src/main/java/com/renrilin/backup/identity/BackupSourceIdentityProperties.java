/*
 * Carries the identity values of a backup source: user, organization, password, source and target
 * ids, key type, private key checksum and data key. The constructor sets them once and getters
 * expose them. getChecksum folds every value into one byte buffer and digests it with MD5, so two
 * instances holding equal values give equal checksums. toString renders the values for logs,
 * masking the password and showing only the data key length.
 */
package com.renrilin.backup.identity;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class BackupSourceIdentityProperties implements Serializable
{
	private static final long serialVersionUID = 7862832822455601087L;

	private final String username;
	private final String email;
	private final String orgName;
	private final int orgId;
	private final int parentOrgId;
	private final String userPassword;
	private final long sourceGuid;
	private final long targetGuid;
	private final SecurityKeyType securityKeyType;
	private final MD5Value privateKeyChecksum;
	/**
	 * The constructor stores this array reference and getDataKey returns it, with no copy in
	 * between.
	 */
	private final byte[] dataKey;

	public BackupSourceIdentityProperties(String username, String email, String orgName, int orgId, int parentOrgId, String userPassword, long sourceGuid, long targetGuid, SecurityKeyType securityKeyType, MD5Value privateKeyChecksum, byte[] dataKey)
	{
		this.username = username;
		this.email = email;
		this.orgName = orgName;
		this.orgId = orgId;
		this.parentOrgId = parentOrgId;
		this.userPassword = userPassword;
		this.sourceGuid = sourceGuid;
		this.targetGuid = targetGuid;
		this.securityKeyType = securityKeyType;
		this.privateKeyChecksum = privateKeyChecksum;
		this.dataKey = dataKey;
	}

	public String getUsername()
	{
		return this.username;
	}

	public String getEmail()
	{
		return this.email;
	}

	public String getOrgName()
	{
		return orgName;
	}

	public int getOrgId()
	{
		return this.orgId;
	}

	public int getParentOrgId()
	{
		return this.parentOrgId;
	}

	public String getUserPassword()
	{
		return this.userPassword;
	}

	public long getSourceGuid()
	{
		return this.sourceGuid;
	}

	public long getTargetGuid()
	{
		return this.targetGuid;
	}

	public SecurityKeyType getSecurityKeyType()
	{
		return this.securityKeyType;
	}

	public MD5Value getPrivateKeyChecksum()
	{
		return this.privateKeyChecksum;
	}

	public byte[] getDataKey()
	{
		return dataKey;
	}

	/**
	 * Strings are encoded as UTF-8, ints and longs in ByteBuffer's default big-endian order, and
	 * the optional members follow. A null string contributes zero bytes, exactly as an empty
	 * string does.
	 */
	public final MD5Value getChecksum()
	{
		byte[] usernameData = username != null ? Utf8.getBytes(username) : new byte[0];
		byte[] emailData = email != null ? Utf8.getBytes(email) : new byte[0];
		byte[] orgNameData = orgName != null ? Utf8.getBytes(orgName) : new byte[0];
		byte[] userPasswordData = userPassword != null ? Utf8.getBytes(userPassword) : new byte[0];

		// Optional members only contribute bytes when present
		ByteBuffer b = ByteBuffer.allocate(usernameData.length + emailData.length + orgNameData.length + 4 + 4 + userPasswordData.length + 8 + 8 + (securityKeyType != null ? 1 : 0) + (privateKeyChecksum != null ? 16 : 0) + (dataKey != null ? dataKey.length : 0));
		// The capacity matches the bytes written here: 4 per int, 8 per long, 1 for the key type
		// id and 16 for the private key checksum. For example, username "bob" with null email,
		// null orgName, empty password and no optional members gives 3+4+4+8+8 = 27 bytes.
		b.put(usernameData);
		b.put(emailData);
		b.put(orgNameData);
		b.putInt(orgId);
		b.putInt(parentOrgId);
		b.put(userPasswordData);
		b.putLong(sourceGuid);
		b.putLong(targetGuid);
		if (securityKeyType != null)
		{
			b.put(securityKeyType.id());
		}
		if (privateKeyChecksum != null)
		{
			b.put(privateKeyChecksum.array());
		}
		if (dataKey != null)
		{
			b.put(dataKey);
		}
		b.flip();
		// MD5 runs over the whole backing array. The capacity equals the bytes written, so that
		// array holds exactly the values above and the flip has no effect on the result.
		return new MD5Value(MD5.generateChecksum(b.array()));
	}

	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("BackupSourceIdentityProperties[");
		buffer.append("username = ").append(username);
		buffer.append(", email = ").append(email);
		buffer.append(", orgName = ").append(orgName);
		buffer.append(", orgId = ").append(orgId);
		buffer.append(", parentOrgId = ").append(parentOrgId);
		// A set password always prints as ****, so its value does not appear in toString output. A
		// null password prints as null.
		buffer.append(", userPassword = ").append(userPassword != null ? "****" : null);
		buffer.append(", sourceGuid = ").append(sourceGuid);
		buffer.append(", targetGuid = ").append(targetGuid);
		buffer.append(", securityKeyType = ").append(securityKeyType);
		buffer.append(", privateKeyChecksum = ").append(privateKeyChecksum);
		// A null data key prints length 0, the same as an empty one.
		buffer.append(", dataKey.length = ").append(dataKey != null ? dataKey.length : 0);
		buffer.append("]");
		return buffer.toString();
	}
}
