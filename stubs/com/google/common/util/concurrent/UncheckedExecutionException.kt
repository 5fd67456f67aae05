// Stand-in for the maker's concurrency library: the exception a cache wraps a loader's failure in.
package com.google.common.util.concurrent

class UncheckedExecutionException(cause: Throwable) : RuntimeException(cause)
