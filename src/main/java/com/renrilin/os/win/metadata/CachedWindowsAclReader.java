/*
 * Reads a file's DACL through GetNamedSecurityInfo and turns each explicit allow or deny ACE into
 * a java.nio AclEntry whose principal is the resolved account name. SID-to-name lookups go through
 * one static Guava cache shared by all instances and bounded by configured size and age, so a SID
 * repeated across many files is resolved once per expiry. Any failure of the security call yields
 * an empty list, and the returned security descriptor is freed in every case.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.jna.OsUserUtility;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Windows ACL Reader with cache; cache evicted only by time and size based eviction.
 * 
 */
public class CachedWindowsAclReader {

    private static final Logger log = LoggerFactory.getLogger(CachedWindowsAclReader.class);
    /**
     * Built once at class load from Config, so changed size or expiry values take effect only
     * after a restart, matching requiresRestart.
     */
    private static final Cache<String, String> resolvedSids = CacheBuilder.newBuilder()
        .maximumSize(Config.CACHE_SIZE.getValueAsPrimitive())
        .expireAfterWrite(Config.CACHE_EXPIRE_AFTER_WRITE.getMillis(), TimeUnit.MILLISECONDS)
        .build();

    private final Win32JnaUtility jnaUtil;
    private final OsUserUtility userUtil;

    @PropertyContainer
    public static class Config {

        /**
         * Default of 1000 cached SID names.
         */
        @Property(name = "engine.winmetadata.aclcache.size", defaultValue = "1000", requiresRestart = true)
        @PropertyDescription("Windows ACL cache: max number of sids to cache")
        public static LongProperty CACHE_SIZE = LongProperty.create();

        /**
         * Default of 86400 seconds, one day, after an entry was written.
         */
        @Property(name = "engine.winmetadata.aclcache.expireAfterWriteSeconds", defaultValue = "86400", requiresRestart = true)
        @PropertyDescription("Windows ACL cache: always evict sids after <?> seconds")
        public static TimeProperty CACHE_EXPIRE_AFTER_WRITE = TimeProperty.create(TimeUnit.SECONDS);

    }

    /**
     * Default constructor.
     */
    public CachedWindowsAclReader() {
        this(new Win32JnaUtility(), new OsUserUtility());
    }

    /**
     * Custom constructor with general purpose utilities.
     */
    public CachedWindowsAclReader(Win32JnaUtility jnaUtil, OsUserUtility userUtil) {
        this.jnaUtil = jnaUtil;
        this.userUtil = userUtil;
    }

    public List<AclEntry> getAcls(File file) {
        PointerByReference ppSecurityDescriptor = new PointerByReference();
        // GetNamedSecurityInfo points ppDacl inside the security descriptor, so the ACL read from
        // it is valid only until that descriptor is freed in finally.
        PointerByReference ppDacl = new PointerByReference();
        try {
            // call api to get acl info from file system (object type 1 = file object)
            String filePath = jnaUtil.getPrefixedFilePath(file);
            int getNamedSecurityInfoResult = jnaUtil.GetNamedSecurityInfo(filePath, 1,
                WinNT.DACL_SECURITY_INFORMATION, null, null, ppDacl, null, ppSecurityDescriptor);
            // handle unexpected error (invalid file, invalid permissions, etc.)
            if (getNamedSecurityInfoResult != 0) {
                // Reports whether the file exists alongside the error code, which separates a
                // missing file from other failures.
                log.info("Unable to call GetNamedSecurityInfo.  result={}, exists={}, file={}",
                    getNamedSecurityInfoResult, file.exists(), filePath);
                // Returning from here still runs the finally block.
                return Collections.<AclEntry> emptyList();
            }
            // now we have the acl on the file, we need the size and how many
            // ACEs this acl has.
            WinNT.ACL acl = jnaUtil.getACLfromDACLPtr(ppDacl);
            short aclCount = acl.AceCount;
            // AceCount is only an upper bound on capacity; skipped ACEs leave the list shorter.
            List<AclEntry> aclEntries = new ArrayList<>(aclCount);
            for (WinNT.ACE_HEADER header : acl.getACEs()) {
                // only look for "allowed" and "denied" ACEs; ignore all the
                // other
                if (header.AceType != 0 && header.AceType != 1) {
                    continue;
                }
                // get information from ACE
                WinNT.ACCESS_ACEStructure ace = (WinNT.ACCESS_ACEStructure) header;
                WinNT.PSID psid = ace.getSID();
                // check for inheritance
                if ((ace.AceFlags & WinNT.INHERITED_ACE) != 0) {
                    if (log.isTraceEnabled()) {
                        AclEntryType aclType = ACLMappingUtil.windowsAceTypeToJavaAclEntryType(ace.AceType);
                        Set<AclEntryFlag> aclFlags = ACLMappingUtil.windowsAceFlagsToJavaAclEntryFlag(ace.AceFlags);
                        Set<AclEntryPermission> aclPermissions = ACLMappingUtil
                            .windowsAclMaskToJavaAclEntryPermissions(ace.Mask);
                        log.trace("Skipping ACE, info: type={} flags={} perms={} for file={}", aclType, aclFlags,
                            aclPermissions, filePath);
                    }
                    continue;
                }

                // The lambda runs only on a cache miss; the SID string is the key.
                Callable<String> workCallable = () -> userUtil.resolveDomainUserFromSid(psid);
                String cacheKey = ace.getSidString();
                String aclTrustee;
                try {
                    // Guava computes and stores the value on a miss and wraps checked exceptions
                    // from the callable in ExecutionException.
                    aclTrustee = resolvedSids.get(cacheKey, workCallable);
                } catch (ExecutionException e) {
                    // callable won't throw here
                    log.warn("Unable to execute resolveDomainUserFromSid as Callable", e);
                    // Fallback resolves the SID directly without touching the cache.
                    aclTrustee = userUtil.resolveDomainUserFromSid(ace.getSID());
                }
                AclEntryType aclType = ACLMappingUtil.windowsAceTypeToJavaAclEntryType(ace.AceType);
                Set<AclEntryFlag> aclFlags = ACLMappingUtil.windowsAceFlagsToJavaAclEntryFlag(ace.AceFlags);
                Set<AclEntryPermission> aclPermissions = ACLMappingUtil
                    .windowsAclMaskToJavaAclEntryPermissions(ace.Mask);
                // The principal carries only the resolved name; restore maps it back to a SID by
                // name lookup.
                ACLMappingUtil.WindowsPrincipal windowsPrincipal = new ACLMappingUtil.WindowsPrincipal(aclTrustee);
                log.trace("Read ACL info: type={} principal={} flags={} perms={} for file={}", aclType, windowsPrincipal,
                    aclFlags, aclPermissions, filePath);
                // create corresponding ACL for Java structures
                AclEntry aclEntry = AclEntry.newBuilder()
                    .setType(aclType)
                    .setFlags(aclFlags)
                    .setPermissions(aclPermissions)
                    .setPrincipal(windowsPrincipal)
                    .build();
                aclEntries.add(aclEntry);

            }
            return aclEntries;
        } finally {
            // Freeing the descriptor also releases the DACL, which lives inside it, so ppDacl is
            // not freed separately.
            jnaUtil.freeLocalMemory(ppSecurityDescriptor.getValue());
        }
    }

}
