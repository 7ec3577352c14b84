/*
 * Gathers integer constants for other classes to refer to by name. The first four groups are
 * integer literals named by letter, some with numeric suffixes. The last group copies its values
 * from R.string fields, some under a name that differs from the field it reads.
 */
package com.service.common;

import com.service.reports.R;

public abstract class StringResIds {

	/**
	 * Literal static final ints are inlined by the Java compiler into every class that reads them,
	 * so a changed value takes effect in a caller only after that caller is recompiled. This group
	 * holds a pair, suffixed 0 and 1, for each letter A to Z.
	 */
	public static final int resourceA0 = 2131820739;
	public static final int resourceA1 = 2131820835;
	public static final int resourceB0 = 2131820740;
	public static final int resourceB1 = 2131820836;
	public static final int resourceC0 = 2131820742;
	public static final int resourceC1 = 2131820837;
	public static final int resourceD0 = 2131820745;
	public static final int resourceD1 = 2131820838;
	public static final int resourceE0 = 2131820747;
	public static final int resourceE1 = 2131820839;
	public static final int resourceF0 = 2131820749;
	public static final int resourceF1 = 2131820842;
	public static final int resourceG0 = 2131820750;
	public static final int resourceG1 = 2131820854;
	public static final int resourceH0 = 2131820751;
	public static final int resourceH1 = 2131820855;
	public static final int resourceI0 = 2131820752;
	public static final int resourceI1 = 2131820856;
	public static final int resourceJ0 = 2131820753;
	public static final int resourceJ1 = 2131820858;
	public static final int resourceK0 = 2131820754;
	public static final int resourceK1 = 2131820860;
	public static final int resourceL0 = 2131820756;
	public static final int resourceL1 = 2131820861;
	public static final int resourceM0 = 2131820759;
	public static final int resourceM1 = 2131820871;
	public static final int resourceN0 = 2131820769;
	public static final int resourceN1 = 2131820875;
	public static final int resourceO0 = 2131820771;
	public static final int resourceO1 = 2131820877;
	public static final int resourceP0 = 2131820772;
	public static final int resourceP1 = 2131820880;
	public static final int resourceQ0 = 2131820774;
	public static final int resourceQ1 = 2131820881;
	public static final int resourceR0 = 2131820775;
	public static final int resourceR1 = 2131820883;
	public static final int resourceS0 = 2131820778;
	public static final int resourceS1 = 2131820884;
	public static final int resourceT0 = 2131820779;
	public static final int resourceT1 = 2131820885;
	public static final int resourceU0 = 2131820783;
	public static final int resourceU1 = 2131820890;
	public static final int resourceV0 = 2131820784;
	public static final int resourceV1 = 2131820891;
	public static final int resourceW0 = 2131820785;
	public static final int resourceW1 = 2131820894;
	public static final int resourceX0 = 2131820786;
	public static final int resourceX1 = 2131820895;
	public static final int resourceY0 = 2131820787;
	public static final int resourceY1 = 2131820897;
	public static final int resourceZ0 = 2131820788;
	public static final int resourceZ1 = 2131820901;

	/**
	 * One constant per letter A to Z; the values rise with the letter.
	 */
	public static final int resourceA = 2131820650;
	public static final int resourceB = 2131820651;
	public static final int resourceC = 2131820653;
	public static final int resourceD = 2131820654;
	public static final int resourceE = 2131820655;
	public static final int resourceF = 2131820656;
	public static final int resourceG = 2131820658;
	public static final int resourceH = 2131820659;
	public static final int resourceI = 2131820661;
	public static final int resourceJ = 2131820662;
	public static final int resourceK = 2131820663;
	public static final int resourceL = 2131820664;
	public static final int resourceM = 2131820666;
	public static final int resourceN = 2131820671;
	public static final int resourceO = 2131820672;
	public static final int resourceP = 2131820675;
	public static final int resourceQ = 2131820676;
	public static final int resourceR = 2131820677;
	public static final int resourceS = 2131820678;
	public static final int resourceT = 2131820681;
	public static final int resourceU = 2131820682;
	public static final int resourceV = 2131820683;
	public static final int resourceW = 2131820684;
	public static final int resourceX = 2131820685;
	public static final int resourceY = 2131820686;
	public static final int resourceZ = 2131820687;

	/**
	 * Lower-case groups come in threes, suffixes 0 to 2, for A to S, and in pairs for T to Z, so
	 * no suffix 2 constant exists from T onward.
	 */
	public static final int resourceLowerA0 = 2131820688;
	public static final int resourceLowerA1 = 2131820791;
	public static final int resourceLowerA2 = 2131820908;
	public static final int resourceLowerB0 = 2131820689;
	public static final int resourceLowerB1 = 2131820792;
	public static final int resourceLowerB2 = 2131820909;
	public static final int resourceLowerC0 = 2131820690;
	public static final int resourceLowerC1 = 2131820793;
	public static final int resourceLowerC2 = 2131820910;
	public static final int resourceLowerD0 = 2131820691;
	public static final int resourceLowerD1 = 2131820794;
	public static final int resourceLowerD2 = 2131820911;
	public static final int resourceLowerE0 = 2131820693;
	public static final int resourceLowerE1 = 2131820795;
	public static final int resourceLowerE2 = 2131820912;
	public static final int resourceLowerF0 = 2131820694;
	public static final int resourceLowerF1 = 2131820796;
	public static final int resourceLowerF2 = 2131820913;
	public static final int resourceLowerG0 = 2131820695;
	public static final int resourceLowerG1 = 2131820797;
	public static final int resourceLowerG2 = 2131820914;
	public static final int resourceLowerH0 = 2131820696;
	public static final int resourceLowerH1 = 2131820798;
	public static final int resourceLowerH2 = 2131820915;
	public static final int resourceLowerI0 = 2131820697;
	public static final int resourceLowerI1 = 2131820799;
	public static final int resourceLowerI2 = 2131820916;
	public static final int resourceLowerJ0 = 2131820698;
	public static final int resourceLowerJ1 = 2131820800;
	public static final int resourceLowerJ2 = 2131820917;
	public static final int resourceLowerK0 = 2131820702;
	public static final int resourceLowerK1 = 2131820801;
	public static final int resourceLowerK2 = 2131820918;
	public static final int resourceLowerL0 = 2131820706;
	public static final int resourceLowerL1 = 2131820803;
	public static final int resourceLowerL2 = 2131820937;
	public static final int resourceLowerM0 = 2131820713;
	public static final int resourceLowerM1 = 2131820805;
	public static final int resourceLowerM2 = 2131821000;
	public static final int resourceLowerN0 = 2131820715;
	public static final int resourceLowerN1 = 2131820806;
	public static final int resourceLowerN2 = 2131821090;
	public static final int resourceLowerO0 = 2131820717;
	public static final int resourceLowerO1 = 2131820808;
	public static final int resourceLowerO2 = 2131821207;
	public static final int resourceLowerP0 = 2131820718;
	public static final int resourceLowerP1 = 2131820811;
	public static final int resourceLowerP2 = 2131821208;
	public static final int resourceLowerQ0 = 2131820720;
	public static final int resourceLowerQ1 = 2131820812;
	public static final int resourceLowerQ2 = 2131821209;
	public static final int resourceLowerR0 = 2131820721;
	public static final int resourceLowerR1 = 2131820817;
	public static final int resourceLowerR2 = 2131821210;
	public static final int resourceLowerS0 = 2131820724;
	public static final int resourceLowerS1 = 2131820818;
	public static final int resourceLowerS2 = 2131821211;
	public static final int resourceLowerT0 = 2131820725;
	public static final int resourceLowerT1 = 2131820821;
	public static final int resourceLowerU0 = 2131820726;
	public static final int resourceLowerU1 = 2131820822;
	public static final int resourceLowerV0 = 2131820727;
	public static final int resourceLowerV1 = 2131820830;
	public static final int resourceLowerW0 = 2131820730;
	public static final int resourceLowerW1 = 2131820831;
	public static final int resourceLowerX0 = 2131820731;
	public static final int resourceLowerX1 = 2131820832;
	public static final int resourceLowerY0 = 2131820732;
	public static final int resourceLowerY1 = 2131820833;
	public static final int resourceLowerZ0 = 2131820736;
	public static final int resourceLowerZ1 = 2131820834;

	/**
	 * One constant per letter A to Z; as in the upper-case single group, the values rise with the
	 * letter.
	 */
	public static final int resourceLowerA = 2131820601;
	public static final int resourceLowerB = 2131820602;
	public static final int resourceLowerC = 2131820603;
	public static final int resourceLowerD = 2131820604;
	public static final int resourceLowerE = 2131820605;
	public static final int resourceLowerF = 2131820606;
	public static final int resourceLowerG = 2131820607;
	public static final int resourceLowerH = 2131820608;
	public static final int resourceLowerI = 2131820609;
	public static final int resourceLowerJ = 2131820610;
	public static final int resourceLowerK = 2131820611;
	public static final int resourceLowerL = 2131820612;
	public static final int resourceLowerM = 2131820614;
	public static final int resourceLowerN = 2131820615;
	public static final int resourceLowerO = 2131820617;
	public static final int resourceLowerP = 2131820618;
	public static final int resourceLowerQ = 2131820620;
	public static final int resourceLowerR = 2131820633;
	public static final int resourceLowerS = 2131820634;
	public static final int resourceLowerT = 2131820635;
	public static final int resourceLowerU = 2131820638;
	public static final int resourceLowerV = 2131820639;
	public static final int resourceLowerW = 2131820640;
	public static final int resourceLowerX = 2131820641;
	public static final int resourceLowerY = 2131820644;
	public static final int resourceLowerZ = 2131820648;

	/**
	 * From here on, values are read from R.string fields rather than written as literals, so each
	 * one follows that field instead of a fixed number.
	 */
	public static final int askToShowDetails = R.string.askToShowDetails;
	public static final int askToShowMessage = R.string.askToShowMessage;
	public static final int askToShowTitle = R.string.askToShowTitle;
	public static final int backgroundAppsMessage = R.string.backgroundAppsMessage;
	public static final int backgroundAppsTitle = R.string.backgroundAppsTitle;
	public static final int close = R.string.close;
	public static final int contactsSynced = R.string.contactsSynced;
	public static final int copiedToClipboard = R.string.copiedToClipboard;
	public static final int deleteLabel = R.string.deleteLabel;
	public static final int dontAskAgain = R.string.dontAskAgain;
	public static final int dontShowAgain = R.string.dontShowAgain;
	public static final int groupName = R.string.groupName;
	public static final int infoMessage = R.string.infoMessage;
	/**
	 * Some names differ from their source field, here labelTip from tip, labelWarning from warning
	 * and requiredField from fieldRequired, so search by the source name when tracing a use.
	 */
	public static final int labelTip = R.string.tip;
	public static final int labelWarning = R.string.warning;
	public static final int later = R.string.later;
	public static final int meetingScheduleDescription = R.string.meetingScheduleDescription;
	public static final int newGroup = R.string.newGroup;
	public static final int noChanges = R.string.noChanges;
	public static final int noNetwork = R.string.noNetwork;
	public static final int onlineBackupDetails = R.string.onlineBackupDetails;
	public static final int onlineBackupMessage = R.string.onlineBackupMessage;
	public static final int onlineBackupTitle = R.string.onlineBackupTitle;
	public static final int otherAppMessage = R.string.otherAppMessage;
	public static final int otherAppTitle = R.string.otherAppTitle;
	public static final int permissionDenied = R.string.permissionDenied;
	public static final int permissionRationale = R.string.permissionRationale;
	public static final int rateDetails = R.string.rateDetails;
	public static final int rateMessage = R.string.rateMessage;
	public static final int rateTitle = R.string.rateTitle;
	public static final int requiredField = R.string.fieldRequired;
	public static final int secretaryDescription = R.string.secretaryDescription;
	public static final int serviceReportDescription = R.string.serviceReportDescription;
	public static final int startupSettingsDenied = R.string.startupSettingsDenied;
	public static final int syncingContacts = R.string.syncingContacts;
	public static final int territoriesDescription = R.string.territoriesDescription;
	/**
	 * The title constants reverse the word order of their source fields, for example titleAbout
	 * from aboutTitle and titleLocalDb from localBDTitle.
	 */
	public static final int titleAbout = R.string.aboutTitle;
	public static final int titleFolderAsset = R.string.folderAssetTitle;
	public static final int titleLanguages = R.string.languagesTitle;
	public static final int titleLocalDb = R.string.localBDTitle;
	public static final int titleOnlineDb = R.string.onlineBDTitle;
	public static final int titleSecurity = R.string.securityTitle;
	public static final int toolmapsDescription = R.string.toolmapsDescription;
	public static final int translate = R.string.translate;
	public static final int versionLabel = R.string.versionLabel;
	public static final int warningMessage = R.string.warningMessage;
	public static final int waterDescription = R.string.waterDescription;
	public static final int whatsNewTitle = R.string.whatsNewTitle;
}
