/*
 * Sorts the current user into a subscriber type: a label sent as a string plus an access level
 * from 0 to 3, shared by pairs of constants. getSubscriberTypeEnum reads the level from the
 * purchase manager's user info. It then tells apart the types that share a level: a purchased
 * document gives the single-issue variants, and a current store subscription separates the two
 * digital types.
 */
package com.altero.pugpig.net.subs;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

public enum SubscriberTypeEnum {

  NO_ACCESS_FREE("not_registered_free", 0),
  NO_ACCESS_SINGLE("not_registered_android_single", 0),
  REGISTERED_FREE("registered_free", 1),
  REGISTERED_SINGLE("registered_android_single", 1),
  DIGITAL_SUBSCRIBER("registered_digital", 2),
  NOT_REGISTERED_DIGITAL_SUBSCRIBER("not_registered_digital",2),
  PRINT_SUBSCRIBER("registered_print", 3);

  private String subscriberType;
  private int access_level;

  SubscriberTypeEnum(String subscriberType, int access_level) {
    this.subscriberType = subscriberType;
    this.access_level = access_level;
  }

  public String getSubscriberType() {
    return subscriberType;
  }

  public int getAccessLevel() {
    return access_level;
  }

  /**
   * Takes the first list element of the first userAccess key whose value parses as an integer. A
   * cast or parse failure is logged and the next matching key is tried, and the level stays 0 if
   * none works. For example, a value of ["2"] without an active store subscription gives
   * NOT_REGISTERED_DIGITAL_SUBSCRIBER. Levels outside 0 to 3, such as 5, fall through to
   * NO_ACCESS_FREE.
   */
  public static SubscriberTypeEnum getSubscriberTypeEnum() {
    PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
    Dictionary userInfo = purchasesManager.userInfo();

    int userAccess = 0;
    Object objArray;
    if (userInfo != null) {
      ArrayList<String> keys = userInfo.allKeys();
      if (keys != null) {
        for (String key : keys) {
          if (key.startsWith("http://schema.pugpig.com/custom_analytics/userAccess")) {
            String objStr = null;
            try {
              objArray = userInfo.objectForKey(key);
              ArrayList<String> array = (ArrayList<String>) objArray;
              objStr = array.get(0);
              userAccess = Integer.parseInt(objStr);
              break;
            } catch (Exception ex) {
              PPLog.Log("SubscriberTypeEnum: Unknown type: %s = %s %s", key, objStr,
                  ex.getLocalizedMessage());
            }
          }
        }
      }
    }

    boolean isSinglePurchased = false;
    for (Document doc : DocumentManager.sharedManager().documents()) {
      if (doc.isPurchased()) {
        isSinglePurchased = true;
        break;
      }
    }

    // The two constants in each pair share one level, so each test matches a single number, and
    // the purchase check chooses between them.
    if (userAccess == NO_ACCESS_FREE.getAccessLevel()
        || userAccess == NO_ACCESS_SINGLE.getAccessLevel()) {
      if (isSinglePurchased) {
        return NO_ACCESS_SINGLE;
      } else {
        return NO_ACCESS_FREE;
      }
    } else if (userAccess == REGISTERED_FREE.getAccessLevel()
        || userAccess == REGISTERED_SINGLE.getAccessLevel()) {
      if (isSinglePurchased) {
        return REGISTERED_SINGLE;
      } else {
        return REGISTERED_FREE;
      }
    } else if (userAccess == DIGITAL_SUBSCRIBER.getAccessLevel()) {
      if (purchasesManager.isSubscriber()) {
        return DIGITAL_SUBSCRIBER;
      } else {
        return NOT_REGISTERED_DIGITAL_SUBSCRIBER;
      }
    } else if (userAccess == PRINT_SUBSCRIBER.getAccessLevel()) {
      return PRINT_SUBSCRIBER;
    }

    return NO_ACCESS_FREE;
  }

}
