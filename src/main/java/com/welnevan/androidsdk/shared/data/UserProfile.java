/*
 * Holds the patient's profile as read from JSON, with snake_case keys mapped onto Java fields
 * through @Json, and presents it both as a User and as text for each Field. The constructor fixes
 * the User type to Patient, and the get_ overrides answer from this class's own fields. Callers
 * pick a Field, show its title and read its value through getValueForField, which hands the two
 * list-valued entries to getListValueForField and joins them.
 */
package com.welnevan.androidsdk.shared.data;

import com.squareup.moshi.Json;
import com.welnevan.androidsdk.data.Dependent;
import com.welnevan.androidsdk.data.PayorPlan;
import com.welnevan.androidsdk.data.Stream;
import com.welnevan.androidsdk.data.User;
import com.welnevan.androidsdk.data.UserType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The signed-in patient's profile (GET profile). */
public class UserProfile extends User {
    public String id;
    @Json(name = "full_legal_name") public String fullLegalName;
    public String initials;
    /**
     * Starts as empty text rather than null, so a profile built without these values gives "" for
     * them, and getValueForField gives "" for GENDER, ZIP and PHONE.
     */
    @Json(name = "first_name") public String firstName = "";
    @Json(name = "last_name") public String lastName = "";
    @Json(name = "display_first_name") public String displayFirstName;
    public String pronouns;
    @Json(name = "gender_identity") public List<String> genderIdentity;
    @Json(name = "race_or_ethnicity") public List<String> raceOrEthnicity;
    public String gender = "";
    public String dob;
    public String email;
    public String zipcode = "";
    public String phone = "";
    @Json(name = "profile_image_url") public String profileImageUrl;
    @Json(name = "agree_to_marketing_push") public Boolean agreeToMarketingPush;
    @Json(name = "current_location") public String currentLocation;
    @Json(name = "max_dependent_registration_age") public Integer maxDependentRegistrationAge;
    public String pcp;
    public String allergies;
    public String medications;
    public String history;
    @Json(name = "payor_plan") public PayorPlan payorPlan;
    /**
     * Start as empty lists, so a profile built without these keys can be iterated without a null
     * check.
     */
    public List<Stream> streams = new ArrayList<>();
    public List<Dependent> dependents = new ArrayList<>();

    /** A profile value that the settings screens edit, with the title shown over its editor. */
    public enum Field {
        DISPLAY_FIRST_NAME("Preferred first name"),
        PRONOUNS("Pronouns"),
        GENDER_IDENTITY("Gender identity"),
        RACE_OR_ETHNICITY("Race or ethnicity"),
        MED_ALLERGIES("Allergies"),
        MED_MEDICATIONS("Medications"),
        MED_HISTORY("Medical history"),
        MED_PCP("Primary care provider"),
        GENDER("Sex"),
        EMAIL("Email"),
        DOB("Date of birth"),
        ZIP("Zip code"),
        PHONE("Phone number"),
        MARKETING_MESSAGES("Marketing messages");

        private final String title;

        Field(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Only the Patient type is passed to User; the name, id and image values come from the
     * overrides below, not from these constructor arguments.
     */
    public UserProfile() {
        super(null, null, null, UserType.Patient, null);
    }

    @Override public String get_id() { return id; }

    @Override public String get_initials() { return initials; }

    /**
     * The display name is the full legal name, so get_name and get_fullLegalName return the same
     * value.
     */
    @Override public String get_name() { return fullLegalName; }

    @Override public String get_profileImageUrl() { return profileImageUrl; }

    @Override public String get_pronouns() { return pronouns; }

    @Override public String get_fullLegalName() { return fullLegalName; }

    @Override public String get_displayFirstName() { return displayFirstName; }

    @Override public String get_firstName() { return firstName; }

    @Override public String get_lastName() { return lastName; }

    /** The value of a single-value field as text; list fields are joined with ", ". */
    public String getValueForField(Field field) {
        // Each of the 14 constants has a case, so default only returns null for a constant with no
        // case. For example, GENDER_IDENTITY holding ["Woman", "Nonbinary"] gives "Woman,
        // Nonbinary", and a null list gives "".
        switch (field) {
            case DISPLAY_FIRST_NAME: return displayFirstName;
            case PRONOUNS: return pronouns;
            case GENDER_IDENTITY:
            case RACE_OR_ETHNICITY: return String.join(", ", getListValueForField(field));
            case MED_ALLERGIES: return allergies;
            case MED_MEDICATIONS: return medications;
            case MED_HISTORY: return history;
            case MED_PCP: return pcp;
            case GENDER: return gender;
            case EMAIL: return email;
            case DOB: return dob;
            case ZIP: return zipcode;
            case PHONE: return phone;
            // A null Boolean stays null, not "false"; otherwise the result is "true" or "false".
            case MARKETING_MESSAGES: return agreeToMarketingPush == null ? null : agreeToMarketingPush.toString();
            default: return null;
        }
    }

    /**
     * Only GENDER_IDENTITY and RACE_OR_ETHNICITY have lists; any other field, or a null list,
     * gives an empty immutable list. A non-null list is returned as the profile's own instance, so
     * changes to it change the profile.
     */
    public List<String> getListValueForField(Field field) {
        List<String> values = field == Field.GENDER_IDENTITY ? genderIdentity
                : field == Field.RACE_OR_ETHNICITY ? raceOrEthnicity : null;
        return values == null ? Collections.<String>emptyList() : values;
    }
}
