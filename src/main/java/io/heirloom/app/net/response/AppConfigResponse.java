/*
 * Maps each top-level JSON key to a ConfigItem, so the response is the map itself.
 */
package io.heirloom.app.net.response;

import io.heirloom.app.config.ConfigItem;

import java.util.HashMap;

public class AppConfigResponse extends HashMap<String, ConfigItem> {

}
