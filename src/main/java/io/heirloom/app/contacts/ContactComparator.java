/*
 * Ranks contacts by how well they match a search query, highest first. compare recomputes both
 * contacts' scores on every call and stores them in mPriority, so sorting writes into the
 * contacts. A field scores its exact-match weight, else its prefix weight, else its substring
 * weight, from static tables keyed by field name; emails and phones count only their best entry,
 * and source bonuses are added only when some field matched. setQuery must be called before
 * sorting, because the query is lowercased without a null check.
 */
package io.heirloom.app.contacts;

import android.text.TextUtils;

import io.heirloom.app.common.PhoneNumberDigitsStripper;

import java.util.HashMap;

/**
 * Orders contacts by descending match score against the query.
 */
public class ContactComparator implements IContactComparator {

  /**
   * Score-table keys for single email and phone entries, scored apart from the named columns.
   */
  public interface IContactFields {

    public static final String EMAIL = "EMAIL";
    public static final String PHONE = "PHONE";
  }

  /**
   * Weights for an exact match; USER_ID appears only in this table, so a user id scores only when
   * the query equals it exactly.
   */
  private static HashMap<String, Integer> mEqualScoresByFieldName = new HashMap<String, Integer>();
  private static HashMap<String, Integer> mStartsWithScoresByFieldName = new HashMap<String, Integer>();
  private static HashMap<String, Integer> mContainsScoresByFieldName = new HashMap<String, Integer>();
  /**
   * Bonus per source flag, added once for each flag the contact has, so a contact from both
   * sources gains 10 + 1 = 11.
   */
  private static HashMap<Integer, Integer> mSourcesScoresBySource = new HashMap<Integer, Integer>();

  static {
    initCaseInsensitiveEqualScores();
    initStartsWithScores();
    initContainsScores();
    initSourcesScores();
  }

  private PhoneNumberDigitsStripper mPhoneNumberDigitsStripper = new PhoneNumberDigitsStripper();
  private String mQuery = null;

  @Override
  public void setQuery(String query) {
    mQuery = query;
  }

  /**
   * Throws on null, scores both sides against the current query and orders the higher score first;
   * equal scores return 0.
   */
  @Override
  public int compare(Contact lhs, Contact rhs) {
    if (lhs == null) {
      throw new IllegalArgumentException("contact1");
    }
    if (rhs == null) {
      throw new IllegalArgumentException("contact2");
    }
    lhs.mPriority = calculatorScoreForContact(lhs, mQuery);
    rhs.mPriority = calculatorScoreForContact(rhs, mQuery);

    if (lhs.mPriority > rhs.mPriority) {
      return -1;
    } else if (lhs.mPriority < rhs.mPriority) {
      return 1;
    }
    return 0;
  }

  /**
   * With query "Ann", first name "Anna", last name "Smith", user id 0, no user name, emails or
   * phones, and the PLATFORM source: "anna" is not equal to "ann" but starts with it for 25,
   * "smith" and "0" score 0, so the total 25 gains the PLATFORM bonus of 10 for 35.
   */
  public int calculatorScoreForContact(Contact contact, String query) {
    int score = 0;
    final String caseInsensitiveQuery = query.toLowerCase();
    score += calculateScoreForField(contact.mFirstName, Contact.IColumns.FIRST_NAME, caseInsensitiveQuery);
    score += calculateScoreForField(contact.mLastName, Contact.IColumns.LAST_NAME, caseInsensitiveQuery);
    score += calculateScoreForField(contact.mUserId, Contact.IColumns.USER_ID, caseInsensitiveQuery);
    score += calculateScoreForField(contact.mUserName, Contact.IColumns.USER_NAME, caseInsensitiveQuery);
    score += calculateScoreForFieldEmails(contact, caseInsensitiveQuery);
    score += calculateScoreForFieldPhones(contact, caseInsensitiveQuery);

    // only take sources into consideration in case the contact has matched at least one of the fields
    if (score != 0) {
      score += calculateScoreForFieldSources(contact);
    }
    return score;
  }

  /**
   * Takes the best single email rather than a sum, so two emails scoring 50 and 5 give 50; each
   * target must be non-null because it is lowercased.
   */
  private int calculateScoreForFieldEmails(Contact contact, String caseInsensitiveQuery) {
    int maxScore = 0;
    for (ContactMethod contactEmail : contact.mEmails) {
      final int score = calculateScoreForField(contactEmail.mTarget.toLowerCase(), IContactFields.EMAIL,
          caseInsensitiveQuery);
      if (score > maxScore) {
        maxScore = score;
      }
    }
    return maxScore;
  }

  /**
   * Compares digits only, running the query and each number through the same stripper; when the
   * stripped query is empty, no phone is scored.
   */
  private int calculateScoreForFieldPhones(Contact contact, String caseInsensitiveQuery) {
    final String digitOnlyQuery = mPhoneNumberDigitsStripper.strip(caseInsensitiveQuery);

    int maxScore = 0;
    if (!TextUtils.isEmpty(digitOnlyQuery)) {
      for (ContactMethod contactPhone : contact.mPhones) {
        final String digitOnlyPhone = mPhoneNumberDigitsStripper.strip(contactPhone.mTarget);
        final int score = calculateScoreForField(digitOnlyPhone, IContactFields.PHONE, digitOnlyQuery);
        if (score > maxScore) {
          maxScore = score;
        }
      }
    }
    return maxScore;
  }

  private int calculateScoreForFieldSources(Contact contact) {
    int score = 0;

    final int [] possibleSources = new int[] {
        Contact.ISources.ADDRESS_BOOK,
        Contact.ISources.PLATFORM
    };

    for (int source : possibleSources) {
      if (contact.isFromSource(source)) {
        score += mSourcesScoresBySource.get(source);
      }
    }
    return score;
  }

  /**
   * Scores an int by its decimal text, so a user id of 0 becomes "0" and is never treated as
   * empty.
   */
  private int calculateScoreForField(int fieldValue, String fieldName, String caseInsensitiveQuery) {
    return calculateScoreForField(String.valueOf(fieldValue), fieldName, caseInsensitiveQuery);
  }

  /**
   * Null or empty fields score 0. Tiers fall through only on a zero result, so a first name "anna"
   * against query "anna" gets 50, not 50 + 25 + 10. An empty query equals no non-empty value but
   * is a prefix of every one, so each field with a prefix weight then gets that weight.
   */
  private int calculateScoreForField(String fieldValue, String fieldName, String caseInsensitiveQuery) {
    if (TextUtils.isEmpty(fieldValue)) {
      return 0;
    }
    int score = 0;
    String caseInsensitiveFieldValue = fieldValue.toLowerCase();
    score = calculateScoreForFieldEquals(caseInsensitiveFieldValue, fieldName, caseInsensitiveQuery);
    if (score <= 0) {
      score = calculateScoreForFieldStartsWith(caseInsensitiveFieldValue, fieldName, caseInsensitiveQuery);
      if (score <= 0) {
        score = calculateScoreForFieldContains(caseInsensitiveFieldValue, fieldName, caseInsensitiveQuery);
      }
    }
    return score;
  }

  /**
   * A field missing from the table scores 0 for this tier, as in the prefix and substring helpers
   * below.
   */
  private int calculateScoreForFieldEquals(String caseInsensitiveFieldValue, String fieldName, String caseInsensitiveQuery) {
    int score = 0;
    final Integer partialScore = mEqualScoresByFieldName.get(fieldName);
    if (partialScore != null && caseInsensitiveFieldValue.equals(caseInsensitiveQuery)) {
      score += partialScore;
    }
    return score;
  }

  private int calculateScoreForFieldStartsWith(String caseInsensitiveFieldValue, String fieldName, String caseInsensitiveQuery) {
    int score = 0;
    final Integer partialScore = mStartsWithScoresByFieldName.get(fieldName);
    if (partialScore != null && caseInsensitiveFieldValue.startsWith(caseInsensitiveQuery)) {
      score += partialScore;
    }
    return score;
  }

  private int calculateScoreForFieldContains(String caseInsensitiveFieldValue, String fieldName, String caseInsensitiveQuery) {
    int score = 0;
    final Integer partialScore = mContainsScoresByFieldName.get(fieldName);
    if (partialScore != null && caseInsensitiveFieldValue.contains(caseInsensitiveQuery)) {
      score += partialScore;
    }
    return score;
  }

  private static void initCaseInsensitiveEqualScores() {
    mEqualScoresByFieldName.put(Contact.IColumns.FIRST_NAME, 50);
    mEqualScoresByFieldName.put(Contact.IColumns.LAST_NAME, 50);
    mEqualScoresByFieldName.put(Contact.IColumns.USER_ID, 100);
    mEqualScoresByFieldName.put(Contact.IColumns.USER_NAME, 100);
    mEqualScoresByFieldName.put(IContactFields.EMAIL, 100);
    mEqualScoresByFieldName.put(IContactFields.PHONE, 75);
  }

  private static void initStartsWithScores() {
    mStartsWithScoresByFieldName.put(Contact.IColumns.FIRST_NAME, 25);
    mStartsWithScoresByFieldName.put(Contact.IColumns.LAST_NAME, 25);
    mStartsWithScoresByFieldName.put(Contact.IColumns.USER_NAME, 50);
    mStartsWithScoresByFieldName.put(IContactFields.EMAIL, 50);
    mStartsWithScoresByFieldName.put(IContactFields.PHONE, 25);
  }

  private static void initContainsScores() {
    mContainsScoresByFieldName.put(Contact.IColumns.FIRST_NAME, 10);
    mContainsScoresByFieldName.put(Contact.IColumns.LAST_NAME, 10);
    mContainsScoresByFieldName.put(Contact.IColumns.USER_NAME, 10);
    mContainsScoresByFieldName.put(IContactFields.EMAIL, 5);
    mContainsScoresByFieldName.put(IContactFields.PHONE, 5);
  }

  private static void initSourcesScores() {
    mSourcesScoresBySource.put(Contact.ISources.PLATFORM, 10);
    mSourcesScoresBySource.put(Contact.ISources.ADDRESS_BOOK, 1);
  }
}
