/*
 * Gives int values stable field names in one final class: first a long run of literal values under
 * letter-and-suffix names, then fields that copy entries of R.id, including a block after the
 * settings marker. Only static final fields appear, so nothing changes after class initialization
 * and callers can only read. The literal-backed fields are compile-time constants, copied into
 * each caller's class file when that caller compiles, so changing one of them means recompiling
 * its callers. The R-backed fields take R's values when this class initializes, unless R's own
 * fields are constants too.
 */
package com.welnevan.androidsdk;

/**
 * No constructor is declared, so Java supplies a public no-argument one, though every member is
 * static and none needs an instance.
 */
public final class ResourceIds
{

    /**
     * The upper-letter base group rises with the letter, from A at 2131296594 to Z at 2131296673,
     * but not in steps of one: J is 2131296603 and K is 2131296611. So a letter's value cannot be
     * worked out from its neighbour's.
     */
    public static final int viewIdUpperA = 2131296594;
    /**
     * Each suffixed field sits in its own band of values, away from the base band. viewIdUpperA0
     * (2131296842) is one above viewIdLowerZ0 (2131296841) and far above viewIdUpperZ
     * (2131296673), so a suffix gives a new value rather than an offset from the base field.
     */
    public static final int viewIdUpperA0 = 2131296842;
    public static final int viewIdUpperA1 = 2131297067;
    /**
     * Only A, B and C carry a 2 suffix among the upper letters; D through Z stop at 1, so a
     * reference to a name such as viewIdUpperD2 does not compile.
     */
    public static final int viewIdUpperA2 = 2131297267;

    public static final int viewIdUpperB = 2131296595;
    public static final int viewIdUpperB0 = 2131296843;
    public static final int viewIdUpperB1 = 2131297085;
    public static final int viewIdUpperB2 = 2131297280;

    public static final int viewIdUpperC = 2131296596;
    public static final int viewIdUpperC0 = 2131296844;
    public static final int viewIdUpperC1 = 2131297110;
    public static final int viewIdUpperC2 = 2131297281;

    public static final int viewIdUpperD = 2131296597;
    public static final int viewIdUpperD0 = 2131296845;
    public static final int viewIdUpperD1 = 2131297115;

    public static final int viewIdUpperE = 2131296598;
    public static final int viewIdUpperE0 = 2131296846;
    public static final int viewIdUpperE1 = 2131297119;

    public static final int viewIdUpperF = 2131296599;
    public static final int viewIdUpperF0 = 2131296847;
    public static final int viewIdUpperF1 = 2131297120;

    public static final int viewIdUpperG = 2131296600;
    public static final int viewIdUpperG0 = 2131296848;
    public static final int viewIdUpperG1 = 2131297121;

    public static final int viewIdUpperH = 2131296601;
    public static final int viewIdUpperH0 = 2131296892;
    public static final int viewIdUpperH1 = 2131297122;

    public static final int viewIdUpperI = 2131296602;
    public static final int viewIdUpperI0 = 2131296893;
    public static final int viewIdUpperI1 = 2131297123;

    public static final int viewIdUpperJ = 2131296603;
    public static final int viewIdUpperJ0 = 2131296894;
    public static final int viewIdUpperJ1 = 2131297124;

    public static final int viewIdUpperK = 2131296611;
    public static final int viewIdUpperK0 = 2131296895;
    public static final int viewIdUpperK1 = 2131297125;

    public static final int viewIdUpperL = 2131296613;
    public static final int viewIdUpperL0 = 2131296896;
    public static final int viewIdUpperL1 = 2131297126;

    public static final int viewIdUpperM = 2131296615;
    public static final int viewIdUpperM0 = 2131296928;
    public static final int viewIdUpperM1 = 2131297127;

    public static final int viewIdUpperN = 2131296625;
    public static final int viewIdUpperN0 = 2131296943;
    public static final int viewIdUpperN1 = 2131297130;

    public static final int viewIdUpperO = 2131296626;
    public static final int viewIdUpperO0 = 2131296944;
    public static final int viewIdUpperO1 = 2131297131;

    public static final int viewIdUpperP = 2131296627;
    public static final int viewIdUpperP0 = 2131296945;
    public static final int viewIdUpperP1 = 2131297134;

    public static final int viewIdUpperQ = 2131296628;
    public static final int viewIdUpperQ0 = 2131296946;
    public static final int viewIdUpperQ1 = 2131297135;

    public static final int viewIdUpperR = 2131296643;
    public static final int viewIdUpperR0 = 2131296947;
    public static final int viewIdUpperR1 = 2131297136;

    public static final int viewIdUpperS = 2131296648;
    public static final int viewIdUpperS0 = 2131296962;
    public static final int viewIdUpperS1 = 2131297137;

    public static final int viewIdUpperT = 2131296659;
    public static final int viewIdUpperT0 = 2131296963;
    public static final int viewIdUpperT1 = 2131297138;

    public static final int viewIdUpperU = 2131296660;
    public static final int viewIdUpperU0 = 2131296964;
    public static final int viewIdUpperU1 = 2131297139;

    public static final int viewIdUpperV = 2131296661;
    public static final int viewIdUpperV0 = 2131296965;
    public static final int viewIdUpperV1 = 2131297140;

    public static final int viewIdUpperW = 2131296662;
    public static final int viewIdUpperW0 = 2131296966;
    public static final int viewIdUpperW1 = 2131297141;

    public static final int viewIdUpperX = 2131296671;
    public static final int viewIdUpperX0 = 2131296967;
    public static final int viewIdUpperX1 = 2131297144;

    public static final int viewIdUpperY = 2131296672;
    public static final int viewIdUpperY0 = 2131296968;
    public static final int viewIdUpperY1 = 2131297145;

    public static final int viewIdUpperZ = 2131296673;
    public static final int viewIdUpperZ0 = 2131296969;
    public static final int viewIdUpperZ1 = 2131297146;

    /**
     * The lower-letter groups sit just below their upper-letter counterparts. viewIdLowerZ
     * (2131296591) is three less than viewIdUpperA (2131296594), and likewise 2131296841 is below
     * 2131296842, 2131297066 below 2131297067, and 2131297264 below 2131297267 for the 0, 1 and 2
     * suffixes.
     */
    public static final int viewIdLowerA = 2131296308;
    public static final int viewIdLowerA0 = 2131296680;
    public static final int viewIdLowerA1 = 2131296972;
    /**
     * Unlike the upper groups, every lower letter from a to z has a 2 suffix, spanning 2131297197
     * to 2131297264.
     */
    public static final int viewIdLowerA2 = 2131297197;

    public static final int viewIdLowerB = 2131296309;
    public static final int viewIdLowerB0 = 2131296681;
    public static final int viewIdLowerB1 = 2131296973;
    public static final int viewIdLowerB2 = 2131297198;

    public static final int viewIdLowerC = 2131296320;
    public static final int viewIdLowerC0 = 2131296682;
    public static final int viewIdLowerC1 = 2131296974;
    public static final int viewIdLowerC2 = 2131297209;

    public static final int viewIdLowerD = 2131296334;
    public static final int viewIdLowerD0 = 2131296700;
    public static final int viewIdLowerD1 = 2131296975;
    public static final int viewIdLowerD2 = 2131297211;

    public static final int viewIdLowerE = 2131296335;
    public static final int viewIdLowerE0 = 2131296716;
    public static final int viewIdLowerE1 = 2131296976;
    public static final int viewIdLowerE2 = 2131297213;

    public static final int viewIdLowerF = 2131296351;
    public static final int viewIdLowerF0 = 2131296717;
    public static final int viewIdLowerF1 = 2131296977;
    public static final int viewIdLowerF2 = 2131297216;

    public static final int viewIdLowerG = 2131296354;
    public static final int viewIdLowerG0 = 2131296720;
    public static final int viewIdLowerG1 = 2131296978;
    public static final int viewIdLowerG2 = 2131297217;

    public static final int viewIdLowerH = 2131296360;
    public static final int viewIdLowerH0 = 2131296721;
    public static final int viewIdLowerH1 = 2131296979;
    public static final int viewIdLowerH2 = 2131297218;

    public static final int viewIdLowerI = 2131296363;
    public static final int viewIdLowerI0 = 2131296723;
    public static final int viewIdLowerI1 = 2131296981;
    public static final int viewIdLowerI2 = 2131297219;

    public static final int viewIdLowerJ = 2131296372;
    public static final int viewIdLowerJ0 = 2131296724;
    public static final int viewIdLowerJ1 = 2131296983;
    public static final int viewIdLowerJ2 = 2131297220;

    public static final int viewIdLowerK = 2131296373;
    public static final int viewIdLowerK0 = 2131296746;
    public static final int viewIdLowerK1 = 2131296996;
    public static final int viewIdLowerK2 = 2131297232;

    public static final int viewIdLowerL = 2131296374;
    public static final int viewIdLowerL0 = 2131296754;
    public static final int viewIdLowerL1 = 2131297014;
    public static final int viewIdLowerL2 = 2131297237;

    public static final int viewIdLowerM = 2131296386;
    public static final int viewIdLowerM0 = 2131296757;
    public static final int viewIdLowerM1 = 2131297053;
    public static final int viewIdLowerM2 = 2131297239;

    public static final int viewIdLowerN = 2131296395;
    public static final int viewIdLowerN0 = 2131296763;
    public static final int viewIdLowerN1 = 2131297054;
    public static final int viewIdLowerN2 = 2131297240;

    public static final int viewIdLowerO = 2131296396;
    public static final int viewIdLowerO0 = 2131296764;
    public static final int viewIdLowerO1 = 2131297055;
    public static final int viewIdLowerO2 = 2131297241;

    public static final int viewIdLowerP = 2131296399;
    public static final int viewIdLowerP0 = 2131296765;
    public static final int viewIdLowerP1 = 2131297056;
    public static final int viewIdLowerP2 = 2131297242;

    public static final int viewIdLowerQ = 2131296401;
    public static final int viewIdLowerQ0 = 2131296784;
    public static final int viewIdLowerQ1 = 2131297057;
    public static final int viewIdLowerQ2 = 2131297243;

    public static final int viewIdLowerR = 2131296411;
    public static final int viewIdLowerR0 = 2131296785;
    public static final int viewIdLowerR1 = 2131297058;
    public static final int viewIdLowerR2 = 2131297244;

    public static final int viewIdLowerS = 2131296412;
    public static final int viewIdLowerS0 = 2131296791;
    public static final int viewIdLowerS1 = 2131297059;
    public static final int viewIdLowerS2 = 2131297245;

    public static final int viewIdLowerT = 2131296413;
    public static final int viewIdLowerT0 = 2131296796;
    public static final int viewIdLowerT1 = 2131297060;
    public static final int viewIdLowerT2 = 2131297246;

    public static final int viewIdLowerU = 2131296424;
    public static final int viewIdLowerU0 = 2131296808;
    public static final int viewIdLowerU1 = 2131297061;
    public static final int viewIdLowerU2 = 2131297247;

    public static final int viewIdLowerV = 2131296433;
    public static final int viewIdLowerV0 = 2131296809;
    public static final int viewIdLowerV1 = 2131297062;
    public static final int viewIdLowerV2 = 2131297249;

    public static final int viewIdLowerW = 2131296556;
    public static final int viewIdLowerW0 = 2131296838;
    public static final int viewIdLowerW1 = 2131297063;
    public static final int viewIdLowerW2 = 2131297250;

    public static final int viewIdLowerX = 2131296578;
    public static final int viewIdLowerX0 = 2131296839;
    public static final int viewIdLowerX1 = 2131297064;
    public static final int viewIdLowerX2 = 2131297252;

    public static final int viewIdLowerY = 2131296579;
    public static final int viewIdLowerY0 = 2131296840;
    public static final int viewIdLowerY1 = 2131297065;
    public static final int viewIdLowerY2 = 2131297263;

    /**
     * The eight bands (lower base, upper base, lower 0, upper 0, lower 1, upper 1, lower 2, upper
     * 2) follow one another without overlap, and each rises with the letter. As a result, no two
     * literal fields in this class share a value. Callers that use these fields as switch case
     * labels depend on that, because duplicate case constants fail to compile.
     */
    public static final int viewIdLowerZ = 2131296591;
    public static final int viewIdLowerZ0 = 2131296841;
    public static final int viewIdLowerZ1 = 2131297066;
    public static final int viewIdLowerZ2 = 2131297264;
    /**
     * From here each field copies an entry of R.id. R is named with no import, so it is the class
     * R in this same package. These fields are constant expressions only if R's fields are, and
     * that decides whether they can serve as switch case labels.
     */
    public static final int streamPickerHeader = R.id.streamPickerHeader;
    public static final int streamPickerList = R.id.streamPickerList;
    public static final int streamPickerListHeader = R.id.streamPickerListHeader;
    /**
     * Unlike its neighbours, this field's name differs from the R.id entry it copies:
     * fragmentContainer holds R.id.container, so a search for one name will not find the other.
     */
    public static final int fragmentContainer = R.id.container;
    /**
     * Names from here keep R's snake_case spelling, while the stream picker fields above and the
     * settings block below use camelCase; in every case but fragmentContainer the field name
     * matches the R.id name exactly.
     */
    public static final int profile_initials_view = R.id.profile_initials_view;
    public static final int profile_image_view = R.id.profile_image_view;
    public static final int zoom_image = R.id.zoom_image;
    public static final int close_button = R.id.close_button;
    public static final int et_message = R.id.et_message;
    public static final int btn_send = R.id.btn_send;
    public static final int btn_send_file = R.id.btn_send_file;
    public static final int attachment_preview = R.id.attachment_preview;
    public static final int empty_stream_body = R.id.empty_stream_body;
    public static final int empty_stream_header = R.id.empty_stream_header;
    public static final int date_separator_text = R.id.date_separator_text;
    public static final int guarantor_avatar_dependent = R.id.guarantor_avatar_dependent;
    public static final int guarantor_avatar_secondary = R.id.guarantor_avatar_secondary;
    public static final int message_loading_progress = R.id.message_loading_progress;
    public static final int message = R.id.message;
    public static final int error_image = R.id.error_image;
    public static final int error_title = R.id.error_title;
    public static final int error_body = R.id.error_body;
    public static final int user_cell_image = R.id.user_cell_image;
    public static final int user_cell_details = R.id.user_cell_details;
    public static final int user_cell_name = R.id.user_cell_name;

    // settings
    public static final int settingsContainer = R.id.settingsContainer;
    /**
     * Each settings field mirrors the R.id entry of the same name one-to-one, so renaming or
     * removing an entry in R stops this class from compiling rather than failing at run time.
     */
    public static final int profileHeader = R.id.profileHeader;
    public static final int preferredFirstName = R.id.preferredFirstName;
    public static final int firstName = R.id.firstName;
    public static final int gender = R.id.gender;
    public static final int pronouns = R.id.pronouns;
    public static final int genderIdentity = R.id.genderIdentity;
    public static final int marketingMessages = R.id.marketingMessages;
    public static final int raceOrEthnicity = R.id.raceOrEthnicity;
    public static final int lastName = R.id.lastName;
    public static final int zipCode = R.id.zipCode;
    public static final int phone = R.id.phone;
    public static final int birthDate = R.id.birthDate;
    public static final int progressBar = R.id.progressBar;
    public static final int allergies = R.id.allergies;
    public static final int medications = R.id.medications;
    public static final int history = R.id.history;
    public static final int pcp = R.id.pcp;
    public static final int listItemDetails = R.id.listItemDetails;
    public static final int profileImage = R.id.profileImage;
}
