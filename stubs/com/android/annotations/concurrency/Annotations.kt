// Stand-in for the maker's threading annotations: markers only.
package com.android.annotations.concurrency

annotation class Slow
annotation class UiThread
