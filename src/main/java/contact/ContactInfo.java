package contact;

import java.util.ArrayList;
import java.util.List;

/**
 * One phone contact as read from the Android contacts provider: its name, the name shown in the
 * list (set by the list page), its organizations, its phone numbers and the letter it is grouped
 * under in the A-Z list.
 */
public class ContactInfo {

    public long id;
    /** The contact's display name from the provider. */
    public String name;
    /** The name the contact list shows. */
    public String displayName;
    public String givenName;
    public String familyName;
    public List<Organization> organizations = new ArrayList<>();
    public List<String> phoneNumbers = new ArrayList<>();
    /** The A-Z letter (or "#") the list groups the contact under. */
    public String startWithWord;

    /** A company the contact belongs to. */
    public static class Organization {
        public String name;
        public String title;
    }
}
