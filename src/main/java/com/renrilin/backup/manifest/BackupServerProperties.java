/*
 * Typed accessors over a backup archive's properties, storing each value as a string under the
 * keys grouped in Keys. The values cover the backup source's identity, scan usage counters,
 * maintenance and replace-manifest flags, allotted capacity and the stats of a running compaction.
 * Getters read through the inherited utils helper with fallbacks such as 0 or DEFAULT_CAPACITY,
 * and setters return this so calls can be chained. Identity values are copied in bulk to and from
 * BackupSourceIdentityProperties, and the security-key-type getter still reads the legacy
 * privateDataPassword flag when the newer key is missing.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

public final class BackupServerProperties extends BackupArchiveProperties {

	private static final long serialVersionUID = -2029975622820235400L;
	private static final Logger log = Logger.getLogger( BackupServerProperties.class.getName() );

	/**
	 * Used both as the initDefaults value and as the fallback when the allottedCapacity key is
	 * missing or unreadable.
	 */
	public static final long DEFAULT_CAPACITY = -1;

	/**
	 * Property names only; nested interfaces prefix usage, maintenance and compaction keys
	 * ("usage.", "maintenance.", "running.compact.") so each group stays separate in the stored
	 * file.
	 */
	private static interface Keys {

		// Identity attributes of the BackupSource.
		//	
		public interface BackupSourceIdentity {

			String username = "username";
			String email = "email";
			String orgName = "orgName";
			String orgId = "orgId";
			String parentOrgId = "parentOrgId";
			String userPassword = "userPassword";
			String guid = "guid";
			String targetGuid = "targetGuid";
			String securityKeyType = "securityKeyType";
			String privateKeyChecksum = "privateKeyChecksum";
			String dataKey = "dataKey";

			/**
			 * Still read by getSecurityKeyType as a fallback, and removed by every
			 * setSecurityKeyType call.
			 */
			@Deprecated
			String privateDataPassword = "privateDataPassword"; // Deprecated: Use securityKeyType
		}

		// Usage attributes of the BackupSource.
		//
		public interface BackupSourceUsage {

			String numFilesScanned = "usage.numFilesScanned";
			String numBytesScanned = "usage.numBytesScanned";
			String numRemainingFiles = "usage.numRemainingFiles";
			String numRemainingBytes = "usage.numRemainingBytes";
		}

		public interface Maintenance {

			String maintenanceRequired = "maintenance.required";
		}

		public interface RunningCompact {

			String lastCompactTimestamp = "running.compact.lastCompactTimestamp";
			String numBlocks = "running.compact.numBlocks";
			String numBlocksCompleted = "running.compact.numBlocksCompleted";
			String numBlocksToCompact = "running.compact.numBlocksToCompact";
			String numBlocksCompacted = "running.compact.numBlocksCompacted";
			String numBlocksFailedChecksum = "running.compact.numBlocksFailedChecksum";
			String bytesRemoved = "running.compact.bytesRemoved";
			String totalBytes = "running.compact.totalBytes";
		}

		String allottedCapacity = "allottedCapacity";
		String replaceManifest = "replaceManifest";
	}

	public BackupServerProperties( Properties props ) {
		super( props );
	}

	public BackupServerProperties( File propertiesFile ) {
		super( propertiesFile );
	}

	/**
	 * Writes "0" to the four usage counters through their setters, then hands over to the parent
	 * clear for everything else.
	 */
	@Override
	public void clear() {
		// reset backup source usage counters
		setNumFilesScanned( 0 );
		setNumBytesScanned( 0 );
		setNumRemainingFiles( 0 );
		setNumRemainingBytes( 0 );
		// clear the rest from properties
		super.clear();
	}

	@Override
	protected void initDefaults() {
		// The parent defaults are set first; these three keys are then written on top.
		super.initDefaults();
		// DEFAULT_CAPACITY is -1, so a new properties object starts with allottedCapacity set to
		// "-1".
		setAllottedCapacity( DEFAULT_CAPACITY );
		setReplaceManifest( false );
		setMaintenanceRequired( false );
	}

	public final long getAllottedCapacity() {
		return utils.getOptionalLong( Keys.allottedCapacity, DEFAULT_CAPACITY );
	}

	public final BackupServerProperties setAllottedCapacity( long allottedCapacity ) {
		setProperty( Keys.allottedCapacity, String.valueOf( allottedCapacity ) );
		return this;
	}

	public final String getUsername() {
		return getProperty( Keys.BackupSourceIdentity.username );
	}

	public final BackupServerProperties setUsername( String username ) {
		// Goes through setNotNullProperty, unlike setEmail, which takes null as a request to
		// remove its key.
		setNotNullProperty( Keys.BackupSourceIdentity.username, username );
		return this;
	}

	public final String getEmail() {
		return getProperty( Keys.BackupSourceIdentity.email );
	}

	public final BackupServerProperties setEmail( String email ) {
		// A null email removes the key, so a later getEmail sees it as absent.
		if( email != null )
			setProperty( Keys.BackupSourceIdentity.email, email );
		else
			remove( Keys.BackupSourceIdentity.email );
		return this;
	}

	public final String getOrgName() {
		return getProperty( Keys.BackupSourceIdentity.orgName );
	}

	public final BackupServerProperties setOrgName( String orgName ) {
		setNotNullProperty( Keys.BackupSourceIdentity.orgName, orgName );
		return this;
	}

	public final int getOrgId() {
		// An absent orgId or parentOrgId reads as 0, as do guid and targetGuid below.
		return utils.getOptionalInt( Keys.BackupSourceIdentity.orgId, 0 );
	}

	public final BackupServerProperties setOrgId( int orgId ) {
		setProperty( Keys.BackupSourceIdentity.orgId, String.valueOf( orgId ) );
		return this;
	}

	public final int getParentOrgId() {
		return utils.getOptionalInt( Keys.BackupSourceIdentity.parentOrgId, 0 );
	}

	public final BackupServerProperties setParentOrgId( int parentOrgId ) {
		setProperty( Keys.BackupSourceIdentity.parentOrgId, String.valueOf( parentOrgId ) );
		return this;
	}

	public final String getUserPassword() {
		return getProperty( Keys.BackupSourceIdentity.userPassword );
	}

	public final BackupServerProperties setUserPassword( String userPassword ) {
		setNotNullProperty( Keys.BackupSourceIdentity.userPassword, userPassword );
		return this;
	}

	public final long getGuid() {
		return utils.getOptionalLong( Keys.BackupSourceIdentity.guid, 0 );
	}

	public final BackupServerProperties setGuid( long guid ) {
		setProperty( Keys.BackupSourceIdentity.guid, String.valueOf( guid ) );
		return this;
	}

	public final long getTargetGuid() {
		return utils.getOptionalLong( Keys.BackupSourceIdentity.targetGuid, 0 );
	}

	public final BackupServerProperties setTargetGuid( long targetGuid ) {
		setProperty( Keys.BackupSourceIdentity.targetGuid, String.valueOf( targetGuid ) );
		return this;
	}

	public final SecurityKeyType getSecurityKeyType() {
		String val = getProperty( Keys.BackupSourceIdentity.securityKeyType );
		// The stored string must match a SecurityKeyType constant name exactly, because enum
		// valueOf throws IllegalArgumentException for any other text.
		if( LangUtils.hasValue( val ) )
			return SecurityKeyType.valueOf( val );
		// If we're reading legacy properties then return the SecurityKeyType based on the privateDataPassword flag.
		Boolean legacy = utils.getOptionalBoolean( Keys.BackupSourceIdentity.privateDataPassword );
		// Example: only privateDataPassword=true present gives PrivatePassword, false gives
		// AccountPassword, and with neither key set the result is null.
		if( legacy != null )
			return legacy ? SecurityKeyType.PrivatePassword : SecurityKeyType.AccountPassword;
		return null;
	}

	/**
	 * Always removes the legacy flag, even when passed null, so afterwards only the new key
	 * decides the type.
	 */
	public final BackupServerProperties setSecurityKeyType( SecurityKeyType securityKeyType ) {
		if( securityKeyType != null )
			setProperty( Keys.BackupSourceIdentity.securityKeyType, securityKeyType.name() );
		else
			remove( Keys.BackupSourceIdentity.securityKeyType );
		// Remove legacy property, new security key type supersedes it.
		remove( Keys.BackupSourceIdentity.privateDataPassword );
		return this;
	}

	public final MD5Value getPrivateKeyChecksum() {
		String val = getProperty( Keys.BackupSourceIdentity.privateKeyChecksum );
		// Stored as a hex string of the checksum bytes, the same form that setPrivateKeyChecksum
		// writes with asHex.
		if( LangUtils.hasValue( val ) )
			return new MD5Value( ByteArray.fromHex( val ) );
		return null;
	}

	public final BackupServerProperties setPrivateKeyChecksum( MD5Value privateKeyChecksum ) {
		if( privateKeyChecksum != null ) {
			String val = privateKeyChecksum.asHex();
			setProperty( Keys.BackupSourceIdentity.privateKeyChecksum, val );
		} else {
			remove( Keys.BackupSourceIdentity.privateKeyChecksum );
		}
		return this;
	}

	public final byte[] getDataKey() {
		String keyString = getProperty( Keys.BackupSourceIdentity.dataKey );
		if( LangUtils.hasValue( keyString ) )
			return Utf8.getBytes( keyString );
		return null;
	}

	public final BackupServerProperties setDataKey( byte[] dataKey ) {
		// Null and zero-length keys are both treated as no key and remove the property; getDataKey
		// then returns null.
		if( dataKey != null && dataKey.length > 0 ) {
			String keyString = Utf8.newString( dataKey );
			setProperty( Keys.BackupSourceIdentity.dataKey, keyString );
		} else {
			remove( Keys.BackupSourceIdentity.dataKey );
		}
		return this;
	}

	public final boolean isReplaceManifest() {
		// The boolean flags default to false when missing, matching the values initDefaults
		// writes.
		return utils.getOptionalBoolean( Keys.replaceManifest, false );
	}

	public final BackupServerProperties setReplaceManifest( boolean value ) {
		// Logged at info level with the properties' path on every call, including the one made by
		// initDefaults.
		log.info( "Setting REPLACE MANIFEST INDICATOR to " + value + ", " + getPath() );
		setProperty( Keys.replaceManifest, String.valueOf( value ) );
		return this;
	}

	public final boolean isMaintenanceRequired() {
		return utils.getOptionalBoolean( Keys.Maintenance.maintenanceRequired, false );
	}

	public final BackupServerProperties setMaintenanceRequired( boolean value ) {
		log.info( "Setting MAINT REQUIRED to " + value + ", " + getPath() );
		setProperty( Keys.Maintenance.maintenanceRequired, String.valueOf( value ) );
		return this;
	}

	/**
	 * Copies all eleven identity fields through the normal setters. Null rules still apply, so a
	 * null email or security key type removes its key, and the legacy privateDataPassword flag is
	 * always dropped.
	 */
	public final BackupServerProperties setFromBackupSourceIdentityProperties( BackupSourceIdentityProperties sp ) {
		setUsername( sp.getUsername() );
		setEmail( sp.getEmail() );
		setOrgName( sp.getOrgName() );
		setOrgId( sp.getOrgId() );
		setParentOrgId( sp.getParentOrgId() );
		setUserPassword( sp.getUserPassword() );
		setGuid( sp.getSourceGuid() );
		setTargetGuid( sp.getTargetGuid() );
		setSecurityKeyType( sp.getSecurityKeyType() );
		setPrivateKeyChecksum( sp.getPrivateKeyChecksum() );
		setDataKey( sp.getDataKey() );
		return this;
	}

	public final BackupSourceIdentityProperties getBackupSourceIdentityProperties() {
		// The reverse of setFromBackupSourceIdentityProperties: missing numeric keys come back as
		// 0, and a missing checksum or data key comes back as null.
		return new BackupSourceIdentityProperties( getUsername(), getEmail(), getOrgName(), getOrgId(), getParentOrgId(), getUserPassword(), getGuid(),
				getTargetGuid(), getSecurityKeyType(), getPrivateKeyChecksum(), getDataKey() );
	}

	// Backup source usage
	public final int getNumFilesScanned() {
		return utils.getOptionalInt( Keys.BackupSourceUsage.numFilesScanned, 0 );
	}

	public final BackupServerProperties setNumFilesScanned( int value ) {
		setProperty( Keys.BackupSourceUsage.numFilesScanned, String.valueOf( value ) );
		return this;
	}

	public final long getNumBytesScanned() {
		return utils.getOptionalLong( Keys.BackupSourceUsage.numBytesScanned, 0 );
	}

	public final BackupServerProperties setNumBytesScanned( long value ) {
		setProperty( Keys.BackupSourceUsage.numBytesScanned, String.valueOf( value ) );
		return this;
	}

	public final int getNumRemainingFiles() {
		return utils.getOptionalInt( Keys.BackupSourceUsage.numRemainingFiles, 0 );
	}

	public final BackupServerProperties setNumRemainingFiles( int value ) {
		setProperty( Keys.BackupSourceUsage.numRemainingFiles, String.valueOf( value ) );
		return this;
	}

	public final long getNumRemainingBytes() {
		return utils.getOptionalLong( Keys.BackupSourceUsage.numRemainingBytes, 0 );
	}

	public final BackupServerProperties setNumRemainingBytes( long value ) {
		setProperty( Keys.BackupSourceUsage.numRemainingBytes, String.valueOf( value ) );
		return this;
	}

	//
	// Compact
	//

	public final BackupArchiveProperties clearRunningCompactStats() {
		// Removes all eight running-compact keys, so a following getRunningCompactStats returns
		// stats with every value 0.
		remove( Keys.RunningCompact.lastCompactTimestamp );
		remove( Keys.RunningCompact.numBlocks );
		remove( Keys.RunningCompact.numBlocksCompleted );
		remove( Keys.RunningCompact.numBlocksToCompact );
		remove( Keys.RunningCompact.numBlocksCompacted );
		remove( Keys.RunningCompact.numBlocksFailedChecksum );
		remove( Keys.RunningCompact.bytesRemoved );
		remove( Keys.RunningCompact.totalBytes );
		return this;
	}

	public final BackupArchiveProperties setRunningCompactStats( CompactStats stats ) {
		// The timestamp is stored as a date through utils, while the seven counters are stored as
		// plain decimal strings.
		utils.setDateFromTime( Keys.RunningCompact.lastCompactTimestamp, stats.getLastCompactTimestamp() );
		setProperty( Keys.RunningCompact.numBlocks, String.valueOf( stats.getNumBlocks() ) );
		setProperty( Keys.RunningCompact.numBlocksCompleted, String.valueOf( stats.getNumBlocksCompleted() ) );
		setProperty( Keys.RunningCompact.numBlocksToCompact, String.valueOf( stats.getNumBlocksToCompact() ) );
		setProperty( Keys.RunningCompact.numBlocksCompacted, String.valueOf( stats.getNumBlocksCompacted() ) );
		setProperty( Keys.RunningCompact.numBlocksFailedChecksum, String.valueOf( stats.getNumBlocksFailedChecksum() ) );
		setProperty( Keys.RunningCompact.bytesRemoved, String.valueOf( stats.getBytesRemoved() ) );
		setProperty( Keys.RunningCompact.totalBytes, String.valueOf( stats.getTotalBytes() ) );
		return this;
	}

	public final CompactStats getRunningCompactStats() {
		// Each value falls back to 0 when its key is absent, so stats that were cleared or never
		// written read back as all zeros.
		long lastCompactTs = utils.getTimeFromDate( Keys.RunningCompact.lastCompactTimestamp, 0 );
		long numBlocks = utils.getOptionalLong( Keys.RunningCompact.numBlocks, 0 );
		long numBlocksCompleted = utils.getOptionalLong( Keys.RunningCompact.numBlocksCompleted, 0 );
		long numBlocksToCompact = utils.getOptionalLong( Keys.RunningCompact.numBlocksToCompact, 0 );
		long numBlocksCompacted = utils.getOptionalLong( Keys.RunningCompact.numBlocksCompacted, 0 );
		long numBlocksFailedChecksum = utils.getOptionalLong( Keys.RunningCompact.numBlocksFailedChecksum, 0 );
		long bytesRemoved = utils.getOptionalLong( Keys.RunningCompact.bytesRemoved, 0 );
		long totalBytes = utils.getOptionalLong( Keys.RunningCompact.totalBytes, 0 );
		return new CompactStats( lastCompactTs, numBlocks, numBlocksCompleted, numBlocksToCompact, numBlocksCompacted, numBlocksFailedChecksum, bytesRemoved,
				totalBytes );
	}

}
