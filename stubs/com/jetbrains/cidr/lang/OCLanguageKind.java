// Stand-in for the C/C++ engine's language kind: read both as a getter and as a property.
package com.jetbrains.cidr.lang;

public interface OCLanguageKind {
  boolean isCpp();
}
