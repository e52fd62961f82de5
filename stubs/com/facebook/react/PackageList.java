// Stand-in for the package list that React Native's autolinking generates (host framework). The
// JavaScript app and its native dependencies are not part of this project, so nothing is
// autolinked here and the list starts empty.
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
