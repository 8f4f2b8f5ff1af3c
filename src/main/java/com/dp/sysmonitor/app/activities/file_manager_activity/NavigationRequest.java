/*
 * Holds the target of a navigation as a value: the path to open, whether the breadcrumb bar should
 * be updated and a filter colour. The constructor rejects a null path. equals and hashCode cover
 * all three fields, so two requests for the same path and settings compare equal.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity;

import kotlin.jvm.internal.Intrinsics;

public final class NavigationRequest {
  private final String newPath;
  private final boolean updateNavPath;
  private final int filterColor;

  public NavigationRequest(String newPath, boolean updateNavPath, int filterColor) {
    Intrinsics.checkNotNullParameter(newPath, "newPath");
    this.newPath = newPath;
    this.updateNavPath = updateNavPath;
    this.filterColor = filterColor;
  }

  public final int getFilterColor() {
    return this.filterColor;
  }

  public final String getNewPath() {
    return this.newPath;
  }

  public final boolean getUpdateNavPath() {
    return this.updateNavPath;
  }

  public boolean equals(Object o) {
    if (this != o) {
      if (o instanceof NavigationRequest) {
        NavigationRequest other = (NavigationRequest) o;
        if (Intrinsics.areEqual(this.newPath, other.newPath) && this.updateNavPath == other.updateNavPath && this.filterColor == other.filterColor) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  public int hashCode() {
    String path = this.newPath;
    int result = (path != null ? path.hashCode() : 0) * 31;
    int update = this.updateNavPath ? 1 : 0;
    // Folds the fields in order with a multiplier of 31: ((pathHash * 31) + (updateNavPath ? 1 :
    // 0)) * 31 + filterColor.
    return (result + update) * 31 + this.filterColor;
  }

  public String toString() {
    return "NavigationRequest(newPath=" + this.newPath + ", updateNavPath=" + this.updateNavPath + ", filterColor=" + this.filterColor + ")";
  }
}
