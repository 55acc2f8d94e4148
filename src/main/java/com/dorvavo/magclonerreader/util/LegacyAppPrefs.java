/*
 * Empty subclass that adds nothing to AppPrefs' static helpers.
 */
package com.dorvavo.magclonerreader.util;

public class LegacyAppPrefs extends AppPrefs{


}
