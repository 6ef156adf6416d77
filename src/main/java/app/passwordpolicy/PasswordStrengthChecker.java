/*
 * Scores a candidate password against per-level rules held in a JSON configuration, builds a text
 * list of unmet rules, and switches per-rule tick icons on a screen. evaluatePassword is the entry
 * point. It copies the configuration, user name and attribute values into static fields and counts
 * character classes. It then calls getStrengthLevel, which goes through checkCustomPolicy to
 * checkPolicy for one level and falls back to the "Good" level. getPolicyMessage reads the same
 * static fields, so evaluatePassword must run first to set policyKeys and strengthenerConfig. All
 * state is static and shared by every caller.
 */
package app.passwordpolicy;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.calvodex.adssp.passwordselfservice.DrawableRes;
import com.calvodex.adssp.passwordselfservice.StringIds;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.loginflow.FlowCodes;

/**
 * <p>Checks a password against the configured password strengthener policy, calculates its strength level
 * and builds the message listing the requirements that are not met.
 */
public abstract class PasswordStrengthChecker implements FlowCodes {
    /**
     * Only isPalindrome sets this, and only to true; evaluatePassword clears it. Once any
     * palindrome is seen it stays true until the next evaluation.
     */
    public static boolean palindromeFlag;
    /**
     * messages maps each policyRuleNames entry to the requirement text that getPolicyMessage
     * appends. charsetProps is what getPolicyMessage passes to startsWithAllowedType.
     * excludedWordsProps is filled by the static block.
     */
    public static JSONObject charsetProps, excludedWordsProps, messages;
    public static String CUSTOM_KEYS_LIST = "NO_OF_SPL_CHARS_Custom-MIN_LEN_Custom-MAX_LEN_Custom-NUMERAL_REQ_Custom-PASS_PHRASE_LENGTH_Custom";
    /**
     * excludedWords holds the dictionary words for findExcludedWord, separated by '|' characters;
     * its callers test it for null before use.
     */
    public static String EXCLUDED_WORDS = "EXCLUDED_WORDS", excludedWords;
    /**
     * Set by evaluatePassword from the "PASSWORD_STRENGTHENER" object. Each key is a rule or
     * FORCE_LEVEL name plus "_" and a level, such as "MIN_LEN_Custom".
     */
    public static JSONObject strengthenerConfig;
    /**
     * Set by evaluatePassword with optJSONArray, so it is null when "CUSTOM_LDAP_ATTR_VALUES" is
     * absent or not an array; getPolicyMessage tests it for null and emptiness.
     */
    public static JSONArray ldapAttrValues;
    /**
     * Character class counts of the last password given to countCharClasses. hasMixedCase,
     * hasMinUpperCase and hasMinLowerCase read these instead of a password argument.
     */
    public static int lowerCount, upperCount, digitCount, specialCount, unicodeCount;
    public static String userName = "";
    /**
     * Set in evaluatePassword. hasBuildNo records whether the attribute object has "Build_No". In
     * getPolicyMessage it decides whether fixed lengths and the letter-only start check apply.
     */
    public static boolean hasRepeatedCharsFlag, hasBuildNo, hasUserNameChars;
    /**
     * mobileViewConfig maps a rule name plus "_MOB" to a number; updateMobileIndicator adds 1000
     * to that number to get a view id.
     */
    public static JSONObject cachedPolicy = null, mobileViewConfig;
    /**
     * Activity whose views updateMobileIndicator looks up; it must be set before an evaluation
     * when the mobile view is on.
     */
    public static Activity activity;
    /**
     * Rule names in indicator order. The index passed to updateMobileIndicator, and the one used
     * to pick texts from messages, refers to this array. Its order differs from policyKeys: here
     * index 7 is MIN_LEN, while in policyKeys MIN_LEN is index 0.
     */
    public static String[] policyRuleNames = new String[]{"EXCLUDED_WORDS", "PREVENT_REPEATED_CHARS",
            "UPPER_CASE", "LOWER_CASE", "PALINDROME_REQ", "NO_OF_SPL_CHARS",
            "MAX_LEN", "MIN_LEN", "NUMERAL_REQ", "START_WITH_ALPHA",
            "PREVENT_CHARS_FRM_NAME", "UNICODE_CHARS", "INCREMENTAL_PWD",
            "PASS_PHRASE_LENGTH", "DISALLOW_DIGIT_AS_LAST_CHAR", "DICTIONARY", "DICT_WORDS_CONTAINS","MIXED_CASE"};
    /**
     * Built by the static block with the EXCLUDED_WORDS entry only.
     */
    public static JSONObject defaultPolicy = null;
    public static Boolean mobileViewEnabled = false;
    /**
     * customChecked lets checkPolicy run its per-rule Custom block once per evaluatePassword call,
     * which clears the flag. lastCustomResult holds that block's excluded-words outcome for
     * getStrengthLevel.
     */
    public static boolean customChecked = false;
    public static Boolean lastCustomResult = false;

    /**
     * Builds the extra view properties of the excluded words rule.
     */
    static {
        // JSONObject.put declares JSONException, so the construction sits in a try. On failure the
        // stack trace is printed and either field may stay null.
        try {
            excludedWordsProps = new JSONObject().put("VIEW_METHOD", "renderPatternList").put("VIEW_TITLE", "adssp.mobile.popup.title.exclude_words_extra_props").put("LINK_TEXT", "adssp.mobile.common.custom_policy.restrict_pattern_link");
            defaultPolicy = new JSONObject().put("EXCLUDED_WORDS",excludedWordsProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * policyKeys lists rule keys in the order checkPolicy and getPolicyMessage read them. Both
     * arrays are assigned only in evaluatePassword, so they are null until it first runs.
     */
    public static String[] policyKeys, policyDescriptions;
    /**
     * Scans the levels in fixed order and returns true at the first FORCE_LEVEL_<level> equal to
     * "1". A missing key makes getString throw, which is caught and logged, so the scan ends with
     * false at the first absent level. For example, with no FORCE_LEVEL_Custom key the result is
     * false even if FORCE_LEVEL_Strong is "1". A null or empty configuration gives false.
     */
    public static boolean anyStrengthLevelEnabled(JSONObject strengthnerConfig) {

        try {
            if (strengthnerConfig != null && strengthnerConfig.length() > 0) {
                String[] levels = new String[]{"Custom", "Strong", "Good", "Weak", "Too Short"};
                for (int i = 0; i < levels.length; i++) {
                    if (strengthnerConfig.getString("FORCE_LEVEL_" + levels[i]).equals("1")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("Exception ","At anyStrengthnerLevelEnabled");
        }

        return false;
    }

    /**
     * Sets one rule's icon: done when state is true, dot otherwise. Does nothing unless the mobile
     * view is enabled and configured. getInt throws JSONException if the rule's "_MOB" key is
     * missing, so callers test mobileViewConfig.has first. Example: a configured 5 becomes view id
     * 1005.
     */
    private static void updateMobileIndicator(Activity activity, int ruleIndex, boolean state) throws JSONException {
          if(mobileViewEnabled && mobileViewConfig!=null) {
              ImageView iView = activity.findViewById(mobileViewConfig.getInt(policyRuleNames[ruleIndex] + "_MOB") + 1000);
              if (iView != null) {
                  iView.setImageResource(state ? DrawableRes.ic_done : DrawableRes.ic_dot); // dot/done icon
              }
          }
    }
    /**
     * checkType 1 accepts a password that does not end in a digit, and 2 accepts one that does; 0
     * and any other value give false. The last character is read before checkType is tested, so an
     * empty password throws StringIndexOutOfBoundsException for every type. Example: "abc7" gives
     * false for type 1 and true for type 2.
     */
    public static boolean checkLastCharDigit(String userPassword, int checkType) {
        boolean res = false;
        char lastChar = userPassword.charAt(userPassword.length() - 1);
        if (checkType == 0) {return false;} 
        else {
        	if(checkType == 1) {
        		res = (lastChar >= '0' && lastChar <= '9') ? false : true;
        	}
        	else {
        		if(checkType == 2) {
                    res = (lastChar >= '0' && lastChar <= '9') ? true : false;
                }
        	}
        }
        return res;
    }
    /**
     * Maps the policy results to 0 to 3. It returns 3 when the Custom (or Strong) level passes and
     * lastCustomResult holds or Custom is not forced, 2 when only the Good level passes, and 1
     * otherwise. A password under 4 characters gives 0, except when Custom passes with
     * lastCustomResult false, which gives 1 at any length. Example: "Ab1" passing Good gives 0.
     * Relies on the counts and flags evaluatePassword sets first, and throws if FORCE_LEVEL_Custom
     * is absent.
     */
    public static int getStrengthLevel(String userName, String pwd, String oldPwd, JSONObject ldapAttrValues) throws JSONException {

        if (checkCustomPolicy(userName, pwd, oldPwd, ldapAttrValues))
        {
            // lastCustomResult is refreshed only when the Custom level is checked, so it is
            // consulted only for that level.
            if (lastCustomResult || !isCustomForceLevel(strengthenerConfig)) {
                if (pwd.length() < 4) {
                    return 0;
                }
                return 3;
            } else // excluded words check of the custom policy failed
            {
                return 1;
            }
        } else {
            // The Good level never enters the Custom-only block, so this call updates no
            // indicators.
            if (checkPolicy(userName, pwd, oldPwd, "Good", ldapAttrValues))
            {
                if (pwd.length() < 4) {
                    return 0;
                }
                return 2;

            } else
            {
                if (pwd.length() < 4) {
                    return 0;
                }
                return 1;
            }
        }

    }

    /**
     * Used for the incremental-password rule, with the old password as the source string. A len of
     * -1 means the whole source string must appear, forwards or reversed.
     */
    public static boolean isChunkPresent(String userName, String pwd, int len) {

        if (len == -1) {
            len = userName.length();
        }
        return containsChunkOfLength(userName, pwd, len);
    }

    /**
     * <p>Checks whether any chunk of the given length taken from the username (or from the reversed username) occurs in the password.
     * @param userName Given username is compared with the password string
     * @param pwd Comparison string tokens are located in this password
     * @param len Length of the chunk of string tokens to search, -1 for the whole username
     * @return boolean value
     */
    public static boolean isChunkPresentDefault(String userName, String pwd, int len) {

        if (len == -1) {
            len = userName.length();
        }
        // Same chunk search as isChunkPresent; used for the user-name and attribute-value checks.
        return containsChunkOfLength(userName, pwd, len);
    }

    /**
     * Lowercases both strings, then slides a window of len characters over the source and searches
     * the password for each chunk. If none is found it reverses the source and tries once more, so
     * at most two passes run. Example: source "alice" with len 3 tries "ali", "lic", "ice", then
     * "eci", "cil", "ila"; password "X-cil9" matches in the second pass. A len longer than the
     * source gives no chunk and false, while len 0 with a non-empty source matches because the
     * empty chunk is found at index 0.
     */
    public static boolean containsChunkOfLength(String userName, String pwd, int len) {

        userName = userName.toLowerCase();
        pwd = pwd.toLowerCase();

        boolean isPresent = false;
        int reverseCount = 0;

        do {

            for (int i = 0; i < userName.length(); i++) {

                // This bound keeps substring inside the source; windows that would run past the
                // end are skipped, not shortened.
                if ((i + len) <= userName.length()) {

                    String chunk = userName.substring(i, (i + len));

                    if (pwd.indexOf(chunk) != -1) {
                        isPresent = true;
                    }
                }
            }

            if (!isPresent) {
                StringBuilder sbuilder = new StringBuilder(userName);
                userName = sbuilder.reverse().toString();
            }

            // reverseCount limits the loop to the original source and the reversed one.
            reverseCount++;

        } while (!isPresent && reverseCount <= 1);

        return isPresent;
    }

    /**
     * Returns true when some character is followed by len more copies of itself, ignoring case, so
     * len 2 flags a run of three. Example with len 2: "paaas" is true at i=1, while "paas" is
     * false. A len equal to or above the length runs no iteration and gives false.
     */
    public static boolean hasRepeatedChars(String pwd, int len) {

        pwd = pwd.toLowerCase();

        boolean hasPwdRepeatedChars = false;

        // Stopping before length - len keeps i + len inside the string, so every start position
        // has len followers to compare.
        for (int i = 0; i < pwd.length() - len; i++) {

            for (int j = 1; j <= len; ) {

                if ((i + j) < pwd.length()) {

                    // j advances only on a match. The first mismatch clears the flag and moves on
                    // to the next start position.
                    if (pwd.charAt(i) == pwd.charAt(i + j)) {

                        hasPwdRepeatedChars = true;
                        j++;
                    } else {
                        hasPwdRepeatedChars = false;
                        break;
                    }
                } else {
                    break;
                }
            }

            // The flag is true here only when all len followers matched.
            if (hasPwdRepeatedChars) {
                return true;
            }
        }

        return false;
    }

    /**
     * <p>This method  checks whether the given password has mixed case characters or not.
     */

    public static boolean hasMixedCase(String pwd) {
        // The argument is not read. The result comes from the counts of the last countCharClasses
        // call, so that call must have run on the same password.
        return (upperCount>0 && lowerCount>0);
    }

    /**
     * Tokens are split on each '|' character, so "a||b" yields "a" and "b" and empty tokens are
     * skipped. With argumentName "true" a word anywhere in the password matches; otherwise the
     * whole password must equal the word, with both sides lowercased. Returns the first matching
     * word in list order, or null. excludedWords must not be null; the callers check it.
     */
    public static String findExcludedWord(String pwd, String argumentName) { // excluded word is found in password

        String newPwd = pwd.toLowerCase();

        StringTokenizer tokens = new StringTokenizer(excludedWords, "||");

        while (tokens.hasMoreTokens()) {

            String exWord = tokens.nextToken();
            exWord = exWord.toLowerCase();
            if (argumentName.equals("true") && newPwd.contains(exWord)) { //"newPwd" contains "exWord"
                return exWord;
            } else if (newPwd.equals(exWord)) { // "newPwd" matches "exWord"
                return exWord;
            }
        }
        return null;
    }

    /**
     * Callers pass the password as userName. The comma list is lowercased and split without
     * trimming, so " foo" keeps its space. An empty entry, such as the middle of "a,,b", matches
     * any text because indexOf("") is 0. Returns the first entry found, or null.
     */
    public static String findMatchingWord(String userName, String wordList) {

        wordList = wordList.toLowerCase();
        userName = userName.toLowerCase();

        String[] words = wordList.split(",");
        for (int i = 0; i < words.length; i++) {
            if (userName.indexOf(words[i]) != -1) {
                return words[i];
            }
        }
        return null;
    }

    /**
     * <p>This method  checks whether the counted lower case characters reach the given minimum</p>
     * @param minLowerCase Minimal count of lower case characters
     * @return boolean value
     */
    public static boolean hasMinLowerCase(int minLowerCase) {
        return lowerCount >= minLowerCase;
    }

    /**
     * This method returns whether the force level value is 1 or not
     * @param strengthnerConfig is used to give input to get the details of forced level
     * @return boolean value
     * @throws JSONException
     */

    public static boolean isCustomForceLevel(JSONObject strengthnerConfig) throws JSONException {
        // getString throws JSONException when "FORCE_LEVEL_Custom" is absent, and the exception
        // propagates through checkCustomPolicy and getStrengthLevel.
        return strengthnerConfig.getString("FORCE_LEVEL_Custom").equals("1");
    }

    /**
     * Compares the lowercased password with its reverse, built one character at a time. The result
     * is the shared palindromeFlag, which only this method sets. Once any palindrome is seen, this
     * returns true for every password until evaluatePassword clears the flag. A single character
     * counts as a palindrome.
     */
    public static boolean isPalindrome(String pwd) {

        pwd = pwd.toLowerCase();
        String newStr = "";
        for (int i = pwd.length() - 1; i >= 0; i--) {
            newStr = newStr + pwd.charAt(i);
        }
        if (pwd.equals(newStr)) {
            palindromeFlag = true;
        }
        return palindromeFlag;

    }

    /**
     * With matchOnlyAlpha true the mask is ignored and only an ASCII letter at the start passes.
     * Otherwise each set bit in the mask allows one class, tried from 0x01 upward. For example,
     * mask 0x05 accepts "Abc" and "#bc" but not "abc", and mask 0 accepts nothing. The first
     * character is read without a length check, so the password must be non-empty.
     */
    public static boolean startsWithAllowedType(String password, boolean matchOnlyAlpha, int mask, JSONObject ldapAttrValues) {

        // mask bits:
        // 0001 Capital only
        // 0010 small only
        // 0100 special char
        // 1000	numeral
        if (!matchOnlyAlpha) {

            int[] maskEntries = new int[]{0x01, 0x02, 0x04, 0x08};

            char startChar = password.charAt(0);

            for (int i = 0; i < maskEntries.length; i++) {
                int bit = maskEntries[i];
                boolean isSet = (mask & bit) > 0;
                if (!isSet) {
                    continue;
                }

                // The four ASCII ranges for bit 0x04 are the same punctuation ranges that
                // countCharClasses counts as special.
                if ((bit == 0x01 && (startChar <= 'Z' && startChar >= 'A')) || (bit == 0x02 && (startChar <= 'z' && startChar >= 'a')) || (bit == 0x04 && ((startChar <= '/' && startChar >= ' ') || (startChar <= '@' && startChar >= ':') || (startChar <= '`' && startChar >= '[') || (startChar <= '~' && startChar >= '{'))) || (bit == 0x08 && (startChar <= '9' && startChar >= '0'))) {

                    return true;
                }
            }

        } else {

            char startChar = password.charAt(0);

            if ((startChar <= 'Z' && startChar >= 'A') || (startChar <= 'z' && startChar >= 'a')) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method returns the message to display when entered password is not as per required policy.
     * @param newPwd is the user entered new password and oldPwd is the existing password
     * @param act is the current activity where popup has to show
     * @return Message string, or null when the password meets the policy
     */
    public static String getPolicyMessage(String newPwd, String oldPwd, Activity act) {
        try {
            // Each unmet rule adds a "* " line below this title.
            String msg = act.getResources().getString(StringIds.password_requirements_title) + ": \n\n";

            String[] levels = new String[]{"Custom", "Strong", "Good", "Weak", "Too Short"};

            // Refreshes the shared counts for newPwd, so the count-based rules below see this
            // password and not an earlier one.
            countCharClasses(newPwd);

            boolean excludedWordPresent = false;
            // passedCount and failedCount cover configured rules only. Excluded-word and
            // dictionary hits count in neither and are tracked by excludedWordPresent.
            int passedCount = 0, failedCount = 0, minRequiredCount = -1;
            for (int i = 0; i < levels.length; i++) {
                String level = levels[i];
                // Only the first level in this order whose FORCE_LEVEL value is "1" builds the
                // message; the break at the end of the block stops the loop. A missing FORCE_LEVEL
                // key throws and is caught, which gives null.
                if (strengthenerConfig.getString("FORCE_LEVEL_" + level).equals("1")) {
                    String suffix = "_" + level;

                    //start passphrase check code

                    int passPhLen = -1;
                    // A password at least as long as the pass-phrase length passes the whole
                    // policy, so null is returned before any other rule is read. Example: with
                    // "12" configured, any password of 12 or more characters returns null.
                    if (strengthenerConfig.has("PASS_PHRASE_LENGTH" + suffix)) {
                        passPhLen = new Integer(strengthenerConfig.getString("PASS_PHRASE_LENGTH" + suffix));
                    }
                    if (passPhLen > 0 && newPwd.length() >= passPhLen) {
                        return null;
                    }

                    //end passphrase check

                    int minLen = -1, maxLen = -1, minSpeChar = -1, pwAplhaCount = -1, minUpperCase = -1, minLowerCase = -1, numReq = -1, repeatedCharsLen = -1, preventFromusername = 0, unicodeReq = -1, incrementalPwd = 0, disallowDigit = -1;
                    String excludedValue = null, palindromeReq = "0", dictWordsContains = "false", mixedCaseCharacters = "0";
                    boolean dictionaryEnabled = false;
                    //start policy config chks
                    int k = 0;
                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        minLen = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        maxLen = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        minSpeChar = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    // Here k advances whether or not EXCLUDED_WORDS exists, hence the k - 1 to
                    // read the key just tested.
                    if (strengthenerConfig.has(policyKeys[k++] + suffix)) {
                        excludedValue = strengthenerConfig.getString(policyKeys[k - 1] + suffix);
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        pwAplhaCount = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();

                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        minUpperCase = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    // When no UPPER_CASE value was read, k is moved past slot 5 so the LOWER_CASE
                    // lookup still lands on slot 6. The same step follows LOWER_CASE and
                    // DISALLOW_DIGIT_AS_LAST_CHAR.
                    if (minUpperCase == -1) {
                        k++;
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        minLowerCase = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    if (minLowerCase == -1) {
                        k++;
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        numReq = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        palindromeReq = strengthenerConfig.getString(policyKeys[k++] + suffix);
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        repeatedCharsLen = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        preventFromusername = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        unicodeReq = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        incrementalPwd = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }

                    // Slot 13 is skipped without reading, because the pass-phrase rule was handled
                    // at the start of the level.
                    k++; // pass phrase length is checked above

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        disallowDigit = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix)).intValue();
                    }
                    if (disallowDigit == -1) {
                        k++;
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        dictionaryEnabled = !strengthenerConfig.getString(policyKeys[k++] + suffix).equals("-1");
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        dictWordsContains = strengthenerConfig.getString(policyKeys[k++] + suffix);
                    }

                    if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                        // There is no k++ here, because MIXED_CASE is the last slot.
                        mixedCaseCharacters = strengthenerConfig.getString(policyKeys[k] + suffix);
                    }
                    //end policy config chks

                    if (!hasBuildNo) {

                        if (repeatedCharsLen > 0) {
                            repeatedCharsLen = 2;
                        }

                        if (preventFromusername > 0) {
                            preventFromusername = 5;
                        }

                        if (incrementalPwd > 0) {
                            incrementalPwd = 5;
                        }
                    }

                    // The minimum comes from the Custom key whatever level is being described; -1
                    // means no minimum.
                    if (strengthenerConfig.has("MIN_REQUIREMENTS_Custom")) {
                        minRequiredCount = strengthenerConfig.getInt("MIN_REQUIREMENTS_Custom");
                    } else {
                        minRequiredCount = -1;
                    }

                    // Each configured rule below either adds its message and increments
                    // failedCount or increments passedCount. Message texts come from messages,
                    // keyed by the policyRuleNames entry.
                    if (minLen > 0) {
                        if (newPwd.length() < minLen) {
                            msg = msg + "* " + messages.getString(policyRuleNames[7]) + "\n";
                            failedCount++;
                        }else
                            passedCount++;
                    }

                    if (mixedCaseCharacters.equals("1")) {
                        if (hasMixedCase(newPwd)) {
                            passedCount++;
                        } else {
                            failedCount++;
                            msg = msg + "* " + act.getResources().getString(StringIds.mixed_case_required) + " \n";
                        }
                    }

                    if (maxLen > 0) {
                        if (newPwd.length() > maxLen) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[6]) + "\n";
                        } else {
                            passedCount++;
                        }
                    }

                    if (minSpeChar > 0) {
                        if (specialCount < minSpeChar) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[5]) + "\n";
                        } else {
                            passedCount++;
                        }
                    }

                    // An excluded-word hit only adds its line and sets excludedWordPresent. That
                    // flag later forces the message to be returned even when the counts would
                    // pass.
                    if (excludedValue != null && excludedValue != "" && excludedValue.length() > 0) {
                        if (findMatchingWord(newPwd, excludedValue) != null) {
                            msg = msg + "* " + messages.getString(policyRuleNames[0]) + "\n";
                            excludedWordPresent = true;
                        }
                    }

                    if (pwAplhaCount > 0) {

                        // Passing !hasBuildNo means that without "Build_No" only a leading letter
                        // is accepted, and pwAplhaCount is not used as a mask.
                        if (!startsWithAllowedType(newPwd, !hasBuildNo, pwAplhaCount, charsetProps)) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[9]) + "\n";

                        } else {
                            passedCount++;
                        }
                    }

                    if (minUpperCase > 0) {
                        if (hasMinUpperCase(minUpperCase)) {
                            passedCount++;
                        } else {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[2]) + "\n";
                        }
                    }

                    if (minLowerCase > 0) {
                        if (hasMinLowerCase(minLowerCase)) {
                            passedCount++;
                        } else {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[3]) + "\n";
                        }
                    }

                    if (numReq > 0) {
                        if (digitCount < numReq) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[8]) + "\n";
                        } else {
                            passedCount++;
                        }
                    }

                    // Unlike most rules, a true result here is a failure, because the rule forbids
                    // palindromes.
                    if (palindromeReq.equals("1")) {
                        if (isPalindrome(newPwd)) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[4]) + "\n";
                        } else {
                            passedCount++;
                        }
                    }

                    // Same inverted sense: finding a run fails the rule.
                    if (repeatedCharsLen > 0) {
                        if (hasRepeatedChars(newPwd, repeatedCharsLen)) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[1]) + "\n";
                        } else {
                            passedCount++;
                        }
                    }

                    // With attribute values present, the password is tested against each of them;
                    // otherwise it is tested against the stored userName. preventFromusername is
                    // the chunk length in both cases (5 without "Build_No").
                    if (preventFromusername != 0) {
                        boolean isPresent = false;
                        if (ldapAttrValues != null && ldapAttrValues.length() > 0) {
                            isPresent = anyLdapAttrMatches(ldapAttrValues, newPwd, preventFromusername);
                        } else {
                            isPresent = isChunkPresentDefault(userName, newPwd, preventFromusername);
                        }

                        if (isPresent) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[10]) + "\n";
                        } else {
                            passedCount++;
                        }
                    }

                    // Requires at least one character above 127. unicodeReq only switches the rule
                    // on; its size is not compared with the count.
                    if (unicodeReq > 0) {
                        if (unicodeCount <= 0) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[11]) + "\n";
                        } else {
                            passedCount++;
                        }
                    }

                    if (incrementalPwd != 0) {
                        // With no old password the rule counts as passed.
                        if (oldPwd != null && isChunkPresent(oldPwd, newPwd, incrementalPwd)) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[12]) + "\n";
                        } else {
                            passedCount++;
                        }
                    }

                    // checkLastCharDigit returns true when the password meets the configured type,
                    // so false here is a failure.
                    if (disallowDigit > 0) {
                        if (!checkLastCharDigit(newPwd, disallowDigit)) {
                            failedCount++;
                            msg = msg + "* " + messages.getString(policyRuleNames[14]) + "\n";
                        } else {
                            passedCount++;
                        }
                    }

                    // Both the DICTIONARY switch and a loaded word list are needed. A hit passes
                    // the found word to MessageFormat, with the resource text as the pattern.
                    if (dictionaryEnabled && excludedWords != null) {

                        String word = findExcludedWord(newPwd, dictWordsContains);
                        if (word != null) {
                            //it contains an excluded word
                            String msgTemplate = act.getResources().getString(StringIds.dictionary_word_not_allowed) + " ";
                            excludedWordPresent = true;

                            msg = msg + "* " + MessageFormat.format(msgTemplate, word) + " \n";
                        }
                    }
                    break; // Set the message corresponding to the first level in the list
                }
            }

            // Null means the policy is met: no excluded or dictionary word was found, and either
            // the minimum number of passed rules is reached or nothing failed. Example: with
            // MIN_REQUIREMENTS_Custom 3 and four rules configured, three passes and one failure
            // still give null. If no level is forced, the counts stay 0 and null is returned.
            if (!excludedWordPresent && ((minRequiredCount != -1 && passedCount >= minRequiredCount) || failedCount == 0)) {
                return null;
            }
            return msg;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, such as a missing FORCE_LEVEL key or a non-numeric value, also yields
        // null, the same result as a met policy.
        return null;
    }

    /**
     * Tests pwd against the rules of one level (keys ending in "_" + level) and returns true when
     * the level is met. It reads the same policyKeys slots as getPolicyMessage and also reads
     * PASS_PHRASE_LENGTH from slot 13. For the Custom level it first runs a per-rule block that
     * updates indicators, counts passes and sets lastCustomResult. Counts and flags come from the
     * shared fields, so countCharClasses must already have run on pwd.
     */
    public static boolean checkPolicy(String userName, String pwd, String oldPwd, String level, JSONObject ldapAttrValues) {

        try {
            String suffix = "_" + level;
            // preventFromusername starts at -1 here, not 0 as in getPolicyMessage. The Custom
            // block's name check tests != 0, so it also runs when the key is absent.
            int minLen = -1, maxLen = -1, minSpeChar = -1, pwAplhaCount = -1, minUpperCase = -1, minLowerCase = -1, numReq = -1, repeatedCharsLen = -1, preventFromusername = -1, unicodeReq = -1, incrementalPwd = 0, passPhLenFromPolicy = -1, disallowDigit = -1;
            String excludedValue = null, palindromeReq = "0", dictWordsContains = "false", mixedCaseCharacters = "0";
            boolean dictionaryEnabled = false;

            int k = 0;
            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                minLen = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                maxLen = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                minSpeChar = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (strengthenerConfig.has(policyKeys[k++] + suffix)) {
                excludedValue = strengthenerConfig.getString(policyKeys[k - 1] + suffix);
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                pwAplhaCount = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                minUpperCase = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (minUpperCase == -1) {
                k++;
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                minLowerCase = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (minLowerCase == -1) {
                k++;
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                numReq = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                palindromeReq = strengthenerConfig.getString(policyKeys[k++] + suffix);
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                repeatedCharsLen = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                preventFromusername = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                unicodeReq = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                incrementalPwd = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            // Unlike getPolicyMessage, PASS_PHRASE_LENGTH is read from slot 13 here; k passes it
            // whether or not the key is present.
            if (strengthenerConfig.has(policyKeys[k++] + suffix)) {
                passPhLenFromPolicy = Integer.parseInt(strengthenerConfig.getString(policyKeys[k - 1] + suffix));
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                disallowDigit = Integer.valueOf(strengthenerConfig.getString(policyKeys[k++] + suffix));
            }

            if (disallowDigit == -1) {
                k++;
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                dictionaryEnabled = !strengthenerConfig.getString(policyKeys[k++] + suffix).equals("-1");
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                dictWordsContains = strengthenerConfig.getString(policyKeys[k++] + suffix);
            }

            if (strengthenerConfig.has(policyKeys[k] + suffix)) {
                mixedCaseCharacters = strengthenerConfig.getString(policyKeys[k] + suffix);
            }

            // Applies the same fixed lengths as getPolicyMessage when "Build_No" is absent. A null
            // ldapAttrValues throws here, and the catch turns that into false.
            if (!(ldapAttrValues.has("Build_No"))) {

                if (repeatedCharsLen > 0) {
                    repeatedCharsLen = 2;
                }

                if (preventFromusername > 0) {
                    preventFromusername = 5;
                }

                if (incrementalPwd > 0) {
                    incrementalPwd = 5;
                }
            }

            int minPolicySuccessCount = -1;
            boolean nameCheckFlag = false;

            // Read from the Custom key for every level; -1 means no minimum.
            if (strengthenerConfig.has("MIN_REQUIREMENTS_Custom")) {
                minPolicySuccessCount = strengthenerConfig.getInt("MIN_REQUIREMENTS_Custom");
            }

            // optJSONArray gives null when the key is missing or not an array. The uses below test
            // the key with has before reading this value.
            JSONArray attrValues = ldapAttrValues.optJSONArray("CUSTOM_LDAP_ATTR_VALUES");
            int passedCount = 0;

            // the custom level also updates the rule indicators of the mobile view, once per evaluation
            if ((suffix.equals("_Custom")) && !customChecked) {

                // The excluded-words result does not add to passedCount; it decides
                // lastCustomResult and the first indicator. With no excluded list configured,
                // lastCustomResult is true, while the indicator shows a dot because
                // excludedWordsSatisfied stays false.
                Boolean excludedWordsSatisfied = false;

                if (excludedValue != null && excludedValue != "" && excludedValue.length() > 0) {
                    if (findMatchingWord(pwd, excludedValue) == null)
                    {
                        excludedWordsSatisfied = true;
                    }
                }

                if (excludedValue == null || !(excludedValue.length() > 0)) {
                    lastCustomResult = true;
                } else {
                    lastCustomResult = excludedWordsSatisfied;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[0] + "_MOB")) {
                    updateMobileIndicator(activity, 0, excludedWordsSatisfied);
                }

                // Each following rule computes a satisfied flag that stays false when the rule is
                // not configured. A true flag adds to passedCount, and the rule's indicator is set
                // when it has a "_MOB" entry.
                Boolean repeatedCharsCheckSatisfied = false;

                if (repeatedCharsLen > 0) {
                    if (!hasRepeatedChars(pwd, repeatedCharsLen)) {
                        repeatedCharsCheckSatisfied = true;
                    } else {
                        repeatedCharsCheckSatisfied = false;
                    }
                }

                if (repeatedCharsCheckSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[1] + "_MOB")) {
                    updateMobileIndicator(activity, 1, repeatedCharsCheckSatisfied);
                }

                Boolean uppercaseCheckSatisfied = false;

                if (minUpperCase > 0) {
                    if (hasMinUpperCase(minUpperCase)) {
                        uppercaseCheckSatisfied = true;
                    } else {
                        uppercaseCheckSatisfied = false;
                    }
                }

                if (uppercaseCheckSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[2] + "_MOB")) {
                    updateMobileIndicator(activity, 2, uppercaseCheckSatisfied);
                }

                // This check sets its indicator but does not add to passedCount.
                Boolean lowercaseCheckSatisfied = false;

                if (minLowerCase > 0) {

                    if (hasMinLowerCase(minLowerCase)) {
                        lowercaseCheckSatisfied = true;
                    } else {
                        lowercaseCheckSatisfied = false;
                    }
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[3] + "_MOB")) {
                    updateMobileIndicator(activity, 3, lowercaseCheckSatisfied);
                }

                Boolean palindromeCheckSatisfied = false;

                if (palindromeReq.equals("1")) {
                    // A non-palindrome satisfies the rule. isPalindrome reads the shared flag,
                    // which evaluatePassword has already set for this password.
                    if (!isPalindrome(pwd)) {
                        palindromeCheckSatisfied = true;
                    } else {
                        palindromeCheckSatisfied = false;
                    }
                }

                if (palindromeCheckSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[4] + "_MOB")) {
                    updateMobileIndicator(activity, 4, palindromeCheckSatisfied);
                }

                Boolean specialcharCountSatisfied = false;
                if (minSpeChar > 0) {

                    if (specialCount >= minSpeChar)
                    {
                        specialcharCountSatisfied = true;
                    } else {
                        specialcharCountSatisfied = false;
                    }
                }

                if (specialcharCountSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[5] + "_MOB")) {
                    updateMobileIndicator(activity, 5, specialcharCountSatisfied);
                }

                Boolean maxlengthCheckSatisfied = false;

                if (maxLen > 0) {
                    if (pwd.length() <= maxLen) {
                        maxlengthCheckSatisfied = true;
                    } else {
                        maxlengthCheckSatisfied = false;
                    }
                }

                if (maxlengthCheckSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[6] + "_MOB")) {
                    updateMobileIndicator(activity, 6, maxlengthCheckSatisfied);
                }

                Boolean minlenCheckSatisfied = false;

                if (minLen > 0) {
                    if (pwd.length() >= minLen) {
                        minlenCheckSatisfied = true;
                    } else {
                        minlenCheckSatisfied = false;
                    }
                }

                if (minlenCheckSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[7] + "_MOB")) {
                    updateMobileIndicator(activity, 7, minlenCheckSatisfied);
                }

                Boolean digitCheckSatisfied = false;
                if (numReq > 0) {
                    if (digitCount >= numReq) {
                        digitCheckSatisfied = true;
                    } else {
                        digitCheckSatisfied = false;
                    }
                }

                if (digitCheckSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[8] + "_MOB")) {
                    updateMobileIndicator(activity, 8, digitCheckSatisfied);
                }

                Boolean startwithalphaCheckSatisfied = false;
                if (pwAplhaCount > 0)
                {
                    if (startsWithAllowedType(pwd, !(ldapAttrValues.has("Build_No")), pwAplhaCount, ldapAttrValues)) {
                        startwithalphaCheckSatisfied = true;
                    } else {
                        startwithalphaCheckSatisfied = false;
                    }
                }

                if (startwithalphaCheckSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[9] + "_MOB")) {
                    updateMobileIndicator(activity, 9, startwithalphaCheckSatisfied);
                }

                // Without the attribute list, this check uses a fixed length of 5 instead of
                // preventFromusername.
                if (preventFromusername != 0) {

                    if (ldapAttrValues.has("CUSTOM_LDAP_ATTR_VALUES")) {
                        nameCheckFlag = anyLdapAttrMatches(attrValues, pwd, preventFromusername); // for matching chunk of length preventFromusername
                    } else {
                        nameCheckFlag = isChunkPresentDefault(userName, pwd, 5); // for matching chunk of length 5
                    }
                }

                // nameCheckFlag stays false when the rule is off (0), so that case still adds a
                // pass and shows the done icon.
                if (nameCheckFlag == false) { // for prevent username
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[10] + "_MOB")) {
                    updateMobileIndicator(activity, 10, nameCheckFlag == false);
                }

                Boolean unicodeCheckSatisfied = false;

                if (unicodeReq == 1) {
                    if (unicodeCount > 0) {
                        unicodeCheckSatisfied = true;
                    } else {
                        unicodeCheckSatisfied = false;
                    }
                }

                if (unicodeCheckSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[11] + "_MOB")) {
                    updateMobileIndicator(activity, 11, unicodeCheckSatisfied);
                }

                Boolean incrementalPwdCheckSatisfied = false;

                // Needs a non-zero setting and an old password. When oldPwd is null the rule
                // neither counts nor touches its indicator.
                if ((incrementalPwd != 0) && oldPwd != null && !(isChunkPresent(oldPwd, pwd, incrementalPwd))) {
                    incrementalPwdCheckSatisfied = true;
                } else {
                    incrementalPwdCheckSatisfied = false;
                }

                if (oldPwd != null) {
                    if (incrementalPwdCheckSatisfied) {
                        passedCount++;
                    }

                    if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[12] + "_MOB")) {
                        updateMobileIndicator(activity, 12, incrementalPwdCheckSatisfied);
                    }
                }

                Boolean passPhLenCheckSatisfied = false;

                // This only sets the indicator; the pass-phrase shortcut itself is applied after
                // the block.
                if (passPhLenFromPolicy > 0) {

                    if (pwd.length() >= passPhLenFromPolicy) {
                        passPhLenCheckSatisfied = true;
                    } else {
                        passPhLenCheckSatisfied = false;
                    }
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[13] + "_MOB")) {
                    updateMobileIndicator(activity, 13, passPhLenCheckSatisfied);
                }

                // The last-digit and dictionary results are computed only when their indicators
                // exist, and they never add to passedCount.
                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[14] + "_MOB")) {
                    Boolean disAllowDigitCheckSatisfied = false;

                    if (disallowDigit > 0) {
                        if (checkLastCharDigit(pwd, disallowDigit)) {
                            disAllowDigitCheckSatisfied = true;
                        } else {
                            disAllowDigitCheckSatisfied = false;
                        }
                    }

                    updateMobileIndicator(activity, 14, disAllowDigitCheckSatisfied);
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[15] + "_MOB")) {
                    Boolean dictCheckSatisfied = false;

                    if (dictionaryEnabled && excludedWords != null) {

                        if (findExcludedWord(pwd, dictWordsContains) == null) {//does not contain an excluded word
                            dictCheckSatisfied = true;
                        } else {
                            dictCheckSatisfied = false;
                        }
                    }

                    updateMobileIndicator(activity, 15, dictCheckSatisfied);
                }

                Boolean mixedcaseCheckSatisfied = false;

                if (mixedCaseCharacters.equals("1") && hasMixedCase(pwd)) {
                    mixedcaseCheckSatisfied = true;
                } else {
                    mixedcaseCheckSatisfied = false;
                }

                if (mixedcaseCheckSatisfied) {
                    passedCount++;
                }

                if (mobileViewConfig != null && mobileViewConfig.has(policyRuleNames[17] + "_MOB")) {
                    updateMobileIndicator(activity, 17, mixedcaseCheckSatisfied);
                }


                // Marks the block as done, so a later Custom check in the same evaluation skips
                // it; evaluatePassword resets the flag.
                customChecked = true;
            }

            // For levels other than Custom, the name check runs only when the level has its own
            // PREVENT_CHARS_FRM_NAME key. It uses the configured length, or the fixed 5 without
            // "Build_No".
            if (!suffix.equals("_Custom") && preventFromusername != 0 && strengthenerConfig.has(policyKeys[10] + suffix)) {
                nameCheckFlag = ldapAttrValues.has("CUSTOM_LDAP_ATTR_VALUES") ? anyLdapAttrMatches(attrValues, pwd, preventFromusername) : isChunkPresentDefault(userName, pwd, preventFromusername);
            }

            // A password that reaches the pass-phrase length meets the level whatever the other
            // rules say.
            if ((passPhLenFromPolicy > 0) && (pwd.length() >= passPhLenFromPolicy)) {
                return true;
            }

            // Only the Custom block fills passedCount. For any other level, or a repeated Custom
            // check, this test passes only when the minimum is 0 or less.
            if (minPolicySuccessCount != -1 && passedCount >= minPolicySuccessCount) {
                return true;
            } else {
                // Otherwise the level fails at the first configured rule the password breaks, in
                // this order; true means every configured rule holds.
                if ((minLen > 0 && pwd.length() < minLen) || (maxLen > 0 && pwd.length() > maxLen) || (minSpeChar > 0 && specialCount < minSpeChar)) {
                    return false;
                } else if (excludedValue != null && excludedValue != "" && excludedValue.length() > 0 && findMatchingWord(pwd, excludedValue) != null) {
                    return false;
                } else if (pwAplhaCount > 0 && (!startsWithAllowedType(pwd, !(ldapAttrValues.has("Build_No")), pwAplhaCount, ldapAttrValues))) {
                    return false;
                } else if (mixedCaseCharacters.equals("1") && !hasMixedCase(pwd)) {
                    return false;
                } else if (minUpperCase > 0 && !hasMinUpperCase(minUpperCase)) {
                    return false;
                } else if (minLowerCase > 0 && !hasMinLowerCase(minLowerCase)) {
                    return false;
                } else if (numReq > 0 && digitCount < numReq) {
                    return false;
                } else if (palindromeReq.equals("1") && isPalindrome(pwd)) {
                    return false;
                } else if (repeatedCharsLen > 0 && hasRepeatedChars(pwd, repeatedCharsLen)) {
                    return false;
                } else if (nameCheckFlag) {
                    return false;
                } else if (unicodeReq == 1 && unicodeCount <= 0) {
                    return false;
                } else if ((incrementalPwd != 0) && oldPwd != null && isChunkPresent(oldPwd, pwd, incrementalPwd)) {
                    return false;
                } else if (disallowDigit > 0 && !checkLastCharDigit(pwd, disallowDigit)) {
                    return false;
                }
                else {

                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while reading the config or testing the password ends here with false, so
        // the level counts as not met.
        return false;
         }

    /**
     * Uses the Custom level when FORCE_LEVEL_Custom is "1" and the Strong level otherwise, so the
     * per-rule Custom block and its indicators run only when Custom is forced. Throws
     * JSONException if that key is missing.
     */
    public static boolean checkCustomPolicy(String userName, String pwd, String oldPwd, JSONObject ldapAttrValues) throws JSONException {

        String level;
        if (isCustomForceLevel(strengthenerConfig)) {
            level = "Custom";
        } else {
            level = "Strong";
        }
        return checkPolicy(userName, pwd, oldPwd, level, ldapAttrValues);

    }

    /**
     * Reads upperCount from the last countCharClasses call, like hasMinLowerCase.
     */
    public static boolean hasMinUpperCase(int minUpperCase) {
        return upperCount >= minUpperCase;
    }

    /**
     * Returns true at the first attribute value that shares a chunk of minSpeChar characters with
     * pwd, forwards or reversed; -1 means the whole value. Exceptions, including a null array, are
     * caught and give false.
     */
    private static boolean anyLdapAttrMatches(JSONArray attrValues, String pwd, int minSpeChar) {

        try {
            if (attrValues.length() > 0) {
                for (int i = 0; i < attrValues.length(); i++) {
                    String val = attrValues.getString(i);
                    if (isChunkPresentDefault(val, pwd, minSpeChar)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Entry point for one evaluation. It stores the user name, the "PASSWORD_STRENGTHENER" object
     * and the attribute list in the shared fields, sets policyKeys, and resets all counts and
     * flags. It returns 4 for an empty password, otherwise the 0 to 3 result of getStrengthLevel.
     * getJSONObject throws JSONException when the strengthener object is missing.
     */
    public static int evaluatePassword(String userName, String newPwd, String oldPwd, JSONObject ldapAttrValues) throws JSONException {

        PasswordStrengthChecker.userName = userName;
        strengthenerConfig = ldapAttrValues.getJSONObject("PASSWORD_STRENGTHENER");
        PasswordStrengthChecker.ldapAttrValues = ldapAttrValues.optJSONArray("CUSTOM_LDAP_ATTR_VALUES");

        hasBuildNo = ldapAttrValues.has("Build_No");

        policyKeys = new String[]{"MIN_LEN", "MAX_LEN", "NO_OF_SPL_CHARS", "EXCLUDED_WORDS", "START_WITH_ALPHA", "UPPER_CASE", "LOWER_CASE", "NUMERAL_REQ", "PALINDROME_REQ", "PREVENT_REPEATED_CHARS", "PREVENT_CHARS_FRM_NAME", "UNICODE_CHARS", "INCREMENTAL_PWD", "PASS_PHRASE_LENGTH", "DISALLOW_DIGIT_AS_LAST_CHAR", "DICTIONARY", "DICT_WORDS_CONTAINS","MIXED_CASE"};

        policyDescriptions = new String[]{"(pwd.length < minLen)", "(maxLen !=-1 && pwd.length > maxLen)", "(spl < noOfSplCh)", "(exWords !='' && isExWordsAva(pwd, exWords))", "(isStWAlpha == '1' && !isPwdStWAlpha(pwd))", "(isMixedCase == '1' && !isConMixedCase(pwd))", "(isNumReq == '1' && num <= 0)", "(isPalAva == '1' && isPalindrome(pwd))", "(isPreRepCh == '1' && isCharsRepeated(pwd))", "(isPreChFName == '1' && isCharsAvaFrmUN(userName, pwd))", "(isPreChFPwd =='1' && isCharsAvaFrmOldPwd(oldPwd,pwd)"};

        lowerCount = 0;
        upperCount = 0;
        digitCount = 0;
        specialCount = 0;
        unicodeCount = 0;
        hasUserNameChars = false;
        hasRepeatedCharsFlag = false;
        // Must be false before isPalindrome runs, since that method only ever sets it.
        palindromeFlag = false;

        // An empty password switches every configured indicator to the dot icon and skips all
        // checks, since several checks read the first or last character.
        if (newPwd.length() == 0) {
            if (mobileViewEnabled && mobileViewConfig != null) {
                for (int i = 0; i < policyRuleNames.length; i++) {
                    if (mobileViewConfig.has(policyRuleNames[i] + "_MOB")) {
                        updateMobileIndicator(activity, i, false);
                    }
                }
            }
            return 4; // nothing entered
        }
        countCharClasses(newPwd);

        String level;

        if (ldapAttrValues.has("CUSTOM_LDAP_ATTR_VALUES")) {
            // Name chunks here use a fixed length of 5, checked against either the attribute list
            // or the user name.
            hasUserNameChars = anyLdapAttrMatches(PasswordStrengthChecker.ldapAttrValues, newPwd, 5); // for matching chunk of length 5
        } else {
            hasUserNameChars = isChunkPresentDefault(PasswordStrengthChecker.userName, newPwd, 5); // for matching chunk of length 5
        }

        hasRepeatedCharsFlag = hasRepeatedChars(newPwd, 2);

        // Sets the shared flag once for this password, so later isPalindrome calls on the same
        // password agree with it.
        palindromeFlag = isPalindrome(newPwd);

        // Cleared just before the strength check, so checkPolicy runs its Custom block for this
        // password.
        customChecked = false;
        level = String.valueOf(getStrengthLevel(PasswordStrengthChecker.userName, newPwd, oldPwd, ldapAttrValues));
        return Integer.valueOf(level).intValue();
    }

    /**
     * <p>This method will take the password string values to check the each character in the string values as lower case,upper case,digit,special character or unicode values and increment the count values.</p>
     *
     * @param pwd password string value.
     */
    public static void countCharClasses(String pwd) {
        // The counts are reset on each call, so they describe only pwd.
        lowerCount = 0;
        upperCount = 0;
        digitCount = 0;
        specialCount = 0;
        unicodeCount = 0;

        for (int i = 0; i < pwd.length(); i++) {
            // Classes are ASCII ranges checked in order. The special class covers the space and
            // printable punctuation, and any character above 127 counts as unicode. Control
            // characters and 127 fall into no class. Example: "aB3#é" gives one in each of the
            // five counts.
            if (pwd.charAt(i) <= 'z' && pwd.charAt(i) >= 'a') lowerCount++;
            else if (pwd.charAt(i) <= 'Z' && pwd.charAt(i) >= 'A') upperCount++;
            else if (pwd.charAt(i) <= '9' && pwd.charAt(i) >= '0') digitCount++;
            else if ((pwd.charAt(i) <= '/' && pwd.charAt(i) >= ' ') || (pwd.charAt(i) <= '@' && pwd.charAt(i) >= ':') || (pwd.charAt(i) <= '`' && pwd.charAt(i) >= '[') || (pwd.charAt(i) <= '~' && pwd.charAt(i) >= '{')) {
                specialCount++;
            } else if (pwd.charAt(i) > 127) unicodeCount++;
        }
    }
}
