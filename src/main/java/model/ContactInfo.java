package model;

/**
 * An element of the address book as a contact: a user (type 2) with company, online state, forum
 * count and public note, or a group or forum the user follows.
 */
public class ContactInfo extends Element {
    public String company = "";
    public PublicNote publicNote;
    public String photoUrl;

    /** A note the user shows to everyone: its text and when it was written (ms). */
    public static class PublicNote {
        public String text;
        public long date;
    }

    public ContactInfo(int id, String name) {
        super(id, ContactInfoFactory.USER_TYPE, name);
    }

    public ContactInfo(int id, int type, String name) {
        super(id, type, name);
    }

    public int getUserId() {
        return id;
    }

    public boolean isOnline() {
        return status > 0;
    }

    public boolean hasPublicNote() {
        return publicNote != null && publicNote.text != null && publicNote.text.length() > 0;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /** The drawable shown while the user has no photo of his own. */
    public String getPhotoSource() {
        return "@drawable;vmg_contact_photo";
    }

    /** The icon of an online user. */
    public static String getDefaultPhotoName() {
        return "@drawable;vmg_status_online";
    }

    /** True when the user is in one of the contact groups. */
    public static boolean isInContacts(int userId) {
        for (Element group : ContactInfoFactory.getList(-1).elements) {
            if (((Element.ContactGroupItem) group).containsUser(userId)) return true;
        }
        return false;
    }

    /** The profile loaded from the server; null until asked for. */
    public Profile profile;
    /** The user's own group (department), when known. */
    public Element parentElement;
    /** Online state 2 is a user typing a message to us; 3 a live (streaming) user. */
    public boolean isTyping() {
        return status == 2;
    }

    public boolean isLive() {
        return status == 3;
    }

    /** The contact group the user is in, or null. */
    public Element getContactGroup() {
        for (Element group : ContactInfoFactory.getList(-1).elements) {
            if (((Element.ContactGroupItem) group).containsUser(id)) return group;
        }
        return null;
    }

    /** Online users get their status text refreshed every minute. */
    public boolean needsStatusUpdates() {
        return isOnline();
    }

    /** The header's status line: the company, or "в сети" while online; refreshed in seconds. */
    public HeaderInfo buildHeaderInfo() {
        String text = isOnline() ? "в сети" : (statusText != null && statusText.length() > 0 ? statusText : company);
        return new HeaderInfo(text == null ? "" : text, needsStatusUpdates() ? 60 : 0);
    }

    public static class HeaderInfo {
        public final String text;
        public final int refreshSeconds;

        public HeaderInfo(String text, int refreshSeconds) {
            this.text = text;
            this.refreshSeconds = refreshSeconds;
        }
    }

    public static class Profile {
        public boolean loaded;

        public boolean isLoaded() {
            return loaded;
        }

        /** The organizations, communities and groups the user is a member of, as the profile lists them. */
        public final ContactList memberships = new ContactList();

        public ContactList getMemberships() {
            return memberships;
        }
    }

    /** A user in the address book can be removed from it (else added): the page's contact option. */
    public boolean isDeletable() {
        return isInContacts(id);
    }

    /**
     * How many of the user's flags of the group (PrefsStorage, e.g. group 3) have come due: the
     * reminder (subtype 36) set on the user whose time has passed.
     */
    public int countOf(int group) {
        String time = prefs.PrefsStorage.getValues(util.FlagUtils.flagId(group, app.animation.ReminderController.SUBTYPE)).getString(String.valueOf(id), "");
        long seconds = text.StringUtils.parseLong(time, 0L);
        return seconds > 0 && seconds <= System.currentTimeMillis() / 1000L ? 1 : 0;
    }
}
