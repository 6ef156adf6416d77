/*
 * Static checks for a password self-service screen's form input: password fields, secondary mobile
 * numbers and email addresses against format and domain policies, a six-digit auth code, and
 * security questions with their answers. Each validator reads values already pulled from the
 * screen, usually from a HashMap keyed by field group or a JSONObject. It stops at the first
 * failure, shows a localized alert through CommonViewUtil and returns false. The string helpers
 * (pattern matching, domain lookup, ASCII and word tests) feed those validators. The EditText
 * helpers and hasSecondaryContactChanged let the caller decide whether any contact input exists or
 * differs from the stored values.
 */
package com.calvodex.adssp.passwordselfservice.selfservice;

import android.app.Activity;
import android.widget.EditText;

import com.calvodex.adssp.passwordselfservice.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;
import app.passwordpolicy.PasswordStrengthChecker;

public abstract class SelfServiceValidator implements DialogCallback
{

	public static String EMAIL_PATTERN	    = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";

	/**
	 * Each element is compared by its toString form. Any exception inside the loop (a null array,
	 * or a null value making equals throw) is caught, so the answer is false rather than a crash.
	 */
	private static boolean arrayContainsValue(JSONArray jsonArray, String value)
	{
		try
		{
			if(jsonArray.length() > 0)
			{
				for(int i = 0; i < jsonArray.length(); i++)
				{
					if(value.equals(jsonArray.get(i).toString()))
					{
						return true;
					}
				}
			}
		}
		catch(Exception jsone)
		{

		}
		return false;
	}

	/**
	 * Works the same way as arrayContainsValue: exact string comparison per element, with
	 * exceptions turned into false. validateContactDetails uses it for mobile numbers.
	 */
	private static boolean jsonArrayContains(JSONArray jsonArray, String permission)
	{
		try
		{
			if(jsonArray.length() > 0)
			{
				for(int i = 0; i < jsonArray.length(); i++)
				{
					if(permission.equals(jsonArray.get(i).toString()))
					{
						return true;
					}
				}
			}
		}
		catch(Exception jsone)
		{

		}
		return false;
	}

	/**
	 * Each element is cast to EditText, and whitespace-only text counts as empty. An empty list
	 * gives false.
	 */
	public static boolean anyFieldFilled(List totNumberEdit)
	{
		for(EditText number : (List<EditText>) totNumberEdit)
		{
			if(number.getText().toString().trim().length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The else-if chain means only one of new-empty, confirm-empty, mismatch or strength is
	 * reported. The strength policy is consulted only when both new fields are filled and equal.
	 * An empty old password is still reported if nothing later fails.
	 */
	public static boolean checkPasswordFields(HashMap userViews, boolean passwordStrength, Activity passwordGetterActivity, int opType, JSONObject policyObj) throws JSONException
	{
		Boolean isCompareRequired = false;

		String oldPassword = policyObj.getString("oldPassword");
		String newPassword = policyObj.getString("newPassword");
		String confirmPassword = policyObj.getString("confirmPassword");
		boolean switchcheck = true;
		String errorText = "";

		// The old password check does not stop the remaining checks; a later failure replaces its message
		if(oldPassword == null || oldPassword.length() <= 0)
		{
			errorText = passwordGetterActivity.getResources().getString(ResourceIds.oldPasswordEmpty);
			switchcheck = false;
		}
		if(newPassword == null || newPassword.length() <= 0)
		{
			errorText = passwordGetterActivity.getResources().getString(ResourceIds.newPasswordEmpty);
			switchcheck = false;
		}
		else if(confirmPassword == null || confirmPassword.length() <= 0)
		{
			errorText = passwordGetterActivity.getResources().getString(ResourceIds.confirmPasswordEmpty);
			switchcheck = false;
		}
		else if(!confirmPassword.equals(newPassword))
		{
			AppUtils.clearFieldsForErrors(passwordGetterActivity, new String[] { "adssp_mobile_common_alert_password_mismatch" });
			errorText = passwordGetterActivity.getResources().getString(ResourceIds.passwordMismatch);
			switchcheck = false;
		}
		else if(passwordStrength)
		{
			// A non-null message means the new password breaks the policy. Only this case sets
			// isCompareRequired, so showAlertAligned can tell a policy message apart from a plain
			// field error.
			String policyMsg = PasswordStrengthChecker.getPolicyMessage(newPassword, oldPassword, passwordGetterActivity);
			if(policyMsg != null)
			{
				switchcheck = false;
				isCompareRequired = true;
				errorText = policyMsg;
			}
		}

		if(!switchcheck)
			CommonViewUtil.showAlertAligned(passwordGetterActivity, errorText, isCompareRequired);

		return switchcheck;
	}

	/**
	 * MobileFormat is a comma-separated list, and a number passes if it fits any one entry.
	 * Lengths must be equal: with format "98xx", "9812" passes, while "98a2" stops at index 2 and
	 * "981" is skipped for length.
	 */
	public static boolean matchesMobilePattern(String MobileFormat, String phNo)
	{
		String[] MobileFormats = MobileFormat.split(",");

		for(String mobile : MobileFormats)
		{
			int i = 0;
			if(mobile.length() == phNo.length())
			{
				// 'x' in a format matches any digit, other characters must match exactly
				while(i < mobile.length() && (mobile.charAt(i) == 'x' ? (phNo.charAt(i) >= '0' && phNo.charAt(i) <= '9') : (phNo.charAt(i) == mobile.charAt(i))))
				{
					i++;
				}
				// The loop reaches the end only when every position matched.
				if(i == mobile.length())
					return true;
			}
		}
		return false;
	}

	/**
	 * Mobiles are checked before mail addresses, and the first failing entry raises its alert and
	 * returns false. A group is skipped when its key is missing from userInput. An empty group
	 * fails only when its required flag is set.
	 */
	public static boolean validateContactDetails(Activity activity, HashMap userInput, JSONArray allNumbers, JSONArray allEmails, boolean ismaillist, boolean isphonelist, String allowedPhFormat, int PhFormaType, String allowedMailDomain, int DomainpolicyType, int action)
	{
		List mobile = new ArrayList();
		String mail;
		List phone = (List) userInput.get("otherMobile");
		List mailAdrs = (List) userInput.get("otherMailAddress");

		if(userInput.containsKey("otherMobile"))
		{
			if(phone.size() == 0)
			{
				if(isphonelist)
				{
					CommonViewUtil.showAlert(activity, activity.getResources().getString(ResourceIds.mobileRequired));
					return false;
				}
			}
			else
			{
				for(int ph = 0; ph < phone.size(); ph++)
				{
					if(allowedPhFormat != null)
					{
						// policy type 2 rejects matching numbers, type 1 accepts only matching numbers
						if(PhFormaType == 2 && matchesMobilePattern(allowedPhFormat, phone.get(ph).toString()))
						{
							String BlackListedMobileString;
							// A single format is appended after a space. Several formats are put
							// one per line under the plural heading. The same layout is used for
							// every listed-format message below.
							if(!allowedPhFormat.contains(","))
							{
								BlackListedMobileString = activity.getResources().getString(ResourceIds.blacklistedMobileFormat) + " " + allowedPhFormat;
							}
							else
							{
								BlackListedMobileString = activity.getResources().getString(ResourceIds.blacklistedMobileFormats);
								String[] array = allowedPhFormat.split(",");

								for(String str : array)
								{
									BlackListedMobileString += "\n" + str;
								}
							}
							CommonViewUtil.showAlert(activity, BlackListedMobileString);
							return false;
						}
						else if(PhFormaType == 1 && !(matchesMobilePattern(allowedPhFormat, phone.get(ph).toString())))
						{
							String WhiteListedMobileString;
							if(!allowedPhFormat.contains(","))
							{
								WhiteListedMobileString = activity.getResources().getString(ResourceIds.whitelistedMobileFormat) + " " + allowedPhFormat;
							}
							else
							{
								WhiteListedMobileString = activity.getResources().getString(ResourceIds.whitelistedMobileFormats);
								String[] array = allowedPhFormat.split(",");

								for(String str : array)
								{
									WhiteListedMobileString += "\n" + str;
								}

							}

							CommonViewUtil.showAlert(activity, WhiteListedMobileString);
							return false;
						}

					}

					// A number is rejected if it is already in the stored numbers or appears
					// earlier in this same input. The local list collects the numbers accepted so
					// far.
					if(jsonArrayContains(allNumbers, (String) phone.get(ph)) || mobile.contains((String) phone.get(ph)))
					{
						CommonViewUtil.showAlert(activity, activity.getResources().getString(ResourceIds.duplicateMobile));
						return false;
					}
					else
					{
						mobile.add((String) phone.get(ph));
					}
				}
			}
		}

		// The list is emptied so that mail addresses are checked for repeats only among
		// themselves, not against the numbers just collected.
		mobile.clear();

		if(userInput.containsKey("otherMailAddress"))
		{
			if(mailAdrs.size() == 0)
			{
				if(ismaillist)
				{
					CommonViewUtil.showAlert(activity, activity.getResources().getString(ResourceIds.mailRequired));
					return false;
				}
			}
			else
			{
				for(int em = 0; em < mailAdrs.size(); em++)
				{

					mail = (String) mailAdrs.get(em);
					// The pattern check runs first, so emailDomainAllowed only ever sees an
					// address with exactly one '@'.
					if(isValidEmail(mail))
					{
						if(allowedMailDomain != null)
						{
							// policy type 2 rejects listed domains, type 1 accepts only listed domains
							if(DomainpolicyType == 2 && emailDomainAllowed(allowedMailDomain, mailAdrs.get(em).toString()))
							{
								String BlackListedDomainString;

								if(!allowedMailDomain.contains(","))
								{
									BlackListedDomainString = activity.getResources().getString(ResourceIds.blacklistedMailDomain) + " " + allowedMailDomain;
								}
								else
								{
									BlackListedDomainString = activity.getResources().getString(ResourceIds.blacklistedMailDomains);

									String[] array = allowedMailDomain.split(",");

									for(String str : array)
									{
										BlackListedDomainString += "\n" + str;
									}
								}
								CommonViewUtil.showAlert(activity, BlackListedDomainString);
								return false;
							}
							else if(DomainpolicyType == 1 && !emailDomainAllowed(allowedMailDomain, mailAdrs.get(em).toString()))
							{
								String WhiteListedDomainString;

								if(!allowedMailDomain.contains(","))
								{
									WhiteListedDomainString = activity.getResources().getString(ResourceIds.whitelistedMailDomain) + " " + allowedMailDomain;
								}
								else
								{
									WhiteListedDomainString = activity.getResources().getString(ResourceIds.whitelistedMailDomains);
									String[] array = allowedMailDomain.split(",");

									for(String str : array)
									{
										WhiteListedDomainString += "\n" + str;
									}

								}

								CommonViewUtil.showAlert(activity, WhiteListedDomainString);
								return false;
							}
						}

						// The repeat check uses exact, case-sensitive strings, against both the
						// stored addresses and the ones accepted earlier in this loop.
						if((arrayContainsValue(allEmails, (String) mailAdrs.get(em))) || (mobile.contains((String) mailAdrs.get(em))))
						{
							CommonViewUtil.showAlert(activity, activity.getResources().getString(ResourceIds.duplicateMail));
							return false;
						}
						else
						{
							mobile.add((String) mailAdrs.get(em));
						}
					}
					else
					{
						CommonViewUtil.showAlert(activity, activity.getResources().getString(ResourceIds.invalidMail));
						return false;
					}
				}
			}
		}
		return true;
	}

	public static boolean checkIfHasValue(List totNumberEdit)
	{
		for(EditText number : (List<EditText>) totNumberEdit)
		{
			if(number.getText().toString().trim().length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false as soon as any character is above 127, so an empty string counts as ASCII.
	 */
	public static boolean isAscii(String s)
	{
		for(int i = 0; i < s.length(); i++)
		{
			if(s.charAt(i) > 127)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the first entry of the AUTH_CODE list is checked. It must be exactly six characters and
	 * all of them '0' to '9': "12a456" fails on the letter, "12345" fails on length.
	 */
	public static boolean isValidAuthCode(Activity activity, HashMap userInput, int action)
	{
		boolean valid = true;
		List otpedits = (List) userInput.get("AUTH_CODE");
		String OTPtext = (String) otpedits.get(0);
		if((OTPtext.length() != 6))
		{
			valid = false;
		}
		for(int i = 0; i < OTPtext.length(); i++)
		{
			char digit = OTPtext.charAt(i);
			if(digit < '0' || digit > '9')
			{
				valid = false;
				break;
			}
		}
		if(!valid)
			CommonViewUtil.showAlert(activity, activity.getResources().getString(ResourceIds.invalidAuthCode));
		return valid;
	}

	public static boolean isEqualIgnoreCase(String val1, String val2)
	{
		if(val1.equalsIgnoreCase(val2))
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * Both strings are lowercased and split on single spaces, and any shared word gives true:
	 * "Blue Sky" and "sky high" share "sky".
	 */
	static boolean sharesWord(String passworrd, String val)
	{
		boolean word_contains = false;
		if(passworrd != " ")
		{
			String[] str_words_name, str_words_password;
			str_words_name = val.toLowerCase().split(" ");
			str_words_password = passworrd.toLowerCase().split(" ");

			for(int i = 0; i < str_words_password.length; i++)
			{
				String temp_word = str_words_password[i];
				for(int j = 0; j < str_words_name.length; j++)
				{
					if(str_words_name[j].equals(temp_word))
					{
						return true;
					}
				}

			}
		}
		return word_contains;
	}

	/**
	 * Throws if email is null, because matches is called on it.
	 */
	public static boolean isValidEmail(String email)
	{
		return (email.matches(EMAIL_PATTERN));
	}

	public static boolean isAnyFieldFilled(List totNumberEdit)
	{
		for(EditText number : (List<EditText>) totNumberEdit)
		{
			if(number.getText().toString().trim().length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	public static boolean hasFilledField(List totNumberEdit)
	{
		for(EditText number : (List<EditText>) totNumberEdit)
		{
			if(number.getText().toString().trim().length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * QUES_MIN_LENGTH, QUES_MAX_LENGTH, ANS_MAX_LENGTH and ANS_MIN_LENGTH are cast straight to
	 * Integer, so they must be stored as integers. DENY_DUP_ANS must be a numeric string, since it
	 * is parsed.
	 */
	public static boolean validateSecurityQuestions(android.app.Activity activity, HashMap userInput, org.json.JSONObject securityFields, boolean unicode, int action) throws JSONException
	{
		int quesMinChar = (Integer) securityFields.get("QUES_MIN_LENGTH");
		int quesMaxChar = (Integer) securityFields.get("QUES_MAX_LENGTH");
		int answMaxChar = (Integer) securityFields.get("ANS_MAX_LENGTH");
		int denyDupAns = Integer.valueOf((String) securityFields.get("DENY_DUP_ANS"));
		int answMinChar = (Integer) securityFields.get("ANS_MIN_LENGTH");

		List<String> allAnswers = new ArrayList<String>();
		List<String> allQuestions = (List<String>) userInput.get("preQuest");
		List<String> mandatoryAnswers = (List<String>) userInput.get("manAns");
		List<String> preansList = (List<String>) userInput.get("preAns");
		List<String> otherQuestions = (List<String>) userInput.get("userQues");
		List<String> otherAnswers = (List<String>) userInput.get("userAns");

		// Answers are pooled in the order predefined, mandatory, then user-written. Duplicate
		// detection therefore spans all three groups, and the first error reported follows this
		// order.
		if((preansList != null) && (preansList.size() > 0))
		{
			allAnswers.addAll(preansList);
		}
		if((mandatoryAnswers != null) && (mandatoryAnswers.size() > 0))
		{
			allAnswers.addAll(mandatoryAnswers);
		}
		if((otherAnswers != null) && (otherAnswers.size() > 0))
		{
			allAnswers.addAll(otherAnswers);
		}
		String err = null;
		List<String> dummylist = new ArrayList<String>();
		// Questions are only checked when there are answers to check
		if(allAnswers.size() > 0)
		{
			for(String answer : allAnswers)
			{
				// Trimming happens before both the duplicate and length checks. With
				// ANS_MIN_LENGTH 3, " ab " becomes "ab", fails, and the alert ends with " 3".
				answer = answer.trim();
				if((denyDupAns) == 1)
				{
					if(dummylist.contains(answer))
					{
						err = activity.getResources().getString(ResourceIds.duplicateAnswer);
						break;
					}
					else
					{
						dummylist.add(answer);
					}
				}
				if(answer.length() < answMinChar)
				{
					err = activity.getResources().getString(ResourceIds.answerTooShort) + " " + answMinChar;
					break;
				}
				if(answer.length() > answMaxChar)
				{
					err = activity.getResources().getString(ResourceIds.answerTooLong) + " " + answMaxChar;
					break;
				}

				// When the flag is set, any answer with a character above 127 fails.
				if(unicode)
				{
					if(!isAscii(answer))
					{
						err = activity.getResources().getString(ResourceIds.nonAsciiAnswer);
						break;
					}
				}
			}

			if(err != null)
			{
				CommonViewUtil.showAlert(activity, err);
				return false;
			}

			// The list is reused, so it is cleared before it tracks questions.
			dummylist.clear();
			if((allQuestions != null) && (allQuestions.size() > 0))
			{
				for(String question : allQuestions)
				{
					// a repeated predefined question raises an alert and fails validation
					if(dummylist.contains(question))
					{
						CommonViewUtil.showAlert(activity, activity.getResources().getString(ResourceIds.duplicateQuestion));
						return false;
					}
					else
					{
						dummylist.add(question);
					}

				}
			}

			// Predefined questions get only a duplicate check above. User-written ones are also
			// length-checked, untrimmed, against the QUES limits, and the first error breaks the
			// loop.
			dummylist.clear();
			if((otherQuestions != null) && (otherQuestions.size() > 0))
			{
				if(otherQuestions.size() > 0)
				{
					for(String question : otherQuestions)
					{
						if(dummylist.contains(question))
						{
							err = activity.getResources().getString(ResourceIds.duplicateQuestion);
							break;
						}
						else
						{
							dummylist.add(question);
						}
						if(question.length() < quesMinChar)
						{
							err = activity.getResources().getString(ResourceIds.questionTooShort) + " " + quesMinChar;
							break;
						}
						if(question.length() > quesMaxChar)
						{
							err = activity.getResources().getString(ResourceIds.questionTooLong) + " " + quesMaxChar;
							break;
						}

					}
				}

			}

			if(err != null)
			{
				CommonViewUtil.showAlert(activity, err);
				return false;
			}
		}
		return true;
	}

	public static boolean emailDomainAllowed(String masterData, String data)
	{
		String[] allowedDomains = masterData.toLowerCase().split(",");
		int posIn = data.indexOf("@");
		String domain = data.split("@")[1];
		if(Arrays.asList(allowedDomains).contains(domain.toLowerCase()))
		{
			return true;

		}
		return false;
	}

	/**
	 * Each check runs only while earlier ones have passed, so the first failure in the order old,
	 * new, confirm, mismatch, strength is the one shown. An empty old password therefore does hide
	 * later errors here.
	 */
	public static boolean checkChangedPasswordFields(HashMap userViews, boolean passwordStrength, Activity passwordGetterActivity, int opType, JSONObject policyObj) throws JSONException
	{
		Boolean isCompareRequired = false;

		String oldPassword = policyObj.getString("oldPassword");
		String newPassword = policyObj.getString("newPassword");
		String confirmPassword = policyObj.getString("confirmPassword");
		boolean switchcheck = true;
		String errorText = "";

		if(switchcheck)
		{
			if(oldPassword == null || oldPassword.length() <= 0)
			{
				errorText = passwordGetterActivity.getResources().getString(ResourceIds.oldPasswordEmpty);
				switchcheck = false;
			}
		}
		if(switchcheck)
		{
			if(newPassword == null || newPassword.length() <= 0)
			{
				errorText = passwordGetterActivity.getResources().getString(ResourceIds.newPasswordEmpty);
				switchcheck = false;
			}
		}
		if(switchcheck)
		{
			if(confirmPassword == null || confirmPassword.length() <= 0)
			{
				errorText = passwordGetterActivity.getResources().getString(ResourceIds.confirmPasswordEmpty);
				switchcheck = false;
			}
			else if(!(confirmPassword.equals(newPassword)))
			{
				AppUtils.clearFieldsForErrors(passwordGetterActivity, new String[] { "adssp_mobile_common_alert_password_mismatch" });
				errorText = passwordGetterActivity.getResources().getString(ResourceIds.passwordMismatch);
				switchcheck = false;
			}
		}

		// Strength is checked only when the flag is set and every field check has passed.
		if((!switchcheck) || passwordStrength)
		{
			if(switchcheck)
			{
				String policyMsg = PasswordStrengthChecker.getPolicyMessage(newPassword, oldPassword, passwordGetterActivity);
				if(policyMsg != null)
				{
					switchcheck = false;
					isCompareRequired = true;
					errorText = policyMsg;
				}
			}
		}

		if(!switchcheck)
			CommonViewUtil.showAlertAligned(passwordGetterActivity, errorText, isCompareRequired);

		return switchcheck;
	}

	public static boolean containsFilledInput(List totNumberEdit)
	{
		for(EditText number : (List<EditText>) totNumberEdit)
		{
			if(number.getText().toString().trim().length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Any exception during the scan, such as a null list or an element that is not an EditText, is
	 * swallowed and gives false.
	 */
	public static boolean hasAnyNonBlankText(List totNumberEdit)
	{
		try
		{
			for(EditText number : (List<EditText>) totNumberEdit)
			{
				if(number.getText().toString().trim().length() > 0)
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{}
		return false;
	}

	/**
	 * Mail addresses are compared first, then mobiles, and true is returned at the first
	 * difference. A field counts only if its untrimmed text is non-empty. If a key is missing from
	 * contactObj, toStringList returns null, and that side never reports a change.
	 */
	public static boolean hasSecondaryContactChanged(List totEmailEdit, List totNumberEdit, JSONObject contactObj)
	{
		List<String> smails = toStringList(contactObj.optJSONArray("SECONDARY_MAIL"));

		List<String> sMobiles = toStringList(contactObj.optJSONArray("SECONDARY_MOBILE"));

		List<String> currMails = new ArrayList<String>();

		List<String> currMobiles = new ArrayList<String>();

		for(EditText number : (List<EditText>) totEmailEdit)
		{
			String num = number.getText().toString();
			if(num.length() > 0) currMails.add(num);
		}

		for(String mail : currMails)
		{
			if(smails != null && (!smails.contains(mail)) && smails.size() > 0) return true;

			if(smails != null && (smails.size() != currMails.size())) return true;

		}

		// This catches every field having been cleared while stored values exist, which the loop
		// above cannot see because it has nothing to iterate.
		if(smails != null && currMails.size() <= 0 && smails.size() > 0) return true;

		for(EditText number : (List<EditText>) totNumberEdit)
		{
			String num = number.getText().toString();
			if(num.length() > 0) currMobiles.add(num);
		}

		for(String ph : currMobiles)
		{
			if(sMobiles != null && (!sMobiles.contains(ph)) && sMobiles.size() > 0) return true;

			if(sMobiles != null && (sMobiles.size() != currMobiles.size())) return true;

		}

		if(sMobiles != null && currMobiles.size() <= 0 && sMobiles.size() > 0) return true;

		return false;
	}

	/**
	 * A null array returns null, not an empty list, and hasSecondaryContactChanged relies on that
	 * to skip the comparison. An element whose getString throws is logged and left out.
	 */
	public static ArrayList toStringList(JSONArray array)
	{
		ArrayList list = new ArrayList();
		
		if(array==null)
		{
			return null;
		}
		
		for(int i = 0; i < array.length(); i++)
		{
			try
			{
				list.add(array.getString(i));
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		return list;
	}

}
