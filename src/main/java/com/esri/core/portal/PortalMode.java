/*
 * Ties each portal mode to its label, which toString returns and fromLabel matches back.
 */
package com.esri.core.portal;

import java.util.EnumSet;

/**
 * The mode of a portal: one hosting many organizations, or a single one.
 */
public enum PortalMode {
  MULTI_TENANT("multitenant"), SINGLE_TENANT("singletenant");

  String label;

  PortalMode(String label) {
    this.label = label;
  }

  @Override
  public final String toString() {
    return label;
  }

  /**
   * Matches the label, such as "multitenant"; unknown or null labels give null.
   */
  static PortalMode fromLabel(String label) {
    // Matching is exact and case-sensitive, so "MultiTenant" gives null.
    for (PortalMode m : EnumSet.allOf(PortalMode.class)) {
      if (m.toString().equals(label)) {
        return m;
      }
    }
    return null;
  }
}
