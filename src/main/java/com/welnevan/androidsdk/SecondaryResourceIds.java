/*
 * Gives int values stable field names: literal values in letter-and-suffix groups, then copies of
 * R.string entries, with more R.string copies after the settings marker. The literal fields are
 * compile-time constants that callers inline when they compile. The R.string copies take R's
 * values when this class initializes; R is resolved from this same package because there is no
 * import. Only static final fields appear, so the class holds no mutable state.
 */
package com.welnevan.androidsdk;

/**
 * No constructor is declared, so the default public one exists, though no field needs an instance.
 */
public final class SecondaryResourceIds
{

    /**
     * The upper-letter base group rises from A at 2131820700 to Z at 2131820826 in uneven steps,
     * for example 10 from A to B and 26 from F to G, so values cannot be derived from the letter.
     */
    public static final int otherIdUpperA = 2131820700;
    /**
     * Upper-letter fields carry only a 0 suffix. These run from 2131820958 (A0) to 2131821117
     * (Z0), all above every lower 0 value.
     */
    public static final int otherIdUpperA0 = 2131820958;

    public static final int otherIdUpperB = 2131820710;
    public static final int otherIdUpperB0 = 2131820959;

    public static final int otherIdUpperC = 2131820722;
    public static final int otherIdUpperC0 = 2131820993;

    public static final int otherIdUpperD = 2131820738;
    public static final int otherIdUpperD0 = 2131821017;

    public static final int otherIdUpperE = 2131820740;
    public static final int otherIdUpperE0 = 2131821028;

    public static final int otherIdUpperF = 2131820741;
    public static final int otherIdUpperF0 = 2131821030;

    public static final int otherIdUpperG = 2131820767;
    public static final int otherIdUpperG0 = 2131821032;

    public static final int otherIdUpperH = 2131820768;
    public static final int otherIdUpperH0 = 2131821061;

    public static final int otherIdUpperI = 2131820771;
    public static final int otherIdUpperI0 = 2131821062;

    public static final int otherIdUpperJ = 2131820778;
    public static final int otherIdUpperJ0 = 2131821063;

    public static final int otherIdUpperK = 2131820779;
    public static final int otherIdUpperK0 = 2131821064;

    public static final int otherIdUpperL = 2131820780;
    public static final int otherIdUpperL0 = 2131821067;

    public static final int otherIdUpperM = 2131820781;
    public static final int otherIdUpperM0 = 2131821068;

    public static final int otherIdUpperN = 2131820782;
    public static final int otherIdUpperN0 = 2131821069;

    public static final int otherIdUpperO = 2131820783;
    public static final int otherIdUpperO0 = 2131821071;

    public static final int otherIdUpperP = 2131820784;
    public static final int otherIdUpperP0 = 2131821074;

    public static final int otherIdUpperQ = 2131820785;
    public static final int otherIdUpperQ0 = 2131821077;

    public static final int otherIdUpperR = 2131820808;
    public static final int otherIdUpperR0 = 2131821078;

    public static final int otherIdUpperS = 2131820809;
    public static final int otherIdUpperS0 = 2131821079;

    public static final int otherIdUpperT = 2131820813;
    public static final int otherIdUpperT0 = 2131821081;

    public static final int otherIdUpperU = 2131820814;
    public static final int otherIdUpperU0 = 2131821083;

    public static final int otherIdUpperV = 2131820822;
    public static final int otherIdUpperV0 = 2131821091;

    public static final int otherIdUpperW = 2131820823;
    public static final int otherIdUpperW0 = 2131821093;

    public static final int otherIdUpperX = 2131820824;
    public static final int otherIdUpperX0 = 2131821115;

    public static final int otherIdUpperY = 2131820825;
    public static final int otherIdUpperY0 = 2131821116;

    public static final int otherIdUpperZ = 2131820826;
    public static final int otherIdUpperZ0 = 2131821117;


    /**
     * The lower-letter base values run from 2131820574 to 2131820699, ending one below
     * otherIdUpperA (2131820700), so the lower base band lies wholly below the upper one.
     */
    public static final int otherIdLowerA = 2131820574;
    /**
     * The lower 0 values start at 2131820827, one above otherIdUpperZ (2131820826), and end with
     * z0 at 2131820953.
     */
    public static final int otherIdLowerA0 = 2131820827;
    /**
     * Only letters a through l carry a 1 suffix, from 2131821118 to 2131821136, starting one above
     * otherIdUpperZ0 (2131821117). Letters m through z stop at 0, so a name such as otherIdLowerM1
     * does not compile.
     */
    public static final int otherIdLowerA1 = 2131821118;

    public static final int otherIdLowerB = 2131820579;
    public static final int otherIdLowerB0 = 2131820828;
    public static final int otherIdLowerB1 = 2131821121;

    public static final int otherIdLowerC = 2131820584;
    public static final int otherIdLowerC0 = 2131820839;
    public static final int otherIdLowerC1 = 2131821122;

    public static final int otherIdLowerD = 2131820589;
    public static final int otherIdLowerD0 = 2131820846;
    public static final int otherIdLowerD1 = 2131821123;

    public static final int otherIdLowerE = 2131820591;
    public static final int otherIdLowerE0 = 2131820847;
    public static final int otherIdLowerE1 = 2131821124;

    public static final int otherIdLowerF = 2131820592;
    public static final int otherIdLowerF0 = 2131820848;
    public static final int otherIdLowerF1 = 2131821125;

    public static final int otherIdLowerG = 2131820593;
    public static final int otherIdLowerG0 = 2131820849;
    public static final int otherIdLowerG1 = 2131821126;

    public static final int otherIdLowerH = 2131820595;
    public static final int otherIdLowerH0 = 2131820850;
    public static final int otherIdLowerH1 = 2131821128;

    public static final int otherIdLowerI = 2131820596;
    public static final int otherIdLowerI0 = 2131820894;
    public static final int otherIdLowerI1 = 2131821129;

    public static final int otherIdLowerJ = 2131820597;
    public static final int otherIdLowerJ0 = 2131820895;
    public static final int otherIdLowerJ1 = 2131821130;

    public static final int otherIdLowerK = 2131820620;
    public static final int otherIdLowerK0 = 2131820896;
    public static final int otherIdLowerK1 = 2131821131;

    public static final int otherIdLowerL = 2131820632;
    public static final int otherIdLowerL0 = 2131820897;
    public static final int otherIdLowerL1 = 2131821136;

    public static final int otherIdLowerM = 2131820661;
    public static final int otherIdLowerM0 = 2131820906;

    public static final int otherIdLowerN = 2131820662;
    public static final int otherIdLowerN0 = 2131820915;

    public static final int otherIdLowerO = 2131820674;
    public static final int otherIdLowerO0 = 2131820916;

    public static final int otherIdLowerP = 2131820676;
    public static final int otherIdLowerP0 = 2131820920;

    public static final int otherIdLowerQ = 2131820677;
    public static final int otherIdLowerQ0 = 2131820923;

    public static final int otherIdLowerR = 2131820682;
    public static final int otherIdLowerR0 = 2131820924;

    public static final int otherIdLowerS = 2131820683;
    public static final int otherIdLowerS0 = 2131820928;

    public static final int otherIdLowerT = 2131820684;
    public static final int otherIdLowerT0 = 2131820931;

    public static final int otherIdLowerU = 2131820687;
    public static final int otherIdLowerU0 = 2131820936;

    public static final int otherIdLowerV = 2131820691;
    public static final int otherIdLowerV0 = 2131820938;

    public static final int otherIdLowerW = 2131820692;
    public static final int otherIdLowerW0 = 2131820939;

    public static final int otherIdLowerX = 2131820696;
    public static final int otherIdLowerX0 = 2131820946;

    public static final int otherIdLowerY = 2131820697;
    public static final int otherIdLowerY0 = 2131820948;

    /**
     * The five bands (lower base, upper base, lower 0, upper 0, lower 1) follow one another
     * without overlap, and each rises with the letter. So no two literal fields here share a
     * value, which switch statements using them as case labels need in order to compile.
     */
    public static final int otherIdLowerZ = 2131820699;
    public static final int otherIdLowerZ0 = 2131820953;
    /**
     * From here each field copies the R.string entry of the same name. These are constant
     * expressions only if R's fields are, which decides whether they may be switch case labels.
     * Removing an entry from R stops this class from compiling.
     */
    public static final int supportEmailText = R.string.supportEmailText;
    public static final int supportText = R.string.supportText;
    public static final int listHeaderWithName = R.string.listHeaderWithName;
    public static final int listHeader = R.string.listHeader;
    public static final int patientSelectorAnnouncement = R.string.patientSelectorAnnouncement;
    public static final int patientPickerHeader = R.string.patientPickerHeader;
    public static final int patientPickerTitle = R.string.patientPickerTitle;
    public static final int queue_status_verify_action = R.string.queue_status_verify_action;
    public static final int queue_status_unassigned_action = R.string.queue_status_unassigned_action;
    public static final int ask_location_placeholder_code = R.string.ask_location_placeholder_code;
    public static final int ask_location_selection_required = R.string.ask_location_selection_required;
    public static final int ask_location_subtitle_question = R.string.ask_location_subtitle_question;
    public static final int ask_location_subtitle_dependent = R.string.ask_location_subtitle_dependent;
    public static final int ask_location_subtitle_guarantor = R.string.ask_location_subtitle_guarantor;
    public static final int ask_location_name_text = R.string.ask_location_name_text;
    public static final int encounter_dismiss = R.string.encounter_dismiss;
    public static final int encounter_transfer = R.string.encounter_transfer;
    public static final int encounter_cancel = R.string.encounter_cancel;
    public static final int encounter_progress = R.string.encounter_progress;
    public static final int empty_stream_header_name = R.string.empty_stream_header_name;
    public static final int default_error_title = R.string.default_error_title;
    public static final int default_error_body = R.string.default_error_body;
    public static final int logged_out_error_title = R.string.logged_out_error_title;
    public static final int logged_out_error_body = R.string.logged_out_error_body;

    // settings
    public static final int permissionsRequired = R.string.permissionsRequired;
    /**
     * The settings strings also mirror R.string one-to-one by name. profileSaved and
     * profileSaveSucceeded are separate fields bound to separate R entries, so whether they hold
     * equal values depends only on R.
     */
    public static final int profileInfo = R.string.profileInfo;
    public static final int imageFileError = R.string.imageFileError;
    public static final int pickerError = R.string.pickerError;
    public static final int imageLoadError = R.string.imageLoadError;
    public static final int marketingEnabled = R.string.marketingEnabled;
    public static final int marketingDisabled = R.string.marketingDisabled;
    public static final int loading = R.string.loading;
    public static final int profileSaved = R.string.profileSaved;
    public static final int medicalInfoTitle = R.string.medicalInfoTitle;
    public static final int myFamilyTitle = R.string.myFamilyTitle;
    public static final int profileSaveFailed = R.string.profileSaveFailed;
    public static final int profileSaveSucceeded = R.string.profileSaveSucceeded;
    /**
     * The date picker button fields keep R's snake_case names exactly, as every R-backed field in
     * this class does.
     */
    public static final int date_picker_positive_button = R.string.date_picker_positive_button;
    public static final int date_picker_negative_button = R.string.date_picker_negative_button;
}
