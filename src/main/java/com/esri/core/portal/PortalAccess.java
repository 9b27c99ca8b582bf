/*
 * Pairs each sharing access level with its lowercase label; toString returns the label, and
 * fromLabel reverses it.
 */
package com.esri.core.portal;

import java.util.EnumSet;

public enum PortalAccess {
  PRIVATE("private"), SHARED("shared"), ORGANIZATION("org"), PUBLIC(
      "public");

  String label;

  PortalAccess(String stringCode) {
    this.label = stringCode;
  }

  @Override
  public final String toString() {
    return label;
  }

  /**
   * Matching is case-sensitive, so an unknown or null code gives null.
   */
  static PortalAccess fromLabel(String code) {
    for (PortalAccess s : EnumSet.allOf(PortalAccess.class)) {
      if (s.toString().equals(code)) {
        return s;
      }
    }
    return null;
  }
}
