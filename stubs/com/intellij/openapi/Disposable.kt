// Stand-in for the IDE platform's disposable: something released when its owner goes.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
