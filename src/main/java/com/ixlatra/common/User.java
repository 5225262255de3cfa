/*
 * Serializable user record with plain fields for identity, names, organisation ids, friendship
 * status and offered space. A Properties map holds the nickname, friendship initiator, space
 * request, key lock, auto offer and Twitter name, and it is reached only through getProperty and
 * setProperty. The is* methods derive booleans from the status code or from property text.
 * toProperty flattens all values into one comma separated line, clone copies the properties map,
 * and equals and hashCode rest on userId alone.
 */
package com.ixlatra.common;

import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Properties;

/**
 * A user of the social network as the CPC sends it: the logged in user and the friends. The
 * friendship state is a status code (invited, accepted, declined); the values that are not kept in
 * their own fields live in the properties, so they survive the XML copy in the config.
 */
public class User implements ICPCApi, Serializable, Cloneable {

    /**
     * Separator between values in toProperty; writeNext turns any comma inside a text value into a
     * space, so the comma cannot shift later values.
     */
    public static final String PROPERTY_SEP = ",";

    private static final long serialVersionUID = -1974162960115549462L;

    /**
     * Friendship status codes.
     */
    public interface FriendshipStatus {
        /**
         * Stored in friendshipStatus; isInvited, isAccepted and isDeclined compare against these,
         * so any other code or null makes all three false.
         */
        String INVITED = "I";
        String ACCEPTED = "A";
        String DECLINED = "D";
    }

    /**
     * Codes of a friend's request for backup space on this user's computers.
     */
    public interface RequestSpaceCode {
        /**
         * Stored as the requestSpaceCode property; only REQUESTED makes isRequestForSpace true.
         */
        String REQUESTED = "R";
        String ACCEPTED = "A";
        String DECLINED = "D";
    }

    /**
     * Keys of the values kept in the properties.
     */
    public interface Property {
        String NICKNAME = "nickname";
        String FRIENDSHIP_INITIATOR = "friendshipInitiator";
        String REQUEST_SPACE_CODE = "requestSpaceCode";
        String LOCKED_SECURITY_KEY = "lockedSecurityKey";
        String AUTO_OFFER_SELF = "autoOfferSelf";
        String TWITTER_SCREEN_NAME = "twitterScreenName";
    }

    /**
     * The only value equals and hashCode use, so users with the same id are equal whatever their
     * other fields hold.
     */
    private int userId;
    private String username;
    private String email;
    private String firstName;
    private String lastName;
    private String orgName;
    private int orgId;
    private int parentOrgId;
    private String friendshipStatus;
    private boolean offered;
    private long offeredBytes;
    /**
     * Created here but can still be null, for example after deserializing data that lacks the
     * field, because field initializers do not run then; hence every access goes through
     * getProperties.
     */
    private Properties properties = new Properties();

    /**
     * Set locally when the username comes from the authority location in the config; not sent.
     */
    private transient boolean usernameFromAuthorityLocationConfig;

    public User() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(int parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public String getNickname() {
        return getProperty(Property.NICKNAME);
    }

    /**
     * First and last name, either may be missing; empty when neither is known.
     */
    private String getFullName() {
        final StringBuilder sb = new StringBuilder();
        if (LangUtils.hasValue(firstName)) {
            sb.append(firstName);
        }
        if (LangUtils.hasValue(lastName)) {
            // A space is added only when a first name came before it: first "Ann" and last "Lee"
            // give "Ann Lee", while last "Lee" alone gives "Lee".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(lastName);
        }
        return sb.toString();
    }

    /**
     * The nickname, else the full name, else the username, else the email.
     */
    public String getDisplayName() {
        // A nickname wins even over a full name; with no nickname, first name "Ann" and no last
        // name, the result is "Ann".
        if (LangUtils.hasValue(getNickname())) {
            return getNickname();
        }
        final String fullName = getFullName();
        if (LangUtils.hasValue(fullName)) {
            return fullName;
        }
        if (LangUtils.hasValue(username)) {
            return username;
        }
        // Returned whatever it holds, so the result is null when email is null and nothing before
        // it has a value.
        return email;
    }

    public String getFriendshipStatus() {
        return friendshipStatus;
    }

    public void setFriendshipStatus(String friendshipStatus) {
        this.friendshipStatus = friendshipStatus;
    }

    public boolean isInvited() {
        // Comparing from the constant side makes a null status yield false instead of throwing.
        return FriendshipStatus.INVITED.equals(friendshipStatus);
    }

    public boolean isAccepted() {
        return FriendshipStatus.ACCEPTED.equals(friendshipStatus);
    }

    public boolean isDeclined() {
        return FriendshipStatus.DECLINED.equals(friendshipStatus);
    }

    /**
     * True when this user (not the logged in one) started the friendship.
     */
    public boolean isFriendshipInitiator() {
        // parseBoolean gives false for a missing property and for any text other than "true" (case
        // ignored).
        return Boolean.parseBoolean(getProperty(Property.FRIENDSHIP_INITIATOR));
    }

    /**
     * A null code removes the property, so isRequestForSpace turns false.
     */
    public void setRequestSpaceCode(String code) {
        setProperty(Property.REQUEST_SPACE_CODE, code);
    }

    /**
     * True while this user asks for backup space and no answer was given.
     */
    public boolean isRequestForSpace() {
        return RequestSpaceCode.REQUESTED.equals(getProperty(Property.REQUEST_SPACE_CODE));
    }

    /**
     * Does the logged in user offer backup space to this user?
     */
    public boolean isOffered() {
        return offered;
    }

    public void setOffered(boolean offered) {
        this.offered = offered;
    }

    public long getOfferedBytes() {
        return offeredBytes;
    }

    public void setOfferedBytes(long offeredBytes) {
        this.offeredBytes = offeredBytes;
    }

    public boolean isLockedSecurityKey() {
        return Boolean.parseBoolean(getProperty(Property.LOCKED_SECURITY_KEY));
    }

    /**
     * Null when the user never chose; callers then decide the default.
     */
    public Boolean isAutoOfferSelf() {
        // Three states: an absent property gives null, "true" in any case gives TRUE, and anything
        // else gives FALSE.
        final String value = getProperty(Property.AUTO_OFFER_SELF);
        return value != null ? Boolean.valueOf(value) : null;
    }

    public String getTwitterScreenName() {
        return getProperty(Property.TWITTER_SCREEN_NAME);
    }

    public boolean isTwitterEnabled() {
        // Depends only on the twitterScreenName property having a value.
        return LangUtils.hasValue(getTwitterScreenName());
    }

    public boolean isUsernameFromAuthorityLocationConfig() {
        return usernameFromAuthorityLocationConfig;
    }

    public void setUsernameFromAuthorityLocationConfig(boolean value) {
        this.usernameFromAuthorityLocationConfig = value;
    }

    public Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
        }
        return properties;
    }

    private String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    /**
     * A null value removes the property.
     */
    private void setProperty(String key, String value) {
        // Properties rejects null values (Hashtable put throws NullPointerException), so a null
        // value is turned into a removal.
        if (value == null) {
            getProperties().remove(key);
        } else {
            getProperties().setProperty(key, value);
        }
    }

    /**
     * All values as one comma separated line, the properties last; two users with the same line
     * hold the same values. Commas in text values become spaces.
     */
    public String toProperty() {
        // The order is userId, username, email, firstName, lastName, orgName, orgId, parentOrgId,
        // friendshipStatus, offered, offeredBytes, then the properties. User 7 named "bob" with
        // status "A", the other texts null, ids and bytes 0 and offered false gives
        // "7,bob,,,,,0,0,A,false,0," followed by the properties text.
        final StringBuffer flat = new StringBuffer();
        flat.append(userId);
        writeNext(flat, username);
        writeNext(flat, email);
        writeNext(flat, firstName);
        writeNext(flat, lastName);
        writeNext(flat, orgName);
        flat.append(PROPERTY_SEP).append(orgId);
        flat.append(PROPERTY_SEP).append(parentOrgId);
        writeNext(flat, friendshipStatus);
        writeNext(flat, String.valueOf(offered));
        writeNext(flat, String.valueOf(offeredBytes));
        // must be last ---
        flat.append(PROPERTY_SEP).append(AppUtil.toString(getProperties()));
        return flat.toString();
    }

    private static void writeNext(StringBuffer flat, String value) {
        flat.append(PROPERTY_SEP);
        // The separator is always written, so a null or valueless field still takes its position
        // as an empty slot.
        if (LangUtils.hasValue(value)) {
            // ", " is replaced before single commas, so "Lee, Ann" becomes "Lee Ann" rather than
            // "Lee  Ann"; the next line then turns "a,b" into "a b".
            value = value.replaceAll(PROPERTY_SEP + " ", " ");
            value = value.replaceAll(PROPERTY_SEP, " ");
            // The replacement text escapes each brace and the bang, so "A|B" becomes "A{!}B".
            value = value.replaceAll("\\|", "\\{\\!\\}"); // escape the pipe
            flat.append(value);
        }
    }

    /**
     * The properties are copied, so changing the clone's properties leaves this user unchanged.
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies fields shallowly, so without the next two lines both users would
            // share one Properties map.
            final User user = (User) super.clone();
            user.properties = new Properties();
            user.properties.putAll(getProperties());
            return user;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof User) && ((User) o).userId == userId;
    }

    @Override
    public int hashCode() {
        return userId;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("[");
        b.append("userId=").append(userId);
        b.append(", username=").append(username);
        b.append(", displayName=").append(getDisplayName());
        b.append(", orgId=").append(orgId);
        b.append(", friendshipStatus=").append(friendshipStatus);
        b.append(", offered=").append(offered);
        b.append(", offeredBytes=").append(offeredBytes);
        b.append(", properties=").append(properties);
        b.append("]");
        return b.toString();
    }
}
