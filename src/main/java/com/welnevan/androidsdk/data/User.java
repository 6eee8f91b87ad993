package com.welnevan.androidsdk.data;

/**
 * A person shown in the SDK (patient, dependent, message sender). Read in Kotlin as {@code user._id},
 * {@code user._name} ... and in getter form {@code get_id()}. Subclasses that carry more (profile,
 * dependent, participant) override the getters; the fields are transient so JSON never sees them.
 */
public class User {
    private final transient String id;
    private final transient String initials;
    private final transient String name;
    private final transient UserType type;
    private final transient String profileImageUrl;

    public User() {
        this(null, null, null, UserType.Patient, null);
    }

    public User(String id, String initials, String name, UserType type, String profileImageUrl) {
        this.id = id;
        this.initials = initials;
        this.name = name;
        this.type = type;
        this.profileImageUrl = profileImageUrl;
    }

    public String get_id() { return id; }

    public String get_initials() { return initials; }

    public String get_name() { return name; }

    public UserType get_type() { return type; }

    public String get_profileImageUrl() { return profileImageUrl; }

    public String get_pronouns() { return null; }

    public String get_fullLegalName() { return get_name(); }

    public String get_displayFirstName() { return null; }

    public String get_firstName() { return null; }

    public String get_lastName() { return null; }
}
