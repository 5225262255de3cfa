package com.renrilin.auth;

import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class License implements ILicense {
    private static final long serialVersionUID = -3663573021611479788L;
    private String name;
    private String key;
    private String referenceId;

    public interface Permission {
        public static final String SUPERUSER = "SUPERUSER";
    }

    /**
     * A set, so duplicate permissions collapse into one.
     */
    private final Set<String> permissions = new HashSet<String>();

    public License() {
    }

    public License( final Set<String> permissions ) {
        // Copies the given set; later changes to the caller's set do not affect this license.
        this.permissions.addAll( permissions );
    }

    public License( final String... perms ) {
        addPermissions( perms );
    }

    public void addPermissions( final String... permissions ) {
        for ( String perm : permissions ) {
            this.permissions.add( perm );
        }
    }

    public void removePermissions( final String... permissions ) {
        for ( String perm : permissions ) {
            this.permissions.remove( perm );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthorized( final String requiredPermission ) {
        // An empty license grants nothing, not even when the required permission is empty.
        if ( permissions.size() == 0 ) {
            return false;
        }

        // return true if superuser, or requiredPermission exactly matches userPermissionName, or
        // userPermissionName is a "parent" of requiredPermission
        for ( String permission : permissions ) {
            String userPermissionName = permission;
            // Null or empty entries are skipped so they cannot match by prefix.
            if ( !LangUtils.hasValue( userPermissionName ) ) {
                continue;
            }

            // SUPERUSER grants every permission.
            if ( Permission.SUPERUSER.equals( userPermissionName ) ) {
                return true;
            }

            // first check for exact match
            if ( requiredPermission.equals( userPermissionName ) ) {
                return true;
            }

            // and then check for sub permission
            if ( requiredPermission.startsWith( userPermissionName + "." ) ) {
                return true;
            }

        }

        return false;

    }

    /**
     * @param perm
     * @return The License with the matching permission or null if it does not match one of the permission sets
     */
    public License getLicenseWithPermission( final String perm ) {
        // Same matching rules as isAuthorized; change both together.
        if ( permissions.size() == 0 ) {
            return null;
        }

        // return this if superuser, or perm exactly matches userPermissionName, or
        // userPermissionName is a "parent" of perm
        for ( String permission : permissions ) {
            String userPermissionName = permission;
            if ( !LangUtils.hasValue( userPermissionName ) ) {
                continue;
            }

            if ( Permission.SUPERUSER.equals( userPermissionName ) ) {
                return this;
            }

            // first check for exact match
            if ( perm.equals( userPermissionName ) ) {
                return this;
            }

            // and then check for sub permission
            if ( perm.startsWith( userPermissionName + "." ) ) {
                return this;
            }

        }
        return null;
    }

    /**
     * @return Returns a copy of the permissions.
     */
    public List<String> getPermissions() {
        // Order is undefined because the backing set is a HashSet.
        return new ArrayList<String>( permissions );
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name to set.
     */
    public void setName( final String name ) {
        this.name = name;
    }

    /**
     * @return Returns the key.
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key The key to set.
     */
    public void setKey( final String key ) {
        this.key = key;
    }

    /**
     * @return the referenceId
     */
    public String getReferenceId() {
        return referenceId;
    }

    /**
     * @param referenceId the referenceId to set
     */
    public void setReferenceId( final String referenceId ) {
        this.referenceId = referenceId;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( LangUtils.getClassShortName( getClass() ) ).append( "@" ).append( hashCode() ).append( "[ " );
        buffer.append( referenceId );
        if ( LangUtils.hasValue( getKey() ) && !"0000000000000000".equals( getKey() ) ) {
            buffer.append( ", key=" + key );
        }
        buffer.append( ", permissions=" + LangUtils.toString( getPermissions() ) );
        buffer.append( " ]" );
        return buffer.toString();
    }
}
