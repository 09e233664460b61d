package io.heirloom.app.net.request;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.conversations.Invitation;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Represents an invitation for the GSON reflection library
 *
 * Used directly for invitation creation requests and
 * indirectly for invitation update requests
 */
public class RequestInvitation {

// Nested Types //////////////////////////////////////
  /**
   * Builder for the request invitation class
   */
  public static class Builder extends AbstractBuilder<RequestInvitation> {
    /**
     * The recipient is set either by user id or by contact fields, never both.
     */
    public Builder withInvitation(Invitation invitation) {
      init();

      // if this invitation has the user id of the recipient...
      if (invitation.mToUserId != 0) {
        // ...use it
        mBuilt.setUserId(invitation.mToUserId);
      }
      else {
        // ...otherwise, set the fields for the contact
        mBuilt.setName(invitation.mToName);
        // When mToUserId is 0, the contact method and value must be non-empty, or the setters
        // throw IllegalArgumentException. A null name is simply left out.
        mBuilt.setContactMethod(invitation.mToContactMethod);
        mBuilt.setContactValue(invitation.mToContactMethodValue);
      }

      return this;
    }

    @Override
    public RequestInvitation createInstance() {
      return new RequestInvitation();
    }
  } // end class

  /**
   * Serializer class for use with GSON builder
   */
  public static class InvitationSerializer implements JsonSerializer<RequestInvitation> {
    /**
     * The stored map is written directly, so typeOfSrc and context are ignored.
     */
    @Override
    public JsonElement serialize(RequestInvitation src, Type typeOfSrc,
        JsonSerializationContext context) {
      return src.toJsonObj();
    }
  } // end class

  /**
   * These are the JSON property names sent in the request body.
   */
  private interface IKeys {
    String NAME = "name";
    String CONTACT_METHOD = "contact_method";
    String CONTACT_VALUE = "contact_value";
    String USER_ID = "user_id";
  } // end interface

// Members ///////////////////////////////////////////
  /**
   * Our internal storage
   */
  private HashMap<String, String> mValuesByName = new HashMap<String, String>();

// Setters ///////////////////////////////////////////
  public void setName(String value) {
    // A null name is left out of the JSON rather than being sent as null.
    if (value != null) {
      mValuesByName.put(IKeys.NAME, value);
    }
  }

  public void setContactMethod(String method) {
    if (TextUtils.isEmpty(method)) {
      throw new IllegalArgumentException("contactMethod");
    }

    mValuesByName.put(IKeys.CONTACT_METHOD, method);
  }

  public void setContactValue(String value) {
    if (TextUtils.isEmpty(value)) {
      throw new IllegalArgumentException("contactValue");
    }

    mValuesByName.put(IKeys.CONTACT_VALUE, value);
  }

  public void setUserId(int userId) {
    // Ids of zero or below are dropped. A negative mToUserId therefore takes the id branch in the
    // builder but produces no recipient field at all.
    if (userId > 0) {
      mValuesByName.put(IKeys.USER_ID, String.valueOf(userId));
    }
  }

// Public API ////////////////////////////////////////
  public JsonObject toJsonObj() {
    JsonObject retVal = new JsonObject();

    // Every value is written as a JSON string, including user_id, so 42 becomes "42". Property
    // order follows HashMap order, not the order the values were set.
    for (String key : mValuesByName.keySet()) {
      retVal.addProperty(key, mValuesByName.get(key));
    }

    return retVal;
  }

} // end class
