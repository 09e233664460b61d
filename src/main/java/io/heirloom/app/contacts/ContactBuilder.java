/*
 * Assembles Contact objects step by step: the first with* call creates the contact, each call sets
 * one part and returns the builder for chaining, and build hands the contact over and clears it so
 * the next chain starts from a new one. Auto-incremented ids come from one static counter shared
 * by all builders in the process.
 */
package io.heirloom.app.contacts;

import io.heirloom.app.content.PhotoOwner;

public class ContactBuilder {

  /**
   * Last id handed out; the first withAutoIncrementedId call in a process yields 5001.
   */
  private static int mIdIndex = 5000;

  private Contact mContact = null;

  public ContactBuilder() {

  }

  public ContactBuilder withAutoIncrementedId() {
    init();
    mContact.mId = incrementId();
    return this;
  }

  public ContactBuilder withFirstName(String firstName) {
    init();
    mContact.mFirstName = firstName;
    return this;
  }

  public ContactBuilder withLastName(String lastName) {
    init();
    mContact.mLastName = lastName;
    return this;
  }

  public ContactBuilder withSource(int source) {
    init();
    mContact.addSource(source);
    return this;
  }

  public ContactBuilder withEmail(ContactMethod email) {
    init();
    mContact.addEmail(email);
    return this;
  }

  /**
   * Wraps the raw values in a ContactMethod through its builder, then adds it as the overload
   * above does.
   */
  public ContactBuilder withEmail(int id, String emailAddress, int source) {
    final ContactMethod email = new ContactMethod.Builder()
        .withEmail(id, emailAddress, source)
        .build();
    return withEmail(email);
  }

  public ContactBuilder withPhone(ContactMethod phone) {
    init();
    mContact.addPhone(phone);
    return this;
  }

  public ContactBuilder withPhone(int id, String number, int source) {
    final ContactMethod phone = new ContactMethod.Builder()
        .withPhone(id, number, source)
        .build();
    return withPhone(phone);
  }

  public ContactBuilder withUserName(String userName) {
    init();
    mContact.mUserName = userName;
    return this;
  }

  public ContactBuilder withUserId(int userId) {
    init();
    mContact.mUserId = userId;
    return this;
  }

  public ContactBuilder withContactId(int contactId) {
    init();
    mContact.mContactId = contactId;
    return this;
  }

  /**
   * Copies the user's id and pending flag, splits the full name into first and last name with
   * UserNameSplitter, and adds the PLATFORM bit while keeping any source bits already set.
   */
  public ContactBuilder withUser(PhotoOwner user) {
    init();
    mContact.mUserId = user.mId;
    mContact.mFirstName = getFirstName(user.mName);
    mContact.mLastName = getLastName(user.mName);
    mContact.mPendingUser = user.mPendingUser;
    mContact.mSources |= Contact.ISources.PLATFORM;
    return this;
  }

  private String getFirstName(String fullName) {
    return new UserNameSplitter().withName(fullName).splitFirstName();
  }

  private String getLastName(String fullName) {
    return new UserNameSplitter().withName(fullName).splitLastName();
  }

  /**
   * Returns null if no with* call happened since the last build or reset.
   */
  public Contact build() {
    final Contact retVal = mContact;
    mContact = null;
    return retVal;
  }

  public void reset() {
    mContact = null;
  }

  private void init() {
    if (mContact == null) {
      mContact = new Contact();
    }
  }

  /**
   * Locking on the class object makes the increment and read one step, so builders on different
   * threads never receive the same id.
   */
  private static int incrementId() {
    synchronized (ContactBuilder.class) {
      mIdIndex++;
      int retVal = mIdIndex;
      return retVal;
    }
  }
}
