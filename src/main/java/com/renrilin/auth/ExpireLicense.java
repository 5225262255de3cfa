package com.renrilin.auth;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A license that degrades to a base license once it has expired.
 * 
 * A license can be one of 3 types:
 * <ul>
 * <li>1. Base License - A license that has no expireTime set or a baseLicense set (It will not expire & will only have
 * 1 license state)
 * <li>2. Current/Expire Active License - A license that has an expireTime set in the future (They will have 2 license
 * sets at this point. One for the expirable license, & one for the baseLicense) This allows a degrading license
 * <li>3. Degraded - A license that has an ILicense value set & an expireTime < Now (The new license set to enforce will
 * be the baseLicense)
 * </ul>
 */
public class ExpireLicense extends License {
    private static final long serialVersionUID = 1615714430616098969L;
    private Long expireDate;
    private ILicense baseLicense;

    public ExpireLicense() {
        // Null expiry and no base license: this license never expires.
        this( new HashSet<String>(), null, null );
    }

    public ExpireLicense( final String... permissions ) {
        // Leaves expireDate null, so this never expires until setExpireDate is called.
        super( permissions );
    }

    public ExpireLicense( final Set<String> permissions ) {
        super( permissions );
    }

    public ExpireLicense( final Set<String> permissions, final Long expireDate ) {
        this( permissions, expireDate, null );
    }

    public ExpireLicense( final Set<String> permissions, final Long expireDate, final ILicense baseLicense ) {
        super( permissions );
        this.expireDate = expireDate;
        this.baseLicense = baseLicense;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthorized( final String requiredPermission ) {
        if ( !isExpired() ) {
            return super.isAuthorized( requiredPermission );
        } else if ( baseLicense != null ) {
            return baseLicense.isAuthorized( requiredPermission );
        }
        // Expired with no base license grants nothing.
        return false;
    }

    /**
     * @param perm
     * @return The License with the matching permission or null if it does not match one of the permission sets
     */
    public License getLicenseWithPermission( final String perm,
                                             final boolean checkExpired ) {
        // With checkExpired false the expiry is ignored and this license's own permissions answer.
        if ( checkExpired && isExpired() ) {
            if ( baseLicense != null ) {
                if ( baseLicense instanceof ExpireLicense ) {
                    // Follows the chain, since a base license may itself expire.
                    return ( (ExpireLicense) baseLicense ).getLicenseWithPermission( perm, checkExpired );
                }
                // A base license that is not a License here throws ClassCastException.
                return ( (License) baseLicense ).getLicenseWithPermission( perm );
            }
        } else {
            return super.getLicenseWithPermission( perm );
        }
        // Expired without a base license matches nothing.
        return null;
    }

    @Override
    public String getName() {
        // Expired without a base license still reports its own name, key and reference id.
        if ( baseLicense != null && isExpired() ) {
            return baseLicense.getName();
        }
        return super.getName();
    }

    @Override
    public String getKey() {
        if ( baseLicense != null && isExpired() ) {
            return baseLicense.getKey();
        }
        return super.getKey();
    }

    @Override
    public String getReferenceId() {
        if ( baseLicense != null && isExpired() ) {
            return baseLicense.getReferenceId();
        }
        return super.getReferenceId();
    }

    public boolean isExpired() {
        // Strictly before now: a license whose expireDate equals now is not yet expired.
        return expireDate != null && expireDate < Time.getNowInMillis();
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate( final Long expireDate ) {
        this.expireDate = expireDate;
    }

    public ILicense getBaseLicense() {
        return baseLicense;
    }

    public void setBaseLicense( final ILicense baseLicense ) {
        this.baseLicense = baseLicense;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( LangUtils.getClassShortName( getClass() ) ).append( "@" ).append( hashCode() ).append( "[ " );
        // Uses the getters so an expired license shows its base license's values.
        buffer.append( getReferenceId() );
        if ( LangUtils.hasValue( getKey() ) && !"0000000000000000".equals( getKey() ) ) {
            buffer.append( ", key=" + getKey() );
        }
        if ( expireDate != null ) {
            buffer.append( ", expireDate=" + Time.getTimeString( new Date( expireDate ) ) );
            if ( baseLicense != null ) {
                buffer.append( ", baseLicense=" + LangUtils.getClassShortName( baseLicense.getClass() ) + "=" );
            }
        }
        buffer.append( ", permissions=" + LangUtils.toString( getPermissions() ) );
        buffer.append( " ]" );
        return buffer.toString();
    }
}
