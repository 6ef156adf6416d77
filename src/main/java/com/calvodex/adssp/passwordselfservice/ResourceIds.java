/*
 * Holds public static int fields that other code reads as ResourceIds.name, with no instance
 * needed, to get resource id values. The fields fall into three blocks: a first block and a last
 * block copied from the generated R.string class, and a middle block of fixed integer literals.
 * Each value is assigned once when the class is initialised. None of the fields is final, so any
 * later assignment changes the value every reader sees from then on.
 */
package com.calvodex.adssp.passwordselfservice;

// Each field is named after the resource id value it holds.
public abstract class ResourceIds {
    /**
     * Each field in this block reads the R.string member of exactly the same name, so its value
     * always matches whatever id R assigns to that string.
     */
    public static int defaultDomain = R.string.defaultDomain;
    public static int exitPrompt = R.string.exitPrompt;
    public static int hostSpinnerHint = R.string.hostSpinnerHint;
    public static int hostSpinnerLabel = R.string.hostSpinnerLabel;
    public static int loading = R.string.loading;
    public static int noAccountSelectedMessage = R.string.noAccountSelectedMessage;
    public static int resetPasswordAction = R.string.resetPasswordAction;
    public static int resetPasswordDescription = R.string.resetPasswordDescription;
    public static int resettingPassword = R.string.resettingPassword;
    public static int retryPrompt = R.string.retryPrompt;
    public static int sessionExpiredTitle = R.string.sessionExpiredTitle;
    public static int spinnerDone = R.string.spinnerDone;
    public static int spinnerTitle = R.string.spinnerTitle;
    public static int unlockAccountMessage = R.string.unlockAccountMessage;
    public static int accountsSpinnerPrompt = R.string.accountsSpinnerPrompt;
    public static int accountsSpinnerTitle = R.string.accountsSpinnerTitle;
    public static int defaultDomainName = R.string.defaultDomainName;
    public static int unlockAccountTitle = R.string.unlockAccountTitle;
    public static int unlockProgressMessage = R.string.unlockProgressMessage;
    public static int selectAccountAlert = R.string.selectAccountAlert;
    /**
     * From here to the last literal field, each value is a fixed integer written in place rather
     * than read from R, so it does not follow any change in the generated R class. The blank lines
     * split these fields into runs of six or five.
     */
    public static int resource2131755391 = 2131755391;
    public static int resource2131756751 = 2131756751;
    public static int resource2131755630 = 2131755630;
    public static int resource2131755769 = 2131755769;
    public static int resource2131755912 = 2131755912;
    public static int resource2131756559 = 2131756559;
    
    public static int resource2131755401 = 2131755401;
    public static int resource2131756761 = 2131756761;
    public static int resource2131755632 = 2131755632;
    public static int resource2131755784 = 2131755784;
    public static int resource2131755916 = 2131755916;
    public static int resource2131756567 = 2131756567;
    
    public static int resource2131755425 = 2131755425;
    public static int resource2131756762 = 2131756762;
    public static int resource2131755635 = 2131755635;
    public static int resource2131755792 = 2131755792;
    public static int resource2131755919 = 2131755919;
    public static int resource2131756568 = 2131756568;
    
    public static int resource2131755437 = 2131755437;
    public static int resource2131756763 = 2131756763;
    public static int resource2131755636 = 2131755636;
    public static int resource2131755795 = 2131755795;
    public static int resource2131756808 = 2131756808;
    public static int resource2131756569 = 2131756569;
    
    public static int resource2131755490 = 2131755490;
    public static int resource2131756764 = 2131756764;
    public static int resource2131755653 = 2131755653;
    public static int resource2131755796 = 2131755796;
    public static int resource2131756809 = 2131756809;
    public static int resource2131756594 = 2131756594;
    
    public static int resource2131755492 = 2131755492;
    public static int resource2131756765 = 2131756765;
    public static int resource2131755654 = 2131755654;
    public static int resource2131755797 = 2131755797;
    public static int resource2131756810 = 2131756810;
    public static int resource2131757533 = 2131757533;
    
    public static int resource2131755459 = 2131755459;
    public static int resource2131756766 = 2131756766;
    public static int resource2131755669 = 2131755669;
    public static int resource2131755798 = 2131755798;
    public static int resource2131755937 = 2131755937;
    
    public static int resource2131755469 = 2131755469;
    public static int resource2131755571 = 2131755571;
    public static int resource2131755670 = 2131755670;
    public static int resource2131755799 = 2131755799;
    public static int resource2131755938 = 2131755938;
    
    public static int resource2131755472 = 2131755472;
    public static int resource2131755572 = 2131755572;
    public static int resource2131756788 = 2131756788;
    public static int resource2131755800 = 2131755800;
    public static int resource2131756719 = 2131756719;
    
    public static int resource2131756715 = 2131756715;
    public static int resource2131755573 = 2131755573;
    public static int resource2131755671 = 2131755671;
    public static int resource2131755803 = 2131755803;
    public static int resource2131756720 = 2131756720;
    
    public static int resource2131755505 = 2131755505;
    public static int resource2131755574 = 2131755574;
    public static int resource2131755674 = 2131755674;
    public static int resource2131755805 = 2131755805;
    public static int resource2131756721 = 2131756721;
    
    public static int resource2131755507 = 2131755507;
    public static int resource2131756768 = 2131756768;
    public static int resource2131755677 = 2131755677;
    public static int resource2131755806 = 2131755806;
    public static int resource2131756722 = 2131756722;
    
    public static int resource2131755511 = 2131755511;
    public static int resource2131756769 = 2131756769;
    public static int resource2131755682 = 2131755682;
    public static int resource2131755808 = 2131755808;
    public static int resource2131756723 = 2131756723;
    
    public static int resource2131755513 = 2131755513;
    public static int resource2131756770 = 2131756770;
    public static int resource2131755683 = 2131755683;
    public static int resource2131755838 = 2131755838;
    public static int resource2131756724 = 2131756724;
    
    public static int resource2131755515 = 2131755515;
    public static int resource2131756771 = 2131756771;
    public static int resource2131755684 = 2131755684;
    public static int resource2131755839 = 2131755839;
    public static int resource2131756812 = 2131756812;
    
    public static int resource2131756727 = 2131756727;
    public static int resource2131756774 = 2131756774;
    public static int resource2131755685 = 2131755685;
    public static int resource2131756799 = 2131756799;
    public static int resource2131756813 = 2131756813;
    
    public static int resource2131755516 = 2131755516;
    public static int resource2131756775 = 2131756775;
    public static int resource2131755713 = 2131755713;
    public static int resource2131756802 = 2131756802;
    public static int resource2131756814 = 2131756814;
    
    public static int resource2131755517 = 2131755517;
    public static int resource2131755576 = 2131755576;
    public static int resource2131755714 = 2131755714;
    public static int resource2131755842 = 2131755842;
    public static int resource2131756815 = 2131756815;
    
    public static int resource2131755518 = 2131755518;
    public static int resource2131755577 = 2131755577;
    public static int resource2131756792 = 2131756792;
    public static int resource2131756803 = 2131756803;
    public static int resource2131756817 = 2131756817;
    
    public static int resource2131755519 = 2131755519;
    public static int resource2131755578 = 2131755578;
    public static int resource2131755715 = 2131755715;
    public static int resource2131755844 = 2131755844;
    public static int resource2131755943 = 2131755943;
    
    public static int resource2131756729 = 2131756729;
    public static int resource2131755579 = 2131755579;
    public static int resource2131755717 = 2131755717;
    public static int resource2131755859 = 2131755859;
    public static int resource2131755944 = 2131755944;
    
    public static int resource2131755521 = 2131755521;
    public static int resource2131756777 = 2131756777;
    public static int resource2131755720 = 2131755720;
    public static int resource2131755928 = 2131755928;
    public static int resource2131755946 = 2131755946;
    
    public static int resource2131756730 = 2131756730;
    public static int resource2131756778 = 2131756778;
    public static int resource2131755725 = 2131755725;
    public static int resource2131755929 = 2131755929;
    public static int resource2131755947 = 2131755947;
    
    public static int resource2131755522 = 2131755522;
    public static int resource2131756779 = 2131756779;
    public static int resource2131755726 = 2131755726;
    public static int resource2131755933 = 2131755933;
    public static int resource2131755948 = 2131755948;
    
    public static int resource2131756731 = 2131756731;
    public static int resource2131756780 = 2131756780;
    public static int resource2131755728 = 2131755728;
    public static int resource2131755934 = 2131755934;
    public static int resource2131755949 = 2131755949;
    
    public static int resource2131756732 = 2131756732;
    public static int resource2131756781 = 2131756781;
    public static int resource2131755729 = 2131755729;
    public static int resource2131755935 = 2131755935;
    public static int resource2131755950 = 2131755950;
    
    public static int resource2131755094 = 2131755094;
    public static int resource2131756733 = 2131756733;
    public static int resource2131756782 = 2131756782;
    public static int resource2131755731 = 2131755731;
    public static int resource2131755861 = 2131755861;
    public static int resource2131755952 = 2131755952;
    
    public static int resource2131755100 = 2131755100;
    public static int resource2131756735 = 2131756735;
    public static int resource2131756783 = 2131756783;
    public static int resource2131755732 = 2131755732;
    public static int resource2131756804 = 2131756804;
    public static int resource2131755953 = 2131755953;
    
    public static int resource2131755102 = 2131755102;
    public static int resource2131756736 = 2131756736;
    public static int resource2131756784 = 2131756784;
    public static int resource2131756795 = 2131756795;
    public static int resource2131755867 = 2131755867;
    public static int resource2131755954 = 2131755954;
    
    public static int resource2131755103 = 2131755103;
    public static int resource2131756737 = 2131756737;
    public static int resource2131755580 = 2131755580;
    public static int resource2131755733 = 2131755733;
    public static int resource2131755870 = 2131755870;
    public static int resource2131755961 = 2131755961;
    
    public static int resource2131755104 = 2131755104;
    public static int resource2131755524 = 2131755524;
    public static int resource2131755583 = 2131755583;
    public static int resource2131755747 = 2131755747;
    public static int resource2131755879 = 2131755879;
    public static int resource2131755962 = 2131755962;
    
    public static int resource2131755105 = 2131755105;
    public static int resource2131755527 = 2131755527;
    public static int resource2131755584 = 2131755584;
    public static int resource2131755750 = 2131755750;
    public static int resource2131755883 = 2131755883;
    public static int resource2131755964 = 2131755964;
    
    public static int resource2131755111 = 2131755111;
    public static int resource2131755529 = 2131755529;
    public static int resource2131755585 = 2131755585;
    public static int resource2131755751 = 2131755751;
    public static int resource2131755884 = 2131755884;
    public static int resource2131755965 = 2131755965;
    
    public static int resource2131755112 = 2131755112;
    public static int resource2131755532 = 2131755532;
    public static int resource2131755587 = 2131755587;
    public static int resource2131755752 = 2131755752;
    public static int resource2131756806 = 2131756806;
    public static int resource2131755967 = 2131755967;
    
    public static int resource2131756687 = 2131756687;
    public static int resource2131755533 = 2131755533;
    public static int resource2131755589 = 2131755589;
    public static int resource2131755753 = 2131755753;
    public static int resource2131755885 = 2131755885;
    public static int resource2131755968 = 2131755968;
    
    public static int resource2131756688 = 2131756688;
    public static int resource2131755534 = 2131755534;
    public static int resource2131755591 = 2131755591;
    public static int resource2131755754 = 2131755754;
    public static int resource2131755886 = 2131755886;
    public static int resource2131755970 = 2131755970;
    
    public static int resource2131755144 = 2131755144;
    public static int resource2131755536 = 2131755536;
    public static int resource2131755592 = 2131755592;
    public static int resource2131755755 = 2131755755;
    public static int resource2131755889 = 2131755889;
    public static int resource2131755973 = 2131755973;
    
    public static int resource2131755145 = 2131755145;
    public static int resource2131755537 = 2131755537;
    public static int resource2131755597 = 2131755597;
    public static int resource2131755756 = 2131755756;
    public static int resource2131755893 = 2131755893;
    public static int resource2131755983 = 2131755983;
    
    public static int resource2131755148 = 2131755148;
    public static int resource2131755539 = 2131755539;
    public static int resource2131755598 = 2131755598;
    public static int resource2131755763 = 2131755763;
    public static int resource2131755894 = 2131755894;
    public static int resource2131755986 = 2131755986;
    
    public static int resource2131755149 = 2131755149;
    public static int resource2131755540 = 2131755540;
    public static int resource2131755599 = 2131755599;
    public static int resource2131755764 = 2131755764;
    public static int resource2131755895 = 2131755895;
    public static int resource2131756007 = 2131756007;
    
    public static int resource2131755150 = 2131755150;
    public static int resource2131755542 = 2131755542;
    public static int resource2131755600 = 2131755600;
    public static int resource2131755765 = 2131755765;
    public static int resource2131755896 = 2131755896;
    public static int resource2131756818 = 2131756818;
    
    public static int resource2131755156 = 2131755156;
    public static int resource2131755544 = 2131755544;
    public static int resource2131755604 = 2131755604;
    public static int resource2131756796 = 2131756796;
    public static int resource2131755897 = 2131755897;
    public static int resource2131756819 = 2131756819;
    
    public static int resource2131755159 = 2131755159;
    public static int resource2131755545 = 2131755545;
    public static int resource2131755605 = 2131755605;
    public static int resource2131755770 = 2131755770;
    public static int resource2131755899 = 2131755899;
    public static int resource2131756029 = 2131756029;
    
    public static int resource2131755162 = 2131755162;
    public static int resource2131755547 = 2131755547;
    public static int resource2131755606 = 2131755606;
    public static int resource2131755771 = 2131755771;
    public static int resource2131756807 = 2131756807;
    public static int resource2131756466 = 2131756466;
    
    public static int resource2131755164 = 2131755164;
    public static int resource2131755549 = 2131755549;
    public static int resource2131755608 = 2131755608;
    public static int resource2131755772 = 2131755772;
    public static int resource2131755901 = 2131755901;
    public static int resource2131756468 = 2131756468;
    
    public static int resource2131755170 = 2131755170;
    public static int resource2131755550 = 2131755550;
    public static int resource2131755610 = 2131755610;
    public static int resource2131755773 = 2131755773;
    public static int resource2131755902 = 2131755902;
    public static int resource2131756469 = 2131756469;
    
    public static int resource2131755173 = 2131755173;
    public static int resource2131755551 = 2131755551;
    public static int resource2131755612 = 2131755612;
    public static int resource2131755774 = 2131755774;
    public static int resource2131755903 = 2131755903;
    public static int resource2131756470 = 2131756470;
    
    public static int resource2131755253 = 2131755253;
    public static int resource2131755552 = 2131755552;
    public static int resource2131755614 = 2131755614;
    public static int resource2131755775 = 2131755775;
    public static int resource2131755905 = 2131755905;
    public static int resource2131756478 = 2131756478;
    
    public static int resource2131755298 = 2131755298;
    public static int resource2131755568 = 2131755568;
    public static int resource2131755624 = 2131755624;
    public static int resource2131755776 = 2131755776;
    public static int resource2131755906 = 2131755906;
    public static int resource2131756518 = 2131756518;
    
    public static int resource2131755299 = 2131755299;
    public static int resource2131756746 = 2131756746;
    public static int resource2131755625 = 2131755625;
    public static int resource2131755777 = 2131755777;
    public static int resource2131755908 = 2131755908;
    public static int resource2131756545 = 2131756545;
    
    public static int resource2131756714 = 2131756714;
    public static int resource2131755570 = 2131755570;
    public static int resource2131755626 = 2131755626;
    public static int resource2131755779 = 2131755779;
    public static int resource2131755909 = 2131755909;
    public static int resource2131756557 = 2131756557;
    
    public static int resource2131755347 = 2131755347;
    public static int resource2131756750 = 2131756750;
    public static int resource2131755629 = 2131755629;
    public static int resource2131755780 = 2131755780;
    public static int resource2131755910 = 2131755910;
    public static int resource2131756558 = 2131756558;

    /**
     * From here to the end of the class, each field again reads the R.string member of the
     * identical name, including the names that carry long prefixes, so these keep in step with R
     * just like the first block.
     */
    public static int AUTHENTICATING = R.string.AUTHENTICATING;
    public static int DUO_AUTHENTICATION = R.string.DUO_AUTHENTICATION;
    public static int ERROR_INVALID_MSAUTH_CODE = R.string.ERROR_INVALID_MSAUTH_CODE;
    public static int INFORMATION_MICROSOFT_AUTHENTICATOR = R.string.INFORMATION_MICROSOFT_AUTHENTICATOR;
    public static int INFORMATION_TOGGLE_EXIT_INTENDED_OPERATION = R.string.INFORMATION_TOGGLE_EXIT_INTENDED_OPERATION;
    public static int MSAUTH_VERIFY_CODE_NOTE = R.string.MSAUTH_VERIFY_CODE_NOTE;
    public static int RES_0x7f090230_ff_action_deny = R.string.RES_0x7f090230_ff_action_deny;
    public static int RES_0x7f0902ea_ff_action_allow = R.string.RES_0x7f0902ea_ff_action_allow;
    public static int RES_0x7f091662_ff_permission_msg = R.string.RES_0x7f091662_ff_permission_msg;
    public static int alphaNumericLabel = R.string.alphaNumericLabel;
    public static int answerTooLong = R.string.answerTooLong;
    public static int answerTooShort = R.string.answerTooShort;
    public static int apiExceptionMessage = R.string.apiExceptionMessage;
    public static int appName = R.string.appName;
    public static int appTitle = R.string.appTitle;
    public static int authenticationCompletedMessage = R.string.authenticationCompletedMessage;
    public static int azureMfaPromptText = R.string.azureMfaPromptText;
    public static int azureRadiusButtonText = R.string.azureRadiusButtonText;
    public static int backPressMessage = R.string.backPressMessage;
    public static int backPressToast = R.string.backPressToast;
    public static int biometricPromptMessage = R.string.biometricPromptMessage;
    public static int biometricPromptTitle = R.string.biometricPromptTitle;
    public static int blacklistedMailDomain = R.string.blacklistedMailDomain;
    public static int blacklistedMailDomains = R.string.blacklistedMailDomains;
    public static int blacklistedMobileFormat = R.string.blacklistedMobileFormat;
    public static int blacklistedMobileFormats = R.string.blacklistedMobileFormats;
    public static int cancelConfirmMessage = R.string.cancelConfirmMessage;
    public static int cancelRequestConfirmation = R.string.cancelRequestConfirmation;
    public static int chooseVerifyModeTitle = R.string.chooseVerifyModeTitle;
    public static int confirmPasswordEmpty = R.string.confirmPasswordEmpty;
    public static int confirmPasswordRequired = R.string.confirmPasswordRequired;
    public static int copiedMessage = R.string.copiedMessage;
    public static int dialogNegativeButton = R.string.dialogNegativeButton;
    public static int dialogPositiveButton = R.string.dialogPositiveButton;
    public static int domainRequired = R.string.domainRequired;
    public static int domainSyncStatus = R.string.domainSyncStatus;
    public static int domainSyncStatusClearAll = R.string.domainSyncStatusClearAll;
    public static int duoNotRegisteredMessage = R.string.duoNotRegisteredMessage;
    public static int duplicateAnswer = R.string.duplicateAnswer;
    public static int duplicateMail = R.string.duplicateMail;
    public static int duplicateMobile = R.string.duplicateMobile;
    public static int duplicateQuestion = R.string.duplicateQuestion;
    public static int emptyCodeMessage = R.string.emptyCodeMessage;
    public static int emptyFieldError = R.string.emptyFieldError;
    public static int emptyFieldMessage = R.string.emptyFieldMessage;
    public static int emptyResponseMessage = R.string.emptyResponseMessage;
    public static int exitConfirmMessage = R.string.exitConfirmMessage;
    public static int exitConfirmation = R.string.exitConfirmation;
    public static int fingerprintButton = R.string.fingerprintButton;
    public static int fingerprintDescription = R.string.fingerprintDescription;
    public static int fingerprintNotConfiguredMessage = R.string.fingerprintNotConfiguredMessage;
    public static int fingerprintTitle = R.string.fingerprintTitle;
    public static int genericAlertMessage = R.string.genericAlertMessage;
    public static int genericErrorMessage = R.string.genericErrorMessage;
    public static int headerButtonText = R.string.headerButtonText;
    public static int headerSubtitle = R.string.headerSubtitle;
    public static int invalidAuthCode = R.string.invalidAuthCode;
    public static int invalidAuthCodeMessage = R.string.invalidAuthCodeMessage;
    public static int invalidEmailMessage = R.string.invalidEmailMessage;
    public static int invalidEmailSelectionMessage = R.string.invalidEmailSelectionMessage;
    public static int invalidMail = R.string.invalidMail;
    public static int invalidMailMessage = R.string.invalidMailMessage;
    public static int invalidMobileMessage = R.string.invalidMobileMessage;
    public static int invalidMobileSelectionMessage = R.string.invalidMobileSelectionMessage;
    public static int invalidOtpMessage = R.string.invalidOtpMessage;
    public static int licenseErrorMessage = R.string.licenseErrorMessage;
    public static int loadingMessage = R.string.loadingMessage;
    public static int loginError1202 = R.string.loginError1202;
    public static int mailRequired = R.string.mailRequired;
    public static int mailSmsCodeTitle = R.string.mailSmsCodeTitle;
    public static int maxPwdAgeLabel = R.string.maxPwdAgeLabel;
    public static int minPwdAgeLabel = R.string.minPwdAgeLabel;
    public static int minPwdLengthLabel = R.string.minPwdLengthLabel;
    public static int mobAuthCodeTitle = R.string.mobAuthCodeTitle;
    public static int mobileRequired = R.string.mobileRequired;
    public static int navigateHomeMessage = R.string.navigateHomeMessage;
    public static int networkUnavailableMessage = R.string.networkUnavailableMessage;
    public static int newPasswordEmpty = R.string.newPasswordEmpty;
    public static int newPasswordRequired = R.string.newPasswordRequired;
    public static int nfcDisabledMessage = R.string.nfcDisabledMessage;
    public static int noAuthRequestMessage = R.string.noAuthRequestMessage;
    public static int noDomainsMessage = R.string.noDomainsMessage;
    public static int noNetworkMessage = R.string.noNetworkMessage;
    public static int nonAsciiAnswer = R.string.nonAsciiAnswer;
    public static int notAuthorizedMessage = R.string.notAuthorizedMessage;
    public static int notificationRequestUnavailableMessage = R.string.notificationRequestUnavailableMessage;
    public static int numericLabel = R.string.numericLabel;
    public static int oldPasswordEmpty = R.string.oldPasswordEmpty;
    public static int oneAuthTitle = R.string.oneAuthTitle;
    public static int openSettingsLink = R.string.openSettingsLink;
    public static int openWithTitle = R.string.openWithTitle;
    public static int passwordMismatch = R.string.passwordMismatch;
    public static int pendingRequestCountMessage = R.string.pendingRequestCountMessage;
    public static int pinMismatchMessage = R.string.pinMismatchMessage;
    public static int pinPolicyError = R.string.pinPolicyError;
    public static int pinPolicyFormat = R.string.pinPolicyFormat;
    public static int pingConnectFailed = R.string.pingConnectFailed;
    public static int pingConnectionRefused = R.string.pingConnectionRefused;
    public static int pingErrorUrl = R.string.pingErrorUrl;
    public static int pingKeyVerifyFailed = R.string.pingKeyVerifyFailed;
    public static int pingLoginError1202 = R.string.pingLoginError1202;
    public static int pingUnknownHost = R.string.pingUnknownHost;
    public static int pressBackAgainMessage = R.string.pressBackAgainMessage;
    public static int processingText = R.string.processingText;
    public static int progressMessage = R.string.progressMessage;
    public static int pushNotificationDescription = R.string.pushNotificationDescription;
    public static int pushNotificationTitle = R.string.pushNotificationTitle;
    public static int pushNotificationUnregisteredDescription = R.string.pushNotificationUnregisteredDescription;
    public static int pwdComplexityLabel = R.string.pwdComplexityLabel;
    public static int pwdHistoryLengthLabel = R.string.pwdHistoryLengthLabel;
    public static int qrCodeDescription = R.string.qrCodeDescription;
    public static int qrCodeTitle = R.string.qrCodeTitle;
    public static int questionTooLong = R.string.questionTooLong;
    public static int questionTooShort = R.string.questionTooShort;
    public static int radiusButtonText = R.string.radiusButtonText;
    public static int radiusChallengeHint = R.string.radiusChallengeHint;
    public static int radiusLoadingText = R.string.radiusLoadingText;
    public static int radiusPromptText = R.string.radiusPromptText;
    public static int requestCountMessage = R.string.requestCountMessage;
    public static int res_0x7f0908d7_askis_switch_to_integrated_qr_scanner = R.string.res_0x7f0908d7_askis_switch_to_integrated_qr_scanner;
    public static int res_0x7f09119a_common_common_msg_invalidcode = R.string.res_0x7f09119a_common_common_msg_invalidcode;
    public static int resendCodeText = R.string.resendCodeText;
    public static int rsaTitle = R.string.rsaTitle;
    public static int scanQrCodeButton = R.string.scanQrCodeButton;
    public static int scanQrCodeHeader = R.string.scanQrCodeHeader;
    public static int scanQrCodeTitle = R.string.scanQrCodeTitle;
    public static int selectContactMessage = R.string.selectContactMessage;
    public static int selectVerifyModeMessage = R.string.selectVerifyModeMessage;
    public static int sendMailHeaderSubtitle = R.string.sendMailHeaderSubtitle;
    public static int sendMailHeaderTitle = R.string.sendMailHeaderTitle;
    public static int separatorText = R.string.separatorText;
    public static int serverSettingsMissingMessage = R.string.serverSettingsMissingMessage;
    public static int sessionExpiredMessage = R.string.sessionExpiredMessage;
    public static int showUserNameOnToolbar = R.string.showUserNameOnToolbar;
    public static int smsInstructionText = R.string.smsInstructionText;
    public static int startWithBitEightText = R.string.startWithBitEightText;
    public static int startWithBitFourText = R.string.startWithBitFourText;
    public static int startWithBitOneText = R.string.startWithBitOneText;
    public static int startWithBitTwoText = R.string.startWithBitTwoText;
    public static int submittingMessage = R.string.submittingMessage;
    public static int systemPinLabelMessage = R.string.systemPinLabelMessage;
    public static int systemPinPolicyMessage = R.string.systemPinPolicyMessage;
    public static int techConnectFailed = R.string.techConnectFailed;
    public static int techConnectionRefused = R.string.techConnectionRefused;
    public static int techErrorMessage = R.string.techErrorMessage;
    public static int techErrorUrl = R.string.techErrorUrl;
    public static int techKeyVerifyFailed = R.string.techKeyVerifyFailed;
    public static int techUnknownHost = R.string.techUnknownHost;
    public static int textDays = R.string.textDays;
    public static int textHours = R.string.textHours;
    public static int textMinutes = R.string.textMinutes;
    public static int textSeconds = R.string.textSeconds;
    public static int totpDescription = R.string.totpDescription;
    public static int totpTitle = R.string.totpTitle;
    public static int unregisteredDeviceMessage = R.string.unregisteredDeviceMessage;
    public static int userInactive = R.string.userInactive;
    public static int userNameHint = R.string.userNameHint;
    public static int userNameRequired = R.string.userNameRequired;
    public static int verificationCodeSubtitle = R.string.verificationCodeSubtitle;
    public static int verificationCodeTitle = R.string.verificationCodeTitle;
    public static int verifyProgressMessage = R.string.verifyProgressMessage;
    public static int verifyUserTitle = R.string.verifyUserTitle;
    public static int verifyingOtpMessage = R.string.verifyingOtpMessage;
    public static int verifyingText = R.string.verifyingText;
    public static int verifyingUserMessage = R.string.verifyingUserMessage;
    public static int whitelistedMailDomain = R.string.whitelistedMailDomain;
    public static int whitelistedMailDomains = R.string.whitelistedMailDomains;
    public static int whitelistedMobileFormat = R.string.whitelistedMobileFormat;
    public static int whitelistedMobileFormats = R.string.whitelistedMobileFormats;
    public static int yubikeyScannedMessage = R.string.yubikeyScannedMessage;
    public static int yubikeyTitle = R.string.yubikeyTitle;
    public static int defaultNotificationTitle = R.string.defaultNotificationTitle;
    public static int defaultButtonText = R.string.defaultButtonText;
    public static int loginButtonText = R.string.loginButtonText;
    public static int resetButtonText = R.string.resetButtonText;
    public static int sessionExpiryTitle = R.string.sessionExpiryTitle;
}
