/*
 * Carries the outcome of a NavigationRequest: the list entries produced, whether filtering
 * succeeded and the request that led to them. Only the request is checked for null; the results
 * list may be null, which hashCode and equals allow for. equals and hashCode cover all three
 * fields.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class NavigationResult {
  private final List<FileListAdapter.FileEntry> results;
  private final boolean filterSuccess;
  private final NavigationRequest request;

  public NavigationResult(List<? extends FileListAdapter.FileEntry> results, boolean filterSuccess, NavigationRequest request) {
    Intrinsics.checkNotNullParameter(request, "request");
    // The cast keeps a reference to the caller's list; no copy is made, so later changes to that
    // list show through getResults.
    this.results = (List<FileListAdapter.FileEntry>) results;
    this.filterSuccess = filterSuccess;
    this.request = request;
  }

  public final boolean getFilterSuccess() {
    return this.filterSuccess;
  }

  public final NavigationRequest getRequest() {
    return this.request;
  }

  public final List<FileListAdapter.FileEntry> getResults() {
    return this.results;
  }

  public boolean equals(Object o) {
    if (this != o) {
      if (o instanceof NavigationResult) {
        NavigationResult other = (NavigationResult) o;
        // FileEntry does not override equals, so two result lists match only when they hold the
        // same entry objects in the same order.
        if (Intrinsics.areEqual(this.results, other.results) && this.filterSuccess == other.filterSuccess && Intrinsics.areEqual(this.request, other.request)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  public int hashCode() {
    List<FileListAdapter.FileEntry> list = this.results;
    int result = (list != null ? list.hashCode() : 0) * 31;
    int success = this.filterSuccess ? 1 : 0;
    int combined = (result + success) * 31;
    NavigationRequest req = this.request;
    return combined + (req != null ? req.hashCode() : 0);
  }

  public String toString() {
    return "NavigationResult(result=" + this.results + ", filterSuccess=" + this.filterSuccess + ", request=" + this.request + ")";
  }
}
